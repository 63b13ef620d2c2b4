/*
 * One row of a seat map: its seats, plus enums for the row's type and windows.
 */
package com.melmevik.Serko.api;

import com.melmevik.Serko.api.enums.SeatRowTypes;
import com.melmevik.Serko.api.enums.SeatRowWindows;

import java.util.List;

public class SeatMapRow
{
    public List<SeatMapSeat> seats;
    public SeatRowWindows windows;
    public SeatRowTypes type;
}
