/*
 * Shows one hotel's room rates as a vertical list in which one row is expanded and one is
 * selected, and lets the user read each rate's rules. The fragment reads the hotel, itinerary id,
 * segment id and shortlist flag from its arguments and hands the hotel to the adapter. The adapter
 * copies the rates and tracks the expanded and selected indexes, and each view holder binds one
 * rate and sends its taps back to the adapter or to the rate-details flow. Rate rules are fetched
 * through the API once per rate, cached on that rate, and then shown as a text page in a replacing
 * fragment. Selection changes are reported through the DataObservable given to newInstance.
 */
package com.melmevik.Serko.fragments.quickbooking;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melmevik.Serko.R;
import com.melmevik.Serko.api.ErrorHandler;
import com.melmevik.Serko.api.Paragraph;
import com.melmevik.Serko.api.QBItemHotel;
import com.melmevik.Serko.api.RoomRate;
import com.melmevik.Serko.api.responses.ErrorResponse;
import com.melmevik.Serko.api.responses.HotelRoomRateDetailsGetResponse;
import com.melmevik.Serko.clicklisteners.CancelDialogClickListener;
import com.melmevik.Serko.core.DataObservable;
import com.melmevik.Serko.core.UtilsApp;
import com.melmevik.Serko.core.UtilsText;
import com.melmevik.Serko.fragments.BaseFragment;
import com.melmevik.Serko.network.ApiClient;
import com.melmevik.Serko.widget.TooltipWindow;
import com.squareup.picasso.Picasso;

import io.reactivex.Observable;

import java.util.LinkedList;
import java.util.List;

/**
 * Owns the list views and the request flow for rate details; the adapter and view holders are
 * inner classes so they can reach the fragment's ids, hotel, observable and helper methods.
 */
public class HotelRoomsFragment extends BaseFragment {

    private ViewGroup mRootView;
    private RecyclerView mRecyclerView;
    private RoomsAdapter mAdapter;
    private QBItemHotel mHotel;
    private int mItineraryId;
    private int mSegmentId;
    private boolean mShortListed;
    /**
     * Not part of the arguments bundle, so it is only set when the fragment is built through
     * newInstance.
     */
    private DataObservable mObservable;

    public HotelRoomsFragment() {
        // Required empty public constructor
    }

    /**
     * Packs the hotel and ids into the arguments bundle so onCreate can read them back; only the
     * observable is assigned directly to the new instance.
     */
    public static Fragment newInstance(int itineraryId, int segmentId, QBItemHotel hotel, boolean shortListed, DataObservable observable) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("hotel_details", hotel);
        bundle.putInt("itinerary_id", itineraryId);
        bundle.putInt("segment_id", segmentId);
        bundle.putBoolean("short_listed", shortListed);

        HotelRoomsFragment fragment = new HotelRoomsFragment();
        fragment.setArguments(bundle);
        fragment.mObservable = observable;

