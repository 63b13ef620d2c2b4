/*
 * Holds one flight option from a search and decides which of its fares counts as chosen.
 * getFlightFareIndex and getFlightFare use the same rule: the first selected fare, else the first
 * recommended fare, else the first fare. getSelectedFare applies that fallback only when
 * forceTravellerToSelectAirfare is false, and getFinalCost prices whatever getSelectedFare
 * returns. Equality rests on flightId alone, and the air segment relies on this to remove and
 * select flights. resetSelectFare clears the selection and add-ons of every fare.
 */
package com.melmevik.Serko.api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class QBItemFlight extends QBItemBase implements Serializable
{
    private static final long serialVersionUID = 4533117906927978570L;

    public enum AirStopTypesEnum
    {
        NONSTOP,  // =0
        ONESTOP,  // =1
        MULTISTOP // >=2
    }

    public CodeName airline;
    /**
     * The only field equals compares, so two objects with the same flightId count as the same
     * flight even if every other field differs.
     */
    public int flightId;
    public String flightNumber;
    /**
     * Read by matchStops and getStopType.
     */
    public int stops;
    /**
     * Order matters: each fare-picking method returns the earliest match and falls back to index
     * 0.
     */
    public List<QBFlightFare> fares;
    public CodeName departAirport;
    public CodeName arriveAirport;
    public LocationDateTime departDateTime;
    public LocationDateTime arriveDateTime;
    public Time totalTime;
    public List<FlightLeg> flightLegs;
    /**
     * When true, getSelectedFare returns only an explicitly selected fare and never falls back to
     * a recommended or first fare.
     */
    public boolean forceTravellerToSelectAirfare;
    public ImageUrl airlineImageUrl;
    public CodeName departTimezone;
    public CodeName arriveTimezone;
    public boolean breaksPolicy;
    public String breakPolicyExplanation;
    public CodeName codeShareAirline;
    public ImageUrl codeShareAirlineImageUrl;
    public BigDecimal lowestFareAmount;
    public boolean leadTimeOk;
    public QBRating rating;


    // shortlisted by traveller.
    public boolean shortlisted;

    @Override
    public boolean equals(Object obj)
    {
        if (obj == this)
        {
            return true;
        }
        if (obj instanceof QBItemFlight)
        {
            QBItemFlight paramObj = (QBItemFlight) obj;
            return paramObj.flightId == flightId;
        }
        return false;
    }

    /**
     * Returns the position of the fare the other fare methods would pick, or -1 when fares is null
     * or empty. Example: [A, B recommended, C selected] gives 2, [A, B recommended] gives 1, and
     * [A, B] gives 0.
     */
    public int getFlightFareIndex()
    {
        int ret = -1;
        if (fares != null && fares.size() > 0)
        {
            for (int i = 0; i < fares.size(); i++)
            {
                if (fares.get(i).selected)
                {
                    ret = i;
                    break;
                }
            }
            if (ret == -1)
            {
                for (int i = 0; i < fares.size(); i++)
                {
                    if (fares.get(i).recommended)
                    {
                        ret = i;
                        break;
                    }
                }
            }

            if (ret == -1)
            {
                ret = 0;
            }
        }

        return ret;
    }

    /**
     * Uses the same rule as getFlightFareIndex but returns the fare itself, or null when there are
     * no fares.
     */
    public QBFlightFare getFlightFare()
    {
        QBFlightFare ret = null;

        if (fares != null && fares.size() > 0)
        {
            for (QBFlightFare item : fares)
            {
                if (item.selected)
                {
                    ret = item;
                    break;
                }
            }

            if (ret == null)
            {
                for (QBFlightFare item : fares)
                {
                    if (item.recommended)
                    {
                        ret = item;
                        break;
                    }
                }
            }

            if (ret == null)
            {
                ret = fares.get(0);
            }
        }

        return ret;
    }

    /**
     * Unlike getFlightFare, a list with no selected fare yields null when
     * forceTravellerToSelectAirfare is true; for example [A, B recommended] gives null instead of
     * B.
     */
    public QBFlightFare getSelectedFare()
    {
        QBFlightFare ret = null;

        if (fares != null && fares.size() > 0)
        {
            for (QBFlightFare item : fares)
            {
                if (item.selected)
                {
                    ret = item;
                    break;
                }
            }

            if (!forceTravellerToSelectAirfare)
            {
                if (ret == null)
                {
                    for (QBFlightFare item : fares)
                    {
                        if (item.recommended)
                        {
                            ret = item;
                            break;
                        }
                    }
                }

                if (ret == null)
                {
                    ret = fares.get(0);
                }
            }
        }

        return ret;
    }

    public Amount getFinalCost()
    {
        QBFlightFare fare = getSelectedFare();
        // Null whenever getSelectedFare finds no fare, including the forced case with nothing
        // selected.
        return fare == null ? null : fare.getFinalCost();
    }

    /**
     * Returns the currency of the first fare whose cost is set and skips fares without a cost;
     * returns null if no fare has one.
     */
    public Currency getCurrency()
    {
        for (QBFlightFare fare : fares)
        {
            Amount cost = fare.cost;
            if (cost != null)
            {
                return cost.currency;
            }
        }

        return null;
    }

    public boolean matchAirlineCode(String airlineCode)
    {
        return airline.code.equals(airlineCode);
    }

    /**
     * True when the flight has at most the given number of stops; for example, one stop matches a
     * limit of 1 or 2 but not 0.
     */
    public boolean matchStops(int numberOfStops)
    {
        return stops <= numberOfStops;
    }

    public AirStopTypesEnum getStopType()
    {
        if (stops == 0)
        {
            return AirStopTypesEnum.NONSTOP;
        }
        else if (stops == 1)
        {
            return AirStopTypesEnum.ONESTOP;
        }
        else
        {
            return AirStopTypesEnum.MULTISTOP;
        }
    }

	/**
	 * For every fare, clears the add-on choices first and then the selected flag. Afterwards
	 * getSelectedFare falls back to the recommended or first fare, unless
	 * forceTravellerToSelectAirfare is set.
	 */
	@Override
	public void resetSelectFare()
	{
		if (fares != null && fares.size() > 0)
		{
			for(QBFlightFare fare: fares)
			{
				fare.resetSelectAddons();
				fare.selected=false;
			}
		}
	}
}
