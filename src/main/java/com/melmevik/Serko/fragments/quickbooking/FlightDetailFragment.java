/*
 * Shows one flight itinerary as a vertical list with a row for each leg, a row for the wait
 * between consecutive legs and a final row with the whole trip's duration. Each leg row gives the
 * airline, flight and codeshare numbers, airports, terminals, local dates and times, aircraft and
 * flying time. The fragment passes its QBItemFlight to ViewAdapter.setData when its view is
 * created, and again whenever the DataObservable it was given calls the registered observer's
 * onInvalidated. setData precomputes the total duration and refreshes the list. Row kinds are
 * chosen purely by position, so getItemCount, getItemViewType and the index arithmetic in
 * onBindViewHolder must stay in step.
 */
package com.melmevik.Serko.fragments.quickbooking;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melmevik.Serko.R;
import com.melmevik.Serko.api.FlightLeg;
import com.melmevik.Serko.api.LocationDateTime;
import com.melmevik.Serko.api.QBItemFlight;
import com.melmevik.Serko.api.Time;
import com.melmevik.Serko.core.DataObservable;
import com.melmevik.Serko.core.DataObserver;
import com.melmevik.Serko.core.UtilsApp;
import com.melmevik.Serko.fragments.BaseFragment;
import com.melmevik.Serko.widget.DividerItemDecoration;
import com.squareup.picasso.Picasso;

import org.joda.time.DateTime;

public class FlightDetailFragment extends BaseFragment
{
    /**
     * Row kinds; their ordinal values are the view-type ids returned by getItemViewType and
     * matched in onCreateViewHolder and onBindViewHolder.
     */
    public enum ViewType
    {
        FLIGHT_DETAIL,
        LAYOVER,
        TOTAL
    }

    /**
     * Holder for one leg row; every child view is looked up once here so binding does no view
     * searches.
     */
    public class DetailViewHolder extends RecyclerView.ViewHolder
    {
        final ImageView flightIcon;
        final ImageView codeShareIcon;
        final TextView flightNumber;
        final TextView codeShareNumber;
        final TextView fromCode;
        final TextView fromCity;
        final TextView fromTerminal;
        final TextView fromDate;
        final TextView fromTime;
        final TextView toCode;
        final TextView toCity;
        final TextView toTerminal;
        final TextView toDate;
        final TextView toTime;
        final TextView flightName;
        final TextView durationText;

        public DetailViewHolder(View view)
        {
            super(view);

            flightIcon = view.findViewById(R.id.flight_icon);
            codeShareIcon = view.findViewById(R.id.code_share_icon);
            flightNumber = view.findViewById(R.id.flight_number);
            codeShareNumber = view.findViewById(R.id.code_share_number);
            fromCode = view.findViewById(R.id.from_code);
            fromCity = view.findViewById(R.id.from_city);
            fromTerminal = view.findViewById(R.id.from_terminal);
            fromDate = view.findViewById(R.id.from_date);
            fromTime = view.findViewById(R.id.from_time);
            toCode = view.findViewById(R.id.to_code);
            toCity = view.findViewById(R.id.to_city);
            toTerminal = view.findViewById(R.id.to_terminal);
            toDate = view.findViewById(R.id.to_date);
            toTime = view.findViewById(R.id.to_time);
            flightName = view.findViewById(R.id.flight_name);
            durationText = view.findViewById(R.id.duration);
        }

        public void init(FlightLeg leg)
        {
            if (leg.airlineImageUrl != null)
            {
                Picasso.get().load(UtilsApp.buildImageUrl(leg.airlineImageUrl)).into(flightIcon);
            }

            if (leg.codeShareAirlineImageUrl != null)
            {
                Picasso.get().load(UtilsApp.buildImageUrl(leg.codeShareAirlineImageUrl)).into(codeShareIcon);
            }

            codeShareIcon.setVisibility(leg.codeShareAirlineImageUrl != null ? View.VISIBLE : View.GONE);

            // Cleared first because the next steps append to the current text, and a recycled row
            // would otherwise keep the previous leg's airline and number; an airline named
            // "Sample" with number "s5" gives "SAMPLE S5".
            flightNumber.setText("");
            if (leg.airline != null)
            {
                flightNumber.setText(leg.airline.name.toUpperCase() + " ");
            }
            if (leg.flightNumber != null)
            {
                flightNumber.setText(flightNumber.getText().toString() + leg.flightNumber.toUpperCase());
            }
            if (leg.codeShareAirline != null)
            {
                // The codeshare partner's name is formatted into a string resource, then
                // upper-cased with a trailing space.
                codeShareNumber.setText((getString(R.string.book_trip_codeshare, leg.codeShareAirline.name)).toUpperCase() + " ");
            }
            codeShareNumber.setVisibility(leg.codeShareAirline != null ? View.VISIBLE : View.GONE);
            if (leg.departAirport != null)
            {
                fromCode.setText(leg.departAirport.code.toUpperCase());
                fromCity.setText(leg.departAirport.name.toUpperCase());
            }
            if (leg.departTerminal != null)
            {
                fromTerminal.setText(leg.departTerminal.toUpperCase());
            }
            if (leg.departDateTime != null)
            {
                // Dates and times use each airport's local time, so a departure and an arrival in
                // different zones each show their own clock.
                DateTime dt = new DateTime(leg.departDateTime.getLocal());

                fromDate.setText(UtilsApp.dtfDateShortQB.print(dt).toUpperCase());
                fromTime.setText(UtilsApp.buildTimeSpan(dt));
            }
            if (leg.arriveAirport != null)
            {
                toCode.setText(leg.arriveAirport.code.toUpperCase());
                toCity.setText(leg.arriveAirport.name.toUpperCase());
            }
            if (leg.arriveTerminal != null)
            {
                toTerminal.setText(leg.arriveTerminal.toUpperCase());
            }
            if (leg.arriveDateTime != null)
            {
                DateTime dt = new DateTime(leg.arriveDateTime.getLocal());

                toDate.setText(UtilsApp.dtfDateShortQB.print(dt).toUpperCase());
                toTime.setText(UtilsApp.buildTimeSpan(dt));
            }
            if (leg.aircraftName != null)
            {
                // Shown only when the leg has an aircraft name, but the text comes from
                // getAircraftName, which prefers the fare's aircraft name for this flight id.
                flightName.setText(getAircraftName(leg.flightId));
            }
            if (leg.flyingTime != null)
            {
                durationText.setText(UtilsApp.buildDurationSpan(leg.flyingTime));
            }
        }
    }

