/*
 * Handles the response to a booking change for a screen. Failure hides the global progress bar and
 * passes the error to UtilsApp.processErrorResponse. Success replaces the matching booking in the
 * cached list by id. On a TravelActivity it then pops the back stack for the three listed actions
 * and shows a toast for a membership add or removal.
 */
package com.melmevik.Serko.network;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.melmevik.Serko.AppApplication;
import com.melmevik.Serko.R;
import com.melmevik.Serko.activities.BaseActivity;
import com.melmevik.Serko.activities.TravelActivity;
import com.melmevik.Serko.api.Booking;
import com.melmevik.Serko.api.enums.Action;
import com.melmevik.Serko.core.UtilsApp;

public class BookingItemRequestListener {

    private Context that;

    private Action action;

    public BookingItemRequestListener(Context context, Action action) {
        this.that = context;
        this.action = action;
    }


    public void onRequestFailure(Throwable t) {
        AppApplication.ProgressbarVisible(false);
        Log.e("BookingItemRequestListener", "onRequestFailure");
        UtilsApp.processErrorResponse(that, t);
    }


    public void onRequestSuccess(Booking result) {
        if (that instanceof TravelActivity) {
            AppApplication.ProgressbarVisible(false);
        }
        Log.e("BookingItemRequestListener", "onRequestSuccess");
        // Only a non-negative position is written, so a booking not already in the cached list is
        // not inserted.
        int pos = AppApplication.getBookings(false).getArrayPosById(result.id);
        if (pos >= 0) {
            AppApplication.getBookings(false).bookings.set(pos, result);
        }

        // Other contexts stop here after the cache update. An action outside the three listed
        // leaves the screen unchanged.
        if (!(that instanceof TravelActivity)) {
            return;
        }
        if (action == Action.ACTION_AIR_SEAT_CHANGE) {
            ((BaseActivity) that).popBackStack();
        } else if (action == Action.ACTION_MEMBERSHIP_ADD) {
            ((BaseActivity) that).popBackStack();
            Toast.makeText(that, that.getString(R.string.loyalty_added), Toast.LENGTH_SHORT).show();
        } else if (action == Action.ACTION_MEMBERSHIP_DELETE) {
            ((BaseActivity) that).popBackStack();
            Toast.makeText(that, that.getString(R.string.loyalty_removed), Toast.LENGTH_SHORT).show();
        }
    }

}
