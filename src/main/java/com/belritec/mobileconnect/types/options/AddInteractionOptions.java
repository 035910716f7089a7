package com.belritec.mobileconnect.types.options;

import java.util.Date;
import java.util.Map;

/**
 * <p>The addInteraction operation lodges a call-back for a contact in a segment, either as soon as
 * possible (no appointment time) or at an appointment time.
 */
public class AddInteractionOptions extends BaseOptions {

    /**
     * getContact: Gets the contact.
     * @return the phone number to call back
     */
    public String getContact() {
        return contact;
    }

    /**
     * setContact: Sets the contact.
     * @param contact the phone number to call back
     */
    public void setContact(final String contact) {
        this.contact = contact;
    }

    /**
     * getAppointmentTime: Gets the appointmentTime.
     * @return the appointment time, or null for a call-back as soon as possible
     */
    public Date getAppointmentTime() {
        return appointmentTime;
    }

    /**
     * setAppointmentTime: Sets the appointmentTime.
     * @param appointmentTime the appointment time
     */
    public void setAppointmentTime(final Date appointmentTime) {
        this.appointmentTime = appointmentTime;
    }

    /**
     * getSourceApplication: Gets the sourceApplication.
     * @return the application that lodges the interaction, or null when it is not sent
     */
    public String getSourceApplication() {
        return sourceApplication;
    }

    /**
     * getUserData: Gets the userData.
     * @return the user data names and values sent with the interaction
     */
    public Map<String, String> getUserData() {
        return userData;
    }

    /**
     * setUserData: Sets the userData.
     * @param userData the user data names and values
     */
    public void setUserData(final Map<String, String> userData) {
        this.userData = userData;
    }

    String contact;
    Date appointmentTime;
    String sourceApplication;
    Map<String, String> userData;
}
