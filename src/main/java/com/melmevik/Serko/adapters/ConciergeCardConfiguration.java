/*
 * Shows the concierge configuration page: a row holding a ListView of rating preferences. The list
 * is backed by a PreferenceAdapter whose selection is seeded from the traveller experience ratings
 * in the profile. Taps on list items go to PreferenceAdapter.OnConciergeConfigurationClick, which
 * is given the activity context.
 */
package com.melmevik.Serko.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.melmevik.Serko.AppApplication;
import com.melmevik.Serko.R;
import com.melmevik.Serko.core.MapPreference;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ConciergeCardConfiguration extends ConciergeBaseAdapter {
    /**
     * Replaced with a new adapter on every getView call.
     */
    protected PreferenceAdapter adapter;

    public ConciergeCardConfiguration(Activity context, List<Integer> layouts, String title, int key) {
        super(context, layouts, title, key);


    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        inflater = (LayoutInflater) context.getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);
        View rowView = inflater.inflate(layouts.get(position), parent, false);
        final TextView textTop = (TextView) rowView.findViewById(R.id.textTop);
        textTop.setText(title);

        ListView preferenceList = (ListView) rowView.findViewById(R.id.listPreference);
        // Built with the Rating preference set, the viewpager_concierge_item row layout and the
        // circle_white_tick drawable.
        adapter = new PreferenceAdapter(context, MapPreference.Rating, R.layout.viewpager_concierge_item,
                R.drawable.circle_white_tick, true);
        // Needs a loaded profile. The experienceRating array is copied into an ArrayList, because
        // Arrays.asList alone gives a fixed-size list.
        adapter.setSelected(new ArrayList<>( Arrays.asList(AppApplication.getProfile().travellerExperience.experienceRating)));

        preferenceList.setOnItemClickListener(new PreferenceAdapter.OnConciergeConfigurationClick(context));


        if (adapter != null)
            preferenceList.setAdapter(adapter);
        return rowView;
    }
}
