/*
 * Drives the second quick-booking screen, where the traveller picks a cost centre, a policy, dates
 * and times, and then starts an itinerary search. onCreate copies the cost centres and search type
 * out of bookingParameter, onCreateView builds the calendar, fields and time sliders, and
 * updateCostCentreAndPolicy keeps the policy, the default times and the hotel option consistent
 * with each other. Tapping a cost centre or policy field slides in a suggestion list, and an empty
 * back-stack entry closes it again. Next runs postItinerary, which posts the itinerary and polls
 * its search status every three seconds until it completes. It then fetches the shortlist, copies
 * the results into bookingParameter and opens step 3.
 */
package com.melmevik.Serko.fragments.quickbooking;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.melmevik.Serko.AppApplication;
import com.melmevik.Serko.R;
import com.melmevik.Serko.adapters.FilterCallback;
import com.melmevik.Serko.adapters.SuggestionAdapter;
import com.melmevik.Serko.api.City;
import com.melmevik.Serko.api.CostCentre;
import com.melmevik.Serko.api.CostCentres;
import com.melmevik.Serko.api.ErrorHandler;
import com.melmevik.Serko.api.FlightCriteria;
import com.melmevik.Serko.api.HotelCriteria;
import com.melmevik.Serko.api.HotelSearchCriteria;
import com.melmevik.Serko.api.HotelSearchCriteriaItem;
import com.melmevik.Serko.api.Policies;
import com.melmevik.Serko.api.Policy;
import com.melmevik.Serko.api.QBItemFlight;
import com.melmevik.Serko.api.QBItemHotel;
import com.melmevik.Serko.api.QBSegmentAir;
import com.melmevik.Serko.api.QBSegmentHotel;
import com.melmevik.Serko.api.SearchLocation;
import com.melmevik.Serko.api.Time;
import com.melmevik.Serko.api.enums.HotelCriteriaTypes;
import com.melmevik.Serko.api.enums.HotelSearchMode;
import com.melmevik.Serko.api.enums.QBErrorTypes;
import com.melmevik.Serko.api.enums.SearchTypes;
import com.melmevik.Serko.api.enums.SegmentTypes;
import com.melmevik.Serko.api.requests.AnalyticsReqObj;
import com.melmevik.Serko.api.requests.ItineraryPostReqObj;
import com.melmevik.Serko.api.responses.ErrorResponse;
import com.melmevik.Serko.api.responses.HotelSearchCriteriaGetResponse;
import com.melmevik.Serko.api.responses.ItineraryPostResponse;
import com.melmevik.Serko.api.responses.ItinerarySearchStatusResponse;
import com.melmevik.Serko.api.responses.ItinerarySegmentsResponse;
import com.melmevik.Serko.clicklisteners.CancelDialogClickListener;
import com.melmevik.Serko.core.BookingParameter;
import com.melmevik.Serko.core.UtilsApp;
import com.melmevik.Serko.core.UtilsText;
import com.melmevik.Serko.dialogs.BookingIndicatorDialog;
import com.melmevik.Serko.dialogs.SwipeGuideDialog;
import com.melmevik.Serko.network.ApiClient;
import com.melmevik.Serko.network.GeneralRequestListener;
import com.melmevik.Serko.network.requests.GetItinerarySearchStatusRequest;
import com.melmevik.Serko.util.PrefUtils;
import com.melmevik.Serko.widget.BookTripFieldView;
import com.melmevik.Serko.widget.SuggestionListView;
import com.melmevik.Serko.widget.TimeSliderView;
import com.melmevik.Serko.widget.calendar.CalendarSelectionMode;
import com.melmevik.Serko.widget.calendar.CalendarView;
import com.melmevik.Serko.widget.indicator.IndicatorStyle;

import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Semaphore;

import org.joda.time.DateTime;

/**
 * Listens for clicks on Next and on the three picker fields, and serves as the FilterCallback that
 * turns text typed into the cost-centre list into a server search.
 */
public class BookTripFragmentStep2 extends BookTripBaseFragment implements View.OnClickListener, FilterCallback<CostCentre> {

    private final static String TAG = BookTripFragmentStep2.class.getSimpleName();

    /**
     * The time constants are millisecond offsets from midnight. For example, 8 * 60 * 60 * 1000 =
     * 28,800,000 ms. getDepartingTime and getReturningTime add them to a selected date's
     * millisecond value.
     */
    private final static Long DEFAULT_DEPARTURE_TIME = 8 * 60 * 60 * 1000L; //8:00
    private final static Long DEFAULT_RETURNING_TIME = 17 * 60 * 60 * 1000L; //17:00
    /**
     * This is the smallest gap allowed between departure and return when a return flight leaves
     * and comes back on the same selected day: 7,200,000 ms.
     */
    private final static Long DEFAULT_RETURNING_MIN_TIME = 2 * 60 * 60 * 1000L; //2:00

    /**
     * For hotel-only searches, setupTimeSliders loads these two offsets into the hidden sliders.
     */
    private final static Long DEFAULT_CHECK_IN_TIME = 14 * 60 * 60 * 1000L; //14:00
    private final static Long DEFAULT_CHECK_OUT_TIME = 10 * 60 * 60 * 1000L; //10:00

    /**
     * These views are looked up only once, on the first onCreateView. They stay bound to the
     * cached rootView for the life of the fragment.
     */
    private View rootView, scrollView, contentLayout, nextButtonLayout;
    private BookTripFieldView bookingCostCentre;
    private BookTripFieldView bookingPolicy;
    private BookTripFieldView bookingHotelOption;
    private Button nextButton;

    private CalendarView calendarView;
    private TimeSliderView bookingLeaveTime;
    private TimeSliderView bookingReturnTime;

    private SuggestionListView suggestionListView;
    private SuggestionAdapter suggestionAdapter;
    private BookingIndicatorDialog indicatorDialog;
    private SwipeGuideDialog swipeDialog;

    /**
     * The cost-centre list comes from bookingParameter. The policy list is always the policies of
     * the cost centre currently chosen, and updateCostCentreAndPolicy replaces it.
     */
    private List<CostCentre> suggestionsCostCentres;
    private List<Policy> suggestionsPolicies;

    private CostCentre defaultCostCentre;
    /**
     * Stays Unknown until onCreate copies the real type from bookingParameter. Every setup method
     * and each request builder branches on it.
     */
    private SearchTypes searchTypes = SearchTypes.Unknown;
    /**
     * Non-null only while the first selected date is today. The leave-time slider treats it as a
     * floor, so a departure earlier than the current time cannot be picked.
     */
    private Time todaysTime;

    /**
     * These hold the current policy's default depart and return offsets. The sliders are reset to
     * them when the selection moves away from today.
     */
    private Long leaveTime = DEFAULT_DEPARTURE_TIME;
    private Long returnTime = DEFAULT_RETURNING_TIME;
    private Boolean isRequestCancelled = false;

    /**
     * A new object is created on each postItinerary call. Its activityId is also sent with the
     * status and shortlist calls, so every request of one search shares the same identifier.
     */
    private AnalyticsReqObj analyticsSearchReqObj;

