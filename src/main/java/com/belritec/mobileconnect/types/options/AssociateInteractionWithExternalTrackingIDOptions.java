package com.belritec.mobileconnect.types.options;

/**
 * <p>The following notification type is reserved for resource manager applications that provide resource management for the interaction.
 * This notification is sent when a resource manager application has associated an externalTrackingID (tracking ID) with an interaction
 * of the type queued to provide information about the interaction in an external resource manager. Queued to means that
 * the interaction is currently in a contact center queue.
 */
public class AssociateInteractionWithExternalTrackingIDOptions extends BaseOptions {
    /**
     * getInteractionID: Gets the interactionID.
     * <p>A unique identifier for the interaction.
     * @return the interactionID
     */
    public String getInteractionID() {
        // Returns null until setInteractionID is called; this class supplies no default.
        return interactionID;
    }

    /**
     * setInteractionID: Sets the interactionID.
     * A unique identifier for the interaction.
     * @param interactionID the interactionID
     */
    public void setInteractionID(final String interactionID) {
        // Stored as given; a null or empty value is not rejected here.
        this.interactionID = interactionID;
    }

    /**
     * getExternalTrackingID: Gets the externalTrackingID.
     * <p>A unique identifier of an interaction that was assigned to the interaction in an external resource management component.
     * @return the externalTrackingID
     */
    public String getExternalTrackingID() {
        // Returns null until set; this class does not tie the value to interactionID.
        return externalTrackingID;
    }

    /**
     * setExternalTrackingID: Sets the externalTrackingID.
     * <p>A unique identifier of an interaction that was assigned to the interaction in an external resource management component.
     * @param externalTrackingID the externalTrackingID
     */
    public void setExternalTrackingID(final String externalTrackingID) {
        // Stored independently of interactionID; nothing here checks that both are present or that
        // they belong together.
        this.externalTrackingID = externalTrackingID;
    }

    /**
     *  interactionID: A unique identifier for the interaction.
     */
    private String interactionID;
    /**
     *  externalTrackingID: A unique identifier of an interaction that was assigned to the interaction in an external resource management component.
     */
    private String externalTrackingID;
}
