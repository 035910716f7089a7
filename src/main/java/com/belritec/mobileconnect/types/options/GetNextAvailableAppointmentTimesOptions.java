package com.belritec.mobileconnect.types.options;

import java.util.Date;

/**
 * <p>The getNextAvailableAppointmentTimes operation is used to retrieve the date/time values of the
 * next available appointment slots from the specified time. The maximum number of returned values is specified by the API client application.
 */
public class GetNextAvailableAppointmentTimesOptions extends BaseOptions {
    /**
     * getNumberOfAppointments: Gets the numberOfAppointments.
     * <p>Specifies the maximum number of appointment date/time values returned in the response.
     * API servers may limit this value to return less than requested.
     * @return the numberOfAppointments
     */
    public int getNumberOfAppointments() {
        return numberOfAppointments;
    }

    /**
     * setNumberOfAppointments: Sets the numberOfAppointments.
     * Specifies the maximum number of appointment date/time values returned in the response.
     * @param numberOfAppointments the numberOfAppointments
     */
    public void setNumberOfAppointments(final int numberOfAppointments) {
        // No range check: 0, which is also the value when this setter is never called, and
        // negative counts are stored unchanged.
        this.numberOfAppointments = numberOfAppointments;
    }

    /**
     * getAppointmentTime: Gets the appointmentTime.
     * <p>Specifies the earliest date/time for retrieving the next available appointment slots.
     * @return the appointmentTime
     */
    public Date getAppointmentTime() {
        // Returns the stored Date instance, not a copy, so a caller that mutates it changes this
        // option.
        return appointmentTime;
    }

    /**
     * setAppointmentTime: Sets the appointmentTime.
     * <p>Specifies the earliest date/time for retrieving the next available appointment slots.
     * @param appointmentTime the appointmentTime
     */
    public void setAppointmentTime(final Date appointmentTime) {
        // Keeps the caller's Date instance; later calls to setTime on it alter this option too.
        this.appointmentTime = appointmentTime;
    }

    /**
     *  numberOfAppointments: Specifies the maximum number of appointment date/time values returned in the response.
     *  API servers may limit this value to return less than requested.
     */
    int numberOfAppointments;
    /**
     *  appointmentTime: Specifies the earliest date/time for retrieving the next available appointment slots.
     */
    Date appointmentTime;
}
