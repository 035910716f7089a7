package com.belritec.mobileconnect.types.options;

import java.util.Map;

/**
 * <p>The createInteraction event informs the platform of a new interaction in a segment, with its
 * optional external tracking ID, source application and typed user data.
 */
public class CreateInteractionOptions extends BaseOptions {

    /**
     * getExternalTrackingID: Gets the externalTrackingID.
     * @return the external tracking ID, or null when it is not sent
     */
    public String getExternalTrackingID() {
        return externalTrackingID;
    }

    /**
     * getSourceApplication: Gets the sourceApplication.
     * @return the source application, or null when it is not sent
     */
    public String getSourceApplication() {
        return sourceApplication;
    }

    /**
     * getUserData: Gets the userData.
     * @return the user data names and typed values
     */
    public Map<String, Object> getUserData() {
        return userData;
    }

    String externalTrackingID;
    String sourceApplication;
    Map<String, Object> userData;
}
