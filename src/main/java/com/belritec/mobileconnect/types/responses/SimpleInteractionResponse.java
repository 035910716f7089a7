/*
 * Extends the guid-carrying SimpleResponse with an interaction identifier, a plain string that
 * stays null until setInteractionID is called.
 */
package com.belritec.mobileconnect.types.responses;

public class SimpleInteractionResponse extends SimpleResponse
    {
        String interactionID;

        public String getInteractionID ()
            {
                return interactionID;
            }

        public void setInteractionID (String interactionID)
            {
                this.interactionID = interactionID;
            }
    }
