/*
 * Builds the pages of the gate-on-time concierge card, choosing each page by the layout id at its
 * position: a preferred-transport picker, a status page, and a heading-only page that links to the
 * location settings. Each getView call inflates a new view and reloads the GateOnTimeCard from the
 * application's card list by key. The picker stores the chosen mode under TRAVEL_MODE. When that
 * mode differs from the card's first travel time, the picker also asks the activity for a
 * foreground polling request. The status page binds its views to fields, then resetGateCard and
 * populateGateCard fill them from the first travel-time entry.
 */
package com.melmevik.Serko.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.melmevik.Serko.AppApplication;
import com.melmevik.Serko.R;
import com.melmevik.Serko.activities.BaseActivity;
import com.melmevik.Serko.activities.ConciergeActivity;
import com.melmevik.Serko.api.ConciergeCard;
import com.melmevik.Serko.api.conciergecards.FlightDetailCard;
import com.melmevik.Serko.api.conciergecards.GateOnTimeCard;
import com.melmevik.Serko.api.enums.Action;
import com.melmevik.Serko.api.enums.RatingColour;
import com.melmevik.Serko.core.MapPreference;
import com.melmevik.Serko.core.UtilsApp;
import com.melmevik.Serko.core.UtilsText;
import com.melmevik.Serko.util.PrefUtils;
import com.melmevik.Serko.views.ProfilePreferenceItem;
import com.melmevik.Serko.widget.foldable.FoldableListLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

public class ConciergeCardGateOnTime extends ConciergeBaseAdapter {
    /**
     * Reassigned on every getView call, so the click handlers that read it later see whichever
     * card was loaded last.
     */
    private GateOnTimeCard card;
    protected LinearLayout btnCall;
    /**
     * Kept as a field so the call handler reads it at click time. It is filled from the card list
     * in the status branch and is not cleared between getView calls.
     */
    private String agencyPhoneNo = null;
    protected LinearLayout btnChangeFlight;
    /**
     * These view fields, down to statusIcon, are bound only when the status layout is inflated,
     * and resetGateCard and populateGateCard depend on them.
     */
    private TextView topText;
    private TextView topSmallText;
    private TextView topTime;
    private TextView timeAmPm;
    protected LinearLayout topTimeLayout;
    private ImageView statusIcon;
    /**
     * This is static, so it holds the view most recently inflated by any instance. The header and
     * status click handlers walk up from the view they were inflated with, not from this field.
     */
    static View mConvertView;
    /**
     * Assigned in the picker branch after the confirm handler is attached; the handler reads this
     * field when clicked, so it sees the adapter created below.
     */
    protected PreferenceAdapter adapter;

