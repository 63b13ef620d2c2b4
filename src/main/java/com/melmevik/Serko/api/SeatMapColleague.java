/*
 * Pairs a seat id with a colleague's name, as listed in SeatMap.
 */
package com.melmevik.Serko.api;

public class SeatMapColleague
{
    public String seatId;
    public String name;
}
