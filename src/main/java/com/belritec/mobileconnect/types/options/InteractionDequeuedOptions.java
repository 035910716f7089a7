package com.belritec.mobileconnect.types.options;

import com.belritec.mobileconnect.types.enums.DequeuedReason;

/**
 * <p> The following notification type is reserved for internal use with resource manager applications
 * that provide resource management for interactions. This notification must be sent to the appropriate segment associated
 * with the Mobile Connect that was used to send out the initial notifyInteractionQueued notification for an interaction.
 */
public class InteractionDequeuedOptions extends BaseOptions {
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
        // Only interactionID is private here; tenant, externalTrackingID and reason are
        // package-private fields.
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
     * getExternalTrackingID: Gets the externalTrackingID.
     * <p>A unique identifier of an interaction that was assigned to the interaction in an external resource management component.
     * @return the externalTrackingID
     */
    public String getExternalTrackingID() {
        // Returns null until set.
        return externalTrackingID;
    }

    /**
     * setExternalTrackingID: Sets the externalTrackingID.
     * <p>A unique identifier of an interaction that was assigned to the interaction in an external resource management component.
     * @param externalTrackingID the externalTrackingID
     */
    public void setExternalTrackingID(final String externalTrackingID) {
        // Stored independently of interactionID; the class does not require both, nor check that
        // they match.
        this.externalTrackingID = externalTrackingID;
    }

    /**
     * getReason: Gets the reason.
     * <p>Identifies the exact circumstances that caused the API client to dequeue an interaction
     * @return the reason
     */
    public DequeuedReason getReason() {
        // Returns null if setReason was never called.
        return reason;
    }

    /**
     * setReason: Sets the reason.
     * Identifies the exact circumstances that caused the API client to dequeue an interaction
     * @param reason the reason
     */
    public void setReason(final DequeuedReason reason) {
        // A null reason is accepted and stored; nothing here relates the reason to tenant or
        // externalTrackingID.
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
     *  externalTrackingID: A unique identifier of an interaction that was assigned to the interaction in an external resource management component.
     */
    String externalTrackingID;
    /**
     *  reason: Identifies the exact circumstances that caused the API client to dequeue an interaction
     */
    DequeuedReason reason;
}
