/*
 * Renders the checklist page for the CheckListCard stored under key. Each item in the card is
 * matched by type to one row of the layout: booking status, frequent flyer, car or hotel loyalty,
 * seat reservation, message or online check-in. That row is set to full opacity and given its
 * text, icon and click action. Loyalty rows open the membership screen for the item's booking, and
 * the seat row opens SeatSelectFragment with the booking and segment ids. The check-in row opens
 * the online check-in page for a flight taken from the first FlightDetailCard. For bookings not
 * yet authorised, a dialog lets the user call the authoriser or send an email reminder through
 * ApiClient.
 */
package com.melmevik.Serko.adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.util.ISO8601DateFormat;
import com.fasterxml.jackson.datatype.joda.JodaModule;
import com.melmevik.Serko.AppApplication;
import com.melmevik.Serko.R;
import com.melmevik.Serko.activities.BaseActivity;
import com.melmevik.Serko.activities.ConciergeActivity;
import com.melmevik.Serko.api.CheckItem;
import com.melmevik.Serko.api.ConciergeCard;
import com.melmevik.Serko.api.Flight;
import com.melmevik.Serko.api.OnlineCheckin;
import com.melmevik.Serko.api.SegmentAir;
import com.melmevik.Serko.api.conciergecards.CheckListCard;
import com.melmevik.Serko.api.conciergecards.FlightDetailCard;
import com.melmevik.Serko.api.enums.Action;
import com.melmevik.Serko.api.enums.CheckItemTypes;
import com.melmevik.Serko.api.enums.SegmentTypes;
import com.melmevik.Serko.api.responses.StatusResponse;
import com.melmevik.Serko.clicklisteners.CancelDialogClickListener;
import com.melmevik.Serko.clicklisteners.ConciergeMembershipClickListener;
import com.melmevik.Serko.core.UserOnlineCheckIn;
import com.melmevik.Serko.core.UtilsApp;
import com.melmevik.Serko.core.UtilsText;
import com.melmevik.Serko.fragments.booking.SeatSelectFragment;
import com.melmevik.Serko.network.ApiClient;
import com.melmevik.Serko.network.PostListener;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;

import java.util.List;

public class ConciergeCardCheckList extends ConciergeBaseAdapter {

    /**
     * Seat-selection permission of the most recent ReserveSeat item bound. The seat row's click
     * handler reads it at click time, together with the profile's changeSeat.
     */
    private boolean canSelectSeat;
    /**
     * Arguments for SeatSelectFragment: booking_id, segment_id, can_select_seat and, when a seat
     * is already chosen, selected_seat. The bundle is rebuilt for each ReserveSeat item whose ids
     * are non-zero, and the click handler reads the field at click time.
     */
    private Bundle payload;

    public ConciergeCardCheckList(Activity context, List<Integer> layouts, String title, int key) {
        super(context, layouts, title, key);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        inflater = (LayoutInflater) context.getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);
        // A new row is inflated on every call; convertView is not reused.
        View rowView = inflater.inflate(layouts.get(position), parent, false);
        final TextView textTop = (TextView) rowView.findViewById(R.id.textTop);
        textTop.setText(title);
        final LinearLayout booking_status = (LinearLayout) rowView.findViewById(R.id.booking_status_layout);
        final TextView booking_status_txt = (TextView) rowView.findViewById(R.id.booking_status_text);
        final ImageView booking_status_icon = (ImageView) rowView.findViewById(R.id.booking_status_icon);
        final LinearLayout reserve_seat = (LinearLayout) rowView.findViewById(R.id.reserve_seat_layout);
        final TextView reserve_seat_txt = (TextView) rowView.findViewById(R.id.reserve_seat_text);
        final TextView reserve_seat_icontxt = (TextView) rowView.findViewById(R.id.reserve_seat_icon_text);
        final ImageView reserve_seat_icon = (ImageView) rowView.findViewById(R.id.reserve_seat_icon);
        final LinearLayout frequent_flyer = (LinearLayout) rowView.findViewById(R.id.frequent_flyer_layout);
        final TextView frequent_flyer_txt = (TextView) rowView.findViewById(R.id.frequent_flyer_text);
        final ImageView frequent_flyer_icon = (ImageView) rowView.findViewById(R.id.frequent_flyer_icon);
        final LinearLayout hotel_loyalty = (LinearLayout) rowView.findViewById(R.id.hotel_loyalty_layout);
        final TextView hotel_loyalty_txt = (TextView) rowView.findViewById(R.id.hotel_loyalty_text);
        final ImageView hotel_loyalty_icon = (ImageView) rowView.findViewById(R.id.hotel_loyalty_icon);
        final LinearLayout car_loyalty = (LinearLayout) rowView.findViewById(R.id.car_loyalty_layout);
        final TextView car_loyalty_txt = (TextView) rowView.findViewById(R.id.car_loyalty_text);
        final ImageView car_loyalty_icon = (ImageView) rowView.findViewById(R.id.car_loyalty_icon);
        final LinearLayout check_in = (LinearLayout) rowView.findViewById(R.id.check_in_layout);
        final TextView check_in_txt = (TextView) rowView.findViewById(R.id.check_in_text);
        final ImageView check_in_icon = (ImageView) rowView.findViewById(R.id.check_in_icon);
        final TextView check_in_message = (TextView) rowView.findViewById(R.id.message);

