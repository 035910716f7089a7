/*
 * Checked exception holding a StatusResponse that callers can read or replace after construction.
 */
package com.belritec.mobileconnect.types.exceptions;

import com.belritec.mobileconnect.types.responses.StatusResponse;

public class MobileConnectResponseException extends MobileConnectException {
    private static final long serialVersionUID = -2452566314839421496L;

    public StatusResponse getResponse() {
        return response;
    }

    public void setResponse(final StatusResponse response) {
        this.response = response;
    }

    StatusResponse response;

    public MobileConnectResponseException(StatusResponse response){
        this.response = response;
    }

    @Override
    public String toString() {
        // No message is set, so this yields the class name, a dash separator, then the response's
        // text; a null response throws.
        return String.format("%s - %s", super.toString(), response.toString());
    }
}
