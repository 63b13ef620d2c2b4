/*
 * Java-serializable online check-in details: a supported flag, start and end times of the window,
 * a URL and clipboard text.
 */
package com.melmevik.Serko.api;

import java.io.Serializable;

public class OnlineCheckin implements Serializable
{
    private static final long serialVersionUID = -5850520888250282902L;

    public boolean onlineCheckinSupported;
    public OnlineCheckInTime endTime;
    public OnlineCheckInTime startTime;
    public String url;
    public String clipboardData;
}
