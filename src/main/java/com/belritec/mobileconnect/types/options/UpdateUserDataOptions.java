package com.belritec.mobileconnect.types.options;

import java.util.Map;

/**
 * <p>The updateUserData notification replaces the user data of the specified interaction.
 */
public class UpdateUserDataOptions extends BaseOptions {

    /**
     * getInteractionID: Gets the interactionID.
     * @return the interactionID
     */
    public String getInteractionID() {
        return interactionID;
    }

    /**
     * setInteractionID: Sets the interactionID.
     * @param interactionID the interactionID
     */
    public void setInteractionID(final String interactionID) {
        this.interactionID = interactionID;
    }

    /**
     * setTenant: Sets the tenant.
     * @param tenant the tenant that owns the interaction queue
     */
    public void setTenant(final String tenant) {
        this.tenant = tenant;
    }

    /**
     * getUserData: Gets the userData.
     * @return the user data names and typed values
     */
    public Map<String, Object> getUserData() {
        return userData;
    }

    /**
     * setUserData: Sets the userData.
     * @param userData the user data names and typed values
     */
    public void setUserData(final Map<String, Object> userData) {
        this.userData = userData;
    }

    /**
     *  interactionID: A unique identifier for the interaction.
     */
    private String interactionID;
    String tenant;
    Map<String, Object> userData;
}
