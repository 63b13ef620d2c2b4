/*
 * Supplies the rows of an Android list of trip bookings, binding each Booking to a recycled row
 * layout and sending taps on the row, its status badge and its city rating panel to one click
 * handler. getView fills a ViewHolder, works out a date range from the first and last segments,
 * shows one icon per segment type, and stores the trip id, name, authoriser contact and rating URL
 * or description as view tags. onClick reads those tags back and branches on the tapped view's id,
 * which getView reassigns to pick between the trip detail path and the authoriser contact dialog.
 * An interstitial ad is loaded at construction and reloaded after each close, and it can take the
 * place of a trip tap. The host Activity must implement OnFragmentInterface; the trip path also
 * casts it to TravelActivity and the email path to BaseActivity.
 */
package com.melmevik.Serko.adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.doubleclick.PublisherInterstitialAd;
import com.melmevik.Serko.AppApplication;
import com.melmevik.Serko.R;
import com.melmevik.Serko.activities.BaseActivity;
import com.melmevik.Serko.activities.TravelActivity;
import com.melmevik.Serko.activities.WebviewActivity;
import com.melmevik.Serko.api.Booking;
import com.melmevik.Serko.api.Bookings;
import com.melmevik.Serko.api.Flight;
import com.melmevik.Serko.api.Segment;
import com.melmevik.Serko.api.SegmentAir;
import com.melmevik.Serko.api.SegmentCar;
import com.melmevik.Serko.api.SegmentHotel;
import com.melmevik.Serko.api.SegmentTransfer;
import com.melmevik.Serko.api.enums.Action;
import com.melmevik.Serko.clicklisteners.CancelDialogClickListener;
import com.melmevik.Serko.core.CustomAd;
import com.melmevik.Serko.core.UtilsApp;
import com.melmevik.Serko.core.UtilsText;
import com.melmevik.Serko.fragments.OnFragmentInterface;
import com.melmevik.Serko.fragments.booking.BookingFragment;
import com.melmevik.Serko.network.ApiClient;
import com.melmevik.Serko.network.PostListener;
import com.melmevik.Serko.widget.DialView;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

/**
 * One adapter instance is the click listener for every row, so onClick tells rows apart only by
 * view id and by the tags that getView set.
 */
public class TripAdapter extends BaseAdapter implements OnClickListener {

    /**
     * The host activity, used for resources, dialogs and starting activities, and cast to
     * TravelActivity or BaseActivity in onClick.
     */
    private final Activity that;
    /**
     * The constructor replaces this empty list with the caller's list itself, so counts and rows
     * follow that list's current contents.
     */
    private List<Booking> mItems = new ArrayList<>();
    private LayoutInflater inflater;
    private OnFragmentInterface mListener;
    /**
     * Replaced by a new ad object each time an ad closes, so isLoaded always refers to the latest
     * request.
     */
    private PublisherInterstitialAd mInterstitialAd;
    /**
     * Holds the trip view whose tap showed the ad instead of opening the trip; it is set back to
     * null once a trip opens.
     */
    public View postAdView = null;
    /**
     * Fields are assigned before requestNewInterstitial runs, because that method reads both the
     * activity and mItems.
     */
    public TripAdapter(Activity _cc, List<Booking> _items) {
        inflater = (LayoutInflater) _cc.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mItems = _items;
        that = _cc;
        // An activity that does not implement OnFragmentInterface fails here at construction, not
        // at the first tap.
        try {
            mListener = (OnFragmentInterface) _cc;
        } catch (ClassCastException e) {
            throw new ClassCastException(_cc.toString() + " must implement OnFragmentChangeListener");
        }
        requestNewInterstitial();
    }

    public int getCount() {
        return this.mItems.size();
    }

    public Booking getItem(int position) {
        return this.mItems.get(position);
    }

    /**
     * The id is the booking's hashCode, not its id field, so it depends on how Booking defines
     * hashCode.
     */
    public long getItemId(int position) {
        return this.mItems.get(position).hashCode();
    }