    public ConciergeCardGateOnTime(Activity context, List<Integer> layouts, String title, int key) {
        super(context, layouts, title, key);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // convertView is never reused, so every call builds a fresh view and attaches all of its
        // listeners anew.
        final View mView = inflater.inflate(layouts.get(position), parent, false);
        mConvertView = mView;

        TextView top = (TextView) mView.findViewById(R.id.textTop);
        top.setText(title);

        // The cast assumes the card stored at this key is a GateOnTimeCard.
        card = (GateOnTimeCard) AppApplication.getCards().get(key);

        if(layouts.get(position) == R.layout.concierge_gate_on_time) {
            ListView listPref = (ListView) mView.findViewById(R.id.listPreference);
            Map<String, String> cardPrefs = MapPreference.PreferredTransport;

            Button button = (Button) mView.findViewById(R.id.btn_confirm);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Three outcomes. If nothing is chosen, an error dialog is shown. If the
                    // chosen key matches the card's first ground transport type, it is only saved
                    // and parentLayout scrolls to position 1. Any other key is saved, the progress
                    // bar is shown and fresh cards are requested.
                    if(adapter.getSelected() == null) { // if nothing selected yet
                        UtilsApp.notificationDialog(context, "", context.getString(R.string.concierge_gate_on_time_error), "").show();
                    }else if(card.travelTimesToGate.get(0).groundTransportType.toString().equals(adapter.getSelected().getKey())) { // same transport as the card, no need to refresh cards
                        PrefUtils.putPreferences("TRAVEL_MODE", adapter.getSelected().getKey());
                        parentLayout.scrollToPosition(1);
                    }else {
                        Log.e("GateOnTimeCard", "onItemClick");
                        AppApplication.ProgressbarVisible(true);
                        // Saving before the request means the picker's next getView preselects
                        // this key, because the selection below is read back from TRAVEL_MODE.
                        PrefUtils.putPreferences("TRAVEL_MODE", adapter.getSelected().getKey());
                        Log.e("GateOnTimeCard", "Token should be all good, prepare for request");

                        ((BaseActivity) context).contentRequest(null, Action.ACTION_POLLING_FOREGROUND);
                        UtilsApp.trackGAEvent("User_Action", "Preferred_Transport_Update", "");
                    }
                }
            });

            adapter = new PreferenceAdapter(context, cardPrefs, R.layout.viewpager_concierge_item, R.drawable.circle_white_tick, true);

            if(card.travelTimesToGate != null) {
                // Preselects the stored TRAVEL_MODE. If nothing is stored, the selection is a
                // one-element list holding the first travel time's transport type as a string.
                // With no travel times, nothing is preselected.
                adapter.setSelected(new ArrayList<>(Arrays.asList(PrefUtils.getStringPreferences("TRAVEL_MODE", card.travelTimesToGate.get(0).groundTransportType.toString()))));
            }
            listPref.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Clears every item and then toggles the clicked one, so at most one item
                    // stays selected; notifyDataSetChanged then redraws the rows with the new
                    // state.
                    final int count = parent.getAdapter().getCount();

                    ProfilePreferenceItem item = (ProfilePreferenceItem) parent.getItemAtPosition(position);
                    for (int i = 0; i < count; i++) {
                        ProfilePreferenceItem current = (ProfilePreferenceItem) parent.getItemAtPosition(i);
                        current.setSelected(false);
                    }

                    item.toggleSelection();
                    ((BaseAdapter) parent.getAdapter()).notifyDataSetChanged();
                }
            });

            if (adapter != null) {
                listPref.setAdapter(adapter);
            }
        }else if(layouts.get(position) == R.layout.concierge_gate_on_time_2) {
            topText = (TextView) mView.findViewById(R.id.top_text);
            topSmallText = (TextView) mView.findViewById(R.id.top_small_text);
            topTimeLayout = (LinearLayout) mView.findViewById(R.id.top_time_layout);
            topTime = (TextView) mView.findViewById(R.id.top_time);
            timeAmPm = (TextView) mView.findViewById(R.id.top_time_ampm);
            statusIcon = (ImageView) mView.findViewById(R.id.ontime_status_icon);
            btnCall = (LinearLayout) mView.findViewById(R.id.btn_call);
            btnChangeFlight = (LinearLayout) mView.findViewById(R.id.btn_change_flight);

            // With no coordinates in the cards response, the header icon turns blue and jumps the
            // foldable list to position 3. The list is reached as the view's great-grandparent, so
            // this depends on how FoldableListLayout nests its pages.
            if(AppApplication.getConciergeCardsResponse().coordinates == null) {
                ImageView headerRightIcon = (ImageView) mView.findViewById(R.id.headerRightIcon);
                headerRightIcon.setImageResource(R.drawable.location_blue_icon);
                headerRightIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((FoldableListLayout) mView.getParent().getParent().getParent()).scrollToPosition(3);

                    }
                });
            }

            // Copied into finals now so the change-flight handler can capture them; departure is
            // the first flight's local departure time printed with dtfISO.
            final String departure = UtilsApp.dtfISO.print(new DateTime(card.air.flights.get(0).depart.getLocal()));
            final int id = card.air.id;
            final int bookingId = card.bookingId;
            final boolean change = card.air.change;

            // The loop variable shadows the card field only inside the loop. If several
            // FlightDetailCards exist, the last one's agency phone wins; if there are none, the
            // field keeps its previous value.
            for (ConciergeCard card : AppApplication.getCards()) {
                if (card instanceof FlightDetailCard) {
                    FlightDetailCard mCard = (FlightDetailCard) card;
                    agencyPhoneNo = mCard.agency.phone;
                }
            }

            // A null or empty phone disables the button and attaches no click handler.
            if (agencyPhoneNo == null || agencyPhoneNo.length() == 0) {
                btnCall.setEnabled(false);
            } else {
                btnCall.setEnabled(true);
                btnCall.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // IS SYNC RUNNING??
                        if(((ConciergeActivity) context).isSyncRunning()) return; // NETWORKING in progress, don't allow user to click, just return

                        UtilsApp.makePhoneCall(context, agencyPhoneNo);
                    }
                });
            }

            // If the flight does not allow a change, the button stays disabled. Otherwise a click
            // passes the captured departure, air id and booking id to populateDeparture.
            if (!change) {
                btnChangeFlight.setEnabled(false);
            } else {
                btnChangeFlight.setEnabled(true);
                btnChangeFlight.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // IS SYNC RUNNING??
                        if(((ConciergeActivity) context).isSyncRunning()) return; // NETWORKING in progress, don't allow user to click, just return

                        // card here is the field, read at click time rather than when the handler
                        // was created.
                        if (card.air != null) {
                            if (change) {
                                populateDeparture(departure, id, bookingId);
                            } else {
                                UtilsApp.notificationDialog(context, context.getString(R.string.alert_change_flight), context.getString(R.string.alert_change_flight_not_allowed), "").show();
                            }
                        }
                    }
                });
            }

            // Tapping the status icon returns the foldable list to position 0, except while a sync
            // is running.
            statusIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // IS SYNC RUNNING??
                    if(((ConciergeActivity) context).isSyncRunning()) return; // NETWORKING in progress, don't allow user to click, just return

                    ((FoldableListLayout) mView.getParent().getParent().getParent()).scrollToPosition(0);

                }
            });

            // Reset must run first. It sets defaults that populateGateCard only partly overwrites,
            // such as the hidden time row when there is no display time.
            resetGateCard();
            populateGateCard(card);
        }else if(layouts.get(position) == R.layout.concierge_gate_on_time_3) { // if GPS off, GATE ON TIME card just heading card
            // Heading-only page: the grey location icon jumps to position 1, and the button opens
            // the system location source settings.
            ImageView headerRightIcon = (ImageView) mView.findViewById(R.id.headerRightIcon);
            Button btnGPSSetting = (Button) mView.findViewById(R.id.btn_gps_settings);
            headerRightIcon.setImageResource(R.drawable.location_grey_icon);
            headerRightIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((FoldableListLayout) mView.getParent().getParent().getParent()).scrollToPosition(1);
                }
            });

            btnGPSSetting.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    context.startActivity(intent);
                }
            });
        }

        return mView;
    }

    /**
     * Puts the status views in their empty state. It uses the fields bound in the status branch of
     * getView, so it can only run after that binding.
     */
    private void resetGateCard() {
        topText.setText(context.getString(R.string.concierge_method_of_transport));
        topSmallText.setVisibility(View.GONE);
        statusIcon.setImageResource(R.drawable.shape_btn_transparent);
        topTimeLayout.setVisibility(View.GONE);
    }

    /**
     * Everything comes from the first entry of travelTimesToGate, so that list must be non-null
     * and non-empty here. topMessage2 and bottomMessage are joined into the small text, which is
     * hidden when the join is empty. The time row appears only when a display time string is
     * present and parsed.
     */
    private void populateGateCard(GateOnTimeCard gateCard) {
        RatingColour rating =  gateCard.travelTimesToGate.get(0).rating;
        DateTime displayTime = UtilsText.isEmpty(gateCard.travelTimesToGate.get(0).getDisplayTime()) ? null: new DateTime(gateCard.travelTimesToGate.get(0).getDisplayTime());
        String topMessage = UtilsText.chkNull(gateCard.travelTimesToGate.get(0).topMessage1);
        String bottomMessage = UtilsText.chkNull(gateCard.travelTimesToGate.get(0).topMessage2) + UtilsText.chkNull(gateCard.travelTimesToGate.get(0).bottomMessage);

        topText.setText(UtilsText.chkNull(topMessage).toUpperCase());
        topSmallText.setText(UtilsText.chkNull(bottomMessage));
        topSmallText.setVisibility(UtilsText.isEmpty(bottomMessage) ? View.GONE : View.VISIBLE);
        if(displayTime != null) {
            topTime.setText(UtilsApp.dtfTime.print(displayTime));
            timeAmPm.setText(UtilsApp.dtfAmPm.print(displayTime).toUpperCase());
            topTimeLayout.setVisibility(View.VISIBLE);
        }

        // status icon follows the rating; orange and red hide the time
        if(rating == RatingColour.Unknown) {
            topText.setText(topMessage.toUpperCase());
            statusIcon.setImageResource(R.drawable.gateontime_grey_plane_icon);
        }else if(rating == RatingColour.Green) {
            statusIcon.setImageResource(R.drawable.gateontime_all_good);
        }else if(rating == RatingColour.Orange) {
            // Orange and Red undo the VISIBLE set above. For example, an Orange entry with a
            // display time ends with the time row hidden.
            topTimeLayout.setVisibility(View.GONE);
            statusIcon.setImageResource(R.drawable.gateontime_get_on_with_it);
        }else if(rating == RatingColour.Red) {
            topTimeLayout.setVisibility(View.GONE);
            // A rating outside these four branches keeps the transparent icon set by
            // resetGateCard.
            statusIcon.setImageResource(R.drawable.gateontime_change_flight);
        }
    }
}
