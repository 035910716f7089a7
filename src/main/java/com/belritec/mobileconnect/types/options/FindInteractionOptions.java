package com.belritec.mobileconnect.types.options;

/**
 * <p>Options for the findInteraction operation, which looks up an interaction by contact or interactionID.
 */
public class FindInteractionOptions extends BaseOptions {
    /**
     * contact is the phone number of the contact whose request you are checking on
     * @return the contact phone number
     */
    public String getContact() {
        return contact;
    }

    /**
     * setContact sets the contact phone number
     * @param contact the contact
     */
    public void setContact(final String contact) {
        // Neither contact nor interactionID is required by this class, and both stay null until
        // set.
        this.contact = contact;
    }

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
        this.interactionID = interactionID;
    }

    /**
     * contact is the phone number of the contact whose request you are checking on
     */
    String contact;

    /**
     * Package-private, so code in this package may read it without going through the getter.
     */
    String interactionID;
}
