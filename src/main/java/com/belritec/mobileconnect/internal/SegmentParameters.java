/*
 * Holds one segment's callback settings as a mutable bean: three feature flags, the lower and
 * upper EWT range fractions, and two speak flags each paired with a time string. Fields are
 * package-private, so code in this package can read or set them directly, without the accessors.
 */
package com.belritec.mobileconnect.internal;

public class SegmentParameters {
    boolean scheduledCallbackEnabled;
    boolean rescheduledCallbackEnabled;
    boolean virtualQueueRendezvousEnabled;
    /**
     * Both ranges start at 0.0. Given to Formatter.bracketEWTAroundDate, 0.0 makes that bound
     * equal the EWT time, and a negative value shifts it by the whole EWT; for example, a
     * 300-second EWT with a lower range of -1 puts the earliest callback at the request time
     * itself.
     */
    double upperEWTRange;
    double lowerEWTRange;
    boolean speakMaxEWT;
    /**
     * A raw String that is never parsed here; it is null until set.
     */
    String speakMaxEWTTime;
    boolean speakMinEWT;
    String speakMinEWTTime;

    public boolean isScheduledCallbackEnabled() {
        return scheduledCallbackEnabled;
    }

    public void setScheduledCallbackEnabled(boolean scheduledCallbackEnabled) {
        this.scheduledCallbackEnabled = scheduledCallbackEnabled;
    }

    public boolean isRescheduledCallbackEnabled() {
        return rescheduledCallbackEnabled;
    }

    public void setRescheduledCallbackEnabled(boolean rescheduledCallbackEnabled) {
        this.rescheduledCallbackEnabled = rescheduledCallbackEnabled;
    }

    public boolean isVirtualQueueRendezvousEnabled() {
        return virtualQueueRendezvousEnabled;
    }

    public void setVirtualQueueRendezvousEnabled(boolean virtualQueueRendezvousEnabled) {
        this.virtualQueueRendezvousEnabled = virtualQueueRendezvousEnabled;
    }

    public double getLowerEWTRange() {
        return lowerEWTRange;
    }

    /**
     * No range check: any double, including a negative one, is stored as given.
     */
    public void setLowerEWTRange(double lowerEWTRange) {
        this.lowerEWTRange = lowerEWTRange;
    }

    public double getUpperEWTRange() {
        return upperEWTRange;
    }

    public void setUpperEWTRange(double upperEWTRange) {
        this.upperEWTRange = upperEWTRange;
    }

    public boolean isSpeakMaxEWT() {
        return speakMaxEWT;
    }

    public void setSpeakMaxEWT(boolean speakMaxEWT) {
        this.speakMaxEWT = speakMaxEWT;
    }

    public String getSpeakMaxEWTTime() {
        return speakMaxEWTTime;
    }

    public void setSpeakMaxEWTTime(String speakMaxEWTTime) {
        this.speakMaxEWTTime = speakMaxEWTTime;
    }

    public boolean isSpeakMinEWT() {
        return speakMinEWT;
    }

    public void setSpeakMinEWT(boolean speakMinEWT) {
        this.speakMinEWT = speakMinEWT;
    }

    public String getSpeakMinEWTTime() {
        return speakMinEWTTime;
    }

    public void setSpeakMinEWTTime(String speakMinEWTTime) {
        this.speakMinEWTTime = speakMinEWTTime;
    }
}
