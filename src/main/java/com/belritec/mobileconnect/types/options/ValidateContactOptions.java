package com.belritec.mobileconnect.types.options;

/**
 * <p>The validateContact operation is used to test a contact and determine which media types are supported for this contact.
 * This operation returns the list of the media types that are supported and available for the customer.
 */
public class ValidateContactOptions extends BaseOptions {
    /**
     * getContact: Gets the contact.
     * <p>The contact to validate.
     * @return the contact
     */
    public String getContact() {
        // Returns null until setContact is called.
        return contact;
    }

    /**
     * setContact: Sets the contact.
     * <p>The contact to validate.
     * @param contact the contact
     */
    public void setContact(final String contact) {
        // Stored unmodified; no format or length check happens here.
        this.contact = contact;
    }

    /**
     *  contact: The contact to validate.
     */
    String contact;
}