    /**
     * The BookingParameter travels in the fragment arguments under "booking_params", so the
     * fragment can be created again without a custom constructor.
     */
    public static Fragment newInstance(BookingParameter bookingParameter) {
        Bundle args = new Bundle();
        args.putSerializable("booking_params", bookingParameter);
        Fragment fragment = new BookTripFragmentStep2();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setHasOptionsMenu(true);
        // Copies what the views will need before onCreateView runs, because
        // setupCostCentreAndPolicy reads defaultCostCentre, suggestionsCostCentres and
        // searchTypes.
        AppApplication.userIsBookingTrip = true;
        this.defaultCostCentre = this.bookingParameter.getDefaultCostCentre();
        this.suggestionsCostCentres = this.bookingParameter.getCostCentres();
        this.searchTypes = this.bookingParameter.getSearchTypes();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        this.setTitleText(R.string.book_trip_title_2);

        // The inflated view is cached. When the user comes back from step 3 or the hotel search,
        // the same views return with their selections intact, and no second set of listeners is
        // attached.
        if (this.rootView == null) {

            this.rootView = (ViewGroup) inflater.inflate(R.layout.qb_search_stage_2,
                    container, false);

            this.scrollView = this.rootView.findViewById(R.id.scroll_view);
            this.contentLayout = this.rootView.findViewById(R.id.content_layout);
            this.nextButtonLayout = this.rootView.findViewById(R.id.next_button_layout);

            this.nextButton = (Button) this.rootView.findViewById(R.id.next_button);
            this.nextButton.setOnClickListener(this);

            // The calendar has to exist before setupCostCentreAndPolicy runs, because
            // updateCostCentreAndPolicy sets its maximum range and updateHotelOption reads its
            // selected dates. The sliders come last so they start from the leaveTime and
            // returnTime the default policy has just set.
            this.setupCalendar();
            this.setupCostCentreAndPolicy();

            this.setupTimeSliders();
        }

        return this.rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        currentBookTripStep = 1;

        // The swipe guide is prepared only while the help preference is unset. It is shown once,
        // after the first successful search, and that same step sets the preference.
        if (!PrefUtils.getBooleanPreferences("BOOK_A_TRIP_HELP", false)) {
            swipeDialog = new SwipeGuideDialog(getActivity());
        } else {
            swipeDialog = null;
        }

        // Shows Next again in case the view was reused while the suggestion overlay had hidden it.
        nextButtonLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Hides the search indicator 300 ms after the pause. This also covers the indicator left
        // open on purpose while step 3 replaces this screen.
        AppApplication.postAction(new Runnable() {
            @Override
            public void run() {
                if (indicatorDialog != null)
                    indicatorDialog.hide();
                if (getView() != null && !getView().isEnabled()) {

                }
            }
        }, 300L);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs again on return from HotelSearchFragment, which may have changed the policy's
        // hotelSearchCriteria, so the hotel option label is refreshed.
        Policy policy = (Policy) this.bookingPolicy.getData();
        if (policy != null && policy.getName() != null)
            this.updateHotelOption(policy);
    }