    /**
     * Row placed between two consecutive legs, showing the time spent waiting on the ground.
     */
    public class LayoverViewHolder extends RecyclerView.ViewHolder
    {
        final ImageView layoverIcon;
        final TextView durationLabel;
        final TextView durationText;

        public LayoverViewHolder(View view)
        {
            super(view);

            layoverIcon = view.findViewById(R.id.layover_icon);
            durationLabel = view.findViewById(R.id.duration_label);
            durationText = view.findViewById(R.id.duration);
        }

        /**
         * legCount is the itinerary's total number of legs, so with more than two legs every stop
         * gets the multi-stop icon. Waits whose time.hours is under 24 are labelled Layover,
         * longer ones Stopover.
         */
        public void init(int legCount, Time time)
        {
            layoverIcon.setImageResource(legCount > 2 ? R.drawable.multistop_grey : R.drawable.onestop_grey);
            durationLabel.setText(time.hours < 24 ? "Layover" : "Stopover");
            durationText.setText(UtilsApp.buildDurationSpan(time));
        }
    }

    /**
     * Final row; its duration is the adapter's precomputed mTotalDuration.
     */
    public class TotalViewHolder extends RecyclerView.ViewHolder
    {
        final TextView durationText;

        public TotalViewHolder(View view)
        {
            super(view);

            durationText = view.findViewById(R.id.duration);
        }

        public void init(Time time)
        {
            durationText.setText(UtilsApp.buildDurationSpan(time));
        }
    }

    /**
     * Orders rows as detail, layover, detail, …, detail, total, all derived from the single
     * QBItemFlight it holds.
     */
    public class ViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
    {
        final Context mContext;
        private QBItemFlight mFlight;
        /**
         * Filled by setData and read only when binding the total row.
         */
        private Time mTotalDuration;

        public ViewAdapter(Context context)
        {
            mContext = context;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            RecyclerView.ViewHolder vh = null;

            if (viewType == ViewType.FLIGHT_DETAIL.ordinal())
            {
                View view = LayoutInflater.from(mContext).inflate(R.layout.flight_detail_item, parent, false);

                vh = new DetailViewHolder(view);
            }
            else if (viewType == ViewType.LAYOVER.ordinal())
            {
                View view = LayoutInflater.from(mContext).inflate(R.layout.flight_detail_layover_item, parent, false);

                vh = new LayoverViewHolder(view);
            }
            else if (viewType == ViewType.TOTAL.ordinal())
            {
                View view = LayoutInflater.from(mContext).inflate(R.layout.flight_detail_total_item, parent, false);

                vh = new TotalViewHolder(view);
            }

            return vh;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position)
        {
            if (viewHolder.getItemViewType() == ViewType.FLIGHT_DETAIL.ordinal())
            {
                // Detail rows sit at even positions, so position / 2 is the leg index: positions
                // 0, 2 and 4 map to legs 0, 1 and 2.
                FlightLeg flightLeg = mFlight.flightLegs.get(position / 2);

                ((DetailViewHolder) viewHolder).init(flightLeg);
            }
            else if (viewHolder.getItemViewType() == ViewType.LAYOVER.ordinal())
            {
                // Layover rows sit at odd positions between leg position / 2 and the one after it;
                // position 3 pairs leg 1's arrival with leg 2's departure.
                LocationDateTime arrive = mFlight.flightLegs.get(position / 2).arriveDateTime;
                LocationDateTime depart = mFlight.flightLegs.get(position / 2 + 1).departDateTime;
                // The gap is measured in UTC milliseconds so airports in different zones compare
                // correctly; arriving 10:00 UTC and departing 12:30 UTC gives 2h30.
                Time time = new Time(depart.getUtcDateTime().getMillis() - arrive.getUtcDateTime().getMillis());

                ((LayoverViewHolder) viewHolder).init(mFlight.flightLegs.size(), time);
            }
            else if (viewHolder.getItemViewType() == ViewType.TOTAL.ordinal())
            {
                ((TotalViewHolder) viewHolder).init(mTotalDuration);
            }
        }

