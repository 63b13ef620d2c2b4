/*
 * The Segment subclass named as the deserialization default.
 */
package com.melmevik.Serko.api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.melmevik.Serko.api.enums.SegmentTypes;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SegmentNone extends Segment
{
    /**
     * This field hides Segment.type rather than setting it, so code that reads type through a
     * Segment reference sees the inherited field.
     */
    public SegmentTypes type = SegmentTypes.None;
}
