package com.belritec.mobileconnect.types.options;

/**
 * <p>The requestContact operation is used to request callback in the specified segment. You must indicate the interactionID and the segmentID parameters.
 *
 * <p>Once the interaction has been queued, the API server generates a queued event for all other interested parties of the segment and returns an HTTP Status 200 (OK) response.
 */
public class InteractionRequestContactOptions extends BaseOptions {
    /**
     * getInteractionID: Gets the interactionID.
     * <p>A unique identifier for the interaction.
     * @return the interactionID
     */
    public String getInteractionID() {
        // Returns null until setInteractionID is called.
        return interactionID;
    }

    /**
     * setInteractionID: Sets the interactionID.
     * A unique identifier for the interaction.
     * @param interactionID the interactionID
     */
    public void setInteractionID(final String interactionID) {
        // Neither interactionID nor the inherited segment is checked here; both stay null until
        // set.
        this.interactionID = interactionID;
    }

    /**
     * getTenant: Gets the tenant.
     * <p>A tenant that owns the interaction queue.
     * @return the tenant
     */
    public String getTenant() {
        return tenant;
    }

    /**
     * setTenant: Sets the tenant.
     * A tenant that owns the interaction queue.
     * @param tenant the tenant
     */
    public void setTenant(final String tenant) {
        this.tenant = tenant;
    }

    /**
     * getContactURI: Gets the contactURI.
     * <p>A unique identifier of the interaction that is associated with an external contact.
     * @return the contactURI
     */
    public String getContactURI() {
        // Returns null until setContactURI is called.
        return contactURI;
    }

    /**
     * setContactURI: Sets the contactURI.
     * A unique identifier of the interaction that is associated with an external contact.
     * @param contactURI the contactURI
     */
    public void setContactURI(final String contactURI) {
        // Stored as given; no URI syntax check is made here.
        this.contactURI = contactURI;
    }

    /**
     *  interactionID: A unique identifier for the interaction.
     */
    private String interactionID;
    /**
     * tenant: A tenant that owns the interaction queue.
     */
    String tenant;
    /**
     *  contactURI: A unique identifier of the interaction that is associated with an external contact.
     */
    String contactURI;
}
