/*
 * Builds the rental-car concierge page for one card. Each getView call inflates the layout listed
 * for that position and looks up the CarDetailCard stored under key in AppApplication's card
 * collection. It then fills the header logo, time, date, company, address and loyalty number from
 * that card. The layout id decides whether the page shows the pickup or the drop-off time and
 * address. The call and map buttons are enabled only when a phone number or a map location exists,
 * and their clicks do nothing while the hosting ConciergeActivity reports a sync in progress.
 */
package com.melmevik.Serko.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.melmevik.Serko.AppApplication;
import com.melmevik.Serko.R;
import com.melmevik.Serko.activities.ConciergeActivity;
import com.melmevik.Serko.api.GeoLocation;
import com.melmevik.Serko.api.conciergecards.CarDetailCard;
import com.melmevik.Serko.clicklisteners.ConciergeMembershipClickListener;
import com.melmevik.Serko.core.UtilsApp;
import com.melmevik.Serko.core.UtilsText;
import com.melmevik.Serko.fragments.booking.MapFragment;
import com.squareup.picasso.Picasso;

import java.util.List;

import org.joda.time.DateTime;

/**
 * Adapter over the pages of a single car card; context, layouts, title, key, inflater and
 * mListener come from ConciergeBaseAdapter.
 */
public class ConciergeCardCarDetail extends ConciergeBaseAdapter {


    public ConciergeCardCarDetail(Activity context, List<Integer> layouts, String title, int key) {
        super(context, layouts, title, key);
    }

    /**
     * A fresh row is inflated on every call and convertView is not reused, so each page shows the
     * card's data as it is at bind time. The position picks the layout: for example, position 1
     * with concierge_car_detail_2 shows the drop-off side.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        inflater = (LayoutInflater) context.getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);
        View rowView = inflater.inflate(layouts.get(position), parent, false);

        final TextView textTop = (TextView) rowView.findViewById(R.id.textTop);
        textTop.setText(title);
        final TextView topTime = (TextView) rowView.findViewById(R.id.top_time);
        final TextView topTimeAmpm = (TextView) rowView.findViewById(R.id.top_time_ampm);
        final TextView topDate = (TextView) rowView.findViewById(R.id.top_date);
        final TextView membershipNumber = (TextView) rowView.findViewById(R.id.membership_number);
        final TextView bottomTitle = (TextView) rowView.findViewById(R.id.bottom_title);
        final TextView bottomText = (TextView) rowView.findViewById(R.id.bottom_text);
        final LinearLayout phone = (LinearLayout) rowView.findViewById(R.id.btn_call);
        final LinearLayout show_map = (LinearLayout) rowView.findViewById(R.id.btn_show_map);

        ImageView headerTopIcon = (ImageView) rowView.findViewById(R.id.headerTopIcon);

        // key indexes the shared card collection, and the cast requires the entry at key to be a
        // CarDetailCard.
        CarDetailCard carDetail = (CarDetailCard) AppApplication.getCards().get(key);

        // Picasso loads the chain logo asynchronously from the URL built by
        // UtilsApp.buildImageUrl; with no image URL the icon keeps its layout default.
        if (carDetail.car.chainImageUrl != null) {
            Picasso.get().load(UtilsApp.buildImageUrl(carDetail.car.chainImageUrl))
                    .into(headerTopIcon);
        }

        // Chosen per layout below: the pickup local time, the drop-off local time, or the current
        // time for any other layout.
        DateTime datetime;

        // Both detail layouts attach the loyalty row to the membership screen for the booking;
        // only the source of the time and address differs.
        if (layouts.get(position) == R.layout.concierge_car_detail) {
            datetime = new DateTime(carDetail.car.pickup.getLocal());

            if (carDetail.car.pickupLocationAddress != null) {

                bottomText.setText(UtilsText.combine(carDetail.car.pickupLocationAddress.streetAddress, "\n"));
            }

            // Car Loyalty
            LinearLayout loyalty = (LinearLayout) rowView.findViewById(R.id.car_loyalty_layout);

            loyalty.setOnClickListener(new ConciergeMembershipClickListener(context, carDetail.bookingId));

        } else if (layouts.get(position) == R.layout.concierge_car_detail_2) {
            datetime = new DateTime(carDetail.car.dropOff.getLocal());

            if (carDetail.car.dropOffLocationAddress != null) {
                bottomText.setText(UtilsText.combine(carDetail.car.dropOffLocationAddress.streetAddress, "\n"));
            }

            // Car Loyalty
            LinearLayout loyalty = (LinearLayout) rowView.findViewById(R.id.car_loyalty_layout);

            loyalty.setOnClickListener(new ConciergeMembershipClickListener(context, carDetail.bookingId));
        } else {
            // Fallback for layouts other than the two detail pages, so the formatters below always
            // receive a value.
            datetime = new DateTime();
        }

        if (carDetail.car.carCompany != null) {
            bottomTitle.setText(carDetail.car.carCompany.name.toUpperCase());
        }
        // Each part is printed with its own shared UtilsApp formatter, and the AM/PM marker and
        // the date are upper-cased.
        topTime.setText(UtilsApp.dtfTime.print(datetime));
        topTimeAmpm.setText(UtilsApp.dtfAmPm.print(datetime).toUpperCase());
        topDate.setText(UtilsApp.dtfDate.print(datetime).toUpperCase());

        // A null or empty list leaves the membership text as laid out. One membership shows its
        // number, and two or more show the loyalty_multiple string instead of any single number.
        if (carDetail.loyaltyMemberships != null && carDetail.loyaltyMemberships.size() > 0) {
            membershipNumber.setText(carDetail.loyaltyMemberships.size() > 1
                    ? context.getString(R.string.loyalty_multiple)
                    : carDetail.loyaltyMemberships.get(0).number);
        }


        // Held in a final local so the click handler dials the number read at bind time.
        final String phoneNo = carDetail.car.phoneNumber;
        // An empty number disables the call button and attaches no listener.
        if (UtilsText.isEmpty(phoneNo)) {
            phone.setEnabled(false);
        } else {
            phone.setEnabled(true);
            phone.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // If sync is running disable functionality
                    if (((ConciergeActivity) context).isSyncRunning()) return;

                    UtilsApp.makePhoneCall(context, phoneNo);
                }
            });
        }

        // The map button needs a pickup location, a car company and a map location; if any of them
        // is missing it stays disabled. The pickup and drop-off pages both use the pickup
        // location.
        if (carDetail.car.pickupLocation != null &&
                carDetail.car.carCompany != null) {
            final GeoLocation location = (carDetail.car.pickupLocation.mapLocation);
            final String carCompanyName = (carDetail.car.carCompany.name);

            if (location != null && carDetail.car.carCompany != null) {
                show_map.setEnabled(true);
                show_map.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // If sync is running disable functionality
                        if (((ConciergeActivity) context).isSyncRunning()) return;

                        // Builds a MapFragment from the pickup location, the "Car_Map" string and
                        // the company name, and passes it to mListener to replace the current
                        // fragment.
                        Fragment mapFrag = MapFragment.newInstance(location, "Car_Map", carCompanyName, false);
                        mListener.replaceFragment(mapFrag, null, true, true);
                    }
                });

            } else {
                show_map.setEnabled(false);
            }
        }

        else
        {
            show_map.setEnabled(false);
        }

        return rowView;
    }
}
