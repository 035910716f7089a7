/*
 * Carries Segment entities alongside the inherited status fields; the list starts empty, grows
 * through addSegment or is replaced by setSegments, and getFirstSegment reads its head.
 */
package com.belritec.mobileconnect.types.responses;

import com.belritec.mobileconnect.types.entities.Segment;

import java.util.ArrayList;

public class SegmentResponse extends StatusResponse
    {
        ArrayList<Segment> segments = new ArrayList<Segment>();

        public ArrayList<Segment> getSegments ()
            {
                return segments;
            }

        public void setSegments (ArrayList<Segment> segments)
            {
                this.segments = segments;
            }

        public Segment getFirstSegment ()
            {
                // Returns null rather than throwing when the list is empty.
                Segment ret = null;
                if (segments.size () >= 1)
                    ret = segments.get (0);
                return ret;
            }

        public void addSegment (Segment segment)
            {
                segments.add (segment);
            }
    }
