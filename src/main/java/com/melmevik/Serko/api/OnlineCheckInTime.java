/*
 * Java-serializable time of day split into hours and minutes, used for online check-in windows.
 */
package com.melmevik.Serko.api;

import java.io.Serializable;

public class OnlineCheckInTime implements Serializable
{
    private static final long serialVersionUID = -3713897974113065748L;
    
    public int hours;
    public int minutes;
}
