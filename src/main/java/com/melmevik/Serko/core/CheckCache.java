/*
 * Checks on a background thread whether the in-memory CacheUtils data needed for an action is
 * present, then acts on the UI thread. onPostExecute first replays whatever is cached through the
 * concierge or bookings listener, depending on the action and feature flags. If the check found
 * something missing, it then shows the pull-to-refresh spinner and asks the activity for fresh
 * content. The activity must be a BaseActivity for that request and for the trip data queue.
 */
package com.melmevik.Serko.core;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.melmevik.Serko.AppApplication;
import com.melmevik.Serko.activities.BaseActivity;
import com.melmevik.Serko.activities.ConciergeActivity;
import com.melmevik.Serko.activities.TravelActivity;
import com.melmevik.Serko.api.enums.Action;
import com.melmevik.Serko.fragments.main.TripFragment;
import com.melmevik.Serko.network.ConciergeUpdateRequestListener;
import com.melmevik.Serko.util.CacheUtils;

public class CheckCache extends AsyncTask<Void, Void, Boolean> {
    
    private Activity that;
    private TripFragment.BookingsRequestListener bookingsListener;
    private Action action;
    
    public CheckCache(Activity that, TripFragment.BookingsRequestListener bookingsListener, Action action) {
        this.that = that;
        this.bookingsListener = bookingsListener;
        this.action = action;
    }
    
    @Override
    protected void onPreExecute() {
    }
    
    @Override
    protected Boolean doInBackground(Void... params) {
        
        // Check for action
        boolean foundBookings = false;
        boolean foundConcierge = false;
        
        Log.e("CheckCache", "doInBackground()");
        
        // Opening trips needs both bookings and concierge cards cached.
        if (action == Action.ACTION_TRIPS_OPEN) {
            foundBookings = ((CacheUtils.bookings != null) ? true : false);
            foundConcierge = ((CacheUtils.conciergeCardsResponse != null) ? true : false);
        } else if (action == Action.ACTION_CONCIERGE_OPEN) {
            foundConcierge = ((CacheUtils.conciergeCardsResponse != null) ? true : false);
            // Opening concierge does not need bookings, so they count as found.
            foundBookings = true;
        } else if (action == Action.ACTION_PUSH_TRIGGERED) {
        }
        
        // Everything needed is cached
        if (foundBookings && foundConcierge) {
            return true;
        }
        
        // Something is missing from the cache
        return false;
    }
    
    @Override
    protected void onProgressUpdate(Void... values) {
    }
    
    @Override
    protected void onPostExecute(Boolean result) {
        
        // Check feature availability and parse out info
        if (action == Action.ACTION_CONCIERGE_OPEN && UtilsApp.featureActionable(null, AppApplication.features.tda)) {
            
            // Create and start the trip data queue
            if (that instanceof TravelActivity) {
                ((BaseActivity) that).tripDataQueue(that, 1, "CheckCache tda feature");
            }
            
            // Runs even when the cache check failed, passing whatever response is cached, possibly
            // null, as if a request had succeeded.
            new ConciergeUpdateRequestListener(that, null, action).onRequestSuccess(CacheUtils.conciergeCardsResponse);
            
            // Starts the sync spin by rotating the image and placing it as the menu item's action
            // view.
            if (that instanceof ConciergeActivity && ((ConciergeActivity) that).syncItem != null) {
                ((ConciergeActivity) that).syncImage.startAnimation(((ConciergeActivity) that).syncRotate);
                ((ConciergeActivity) that).syncItem.setActionView(((ConciergeActivity) that).syncImage);
            }
            
        } else if (UtilsApp.featureActionable(null, AppApplication.features.myTrips)) {
            
            // Create and start the trip data queue
            if (that instanceof TravelActivity) {
                ((BaseActivity) that).tripDataQueue(that, 1, "CheckCache myTrips feature");
            }
            
            // Cached bookings are passed even if null.
            bookingsListener.onRequestSuccess(CacheUtils.bookings);
        }
        
        // Runs after the cached replay, so cached data shows first while the refresh fetches the
        // rest.
        if (!result) {
            Log.e("CheckCache", "onPostExecute() Token should be all good, continuing");
            AppApplication.mPullToRefreshLayout.setRefreshing(true);
            ((BaseActivity) that).contentRequest(bookingsListener, action);
        }
    }
}
