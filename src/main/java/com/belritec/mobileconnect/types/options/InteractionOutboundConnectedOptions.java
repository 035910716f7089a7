package com.belritec.mobileconnect.types.options;

/**
 * <p>The notifyOutboundConnected notification is used to inform the contact that an outbound attempt has been initiated from an agent's phone.
 */
public class InteractionOutboundConnectedOptions extends BaseOptions {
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
        // Private, unlike tenant, which package code may read directly.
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
        // Null until set; no check is made against the inherited segment.
        this.tenant = tenant;
    }
    /**
     *  interactionID: A unique identifier for the interaction.
     */
    private String interactionID;
    /**
     * tenant: A tenant that owns the interaction queue.
     */
    String tenant;
}
