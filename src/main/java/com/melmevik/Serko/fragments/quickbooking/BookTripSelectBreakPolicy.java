/*
 * Shows each break-policy entry of the booking as a list section, adding an itinerary summary for
 * entries tied to an air or hotel segment. The user can pick a reason on a separate screen and
 * type a comment that is written straight back into the entry. ViewAdapter.setData turns each
 * BreakPolicyData into a ViewType by looking up its segment and then adds one trailing spacer.
 * onBindViewHolder uses the same position to read both that type list and the booking's entries,
 * so the two must stay in the same order. The view is cached in mRootView and rebound in
 * onViewCreated each time it is shown again, for example after returning from the reason screen.
 */
package com.melmevik.Serko.fragments.quickbooking;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Space;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melmevik.Serko.R;
import com.melmevik.Serko.api.BreakPolicyData;
import com.melmevik.Serko.api.QBFlightFare;
import com.melmevik.Serko.api.QBItemFlight;
import com.melmevik.Serko.api.QBItemHotel;
import com.melmevik.Serko.api.QBSegment;
import com.melmevik.Serko.api.QBSegmentAir;
import com.melmevik.Serko.api.QBSegmentHotel;
import com.melmevik.Serko.api.RoomRate;
import com.melmevik.Serko.api.enums.SegmentTypes;
import com.melmevik.Serko.core.BookingParameter;
import com.melmevik.Serko.core.UtilsApp;
import com.melmevik.Serko.core.UtilsText;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

public class BookTripSelectBreakPolicy extends BookTripBaseFragment {
    private View mRootView;
    private RecyclerView mRecyclerView;
    private ViewAdapter mViewAdapter;
    private Button mNextButton;

