/*
 * Holds the interactions parsed from a reply next to the status inherited from StatusResponse.
 */
package com.belritec.mobileconnect.types.responses;

import com.belritec.mobileconnect.types.entities.Interaction;

import java.util.ArrayList;

public class InteractionResponse extends StatusResponse
    {
        /**
         * Starts empty rather than null, so both getters work even when no interaction was parsed.
         */
        ArrayList<Interaction> interactions = new ArrayList<Interaction>();

        public ArrayList<Interaction> getInteractions ()
            {
                return interactions;
            }

        /**
         * Returns null for an empty list.
         */
        public Interaction getFirstInteraction ()
            {
                Interaction ret = null;
                if (interactions.size () >= 1)
                    ret = interactions.get (0);
                return ret;
            }
    }
