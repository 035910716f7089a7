/*
 * Carries appointment dates alongside the inherited status fields, added one at a time or set as a
 * whole list.
 */
package com.belritec.mobileconnect.types.responses;

import java.util.ArrayList;
import java.util.Date;

public class AppointmentTimeResponse extends StatusResponse
    {
        ArrayList<Date> appointmentTimes = new ArrayList<Date>();

        public ArrayList<Date> getAppointmentTimes ()
            {
                return appointmentTimes;
            }

        public void setAppointmentTimes (ArrayList<Date> appointmentTimes)
            {
                // Keeps the caller's list itself, so later adds go into it.
                this.appointmentTimes = appointmentTimes;
            }

        public void addAppointmentTime (Date appointmentTime)
            {
                appointmentTimes.add (appointmentTime);
            }
    }