    @Override
    public void onClick(View view) {
        // The checks run in a fixed order: cost centre, then policy, then at least one date. Only
        // the first failing check shows a toast, and the search starts only when every check
        // passes.
        if (view == this.nextButton) {
            CostCentre costCentre = (CostCentre) this.bookingCostCentre.getData();
            if (costCentre == null || TextUtils.isEmpty(costCentre.getName())) {
                Toast.makeText(getActivity(), this.getString(R.string.book_trip_alert_select_cost_centre), Toast.LENGTH_SHORT).show();
            } else {
                Policy policy = (Policy) this.bookingPolicy.getData();
                if (policy == null || TextUtils.isEmpty(policy.getName())) {
                    Toast.makeText(getActivity(), this.getString(R.string.book_trip_alert_select_policy), Toast.LENGTH_SHORT).show();
                } else {
                    List<Long> daySelected = this.calendarView.getSelectedDates();
                    if (UtilsApp.isListEmpty(daySelected)) {
                        Toast.makeText(getActivity(), this.getString(R.string.book_trip_alert_select_date), Toast.LENGTH_SHORT).show();
                    } else {
                        // Hotel-only needs a check-in and a check-out date. A single selected day
                        // is rejected here, while return flights may leave and return on one day.
                        if (this.getSearchTypes(policy).equals(SearchTypes.HotelOnly) && daySelected.size() < 2) {
                            Toast.makeText(getActivity(), this.getString(R.string.alert_select_check_out_date), Toast.LENGTH_SHORT).show();
                        } else {
                            this.postItinerary();
                        }
                    }
                }
            }
            // Returns here so that only the cost-centre and policy branches fall through to the
            // overlay animation below.
            return;
        } else if (view == this.bookingHotelOption) {
            this.viewHotelSearch((Policy) this.bookingPolicy.getData());
            return;
        } else if (view == this.bookingCostCentre) {
            suggestionListView.setTitle(this.bookingCostCentre.getTitle());
            suggestionListView.setHintText(this.bookingCostCentre.getHintText());

            // Passing this fragment as the filter callback makes typing in the list query the
            // server through getFilterResults. The policy adapter below gets null and only shows
            // the local list.
            suggestionAdapter = new SuggestionAdapter(getActivity(), R.layout.textview_suggestion,
                    this.suggestionsCostCentres, false, false, this);

            suggestionListView.setAdapter(suggestionAdapter);
            suggestionListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    CostCentre costCentre = (CostCentre) parent.getItemAtPosition(position);
                    // Entries that are not selectable are ignored, and the list stays open.
                    // Policies are fetched only when the chosen centre does not carry any yet.
                    // popBackStack removes the "InputField" entry, which fires the listener that
                    // closes the overlay.
                    if (costCentre.isSelectable()) {
                        updateCostCentreAndPolicy(costCentre);
                        if (costCentre.policies == null || costCentre.policies.isEmpty())
                            requestPolicies(costCentre);
                        getFragmentManager().popBackStack();
                    }
                }
            });

        } else if (view == this.bookingPolicy) {
            suggestionListView.setTitle(this.bookingPolicy.getTitle());
            suggestionListView.setHintText(this.bookingPolicy.getHintText());

            suggestionAdapter = new SuggestionAdapter(getActivity(), R.layout.textview_suggestion,
                    this.suggestionsPolicies, false, false, null);

            suggestionListView.setAdapter(suggestionAdapter);
            suggestionListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Policy policy = (Policy) parent.getItemAtPosition(position);
                    bookingPolicy.setData(policy);
                    // Choosing a policy changes both whether the hotel option is shown and how it
                    // is labelled.
                    updateHotelOption(policy); //Note: Policy will effect to Hotel option.
                    getFragmentManager().popBackStack();
                }
            });
        }

        //Animations on contentLayout
        contentLayout.setTag(contentLayout.getScrollY());
        // An empty transaction is added to the back stack so the system Back key, or the
        // popBackStack in an item handler, closes the overlay instead of leaving the screen.
        getFragmentManager().beginTransaction().addToBackStack("InputField").commit();
        // The target scroll puts the tapped field near the top of the screen. For example, a field
        // at y = 600, a scroll view offset of 100 and an offset of 40 from getDpFromPx give
        // scrollY 460.
        ObjectAnimator scrollAnim = ObjectAnimator.ofInt(contentLayout,
                "scrollY", (int) view.getY() - scrollView.getScrollY() - UtilsApp.getDpFromPx(getActivity(), 20));
        scrollAnim.addListener(this.suggestionAnimListener(view));
        scrollAnim.setDuration(400).start();
        nextButtonLayout.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out));
        nextButtonLayout.setVisibility(View.GONE);
    }

    @Override
    public List<CostCentre> getFilterResults(CharSequence constraint) {
        // Returns only after the blocking requestCostCentres call finishes, so the adapter
        // receives the flattened, level-tagged list.
        return this.requestCostCentres(constraint.toString());
    }

    ////////////////////////////////////// METHODS ///////////////////////////////////////

    private void setupCalendar() {
        this.calendarView = (CalendarView) this.rootView.findViewById(R.id.booking_calendar_view);
        this.calendarView.setOnDateChangeListener(new CalendarView.OnDateChangeListener() {
            @Override
            public void onSelectedDayChange(CalendarView calendarView, int year, int month, int dayOfMonth) {

            }

            @Override
            public void onSelectedDayLong(Long timeInMillis) {
                // For flight searches, choosing today moves the leave slider to the current hour
                // and minute and records that time as a floor. For example, at 13:45 todaysTime
                // becomes 13:45 and the slider jumps there.
                if (!BookTripFragmentStep2.this.searchTypes.equals(SearchTypes.HotelOnly)) {
                    DateTime selected = new DateTime(BookTripFragmentStep2.this.calendarView.getSelectedDates().get(0));
                    DateTime now = DateTime.now();
                    if (now.year().get() == selected.year().get()
                            && (selected.dayOfYear().get() == now.dayOfYear().get())) {
                        BookTripFragmentStep2.this.todaysTime = new Time();
                        BookTripFragmentStep2.this.todaysTime.hours = now.getHourOfDay();
                        BookTripFragmentStep2.this.todaysTime.minutes = now.getMinuteOfHour();
                        BookTripFragmentStep2.this.bookingLeaveTime.setTime(todaysTime.getTime());
                    } else {
                        // The sliders are reset to the policy defaults only on the change away
                        // from today. Moving between two later days leaves the user's adjusted
                        // times alone.
                        if (BookTripFragmentStep2.this.todaysTime != null) {
                            BookTripFragmentStep2.this.todaysTime = null;
                            BookTripFragmentStep2.this.bookingLeaveTime.setTime(BookTripFragmentStep2.this.leaveTime);
                            BookTripFragmentStep2.this.bookingReturnTime.setTime(BookTripFragmentStep2.this.returnTime);
                        }
                    }
                }
                // The hotel option depends on how many dates are selected, so it is re-evaluated
                // on every date change, including hotel-only changes.
                BookTripFragmentStep2.this.updateHotelOption((Policy) BookTripFragmentStep2.this.bookingPolicy.getData());
            }

            @Override
            public void onError(int code) {
                String message = "";
                // Code -1 means the range is longer than the cost centre's maximumNightsHotelStay,
                // and the limit is put into the message. Any other code shows a dialog with an
                // empty message.
                if (code == -1) {
                    CostCentre costCentre = (CostCentre) BookTripFragmentStep2.this.bookingCostCentre.getData();
                    message = BookTripFragmentStep2.this.getString(R.string.error_out_of_hotel_policy,
                            costCentre.maximumNightsHotelStay);
                }

                UtilsApp.buildAlertDialog(BookTripFragmentStep2.this.getActivity(), "", message)
                        .setCancelable(false)
                        .setNegativeButton(R.string.alert_close, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        }).show();
            }
        });
        if (this.searchTypes.equals(SearchTypes.HotelOnly)) {
            this.calendarView.setTooltipText(this.getString(R.string.calendar_view_checkout_tooltip));
        } else {
            this.calendarView.setTooltipText(this.getString(R.string.calendar_view_reset_tooltip));
        }
    }

    private void setupTimeSliders() {
        this.bookingLeaveTime = (TimeSliderView) this.rootView.findViewById(R.id.booking_leave_time);
        // Starts from leaveTime, which the default policy may already have set during
        // setupCostCentreAndPolicy.
        this.bookingLeaveTime.setTime(this.leaveTime);
        this.bookingLeaveTime.setOnTimeSliderChangeListener(new TimeSliderView.OnTimeSliderChangeListener() {
            @Override
            public void onTimeSliderChanged(Long time) {
                //Note: For today time changed
                if (todaysTime != null) {
                    // If the slider is dragged to a time before the recorded current time, it
                    // snaps back to that time.
                    if (todaysTime.getTime() > time) {
                        bookingLeaveTime.setTime(todaysTime.getTime());
                    }
                }

                // On a same-day return flight, moving the departure pushes the return forward to
                // keep a two-hour gap. For example, a departure moved to 16:30 with a 17:00 return
                // moves the return to 18:30.
                if (calendarView.getSelectedDates().size() == 1 && searchTypes.equals(SearchTypes.ReturnFlight)) {
                    if (bookingReturnTime.getTime() - time < DEFAULT_RETURNING_MIN_TIME)
                        bookingReturnTime.setTime(time + DEFAULT_RETURNING_MIN_TIME);
                }
            }
        });

        this.bookingReturnTime = (TimeSliderView) this.rootView.findViewById(R.id.booking_return_time);
        this.bookingReturnTime.setTime(this.returnTime);
        this.bookingReturnTime.setOnTimeSliderChangeListener(new TimeSliderView.OnTimeSliderChangeListener() {
            @Override
            public void onTimeSliderChanged(Long time) {
                // The same two-hour gap is enforced from the return slider. For example, with a
                // 9:00 departure, dragging the return to 10:00 snaps it to 11:00.
                if (calendarView.getSelectedDates().size() == 1 && searchTypes.equals(SearchTypes.ReturnFlight)) {
                    Long departTime = bookingLeaveTime.getTime();
                    if (time - departTime < DEFAULT_RETURNING_MIN_TIME)
                        bookingReturnTime.setTime(departTime + DEFAULT_RETURNING_MIN_TIME);
                }
            }
        });

        // The search type sets the calendar mode and which sliders are visible. Hotel-only hides
        // both sliders, but their check-in and check-out offsets still feed getDepartingTime and
        // getReturningTime. Types not listed here keep the layout's defaults.
        if (this.searchTypes.equals(SearchTypes.HotelOnly)) {
            this.calendarView.setSelectionMode(CalendarSelectionMode.Range);
            this.bookingLeaveTime.setTime(DEFAULT_CHECK_IN_TIME);
            this.bookingLeaveTime.setVisibility(View.GONE);
            this.bookingReturnTime.setTime(DEFAULT_CHECK_OUT_TIME);
            this.bookingReturnTime.setVisibility(View.GONE);
        } else if (this.searchTypes.equals(SearchTypes.ReturnFlight)) {
            this.calendarView.setSelectionMode(CalendarSelectionMode.Range);
            this.bookingLeaveTime.setVisibility(View.VISIBLE);
            this.bookingReturnTime.setVisibility(View.VISIBLE);
        } else if (this.searchTypes.equals(SearchTypes.OneWayFlight)) {
            this.calendarView.setSelectionMode(CalendarSelectionMode.Single);
            this.bookingLeaveTime.setVisibility(View.VISIBLE);
            this.bookingReturnTime.setVisibility(View.GONE);
        }
    }

    /**
     * Decides the starting cost centre and whether its field is shown, then applies that choice
     * through updateCostCentreAndPolicy.
     */
    private void setupCostCentreAndPolicy() {
        this.bookingHotelOption = (BookTripFieldView) this.rootView.findViewById(R.id.booking_hotel_option);
        this.bookingHotelOption.setOnClickListener(this);

        this.bookingCostCentre = (BookTripFieldView) this.rootView.findViewById(R.id.booking_cost_centre);
        this.bookingCostCentre.setTitle(AppApplication.getCostCentreLabel(getActivity()));
        this.bookingCostCentre.setOnClickListener(this);

        this.bookingPolicy = (BookTripFieldView) this.rootView.findViewById(R.id.booking_policy);
        this.bookingPolicy.setOnClickListener(this);

        this.suggestionListView = (SuggestionListView) this.rootView.findViewById(R.id.suggestion_listview);

        boolean showCostCentres;
        CostCentre costCentre;
        if (this.defaultCostCentre != null) {
            // A default cost centre from bookingParameter always wins, and the field stays visible
            // whenever any alternative list exists.
            costCentre = defaultCostCentre;
            showCostCentres = this.suggestionsCostCentres != null && this.suggestionsCostCentres.size() > 0;

        } else {
            costCentre = null;

            if (this.suggestionsCostCentres != null && this.suggestionsCostCentres.size() > 0) {
                // With no default, a single centre is picked automatically. With several, the
                // first one flagged isDefault is used, and if none is flagged the choice stays
                // null. For example, three centres with the second flagged select the second.
                if (this.suggestionsCostCentres.size() == 1) {
                    costCentre = this.suggestionsCostCentres.get(0);
                } else {
                    for (CostCentre cc : suggestionsCostCentres) {
                        if (cc.isDefault) {
                            costCentre = cc;
                            break;
                        }
                    }
                }
            }

            // Without a default, the field is shown only when there is a real choice, meaning more
            // than one centre.
            showCostCentres = this.suggestionsCostCentres != null && this.suggestionsCostCentres.size() > 1;
        }

        this.updateCostCentreAndPolicy(costCentre);
        this.bookingCostCentre.setVisibility(showCostCentres ? View.VISIBLE : View.GONE);
    }

    /**
     * When the scroll-up animation ends, the form fades out and the suggestion list takes its
     * place with input focus. The listener that closes the list is registered at this point.
     */
    private Animator.AnimatorListener suggestionAnimListener(final View view) {
        return new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                Animation fadeout = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out);
                fadeout.setAnimationListener(BookTripFragmentStep2.this.fadeoutAnimListener());
                contentLayout.startAnimation(fadeout);
                contentLayout.setVisibility(View.GONE);
                suggestionListView.setVisibility(View.VISIBLE);
                suggestionListView.requestInputFocus();
                getFragmentManager().addOnBackStackChangedListener(BookTripFragmentStep2.this.tripFieldBackstackListener());
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        };
    }

    private Animation.AnimationListener fadeoutAnimListener() {
        return new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        };
    }

    private FragmentManager.OnBackStackChangedListener tripFieldBackstackListener() {
        return new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                // The listener removes itself on its first call, so each time the overlay opens it
                // handles exactly one back-stack change.
                getFragmentManager().removeOnBackStackChangedListener(this);
                contentLayout.setVisibility(View.VISIBLE);
                suggestionListView.hideKeyboard();
                suggestionListView.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out));
                // Clears the item handler so a cost-centre or policy callback from this opening
                // cannot fire after the list is closed.
                suggestionListView.setOnItemClickListener(null);
                suggestionListView.setVisibility(View.GONE);

                nextButtonLayout.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));
                nextButtonLayout.setVisibility(View.VISIBLE);

                ObjectAnimator scrollAnim = ObjectAnimator.ofInt(contentLayout,
                        "scrollY", (Integer) contentLayout.getTag());
                scrollAnim.addListener(BookTripFragmentStep2.this.resetAnimListener());
                scrollAnim.setDuration(400).start();
            }
        };
    }

    private Animator.AnimatorListener resetAnimListener() {
        return new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {

            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        };
    }

    /**
     * Takes the cost centre's default policy and its policy list. If that policy has default times
     * they are used, otherwise the constants. With no policy, the previous leaveTime and
     * returnTime are kept. The new times are not pushed to the sliders here.
     */
    private void updateCostCentreAndPolicy(CostCentre costCentre) {
        Policy policy = null;
        if (costCentre != null) {
            policy = costCentre.findDefaultPolicy();
            this.suggestionsPolicies = costCentre.policies;
        } else {
            this.suggestionsPolicies = null;
        }

        if (policy != null) {
            if (policy.defaultDepartTime != null) {
                this.leaveTime = policy.defaultDepartTime.getTime();
            } else {
                this.leaveTime = DEFAULT_DEPARTURE_TIME;
            }

            if (policy.defaultReturnTime != null) {
                this.returnTime = policy.defaultReturnTime.getTime();
            } else {
                this.returnTime = DEFAULT_RETURNING_TIME;
            }
        }

        if (this.searchTypes.equals(SearchTypes.HotelOnly) && this.calendarView != null) {
            // For hotel-only searches, limits the calendar range to the centre's maximum stay,
            // passing 0 when there is no centre or no limit.
            this.calendarView.setMaxSelectDates(costCentre == null || costCentre.maximumNightsHotelStay == null ? 0
                    : costCentre.maximumNightsHotelStay);
        }

        // The null checks cover calls made before the matching field views have been looked up.
        if (this.bookingCostCentre != null) {
            this.bookingCostCentre.setData(costCentre);
        }

        if (this.bookingPolicy != null) {
            this.bookingPolicy.setData(policy);
            // The policy picker is shown only when there is more than one policy to choose from.
            // Otherwise the default is applied without showing the field.
            if (this.suggestionsPolicies != null && this.suggestionsPolicies.size() > 1) {
                this.bookingPolicy.setVisibility(View.VISIBLE);
            } else {
                this.bookingPolicy.setVisibility(View.GONE);
            }
        }

        this.updateHotelOption(policy);
    }

    private void updateHotelOption(Policy policy) {
        // The option is always shown for hotel-only. For a return flight it is shown only when the
        // policy allows hotels and more than one date is selected. One-way flights never show it.
        boolean showHotel = this.searchTypes.equals(SearchTypes.HotelOnly);
        String hotelTitle;
        String hotelText;
        if (!showHotel) {
            showHotel = policy != null && policy.hotel && this.searchTypes.equals(SearchTypes.ReturnFlight) && this.calendarView.getSelectedDates().size() > 1;
        }

        HotelSearchCriteria hotelSearchCriteria = null;
        if (policy != null && policy.hotelSearchCriteria != null) {
            hotelSearchCriteria = policy.hotelSearchCriteria.getSearchCriteria();
        }

        // A saved search criterion on the policy supplies the text, and its mode picks the title.
        // Location, Address and Office all show the radius title.
        if (hotelSearchCriteria != null && hotelSearchCriteria.getCriteriaItem() != null) {
            hotelText = hotelSearchCriteria.getCriteriaItem().name;

            if (HotelSearchMode.Location.equals(hotelSearchCriteria.searchMode)) {
                hotelTitle = getString(R.string.book_trip_hotel_within, hotelSearchCriteria.searchRadius.intValue());
            } else if (HotelSearchMode.Address.equals(hotelSearchCriteria.searchMode)) {
                hotelTitle = getString(R.string.book_trip_hotel_within, hotelSearchCriteria.searchRadius.intValue());
            } else if (HotelSearchMode.HotelName.equals(hotelSearchCriteria.searchMode)) {
                hotelTitle = getString(R.string.book_trip_hotel_search_for);
            } else if (HotelSearchMode.HotelStayed.equals(hotelSearchCriteria.searchMode)) {
                hotelTitle = getString(R.string.book_trip_hotel_search_for_stayed);
            } else if (HotelSearchMode.Office.equals(hotelSearchCriteria.searchMode)) {
                hotelTitle = getString(R.string.book_trip_hotel_within, hotelSearchCriteria.searchRadius.intValue());
            } else {
                hotelTitle = "";
            }

        } else {
            // With no saved criterion, the title uses the policy's default radius, or 2 when there
            // is no policy. The text is the destination name and city type code joined by " - ".
            String destinationName = this.bookingParameter.getDestinationName();
            String cityTypeCode = this.bookingParameter.getDestination().getCityTypeCode();
            int radius = policy == null ? 2 : (int) policy.defaultHotelSearchRadius;
            hotelTitle = getString(R.string.book_trip_hotel_within, radius);
            hotelText = destinationName + " - " + cityTypeCode;

        }

        this.bookingHotelOption.setTitle(hotelTitle);
        this.bookingHotelOption.setText(hotelText);
        this.bookingHotelOption.setVisibility(showHotel ? View.VISIBLE : View.GONE);
    }

    /**
     * Upgrades a return flight to ReturnFlightWithHotel when more than one date is selected and
     * the policy allows hotels. For example, three dates with policy.hotel true give
     * ReturnFlightWithHotel, while one date stays ReturnFlight.
     */
    private SearchTypes getSearchTypes(Policy policy) {
        SearchTypes searchTypes = this.searchTypes;
        int numberOfDaysSelected = this.calendarView.getSelectedDates().size();
        if (numberOfDaysSelected > 1 &&
                searchTypes.equals(SearchTypes.ReturnFlight) &&
                policy != null && policy.hotel) {
            searchTypes = SearchTypes.ReturnFlightWithHotel;
        }
        return searchTypes;
    }

    /**
     * Counts nights as one less than the number of selected dates. For example, 4 dates give 3
     * nights, and an empty selection gives 0.
     */
    private int getNumberOfNights() {
        List<Long> dateList = this.calendarView.getSelectedDates();
        return UtilsApp.isListEmpty(dateList) ? 0 : dateList.size() - 1;
    }

    private Long getCheckInDate() {
        List<Long> dateList = this.calendarView.getSelectedDates();
        return UtilsApp.isListEmpty(dateList) ? 0 : dateList.get(0);
    }

    private Long getCheckOutDate() {
        List<Long> dateList = this.calendarView.getSelectedDates();
        return UtilsApp.isListEmpty(dateList) ? 0 : dateList.get(dateList.size() - 1);
    }

    /**
     * Adds the slider's offset to the first selected date's millisecond value. With the default
     * slider that adds 28,800,000 ms.
     */
    private Long getDepartingTime() {
        return this.getCheckInDate() + this.bookingLeaveTime.getTime();
    }

    private Long getReturningTime() {
        return this.getCheckOutDate() + this.bookingReturnTime.getTime();
    }

    /**
     * Returns null unless there is a policy and the screen's own type is one-way or return. It
     * checks this.searchTypes, not the upgraded type, so a return flight with a hotel still gets
     * both legs. The return leg swaps the two airports.
     */
    private List<FlightCriteria> makeFlightCriterias(City departure, City destination,
                                                     Long departingTime, Long returningTime, Policy policy) {
        List<FlightCriteria> flightCriterias = null;
        if (policy != null && (this.searchTypes.equals(SearchTypes.OneWayFlight) || this.searchTypes.equals(SearchTypes.ReturnFlight))) {
            flightCriterias = new ArrayList();
            FlightCriteria flightCriteria = new FlightCriteria();
            flightCriteria.departureDateTime = UtilsApp.dtfZZ.print(departingTime);
            flightCriteria.departureAirport = departure.code;
            flightCriteria.destinationAirport = destination.code;
            flightCriteria.waitListed = false;
            flightCriterias.add(flightCriteria);

            if (this.searchTypes.equals(SearchTypes.ReturnFlight)) {
                FlightCriteria returnFlightCriteria = new FlightCriteria();
                returnFlightCriteria.departureDateTime = UtilsApp.dtfZZ.print(returningTime);
                returnFlightCriteria.departureAirport = destination.code;
                returnFlightCriteria.destinationAirport = departure.code;
                returnFlightCriteria.waitListed = false;
                flightCriterias.add(returnFlightCriteria);
            }
        }
        return flightCriterias;
    }

    /**
     * The description template is chosen from the effective search type that postItinerary passes
     * in. Anything that is not a return or hotel-only search uses the one-way text.
     */
    private String makeSearchDescription(City departure, City destination, SearchTypes searchTypes,
                                         long depatureTime, long returningTime, int numberOfNights) {

        String searchMessage;
        if (searchTypes.equals(SearchTypes.ReturnFlight)) {
            searchMessage = getString(R.string.book_trip_searching_desc_for_return,
                    departure.getName(),
                    destination.getName(),
                    UtilsApp.dtfDateSimple.print(depatureTime),
                    UtilsApp.dtfDateSimple.print(returningTime));
        } else if (searchTypes.equals(SearchTypes.ReturnFlightWithHotel)) {
            searchMessage = getString(R.string.book_trip_searching_desc_for_return_with_hotel,
                    departure.getName(),
                    destination.getName(),
                    UtilsApp.dtfDateSimple.print(depatureTime),
                    UtilsApp.dtfDateSimple.print(returningTime),
                    String.valueOf(numberOfNights));
        } else if (searchTypes.equals(SearchTypes.HotelOnly)) {
            searchMessage = getString(R.string.book_trip_searching_desc_for_hotel,
                    destination.getName(),
                    String.valueOf(numberOfNights),
                    UtilsApp.dtfDateSimple.print(depatureTime),
                    UtilsApp.dtfDateSimple.print(returningTime));
        } else {
            searchMessage = getString(R.string.book_trip_searching_desc_for_oneway,
                    departure.getName(),
                    destination.getName(),
                    UtilsApp.dtfDateSimple.print(depatureTime));
        }

        return searchMessage;
    }

    private HotelCriteria makeHotelCriteria(City hotelCity, int numberOfNights,
                                            Long checkinDate, Long checkoutDate,
                                            Policy policy, Integer maximumNightsHotelStay) {

        HotelCriteria hotelCriteria = null;
        // A hotel is requested only when the policy allows hotels, there is at least one night,
        // the stay fits the limit and the search is hotel-only or return. For example, a 5-night
        // limit and 6 selected nights give null, so no hotel is searched.
        if (policy != null && policy.hotel && numberOfNights > 0 &&
                (maximumNightsHotelStay == null || numberOfNights <= maximumNightsHotelStay) &&
                (this.searchTypes.equals(SearchTypes.HotelOnly) || this.searchTypes.equals(SearchTypes.ReturnFlight))) {

            hotelCriteria = new HotelCriteria();
            hotelCriteria.checkinDate = UtilsApp.dtfZZ.print(checkinDate);
            hotelCriteria.checkoutDate = UtilsApp.dtfZZ.print(checkoutDate);
            hotelCriteria.cityCode = hotelCity.code;

            HotelSearchCriteria hotelSearchCriteria = null;
            if (policy != null && policy.hotelSearchCriteria != null) {
                hotelSearchCriteria = policy.hotelSearchCriteria.getSearchCriteria();
            }

            // A saved criterion is copied field by field. Otherwise the hotel is searched by city
            // code, using the policy's default radius and no geocode, hotel id or city type code.
            if (hotelSearchCriteria != null && hotelSearchCriteria.getCriteriaItem() != null) {
                HotelSearchCriteriaItem criteriaItem = hotelSearchCriteria.getCriteriaItem();
                HotelCriteriaTypes criteriaTypes = hotelSearchCriteria.hotelCriteriaTypes;
                int radius = hotelSearchCriteria.searchRadius.intValue();
                hotelCriteria.hotelCriteriaType = criteriaTypes;
                hotelCriteria.radius = radius;
                hotelCriteria.geocode = criteriaItem.geocode;
                hotelCriteria.hotelId = criteriaItem.hotelId;
                hotelCriteria.cityTypeCode = criteriaItem.cityTypeCode;
            } else {
                hotelCriteria.hotelCriteriaType = HotelCriteriaTypes.CityCode;
                hotelCriteria.radius = (int) policy.defaultHotelSearchRadius;
                hotelCriteria.geocode = null;
                hotelCriteria.hotelId = null;
                hotelCriteria.cityTypeCode = null;
            }
        }

        return hotelCriteria;
    }

    /**
     * Opens the hotel search once the policy has criteria. If it has none, the criteria are
     * fetched first, and the listener calls this method again, which then takes the middle branch.
     */
    private void viewHotelSearch(Policy policy) {
        CostCentre costCentre = (CostCentre) this.bookingCostCentre.getData();
        if (policy == null) {
            Toast.makeText(getActivity(), this.getString(R.string.book_trip_alert_select_policy), Toast.LENGTH_SHORT).show();

        } else if (policy.hotelSearchCriteria != null) {
            Fragment fragment = HotelSearchFragment.newInstance(costCentre, policy, true);
            replaceFragment(fragment, null, true, true);

        } else {
            String cityCode = this.bookingParameter.getDestination().code;
            this.getHotelSearchCriteria(cityCode, costCentre.id, policy);
        }
    }

    private void getHotelSearchCriteria(String cityCode, int selectedCostCentreId,
                                        final Policy policy) {
        showProgress(true);

        final Boolean flag = true;

        GetHotelSearchCriteriaListener mRequestListener = new GetHotelSearchCriteriaListener(policy);
        // Observable.just(true).flatMap builds the API call inside the stream. mySchedulers
        // applies the threading, and the subscription is handed to addDisposable.
        addDisposable(Observable.just(flag)
                .flatMap(aBoolean -> ApiClient.getApiService().getHotelSearchCriteria(cityCode, policy.id, selectedCostCentreId))
                .compose(ApiClient.mySchedulers())
                .subscribe(expenseResponse -> {
                    mRequestListener.onRequestSuccess(expenseResponse);
                }, error -> {
                    mRequestListener.onRequestFailure(error);
                })
        );
    }

    /**
     * Starts the search chain: post the itinerary, poll its status, fetch the shortlist, then move
     * to step 3. Each step runs from the previous step's success callback.
     */
    private void postItinerary() {

        ///// for GA
        analyticsSearchReqObj = new AnalyticsReqObj();

        // Records the activity id and start time here. trackGASearchResults later uses them to
        // measure how long the whole search took.
        analyticsSearchReqObj.activityId = UUID.randomUUID().toString();
        analyticsSearchReqObj.startDateTimeUtc = UtilsApp.dtfZZ.print(new DateTime());

        List<Long> dateList = this.calendarView.getSelectedDates();
        // The list is known to be non-empty because onClick only calls this after the date check
        // has passed.
        long departingTime = dateList.get(0);
        long returningTime = dateList.get(dateList.size() - 1);
        CostCentre costCentre = (CostCentre) this.bookingCostCentre.getData();
        Policy policy = (Policy) this.bookingPolicy.getData();

        SearchTypes searchTypes = this.getSearchTypes(policy);
        int numberOfNights = dateList.size() - 1;

        String searchMessage = this.makeSearchDescription(this.bookingParameter.getDeparture(),
                this.bookingParameter.getDestination(), searchTypes,
                departingTime, returningTime, numberOfNights);

        // Closes any indicator still open, for example when "search again" is chosen after an
        // expired booking, before a new one is created.
        removeIndicator();
        indicatorDialog = new BookingIndicatorDialog(getActivity());
        if (searchTypes.equals(SearchTypes.HotelOnly)) {
            indicatorDialog.setIndicatorStyle(IndicatorStyle.STYLE_5_BALL_PULSE);
            indicatorDialog.setDescription(R.string.indicator_search_label);
        } else {
            indicatorDialog.setIndicatorStyle(IndicatorStyle.STYLE_FLIGHT_SPIN);
            indicatorDialog.setDescription(null);
        }
        // The indicator can be cancelled. The status poll checks isShowing before each new
        // request, so closing the dialog stops the polling.
        indicatorDialog.setCancelable(true);
        indicatorDialog.setMessage(searchMessage);
        indicatorDialog.setParamsGA(analyticsSearchReqObj);

        indicatorDialog.setVisibility(View.VISIBLE);
        indicatorDialog.show();

        ItineraryPostReqObj reqObj = new ItineraryPostReqObj();
        reqObj.costCentreId = costCentre.id;
        reqObj.policyId = policy.id;

        reqObj.flightCriteria = this.makeFlightCriterias(this.bookingParameter.getDeparture(),
                this.bookingParameter.getDestination(), this.getDepartingTime(),
                this.getReturningTime(), policy);

        reqObj.hotelCriteria = this.makeHotelCriteria(this.bookingParameter.getDestination(),
                this.getNumberOfNights(), this.getCheckInDate(), this.getCheckOutDate(), policy,
                costCentre.maximumNightsHotelStay);
        PostItineraryRequestListener listener = new PostItineraryRequestListener();

        final Boolean flag = true;

        addDisposable(Observable.just(flag)
                .flatMap(aBoolean -> ApiClient.getApiService().postItineraries(analyticsSearchReqObj.activityId, reqObj))
                .compose(ApiClient.mySchedulers())
                .subscribe(expenseResponse -> {
                    listener.onRequestSuccess(expenseResponse);
                }, error -> {
                    listener.onRequestFailure(error);
                })
        );
    }

    /**
     * The activityId from the current search is sent with the request, linking the status check to
     * the itinerary post.
     */
    private void requestSearchStatus(int itineraryId) {

        GetItinerarySearchStatusListener listener = new GetItinerarySearchStatusListener(itineraryId);

        final Boolean flag = true;

        addDisposable(Observable.just(flag)
                .flatMap(aBoolean -> ApiClient.getApiService().getItinerarySegmentSearchStatus(analyticsSearchReqObj.activityId, itineraryId))
                .compose(ApiClient.mySchedulers())
                .subscribe(expenseResponse -> {
                    listener.onRequestSuccess(expenseResponse);
                }, error -> {
                    listener.onRequestFailure(error);
                })
        );
    }

    /**
     * The status listener always calls this with forLowestPriceInSegment set to true.
     */
    private void requestShortList(int itineraryId, boolean forLowestPriceInSegment) {
        GetItineraryShortListedListener listener = new GetItineraryShortListedListener();

        final Boolean flag = true;

        addDisposable(Observable.just(flag)
                .flatMap(aBoolean -> ApiClient.getApiService().getItinerarySegment(analyticsSearchReqObj.activityId, itineraryId, forLowestPriceInSegment))
                .compose(ApiClient.mySchedulers())
                .subscribe(expenseResponse -> {
                    listener.onRequestSuccess(expenseResponse);
                }, error -> {
                    listener.onRequestFailure(error);
                })
        );
    }

    private void removeIndicator() {
        if (indicatorDialog != null)
            indicatorDialog.dismiss();
    }

    private void trackGASearchResults(int itineraryId) {
        // The duration is whole seconds. For example, 7,500 ms between start and end gives 7
        // because of integer division. The analytics post ignores both success and errors.
        analyticsSearchReqObj.endDateTimeUtc = UtilsApp.dtfZZ.print(new DateTime());

        analyticsSearchReqObj.activityName = "Mobile Itinerary Search";
        analyticsSearchReqObj.activityCode = "MobileItinerarySearch";
        analyticsSearchReqObj.metadata.put("itineraryId", itineraryId + "");

        DateTime utcStartTime = new DateTime(analyticsSearchReqObj.startDateTimeUtc);
        int diffMillis = (int) (new DateTime(analyticsSearchReqObj.endDateTimeUtc).getMillis() - utcStartTime.getMillis());
        int diffSec = diffMillis / 1000;

        UtilsApp.trackGAEvent("Mobile_Booking", "Search_Completed", analyticsSearchReqObj.activityId, diffSec);

        //send post analytics
        final Boolean flag = true;

        addDisposable(Observable.just(flag)
                .flatMap(aBoolean -> ApiClient.getApiService().postAnalytics(analyticsSearchReqObj))
                .compose(ApiClient.mySchedulers())
                .subscribe(expenseResponse -> {
                }, error -> {
                })
        );
    }

    /**
     * On success the fetched policies are stored on the cost centre, even when the result is null.
     * updateCostCentreAndPolicy then runs again so the default policy, times and picker visibility
     * follow. An empty result also opens the no-policies alert.
     */
    private void requestPolicies(final CostCentre costCentre) {
        this.showProgress(true);

        final Boolean flag = true;

        GeneralRequestListener<Policies> listener = new GeneralRequestListener<Policies>() {

            @Override
            public void onRequestSuccess(Policies object) {
                List<Policy> policies = null;
                if (object != null) {
                    policies = object.policies;
                }
                costCentre.setPolicies(policies);
                BookTripFragmentStep2.this.updateCostCentreAndPolicy(costCentre);
                BookTripFragmentStep2.this.showProgress(false);
                if (object == null || object.policies == null || object.policies.size() == 0) {
                    this.showNoPolicies();
                }
            }

            @Override
            public void onRequestFailure(Throwable throwable) {
                BookTripFragmentStep2.this.showProgress(false);
                UtilsApp.processErrorResponse(getActivity(), throwable, true, null);
                Log.e(TAG, " onRequestFailure");
            }

            private void showNoPolicies() {
                UtilsApp.buildAlertDialog(getActivity(), R.string.alert_error, R.string.error_no_policies)
                        .setCancelable(false)
                        .setNegativeButton(R.string.alert_close, new CancelDialogClickListener())
                        .setPositiveButton(R.string.alert_call_travel_expert, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // The call uses an empty number when the profile or its travel
                                // manager is missing.
                                String phone = "";
                                if (AppApplication.getProfile() != null && AppApplication.getProfile().travelManager != null) {
                                    phone = AppApplication.getProfile().travelManager.phone;
                                }
                                UtilsApp.makePhoneCall(getActivity(), phone);
                            }
                        })
                        .show();
            }

        };

        addDisposable(Observable.just(flag)
                .flatMap(aBoolean -> ApiClient.getApiService().getPolicies(this.bookingParameter.getSearchTypes(),
                        this.bookingParameter.getDeparture().code, this.bookingParameter.getDestination().code,
                        costCentre.id))
                .compose(ApiClient.mySchedulers())
                .subscribe(policies -> {
                    listener.onRequestSuccess(policies);
                }, error -> {
                    listener.onRequestFailure(error);
                })
        );
    }

    /**
     * Makes the asynchronous cost-centre search look synchronous. The semaphore's only permit is
     * taken first, the second acquire waits until the success or failure callback releases it, and
     * the permit is then given back. The method returns the list filled by the callback.
     */
    private List<CostCentre> requestCostCentres(String keySearch) {
        final List<CostCentre> costCentres = new ArrayList<>();
        // set up the Semaphore and take its only permit up front
        Semaphore costCentresSemaphore = new Semaphore(1);
        try {
            costCentresSemaphore.acquire();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        GeneralRequestListener<CostCentres> listener = new GeneralRequestListener<CostCentres>() {

            @Override
            public void onRequestSuccess(CostCentres object) {
                if (object != null && object.costCentres != null) {
                    costCentres.addAll(this.getCostCentres(object.costCentres, null, 0));
                }
                costCentresSemaphore.release();
            }

            @Override
            public void onRequestFailure(Throwable throwable) {
                UtilsApp.processErrorResponse(getActivity(), throwable, true, null);
                Log.e(TAG, "requestCostCentres is failure");
                // release the Semaphore to allow the main worker to continue
                costCentresSemaphore.release();
            }

            // Flattens the server's list into tree order, depth first, and sets each entry's
            // level. Roots have no parentId, and children match their parent's id. For example,
            // A(id 1), B(parent 1) and C(parent 2) come out as A at level 0, B at level 1 and C at
            // level 2. Entries whose parent is not in the list are left out.
            private List<CostCentre> getCostCentres(List<CostCentre> results, CostCentre parentCostCentres, int level) {
                List<CostCentre> returnList = new ArrayList();
                for (CostCentre costcentre : results) {
                    if ((parentCostCentres == null && costcentre.parentId == null) || (parentCostCentres != null && costcentre.parentId != null && costcentre.parentId.intValue() == parentCostCentres.id)) {
                        costcentre.level = level;
                        returnList.add(costcentre);
                        List<CostCentre> childCostCentres = this.getCostCentres(results, costcentre, level + 1);
                        if (childCostCentres.size() > 0)
                            returnList.addAll(childCostCentres);
                    }
                }
                return returnList;
            }
        };

        final Boolean flag = true;

        addDisposable(Observable.just(flag)
                .flatMap(aBoolean -> ApiClient.getApiService().getCostCentres(this.bookingParameter.getSearchTypes(),
                        this.bookingParameter.getDeparture().code, this.bookingParameter.getDestination().code,
                        keySearch))
                .compose(ApiClient.mySchedulers())
                .subscribe(costCentre -> {
                    listener.onRequestSuccess(costCentre);
                }, error -> {
                    listener.onRequestFailure(error);
                })
        );
        // wait here until the Semaphore is released by filling in the costCentres list asynchronously
        try {
            costCentresSemaphore.acquire();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        costCentresSemaphore.release();

        return costCentres;
    }

    private class PostItineraryRequestListener {

        public void onRequestSuccess(final ItineraryPostResponse object) {
            // Starts polling the status of the itinerary that was just created.
            requestSearchStatus(object.itineraryId);
        }

        public void onRequestFailure(Throwable throwable) {
            removeIndicator();
            UtilsApp.processErrorResponse(getActivity(), throwable, true, null);
            Log.e(TAG, " onRequestFailure");
        }
    }

    ///if ItinerarySearchStatus is complete, it will go to next
    private class GetItinerarySearchStatusListener {
        int itineraryId;

        public GetItinerarySearchStatusListener(int id) {
            itineraryId = id;
        }

        public void onRequestSuccess(final ItinerarySearchStatusResponse statusRes) {

            // While the search is in progress, the status is asked for again after 3000 ms, as
            // long as the indicator is still showing. Completion moves on to the shortlist, and
            // failure closes the indicator with a toast. Any other status does nothing.
            if (statusRes.status == GetItinerarySearchStatusRequest.ItinerarySearchStatus.SearchInProgress) {
                //Request Status again

                Handler handler = new Handler();
                Runnable runnable = new Runnable() {

                    @Override
                    public void run() {
                        if (indicatorDialog.isShowing()) {
                            requestSearchStatus(itineraryId);
                        }
                    }
                };
                handler.postDelayed(runnable, 3000);

            } else if (statusRes.status == GetItinerarySearchStatusRequest.ItinerarySearchStatus.SearchCompleted) {

                //Request for shortlisted
                requestShortList(itineraryId, true);
            } else if (statusRes.status == GetItinerarySearchStatusRequest.ItinerarySearchStatus.SearchFailed) {
                removeIndicator();
                Toast.makeText(getActivity(), R.string.book_trip_problem_searching, Toast.LENGTH_SHORT).show();
            }
        }

        public void onRequestFailure(Throwable retrofitError) {

            removeIndicator();
            ErrorHandler errorHandler = new ErrorHandler() {

                @Override
                public boolean onError(final String errorMessage, ErrorResponse errorResponse) {

                    // An expired booking gets its own dialog, using the friendly message when
                    // there is one, and offers to run the whole search again. Returning true marks
                    // the error as handled, while false leaves it to processErrorResponse's own
                    // handling.
                    if (QBErrorTypes.BookingExpired.toString().equalsIgnoreCase(errorResponse.code)) {
                        String msg = UtilsText.isEmpty(errorResponse.friendlyMessage) ? errorResponse.message
                                : errorResponse.friendlyMessage;
                        UtilsApp.buildAlertDialog(getActivity(), getString(R.string.alert_error), msg)
                                .setNegativeButton(R.string.alert_close, new CancelDialogClickListener())
                                .setPositiveButton(R.string.book_trip_search_again, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        postItinerary();
                                    }
                                })
                                .show();
                        return true;
                    }
                    return false;
                }
            };
            UtilsApp.processErrorResponse(getActivity(), retrofitError, true, errorHandler);
            Log.e(TAG, " onRequestFailure");
        }
    }


    private class GetItineraryShortListedListener {


        /**
         * Before handing off to step 3, every flight gets the response's force-select flag, and
         * every hotel gets the destination, the dates and the night count chosen on this screen.
         */
        public void onRequestSuccess(final ItinerarySegmentsResponse segResponse) {
            trackGASearchResults(segResponse.itineraryId);
            int numberOfNights = getNumberOfNights();
            Long checkIn = getCheckInDate();
            Long checkOut = getCheckOutDate();
            CostCentre costCentre = (CostCentre) bookingCostCentre.getData();
            Policy policy = (Policy) bookingPolicy.getData();

            for (int i = 0; i < segResponse.segments.size(); i++) {

                if (segResponse.segments.get(i).segmentType == SegmentTypes.Air) {
                    for (QBItemFlight qbItemFlight : ((QBSegmentAir) segResponse.segments.get(i)).flights) {
                        qbItemFlight.forceTravellerToSelectAirfare = segResponse.forceTravellerToSelectAirfare;
                    }
                } else if (segResponse.segments.get(i).segmentType == SegmentTypes.Hotel) {
                    for (QBItemHotel qbItemHotel : ((QBSegmentHotel) segResponse.segments.get(i)).hotels) {
                        qbItemHotel.destination = bookingParameter.getDestination();
                        qbItemHotel.checkInDate = checkIn;
                        qbItemHotel.checkOutDate = checkOut;
                        qbItemHotel.numberOfNights = numberOfNights;
                    }
                }
            }


            // The guide is shown at most once. The field is cleared and the preference is set so
            // neither this instance nor later ones show it again.
            if (swipeDialog != null) {
                swipeDialog.show();
                swipeDialog = null;

                if (!PrefUtils.getBooleanPreferences("BOOK_A_TRIP_HELP", false))
                    PrefUtils.putPreferences("BOOK_A_TRIP_HELP", true);
            }
            // The indicator stays open but can no longer be cancelled while step 3 replaces this
            // screen. onPause hides it afterwards.
            indicatorDialog.setCancelable(false);
            bookingParameter.itineraryId = segResponse.itineraryId;
            // Stores the effective type, so step 3 sees ReturnFlightWithHotel when a hotel was
            // included.
            bookingParameter.setSearchTypes(getSearchTypes(policy));
            bookingParameter.setCostCentre(costCentre);
            bookingParameter.policyId = policy.id;
            bookingParameter.checkInDate = checkIn;
            bookingParameter.checkOutDate = checkOut;

            bookingParameter.numberOfNights = numberOfNights;
            bookingParameter.setSegments(segResponse.segments);
            bookingParameter.setWarnings(segResponse.warnings);
            bookingParameter.hideHotels = segResponse.hideHotels;
            bookingParameter.forceTravellerToSelectAirfare = segResponse.forceTravellerToSelectAirfare;
            Fragment fragment = BookTripFragmentStep3.newInstance(bookingParameter, costCentre);
            replaceFragment(fragment, null, true, true);
        }

        public void onRequestFailure(Throwable retrofitError) {
            removeIndicator();
            UtilsApp.processErrorResponse(getActivity(), retrofitError, true, null);
            Log.e(TAG, " onRequestFailure");
        }
    }

    private class GetHotelSearchCriteriaListener {
        final Policy mPolicy;

        public GetHotelSearchCriteriaListener(Policy policy) {
            mPolicy = policy;
        }

        public void onRequestSuccess(final HotelSearchCriteriaGetResponse hotelSearchesCriteria) {
            BookTripFragmentStep2.this.showProgress(false);

            // When location search is allowed, marks the city location whose name before " - "
            // matches the destination name, ignoring case. For example, "Springfield - Downtown"
            // matches "springfield". Only the first match is marked.
            if (hotelSearchesCriteria != null && hotelSearchesCriteria.canSearchByLocation &&
                    !UtilsApp.isListEmpty(hotelSearchesCriteria.cityLocations)) {

                String destinationName = bookingParameter.getDestinationName();
                for (SearchLocation location : hotelSearchesCriteria.cityLocations) {
                    String locationName = location.name.split(" - ")[0];
                    if (locationName.equalsIgnoreCase(destinationName)) {
                        location.selected = true;
                        break;
                    }
                }
            }
            // Saving the criteria on the policy makes the next viewHotelSearch call open the hotel
            // search screen directly.
            mPolicy.hotelSearchCriteria = hotelSearchesCriteria;
            viewHotelSearch(mPolicy);
        }

        public void onRequestFailure(Throwable retrofitError) {
            UtilsApp.processErrorResponse(getActivity(), retrofitError, true, null);
            Log.e(TAG, " onRequestFailure");
        }
    }
}
