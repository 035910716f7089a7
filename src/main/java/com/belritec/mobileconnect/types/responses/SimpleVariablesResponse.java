package com.belritec.mobileconnect.types.responses;

import java.util.Map;

/**
 * Reply of GetSystemVariables: the guid inherited from SimpleResponse plus the variables.
 */
public class SimpleVariablesResponse extends SimpleResponse
    {
        Map<String, String> variables;

        public void setVariables (Map<String, String> variables)
            {
                this.variables = variables;
            }
    }
