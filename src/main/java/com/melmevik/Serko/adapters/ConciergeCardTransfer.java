/*
 * Fills the pages of one transfer concierge card from the card stored at index key in
 * AppApplication.getCards(), inflating for each position the layout id found at that position in
 * layouts. The front layout shows the flight title, pickup time and date, the pickup address, a
 * call button and an optional pickup-information link. The back layout shows the supplier and
 * drop-off address. A header icon on each page flips the surrounding FoldableListLayout between
 * positions 0 and 1. Phone calls are refused while the hosting ConciergeActivity reports a running
 * sync.
 */
package com.melmevik.Serko.adapters;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.melmevik.Serko.AppApplication;
import com.melmevik.Serko.R;
import com.melmevik.Serko.activities.ConciergeActivity;
import com.melmevik.Serko.api.Address;
import com.melmevik.Serko.api.conciergecards.TransferDetailCard;
import com.melmevik.Serko.api.conciergecards.TransferFromAirport;
import com.melmevik.Serko.core.UtilsApp;
import com.melmevik.Serko.core.UtilsText;
import com.melmevik.Serko.widget.foldable.FoldableListLayout;
import com.squareup.picasso.Picasso;

import java.util.List;

import org.joda.time.DateTime;

/**
 * Each list position is one page of the same card, so every call to getView reads the same card
 * and only the layout id decides which branch runs.
 */
public class ConciergeCardTransfer extends ConciergeBaseAdapter {

    public ConciergeCardTransfer(Activity context, List<Integer> layouts, String title, int key) {
        super(context, layouts, title, key);
    }

