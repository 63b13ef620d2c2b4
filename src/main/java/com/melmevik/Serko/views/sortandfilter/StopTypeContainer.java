/*
 * Builds the Stops filter section for flight results: one StopTypeView per requested stop type,
 * laid side by side, acting together as a single-choice group. Each flight enables the view for
 * its stop count. The enabled type with the most stops becomes the default, which is selected and
 * stored at construction. storeConfiguration snapshots the selected view, and the two restore
 * methods reselect a snapshot. isDefaultConfiguration compares the snapshot with the default, not
 * the live selection.
 */
package com.melmevik.Serko.views.sortandfilter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melmevik.Serko.R;
import com.melmevik.Serko.api.QBItemFlight;

import java.util.ArrayList;
import java.util.List;

public class StopTypeContainer {

    private List<StopTypeView> mStopTypeViews;
    private int mCombinedHeight;
    private LinearLayout mLayoutContainer;

    private StopTypeView mDefaultView;
    private StopTypeView mStoredView;

    /**
     * Loop index i takes typeEnum[i], so a count of 3 yields non-stop, one-stop and multi-stop in
     * that order.
     */
    private QBItemFlight.AirStopTypesEnum[] typeEnum = {
            QBItemFlight.AirStopTypesEnum.NONSTOP,
            QBItemFlight.AirStopTypesEnum.ONESTOP,
            QBItemFlight.AirStopTypesEnum.MULTISTOP
    };

    public StopTypeContainer(Context context, int numberOfViews, List<QBItemFlight> flights, ViewGroup rootViewGroup) {
        mStopTypeViews = new ArrayList<>();
        mCombinedHeight = 0;

        // With zero views the constructor returns before inflating, so no layout, enabled state or
        // default is set up.
        if (numberOfViews == 0)
            return;

        for (int i = 0; i < numberOfViews; i++) {
            StopTypeView stopTypeView = new StopTypeView(context);

            try {
                stopTypeView.setStopTypesEnum(typeEnum[i]);

                stopTypeView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v)
                    {
                        setSelectedView((StopTypeView) v);
                    }
                });
            } catch (ArrayIndexOutOfBoundsException
                    | NullPointerException ex) {
                // ignored: more views requested than there are stop types, the view is still added
            } finally {
                mStopTypeViews.add(stopTypeView);
            }
        }

        // Order matters here. The views must exist before inflation adds them, and enabling must
        // come before findDefaultSelection, which reads isEnabled.
        mLayoutContainer = inflateLayout(context, rootViewGroup);
        setEnabledStates(flights);
        findDefaultSelection();
    }

    public void storeConfiguration() {
        mStoredView = getSelectedView();
    }

    public void restoreStoredConfiguration() {
        setSelectedView(mStoredView);
    }

    public void restoreDefaultConfiguration() {
        setSelectedView(mDefaultView);
    }

    /**
     * Returns true right after construction, because setDefaultView also stores the default. A
     * live selection only counts once storeConfiguration has been called.
     */
    public boolean isDefaultConfiguration() {
        if(mStoredView==mDefaultView)
            return true;
        return false;
    }

    public LinearLayout getLayout() {
        // Applies the height computed in inflateLayout, so inflateLayout must have run first.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, mCombinedHeight);
        mLayoutContainer.setLayoutParams(params);

        return mLayoutContainer;
    }

    /**
     * Returns the first selected view, or null when none is selected.
     */
    public StopTypeView getSelectedView() {
        StopTypeView selectedView = null;

        for (StopTypeView view : mStopTypeViews)
            if (view.isSelected())
            {
                selectedView = view;
                break;
            }


        return selectedView;
    }

    private LinearLayout inflateLayout(Context context, ViewGroup root) {
        float density = context.getResources().getDisplayMetrics().density;
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.view_qb_filter_section,
                root, false);

        LinearLayout innerLayout = (LinearLayout) layout.findViewById(R.id.inner_layout);
        TextView title = (TextView) layout.findViewById(R.id.text_title);

        innerLayout.setOrientation(LinearLayout.HORIZONTAL);
        title.setText("Stops");

        // Equal weights split the row width evenly among the views.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);

        for (StopTypeView view : mStopTypeViews)
            innerLayout.addView(view, params);

        float textHeight = context.getResources().getDimension(R.dimen.filter_title_text_height);
        float children = context.getResources().getDimension(R.dimen.filter_stop_view_height);

        // Only one view height is added because the views sit in a single horizontal row, e.g. a
        // 24 px title plus an 80 px view gives 104.
        mCombinedHeight = Math.round(textHeight + children);

        return layout;
    }

    private StopTypeView getViewByType(QBItemFlight.AirStopTypesEnum stopType) {
        for (StopTypeView view : mStopTypeViews)
            if (view.getStopTypesEnum() == stopType)
                return view;

        return null;
    }

    /**
     * Selection is exclusive: every other view is deselected, and passing null clears them all.
     */
    private void setSelectedView(StopTypeView selected) {
        for (StopTypeView view : mStopTypeViews)
            view.setSelected(view == selected);
    }

    private void setDefaultView(StopTypeView selected) {
        mDefaultView = selected;
        setSelectedView(selected);
        storeConfiguration();
    }

    private void setEnabledStates(List<QBItemFlight> flights) {
        if (flights == null)
            return;

        // Views start disabled, so only stop counts present in the flights become selectable: 0
        // enables non-stop, 1 enables one-stop, and any other value enables multi-stop.
        for (QBItemFlight flight : flights) {
            // Flight has different types depending on stops
            switch (flight.stops) {
                case 0:
                    getViewByType(QBItemFlight.AirStopTypesEnum.NONSTOP).setEnabled(true);
                    break;
                case 1:
                    getViewByType(QBItemFlight.AirStopTypesEnum.ONESTOP).setEnabled(true);
                    break;
                default:
                    getViewByType(QBItemFlight.AirStopTypesEnum.MULTISTOP).setEnabled(true);
                    break;
            }
        }
    }

    /**
     * Preference runs multi-stop, then one-stop, then non-stop, e.g. flights with 0 and 1 stops
     * default to one-stop. If no view is enabled, no default is set.
     */
    private void findDefaultSelection() {
        // define the defaultView once, to store this, and enable reset to default functionality
        if (getViewByType(QBItemFlight.AirStopTypesEnum.MULTISTOP).isEnabled()) {
            setDefaultView(getViewByType(QBItemFlight.AirStopTypesEnum.MULTISTOP));
        } else if (getViewByType(QBItemFlight.AirStopTypesEnum.ONESTOP).isEnabled()) {
            setDefaultView(getViewByType(QBItemFlight.AirStopTypesEnum.ONESTOP));
        } else if (getViewByType(QBItemFlight.AirStopTypesEnum.NONSTOP).isEnabled()) {
            setDefaultView(getViewByType(QBItemFlight.AirStopTypesEnum.NONSTOP));
        }
    }
}
