package com.belritec.mobileconnect.types.options;

/**
 * <p>The getInteractionData operation is used to retrieve the attached data of an interaction and/or a list of
 * available interactions that match the optional criteria provided by the API client application.
 *
 * <p>The getInteractionData operation must contain the interactionIDs that represent the situation to which the caller wants to connect.
 */
public class GetInteractionDataOptions extends BaseOptions {
    /**
     * getInteractionID: Gets the interactionID.
     * <p>A unique identifier for the interaction.
     * @return the interactionID
     */
    public String getInteractionID() {
        return interactionID;
    }

    /**
     * setInteractionID: Sets the interactionID.
     * A unique identifier for the interaction.
     * @param interactionID the interactionID
     */
    public void setInteractionID(final String interactionID) {
        // Null until set; nothing here enforces the requirement stated in the class comment.
        this.interactionID = interactionID;
    }

    /**
     * Private, unlike most fields in these options types, so only the accessors reach it.
     */
    private String interactionID;
}