        // Get CheckListCard for this card's key
        CheckListCard checkListCard = (CheckListCard) AppApplication.getCards().get(key);

        // Enable the list item as per config
        for (final CheckItem item : checkListCard.items) {

            // The status text is the concierge_checklist_status string followed by the upper-cased
            // status. A null or empty status leaves the row's text and icon as laid out.
            if (item.type == CheckItemTypes.BookingStatus) {
                booking_status.setAlpha(1.0f);
                if (item.status != null && !item.status.equals("")) {
                    booking_status_txt.setText(context.getString(R.string.concierge_checklist_status) +
                            item.status.toUpperCase());

                    // Matches are exact and case-sensitive. Ticketed, Confirmed and Authorised get
                    // the authorised icon and no click action. Pending, Cancelled and Rejected set
                    // their icons, and any other status keeps the default icon; all of these still
                    // go through the authoriser contact setup below.
                    if (item.status.equals("Ticketed") || item.status.equals("Confirmed") || item.status.equals("Authorised")) {
                        booking_status_icon.setImageResource(R.drawable.checklist_authorised_large);
                    } else {
                        if (item.status.equals("Pending")) {
                            booking_status_icon.setImageResource(R.drawable.checklist_pending_large);
                        } else if (item.status.equals("Cancelled") || item.status.equals("Rejected")) {
                            booking_status_icon.setImageResource(R.drawable.checklist_cancelled_large);
                        }

                        //booking status authorise contact

                        final int bookingId = item.bookingId;
                        // Only the part of the authoriser's name before the first space is sent
                        // with the reminder: for example, "First Last" gives "First", and a name
                        // with no space is used whole.
                        String fullName = UtilsText.chkNull(item.authoriser.name);
                        int spaceIndex = fullName.indexOf(" ");
                        final String contactName = spaceIndex >= 0 ? fullName.substring(0, spaceIndex) : fullName;

                        // The contact dialog is offered only when a profile is loaded and that
                        // profile does not use third-party authorisation; otherwise the row has no
                        // click action.
                        if (AppApplication.getProfile() != null && !AppApplication.getProfile().usesThirdPartyAuthorisation) {
                            booking_status.setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View arg0) {

                                    // If sync is running disable functionality
                                    if (((ConciergeActivity) context).isSyncRunning()) return;

                                    // The dialog layout supplies the call and email buttons, and
                                    // the message text is built separately below.
                                    View alertDialogView = LayoutInflater.from(context).inflate(R.layout.dialog_contact_authorizer, null);

                                    View btnCall = alertDialogView.findViewById(R.id.btn_call);
                                    View btnEmail = alertDialogView.findViewById(R.id.btn_email);

                                    String alertMessage = context.getString(R.string.contact_authoriser_for_approval);

                                    // If authorizer name is available then add it to alert message
                                    if (!UtilsText.chkNull(item.authoriser.name).isEmpty()) {
                                        alertMessage += context.getString(R.string.contact_authorizer) + item.authoriser.name + "\n";
                                    } else {
                                        alertMessage += context.getString(R.string.contact_name_unavailable);
                                    }


                                    // If Phone is not available then hide button
                                    if (UtilsText.chkNull(item.authoriser.phone).isEmpty()) {
                                        btnCall.setVisibility(View.GONE);
                                    }

                                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
                                    alertDialog.setView(alertDialogView);
                                    alertDialog
                                            .setTitle(context.getString(R.string.contact_authorizer_text))
                                            .setMessage(alertMessage)
                                            .setNegativeButton(context.getString(R.string.alert_cancel), new CancelDialogClickListener());

                                    // Asks for the soft keyboard to be shown when the dialog
                                    // window takes focus; this is set on the window before show().
                                    final AlertDialog alert = alertDialog.create();
                                    alert.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                                    alert.show();

                                    // These listeners are attached after show(). Each action
                                    // closes the dialog itself, because the dialog's only built-in
                                    // button is Cancel.
                                    btnCall.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            // If sync is running disable functionality
                                            if (((ConciergeActivity) context).isSyncRunning()) return;

                                            UtilsApp.makePhoneCall(context, item.authoriser.phone);
                                            alert.cancel();
                                        }
                                    });

                                    btnEmail.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            // If sync is running disable functionality
                                            if (((ConciergeActivity) context).isSyncRunning()) return;


                                            // A local bundle, separate from the seat payload
                                            // field, that passes contact_name to PostListener
                                            // along with ACTION_REMIND_AUTHORISER.
                                            final Bundle payload = new Bundle();
                                            payload.putString("contact_name", contactName);

                                            // Show progress dialog
                                            AppApplication.ProgressbarVisible(true);



                                            // The progress indicator is switched on just before
                                            // this. PostListener receives both the success and the
                                            // failure callback of the request.
                                            final PostListener postListener = new PostListener(
                                                    context,
                                                    Action.ACTION_REMIND_AUTHORISER,
                                                    payload);


                                            // Observable.just(true) seeds the chain so the request
                                            // is made only when subscribed. flatMap posts
                                            // postBookingAuthemail for the bookingId captured at
                                            // bind time, and mySchedulers applies the client's
                                            // threading. The Disposable is then handed to the
                                            // activity's addDisposable.
                                            Disposable subscribe = Observable.just(true)
                                                    .flatMap((Function<Boolean, ObservableSource<StatusResponse>>) response -> ApiClient.getApiService().postBookingAuthemail(bookingId))
                                                    .compose(ApiClient.mySchedulers())
                                                    .subscribe(postListener::onRequestSuccess, postListener::onRequestFailure);

                                            ((BaseActivity) context).addDisposable(subscribe);
                                            // The dialog closes as soon as the request starts; the
                                            // result arrives through postListener, not through
                                            // this dialog.
                                            alert.cancel();
                                        }
                                    });


                                }

                            });
                        }
                    }
                }
            } else if (item.type == CheckItemTypes.FrequentFlyer) {
                // The frequent-flyer, car and hotel rows follow one pattern. A non-empty value is
                // appended to the row's label and shows a tick, and an empty value shows the arrow
                // icon. Either way, a tap opens the membership screen for item.bookingId.
                frequent_flyer.setAlpha(1.0f);
                if (item.value != null && !item.value.equals("")) {
                    frequent_flyer_txt.setText(context.getString(R.string.concierge_checklist_air_selected) + item.value.toString());
                    frequent_flyer_icon.setImageResource(R.drawable.circle_tick_large);
                } else {
                    frequent_flyer_icon.setImageResource(R.drawable.circle_large_with_arrow);
                }

                frequent_flyer.setOnClickListener(new ConciergeMembershipClickListener(context, item.bookingId));
            } else if (item.type == CheckItemTypes.CarLoyalty) {
                car_loyalty.setAlpha(1.0f);
                if (item.value != null && !item.value.equals("")) {
                    car_loyalty_txt.setText(context.getString(R.string.concierge_checklist_car_selected) + item.value.toString());
                    car_loyalty_icon.setImageResource(R.drawable.circle_tick_large);
                } else {
                    car_loyalty_icon.setImageResource(R.drawable.circle_large_with_arrow);
                }

                car_loyalty.setOnClickListener(new ConciergeMembershipClickListener(context, item.bookingId));
            } else if (item.type == CheckItemTypes.HotelLoyalty) {
                hotel_loyalty.setAlpha(1.0f);
                if (item.value != null && !item.value.equals("")) {
                    hotel_loyalty_txt.setText(context.getString(R.string.concierge_checklist_hotel_selected) + item.value.toString());
                    hotel_loyalty_icon.setImageResource(R.drawable.circle_tick_large);
                } else {
                    hotel_loyalty_icon.setImageResource(R.drawable.circle_large_with_arrow);
                }

                hotel_loyalty.setOnClickListener(new ConciergeMembershipClickListener(context, item.bookingId));
            } else if (item.type == CheckItemTypes.ReserveSeat) {
                reserve_seat.setAlpha(1.0f);

                // set values for payload
                if (item.bookingId != 0 && item.segmentId != 0) {

                    payload = new Bundle();
                    payload.putInt("booking_id", item.bookingId);
                    payload.putInt("segment_id", item.segmentId);

                    // get 'can_select_seat' property of segment model object
                    SegmentAir segment = (SegmentAir) AppApplication.getBookings(false)
                            .getBookingById(false,item.bookingId)
                            .getSegmentById(false,item.segmentId, SegmentTypes.Air);

                    // The air segment is found in AppApplication's bookings by the item's booking
                    // and segment ids, and its canSelectSeat feeds both the field and the payload.
                    canSelectSeat = segment.canSelectSeat;
                    payload.putBoolean("can_select_seat", canSelectSeat);

                    // A chosen seat is shown upper-cased in the icon text and passed as
                    // selected_seat; with no seat chosen, the arrow icon is shown instead.
                    if (item.value != null && !item.value.equals("")) {
                        payload.putString("selected_seat", item.value.toString());
                        reserve_seat_txt.setText(context.getString(R.string.concierge_checklist_seat_requested));
                        reserve_seat_icontxt.setText(item.value.toString().toUpperCase());
                    } else {
                        reserve_seat_icon.setImageResource(R.drawable.circle_large_with_arrow);
                    }

                    reserve_seat.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // If sync is running disable functionality
                            if (((ConciergeActivity) context).isSyncRunning()) return;

                            // Check whether profile is available else exit the function
                            if (AppApplication.getProfile() == null) return;

                            // check if seat selection is allowed.
                            // if seat selection allow then check whether we can book seat
                            // else show message to contact agent
                            if (!AppApplication.getProfile().changeSeat ||
                                    (AppApplication.getProfile().changeSeat && !canSelectSeat)) {

                                // Opening the seat map needs both the profile's changeSeat and the
                                // segment's canSelectSeat. For example, changeSeat true with
                                // canSelectSeat false shows the contact-agent notice and stops,
                                // and changeSeat false does the same whatever canSelectSeat is.
                                UtilsApp.notificationDialog(
                                        context,
                                        context.getString(R.string.alert_info),
                                        context.getString(R.string.seat_contact_agent),
                                        context.getString(R.string.alert_close)
                                ).show();

                                return;
                            }


                            // Uses whatever the payload field holds when the row is tapped.
                            Fragment frag = new SeatSelectFragment();
                            frag.setArguments(payload);
                            mListener.replaceFragment(frag, null, true, true);
                        }
                    });
                }

            } else if (item.type == CheckItemTypes.Message) {
                // Message items only fill the check-in message text, upper-cased, and do not
                // change any row's opacity.
                if (item.value != null && !item.value.equals("")) {
                    check_in_message.setText(item.value.toString().toUpperCase());
                }
            } else if (item.type == CheckItemTypes.AirOnlineCheckin) {
                // item.value is an untyped value that Jackson converts into OnlineCheckin. The
                // Joda module handles Joda date-time fields, and ISO8601DateFormat sets the format
                // used for java.util.Date values.
                ObjectMapper mapper = new ObjectMapper();
                mapper.registerModule(new JodaModule());
                mapper.setDateFormat(new ISO8601DateFormat());

                // get the onlineCheckin attributes
                // Pass it to the online check-in page
                final OnlineCheckin onlineCheckin = mapper.convertValue(item.value, OnlineCheckin.class);

                // Check to make sure online check-in property is not null and is supported
                if (onlineCheckin != null && onlineCheckin.onlineCheckinSupported) {

                    // use the first flight detail card; its flight sequence picks the flight,
                    // falling back to the first flight of the air segment
                    FlightDetailCard currentFlightCard = null;
                    // Assigned once below and final so the click handler can capture it.
                    final Flight flightObj;
                    // Scans the whole card collection, not just this card, and stops at the first
                    // FlightDetailCard.
                    for (ConciergeCard card : AppApplication.getCards()) {
                        if (card instanceof FlightDetailCard) {
                            currentFlightCard = (FlightDetailCard) card;
                            break; // found the currentFlightCard
                        }
                    }

                    // Without a flight card the check-in item stays disabled
                    if (currentFlightCard == null) {
                        continue;
                    }
                    // flightSequence is treated as 1-based: 2 selects flights.get(1), while 0 or a
                    // negative value selects the first flight.
                    flightObj = (currentFlightCard.air.flights.get(currentFlightCard.flightSequence > 0 ? currentFlightCard.flightSequence - 1 : 0));

                    check_in.setAlpha(1.0f);
                    check_in_icon.setImageResource(R.drawable.circle_large_with_arrow);
                    check_in.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View arg0) {
                            // This handler makes no sync check; it passes the converted check-in
                            // data and the chosen flight to the check-in page.
                            UserOnlineCheckIn.loadOnlineCheckInPage(context, onlineCheckin, flightObj);
                        }
                    });
                }
            }
        }

        return rowView;
    }
}
