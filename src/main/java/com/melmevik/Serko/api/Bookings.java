/*
 * List of bookings with an update timestamp and a no-change flag, plus lookups by booking id that
 * return the booking or its list index, or remove it.
 */
package com.melmevik.Serko.api;

import java.util.ArrayList;
import java.util.List;

public class Bookings {
    public List<Booking> bookings = new ArrayList<>();

    public String updatedTimestamp;
    public boolean noChange;

    public Booking getBookingById(boolean nullIfNotFound, int bookingId) {
        // Get booking by specific ID
        if (this.bookings != null)
            for (Booking booking: this.bookings)
                if (booking.id == bookingId) return booking;

        // Unless nullIfNotFound is set, a missing id yields a new empty Booking.
        return (nullIfNotFound) ? null : new Booking();
    }

    public int getArrayPosById(int bookingId) {
        if (this.bookings != null) {
            for (int j = 0; j < this.bookings.size(); j++)
                if (this.bookings.get(j).id == bookingId) return j;
        }
        return -1;  // not found
    }

    public boolean removeBookingById(int bookingId) {
        if (this.bookings == null) return false;

        int numBookings = this.bookings.size();

        for (int j = 0; j < numBookings; j++) {
            if (this.bookings.get(j).id == bookingId) {
                // Removes only the first booking with the id, returning before the shifted list is
                // read again.
                this.bookings.remove(j);
                return true;
            }
        }
        return false;
    }

    public boolean isEmpty() {
        // Needs bookings to be non-null; the field initializer provides this unless the list is
        // replaced.
        return this.bookings.isEmpty();
    }

}
