/*
 * Wraps a throwable as the cause of a checked MobileConnectException subtype.
 */
package com.belritec.mobileconnect.types.exceptions;

public class MobileConnectBuildRequestException extends MobileConnectException {
    private static final long serialVersionUID = -6848733208076447421L;

    public MobileConnectBuildRequestException(Throwable e) {
        super(e);
    }
}
