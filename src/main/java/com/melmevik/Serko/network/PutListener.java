/*
 * Reacts to the outcome of a write request made from an activity. Failures go to the shared error
 * handler, and a success runs the follow-up chosen by the target class or action given at
 * construction. Follow-ups update cached bookings and app-wide flags, show toasts, record tracking
 * events, refresh the profile, or start further requests whose subscriptions are registered with
 * the activity through addDisposable. The constructor used decides which fields are set, and so
 * which success branches have the data they read.
 */
package com.melmevik.Serko.network;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.melmevik.Serko.AppApplication;
import com.melmevik.Serko.R;
import com.melmevik.Serko.activities.BaseActivity;
import com.melmevik.Serko.activities.TravelActivity;
import com.melmevik.Serko.api.Booking;
import com.melmevik.Serko.api.enums.Action;
import com.melmevik.Serko.api.enums.LoginType;
import com.melmevik.Serko.api.requests.ConciergeCardsReqObj;
import com.melmevik.Serko.api.responses.StatusResponse;
import com.melmevik.Serko.core.UtilsApp;
import com.melmevik.Serko.fragments.OnFragmentInterface;
import com.melmevik.Serko.util.CacheUtils;
import com.melmevik.Serko.util.PrefUtils;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;

public class PutListener {

    /**
     * Selects the success branch; it stays null with the target-class constructor, where the class
     * check runs first anyway.
     */
    private Action action;
    /**
     * When true, a success leaves the shared progress indicator visible; the target-class
     * constructor leaves it false.
     */
    private boolean preventProgressDismiss = false;
    /**
     * Receives toasts, navigation and new subscriptions; branches that subscribe cast it to
     * BaseActivity, so there it must be one.
     */
    private Activity that;
    /**
     * Set only by the payload constructor, and called by the rename branch.
     */
    private OnFragmentInterface mListener;
    /**
     * Carries request details such as booking_id, segment_id, new_name and message; only the
     * payload constructor sets it.
     */
    private Bundle payload;
    private Class<?> clazz;

    public PutListener(Activity that, Action action, boolean preventProgressDismiss) {
        this.that = that;
        this.action = action;
        this.preventProgressDismiss = preventProgressDismiss;

    }

    /**
     * Also binds the activity as the fragment interface; a failed cast is rethrown with the
     * activity's description so the message names it.
     */
    public PutListener(Activity that, Action action, boolean preventProgressDismiss, Bundle payload) {

        this.that = that;
        this.action = action;
        this.preventProgressDismiss = preventProgressDismiss;
        this.payload = payload;
        // SetListeners
        try {
            mListener = (OnFragmentInterface) that;
        } catch (ClassCastException e) {
            throw new ClassCastException(that.toString() + " must implement OnFragmentChangeListener");
        }

    }

    /**
     * Navigate-on-success form: action, payload and mListener stay null.
     */
    public PutListener(Activity that, Class<?> clazz) {
        this.that = that;
        this.clazz = clazz;
    }


    /**
     * Passes the error to the shared handler; the progress indicator is not touched here.
     */
    public void onRequestFailure(Throwable e) {
        Log.e(getClass().getName(), "OnRequestFailure");
        UtilsApp.processErrorResponse(that, e);
    }