        return fragment;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            mHotel = (QBItemHotel)getArguments().getSerializable("hotel_details");
            mItineraryId = getArguments().getInt("itinerary_id");
            mSegmentId = getArguments().getInt("segment_id");
            mShortListed = getArguments().getBoolean("short_listed");
        }

        // Without a hotel there is nothing to list, so the fragment leaves the back stack straight
        // away instead of building its views.
        if (mHotel == null) {
            popBackStack();
        }
    }

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        // The root view, recycler and adapter are built once and reused on later onCreateView
        // calls, so expanded and selected state survives a return from the back stack.
        if (mRootView == null) {
            mRootView = (ViewGroup) inflater.inflate(R.layout.fragment_hotel_rooms, container, false);

            mRecyclerView = mRootView.findViewById(R.id.recycler_view);

            final LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false);
            layoutManager.setSmoothScrollbarEnabled(true);
            mRecyclerView.setLayoutManager(layoutManager);

            mAdapter = new RoomsAdapter(getActivity(), mShortListed);
            mRecyclerView.setAdapter(mAdapter);
        }

        return mRootView;
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // additionally initialize the fragment after views were created
        if (mHotel != null) {
            // Data is set here rather than in onCreateView because setData scrolls through
            // mRecyclerView's layout manager, which must already be attached.
            mAdapter.setData(mHotel);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    private void viewRoomRateDetails(Context context, int itineraryId, int segmentId, int hotelId, RoomRate rate) {

        // The first tap on a rate's rules starts a request; once the response is cached on the
        // rate, later taps go straight to building the text.
        if (rate.detailsGetResponse == null) {
            getRoomRateDetails(context, itineraryId, segmentId, hotelId, rate);
        }
        else {

            HotelRoomRateDetailsGetResponse response = rate.detailsGetResponse;

            final StringBuilder msg = new StringBuilder();

            // Builds plain text from the paragraphs: a non-empty heading is followed by a blank
            // line, each line ends with a newline, and every paragraph ends with one more blank
            // line. For example, heading "Cancellation" with lines "A" and "B" gives
            // "Cancellation\n\nA\nB\n\n".
            for (Paragraph paragraph : response.details) {

                if (!UtilsText.isEmpty(paragraph.heading)) {
                    msg.append(paragraph.heading + "\n\n");
                }

                for (String line : paragraph.lines) {
                    msg.append(line + "\n");
                }

                msg.append("\n");
            }

            replaceFragment(ViewRuleFragment.newInstance(getString(R.string.hotel_details_room_rate_rules_title), msg.toString(), true), null, true, true);
        }
    }

    private void getRoomRateDetails(final Context context, final int itineraryId, final int segmentId, final int hotelId, final RoomRate rate) {

        // The progress indicator stays up until onRequestSuccess hides it.
        showProgress(true);

        GetHotelRoomDetailsRequestListener listener = new GetHotelRoomDetailsRequestListener(context, itineraryId, segmentId, hotelId, rate);

        // Starting from Observable.just(true) and flatMapping to the API call means the request is
        // made only when the chain is subscribed; mySchedulers supplies the threading, and the
        // subscription is registered through addDisposable.
        addDisposable(
                Observable.just(true)
                        .flatMap(dummy -> ApiClient.getApiService().getItinerarySegmentHotelRoomRateDetails(itineraryId, segmentId, hotelId, rate.rateId))
                        .compose(ApiClient.mySchedulers())
                        .subscribe(
                                response -> listener.onRequestSuccess(response),
                                error -> listener.onRequestFailure(error)));
    }

    /**
     * Keeps at most one expanded index and one selected index into mRoomRates and refreshes only
     * the rows whose flags change.
     */
    final class RoomsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private final Context mContext;
        private final boolean mShortListed;
        /**
         * Holds the same RoomRate objects as the hotel's list, so the expanded and selected flags
         * set here are also visible on the hotel model.
         */
        private final List<RoomRate> mRoomRates = new LinkedList<>();

        private QBItemHotel mHotel;
        /**
         * Both indexes are -1 until setData runs and are then used directly as list positions by
         * setExpand and setSelect.
         */
        private int mCurrentExpanded;
        private int mCurrentSelected;

        public RoomsAdapter(final Context context, boolean shortListed) {
            mContext = context;
            mShortListed = shortListed;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
            final View view = LayoutInflater.from(mContext).inflate(R.layout.hotel_room_item, parent, false);
            return new RoomViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Each row is bound from the current flags of its RoomRate, so a notifyItemChanged
            // call is enough to redraw expand or select changes.
            final RoomRate roomRate = mRoomRates.get(position);
            ((RoomViewHolder) holder).init(position, roomRate);
        }

        @Override
        public int getItemCount() {
            return mRoomRates.size();
        }

        /**
         * Resets both indexes and the list, then picks the first rate flagged as selected as both
         * the expanded and selected row. With rates [A, B(selected), C], the loop clears A's
         * expanded flag at index 0 and stops at index 1, so both indexes become 1.
         */
        public void setData(final QBItemHotel hotel) {

            mCurrentExpanded = -1;
            mCurrentSelected = -1;
            mRoomRates.clear();

            if (hotel != null) {

                // first expand the selected product
                int index = 0;

                for (RoomRate rate : hotel.roomRates) {

                    if (rate.selected) {
                        mCurrentExpanded = index;
                        mCurrentSelected = index;
                        break;
                    }

                    rate.expanded = rate.selected;
                    index++;
                }

                // When no rate is flagged as selected, the first rate is expanded and both indexes
                // point to it; the rate's selected flag is set only in shortlist mode, although
                // mCurrentSelected is 0 either way.
                if (mCurrentSelected == -1) {

                    // first expand the top position
                    RoomRate rate = hotel.roomRates.get(0);
                    rate.expanded = true;
                    if (mShortListed) {
                        rate.selected = true;
                    }
                    mCurrentExpanded = 0;
                    mCurrentSelected = 0;
                }

                mRoomRates.addAll(hotel.roomRates);
            }

            mHotel = hotel;
            notifyDataSetChanged();

            // after data is changed, scroll to the selected room rate
            LinearLayoutManager layoutManager = (LinearLayoutManager) mRecyclerView.getLayoutManager();
            // Puts the selected rate at the top of the list once the rows are rebuilt.
            layoutManager.scrollToPositionWithOffset(mCurrentSelected, 0);
        }

        /**
         * Tapping the expanded row toggles it; tapping another row collapses the current one and
         * expands the new one. With row 2 expanded, tapping 2 gives 2 == 2 && !true, so it
         * collapses and the index stays 2; tapping 2 again re-expands it. Tapping 4 instead sets
         * row 2 to false, expands row 4, moves the index to 4 and scrolls it to the top.
         */
        public void setExpand(final int position) {

            // collapse the currently expanded
            RoomRate rate = mRoomRates.get(mCurrentExpanded);
            rate.expanded = mCurrentExpanded == position && !rate.expanded; // expand or collapse
            notifyItemChanged(mCurrentExpanded);

            if (mCurrentExpanded != position) {

                // expand the newly selected
                mRoomRates.get(position).expanded = true;
                notifyItemChanged(position);
                mCurrentExpanded = position;

                LinearLayoutManager layoutManager = (LinearLayoutManager) mRecyclerView.getLayoutManager();
                layoutManager.scrollToPositionWithOffset(position, 0);
            }
        }

        /**
         * The old row is cleared before the new one is set, so tapping the row that is already
         * selected ends with it still selected, and the observer is notified even then.
         */
        public void setSelect(final int position) {

            // de-select the currently selected
            RoomRate rate = mRoomRates.get(mCurrentSelected);
            rate.selected = false;
            notifyItemChanged(mCurrentSelected);

            // select the newly selected
            mRoomRates.get(position).selected = true;
            notifyItemChanged(position);
            mCurrentSelected = position;

            // notify the observer
            mObservable.notifyChanged(mShortListed ? null : mHotel);
        }
    }

    /**
     * Caches the row's views once; init rebinds them for every position the holder is reused for.
     */
    final class RoomViewHolder extends RecyclerView.ViewHolder{

        final TextView summary;
        final TextView description;
        final TextView amount;
        final TextView currency;
        final ImageView providerIcon;
        final ImageView selectedFlag;
        final ImageView extendedFlag;
        final View onAverage;
        final View selectButton;

        final ViewGroup contentLayout;
        final ViewGroup detailsLayout;
        final ViewGroup fareRulesLayout;
        final ViewGroup featuresLayout;

        public RoomViewHolder(final View view) {
            super(view);

            summary = view.findViewById(R.id.summary);
            description = view.findViewById(R.id.description);
            amount = view.findViewById(R.id.amount);
            currency = view.findViewById(R.id.currency);
            providerIcon = view.findViewById(R.id.provider_icon);
            selectedFlag = view.findViewById(R.id.selected_flag);
            extendedFlag = view.findViewById(R.id.expanded_flag);
            onAverage = view.findViewById(R.id.on_average);
            selectButton = view.findViewById(R.id.select_button);
            contentLayout = view.findViewById(R.id.content_layout);
            detailsLayout = view.findViewById(R.id.details_layout);
            fareRulesLayout = view.findViewById(R.id.fare_rules_layout);
            featuresLayout = view.findViewById(R.id.features_layout);
        }

        /**
         * Sets text, visibility and colours from the rate's fields, and then replaces the click
         * listeners so they act on this position and rate.
         */
        public void init(final int position, final RoomRate roomRate) {

            final Resources resources = itemView.getResources();

            // summary and description
            if (!UtilsText.isEmpty(roomRate.summary)) {
                summary.setText(roomRate.summary);
            }
            if (!UtilsText.isEmpty(roomRate.description)) {
                description.setText(roomRate.description);
            }
            // The description row is hidden whenever the rate has no description, independent of
            // the text set above.
            description.setVisibility(UtilsText.isEmpty(roomRate.description) ? View.GONE : View.VISIBLE);

            // cost and currency
            if (roomRate.cost != null) {
                amount.setText(UtilsApp.getCostString(roomRate.cost));
                currency.setText(resources.getString(R.string.hotel_details_currency_text, roomRate.cost.getCurrencyCode()));
            }

            // icon and on-average flag
            if (roomRate.providerImageUrl != null) {
                Picasso.get().load(UtilsApp.buildImageUrl(roomRate.providerImageUrl)).into(providerIcon);
            }
            onAverage.setVisibility(roomRate.dynamicRate ? View.VISIBLE : View.GONE);

            // selected or expanded flag
            selectedFlag.setVisibility(roomRate.selected ? View.VISIBLE : View.GONE);
            // The expand arrow is turned 90 degrees for the expanded row and is level otherwise.
            extendedFlag.setRotation(roomRate.expanded ? 90 : 0);

            // expanded content layout
            detailsLayout.setVisibility(roomRate.expanded ? View.VISIBLE : View.GONE);
            // The expanded row gets a solid white background, and the other rows get the
            // translucent white one.
            itemView.setBackgroundColor(roomRate.expanded ? resources.getColor(R.color.color_white) : resources.getColor(R.color.color_white_translucent_90));

            // register listeners
            contentLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mAdapter.setExpand(position);
                }
            });
            fareRulesLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The hotel id comes from the fragment's hotel rather than from the rate.
                    viewRoomRateDetails(itemView.getContext(), mItineraryId, mSegmentId, mHotel.hotelId, roomRate);
                }
            });
            selectButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mAdapter.setSelect(position);
                }
            });

            // Runs last so the select button reflects the rate's current selected flag.
            setSelected(resources, roomRate.selected);
            refreshFeatureLayout(roomRate);
        }

        private void addFeatureItem(int resId, String featureText) {
            addFeatureItem(resId, featureText, null);
        }

        /**
         * Inflates one feature row without a parent and appends it to featuresLayout. The info
         * icon is shown and tappable only when infoText is non-null, and a tap opens a tooltip
         * anchored to that icon.
         */
        private void addFeatureItem(int resId, String featureText, String infoText) {

            LayoutInflater inflater = LayoutInflater.from(getActivity());
            View itemView = inflater.inflate(R.layout.feature_item, null, false);

            ImageView featureIcon = itemView.findViewById(R.id.feature_icon);
            TextView featureLabel = itemView.findViewById(R.id.feature_text);
            ImageView infoIcon = itemView.findViewById(R.id.extra_feature_icon);

            featureIcon.setImageResource(resId);
            featureLabel.setText(featureText);

            if (infoText != null) {
                infoIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        setUpTooltip(view, infoText);
                    }
                });
            }

            infoIcon.setVisibility(infoText != null ? View.VISIBLE : View.GONE);

            featuresLayout.addView(itemView);
        }

        /**
         * Rebuilds the feature rows in a fixed order: tick rows for corporate, best and package
         * rates and for refundable, then alert rows for policy, instant purchase, deposit and
         * on-request.
         */
        private void refreshFeatureLayout(RoomRate rate) {

            // Holders are reused, so the previous row's features must be removed first or they
            // would pile up.
            featuresLayout.removeAllViews();

            // add features

            if (rate.corporateRate) {
                addFeatureItem(R.drawable.small_green_circle_tick, getString(R.string.hotel_fare_corporate_rate));
            }
            if (rate.bestRate) {
                addFeatureItem(R.drawable.small_green_circle_tick, getString(R.string.hotel_fare_best_rate));
            }
            if (rate.packageRateDescription != null && !rate.packageRateDescription.isEmpty()) {
                addFeatureItem(R.drawable.small_green_circle_tick, rate.packageRateDescription);
            }
            // refundable is a nullable Boolean: null adds no row, true adds a tick row and false
            // adds an alert row.
            if (rate.refundable != null) {
                if (rate.refundable) {
                    addFeatureItem(R.drawable.small_green_circle_tick, getString(R.string.hotel_fare_refundable));
                }
                else {
                    addFeatureItem(R.drawable.small_orange_circle_alert, getString(R.string.hotel_fare_non_refundable));
                }
            }
            // Added only when the rate is out of policy, with breakPolicyExplanation as the
            // tooltip text; a null explanation leaves the info icon hidden.
            if (!rate.inPolicy) {
                addFeatureItem(R.drawable.small_orange_circle_alert, getString(R.string.hotel_fare_in_policy), rate.breakPolicyExplanation);
            }
            if (rate.instantPurchase) {
                addFeatureItem(R.drawable.small_orange_circle_alert, getString(R.string.hotel_fare_instant_purchase));
            }
            if (rate.depositRequired){
                // A deposit row uses the rate's own description when it has one and falls back to
                // the generic deposit text otherwise.
                if ((rate.depositRequiredDescription != null) && (!rate.depositRequiredDescription.isEmpty())) {
                    addFeatureItem(R.drawable.small_orange_circle_alert, rate.depositRequiredDescription);
                }
                else {
                    addFeatureItem(R.drawable.small_orange_circle_alert, getString(R.string.hotel_fare_deposit_required));
                }
            }
            if (rate.onRequest) {
                addFeatureItem(R.drawable.small_orange_circle_alert, getString(R.string.hotel_fare_on_request), getString(R.string.book_trip_hotel_on_request));
            }

            // The features area is hidden when no rule above added a row.
            featuresLayout.setVisibility(featuresLayout.getChildCount() > 0 ? View.VISIBLE : View.GONE);
        }

        /**
         * The check flag and label sit inside selectButton, so the button's look, text and
         * background all switch together on the selected state.
         */
        private void setSelected(final Resources resources, boolean selected) {

            final ImageView flag = selectButton.findViewById(R.id.select_button_flag);
            final TextView label = selectButton.findViewById(R.id.select_button_label);

            flag.setVisibility(selected ? View.VISIBLE : View.GONE);
            label.setText(selected ? resources.getString(R.string.button_label_selected) : resources.getString(R.string.button_label_select));
            selectButton.setBackgroundResource(selected ? R.drawable.shape_btn_approve : R.drawable.shape_btn_primary);
        }

        private void setUpTooltip(final View view, final String message) {
            TooltipWindow tipWindow = new TooltipWindow(getActivity());
            tipWindow.setText(message);
            tipWindow.show(view);
        }
    }

    /**
     * Keeps the request arguments so that a failure can retry with the same values and a success
     * can reopen the details for the same rate.
     */
    final class GetHotelRoomDetailsRequestListener {

        final Context mContext;
        final RoomRate mRoomRate;
        final int mItineraryId;
        final int mSegmentId;
        final int mHotelId;

        public GetHotelRoomDetailsRequestListener(Context context, int itineraryId, int segmentId, int hotelId, RoomRate rate) {
            mContext = context;
            mRoomRate = rate;
            mItineraryId = itineraryId;
            mSegmentId = segmentId;
            mHotelId = hotelId;
        }

        /**
         * Passes the error to processErrorResponse with a handler. When a parsed ErrorResponse is
         * present, the handler shows a dialog whose text is friendlyMessage, or message if that is
         * empty, and returns true; otherwise it returns false.
         */
        public void onRequestFailure(Throwable t) {
            UtilsApp.processErrorResponse(mContext, t, true,
                    new ErrorHandler() {
                        @Override
                        public boolean onError(final String errorStr, final ErrorResponse errorResponse) {
                            if (errorResponse != null) {
                                String msg = UtilsText.isEmpty(errorResponse.friendlyMessage) ? errorResponse.message : errorResponse.friendlyMessage;
                                UtilsApp.buildAlertDialog(getActivity(), getString(R.string.alert_error), msg)
                                        .setNegativeButton(R.string.alert_close, new CancelDialogClickListener())
                                        .setPositiveButton(R.string.alert_try_again, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // Try again makes a new request with the stored
                                                // arguments, which shows the progress indicator
                                                // again.
                                                getRoomRateDetails(mContext, mItineraryId, mSegmentId, mHotelId, mRoomRate);
                                            }
                                        })
                                        .show();

                                return true;
                            }
                            return false;
                        }
                    }
            );
        }

        /**
         * The response is stored before viewRoomRateDetails is called, so that call takes the
         * cached branch and shows the text instead of making another request.
         */
        public void onRequestSuccess(HotelRoomRateDetailsGetResponse response) {
            mRoomRate.detailsGetResponse = response;
            showProgress(false);
            viewRoomRateDetails(mContext, mItineraryId, mSegmentId, mHotelId, mRoomRate);
        }
    }
}