    /**
     * Every view state set here is set on every call, whatever the branch, because a recycled row
     * still shows the previous trip's values.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        final Booking item = getItem(position);
        ViewHolder holder;

        if (convertView == null) {
            // Inflating with attachToRoot false lets the list attach the row itself while still
            // using the parent's layout params.
            convertView = inflater.inflate(R.layout.fragment_trip_item, parent, false);
            holder = new ViewHolder();
            holder.tripTransferIcon = (ImageView) convertView.findViewById(R.id.trip_transfer_icon);
            holder.tripPlaneIcon = (ImageView) convertView.findViewById(R.id.trip_plane_icon);
            holder.tripHotelIcon = (ImageView) convertView.findViewById(R.id.trip_hotel_icon);
            holder.tripCarIcon = (ImageView) convertView.findViewById(R.id.trip_car_icon);
            holder.trip = (RelativeLayout) convertView.findViewById(R.id.trip);
            holder.citySafeLayout = (LinearLayout) convertView.findViewById(R.id.trip_city_safe_layout);
            holder.citySafeRating = (DialView) convertView.findViewById(R.id.trip_city_safe_rating);
            holder.citySafeRatingNA = (TextView) convertView.findViewById(R.id.trip_city_safe_rating_na);
            holder.citySafeArrow = (ImageView) convertView.findViewById(R.id.trip_city_safe_arrow);
            holder.tripStatus = (LinearLayout) convertView.findViewById(R.id.trip_status);
            holder.tripTitle = (TextView) convertView.findViewById(R.id.trip_title);
            holder.tripDuration = (TextView) convertView.findViewById(R.id.trip_duration);
            holder.tripStatusText = (TextView) convertView.findViewById(R.id.trip_status_text);
            holder.tripStatusIcon = (ImageView) convertView.findViewById(R.id.trip_status_icon);
            holder.lastSpacerLayout = (FrameLayout) convertView.findViewById(R.id.lastSpacerLayout);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // The panel is hidden when there is no rating. When a rating exists, its URL and
        // description tags are set even if the feature check below fails.
        if (item.mainDestination != null && item.mainDestination.cityRating != null) {
            holder.citySafeLayout.setVisibility(View.VISIBLE);
            holder.citySafeLayout.setTag(R.id.TAG_CITYSAFE_URL, item.mainDestination.cityRating.detailUrl);
            holder.citySafeLayout.setTag(R.id.TAG_CITYSAFE_DESCRIPTION, item.mainDestination.cityRating.description);
            // When the feature is not actionable, the panel stays visible but shows neither the
            // dial nor the N/A text.
            if (UtilsApp.featureActionable(null, AppApplication.features.myTrips.citySafe)) {
                if (item.mainDestination.cityRating.index != null) {
                    holder.citySafeRating.setVisibility(View.VISIBLE);
                    holder.citySafeRatingNA.setVisibility(View.GONE);
                    holder.citySafeArrow.setVisibility(View.VISIBLE);
                    holder.citySafeRating.setMaximum(item.mainDestination.cityRating.index.maximum);
                    holder.citySafeRating.setProgress(item.mainDestination.cityRating.index.value);
                } else {
                    holder.citySafeRating.setVisibility(View.GONE);
                    holder.citySafeRatingNA.setVisibility(View.VISIBLE);
                    holder.citySafeArrow.setVisibility(View.GONE);
                }
            } else {
                holder.citySafeRating.setVisibility(View.GONE);
                holder.citySafeRatingNA.setVisibility(View.GONE);
            }
        } else {
            holder.citySafeLayout.setVisibility(View.GONE);
        }

        holder.tripTitle.setText(item.name != null ? item.name.toUpperCase() : "");
        holder.tripStatusText.setText(item.status != null ? item.status.toUpperCase() : "");

        // Only the last row shows the spacer; with five bookings, only position 4 matches 4 + 1 ==
        // 5.
        if (getCount() == position + 1) {
            holder.lastSpacerLayout.setVisibility(View.VISIBLE);
        } else {
            holder.lastSpacerLayout.setVisibility(View.GONE);
        }

        // segments is read without a null check, so every booking must carry a list, even an empty
        // one.
        int segmentS = item.segments.size();
        if (segmentS > 0) {
            // Both ends default to the current time, which stays when a segment's type matches no
            // branch or its transfer time or flights are null.
            DateTime dtPickup = new DateTime();
            DateTime dtDropOff = new DateTime();
            Segment segment = item.segments.get(0);
            // The start comes from the first segment: transfer pickup, the first flight's
            // departure, hotel check-in, or car pickup.
            if (segment instanceof SegmentTransfer && ((SegmentTransfer) segment).pickupTime != null) {
                SegmentTransfer segmentTransfer = (SegmentTransfer) segment;
                dtPickup = new DateTime(segmentTransfer.pickupTime.getLocal());
            } else if (segment instanceof SegmentAir && ((SegmentAir) segment).flights != null) {
                SegmentAir segmentAir = (SegmentAir) segment;
                dtPickup = new DateTime(segmentAir.flights.get(0).depart.getLocal());
            } else if (segment instanceof SegmentHotel) {
                SegmentHotel segmentHotel = (SegmentHotel) segment;
                dtPickup = new DateTime(segmentHotel.checkIn.getLocal());
            } else if (segment instanceof SegmentCar) {
                SegmentCar segmentCar = (SegmentCar) segment;
                dtPickup = new DateTime(segmentCar.pickup.getLocal());
            }
            // The end comes from the last segment: transfer pickup, the last flight's arrival,
            // hotel check-out, or car drop-off. With one segment, both ends come from the same
            // segment.
            segment = item.segments.get(segmentS - 1);
            if (segment instanceof SegmentTransfer && ((SegmentTransfer) segment).pickupTime != null) {
                SegmentTransfer segmentTransfer = (SegmentTransfer) segment;
                dtDropOff = new DateTime(segmentTransfer.pickupTime.getLocal());
            } else if (segment instanceof SegmentAir && ((SegmentAir) segment).flights != null) {
                SegmentAir segmentAir = (SegmentAir) segment;
                Flight flight = segmentAir.flights.get(segmentAir.flights.size() - 1);
                dtDropOff = new DateTime(flight.arrive.getLocal());
            } else if (segment instanceof SegmentHotel) {
                SegmentHotel segmentHotel = (SegmentHotel) segment;
                dtDropOff = new DateTime(segmentHotel.checkOut.getLocal());
            } else if (segment instanceof SegmentCar) {
                SegmentCar segmentCar = (SegmentCar) segment;
                dtDropOff = new DateTime(segmentCar.dropOff.getLocal());
            }
            // Both dates use the same compressed format, upper-cased and joined as "start - end";
            // a trip without segments gets empty text instead.
            holder.tripDuration.setText(UtilsApp.dtfDateCompressed.print(dtPickup).toUpperCase() + " - " + UtilsApp.dtfDateCompressed.print(dtDropOff).toUpperCase());
        } else {
            holder.tripDuration.setText("");
        }

        // All icons are hidden first, then each segment type present turns its icon on; two
        // flights and a hotel show only the plane and hotel icons.
        holder.tripTransferIcon.setVisibility(View.GONE);
        holder.tripPlaneIcon.setVisibility(View.GONE);
        holder.tripHotelIcon.setVisibility(View.GONE);
        holder.tripCarIcon.setVisibility(View.GONE);
        for (int m = 0; m < item.segments.size(); m++) {
            Segment segment = item.segments.get(m);
            if (segment instanceof SegmentTransfer) {
                holder.tripTransferIcon.setVisibility(View.VISIBLE);
            } else if (segment instanceof SegmentAir) {
                holder.tripPlaneIcon.setVisibility(View.VISIBLE);
            } else if (segment instanceof SegmentHotel) {
                holder.tripHotelIcon.setVisibility(View.VISIBLE);
            } else if (segment instanceof SegmentCar) {
                holder.tripCarIcon.setVisibility(View.VISIBLE);
            }
        }

        holder.trip.setOnClickListener(this);
        holder.trip.setTag(R.id.TAG_TRIP_NAME, item.name);
        holder.trip.setTag(R.id.TAG_TRIP_ID, item.id);
        // The authoriser name and phone are cleared first so a recycled row does not keep an
        // earlier trip's contact. The status branch below sets them again only when an authoriser
        // exists.
        holder.tripStatus.setTag(R.id.TAG_TRIP_AUTHORISER_NAME, "");
        holder.tripStatus.setTag(R.id.TAG_TRIP_AUTHORISER_PHONE, null);
        holder.tripStatus.setTag(R.id.TAG_TRIP_ID, item.id);
        // Giving the duration text the id R.id.trip makes onClick treat a tap on the dates exactly
        // like a tap on the row.
        holder.tripDuration.setId(R.id.trip);
        holder.tripDuration.setTag(R.id.TAG_TRIP_ID, item.id);
        holder.tripDuration.setTag(R.id.TAG_TRIP_NAME, item.name);
        holder.tripStatus.setOnClickListener(this);
        holder.tripDuration.setOnClickListener(this);
        holder.citySafeLayout.setOnClickListener(this);

        // Reset to the default hidden arrow so a recycled row does not keep a red or orange arrow.
        holder.tripStatusIcon.setImageResource(R.drawable.arrow_white);
        holder.tripStatusIcon.setVisibility(View.INVISIBLE);

        // Only Cancelled, Rejected and Pending badges open the authoriser dialog; any other or
        // null status routes the badge to the trip detail instead.
        if (item.status != null && (item.status.equals("Cancelled") || item.status.equals("Rejected") || item.status.equals("Pending"))) {
            holder.tripStatus.setId(R.id.trip_status);
            if (item.authoriser != null) {
                holder.tripStatus.setTag(R.id.TAG_TRIP_AUTHORISER_PHONE, item.authoriser.phone);
                holder.tripStatus.setTag(R.id.TAG_TRIP_AUTHORISER_NAME, item.authoriser.name);
            }
            if (item.status.equals("Pending")) {
                holder.tripStatusText.setTextColor(that.getResources().getColor(R.color.status_2));
                // For third-party authorisation, a Pending badge goes back to the trip path with
                // its arrow hidden, though the authoriser tags set above remain.
                if (AppApplication.getProfile() != null && AppApplication.getProfile().usesThirdPartyAuthorisation) {
                    holder.tripStatusIcon.setImageResource(R.drawable.arrow_white);
                    holder.tripStatusIcon.setVisibility(View.INVISIBLE);
                    holder.tripStatus.setId(R.id.trip);
                } else {
                    holder.tripStatusIcon.setImageResource(R.drawable.arrow_orange);
                    holder.tripStatusIcon.setVisibility(View.VISIBLE);
                }
            } else {
                holder.tripStatusText.setTextColor(that.getResources().getColor(R.color.status_3));
                holder.tripStatusIcon.setImageResource(R.drawable.arrow_red);
                holder.tripStatusIcon.setVisibility(View.VISIBLE);
            }
        } else {
            // Any other status gets the normal colour, and the badge gets the trip name tag so a
            // tap can open the trip.
            holder.tripStatusText.setTextColor(that.getResources().getColor(R.color.status_1));
            holder.tripStatus.setId(R.id.trip);
            holder.tripStatus.setTag(R.id.TAG_TRIP_NAME, item.name);
        }
        return convertView;
    }

    public void onClick(View _view) {
        Bundle bundle = new Bundle();

        // A tag that was never set comes back null; a duration tap, for example, has no authoriser
        // phone, name or rating tags.
        final String phoneNo = (String)_view.getTag(R.id.TAG_TRIP_AUTHORISER_PHONE);
        final String contactName = (String)_view.getTag(R.id.TAG_TRIP_AUTHORISER_NAME);
        final Integer tripId = (Integer)_view.getTag(R.id.TAG_TRIP_ID);
        final String cityRatingUrl = (String)_view.getTag(R.id.TAG_CITYSAFE_URL);
        final String cityRatingDescription = (String)_view.getTag(R.id.TAG_CITYSAFE_DESCRIPTION);

        // These ids are the ones getView assigned, so the status badge may reach either the trip
        // case or the trip_status case.
        switch (_view.getId()) {
            case R.id.trip: {
                // Show the interstitial ad first if it hasn't been shown yet
                if (!((TravelActivity)that).interstitialAdIsShown && mInterstitialAd.isLoaded()) {
                    mInterstitialAd.show();
                    postAdView = _view;
                    ((TravelActivity)that).interstitialAdIsShown = true;
                    break;
                }

                // Nothing opens when the cached bookings or their list are null, but postAdView is
                // still cleared.
                Bookings bookings = AppApplication.getBookings(true);
                if (bookings != null && bookings.bookings != null) {
                    BookingFragment tripFragment = BookingFragment.newInstance(bookings.getBookingById(true, tripId));
                    mListener.replaceFragment(tripFragment, null, true, true);
                }
                postAdView = null;
                break;
            }

            case R.id.trip_status: {
                LayoutInflater li = LayoutInflater.from(that);
                final View dialogView = li.inflate(R.layout.dialog_contact_authorizer, null);
                final View callButton = dialogView.findViewById(R.id.btn_call);
                final View emailButton = dialogView.findViewById(R.id.btn_email);

                // The message is the approval prompt followed by either the authoriser label, name
                // and a newline, or the name-unavailable text.
                String message = that.getString(R.string.contact_authoriser_for_approval);
                if (!UtilsText.chkNull(contactName).isEmpty()) {
                    message += that.getString(R.string.contact_authorizer) + contactName + "\n";
                } else {
                    message += that.getString(R.string.contact_name_unavailable);
                }
                // The call button is hidden when the phone tag is null or empty; the email button
                // is always offered.
                if (UtilsText.chkNull(phoneNo).isEmpty()) {
                    callButton.setVisibility(View.GONE);
                }

                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(that);
                alertDialogBuilder.setView(dialogView);
                alertDialogBuilder.setTitle(that.getString(R.string.contact_authorizer_text))
                        .setMessage(message)
                        .setNegativeButton(that.getString(R.string.alert_cancel), new CancelDialogClickListener());
                final AlertDialog alertDialog = alertDialogBuilder.create();
                // Listeners are attached after show; this works because the buttons belong to
                // dialogView, which the dialog already holds.
                alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                alertDialog.show();

                callButton.setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        UtilsApp.makePhoneCall(that, phoneNo);
                        alertDialog.cancel();
                    }
                });

                emailButton.setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        Bundle bundle = new Bundle();
                        // First name only; a single-word name is used as is
                        int spaceIndex = UtilsText.chkNull(contactName).indexOf(" ");
                        // Only the text before the first space is sent; for "A B C" that is "A",
                        // and a null name becomes empty.
                        bundle.putString("contact_name", spaceIndex >= 0 ? contactName.substring(0, spaceIndex) : UtilsText.chkNull(contactName));
                        // The progress bar is turned on before the request starts; the
                        // PostListener built next receives the success or failure.
                        AppApplication.ProgressbarVisible(true);
                        final PostListener postListener = new PostListener(that, Action.ACTION_REMIND_AUTHORISER, bundle);
                        // just(true) with flatMap puts the API call inside the stream; compose
                        // applies the client's schedulers, and the Disposable goes to the host's
                        // addDisposable.
                        Disposable disposable = Observable.just(true)
                                .flatMap(trigger -> ApiClient.getApiService().postBookingAuthemail(tripId))
                                .compose(ApiClient.mySchedulers())
                                .subscribe(response -> postListener.onRequestSuccess(response)
                                        , err -> postListener.onRequestFailure(err));
                        ((BaseActivity)that).addDisposable(disposable);
                        // The dialog closes at once and does not wait for the reminder request to
                        // finish.
                        alertDialog.cancel();
                    }
                });
                break;
            }

            case R.id.trip_city_safe_layout: {
                // Here the check gets the activity as context, unlike the check in getView, which
                // passes null.
                if (UtilsApp.featureActionable(that, AppApplication.features.myTrips.citySafe)) {
                    bundle.putString("title_text", that.getString(R.string.city_safe));
                    bundle.putString("ga", "City_Rating");
                    // A detail URL opens in the web view; failing that the description is shown,
                    // and failing both a missing-information notice appears.
                    if (!UtilsText.chkNull(cityRatingUrl).isEmpty()) {
                        Intent intentSupport = new Intent(that, WebviewActivity.class);
                        intentSupport.putExtra("url", cityRatingUrl);
                        intentSupport.putExtra("override_url_loading", true);
                        that.startActivity(intentSupport);
                    } else if (!UtilsText.isEmpty(cityRatingDescription)) {
                        AlertDialog date = UtilsApp.notificationDialog(that, that.getString(R.string.city_safe), cityRatingDescription, that.getString(R.string.alert_close));
                        date.show();
                    } else {
                        AlertDialog date = UtilsApp.notificationDialog(that, that.getString(R.string.city_safe), that.getString(R.string.alert_info_for_city_missing), that.getString(R.string.alert_close));
                        date.show();
                    }
                }
                break;
            }
        }
    }

    /**
     * The ad request is built from the current bookings through CustomAd. Closing an ad calls this
     * method again, so a fresh ad starts loading after every display.
     */
    private void requestNewInterstitial() {
        CustomAd customAd = new CustomAd(mItems);
        mInterstitialAd = new PublisherInterstitialAd(that);
        mInterstitialAd.setAdUnitId(that.getString(R.string.ad_interstitial_unit_id));
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                requestNewInterstitial();
            }
        });
        mInterstitialAd.loadAd(customAd.getAdRequest());
    }

    /**
     * Holds each row's child views once, stored as the row's tag, so recycled rows skip repeated
     * findViewById lookups.
     */
    static class ViewHolder {
        private RelativeLayout trip;
        private LinearLayout citySafeLayout;
        private DialView citySafeRating;
        private TextView citySafeRatingNA;
        private ImageView citySafeArrow;
        private LinearLayout tripStatus;
        private TextView tripTitle;
        private TextView tripDuration;
        private TextView tripStatusText;
        private ImageView tripStatusIcon;
        private ImageView tripTransferIcon;
        private ImageView tripPlaneIcon;
        private ImageView tripHotelIcon;
        private ImageView tripCarIcon;
        private FrameLayout lastSpacerLayout;
    }
}
