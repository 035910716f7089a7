package com.belritec.mobileconnect.types.options;

import com.belritec.mobileconnect.types.enums.InteractionCancelledBy;

/**
 * <p> The notifyInteractionCancelled notification is used to inform the interested parties (customers) that the specified interaction
 * has been cancelled. You should send an interactionCancelled notification to a segment that represents the contact center
 * where the interaction has been submitted. The removeInteraction operation performs the same action.
 */
public class InteractionCancelledOptions extends BaseOptions {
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
        // interactionID is private, while tenant and cancelledBy are package-private and can be
        // read directly within the package.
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
     * getCancelledBy: Gets the cancelledBy.
     * <p>Identifies who is cancelling the interaction (contact of the interaction or the API client application).
     * <p>By default, it is the contact of the interaction. See enum values.
     * @return the cancelledBy
     */
    public InteractionCancelledBy getCancelledBy() {
        // Returns null when setCancelledBy was never called. This class assigns no default of its
        // own.
        return cancelledBy;
    }

    /**
     * setCancelledBy: Sets the cancelledBy.
     * Identifies who is cancelling the interaction (contact of the interaction or the API client application).
     * <p>By default, it is the contact of the interaction.
     * @param cancelledBy the cancelledBy
     */
    public void setCancelledBy(final InteractionCancelledBy cancelledBy) {
        // A null argument is stored as is and clears any earlier choice.
        this.cancelledBy = cancelledBy;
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
     *  cancelledBy: Identifies who is cancelling the interaction (contact of the interaction or the API client application).
     */
    InteractionCancelledBy cancelledBy;

}
