/*
 * A seat map made of rows of seats plus a list of colleagues with their seats.
 */
package com.melmevik.Serko.api;

import java.util.List;

public class SeatMap
{
    public List<SeatMapRow> rows;
    public List<SeatMapColleague> colleagues;
}
