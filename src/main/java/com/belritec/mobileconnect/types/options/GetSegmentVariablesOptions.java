package com.belritec.mobileconnect.types.options;

import java.util.List;

/**
 * <p>The getSegmentVariables operation retrieves the named variables of a segment.
 */
public class GetSegmentVariablesOptions extends BaseOptions {

    /**
     * getVariables: Gets the variables.
     * @return the names of the variables asked for, or null to leave them out
     */
    public List<String> getVariables() {
        return variables;
    }

    /**
     * setVariables: Sets the variables.
     * @param variables the names of the variables asked for
     */
    public void setVariables(final List<String> variables) {
        this.variables = variables;
    }

    List<String> variables;
}
