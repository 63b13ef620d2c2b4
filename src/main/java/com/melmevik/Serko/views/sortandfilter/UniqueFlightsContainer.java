/*
 * Builds the Airlines filter section: one checkbox row per distinct airline code found in the
 * flights, each showing the airline name and a logo loaded with Picasso. Each UniqueFlight keeps
 * two flags. Checkbox changes write tempFilterChecked, storeConfiguration copies those into
 * filterChecked, and restoreStoredConfiguration sets the boxes back to the committed flags.
 * isDefaultConfiguration reads only the committed flags, so pending toggles don't count until they
 * are stored.
 */
package com.melmevik.Serko.views.sortandfilter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melmevik.Serko.AppApplication;
import com.melmevik.Serko.R;
import com.melmevik.Serko.api.QBItemFlight;
import com.melmevik.Serko.core.UtilsApp;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

// === Airlines filtering ===
public class UniqueFlightsContainer {
    /**
     * Row state for one airline: the first flight seen with that code, its pending and committed
     * check flags (both starting true), and the inflated row.
     */
    public class UniqueFlight {
        public QBItemFlight flight;
        public boolean filterChecked = true; // default check all the airline filters
        public boolean tempFilterChecked = true;
        public LinearLayout layout;
    }

    private List<UniqueFlight> mUniqueFlights;
    private LinearLayout mLayoutContainer;
    private int mCombinedHeight = 0;

    public UniqueFlightsContainer(Context context, List<QBItemFlight> flights, ViewGroup root) {
        mUniqueFlights = new ArrayList<>();

        // Deduplicates by airline code with a linear scan, keeping the first flight for each code.
        // For example, codes A, B, A give two rows in first-seen order.
        for (QBItemFlight flight : flights) {
            boolean contains = false;

            for (UniqueFlight search : mUniqueFlights) {
                // === use airline code to identify unique
                if (flight.airline.code.equals(search.flight.airline.code)) {
                    contains = true;
                    break;
                }
            }

            if (!contains) {
                UniqueFlight newFlight = new UniqueFlight();
                newFlight.flight = flight;
                mUniqueFlights.add(newFlight);
            }
        }

        // With no flights, no layout is inflated and mLayoutContainer stays null.
        if (mUniqueFlights.size() > 0)
            mLayoutContainer = inflateLayout(context, root);
    }

    public LinearLayout getLayout() {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, mCombinedHeight);
        mLayoutContainer.setLayoutParams(params);

        return mLayoutContainer;
    }

    public void storeConfiguration() {
        for (UniqueFlight flight : mUniqueFlights)
            flight.filterChecked = flight.tempFilterChecked;
    }

    public void restoreStoredConfiguration() {
        for (UniqueFlight flight : mUniqueFlights) {
            CheckBox cb = (CheckBox) flight.layout.findViewById(R.id.airline_name_cb);
            // setChecked fires the change listener when the state differs, which also resets
            // tempFilterChecked to the committed value.
            cb.setChecked(flight.filterChecked);
        }
    }

    public void restoreDefaultConfiguration() {
        for (UniqueFlight flight : mUniqueFlights) {
            CheckBox cb = (CheckBox) flight.layout.findViewById(R.id.airline_name_cb);
            cb.setChecked(true);
            // Storing inside the loop recommits every flag on each pass; after the last pass all
            // flags are true.
            storeConfiguration();
        }
    }

    /**
     * True only when every committed flag is set; an empty list counts as the default.
     */
    public boolean isDefaultConfiguration() {
        for (UniqueFlight flight : mUniqueFlights) {
            if(!flight.filterChecked)
                return false;
        }

        return true;
    }

    public List<UniqueFlight> getUniqueFlights() {
        return mUniqueFlights;
    }

    private LinearLayout inflateLayout(Context context, ViewGroup root) {
        float density = context.getResources().getDisplayMetrics().density;
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.view_qb_filter_section,
                root, false);

        LinearLayout innerLayout = (LinearLayout) layout.findViewById(R.id.inner_layout);
        TextView title = (TextView) layout.findViewById(R.id.text_title);

        innerLayout.setOrientation(LinearLayout.VERTICAL);
        title.setText("Airlines");

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                Math.round(48*density));

        for (int i=0; i<mUniqueFlights.size(); i++) {
            mUniqueFlights.get(i).layout = (LinearLayout) inflater.inflate(R.layout.view_qb_filter_flights_item, null);
            mUniqueFlights.get(i).layout.setLayoutParams(params);

            ImageView imageView = (ImageView) mUniqueFlights.get(i).layout.findViewById(R.id.airline_image);

            CheckBox checkBox = (CheckBox) mUniqueFlights.get(i).layout.findViewById(R.id.airline_name_cb);
            checkBox.setChecked(mUniqueFlights.get(i).filterChecked);
            checkBox.setText(mUniqueFlights.get(i).flight.airline.name);
            checkBox.setTypeface(AppApplication.fonts.getFontGenericMedium());
            // The row's UniqueFlight is attached as the checkbox tag so the listener can find
            // which entry to update.
            checkBox.setTag(mUniqueFlights.get(i));
            checkBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton cb, boolean isChecked) {
                    UniqueFlight f = (UniqueFlight) cb.getTag();
                    f.tempFilterChecked = isChecked;
                }
            });

            // use picasso to use logo from url
            if (mUniqueFlights.get(i).flight.airlineImageUrl != null) {
                // Loads the logo asynchronously, and only when a URL path exists; otherwise the
                // image keeps its layout default.
                Picasso.get()
                        .load(UtilsApp.buildImageUrl(mUniqueFlights.get(i).flight.airlineImageUrl))
                        .into(imageView);
            }

            // add each UniqueFlight's root layout to the inner layout
            innerLayout.addView(mUniqueFlights.get(i).layout);
        }

        float textHeight = context.getResources().getDimension(R.dimen.filter_title_text_height);
        // Height is the title plus one row height per airline, e.g. a 24 px title and three 40 px
        // rows give 144.
        mCombinedHeight = Math.round(textHeight+context.getResources().getDimension(R.dimen.filter_unique_view_height)*mUniqueFlights.size());

        return layout;
    }

}
