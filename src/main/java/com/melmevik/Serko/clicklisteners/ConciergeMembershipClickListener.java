/*
 * Opens the loyalty or frequent-flyer chooser for one booking when a membership row on the
 * concierge screen is tapped. The tapped view's id selects which membership lists to compare and
 * which endpoint path to use. The profile's programs are then offered as a single-choice list,
 * with the booking's current numbers passed along as preselected. Choosing an entry is handed to a
 * MembershipChangeClickListener. An error dialog is shown instead if the booking is not found or
 * the profile has no programs of that kind.
 */
package com.melmevik.Serko.clicklisteners;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;

import com.melmevik.Serko.AppApplication;
import com.melmevik.Serko.R;
import com.melmevik.Serko.activities.ConciergeActivity;
import com.melmevik.Serko.adapters.ProfileOptionsAdapter;
import com.melmevik.Serko.api.Booking;
import com.melmevik.Serko.api.Membership;
import com.melmevik.Serko.api.enums.Action;

import java.util.List;

public class ConciergeMembershipClickListener implements android.view.View.OnClickListener {

    public AlertDialog.Builder alertDialogBuilder;
    public AlertDialog alertDialog;
    private List<Membership> memberships, profileMemberships;
    private Activity that;
    private String url;
    /**
     * Id used both to look up the booking and to build the request in the change listener.
     */
    private int bookingId;

    public ConciergeMembershipClickListener(Activity activity, int bookingId) {
        that = activity;
        this.bookingId = bookingId;
    }

    @Override
    public void onClick(View arg0) {
        // The cast requires the hosting activity to be a ConciergeActivity.
        ConciergeActivity conciergeActivity = (ConciergeActivity)that;
        // While a sync runs, the tap is ignored and no dialog opens.
        if(conciergeActivity.isSyncRunning()){
            return;
        }
        // The lookup returns null when no booking has this id, and that null case leads to the
        // error dialog below.
        Booking _thisBooking = AppApplication.getBookings(false).getBookingById(true, bookingId);

        if (_thisBooking != null) {
            // Each case pairs the booking's current memberships with the profile's memberships of
            // the same kind, plus the relative path the change listener later uses to choose its
            // endpoint.
            switch (arg0.getId()){
                case R.id.car_loyalty_layout:
                    memberships = _thisBooking.carLoyaltyMemberships;
                    profileMemberships = AppApplication.getProfile().carLoyaltyMemberships;
                    url = "travel/loyalty/car/booking";
                    break;
                case R.id.hotel_loyalty_layout:
                    memberships = _thisBooking.hotelLoyaltyMemberships;
                    profileMemberships = AppApplication.getProfile().hotelLoyaltyMemberships;
                    url = "travel/loyalty/hotel/booking";
                    break;
                case R.id.frequent_flyer_layout:
                    memberships = _thisBooking.frequentFlyerMemberships;
                    profileMemberships = AppApplication.getProfile().frequentFlyerMemberships;
                    url = "travel/frequentflyer/booking";
                    break;
            }
        }

        String[] selectedPrograms= null;
        // Collects the booking's current membership numbers so that the adapter can show them as
        // chosen. For example, two memberships give a two-element array holding their numbers.
        // With no memberships the array stays null.
        if(memberships != null && memberships.size()>0){
            selectedPrograms= new String[memberships.size()];
            for (int i=0; i<memberships.size(); i++){
                selectedPrograms[i]= memberships.get(i).number;
            }
        }

        alertDialogBuilder = new AlertDialog.Builder(that);
        if(_thisBooking == null){
            alertDialogBuilder
                    .setTitle(that.getString(R.string.alert_error))
                    .setMessage(that.getString(R.string.loyalty_bookingid_not_matched))
                    .setNegativeButton(that.getString(R.string.alert_cancel), new CancelDialogClickListener());
        }else{
            if(profileMemberships != null && profileMemberships.size() > 0){
                // The adapter receives the full profile list together with the booking's numbers,
                // so the list shows every program the user could attach.
                ProfileOptionsAdapter profileOptionsAdapter = new ProfileOptionsAdapter(that, profileMemberships, Action.ACTION_PROFILE_MEMBERSHIP_SELECT, selectedPrograms);
                MembershipChangeClickListener membershipChangeClickListener = new MembershipChangeClickListener(that, profileOptionsAdapter, bookingId, url);

                // Passing -1 as the checked position means no row starts checked. Row taps go
                // straight to the change listener, which makes the request.
                alertDialogBuilder
                        .setTitle(that.getString(R.string.loyalty_select))
                        .setSingleChoiceItems(profileOptionsAdapter, -1, membershipChangeClickListener)
                        .setNegativeButton(that.getString(R.string.alert_cancel), new CancelDialogClickListener());
            }else{
                alertDialogBuilder
                        .setTitle(that.getString(R.string.alert_error))
                        .setMessage(that.getString(R.string.profile_no_programs_found))
                        .setNegativeButton(that.getString(R.string.alert_cancel), new CancelDialogClickListener());
            }
        }
        // The built dialog is kept in a public field as well as shown, so other code can reach it.
        alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }
}
