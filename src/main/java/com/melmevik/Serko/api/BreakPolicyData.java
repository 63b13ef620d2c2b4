package com.melmevik.Serko.api;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.melmevik.Serko.api.enums.SegmentTypes;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class BreakPolicyData implements Serializable {
    private static final long serialVersionUID = 5602657604652740142L;

    public String breakPolicyExplanation;
    /**
     * Starts empty so reasons can be added without a null check.
     */
    public List<IdName> breakPolicyReasons = new ArrayList<>();
    public SegmentTypes segmentType;
    public int segmentId;
    public BigDecimal cost;
    public Currency currency;

    /**
     * reasonId and comment are kept out of JSON, but are still Java-serialized since they aren't
     * transient.
     */
    @JsonIgnore     // Don't serialize
    public IdName reasonId;     // Optional, used for facilitating use of breakPolicyReasons
    @JsonIgnore     // Don't serialize
    public String comment;      // Optional, used for facilitating use of breakPolicyReasons
}