    /**
     * The booking parameter goes into the arguments Bundle under "booking_params", but
     * currentPosition is assigned directly on the instance and is not stored in the Bundle.
     */
    public static Fragment newInstance(BookingParameter bookingParameter, int currentPosition) {
        Bundle args = new Bundle();
        args.putSerializable("booking_params", bookingParameter);

        Fragment fragment = new BookTripSelectBreakPolicy();
        fragment.setArguments(args);
        ((BookTripSelectBreakPolicy) fragment).currentPosition = currentPosition;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Pan mode keeps the comment fields reachable when the keyboard opens without resizing the
        // list. onDestroy sets the window back to ADJUST_RESIZE.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    }

    @Override
    public void onDestroy() {
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        super.onDestroy();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setTitleText(R.string.book_trip_select_response);
        // The view is inflated and wired only once and then reused when the fragment comes back
        // from the back stack. The title is still set on every call.
        if (mRootView == null) {
            mRootView = inflater.inflate(R.layout.fragment_break_policy, container, false);

            mRecyclerView = mRootView.findViewById(R.id.recycler_view);
            // Auto-measure lets the list size itself to its content inside the fragment layout.
            mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()) {
                @Override
                public boolean isAutoMeasureEnabled() {
                    return true;
                }
            });
            mViewAdapter = new ViewAdapter(getActivity());
            mRecyclerView.setAdapter(mViewAdapter);
            
            mNextButton = mRootView.findViewById(R.id.next_button);
            mNextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    moveNextCheckItem();
                }
            });
            
            // Break policy already answered: label the button "Save"
            if(bookingParameter.checkedBreakPolicy())
                mNextButton.setText(R.string.book_trip_save);

        }

        return mRootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The rows are rebuilt from bookingParameter on every view creation, so a reason chosen on
        // the reason screen shows up when this screen is displayed again.
        if (mViewAdapter != null) {
            mViewAdapter.setData(bookingParameter);
        }

        if (mNextButton != null) {
            // The enabled state is checked only here. It changes only when the view is created
            // again, not while the user edits this screen.
            mNextButton.setEnabled(bookingParameter.checkedBreakPolicy());
        }
    }

    /**
     * Opens the reason picker for one entry. That screen writes the chosen reason into the same
     * BreakPolicyData passed here.
     */
    private void selectReason(BreakPolicyData breakPolicyData) {
        Fragment fragment = BookTripSelectBreakPolicyReason.newInstance(breakPolicyData);
        replaceFragment(fragment, null, true, true);
    }

    final class ViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * The spacer height in dp is scaled by the display density, so 60 at density 2.0 gives a
         * 120 px spacer.
         */
        private static final int DEFAULT_SPACE = 60;

        private final Context mContext;
        private List<ViewType> mViewList = new ArrayList<>();
        private BookingParameter mData;

        public ViewAdapter(Context context) {
            mContext = context;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder viewHolder;
            View view;
            // View types are ViewType ordinals. BOOKING, AIR and HOTEL share one section layout
            // and differ only in which holder fills the itinerary part.
            if (viewType == ViewType.BOOKING.ordinal()) {
                view = LayoutInflater.from(mContext).inflate(R.layout.qb_break_policy_section, parent, false);
                viewHolder = new GenericViewHolder(view);
            } else if (viewType == ViewType.AIR.ordinal()) {
                view = LayoutInflater.from(mContext).inflate(R.layout.qb_break_policy_section, parent, false);
                viewHolder = new AirViewHolder(view);
            } else if (viewType == ViewType.HOTEL.ordinal()) {
                view = LayoutInflater.from(mContext).inflate(R.layout.qb_break_policy_section, parent, false);
                viewHolder = new HotelViewHolder(view);
            } else {
                view = new Space(mContext);
                view.setLayoutParams(new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        (int) (DEFAULT_SPACE * mContext.getResources().getDisplayMetrics().density)));
                viewHolder = new SpaceViewHolder(view);
            }
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The position indexes both mViewList and getBreakPolicyData(). The final SPACE row
            // has no matching entry and is never bound.
            int viewType = holder.getItemViewType();
            if (viewType == ViewType.BOOKING.ordinal()) {
                ((GenericViewHolder) holder).init(mData.getBreakPolicyData().get(position));
            } else if (viewType == ViewType.AIR.ordinal()) {
                final BreakPolicyData data = mData.getBreakPolicyData().get(position);
                // The cast relies on setData having classified this entry as AIR from the same
                // segment's segmentType.
                final QBSegmentAir flight = (QBSegmentAir) mData.getSegmentById(data.segmentId);
                ((AirViewHolder) holder).init(mData.getBreakPolicyData().get(position),
                        flight.getSelectedFlight());
            } else if (viewType == ViewType.HOTEL.ordinal()) {
                final BreakPolicyData data = mData.getBreakPolicyData().get(position);
                // Any non-null segment that is not Air was classified as HOTEL in setData, so this
                // cast assumes every such segment is a QBSegmentHotel.
                final QBSegmentHotel hotel = (QBSegmentHotel) mData.getSegmentById(data.segmentId);
                ((HotelViewHolder) holder).init(mData.getBreakPolicyData().get(position),
                        hotel.getSelectedHotel(), mData.checkInDate);
            }
        }

        @Override
        public int getItemViewType(int position) {
            // Returns the ordinal that onCreateViewHolder compares against.
            return mViewList.get(position).ordinal();
        }

        @Override
        public int getItemCount() {
            // The count is the number of entries plus one spacer, so two entries give three rows.
            return mViewList.size();
        }

        public void setData(BookingParameter data) {
            mData = data;

            // The type list is rebuilt from scratch on every call, which keeps it the same length
            // and order as the entries.
            mViewList.clear();
            if (mData != null && mData.getBreakPolicyDataSize() > 0) {
                for (BreakPolicyData breakPolicyData : mData.getBreakPolicyData()) {
                    QBSegment segment = mData.getSegmentById(breakPolicyData.segmentId);
                    // An entry with no matching segment is a booking-level entry and gets no
                    // itinerary.
                    if (segment == null) {
                        mViewList.add(ViewType.BOOKING);
                    } else if (SegmentTypes.Air == segment.segmentType) {
                        mViewList.add(ViewType.AIR);
                    } else {
                        mViewList.add(ViewType.HOTEL);
                    }
                }
            }
            // The spacer is always added, even when the data is null or has no entries, so the
            // list never has fewer than one row.
            mViewList.add(ViewType.SPACE);
            notifyDataSetChanged();
        }
    }

    /**
     * Binds the title, the reason row and the comment field for one entry and hides the itinerary.
     * The air and hotel subclasses call init and then fill in the itinerary and show it.
     */
    class GenericViewHolder extends RecyclerView.ViewHolder {
        protected final View titleLayout;
        protected final View reasonLayout;
        protected final View commentLayout;
        protected final View itineraryLayout;

        /**
         * Colours for the reason arrow: the break-policy colour while no reason is chosen, and the
         * secondary text colour once a reason is set.
         */
        private final int breakPolicyColor;
        private final int selectedColor;
        /**
         * The last watcher is kept so it can be removed before the holder is bound to another
         * entry.
         */
        private TextWatcher commentWatcher;

        public GenericViewHolder(View itemView) {
            super(itemView);

            titleLayout = itemView.findViewById(R.id.title_item);
            reasonLayout = itemView.findViewById(R.id.reason_item);
            commentLayout = itemView.findViewById(R.id.comment_item);
            itineraryLayout = itemView.findViewById(R.id.itinerary_item);

            breakPolicyColor = ContextCompat.getColor(itemView.getContext(), R.color.header_breaking_policy);
            selectedColor = ContextCompat.getColor(itemView.getContext(), R.color.text_secondary);
        }

        public void init(final BreakPolicyData breakPolicyData) {
            setUpTitle(titleLayout, breakPolicyData);
            setUpReason(reasonLayout, breakPolicyData);
            setUpComment(commentLayout, breakPolicyData);
            // Hidden here because the generic holder has no segment. Subclasses make it visible
            // again after filling it.
            itineraryLayout.setVisibility(View.GONE);
        }

        private void setUpTitle(View titleLayout, BreakPolicyData breakPolicyData) {
            TextView title = (TextView) titleLayout.findViewById(R.id.title);
            title.setText(breakPolicyData.breakPolicyExplanation);
        }

        private void setUpReason(View reasonLayout, final BreakPolicyData breakPolicyData) {
            TextView title = reasonLayout.findViewById(R.id.title);
            TextView option = reasonLayout.findViewById(R.id.option);
            ImageView arrow = reasonLayout.findViewById(R.id.arrow);

            // With no reason, the title is empty and the option shows the prompt. With a reason,
            // the title shows its name and the option is empty. The selected state tracks the same
            // condition.
            title.setText(null != breakPolicyData.reasonId ? breakPolicyData.reasonId.name : "");
            option.setText(null == breakPolicyData.reasonId ? getString(R.string.book_trip_select_response) : "");
            arrow.setColorFilter(null != breakPolicyData.reasonId ? selectedColor : breakPolicyColor);
            reasonLayout.setSelected(null != breakPolicyData.reasonId);

            // Tapping the reason row opens the picker for the entry currently bound to this
            // holder.
            reasonLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectReason(breakPolicyData);
                }
            });
        }

        private void setUpComment(View commentLayout, final BreakPolicyData breakPolicyData) {
            TextView comment = commentLayout.findViewById(R.id.comment);
            // The old watcher must be removed before setText. Otherwise, on a recycled holder,
            // setText would fire it and write this entry's comment into the previously bound
            // entry.
            if (commentWatcher != null) {
                comment.removeTextChangedListener(commentWatcher);
            }
            comment.setText(breakPolicyData.comment);
            // Every text change is copied into breakPolicyData.comment, so there is no separate
            // save step for comments.
            commentWatcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    breakPolicyData.comment = s.toString();
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            };
            comment.addTextChangedListener(commentWatcher);
        }

        protected final Context getContext() {
            return itemView.getContext();
        }

        protected final String getString(int resId) {
            return getContext().getString(resId);
        }

        /**
         * Formatting variant that passes formatArgs into the string resource's placeholders.
         */
        protected final String getString(int resId, Object... formatArgs) {
            return getContext().getString(resId, formatArgs);
        }
    }

    class HotelViewHolder extends GenericViewHolder {
        public HotelViewHolder(View itemView) {
            super(itemView);
        }

        /**
         * The check-in time comes from the booking (mData.checkInDate), not from the hotel item.
         */
        public void init(BreakPolicyData breakPolicyData, QBItemHotel hotel, long checkInDate) {
            super.init(breakPolicyData);
            setUpItinerary(itineraryLayout, hotel, checkInDate);
        }

        private void setUpItinerary(View itineraryItem, QBItemHotel hotel, long checkInDate) {
            final TextView tvName = (TextView) itineraryItem.findViewById(R.id.itinerary_name);
            final TextView tvDescription = (TextView) itineraryItem.findViewById(R.id.itinerary_description);
            final TextView tvLabel = (TextView) itineraryItem.findViewById(R.id.itinerary_label);
            final TextView tvDate = (TextView) itineraryItem.findViewById(R.id.itinerary_date);
            final TextView tvAmount = (TextView) itineraryItem.findViewById(R.id.itinerary_amount);

            tvName.setText(hotel.name.name);

            RoomRate roomRate = hotel.getRoomRate();
            // The room description falls back to the rate summary when the description is empty.
            if (!UtilsText.isEmpty(roomRate.description)) {
                tvDescription.setText(roomRate.description);
            } else {
                tvDescription.setText(roomRate.summary);
            }

            // Only more than one night uses the plural string: 3 nights gives the multi-night text
            // with 3, while 1 or 0 uses the single-night text.
            if (hotel.numberOfNights > 1) {
                tvLabel.setText(getString(R.string.book_trip_hotel_multi_nights, hotel.numberOfNights));
            } else {
                tvLabel.setText(getString(R.string.book_trip_hotel_single_night, hotel.numberOfNights));
            }

            tvDate.setText(getString(R.string.book_trip_hotel_check_in, UtilsApp.dtfDate.print(checkInDate)));
            tvAmount.setText(UtilsApp.getCostString(hotel.getTotalAmount()));

            itineraryItem.setVisibility(View.VISIBLE);
        }
    }

    class AirViewHolder extends GenericViewHolder {
        public AirViewHolder(View itemView) {
            super(itemView);
        }

        public void init(BreakPolicyData breakPolicyData, QBItemFlight flight) {
            super.init(breakPolicyData);
            setUpItinerary(itineraryLayout, flight);
        }

        private void setUpItinerary(View itineraryItem, QBItemFlight flight) {
            final TextView tvName = (TextView) itineraryItem.findViewById(R.id.itinerary_name);
            final TextView tvDescription = (TextView) itineraryItem.findViewById(R.id.itinerary_description);
            final TextView tvLabel = (TextView) itineraryItem.findViewById(R.id.itinerary_label);
            final TextView tvDate = (TextView) itineraryItem.findViewById(R.id.itinerary_date);
            final TextView tvAmount = (TextView) itineraryItem.findViewById(R.id.itinerary_amount);

            // The name is the upper-cased airline name plus the upper-cased flight number, so
            // "north" and "nr12" give "NORTH NR12". Without an airline it is just the number, and
            // without a number it is empty.
            if (flight.flightNumber != null) {
                String flightNumber = flight.flightNumber.toUpperCase();
                if (flight.airline != null) {
                    tvName.setText(flight.airline.name.toUpperCase() + " " + flightNumber);
                } else {
                    tvName.setText(flightNumber);
                }
            } else {
                tvName.setText("");
            }

            // Both airport names are read without null checks.
            tvLabel.setText(getString(R.string.flight_from_to, flight.departAirport.name,
                    flight.arriveAirport.name));

            QBFlightFare selectedFare;
            if (flight.departDateTime != null) {
                // The local departure value is wrapped in a Joda DateTime before formatting. With
                // no departure time the date is left blank.
                DateTime departDate = new DateTime(flight.departDateTime.getLocal());
                tvDate.setText(UtilsApp.dtfDateFlight.print(departDate));
            } else {
                tvDate.setText("");
            }

            // The selected fare supplies both the upper-cased cabin class and the displayed cost.
            selectedFare = flight.getSelectedFare();
            if (selectedFare.cabinClass != null) {
                tvDescription.setText(selectedFare.cabinClass.toUpperCase());
            } else {
                tvDescription.setText("");
            }

            // The amount shows getFinalCost() only when a cost is present, and stays blank
            // otherwise.
            if (selectedFare.cost != null) {
                tvAmount.setText(UtilsApp.getCostString(selectedFare.getFinalCost()));
            } else {
                tvAmount.setText("");
            }

            itineraryItem.setVisibility(View.VISIBLE);
        }
    }

    class SpaceViewHolder extends RecyclerView.ViewHolder {

        public SpaceViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * The ordinals serve as RecyclerView view type ids, so getItemViewType and onCreateViewHolder
     * depend on this order being the same for both.
     */
    enum ViewType {BOOKING, AIR, HOTEL, SPACE}
}