    public void onRequestSuccess(StatusResponse response) {


        // Runs for every success, including actions with no branch below, which get only this
        // step.
        if (!preventProgressDismiss) {
            AppApplication.ProgressbarVisible(false);
        }

        // A target class takes priority over any action; CLEAR_TOP closes activities above an
        // existing instance of it, and finishing this activity removes it as well.
        if (clazz != null) {
            Intent i = new Intent(that, clazz);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            that.startActivity(i);
            that.finish();
        } else if (action == Action.ACTION_LOGOUT) {
            UtilsApp.sendLogout(that, false ,"You have been logged out");
        } else if (action == Action.ACTION_UNREGISTER_PUSH_AND_LOGOUT) {
            Log.d("UNREGISTER_PUSH", "Success");

            // Once push is unregistered, the token delete runs next and its success goes to a
            // fresh logout listener, whose own branch calls sendLogout and, with its flag false,
            // hides the progress indicator.
            PutListener logoutListener = new PutListener(that, Action.ACTION_LOGOUT, false);
            Disposable d = Observable.just(true)
                    .flatMap(o -> ApiClient.getApiService().deleteToken())
                    .compose(ApiClient.mySchedulers())
                    .subscribe((e) -> logoutListener.onRequestSuccess(e), (e) -> logoutListener.onRequestFailure(e));
            ((BaseActivity) that).addDisposable(d);


        } else if (action == Action.ACTION_UNREGISTER_PUSH) {
            // Only the plain unregister action clears the stored registration id; the logout
            // variant above does not.
            PrefUtils.removePreferences("PROPERTY_REG_ID");
            Log.d("UNREGISTER_PUSH", "Success");
        } else if (action == Action.ACTION_RENAME_BOOKING) {
            Toast.makeText(that, that.getString(R.string.trip_has_been_renamed), Toast.LENGTH_SHORT).show();
            // Renames the cached booking in place and flags trips for refresh; needs booking_id
            // and new_name in the payload and the payload constructor for mListener.
            Booking b = AppApplication.getBookings(false).getBookingById(true, payload.getInt("booking_id"));
            b.name = payload.getString("new_name");
            AppApplication.forceTripUpdate = true;
            mListener.setTitleText(payload.getString("new_name"));
            UtilsApp.trackGAEvent("User_Action", "Rename_Booking", "");

        } else if (action == Action.ACTION_CANCEL_SEGMENT) {
            Toast.makeText(that, payload.getString("message"), Toast.LENGTH_SHORT).show();
            // Drops the cached bookings before the lookup; the back stack is popped only when the
            // segment id was found and removed.
            CacheUtils.bookings = null;
            Booking booking = AppApplication.getBookings(false).getBookingById(true, payload.getInt("booking_id"));

            if (booking.removeSegmentById(payload.getInt("segment_id"))) {
                AppApplication.forceBookingUpdate = true;
                AppApplication.forceTripUpdate = true;
                ((BaseActivity) that).popBackStack();
            }
            // Concierge cards are refreshed whether or not the removal succeeded; the response is
            // cached before the listener sees it.
            ConciergeCardsReqObj req = new ConciergeCardsReqObj();
            ConciergeUpdateRequestListener conciergeListener = new ConciergeUpdateRequestListener(that, null, action);
            Disposable d = Observable.just(true)
                    .flatMap(o -> ApiClient.getApiService().postConcierge(req))
                    .compose(ApiClient.mySchedulers())
                    .subscribe((e) -> { CacheUtils.conciergeCardsResponse = e; conciergeListener.onRequestSuccess(e); }, (e) -> conciergeListener.onRequestFailure(e));
            ((BaseActivity) that).addDisposable(d);
            UtilsApp.trackGAEvent("User_Action", "Cancel_Segment", "");

        } else if (action == Action.ACTION_CANCEL_BOOKING || action == Action.ACTION_CANCEL_LAST_SEGMENT) {
            // Whole-booking cancel and last-segment cancel both remove the booking locally, then
            // refresh concierge cards the same way.
            AppApplication.getBookings(false).removeBookingById(payload.getInt("booking_id"));
            ConciergeUpdateRequestListener conciergeListener = new ConciergeUpdateRequestListener(that, null, action);
            Disposable d = Observable.just(true)
                    .flatMap(o -> ApiClient.getApiService().postConcierge(new ConciergeCardsReqObj()))
                    .compose(ApiClient.mySchedulers())
                    .subscribe((e) -> { CacheUtils.conciergeCardsResponse = e; conciergeListener.onRequestSuccess(e); }, (e) -> conciergeListener.onRequestFailure(e));
            ((BaseActivity) that).addDisposable(d);
            UtilsApp.trackGAEvent("User_Action", "Cancel_Booking", "");

        } else if (action == Action.ACTION_AIR_SEAT_CHANGE) {
            // Starts two requests one after the other without waiting: a concierge refresh and a
            // refetch of the booking, whose id defaults to 0 when the payload lacks it.
            CacheUtils.bookings = null;

            ConciergeUpdateRequestListener conciergeListener = new ConciergeUpdateRequestListener(that, null, action);
            Disposable d = Observable.just(true)
                    .flatMap(o -> ApiClient.getApiService().postConcierge(new ConciergeCardsReqObj()))
                    .compose(ApiClient.mySchedulers())
                    .subscribe((e) -> { CacheUtils.conciergeCardsResponse = e; conciergeListener.onRequestSuccess(e); }, (e) -> conciergeListener.onRequestFailure(e));
            ((BaseActivity) that).addDisposable(d);

            BookingItemRequestListener bookingListener = new BookingItemRequestListener(that, action);
            Disposable d2 = Observable.just(true)
                    .flatMap(o -> ApiClient.getApiService().getBooking(payload.getInt("booking_id", 0)))
                    .compose(ApiClient.mySchedulers())
                    .subscribe((e) -> bookingListener.onRequestSuccess(e), (e) -> bookingListener.onRequestFailure(e));
            ((BaseActivity) that).addDisposable(d2);
            UtilsApp.trackGAEvent("User_Action", "Seat_Update", "");

        } else if (action == Action.ACTION_AIRLINE_FOOD_DELETE) {
            // Hides the progress indicator even when preventProgressDismiss kept it shown above.
            AppApplication.ProgressbarVisible(false);

            Toast.makeText(that, that.getString(R.string.profile_item_removed), Toast.LENGTH_SHORT).show();
            UtilsApp.trackGAEvent("User_Action", "Airline_Food_Delete", "");

        } else if (action == Action.ACTION_PASSPORT_UPDATE) {
            // Reloads the profile online with ACTION_PROFILE_UPDATE, as the other profile branches
            // below do.
            UtilsApp.updateProfile(that, true, Action.ACTION_PROFILE_UPDATE, "", LoginType.Online);
            UtilsApp.trackGAEvent("User_Action", "Passport_Update", "");

        } else if (action == Action.ACTION_PASSPORT_DELETE) {
            Toast.makeText(that, that.getString(R.string.alert_passport_removed), Toast.LENGTH_SHORT).show();
            UtilsApp.updateProfile(that, true, Action.ACTION_PROFILE_UPDATE, "", LoginType.Online);
            UtilsApp.trackGAEvent("User_Action", "Passport_Delete", "");

        } else if (action == Action.ACTION_PREFERENCE_CHANGE) {
            UtilsApp.updateProfile(that, true, Action.ACTION_PROFILE_UPDATE, "", LoginType.Online);
            UtilsApp.trackGAEvent("User_Action", "Preference_Change", "");

        } else if (action == Action.ACTION_PREFERENCE_SILENT_CHANGE) {
            // The silent variant passes ACTION_PROFILE_REFRESH instead and reuses the
            // Preference_Change tracking label.
            UtilsApp.updateProfile(that, true, Action.ACTION_PROFILE_REFRESH, "", LoginType.Online);
            UtilsApp.trackGAEvent("User_Action", "Preference_Change", "");

        } else if (action == Action.ACTION_PROFILE_MEMBERSHIP_UPDATE) {
            UtilsApp.updateProfile(that, true, Action.ACTION_PROFILE_UPDATE, "", LoginType.Online);
            UtilsApp.trackGAEvent("User_Action", "Profile_Membership_Update", "");

        } else if (action == Action.ACTION_PROFILE_MEMBERSHIP_DELETE) {
            Toast.makeText(that, that.getString(R.string.loyalty_has_been_removed), Toast.LENGTH_SHORT).show();
            UtilsApp.updateProfile(that, true, Action.ACTION_PROFILE_UPDATE, "", LoginType.Online);
            UtilsApp.trackGAEvent("User_Action", "Profile_Membership_Delete", "");

        } else if (action == Action.ACTION_MEMBERSHIP_DELETE) {
            // The booking is refetched only inside TravelActivity; the tracking event is recorded
            // in any activity.
            if (that instanceof TravelActivity) {
                BookingItemRequestListener bookingListener = new BookingItemRequestListener(that, action);
                Disposable d = Observable.just(true)
                        .flatMap(o -> ApiClient.getApiService().getBooking(payload.getInt("booking_id", 0)))
                        .compose(ApiClient.mySchedulers())
                        .subscribe((e) -> bookingListener.onRequestSuccess(e), (e) -> bookingListener.onRequestFailure(e));
                ((BaseActivity) that).addDisposable(d);
            }
            UtilsApp.trackGAEvent("User_Action", "Membership_Delete", "");

        } else if (action == Action.ACTION_VALIDATE_PUSH_NOTIFICATION) {
            Toast.makeText(that, that.getString(R.string.alert_push_validation_ran), Toast.LENGTH_SHORT).show();
        }

    }
}
