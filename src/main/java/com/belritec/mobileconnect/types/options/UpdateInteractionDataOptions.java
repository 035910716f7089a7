package com.belritec.mobileconnect.types.options;

import com.belritec.mobileconnect.types.enums.UpdateInteractionDataElementName;

import java.util.TreeMap;

/**
 * <p>The updateInteractionData notification is used to inform the interested parties (customers) that the specified interaction has been updated due to a change in one or more of its contact-related settings.
 * A segment must be specified in the updateInteractionData notification because interaction data management must be separated by segment.
 * <p>The contact application generates this notification when the contact changes any of their basic or media-specific settings, such as <em>contact</em> or <em>appointment time</em>.
 * Changes to the <em>language</em> or <em>skill</em> fields should also generate the notification.
 * <p>When this notification is received by the contact application, it updates the values in the list of result data fields.
 */
public class UpdateInteractionDataOptions extends BaseOptions {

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
        // tenant and itemsToUpdate.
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
     * setDataValue: Sets a data value for this request.
     *
     * @param elementName the name of the var.
     * @param newValue the NEW value of the var.
     */
    public void setDataValue(final UpdateInteractionDataElementName elementName, final String newValue) {
        // Setting the same element twice keeps only the latest value. A null elementName throws
        // NullPointerException, while a null newValue is stored.
        itemsToUpdate.put(elementName, newValue);
    }

    /**
     * dataValues: Gets the data values for this request.
     *
     * @return the treemap of element names and their new values.
     */
    public TreeMap<UpdateInteractionDataElementName, String> dataValues() {
        // Returns the live map, not a copy, so any change a caller makes to it changes this
        // request.
        return itemsToUpdate;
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
     * A TreeMap keyed by an enum iterates in the enum's declaration order, whatever order the
     * values were set in. It starts empty.
     */
    TreeMap<UpdateInteractionDataElementName, String> itemsToUpdate = new TreeMap<>();
}
