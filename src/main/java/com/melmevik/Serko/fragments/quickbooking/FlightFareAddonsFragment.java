/*
 * Lists the price options for one flight fare: the base fare as the first row, then each add-on,
 * with a tick on the chosen one. Tapping a row moves the selection by changing the selected flags
 * on the row objects. It then notifies the DataSetObservable given to newInstance, and after the
 * platform's long animation time it pops the back stack to close the fragment. A layout listener
 * on the fragment's view adds a top margin so that a list shorter than the view sits vertically
 * centred.
 */
package com.melmevik.Serko.fragments.quickbooking;

import android.app.Activity;
import android.content.Context;
import android.database.DataSetObservable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melmevik.Serko.AppApplication;
import com.melmevik.Serko.R;
import com.melmevik.Serko.api.FlightFareAddOn;
import com.melmevik.Serko.api.QBFlightFare;
import com.melmevik.Serko.core.UtilsApp;
import com.melmevik.Serko.fragments.BaseFragment;
import com.melmevik.Serko.widget.DividerItemDecoration;
import com.melmevik.Serko.widget.ScrollViewEx;

import java.util.ArrayList;
import java.util.List;

public class FlightFareAddonsFragment extends BaseFragment
{
    /**
     * Holds the rows as a flat list with the base fare at index 0, and tracks which index carries
     * the selection.
     */
    public class ViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
    {
        final Context mContext;
        private List<FlightFareAddOn> mData = new ArrayList<>();
        /**
         * Index in mData of the selected row, or -1 while there are no rows; select reads it as a
         * valid index.
         */
        private int mCurrentSelected = -1;

        public ViewAdapter(Context context)
        {
            mContext = context;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            View view = LayoutInflater.from(mContext).inflate(R.layout.flight_fare_addon_item, parent, false);

            return new AddOnItemViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position)
        {
            AddOnItemViewHolder holder = (AddOnItemViewHolder) viewHolder;

            holder.init(position);
        }

        @Override
        public int getItemCount()
        {
            return mData.size();
        }

        public FlightFareAddOn getItem(int position)
        {
            // Out-of-range positions yield null instead of throwing, and init skips filling the
            // row in that case.
            return position >= 0 && position < mData.size() ? mData.get(position) : null;
        }

        /**
         * Rebuilds the list from scratch, so repeated calls do not duplicate rows; a null fare
         * leaves it empty.
         */
        public void setData(QBFlightFare fare)
        {
            mData.clear();
            mCurrentSelected = -1;

            if (fare != null)
            {
                int selected = 0;
                // The base fare is wrapped as a FlightFareAddOn so it can share the row layout.
                // The cabin class is used as its name, and it is selected by default.
                FlightFareAddOn addon = new FlightFareAddOn();

                addon.fareId = fare.fareId;
                addon.cost = fare.cost;
                addon.inPolicy = fare.inPolicy;
                addon.name = fare.cabinClass;
                addon.description = "";
                addon.baggageAllowance = fare.baggageAllowance;
                addon.selected = true;

                mData.add(addon);

                for (int i = 0; i < fare.addOns.size(); i++)
                {
                    FlightFareAddOn addOnItem = fare.addOns.get(i);

                    // An add-on already flagged as selected takes the selection off the base row.
                    // If several are flagged, the last one's index is kept: add-ons [A, B flagged]
                    // give rows [base, A, B] and mCurrentSelected 2.
                    if (addOnItem.selected)
                    {
                        addon.selected = false;
                        // The index is offset by one because row 0 is the base fare.
                        selected = i + 1;
                    }

                    mData.add(addOnItem);
                }

                mCurrentSelected = selected;
            }

            notifyDataSetChanged();
        }

        /**
         * Moves the selected flag from the old row to the tapped one and refreshes. selectAddOn
         * runs even when the tapped row was already selected, so tapping it again still notifies
         * and closes.
         */
        public void select(int position)
        {
            if (mCurrentSelected != position)
            {
                mData.get(mCurrentSelected).selected = false;
                mData.get(position).selected = true;
                mCurrentSelected = position;
                notifyDataSetChanged();
            }

            selectAddOn();
        }
    }

    public class AddOnItemViewHolder extends RecyclerView.ViewHolder
    {
        final ImageView fareSelected;
        final TextView addOnName;
        final TextView currency;
        final TextView fareAmount;
        /**
         * Position from the latest bind; the click listener, attached once in the constructor,
         * reads it so a recycled holder reports the row it shows now.
         */
        private int position;
        final View viewItem;

