/*
 * Abstract base giving each options subclass a settable segment string, null until set.
 */
package com.belritec.mobileconnect.types.options;

public abstract class BaseOptions {
    String segment;

    public String getSegment() {
        return segment;
    }

    public void setSegment(final String segment) {
        this.segment = segment;
    }
}
