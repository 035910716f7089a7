/*
 * Checked MobileConnectException subtype whose only constructor takes a throwable, stored as its
 * cause.
 */
package com.belritec.mobileconnect.types.exceptions;

public class MobileConnectNetworkException extends MobileConnectException {
    private static final long serialVersionUID = -320400310192414254L;

    public MobileConnectNetworkException(Throwable e) {
        super(e);
    }
}
