/*
 * A single seat, identified by id, with its SeatTypes value.
 */
package com.melmevik.Serko.api;

import com.melmevik.Serko.api.enums.SeatTypes;

public class SeatMapSeat
{
    public String id;
    public SeatTypes type;
}
