/*
 * Adds a single guid string to the inherited status fields; it is null until setGuid runs.
 */
package com.belritec.mobileconnect.types.responses;

public class SimpleResponse extends StatusResponse
    {
        String guid;

        public String getGuid ()
            {
                return guid;
            }

        public void setGuid (String guid)
            {
                this.guid = guid;
            }
    }
