/*
 * Holds one interaction's identity fields, a sorted map of named information strings and a map of
 * user data, and works out timing from that information. The AppointmentTime entry decides the
 * timing: when it is present the interaction counts as scheduled and its parsed value is the
 * estimated call time. When it is absent the interaction counts as ASAP, and the call time is now
 * plus RemainingEWT seconds. Equality and hashing use only the ID.
 */
package com.belritec.mobileconnect.types.entities;

import com.belritec.mobileconnect.helpers.Formatter;
import com.belritec.mobileconnect.types.enums.InteractionType;

import java.text.ParseException;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

public class Interaction {

    private static final int MILLISECONDS_IN_SECOND = 1000;

    String id;

    String tenant;
    String queue;
    String segment;
    String contact;
    InteractionType interactionType;
    /**
     * A TreeMap keeps the information keys sorted, and toString prints them in that order.
     */
    Map<String, String> information = new TreeMap<String, String>();
    /**
     * Starts null, so setUserData must be called before addUserData or getUserData(key), or they
     * throw NullPointerException.
     */
    Map<String, Object> userData;

    public String getID() {
        return id;
    }

    public void setID(String id) {
        this.id = id;
    }

    public String getTenant() {
        return tenant;
    }

    public void setTenant(String tenant) {
        this.tenant = tenant;
    }

    public String getQueue() {
        return queue;
    }

    public void setQueue(String queue) {
        this.queue = queue;
    }

    public String getSegment() {
        return segment;
    }

    public void setSegment(String segment) {
        this.segment = segment;
    }

    public String getContact() {
        return contact;
    }

    public void setContact(String contact) {
        this.contact = contact;
    }

    public InteractionType getInteractionType() {
        return interactionType;
    }

    public void setInteractionType(InteractionType interactionType) {
        this.interactionType = interactionType;
    }


    public Map<String, String> getInformation() {
        return information;
    }

    public void setInformation(Map<String, String> information) {
        this.information = information;
    }

    public void addInformation(String name, String value) {
        this.information.put(name, value);
    }

    public String getInformation(String name) {
        return this.information.get(name);
    }

    public Map<String, Object> getUserData() {
        return userData;
    }

    public void setUserData(Map<String, Object> userData) {
        this.userData = userData;
    }


    public void addUserData(String key, Object value) {
        userData.put(key, value);
    }

    public Object getUserData(String key) {
        return userData.get(key);
    }

    public int ewt() {
        // RemainingEWT is read as whole seconds, and a missing or non-numeric value makes parseInt
        // throw NumberFormatException.
        int ret = Integer.parseInt(getInformation("RemainingEWT"));
        return ret;
    }

    public Date appointmentTime() {
        Date ret = null;
        if (this.getInformation("AppointmentTime") != null) {
            try {
                ret = Formatter.parseAppointmentTime(this.getInformation("AppointmentTime"));
            } catch (ParseException ex) {
                // A malformed appointment time is printed and treated as no appointment, so
                // estimatedCallTime falls back to the EWT.
                ex.printStackTrace();
                ret = null;
            }
        }
        return ret;
    }

    public Date estimatedCallTime() {
        Date ret = null;
        // appointmentTime parses the string again on each call. Example: with no appointment and
        // RemainingEWT "90", the result is now plus 90 * 1000 = 90000 ms.
        if (appointmentTime() != null) {
            ret = appointmentTime();
        } else {
            ret = new Date(System.currentTimeMillis() + ewt() * MILLISECONDS_IN_SECOND);
        }
        return ret;
    }

    public boolean isEstimatedCallbackToday() {
        return Formatter.isToday(estimatedCallTime());
    }

    public boolean isScheduled() {
        // Checks only that the entry exists, not that it parses.
        return this.getInformation("AppointmentTime") != null;
    }

    public boolean isASAP() {
        return !this.isScheduled();
    }

    @Override
    public String toString() {
        StringBuffer ret = new StringBuffer();
        ret.append("[ Interaction ");
        ret.append("id='" + id + "' ");
        ret.append("tenant='" + tenant + "' ");
        ret.append("queue='" + queue + "' ");
        ret.append("segment='" + segment + "' ");
        ret.append("contact='" + contact + "' ");
        ret.append("interactionType='" + this.interactionType + "' ");
        ret.append("information=" + information + " ");
        ret.append("]");
        return ret.toString();
    }

    @Override
    public boolean equals(Object obj) {
        boolean ret = false;
        if (obj instanceof Interaction) {
            // Two interactions are equal when their IDs match, whatever their other fields hold.
            ret = ((Interaction) obj).getID().equals(this.getID());
        } else {
            // Any argument that is not an Interaction, including null, falls back to an identity
            // comparison.
            ret = super.equals(obj);
        }
        return ret;
    }

    @Override
    public int hashCode() {
        // Agrees with equals by hashing the ID alone, and a null ID hashes to 0.
        return (this.getID() == null) ? 0 : this.getID().hashCode();
    }
}
