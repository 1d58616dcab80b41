/*
 * A two-valued transfer result whose int form, read by fromInt, equals each constant's ordinal;
 * any other int throws IllegalArgumentException.
 */
package com.samsung.accessory.safiletransfer.datamodel;

public enum ResultStatus {

    RESULT_SCCESS,

    RESULT_FAILURE;

    public static ResultStatus fromInt(int status) {
        switch (status) {

            case 0:
                return RESULT_SCCESS;

            case 1:
                return RESULT_FAILURE;

            default:
                throw new IllegalArgumentException("Invalid Result Status Parameter");

        }
    }

}
