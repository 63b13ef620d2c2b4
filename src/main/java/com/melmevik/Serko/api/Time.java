package com.melmevik.Serko.api;

import java.io.Serializable;

/**
 * Holds hours and minutes only; seconds and milliseconds are dropped, and hours is not wrapped at
 * 24.
 */
public class Time implements Cloneable, Serializable {

    private static final long serialVersionUID = 4943964045773775150L;

    public int hours;
    public int minutes;

    public Time() {
        this(0);
    }

    public Time(long time) {
        setTime(time);
    }

    @Override
    public Object clone() {
        // A shallow copy is enough because both fields are primitives.
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e); // Never happens
        }
    }

    /**
     * The return time is given in milliseconds
     */
    public Long getTime() {
        // Example: 1 h 30 min gives 5,400,000 ms.
        return ((hours * 3600) + (minutes * 60)) * 1000L;
    }

    /**
     * Sets the time.
     *
     * @param time time to set in milliseconds
     */
    public void setTime(long time) {
        // Example: 5,430,999 ms gives 5430 s, so hours is 1 and minutes is 30; the remaining 30 s
        // are lost.
        long timeInSeconds = time / 1000;
        hours = (int) (timeInSeconds / 3600);
        minutes = (int) ((timeInSeconds / 60) % 60);
    }

    /**
     * Returns a new Time and changes neither operand; 23:30 plus 1:00 gives hours 24, minutes 30.
     */
    public Time add(Time time) {
        Time temp = (Time) clone();
        temp.setTime(temp.getTime() + time.getTime());
        return temp;
    }

    /**
     * Creates Time from milliseconds value.
     *
     * @param time Milliseconds
     * @return Time created
     */
    public static Time valueOf(long time) {
        return new Time(time);
    }
}
