package com.belritec.mobileconnect.types.options;

/**
 * <p> The notifyRemove notification is used to inform the interested parties (customers) that the specified interaction
 * has been removed. The user removes the interaction on the contact's request.
 */
public class RemoveInteractionOptions extends BaseOptions {
    /**
     * This type has no fields beyond interactionID and the inherited segment.
     */
    public String getInteractionID() {
        return interactionID;
    }

    /**
     * Stored as given; null is not rejected here.
     */
    public void setInteractionID(final String interactionID) {
        this.interactionID = interactionID;
    }

    String interactionID;
}
