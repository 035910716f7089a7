/*
 * Checked MobileConnectException subtype built only from a throwable, which becomes its cause.
 */
package com.belritec.mobileconnect.types.exceptions;

public class MobileConnectParseResponseException extends MobileConnectException {
    private static final long serialVersionUID = -5334049915894113263L;

    public MobileConnectParseResponseException(Throwable e) {
        super(e);
    }
}
