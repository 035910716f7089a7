package com.belritec.mobileconnect.types.entities;

/**
 * One tenant of a GetStatus reply, with its own status.
 */
public class Tenant {
    String name;
    Status status;

    public void setName(String name) {
        this.name = name;
    }

    public void setStatus(Status status) {
        this.status = status;
    }
}
