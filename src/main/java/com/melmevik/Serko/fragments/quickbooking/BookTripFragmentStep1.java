/*
 * Runs the first step of a quick trip booking: the user picks a trip type from a three-segment
 * control, chooses a departure and a destination city from an in-place suggestion list, and then
 * moves on. Each time the view is created it loads the default origin and then the city list. Both
 * are cached in CacheUtils static fields after the first fetch, and they fill separate origin and
 * destination suggestion lists. Tapping a field scrolls it up, pushes an empty back-stack entry
 * named "InputField" and swaps the content for the list; popping that entry, by a selection or by
 * Back, reverses the swap. Picking a destination, or pressing Next with both cities set, requests
 * the default cost centre and then the cost centre list, and replaces this fragment with
 * BookTripFragmentStep2.
 */
package com.melmevik.Serko.fragments.quickbooking;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.RadioGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.melmevik.Serko.AppApplication;
import com.melmevik.Serko.R;
import com.melmevik.Serko.adapters.SuggestionAdapter;
import com.melmevik.Serko.api.Cities;
import com.melmevik.Serko.api.City;
import com.melmevik.Serko.api.CostCentre;
import com.melmevik.Serko.api.CostCentres;
import com.melmevik.Serko.api.DefaultCostCentre;
import com.melmevik.Serko.api.DefaultOrigin;
import com.melmevik.Serko.api.enums.SearchTypes;
import com.melmevik.Serko.core.BookingParameter;
import com.melmevik.Serko.core.UtilsApp;
import com.melmevik.Serko.fragments.BaseFragment;
import com.melmevik.Serko.network.ApiClient;
import com.melmevik.Serko.network.GeneralRequestListener;
import com.melmevik.Serko.util.CacheUtils;
import com.melmevik.Serko.widget.BookTripFieldView;
import com.melmevik.Serko.widget.SuggestionListView;
import com.melmevik.Serko.widget.segment.SegmentControl;

import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.List;

public class BookTripFragmentStep1 extends BaseFragment implements View.OnClickListener {
    /**
     * Log tag used by the three request failure handlers below.
     */
    private static final String TAG = BookTripFragmentStep1.class.getSimpleName();

    // part views for layout and animations
    private View rootView;
    /**
     * Only its current scroll offset is read, when the target scroll position for a tapped field
     * is computed.
     */
    private View scrollView;
    /**
     * Scrolled by an ObjectAnimator on "scrollY", and its tag holds the scroll offset saved before
     * a field opens the suggestion list, so it can be restored afterwards.
     */
    private View contentLayout;
    /**
     * Hidden while a suggestion list is open or a destination is cleared, and shown again only
     * when both cities are set.
     */
    private View nextButtonLayout;

    // part views for views
    private SegmentControl segmentControl;
    /**
     * Holds the selected departure City as its data, or null when none is set; hidden in
     * hotel-only mode.
     */
    private BookTripFieldView deparetureCityView;
    private BookTripFieldView destinationCityView;
    /**
     * Shared by both fields; its adapter and item click listener are replaced on every field tap.
     */
    private SuggestionListView suggestionListView;
    private Button nextButton;

    // values for view and select
    private SearchTypes searchTypes = SearchTypes.ReturnFlight;
    /**
     * Destination suggestions: entries built from city.clone(), whose visible flag hides the
     * current departure.
     */
    private List<City> suggestionsCities = new ArrayList<>();
    /**
     * Origin suggestions: the city objects from the fetched list itself. They are also used as
     * destination suggestions in hotel-only mode, where no departure is excluded.
     */
    private List<City> suggestionsOrigins = new ArrayList<>();
    private DefaultOrigin defaultOrigin;
    /**
     * Last destination picked from the list, put back into the destination field when the user
     * switches to hotel only.
     */
    private City destinationCity;
    /**
     * Recreated on each field tap, bound to whichever suggestion list that field uses.
     */
    private SuggestionAdapter suggestionAdapter;

