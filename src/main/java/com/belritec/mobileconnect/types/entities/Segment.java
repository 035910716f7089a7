package com.belritec.mobileconnect.types.entities;

import java.util.Map;
import java.util.TreeMap;

/**
 * A segment as the server reports it: its state data (such as OperationMode and EWT) and its
 * segment variables. The key getters return null for an absent key.
 */
public class Segment {
    String name;
    String tenant;
    String queue;
    Map<String, String> stateData = new TreeMap<String, String>();
    Map<String, String> variables = new TreeMap<String, String>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setTenant(String tenant) {
        this.tenant = tenant;
    }

    public void setQueue(String queue) {
        this.queue = queue;
    }

    public String getStateData(String key) {
        return stateData.get(key);
    }

    public void setStateData(Map<String, String> stateData) {
        this.stateData = stateData;
    }

    public String getVariable(String name) {
        return variables.get(name);
    }

    public void setVariables(Map<String, String> variables) {
        this.variables = variables;
    }
}
