/*
 * Checked exception that carries a message and, optionally, the throwable that caused it.
 */
package com.samsung.accessory.sawebproxy;

public class SAWebProxyBadRequestException extends Exception {
    private static final long serialVersionUID = 2622648752678488068L;

    public SAWebProxyBadRequestException(String s) {
        super(s);
    }

    /**
     * Passes the throwable to Exception as its cause, so its stack trace stays chained.
     */
    public SAWebProxyBadRequestException(String s, Throwable throwable) {
        super(s, throwable);
    }
}
