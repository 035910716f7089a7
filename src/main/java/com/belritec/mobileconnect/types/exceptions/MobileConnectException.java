/*
 * Checked base exception extended by the sibling exception types; built from nothing, a cause, or
 * a message.
 */
package com.belritec.mobileconnect.types.exceptions;

public class MobileConnectException extends Exception {
    private static final long serialVersionUID = -2602702148131005751L;

    public MobileConnectException() {}

    public MobileConnectException(final Throwable cause) {
        super(cause);
    }

    public MobileConnectException(final String message) {
        super(message);
    }
}
