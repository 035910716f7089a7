package com.belritec.mobileconnect.types.options;

/**
 * <p>The notifyInteractionQueued notification is used to inform the interested parties (customers) that a new interaction has been submitted to a queue.
 */
public class InteractionQueuedOptions extends BaseOptions {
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
        // Private, unlike tenant, skillID and externalTrackingID, which are package-private.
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
     * getSkillID: Gets the skillID.
     * <p>A Communications Server skill required to handle the interaction.
     * @return the skillID
     */
    public String getSkillID() {
        // Returns null when no skill was set.
        return skillID;
    }

    /**
     * setSkillID: Sets the skillID.
     * A Communications Server skill required to handle the interaction.
     * @param skillID the skillID
     */
    public void setSkillID(final String skillID) {
        // Stored as given; null and empty values are not rejected here.
        this.skillID = skillID;
    }

    /**
     * getExternalTrackingID: Gets the externalTrackingID.
     * an optional unique identifier of an interaction that was assigned to the interaction in an external resource management component.
     * @return the externalTrackingID
     */
    public String getExternalTrackingID() {
        // Null means no external tracking ID was supplied, which the existing comment marks as
        // optional.
        return externalTrackingID;
    }

    /**
     * setExternalTrackingID: Sets the externalTrackingID.
     * an optional unique identifier of an interaction that was assigned to the interaction in an external resource management component.
     * @param externalTrackingID the externalTrackingID
     */
    public void setExternalTrackingID(final String externalTrackingID) {
        // Stored independently of interactionID; this class does not check that the two match.
        this.externalTrackingID = externalTrackingID;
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
     *  skillID: A Communications Server skill required to handle the interaction.
     */
    String skillID;
    /**
     *  externalTrackingID: an optional unique identifier of an interaction that was assigned to the interaction in an external resource management component.
     */
    String externalTrackingID;
}
