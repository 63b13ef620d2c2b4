/*
 * Base class of itinerary segments, which Jackson builds as the transfer, air, hotel or car
 * subclass from the type property. The common fields cover numbering, ids, status, cancel and
 * change flags, metadata and a timeline sort value. Each subclass adds the details of its kind of
 * booking.
 */
package com.melmevik.Serko.api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.melmevik.Serko.api.enums.SegmentTypes;

import java.io.Serializable;
import java.util.List;

/**
 * Base segment class.
 * <p>
 * The "type" property selects the subclass to create; segments with an unrecognised type become
 * {@link SegmentNone}.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSubTypes(
        {
                @JsonSubTypes.Type(value = SegmentTransfer.class, name = "Transfer"),
                @JsonSubTypes.Type(value = SegmentAir.class, name = "Air"),
                @JsonSubTypes.Type(value = SegmentHotel.class, name = "Hotel"),
                @JsonSubTypes.Type(value = SegmentCar.class, name = "Car")
        }
)
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type", visible = true, defaultImpl = SegmentNone.class)
// Null fields are left out when serializing.
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class Segment implements Serializable
{
    private static final long serialVersionUID = 3116502238622144119L;

    // The type info is visible, so besides choosing the subclass, the JSON type value is also
    // stored in this field.
    public SegmentTypes type;
    public int segmentNo;
    public int id;
    public boolean cancel;
    public boolean change;
    public String status;
    public String timelineSortbyUtc;
    public List<Metadata> metadata;
    public boolean mustShowCancellationPolicy;

    public Segment()
    {
    }

    // Sets only the type; every other field keeps its default value.
    public Segment(SegmentTypes type)
    {
        super();
        this.type = type;
    }
}
