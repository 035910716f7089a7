package com.belritec.mobileconnect.types.responses;

import com.belritec.mobileconnect.types.entities.Status;
import com.belritec.mobileconnect.types.enums.PlatformResult;

/**
 * Base of every reply: the header's request id, client id and status.
 */
public class StatusResponse
    {
        String id;
        String clientID;
        /**
         * Starts as an empty Status, so getStatus().getResult() can be read before a header was
         * parsed.
         */
        Status status = new Status();

        public Status getStatus ()
            {
                return status;
            }

        public void setStatus (Status status)
            {
                this.status = status;
            }

        public void setID (String id)
            {
                this.id = id;
            }

        public void setClientID (String clientID)
            {
                this.clientID = clientID;
            }

        public PlatformResult getPlatformResult ()
            {
                return status.getResult ();
            }

        @Override
        public String toString ()
            {
                return String.format ("id=%s clientId=%s %s", id, clientID, status);
            }
    }
