package com.belritec.mobileconnect.types.entities;

import com.belritec.mobileconnect.types.enums.PlatformResult;

/**
 * The Status of a reply: code, result and description.
 */
public class Status {
    long code;
    /**
     * Stays null until a Result element is parsed.
     */
    PlatformResult result;
    String description;

    public void setCode(long code) {
        this.code = code;
    }

    public PlatformResult getResult() {
        return result;
    }

    public void setResult(PlatformResult result) {
        this.result = result;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * True only for a successful result. RequestPartiallyCompleted, InteractionNotFound and the
     * other results are errors that callers catch as MobileConnectResponseException.
     */
    public boolean isValid() {
        return result == PlatformResult.RequestCompleted || result == PlatformResult.RequestCompletedWithInteractionId
                || result == PlatformResult.PlatformAvailable;
    }

    @Override
    public String toString() {
        return String.format("%s (%d): %s", result, code, description);
    }
}