    /**
     * A new row is inflated on every call and convertView is never reused, so each page gets fresh
     * views and fresh listeners.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // The header views looked up here exist in both page layouts, and the branches below fill
        // them differently.
        View rowView = inflater.inflate(layouts.get(position), parent, false);
        TextView textTop = (TextView) rowView.findViewById(R.id.textTop);
        final TextView tvTopTitle = (TextView) rowView.findViewById(R.id.top_title);
        TextView tvTopText = (TextView) rowView.findViewById(R.id.top_text);
        ImageView imageView = (ImageView) rowView.findViewById(R.id.headerTopIcon);
        final ImageView rightIcon = (ImageView) rowView.findViewById(R.id.headerRightIcon);

        textTop.setText(title);

        // The cast assumes the entry at key is a TransferDetailCard; any other card type throws
        // ClassCastException here.
        TransferDetailCard transferCard = (TransferDetailCard) AppApplication.getCards().get(key);

        // The local pickup time is wrapped in a Joda DateTime so the three UtilsApp formatters can
        // print the time, the AM/PM marker and the date from one value.
        DateTime transferDate = new DateTime(transferCard.pickupTime.getLocal());
        Address pickupAddress = transferCard.pickupLocationAddress;
        Address dropOffAddress = transferCard.dropOffLocationAddress;

        // Without an image id the header icon keeps whatever the layout defines; otherwise Picasso
        // loads the URL built by UtilsApp.buildImageUrl into it asynchronously.
        if (transferCard.transferCompanyImage != null) {
            Picasso.get().load(UtilsApp.buildImageUrl(transferCard.transferCompanyImage)).into(imageView);
        }

        if (layouts.get(position) == R.layout.concierge_transfer_detail) {
            TextView tvTopSchedule = (TextView) rowView.findViewById(R.id.top_schedule);
            TextView tvTopTime = (TextView) rowView.findViewById(R.id.top_time);
            TextView tvTopTimeAmPm = (TextView) rowView.findViewById(R.id.top_time_ampm);
            TextView tvTopDate = (TextView) rowView.findViewById(R.id.top_date);
            TextView tvBottomTitle = (TextView) rowView.findViewById(R.id.bottom_title);
            TextView tvBottomText = (TextView) rowView.findViewById(R.id.bottom_text);
            TextView tvBtnCallText = (TextView) rowView.findViewById(R.id.btn_call_text);
            LinearLayout btnCall = (LinearLayout) rowView.findViewById(R.id.btn_call);
            LinearLayout btnPickupInformation = (LinearLayout) rowView.findViewById(R.id.btn_pickup_information);

            // The title appears only for an airport pickup with a flight number: the uppercased
            // string resource followed by the uppercased number, so flight "nz101" shows as the
            // prefix plus "NZ101".
            if (!UtilsText.isEmpty(transferCard.flightNo) && transferCard instanceof TransferFromAirport) {
                tvTopTitle.setText(context.getString(R.string.concierge_transfer_from_flight)
                        .toUpperCase() + transferCard.flightNo.toUpperCase());
            } else {
                tvTopTitle.setVisibility(View.GONE);
            }

            // The same test also controls the "due" schedule label and whether the back page can
            // be reached from the front.
            final boolean isFromAirport = transferCard instanceof TransferFromAirport;
            if (isFromAirport) {
                tvTopSchedule.setText(context.getString(R.string.concierge_transfer_due));
            }
            tvTopTime.setText(UtilsApp.dtfTime.print(transferDate));
            tvTopTimeAmPm.setText(UtilsApp.dtfAmPm.print(transferDate).toUpperCase());
            tvTopDate.setText(UtilsApp.dtfDate.print(transferDate).toUpperCase());

            // The driver's phone is preferred, and the company phone is used when the driver has
            // none.
            String phoneNo = "";
            if (UtilsText.isEmpty(transferCard.driverPhone)) {
                phoneNo = transferCard.transferCompanyPhone;
            } else {
                phoneNo = transferCard.driverPhone;
            }
            // The label follows the same driver-first choice. The company label has a second form
            // used when a pickup-information URL exists, which is the case where that button is
            // shown beside the call button.
            if (UtilsText.isEmpty(transferCard.driverPhone)) {
                if (UtilsText.isEmpty(transferCard.pickupArrangementUrl)) {
                    tvBtnCallText.setText(context.getString(R.string.btn_transfer_call_taxi_company));
                } else {
                    tvBtnCallText.setText(context.getString(R.string.btn_transfer_call_taxi_company_br));

                }
            } else {
                tvBtnCallText.setText(context.getString(R.string.btn_transfer_call_driver));
            }

            // With no number from either source, the button is disabled and gets no listener.
            if (UtilsText.isEmpty(phoneNo)) {
                btnCall.setEnabled(false);
            } else {
                btnCall.setEnabled(true);
                final String phoneNoFinal = phoneNo;
                btnCall.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The cast requires the adapter's context to be a ConciergeActivity; taps
                        // made during a sync are dropped.
                        if (((ConciergeActivity) context).isSyncRunning()) {
                            return;
                        }

                        UtilsApp.makePhoneCall(context, phoneNoFinal);
                    }
                });
            }

            // With no URL, the pickup button is hidden and the call button switches to the
            // both-rounded shape so it stands alone. setBackground only exists from Jelly Bean on,
            // which is why older versions take the deprecated call.
            if (UtilsText.isEmpty(transferCard.pickupArrangementUrl)) {
                btnPickupInformation.setVisibility(View.GONE);
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    //noinspection deprecation
                    btnCall.setBackgroundDrawable(ContextCompat.getDrawable(
                            context,
                            R.drawable.shape_btn_concierge_both_rounded));
                } else {
                    btnCall.setBackground(ContextCompat.getDrawable(
                            context,
                            R.drawable.shape_btn_concierge_both_rounded));
                }
            } else {
                // The URL opens through ACTION_VIEW. If no activity can handle it, the stack trace
                // is printed and a dialog shows the URL instead of the screen opening.
                final String url = transferCard.pickupArrangementUrl;
                btnPickupInformation.setVisibility(View.VISIBLE);
                btnPickupInformation.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse(url));
                        try {
                            context.startActivity(i);
                        } catch (ActivityNotFoundException ex) {
                            ex.printStackTrace();
                            UtilsApp.notificationDialog(context, "", String.format("Could not open the url\n%s", url), "").show();
                        }
                    }
                });
            }

            if (pickupAddress != null) {
                // The pickup street address lines are joined with ", " into one line.
                tvTopText.setText(UtilsText.combine(pickupAddress.streetAddress, ", "));
            }

            // Only an airport pickup that has arrangement text gets the info icon and shows that
            // text at the bottom. Every other case shows the supplier name and the drop-off
            // address there instead.
            if (isFromAirport && !UtilsText.isEmpty(transferCard.pickupArrangement)) {
                rightIcon.setVisibility(View.VISIBLE);
                rightIcon.setImageResource(R.drawable.ic_i_icon);
                rightIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // flip the foldable card to its second page
                        FoldableListLayout foldableListLayout = (FoldableListLayout) rowView.getParent().getParent().getParent();
                        foldableListLayout.scrollToPosition(1);
                    }
                });

                tvBottomTitle.setText(context.getString(R.string.transfer_pickup_arrangement).toUpperCase());
                tvBottomText.setText(transferCard.pickupArrangement);

            } else {
                if (transferCard.transferSupplier != null) {
                    tvBottomTitle.setText(transferCard.transferSupplier.name.toUpperCase());
                }

                if (dropOffAddress != null) {
                    // Gives the "to" label, a line break, then the drop-off street lines joined by
                    // line breaks.
                    tvBottomText.setText(context.getString(R.string.concierge_transfer_to)
                            + "\n" + UtilsText.combine(dropOffAddress.streetAddress, "\n"));
                }
            }

        } else if (layouts.get(position) == R.layout.concierge_transfer_detail_2) {
            // Back page: the grey icon returns the foldable list to position 0, and the top area
            // repeats the supplier and drop-off shown on the front when no arrangement exists.
            rightIcon.setVisibility(View.VISIBLE);
            rightIcon.setImageResource(R.drawable.ic_i_grey);
            rightIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The cast depends on the row sitting exactly three parents below the
                    // FoldableListLayout; a change to that nesting breaks both flip icons.
                    FoldableListLayout foldableListLayout = (FoldableListLayout) rowView.getParent().getParent().getParent();
                    foldableListLayout.scrollToPosition(0);
                }
            });

            if (transferCard.transferSupplier != null) {
                tvTopTitle.setText(transferCard.transferSupplier.name.toUpperCase());
            }

            if (dropOffAddress != null) {
                tvTopText.setText(context.getString(R.string.concierge_transfer_to)
                        + "\n" + UtilsText.combine(dropOffAddress.streetAddress, "\n"));
            }
        }


        return rowView;
    }

}
