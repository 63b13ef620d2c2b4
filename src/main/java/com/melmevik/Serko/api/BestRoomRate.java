/*
 * Serializable summary pairing a hotel name with its best room rate amount.
 */
package com.melmevik.Serko.api;

import java.io.Serializable;

public class BestRoomRate implements Serializable {
    private static final long serialVersionUID = -9026184881805189369L;
    public String hotelName;
    public Amount amount;
}