        @Override
        public int getItemCount()
        {
            // n legs give n detail rows, n - 1 layover rows and one total row, 2n rows in all; 3
            // legs give 6 rows. With no flight, only the total row is counted.
            return mFlight != null ? 1 + (mFlight.flightLegs.size() * 2 - 1) : 1;
        }

        @Override
        public int getItemViewType(int position)
        {
            // The last position is tested first so the total row overrides the even/odd rule; with
            // 2 legs, positions 0 and 2 are details, 1 is a layover and 3 is the total.
            return position == getItemCount() - 1 ? ViewType.TOTAL.ordinal() : (position % 2 == 0 ? ViewType.FLIGHT_DETAIL.ordinal() : ViewType.LAYOVER.ordinal());
        }

        public void setData(QBItemFlight flight)
        {
            mFlight = flight;

            if (mFlight != null)
            {
                LocationDateTime arrive = null;
                Time duration = new Time();

                // The total is each leg's own duration plus the UTC gap between the previous leg's
                // arrival and this leg's departure; legs of 2h and 3h with a 1h connection total
                // 6h.
                for (int i = 0; i < mFlight.flightLegs.size(); i++)
                {
                    duration = duration.add(mFlight.flightLegs.get(i).getDuration());

                    // arrive is still null on the first pass, so no gap is added before the first
                    // leg.
                    if (arrive != null)
                    {
                        LocationDateTime depart = mFlight.flightLegs.get(i).departDateTime;

                        duration = duration.add(new Time(depart.getUtcDateTime().getMillis() - arrive.getUtcDateTime().getMillis()));
                    }

                    arrive = mFlight.flightLegs.get(i).arriveDateTime;
                }

                mTotalDuration = duration;
            }

            notifyDataSetChanged();
        }
    }

    /**
     * Static reference to the hosting activity, set in onCreate and cleared in onDestroy.
     */
    public static Activity that;
    private ViewGroup rootView;
    /**
     * Itinerary given to newInstance; both the initial bind and the observer rebind read this same
     * reference.
     */
    private QBItemFlight mFlight;
    private ViewAdapter viewAdapter;
    private RecyclerView recyclerView;
    private DataObservable observable;
    private DataObserver observer;

    public static FlightDetailFragment newInstance(QBItemFlight item, DataObservable observable)
    {
        FlightDetailFragment fragment = new FlightDetailFragment();

        fragment.mFlight = item;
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
        super.onDestroy();

        // Cleared only if it still points at this fragment's activity, so a value set by another
        // instance is left in place.
        if (that == getActivity())
        {
            that = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The root view is kept across view re-creation; the decoration, layout manager and
        // adapter are attached only on first inflation, so they are not added twice.
        if (rootView == null)
        {
            rootView = (ViewGroup) inflater.inflate(R.layout.fragment_flight_detail, container, false);

            recyclerView = rootView.findViewById(R.id.recycler_view);

            recyclerView.addItemDecoration(new DividerItemDecoration(ContextCompat.getDrawable(getActivity(), R.drawable.shape_divider_hollow_line)));
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false);
            linearLayoutManager.setSmoothScrollbarEnabled(true);
            recyclerView.setLayoutManager(linearLayoutManager);
            viewAdapter = new ViewAdapter(getActivity());
            recyclerView.setAdapter(viewAdapter);
        }

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // Runs after onCreateView, so viewAdapter already exists when the first bind happens.
        viewAdapter.setData(mFlight);
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);

        // On invalidation the adapter rebinds mFlight, which recomputes the total and refreshes
        // every row.
        observer = new DataObserver()
        {
            @Override
            public void onInvalidated()
            {
                viewAdapter.setData(mFlight);
            }
        };

        if (observable != null)
        {
            observable.registerObserver(observer);
        }
    }

    @Override
    public void onDetach()
    {
        super.onDetach();

        if (observable != null && observer != null)
        {
            // Paired with the registration in onAttach; the field is nulled so a later detach does
            // not unregister again.
            observable.unregisterObserver(observer);
            observer = null;
        }
    }

    /**
     * Confirms that flightId belongs to one of this flight's legs, then returns the fare's
     * aircraft name for it, or the leg's own aircraftName if the fare has none. Returns null when
     * no leg has that id.
     */
    private String getAircraftName(int flightId)
    {
        for (FlightLeg leg : mFlight.flightLegs)
        {
            if (flightId == leg.flightId)
            {
                String name = mFlight.getFlightFare().getAircraftName(flightId);

                return name != null ? name : leg.aircraftName;
            }
        }

        return null;
    }
}