        public AddOnItemViewHolder(View view)
        {
            super(view);

            fareSelected = view.findViewById(R.id.fare_selected);
            addOnName = view.findViewById(R.id.addon_name);
            currency = view.findViewById(R.id.currency);
            fareAmount = view.findViewById(R.id.fare_amount);
            viewItem = view;

            viewItem.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    viewAdapter.select(position);
                }
            });
        }

        public void init(int position)
        {
            FlightFareAddOn item = viewAdapter.getItem(position);

            if (item != null)
            {
                fareSelected.setVisibility(item.selected ? View.VISIBLE : View.GONE);
                addOnName.setText(item.name);
                currency.setText(item.cost.currency.code);
                // The base row shows its cost plainly, while add-on rows get a leading "+" to mark
                // them as extras.
                fareAmount.setText(((position == 0 ? "" : "+") + UtilsApp.getCostString(item.cost)));
            }

            // Add-on rows are drawn slightly dimmed next to the fully opaque base row.
            viewItem.setAlpha(position == 0 ? 1.0f : 0.9f);

            this.position = position;
        }
    }

    /**
     * Static reference to the hosting activity, set in onCreate and cleared in onDestroy only
     * while it still matches.
     */
    public static Activity that;
    private ViewGroup rootView;
    private QBFlightFare flightFare;
    private RecyclerView recyclerView;
    private ViewAdapter viewAdapter;
    private ScrollViewEx scrollView;
    private ImageView indicator;
    private DataSetObservable observable;

    public static FlightFareAddonsFragment newInstance(QBFlightFare flightFare, DataSetObservable observable)
    {
        FlightFareAddonsFragment fragment = new FlightFareAddonsFragment();

        fragment.flightFare = flightFare;
        fragment.observable = observable;

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        that = getActivity();
    }

    @Override
    public void onDestroy()
    {
        if (that == getActivity()) that = null;
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The root view is kept across view re-creation, so the scroll view, list and adapter are
        // set up only on first inflation.
        if (rootView == null)
        {
            rootView = (ViewGroup) inflater.inflate(R.layout.fragment_flight_fare_addons, container, false);
            scrollView = rootView.findViewById(R.id.scroll_view);
            scrollView.setSmoothScrollingEnabled(true);
            scrollView.setOnScrollChangeListener(new ScrollViewEx.OnScrollChangeListener()
            {
                @Override
                public void onScrollChange(View view, int scrollX, int scrollY, int oldScrollX, int oldScrollY)
                {
                    int recyclerViewIndicatorPosition = recyclerView.getBottom() - view.getHeight();
                    int recyclerViewItemHeight = recyclerView.getChildAt(0).getHeight();

                    int halfItemHeight = (recyclerViewItemHeight / 2);
                }
            });

            recyclerView = rootView.findViewById(R.id.recycler_view);

            recyclerView.addItemDecoration(new DividerItemDecoration(ContextCompat.getDrawable(getActivity(), R.drawable.shape_divider_line)));
            // Auto-measure lets the RecyclerView take the height of its rows inside the scroll
            // view, which is the height the centring listener compares.
            recyclerView.setLayoutManager(new LinearLayoutManager(getActivity())
            {
                @Override
                public boolean isAutoMeasureEnabled()
                {
                    return true;
                }
            });
            viewAdapter = new ViewAdapter(getActivity());
            recyclerView.setAdapter(viewAdapter);

            indicator = rootView.findViewById(R.id.indicator);
        }

        return rootView;
    }

    // Vertically centres the list when it is shorter than the fragment's view
    private View.OnLayoutChangeListener mOnLayoutChangeListener = new View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
        {
            // bottom is the fragment view's bottom edge in its parent. With bottom 1000 and a list
            // 600 high, the top margin becomes 200. The cast needs the list's parent to be a
            // LinearLayout.
            if (recyclerView.getHeight() < bottom)
            {
                ViewGroup.LayoutParams lp = recyclerView.getLayoutParams();
                ((LinearLayout.LayoutParams) lp).topMargin = (bottom - recyclerView.getHeight()) / 2;
                recyclerView.setLayoutParams(lp);
            }
            else
            {
                recyclerView.getBottom();
                scrollView.getHeight();
                scrollView.getScrollY();

                int recyclerViewItemHeight = recyclerView.getChildAt(0).getHeight();

                recyclerViewItemHeight = recyclerViewItemHeight / 2;
            }
        }
    };

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // Binding happens after onCreateView, so the adapter exists.
        viewAdapter.setData(flightFare);
        // Added here and removed in onDestroyView, so the reused root view does not collect a
        // duplicate listener each time the view is re-created.
        getView().addOnLayoutChangeListener(mOnLayoutChangeListener);
    }

    @Override
    public void onDestroyView()
    {
        if (mOnLayoutChangeListener != null) getView().removeOnLayoutChangeListener(mOnLayoutChangeListener);
        super.onDestroyView();
    }

    /**
     * Schedules the close after the platform's long animation time so the new tick can be seen,
     * then notifies observers at once, before the fragment goes away.
     */
    private void selectAddOn()
    {
        AppApplication.postAction(new Runnable()
        {
            @Override
            public void run()
            {
                // The first run disables the view, so a second queued run from a repeated tap
                // finds it disabled and does not pop the back stack again.
                if (getView() != null && getView().isEnabled())
                {
                    getView().setEnabled(false);
                    popBackStack();
                }
            }
        }, (long) getActivity().getResources().getInteger(android.R.integer.config_longAnimTime));

        observable.notifyChanged();
    }
}
