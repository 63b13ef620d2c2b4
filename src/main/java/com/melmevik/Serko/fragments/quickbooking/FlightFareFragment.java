/*
 * Shows every fare of one quick-booking flight as an expandable row in a RecyclerView, and lets
 * the traveller open a fare's details, choose a fare, open its add-ons and read its fare rules.
 * ViewAdapter wraps each QBFlightFare in a FareItem that holds that row's UI state. Expanding a
 * fare whose details are not yet loaded first calls getFlightFares, and
 * GetFlightFaresRequestListener merges the response into the shared fare object before the row
 * opens. The QBFlightFare objects inside mFlight are changed in place (selected, addOns,
 * hasDetails, fareRulesResponse). Choosing a fare, and any change reported back from the add-on
 * screen, is passed on to the caller through the DataObservable given to newInstance.
 */
package com.melmevik.Serko.fragments.quickbooking;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melmevik.Serko.AppApplication;
import com.melmevik.Serko.R;
import com.melmevik.Serko.api.Amenity;
import com.melmevik.Serko.api.BaggageAllowance;
import com.melmevik.Serko.api.ErrorHandler;
import com.melmevik.Serko.api.FlightFareAddOn;
import com.melmevik.Serko.api.FlightLeg;
import com.melmevik.Serko.api.FlightLegAmenities;
import com.melmevik.Serko.api.QBFlightFare;
import com.melmevik.Serko.api.QBItemFlight;
import com.melmevik.Serko.api.responses.ErrorResponse;
import com.melmevik.Serko.api.responses.FlightFareGetResponse;
import com.melmevik.Serko.api.responses.FlightFareRulesGetResponse;
import com.melmevik.Serko.clicklisteners.CancelDialogClickListener;
import com.melmevik.Serko.core.DataObservable;
import com.melmevik.Serko.core.UtilsApp;
import com.melmevik.Serko.core.UtilsText;
import com.melmevik.Serko.fragments.BaseFragment;
import com.melmevik.Serko.network.ApiClient;
import com.melmevik.Serko.widget.TooltipWindow;
import com.melmevik.Serko.widget.segment.SegmentControl;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

public class FlightFareFragment extends BaseFragment {

    /**
     * Sets the flight, ids, shortlist flag and observable directly on the new instance rather than
     * through an arguments Bundle. These values exist only on the object this method returns.
     */
    public static FlightFareFragment newInstance(QBItemFlight flight, int itineraryId, int segmentId, boolean shortlisted, DataObservable observable) {
        FlightFareFragment fragment = new FlightFareFragment();

        fragment.mFlight = flight;
        fragment.itineraryId = itineraryId;
        fragment.segmentId = segmentId;
        fragment.shortlisted = shortlisted;
        fragment.observable = observable;

        return fragment;
    }

    /**
     * The flight whose fares are listed. Its QBFlightFare objects are shared with the adapter and
     * the request listeners, and all of them write to those objects directly.
     */
    private QBItemFlight mFlight;
    /**
     * The caller's observable. notifyChanged is sent when a fare is chosen, and notifyInvalidated
     * is sent when fare details or add-ons change.
     */
    private DataObservable observable;
    private int segmentId;
    private int itineraryId;
    private boolean shortlisted;

    /**
     * Kept after the first inflation, so returning from a fragment pushed on top reuses the same
     * view and adapter.
     */
    private ViewGroup rootView;
    private RecyclerView recyclerView;
    private ViewAdapter viewAdapter;

