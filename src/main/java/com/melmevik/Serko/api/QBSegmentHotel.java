/*
 * The hotel version of the search segment: it exposes its hotels through the generic QBSegment
 * item methods, adds a night count, and tracks the chosen hotel through the selected and
 * recommended flags. Hotel equality is by hotelId, and remove and setSelectedHotel depend on it.
 */
package com.melmevik.Serko.api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class QBSegmentHotel extends QBSegment implements Cloneable, Serializable
{
    private static final long serialVersionUID = -525931236151177308L;

    public Integer numberOfNights;
    public List<QBItemHotel> hotels;

    @Override
    public Object clone()
    {
        QBSegmentHotel o = null;

        // If hotels or numberOfNights is null, the exception is swallowed and null is returned
        // instead of a copy.
        try
        {
            o = (QBSegmentHotel) super.clone();
            // The clone gets its own list holding the same hotels.
            o.hotels = new ArrayList<>();
            o.hotels.addAll(hotels);
            o.numberOfNights = new Integer(numberOfNights.intValue());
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

        if (hotels != null)
        {
            ret = hotels.get(index);
        }

        return ret;
    }

    @Override
    public int getCount()
    {
        int ret = 0;

        if (hotels != null)
        {
            ret = hotels.size();
        }

        return ret;
    }

    @Override
    public void add(Object itemHotel)
    {
        if (hotels != null)
        {
            // Objects that are not hotels cause a ClassCastException; with a null list, the item
            // is dropped.
            hotels.add((QBItemHotel) itemHotel);

        }
    }

    public void remove(Object itemHotel)
    {
        if (hotels != null)
        {
            hotels.remove(itemHotel);
        }
    }

    public void clear()
    {
        if (hotels != null)
        {
            hotels.clear();
        }
    }

    /**
     * Follows the same rule as the flight segment: the first hotel is the default, the first
     * selected hotel ends the scan, and otherwise the last recommended hotel wins.
     */
    public QBItemHotel getSelectedHotel()
    {
        QBItemHotel ret = null;

        if (hotels != null && hotels.size() > 0)
        {
            // At least, the first one is default.
            ret = hotels.get(0);

            for (QBItemHotel item : hotels)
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

    public void setSelectedHotel(QBItemHotel hotel)
    {
        for (QBItemHotel item : hotels)
        {
            // All hotels with a null hotelId are equal to one another, so passing such a hotel
            // selects every one of them.
            item.selected = item.equals(hotel);
        }
    }

    @Override
    public List<QBItemHotel> getAllItems()
    {
        return hotels;
    }
}
