/*
 * Adds a version string to the inherited status fields; it stays null until setVersion is called.
 */
package com.belritec.mobileconnect.types.responses;

public class VersionResponse extends StatusResponse
    {
        String version;

        public String getVersion ()
            {
                return version;
            }

        public void setVersion (String version)
            {
                this.version = version;
            }
    }
