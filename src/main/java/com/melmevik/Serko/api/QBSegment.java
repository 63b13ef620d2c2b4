/*
 * Base class of search-result segments, which Jackson builds as QBSegmentAir or QBSegmentHotel
 * from the segmentType property. Callers can treat any segment as a generic list of items. The
 * item methods here do nothing or return null or zero, and the subclasses override them to work on
 * their own lists. clone makes a shallow copy that the subclasses extend.
 */
package com.melmevik.Serko.api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.melmevik.Serko.api.enums.SegmentTypes;

import java.io.Serializable;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSubTypes(
        {
                @JsonSubTypes.Type(value = QBSegmentAir.class, name = "Air"),
                @JsonSubTypes.Type(value = QBSegmentHotel.class, name = "Hotel")
        }
)
// Information about the type of this segment.
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "segmentType", visible = true)
// Null fields are left out when serializing.
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public abstract class QBSegment implements Cloneable, Serializable
{
    private static final long serialVersionUID = 9051651323900510901L;

    // The type info is marked visible, so the segmentType value read from JSON is also stored in
    // this field.
    public SegmentTypes segmentType;
    public int segmentId;
    public QBSegment()
    {
    }
    public QBSegment(SegmentTypes type, int segmentId)
    {
        this.segmentType = type;
        this.segmentId = segmentId;
    }

    /***
     * It must call super.clone() first
     */
    @Override
    public Object clone()
    {
        try
        {
            return super.clone();
        }
        catch (CloneNotSupportedException e)
        {
            // This cannot normally happen because the class implements Cloneable, so the exception
            // is rethrown as an unchecked error.
            throw new AssertionError(e);
        }
    }

    public abstract List<? extends QBItemBase> getAllItems();

    public Object getItem(int index)
    {
        return null;
    }

    public int getCount()
    {
        return 0;
    }

    public void add(Object itemFlight)
    {

    }

    public void remove(Object itemFlight)
    {

    }

    public void clear()
    {

    }
}
