/*
 * A search-result segment whose items are flights, exposed through the generic QBSegment item
 * methods, which also tracks which flight the traveller chose. getSelectedFlight reads the
 * selected and recommended flags, and setSelectedFlight writes selected across the list by
 * flightId equality. getItem, getCount, add, remove and clear do nothing, or return null or zero,
 * when flights is null.
 */
package com.melmevik.Serko.api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class QBSegmentAir extends QBSegment implements Cloneable, Serializable
{
    private static final long serialVersionUID = 17236385174447760L;

    public List<QBItemFlight> flights;

    /***
     * It must call super.clone() first
     */
    @Override
    public Object clone()
    {
        QBSegmentAir o = null;

        // Any exception raised while copying, for instance from a null flights list, is swallowed
        // and null is returned, so callers must check the result.
        try
        {
            o = (QBSegmentAir) super.clone();
            // The clone gets its own list holding the same flights.
            o.flights = new ArrayList<>();
            o.flights.addAll(flights);
        }
        catch (Exception e)
        {
        }

        return o;
    }

    @Override
    public Object getItem(int index)
    {
        Object ret = null;

        if (flights != null)
        {
            ret = flights.get(index);
        }

        return ret;
    }

    @Override
    public int getCount()
    {
        int ret = 0;

        if (flights != null)
        {
            ret = flights.size();
        }

        return ret;
    }

    public void add(Object itemFlight)
    {
        if (flights != null)
        {
            // Throws ClassCastException for anything that is not a QBItemFlight; when flights is
            // null, the item is dropped without notice.
            flights.add((QBItemFlight) itemFlight);

        }
    }

    public void remove(Object itemFlight)
    {
        if (flights != null)
        {
            // Removes the first flight that is equal by flightId, which need not be the same
            // object.
            flights.remove(itemFlight);
        }
    }

    public void clear()
    {
        if (flights != null)
        {
            flights.clear();
        }
    }

    /**
     * The first selected flight ends the scan; otherwise the last recommended flight wins.
     * Example: [A, B recommended, C recommended] gives C, and [A recommended, B selected] gives B.
     */
    public QBItemFlight getSelectedFlight()
    {
        QBItemFlight ret = null;

        if (flights != null && flights.size() > 0)
        {
            // At least, the first one is default.
            ret = flights.get(0);
            for (QBItemFlight item : flights)
            {
                if (item.selected)
                {
                    ret = item;
                    break;
                }

                if (item.recommended)
                {
                    ret = item;
                }
            }
        }

        return ret;
    }

    public void setSelectedFlight(QBItemFlight flight)
    {
        for (QBItemFlight item : flights)
        {
            // Every flight sharing the given flightId becomes selected; passing null clears every
            // flag.
            item.selected = item.equals(flight);
        }
    }

    @Override
    public List<QBItemFlight> getAllItems()
    {
        return flights;
    }
}