    /**
     * Loaded once in onCreate and shared by all rows: slide up and down for the details panel, and
     * rotate 0→90 and 90→0 for the arrow.
     */
    private Animation collapsingAnimation;
    private Animation expandingAnimation;
    private Animation rotatingAnimation;
    private Animation returningAnimation;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stored in the static field so the add-on alert in GetFlightFaresRequestListener can
        // build its dialog and read its strings.
        that = getActivity();
        collapsingAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_up);
        expandingAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_down);
        rotatingAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.rotate_0_to_90_degree);
        returningAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.rotate_90_to_0_degree);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is only inflated while rootView is null. Later calls return the cached view
        // unchanged.
        if (rootView == null) {
            rootView = (ViewGroup) inflater.inflate(R.layout.fragment_flight_detail, container, false);
            recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);

            LinearLayoutManager llm = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
            llm.setSmoothScrollbarEnabled(true);
            recyclerView.setLayoutManager(llm);

            // A fare counts as preselected only when the flight is shortlisted and the traveller
            // is not forced to pick an airfare. For example, shortlisted=true with
            // forceTravellerToSelectAirfare=true gives false.
            viewAdapter = new ViewAdapter(getActivity(), shortlisted && !mFlight.forceTravellerToSelectAirfare);
            recyclerView.setAdapter(viewAdapter);
        }
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs each time the view is created. This rebuilds every FareItem, so expansion and the
        // selected leg are reset, and a preselected fare may start a details fetch.
        viewAdapter.setData(mFlight);
    }

    /**
     * Handed to FlightFareAddonsFragment. When it signals onChanged, the open row is redrawn and
     * the caller is told its data changed.
     */
    private DataSetObservable addOnObservable = new DataSetObservable();

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A new observer is added on every attach. The matching unregisterAll in onDetach keeps
        // observers from piling up across attaches.
        addOnObservable.registerObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                viewAdapter.notifyItemChanged();
                observable.notifyInvalidated();
            }
        });
    }

    @Override
    public void onDetach() {
        super.onDetach();
        addOnObservable.unregisterAll();
    }

    /**
     * Waits the platform's long animation time before acting, which lets the selection redraw be
     * seen first. The view is disabled so that repeated taps within the delay send only one
     * notification.
     */
    private void selectFare(final int fareId) {
        AppApplication.postAction(new Runnable() {
            @Override
            public void run() {
                // Returns if the fragment has no view or a previous selection already disabled it.
                if (getView() == null || !getView().isEnabled()) return;
                getView().setEnabled(false);
                // A shortlisted flight sends null, and any other flight sends mFlight itself, so
                // the receiver can tell the two cases apart.
                observable.notifyChanged(shortlisted ? null : mFlight);
            }
        }, (long) getActivity().getResources().getInteger(android.R.integer.config_longAnimTime));
    }

    /**
     * Fetches the rules the first time. The success handler stores the response on the fare and
     * calls this method again, which then takes the else branch. A second view of the same fare's
     * rules makes no request.
     */
    private void viewFlightFareRules(Context context, int itineraryId, int segmentId, int flightId, QBFlightFare flightFare) {
        if (flightFare.fareRulesResponse == null) {
            getFlightFareRules(context, itineraryId, segmentId, flightId, flightFare);
        } else {
            FlightFareRulesGetResponse response = flightFare.fareRulesResponse;

            StringBuilder sb = new StringBuilder();
            // Each line is followed by a newline, and each paragraph by a blank line. For example,
            // [["A","B"],["C"]] becomes "A\nB\n\nC\n\n".
            for (List<String> paragraph : response.paragraphs) {
                for (String paragraphLine : paragraph) {
                    sb.append(paragraphLine+"\n");
                }
                sb.append("\n");
            }

            ViewRuleFragment fragment = (ViewRuleFragment) ViewRuleFragment.newInstance(response.heading, sb.toString(), false);
            replaceFragment(fragment, null, true, true);
        }
    }

    /**
     * Loads the full details of one fare. The result goes to GetFlightFaresRequestListener, which
     * remembers whether add-ons were asked for so it can warn when none come back.
     */
    private void getFlightFares(int fareId, Boolean upgradable) {
        Boolean success = true;
        showProgress(success);
        final GetFlightFaresRequestListener requestListener = new GetFlightFaresRequestListener(upgradable);

        // just(...).flatMap defers the API call into the chain, so it runs on the schedulers
        // applied by ApiClient.mySchedulers(), and both outcomes are forwarded to the listener.
        Disposable disposable = Observable.just(success)
            .flatMap((t) -> {
                return ApiClient.getApiService().getItinerarySegmentFlightFare(itineraryId, segmentId, mFlight.flightId, fareId, upgradable);
            })
            .compose(ApiClient.mySchedulers())
            .subscribe(
                (response) -> {
                    requestListener.onRequestSuccess(response);
                },
                (e) -> {
                    requestListener.onRequestFailure(e);
                }
            );

        // The subscription is handed to the base fragment through addDisposable.
        addDisposable(disposable);
    }

    /**
     * Requests the rules of one fare. Its listener keeps all the ids, so a retry from the error
     * dialog can repeat the exact request.
     */
    private void getFlightFareRules(Context context, int itineraryId, int segmentId, int flightId, QBFlightFare flightFare) {
        Boolean success = true;
        showProgress(success);
        final GetFlightFareRulesRequestListener requestListener = new GetFlightFareRulesRequestListener(context, itineraryId, segmentId, flightId, flightFare);

        Disposable disposable = Observable.just(success)
            .flatMap((t) -> {
                return ApiClient.getApiService().getItinerarySegmentFlightFareRules(itineraryId, segmentId, flightId, flightFare.fareId);
            })
            .compose(ApiClient.mySchedulers())
            .subscribe(
                (response) -> {
                    requestListener.onRequestSuccess(response);
                },
                (e) -> {
                    requestListener.onRequestFailure(e);
                }
            );

        addDisposable(disposable);
    }



    /**
     * One fare row. The click listeners are set once in the constructor and read the position
     * field, so they always act on the fare from the last bind.
     */
    public class FlightFareViewHolder extends RecyclerView.ViewHolder {
        final ViewGroup titleLayout;
        final ImageView arrow;
        final ImageView fareSelected;
        final TextView cabinClass;
        final TextView currency;
        final TextView fareAmount;
        final ViewGroup fareRulesLayout;
        final ViewGroup legsLayout;
        final SegmentControl legsControl;
        final ViewGroup detailsLayout;
        final LinearLayout amenitiesLayout;
        final LinearLayout featuresLayout;
        final Button extraButton;
        final Button selectButton;
        final ViewGroup selectedLayout;

        /**
         * Assigned at the end of init. Until the first bind it is 0.
         */
        private int position;

        public FlightFareViewHolder(View view) {
            super(view);

            titleLayout = (ViewGroup) view.findViewById(R.id.title_layout);
            arrow = (ImageView) view.findViewById(R.id.arrow);
            fareSelected = (ImageView) view.findViewById(R.id.fare_selected);
            cabinClass = (TextView) view.findViewById(R.id.cabin_class);
            currency = (TextView) view.findViewById(R.id.currency);
            fareAmount = (TextView) view.findViewById(R.id.fare_amount);
            fareRulesLayout = (ViewGroup) view.findViewById(R.id.fare_rules_layout);
            legsLayout = (ViewGroup) view.findViewById(R.id.flight_legs_layout);
            legsControl = (SegmentControl) view.findViewById(R.id.flight_legs);
            detailsLayout = (ViewGroup) view.findViewById(R.id.details_layout);
            amenitiesLayout = (LinearLayout) view.findViewById(R.id.amenities_layout);
            featuresLayout = (LinearLayout) view.findViewById(R.id.features_layout);
            extraButton = (Button) view.findViewById(R.id.extra_button);
            selectButton = (Button) view.findViewById(R.id.select_button);
            selectedLayout = (ViewGroup) view.findViewById(R.id.selected_layout);

            titleLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewAdapter.setExpand(position);
                }
            });

            extraButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads the fare at bind time, so the add-on screen edits the same
                    // QBFlightFare object that this list shows.
                    QBFlightFare flightFare = viewAdapter.getItem(position).flightFare;

                    FlightFareAddonsFragment fragment = FlightFareAddonsFragment.newInstance(flightFare, addOnObservable);
                    addFragment(fragment, null, 0, true);
                }
            });

            selectButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Marks this fare as the only selected one and starts the delayed selection
                    // notification.
                    viewAdapter.setSelected(position);
                }
            });

            selectedLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the already-selected panel confirms the fare again. getItemId gives
                    // the fareId, or -1 when the row has no fare.
                    int fareId = (int) viewAdapter.getItemId(position);
                    selectFare(fareId);
                }
            });

            fareRulesLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    QBFlightFare flightFare = viewAdapter.getItem(position).flightFare;
                    viewFlightFareRules(itemView.getContext(), itineraryId, segmentId, mFlight.flightId, flightFare);
                }
            });

        }

        /**
         * Redraws the row from the FareItem state and the flight's legs. Rows are recycled, so
         * each visible part is set again on every bind.
         */
        public void init(final int pos, final FareItem item, List<FlightLeg> flightLegs) {
            final QBFlightFare flightFare = item.flightFare;

            // Sets the arrow and panel to match item.extended without animation. The animated
            // versions live in collapsingDetailsLayout and expandingDetailsLayout.
            arrow.setRotation(item.extended ? 90f : 0f);
            detailsLayout.setVisibility(item.extended ? View.VISIBLE : View.GONE);

            if (flightFare.cabinClass != null) {
                cabinClass.setText(flightFare.cabinClass);
            }

            // The currency code and amount are shown only when the fare has a cost. The amount
            // comes from getFinalCost, not from the raw cost.
            if (flightFare.cost != null) {
                currency.setText(flightFare.cost.currency.code);
                fareAmount.setText(UtilsApp.getCostString(flightFare.getFinalCost()));
            }

            // The leg switcher appears only when there are at least two legs. A single leg or no
            // leg hides it.
            if (flightLegs != null && flightLegs.size() > 1) {
                // With three or more legs the segments show airport codes, which take less space.
                // With exactly two legs they show airport names.
                boolean isIata = flightLegs.size() >= 3;

                legsControl.setSegmentCount(flightLegs.size());
                legsControl.check(item.selectedLeg);

                for (int i = 0; i < flightLegs.size(); i++) {
                    FlightLeg leg = flightLegs.get(i);
                    String code = (isIata ? leg.arriveAirport.code : leg.arriveAirport.name).toUpperCase();
                    // Every leg except the last is wrapped in the "via" string. For legs arriving
                    // at X, Y and Z, segments 0 and 1 read via X and via Y, and segment 2 reads Z.
                    if (i < flightLegs.size()-1) {
                        code = (getString(R.string.flight_via, code));
                    }

                    legsControl.setSegmentText(i, code);
                }

                // Set again on every bind so it captures the current pos. The checkedId is stored
                // as the leg index that refreshAmenitiesLayout later uses to index
                // flightLegAmenities.
                legsControl.setOnChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                        FareItem fareItem = viewAdapter.getItem(pos);
                        if (fareItem != null) {
                            fareItem.selectedLeg = checkedId;
                            refreshAmenitiesLayout(fareItem.flightFare, fareItem.selectedLeg);
                        }
                    }
                });

                legsLayout.setVisibility(View.VISIBLE);
            } else {
                legsLayout.setVisibility(View.GONE);
            }

            refreshAmenitiesLayout(flightFare, item.selectedLeg);
            refreshFeatureLayout(flightFare);

            // Boolean.TRUE.equals treats a null selected the same as false. A selected fare shows
            // the tick and the confirm panel instead of the select button.
            if (Boolean.TRUE.equals(flightFare.selected)) {
                fareSelected.setVisibility(View.VISIBLE);
                selectedLayout.setVisibility(View.VISIBLE);
                selectButton.setVisibility(View.GONE);
            } else {
                fareSelected.setVisibility(View.GONE);
                selectedLayout.setVisibility(View.GONE);
                selectButton.setVisibility(View.VISIBLE);
            }

            // The add-on button appears only for fares explicitly marked upgradable. A null flag
            // hides it.
            extraButton.setVisibility(Boolean.TRUE.equals(flightFare.upgradable) ? View.VISIBLE : View.GONE);
            this.position = pos;
        }


        private void addAmenityItem(int iconId, String text) {
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            View view = inflater.inflate(R.layout.feature_item, null, false);

            ImageView iconView = (ImageView) view.findViewById(R.id.feature_icon);
            TextView textView = (TextView) view.findViewById(R.id.feature_text);

            iconView.setImageResource(iconId);
            textView.setText(text);

            amenitiesLayout.addView(view);
        }

        /**
         * Turns an amenity type or server code into an icon, ignoring case. A type not in this
         * list keeps icon id 0 and is still added with its text.
         */
        private void addAmenityItem(String type, String text) {
            int iconId = 0;
            if (type.equalsIgnoreCase("AddOn")) iconId = R.drawable.grey_question_mark;
            else if (type.equalsIgnoreCase("Aircraft")) iconId = R.drawable.grey_plane;
            else if (type.equalsIgnoreCase("Entertainment")) iconId = R.drawable.grey_entertainment;
            else if (type.equalsIgnoreCase("FreshFood")) iconId = R.drawable.grey_meal;
            else if (type.equalsIgnoreCase("Power")) iconId = R.drawable.grey_plug;
            else if (type.equalsIgnoreCase("Seating")) iconId = R.drawable.grey_seat;
            else if (type.equalsIgnoreCase("Suitcase")) iconId = R.drawable.grey_suitcase;
            else if (type.equalsIgnoreCase("WiFi")) iconId = R.drawable.grey_wifi;

            addAmenityItem(iconId, text);
        }

        private void addFeatureItem(int iconId, String text) {
            addFeatureItem(iconId, text, null);
        }

        /**
         * The extra icon is shown, and made clickable, only when a tooltip message is given.
         */
        private void addFeatureItem(int iconId, String text, final String tooltipMessage) {
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            View view = inflater.inflate(R.layout.feature_item, null, false);

            ImageView iconView = (ImageView) view.findViewById(R.id.feature_icon);
            TextView textView = (TextView) view.findViewById(R.id.feature_text);
            ImageView extraIcon = (ImageView) view.findViewById(R.id.extra_feature_icon);

            iconView.setImageResource(iconId);
            textView.setText(text);

            if (tooltipMessage != null) {
                extraIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setUpTooltip(v, tooltipMessage);
                    }
                });
            }
            extraIcon.setVisibility(tooltipMessage == null ? View.GONE : View.VISIBLE);

            featuresLayout.addView(view);
        }

        private void refreshAmenitiesLayout(QBFlightFare flightFare, int selectedLeg) {
            // The layout is reused across binds and leg changes, so old rows are removed before
            // new ones are added.
            amenitiesLayout.removeAllViews();

            BaggageAllowance baggageAllowance = null;

            // Only the first selected add-on is shown; its baggage allowance overrides the fare's
            if (flightFare.addOns != null) {
                for (FlightFareAddOn addOn : flightFare.addOns) {
                    if (addOn.selected) {
                        addAmenityItem("AddOn", addOn.name);
                        if (addOn.baggageAllowance != null) {
                            baggageAllowance = addOn.baggageAllowance;
                        }
                        break;
                    }
                }
            }

            // The fare's own baggage allowance is used only when no selected add-on supplied one.
            if (baggageAllowance == null && flightFare.baggageAllowance != null) {
                baggageAllowance = flightFare.baggageAllowance;
            }

            boolean shouldDisplay = false;

            if (baggageAllowance != null) {
                // Weight takes precedence over count. An allowance with weight 23 and count 2
                // shows only the weight, formatted for the current locale. Count is shown only
                // when weight is not positive.
                if (baggageAllowance.weight > 0) {
                    addAmenityItem("Suitcase", getString(R.string.flight_fare_baggage_allowance_weight, NumberFormat.getInstance().format(baggageAllowance.weight)));
                    shouldDisplay = true;
                } else if (baggageAllowance.count > 0) {
                    addAmenityItem("Suitcase", getString(R.string.flight_fare_baggage_allowance_count, baggageAllowance.count.intValue()+""));
                    shouldDisplay = true;
                }
            }

            // selectedLeg indexes the per-leg amenity list. Once that list is non-empty, the
            // layout is shown even if this leg has no amenities.
            if (flightFare.flightLegAmenities.size() > 0) {
                FlightLegAmenities legAmenities = flightFare.flightLegAmenities.get(selectedLeg);
                if (legAmenities != null && legAmenities.amenities != null) {
                    for (Amenity amenity : legAmenities.amenities) {
                        addAmenityItem(amenity.code, amenity.name);
                    }
                }

                // An add-on row on its own does not make the layout visible. Visibility comes only
                // from baggage or from leg amenity data.
                shouldDisplay = true;
            }

            amenitiesLayout.setVisibility(shouldDisplay ? View.VISIBLE : View.GONE);
        }

        private void refreshFeatureLayout(QBFlightFare flightFare) {
            featuresLayout.removeAllViews();

            if (flightFare.corporateFare) {
                addFeatureItem(R.drawable.small_green_circle_tick, getString(R.string.flight_fare_corporate_fare));
            }
            if (flightFare.bestFare) {
                addFeatureItem(R.drawable.small_green_circle_tick, getString(R.string.flight_fare_best_fare));
            }
            // The policy alert appears when the fare is out of policy or the whole flight breaks
            // policy. Its tooltip carries the flight's explanation, and it has no tooltip icon
            // when that explanation is null.
            if (!flightFare.inPolicy || mFlight.breaksPolicy) {
                addFeatureItem(R.drawable.small_orange_circle_alert, getString(R.string.flight_fare_in_policy), mFlight.breakPolicyExplanation);
            }
            if (flightFare.instantPurchase) {
                addFeatureItem(R.drawable.small_orange_circle_alert, getString(R.string.flight_fare_instant_purchase));
            }
            if (flightFare.limitedSeatsAvailable) {
                addFeatureItem(R.drawable.small_orange_circle_alert, getString(R.string.flight_fare_limited_seats_available));
            }
            // Hidden when none of the flags added a row.
            featuresLayout.setVisibility(featuresLayout.getChildCount() > 0 ? View.VISIBLE : View.GONE);
        }


        /**
         * Starts the slide and arrow animations, but sets visibility straight away, so the panel's
         * layout space changes at once.
         */
        private void collapsingDetailsLayout() {
            arrow.startAnimation(returningAnimation);

            detailsLayout.startAnimation(collapsingAnimation);
            detailsLayout.setVisibility(View.GONE);
        }

        private void expandingDetailsLayout() {
            arrow.startAnimation(rotatingAnimation);

            detailsLayout.startAnimation(expandingAnimation);
            detailsLayout.setVisibility(View.VISIBLE);
        }

        // Shows a tooltip with the given message anchored to the clicked icon
        protected void setUpTooltip(final View parent, String message) {
            TooltipWindow toolTip = new TooltipWindow(getActivity());
            toolTip.setText(message);
            toolTip.show(parent);
        }


    }



    /**
     * Holds one FareItem per fare, in the order of mFlight.fares. A position in mFares is
     * therefore also the index into the flight's fare list.
     */
    public class ViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private final List<FareItem> mFares = new ArrayList<>();
        final List<FlightLeg> mLegs = new ArrayList<>();
        final Context mContext;
        final boolean mPreSelected;

        /**
         * The position of the open row, or -1 when none is open. At most one row is open at a
         * time.
         */
        private int mCurrentExpanded = -1;


        public ViewAdapter(Context context, boolean preSelected) {
            this.mContext = context;
            this.mPreSelected = preSelected;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            View view = LayoutInflater.from(mContext).inflate(R.layout.flight_fare_item, viewGroup, false);
            FlightFareViewHolder holder = new FlightFareViewHolder(view);
            return holder;
        }


        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
            // Binding does nothing when the flight or its fare list is null, even though the item
            // count comes from mFares.
            if (mFlight == null || mFlight.fares == null) return;

            FlightFareViewHolder holder = (FlightFareViewHolder) viewHolder;
            FareItem item = mFares.get(i);
            holder.init(i, item, mLegs);
        }

        @Override
        public int getItemCount() {
            return mFares.size();
        }

        /**
         * Returns the fareId as the row id, or -1 when the item has no fare. The selected panel
         * passes this value to selectFare.
         */
        @Override
        public long getItemId(int position) {
            FareItem item = getItem(position);
            if (item != null && item.flightFare != null) {
                return item.flightFare.fareId;
            }
            return -1;
        }

        public FareItem getItem(int position) {
            return mFares.get(position);
        }

        /**
         * A linear search that returns the first fare with a matching id, or null. The details
         * listener relies on the null to ignore responses for fares no longer listed.
         */
        public FareItem getItemByFareId(int fareId) {
            for (FareItem item : mFares) {
                if (item.flightFare.fareId == fareId) return item;
            }
            return null;
        }

        /**
         * Same search as getItemByFareId, but it returns the row position or -1.
         */
        public int getPositionById(int fareId) {
            for (int i = 0; i < mFares.size(); i++) {
                if (mFares.get(i).flightFare.fareId == fareId) return i;
            }
            return -1;
        }

        /**
         * Rebuilds the whole list from the flight. Every row starts collapsed on leg 0, and no row
         * is open.
         */
        public void setData(QBItemFlight flight) {
            mCurrentExpanded = -1;

            mFares.clear();
            mLegs.clear();
            if (flight != null) {
                if (flight.fares != null) {
                    for (QBFlightFare flightFare : flight.fares) {
                        mFares.add(new FareItem(false, flightFare));
                    }
                }

                if (flight.flightLegs != null) {
                    mLegs.addAll(flight.flightLegs);
                }

                // The fare at getFlightFareIndex() is marked selected and expanded. If its details
                // are missing, this starts a fetch instead, and the row opens when that fetch
                // succeeds.
                if (mPreSelected) {
                    int index = flight.getFlightFareIndex();

                    mFares.get(index).flightFare.selected = true;

                    setExpand(index);
                }
            }
            notifyDataSetChanged();
        }

        /**
         * A row is opened or closed directly only when its fare already has details. Otherwise the
         * fetch's success handler opens it.
         */
        public void setExpand(int position) {
            FareItem item = mFares.get(position);

            // Fare details are loaded on first expand
            if (item != null && item.flightFare != null && !item.flightFare.hasDetails) {
                 FlightFareFragment.this.getFlightFares(item.flightFare.fareId, item.flightFare.upgradable);
            } else {
                setExpanded(position);
            }
        }

        /**
         * Works as an accordion. Starting from none open, tapping 2 opens 2. Tapping 2 again
         * closes it, because it was just set false, so -1 is stored. Tapping 4 while 2 is open
         * closes 2 and opens 4.
         */
        public void setExpanded(int position) {
            FareItem expandedItem = null;
            if (mCurrentExpanded != -1) {
                expandedItem = mFares.get(mCurrentExpanded);
                expandedItem.extended = false;
            }

            if (mCurrentExpanded != position) {
                mFares.get(position).extended = true;
                mCurrentExpanded = position;
            } else if (expandedItem != null) {
                mCurrentExpanded = expandedItem.extended ? position : -1;
            }

            notifyDataSetChanged();
            LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
            // Brings the open row to the top of the list.
            layoutManager.scrollToPositionWithOffset(mCurrentExpanded, 0);
        }

        /**
         * Marks exactly one fare as selected and clears the flag on every other fare. Only the
         * chosen fare starts selectFare.
         */
        public void setSelected(int position) {
            for (int i = 0; i < getItemCount(); i++) {
                FareItem item = mFares.get(i);
                item.flightFare.selected = i == position;

                if (i == position) {
                    selectFare(item.flightFare.fareId);
                }
            }

            notifyDataSetChanged();
        }

        /**
         * Redraws only the open row, so the add-on and baggage rows pick up changes made on the
         * add-on screen.
         */
        public void notifyItemChanged() {
            notifyItemChanged(mCurrentExpanded);
        }
    }

    /**
     * upgradable records whether add-ons were asked for. Only then does an empty add-on list raise
     * the alert.
     */
    final class GetFlightFaresRequestListener {
        boolean upgradable;

        public GetFlightFaresRequestListener(boolean upgradable) {
            this.upgradable = upgradable;
        }

        /**
         * Passes the error to UtilsApp.processErrorResponse with no custom handler.
         */
        public void onRequestFailure(Throwable e) {
            UtilsApp.processErrorResponse(getActivity(), e, true,null);
            Log.e(getClass().getName(), " onRequestFailure");
        }

        /**
         * Merges the response into the shared fare object once, guarded by hasDetails. It then
         * opens the row, hides progress and tells the caller that data changed.
         */
        public void onRequestSuccess(final FlightFareGetResponse response) {
            FareItem item = viewAdapter.getItemByFareId(response.fareId);
            if (item != null) {
                QBFlightFare udpatedFlightFare = item.flightFare;

                if (!udpatedFlightFare.hasDetails) {
                    // Add-ons are replaced only when the response is upgradable and has at least
                    // one add-on. Otherwise any existing list is kept.
                    if ((response.upgradable && response.addOns != null && response.addOns.size() > 0)) {
                        // the fare's list may be absent (refreshAmenitiesLayout checks for it)
                        if (udpatedFlightFare.addOns == null) udpatedFlightFare.addOns = new ArrayList<>();
                        udpatedFlightFare.addOns.clear();
                        udpatedFlightFare.addOns.addAll(response.addOns);
                    }

                    // Leg amenities are replaced only when the response has some. An empty list
                    // keeps the current ones.
                    if (response.flightLegAmenities.size() > 0) {
                       udpatedFlightFare.flightLegAmenities.clear();
                       udpatedFlightFare.flightLegAmenities.addAll(response.flightLegAmenities);
                    }
                    // Set even when nothing was merged, so the next expand toggles the row instead
                    // of fetching again.
                    udpatedFlightFare.hasDetails = true;
                }

                // Opens the row for this fare only after its details are in place (a retry finds it
                // open and leaves it so).
                if (!item.extended) viewAdapter.setExpanded(viewAdapter.getPositionById(response.fareId));

                showProgress(false);

                // Tells the caller the flight's data changed, for example its add-ons or
                // amenities.
                observable.notifyInvalidated();

                // Add-ons were asked for but none came back. The alert lets the traveller close it
                // or try the request again.
                if (upgradable && (response.addOns == null || response.addOns.size() == 0))
                {
                    String errorMessage = that.getString(R.string.book_trip_no_addons_message);
                    AlertDialog.Builder builder =
                            new AlertDialog
                                    .Builder(that);
                    builder
                            .setTitle(that.getString(R.string.alert_error))
                            .setMessage(errorMessage)
                            .setNegativeButton (that.getString(R.string.alert_close),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    })
                            .setPositiveButton(that.getString(R.string.alert_try_again),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // the details are merged again, with the add-ons the retry brings
                                            item.flightFare.hasDetails = false;
                                            // The retry uses the response's upgradable flag, not
                                            // the one stored in this listener.
                                            FlightFareFragment.this.getFlightFares(response.fareId, response.upgradable);
                                            dialog.dismiss();
                                        }
                                    });

                    builder.show();
                }
            }
        }
    }

    /**
     * Keeps the ids and the fare so that both the success path and a retry can call back into the
     * fragment with the same arguments.
     */
    final class GetFlightFareRulesRequestListener {
        final Context mContext;
        final int mItineraryId;
        final int mSegmentId;
        final int mFlightId;
        final QBFlightFare mFlightFare;

        public GetFlightFareRulesRequestListener(Context context, int itineraryId, int segmentId, int flightId, QBFlightFare flightFare) {
            this.mContext = context;
            this.mFlightFare = flightFare;
            this.mItineraryId = itineraryId;
            this.mSegmentId = segmentId;
            this.mFlightId = flightId;
        }

        public void onRequestFailure(Throwable e) {
            // The handler shows its own dialog and returns true only when a parsed error body
            // exists. Otherwise it returns false.
            UtilsApp.processErrorResponse(mContext, e, true, new ErrorHandler() {
                @Override
                public boolean onError(String errorText, ErrorResponse errorResponse) {
                    if (errorResponse != null) {
                        // The friendly message is preferred, and the raw message is used when the
                        // friendly one is empty.
                        String message = UtilsText.isEmpty(errorResponse.friendlyMessage) ? errorResponse.message : errorResponse.friendlyMessage;

                        UtilsApp.buildAlertDialog(getActivity(), getString(R.string.alert_error), message)
                                .setNegativeButton(R.string.alert_close, new CancelDialogClickListener())
                                .setPositiveButton(R.string.alert_try_again, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        // Repeats the same rules request with the stored ids and
                                        // fare.
                                        getFlightFareRules(mContext, mItineraryId, mSegmentId, mFlightId, mFlightFare);
                                    }
                                }).show();

                        return true;
                    }
                    return false;
                }
            });
        }

        /**
         * Stores the rules on the fare before calling viewFlightFareRules again, so that call
         * finds them cached and opens the rules screen instead of fetching.
         */
        public void onRequestSuccess(FlightFareRulesGetResponse response) {
            mFlightFare.fareRulesResponse = response;
            showProgress(false);
            viewFlightFareRules(mContext, mItineraryId, mSegmentId, mFlightId, mFlightFare);
        }
    }

    /**
     * Per-row UI state kept apart from the fare data. It is recreated by setData, so extended and
     * selectedLeg do not survive a rebuild.
     */
    public class FareItem {
        public boolean extended;
        public int selectedLeg;
        public QBFlightFare flightFare;

        public FareItem(boolean extended, QBFlightFare flightFare) {
            this.extended = extended;
            this.selectedLeg = 0;
            this.flightFare = flightFare;
        }
    }
    /**
     * Static, and set from onCreate to the current activity. The add-on alert in
     * GetFlightFaresRequestListener uses it for its dialog and strings.
     */
    public static Activity that;
}
