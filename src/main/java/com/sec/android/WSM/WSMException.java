/*
 * Checked exception for this package, with constructors for a message, a root cause, both, or
 * neither.
 */
package com.sec.android.WSM;

public class WSMException extends Exception {
	private static final long serialVersionUID = -8812690429042316862L;

	public WSMException() {
	}

	public WSMException(String msg) {
		super(msg);
	}
	
	public WSMException(Throwable rootCause) {
		super(rootCause);
	}

	public WSMException(String msg, Throwable rootCause) {
		super(msg, rootCause);
	}	
}