    public static BaseFragment newInstance() {
        BookTripFragmentStep1 fragment = new BookTripFragmentStep1();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Setting the flag to false here marks that no booking is in progress whenever this first
        // step is created.
        super.onCreate(savedInstanceState);
        // user is not booking trip. releasing booking flow.
        AppApplication.userIsBookingTrip = false;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setTitleText(R.string.book_trip_title_1);

        // The inflated view is kept in rootView, so returning to this fragment reuses the same
        // views with their selected cities and search type instead of rebuilding them.
        if (rootView == null) {
            rootView = (ViewGroup) inflater.inflate(R.layout.qb_search_stage_1, container, false);

            scrollView = rootView.findViewById(R.id.scroll_view);
            contentLayout = rootView.findViewById(R.id.content_layout);

            segmentControl = (SegmentControl) rootView.findViewById(R.id.segment_control);
            segmentControl.setSegmentCount(3);
            segmentControl.setSegmentText(0, getString(R.string.search_type_return).toUpperCase());
            segmentControl.setSegmentText(1, getString(R.string.search_type_oneway).toUpperCase());
            segmentControl.setSegmentText(2, getString(R.string.search_type_hotel_only).toUpperCase());
            // The switch reads checkedId as a segment index: 1 selects one-way, 2 selects hotel
            // only, and any other value, including 0, falls to the default case, which selects
            // return flight.
            segmentControl.setOnChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    City departure = (City) deparetureCityView.getData();
                    switch (checkedId) {
                        // In both flight modes the departure field is shown again and the
                        // destination is checked against the current departure.
                        default:
                            deparetureCityView.setVisibility(View.VISIBLE);
                            searchTypes = SearchTypes.ReturnFlight;
                            resetDestinationField(departure);
                            break;

                        case 1:
                            deparetureCityView.setVisibility(View.VISIBLE);
                            searchTypes = SearchTypes.OneWayFlight;
                            resetDestinationField(departure);
                            break;

                        case 2:
                            deparetureCityView.setVisibility(View.GONE);
                            // Hotel only restores the last chosen destination, so a destination
                            // that was cleared because it matched the departure can come back.
                            destinationCityView.setData(destinationCity);
                            searchTypes = SearchTypes.HotelOnly;
                            break;
                    }
                }
            });

            deparetureCityView = (BookTripFieldView) rootView.findViewById(R.id.depareture_city);
            deparetureCityView.setOnClickListener(this);

            destinationCityView = (BookTripFieldView) rootView.findViewById(R.id.destination_city);
            destinationCityView.setOnClickListener(this);

            suggestionListView = (SuggestionListView) rootView.findViewById(R.id.suggestion_listview);

            nextButtonLayout = rootView.findViewById(R.id.next_button_layout);
            nextButton = (Button) rootView.findViewById(R.id.next_button);
            // Next does nothing while either city is null, because requestDefaultCostCentre
            // returns early in that case.
            nextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    requestDefaultCostCentre(
                            (City) deparetureCityView.getData(),
                            (City) destinationCityView.getData(),
                            searchTypes);
                }
            });
        }

        // Runs on every view creation, even when rootView is reused. After the first fetch, the
        // cached CacheUtils values answer it without a network call.
        requestDefaultOrigin();

        return rootView;
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onClick(final View v) {
        // The departure field and the destination field are the only two views registered with
        // this listener, so every view other than the departure field is treated as the
        // destination field.
        if (v == deparetureCityView) {
            suggestionListView.setTitle(deparetureCityView.getTitle());
            suggestionListView.setHintText(deparetureCityView.getHintText());
            // The departure search text is cleared on every open, while the destination branch
            // keeps whatever text the list already has.
            suggestionListView.setText("");

            suggestionAdapter = new SuggestionAdapter<City>(
                    getActivity(), R.layout.textview_suggestion, this.suggestionsOrigins, true, true, null);
            suggestionListView.setAdapter(suggestionAdapter);
            suggestionListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    City city = (City) adapterView.getItemAtPosition(i);
                    deparetureCityView.setData(city);
                    // Popping the "InputField" entry triggers the back-stack listener, which
                    // closes the list and restores the scroll. After that, the destination is
                    // re-checked against the new departure.
                    getFragmentManager().popBackStack();
                    resetDestinationField(city);
                }
            });
        } else {
            suggestionListView.setTitle(destinationCityView.getTitle());
            suggestionListView.setHintText(destinationCityView.getHintText());
            // Hotel-only mode offers the full origin list as destinations, because there is no
            // departure to exclude.
            List<City> cities = searchTypes == SearchTypes.HotelOnly ? suggestionsOrigins : suggestionsCities;
            suggestionAdapter = new SuggestionAdapter<City>(
                    getActivity(), R.layout.textview_suggestion, cities, true, true, null);
            suggestionListView.setAdapter(suggestionAdapter);
            suggestionListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    City departure = (City) deparetureCityView.getData();
                    City destination = (City) adapterView.getItemAtPosition(i);
                    destinationCityView.setData(destination);
                    // After the list closes, a non-null departure starts the cost centre requests
                    // at once, which lead on to step 2. With no departure set, only the field is
                    // filled.
                    getFragmentManager().popBackStack();
                    requestDefaultCostCentre(departure, destination, searchTypes);
                    destinationCity = destination;
                }
            });
        }

        // The current scroll offset is saved as the tag, and tripFieldBackstackListener scrolls
        // back to it later.
        contentLayout.setTag(contentLayout.getScrollY());
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        // The transaction adds nothing but a back-stack entry. Its only purpose is that Back, or
        // popBackStack after a pick, has an "InputField" entry to remove, which closes the
        // suggestion list.
        fragmentTransaction.addToBackStack("InputField").commit();

        // Scrolls the content so the tapped field sits near the top, a margin above its position.
        // The target is the field's y, minus the outer scroll view's offset, minus the value
        // UtilsApp.getDpFromPx returns for 20. For example, a field at y 600 with the scroll view
        // at 100 and a 40 px margin gives 460.
        ObjectAnimator animator = ObjectAnimator.ofInt(contentLayout, "scrollY", (int) v.getY() - scrollView.getScrollY() - UtilsApp.getDpFromPx(getActivity(), 20));
        animator.addListener(suggestionAnimListener(v));
        animator.setDuration(400).start();
        // hide next button
        nextButtonLayout.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out));
        nextButtonLayout.setVisibility(View.GONE);
    }

    /**
     * Runs once the 400 ms scroll ends, and opens the suggestion list for field v if the
     * "InputField" entry is still on top of the back stack.
     */
    private Animator.AnimatorListener suggestionAnimListener(final View v) {
        return new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                FragmentManager fm = getFragmentManager();
                int count = fm.getBackStackEntryCount();
                // If Back was pressed during the scroll, the top entry is no longer "InputField".
                // In that case the restore steps run directly, because no listener was registered
                // yet to catch that pop.
                if (count == 0 || !"InputField".equals(fm.getBackStackEntryAt(count - 1).getName())) {
                    // The list entry was already popped during the scroll, so restore the content.
                    tripFieldBackstackListener().onBackStackChanged();
                    return;
                }
                Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out);
                anim.setAnimationListener(fadeoutAnimListener());
                contentLayout.startAnimation(anim);
                contentLayout.setVisibility(View.GONE);
                // start suggestion
                suggestionListView.setVisibility(View.VISIBLE);
                suggestionListView.requestInputFocus();
                // A new listener is registered each time a list opens. It removes itself on the
                // first back-stack change, so only one restore runs per opened list.
                getFragmentManager().addOnBackStackChangedListener(tripFieldBackstackListener());
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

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

    /**
     * Builds the listener that closes the suggestion list and returns the screen to its former
     * layout. It runs on the first back-stack change after a list opens, or directly when Back was
     * pressed during the scroll.
     */
    private FragmentManager.OnBackStackChangedListener tripFieldBackstackListener() {
        return new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                // Removing itself first keeps later back-stack changes, such as the move to step
                // 2, from running this restore again.
                getFragmentManager().removeOnBackStackChangedListener(this);
                contentLayout.setVisibility(View.VISIBLE);
                suggestionListView.hideKeyboard();
                suggestionListView.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out));
                // The item click listener is removed so that taps on the hidden list cannot change
                // a field.
                suggestionListView.setOnItemClickListener(null);
                suggestionListView.setVisibility(View.GONE);

                // show next button
                if (deparetureCityView.getData() != null && destinationCityView.getData() != null) {
                    nextButtonLayout.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));
                    nextButtonLayout.setVisibility(View.VISIBLE);
                }

                // Scrolls back to the offset saved in the tag when the field was tapped; the tag
                // holds an Integer that is unboxed to an int here.
                ObjectAnimator animator = ObjectAnimator.ofInt(contentLayout, "scrollY", (int) contentLayout.getTag());
                animator.addListener(resetAnimListener());
                animator.setDuration(400).start();
            }
        };
    }

    private Animator.AnimatorListener resetAnimListener() {
        return new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {

            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        };
    }

    /**
     * Clears the destination if it equals the newly chosen departure, then hides that departure in
     * the destination suggestions. For example, with destination X, picking X as departure empties
     * the destination and hides the Next button; picking Y instead leaves X set.
     */
    private void resetDestinationField(City city) {
        // reset the destination
        City destination = (City) destinationCityView.getData();
        if (destination != null) {
            // if departure is same with destination then reset the destination.
            if (destination.equals(city)) {
                destinationCityView.setData(null);
                nextButtonLayout.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out));
                nextButtonLayout.setVisibility(View.GONE);
            }
        }
        // Every other destination entry is set visible again, so a departure chosen earlier
        // reappears as a destination option.
        for (City city1 : suggestionsCities) {
            city1.visible = !city1.equals(city);
        }
    }

    /**
     * Clears the destination when its code is missing from the given cities. The comparison uses
     * code, not equals, so a destination with code "A" survives only if some entry has code "A".
     * The first argument is not read.
     */
    private void checkResetDestinationField(City defaultOrigin, List<City> cities) {
        // reset the destination
        City destination = (City) destinationCityView.getData();
        if (destination != null) {
            boolean flag = true;
            for (City city : cities) {
                if (city.code.equals(destination.code)) {
                    flag = false;
                }
            }
            // if destination is not in the given cities then reset the destination.
            if (flag) {
                destinationCityView.setData(null);
                nextButtonLayout.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out));
                nextButtonLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * First link of the load chain: the progress indicator is shown here and is hidden by the
     * requestCities handlers or by this failure handler. A failure stops the chain before the city
     * list is loaded.
     */
    private void requestDefaultOrigin() {
        showProgress(true);
        final GeneralRequestListener<DefaultOrigin> listener = new GeneralRequestListener<DefaultOrigin>() {
            @Override
            public void onRequestSuccess(DefaultOrigin defaultOrigin) {
                BookTripFragmentStep1.this.defaultOrigin = defaultOrigin;
                // request cities
                requestCities();
            }

            @Override
            public void onRequestFailure(Throwable throwable) {
                showProgress(false);
                UtilsApp.processErrorResponse(getActivity(), throwable, true, null);
                Log.e(TAG, "requestDefaultOrigin is failure");
            }
        };

        // Only the first load goes to the network; the result is stored in the static
        // CacheUtils.defaultOrigin, so later calls pass the cached object straight to the
        // listener.
        if (CacheUtils.defaultOrigin == null) {
            addDisposable(
                    Observable.just(true)
                            .flatMap(obj -> ApiClient.getApiService().getDefaultOrigin())
                            .compose(ApiClient.mySchedulers())
                            .subscribe(origin -> {
                                CacheUtils.defaultOrigin = origin;
                                listener.onRequestSuccess(origin);
                            }, throwable -> {
                                listener.onRequestFailure(throwable);
                            }));
        } else {
            listener.onRequestSuccess(CacheUtils.defaultOrigin);
        }
    }

    /**
     * Fills both suggestion lists from the cached or fetched city list. A null or empty result
     * leaves both lists as they were and only hides the progress indicator.
     */
    private void requestCities() {
        final GeneralRequestListener<Cities> listener = new GeneralRequestListener<Cities>() {
            @Override
            public void onRequestSuccess(@Nullable Cities cities) {
                if ((cities != null) && !cities.isEmpty()) {
                    // parse cities
                    List<City> recommendedCities = new ArrayList<>();
                    if (cities != null) {
                        // addAll copies the references, so the recommended flags set below land on
                        // the city objects inside the cached response.
                        recommendedCities.addAll(cities.cities);
                    }

                    // parse default origin city
                    City defaultOriginCity = null;
                    if (defaultOrigin != null) {
                        defaultOriginCity = defaultOrigin.defaultOrigin;
                    }

                    // parse default recent origin
                    if (defaultOrigin != null) {
                        // The default origin is used only when no departure has been picked yet.
                        if (deparetureCityView.getData() == null) {
                            deparetureCityView.setData(defaultOriginCity);
                        }

                        // Each recent city marks at most one matching entry, because the inner
                        // loop breaks on the first match by equals.
                        for (City recentCity : defaultOrigin.recentCities) {
                            for (City city : recommendedCities) {
                                if (city.equals(recentCity)) {
                                    city.setRecommended(true);
                                    break;
                                }
                            }
                        }
                    }
                    // parse suggestions
                    suggestionsOrigins.clear();
                    suggestionsOrigins.addAll(recommendedCities);
                    suggestionsCities.clear();
                    for (City city : recommendedCities) {
                        // Destination entries come from city.clone() rather than from the origin
                        // objects, so setting visible on them leaves the origin list's entries
                        // untouched.
                        City destination = (City) city.clone();
                        // The current departure starts out hidden from destination suggestions.
                        destination.visible = !destination.equals(deparetureCityView.getData());
                        suggestionsCities.add(destination);
                    }
                }
                showProgress(false);
            }

            @Override
            public void onRequestFailure(Throwable throwable) {
                showProgress(false);
                UtilsApp.processErrorResponse(getActivity(), throwable, true, null);
                Log.e(TAG, "requestCities is failure");
            }
        };

        // Cached in CacheUtils.cities like the default origin, so only the first load makes a
        // network request.
        if (CacheUtils.cities == null) {
            addDisposable(
                    Observable.just(true)
                            .flatMap(obj -> ApiClient.getApiService().getCities())
                            .compose(ApiClient.mySchedulers())
                            .subscribe(cities -> {
                                CacheUtils.cities = cities;
                                listener.onRequestSuccess(cities);
                            }, throwable -> {
                                listener.onRequestFailure(throwable);
                            }));
        } else {
            listener.onRequestSuccess(CacheUtils.cities);
        }

    }

    /**
     * First of two chained requests that lead to step 2. Both cities must be non-null, or nothing
     * happens. The progress indicator stays on across both requests until navigation or a failure.
     */
    private void requestDefaultCostCentre(final City departure, final City destination, final SearchTypes searchType) {
        if ((departure == null) || (destination == null)) return;

        showProgress(true);
        final GeneralRequestListener<DefaultCostCentre> listener = new GeneralRequestListener<DefaultCostCentre>() {
            @Override
            public void onRequestSuccess(@Nullable DefaultCostCentre defaultCostCentre) {
                CostCentre costCentre = null;
                // A null response is passed on as a null default cost centre, not treated as a
                // failure.
                if (defaultCostCentre != null) {
                    costCentre = defaultCostCentre.defaultCostCentre;
                }

                // request cost centres
                requestCostCentres(departure, destination, searchType, costCentre);
            }

            @Override
            public void onRequestFailure(Throwable throwable) {
                showProgress(false);
                UtilsApp.processErrorResponse(getActivity(), throwable, true, null);
                Log.e(TAG, "requestDefaultCostCentre is failure");
            }
        };

        addDisposable(
                Observable.just(true)
                        .flatMap(obj -> ApiClient.getApiService().getDefaultCostCentre(searchType, departure.code, destination.code))
                        .compose(ApiClient.mySchedulers())
                        .subscribe(
                                defaultCostCentre -> {
                                    listener.onRequestSuccess(defaultCostCentre);
                                }, throwable -> {
                                    listener.onRequestFailure(throwable);
                                }));
    }

    /**
     * Second request of the chain. On success it builds the BookingParameter from the stored
     * searchTypes field, the two cities, the flattened cost centre tree and the default cost
     * centre, then replaces this fragment with step 2.
     */
    private void requestCostCentres(final City departure, final City destination, final SearchTypes searchType, final CostCentre defaultCostCentre) {
        // parse cost centres
        final GeneralRequestListener<CostCentres> listener = new GeneralRequestListener<CostCentres>() {
            @Override
            public void onRequestSuccess(@Nullable CostCentres centres) {
                // parse cost centres
                BookingParameter bookingParam = new BookingParameter();
                bookingParam.setSearchTypes(searchTypes);
                bookingParam.setDeparture(departure);
                bookingParam.setDestination(destination);
                bookingParam.setCostCentres(getCostCentres(centres.costCentres, null, 0));
                bookingParam.setDefaultCostCentre(defaultCostCentre);
                Fragment fragment = BookTripFragmentStep2.newInstance(bookingParam);
                // The progress indicator is hidden only after the replace has been requested, so
                // it covers the move to step 2.
                replaceFragment(fragment, null, true, true);
                showProgress(false);
            }

            @Override
            public void onRequestFailure(Throwable throwable) {
                showProgress(false);
                UtilsApp.processErrorResponse(getActivity(), throwable, true, null);
                Log.e(TAG, "requestCostCentres is failure");
            }

            // Flattens the cost centre list depth-first, each parent followed by its children, and
            // sets level to the nesting depth. Roots are entries whose parentId is null. Each call
            // scans the whole list for entries whose parentId is == the parent's id. For example,
            // A(id 1, no parent), B(parent 1), C(no parent) gives A level 0, B level 1, C level 0.
            private List<CostCentre> getCostCentres(List<CostCentre> costCentres, CostCentre parent, int level) {
                List<CostCentre> result = new ArrayList<>();
                for (CostCentre costCentre : costCentres) {
                    if (((parent == null) && (costCentre.parentId == null)) ||
                            ((parent != null) && (costCentre.parentId != null) && (costCentre.parentId == parent.id))) {
                        // Level is written onto the cost centre objects from the response
                        // themselves, not onto copies.
                        costCentre.level = level;
                        result.add(costCentre);
                        List<CostCentre> children = getCostCentres(costCentres, costCentre, level + 1);
                        if (children.size() > 0) {
                            result.addAll(children);
                        }
                    }
                }
                return result;
            }
        };

        addDisposable(
                Observable.just(true)
                        .flatMap(obj -> ApiClient.getApiService().getCostCentres(searchType, departure.code, destination.code, null))
                        .compose(ApiClient.mySchedulers())
                        .subscribe(centres -> {
                            listener.onRequestSuccess(centres);
                        }, throwable -> {
                            listener.onRequestFailure(throwable);
                        }));
    }
}
