/*
 * Ties a reason id and free-text details to one segment, identified by its type and id.
 */
package com.melmevik.Serko.api;

import com.melmevik.Serko.api.enums.SegmentTypes;

public class SegmentBreakPolicyReason
{
    public SegmentTypes segmentType;
    public Integer segmentId;
    public Integer reasonId;
    public String details;
}
