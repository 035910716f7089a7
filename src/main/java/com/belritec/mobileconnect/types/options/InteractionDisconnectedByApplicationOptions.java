package com.belritec.mobileconnect.types.options;

import com.belritec.mobileconnect.types.enums.InteractionDisconnectedByApplicationReason;

/**
 * <p>The disconnectInteractionByApplication notification is used to inform the interested parties (customers) that the specified interaction
 * has been disconnected by the API client application.
 */
public class InteractionDisconnectedByApplicationOptions extends BaseOptions {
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
        // Private, so package code reaches interactionID only through these accessors, unlike
        // tenant and reason.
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
     * getReason: Gets the reason.
     * <p>Identifies the exact circumstances that caused the API client to disconnect an interaction
     * @return the reason
     */
    public InteractionDisconnectedByApplicationReason getReason() {
        // Returns null when no reason was set.
        return reason;
    }

    /**
     * setReason: Sets the reason.
     * Identifies the exact circumstances that caused the API client to disconnect an interaction
     * @param reason the reason
     */
    public void setReason(final InteractionDisconnectedByApplicationReason reason) {
        // Takes the application-side reason enum, a different type from the caller-side options'
        // reason; a null value is stored as is.
        this.reason = reason;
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
     *  reason: Identifies the exact circumstances that caused the API client to disconnect an interaction
     */
    InteractionDisconnectedByApplicationReason reason;
}
