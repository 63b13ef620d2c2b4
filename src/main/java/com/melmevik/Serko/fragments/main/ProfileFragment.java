package com.melmevik.Serko.fragments.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melmevik.Serko.AppApplication;
import com.melmevik.Serko.R;
import com.melmevik.Serko.adapters.ProfileOptionsAdapter;
import com.melmevik.Serko.api.Airports;
import com.melmevik.Serko.api.Countries;
import com.melmevik.Serko.api.IdName;
import com.melmevik.Serko.api.Location;
import com.melmevik.Serko.api.Membership;
import com.melmevik.Serko.api.Passport;
import com.melmevik.Serko.api.Preference;
import com.melmevik.Serko.api.Preferences;
import com.melmevik.Serko.api.Profile;
import com.melmevik.Serko.api.TravellerExperience;
import com.melmevik.Serko.api.UserPreference;
import com.melmevik.Serko.api.enums.Action;
import com.melmevik.Serko.api.enums.LoginType;
import com.melmevik.Serko.api.requests.MembershipProfileReqObj;
import com.melmevik.Serko.api.requests.ProfileAirlineFoodPreferenceReqObj;
import com.melmevik.Serko.api.requests.ProfileUpdateReqObj;
import com.melmevik.Serko.api.responses.MembershipProgramsResponse;
import com.melmevik.Serko.api.responses.StatusResponse;
import com.melmevik.Serko.clicklisteners.CancelDialogClickListener;
import com.melmevik.Serko.clicklisteners.DateDialogClickListener;
import com.melmevik.Serko.clicklisteners.MembershipValueChangeClickListener;
import com.melmevik.Serko.clicklisteners.PassportCommitClickListener;
import com.melmevik.Serko.clicklisteners.PreferenceChangeClickListener;
import com.melmevik.Serko.clicklisteners.ProfileDeleteClickListener;
import com.melmevik.Serko.clicklisteners.SingleChoiceClickListener;
import com.melmevik.Serko.core.Fonts;
import com.melmevik.Serko.core.MapPreference;
import com.melmevik.Serko.core.UtilsApp;
import com.melmevik.Serko.core.UtilsText;
import com.melmevik.Serko.fragments.BaseFragment;
import com.melmevik.Serko.fragments.beacon.BeaconsManageFragment;
import com.melmevik.Serko.incharge_api.requests.ProfileNotificationUpdateReqObj;
import com.melmevik.Serko.network.ApiClient;
import com.melmevik.Serko.network.PostListener;
import com.melmevik.Serko.network.ProfileRequestListener;
import com.melmevik.Serko.network.PutListener;
import com.melmevik.Serko.util.CacheUtils;
import com.melmevik.Serko.util.PrefUtils;
import com.melmevik.Serko.widget.SearchView;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.joda.time.DateTime;

import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

/**
 * ProfileFragment. Fragment used to display user information.
 * Includes code to display dialog to update the information.
 */

public class ProfileFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Value labels filled in onCreateView; when the profile is read-only, uiSetup recolours them
     * and clears their compound drawables.
     */
    private TextView departureAirport;
    private TextView name;
    private TextView preferredTransport;
    private TextView alertsTextView;
    private TextView styleOfTravel;
    /**
     * Row containers used as buttons. uiSetup registers this fragment as their click listener only
     * when the matching profile flag allows editing, and otherwise hides some of them, so onClick
     * never sees a row the profile may not change.
     */
    protected LinearLayout btnAddPassport;
    private View btnManageBeacons;
    private View btnBuyBeacons;
    protected LinearLayout btnDepartureAirport;
    protected LinearLayout btnAddFlyerMembership;
    protected LinearLayout btnAddHotelMembership;
    protected LinearLayout btnAddRentalMembership;
    protected LinearLayout btnAddMealPreference;
    /**
     * Icon and label of the in-flight meal row, switched to the "change" wording in uiSetup when
     * the profile already holds at least one airline food preference.
     */
    protected ImageView iconAddMealPreference;
    protected TextView textAddMealPreference;
    protected LinearLayout btnAddDislikePreference;
    /**
     * Icon and label of the disliked-meal row, switched the same way when nonPreferredMealTypes is
     * non-empty.
     */
    protected ImageView iconAddDislikePreference;
    protected TextView textAddDislikePreference;
    protected LinearLayout btnAlerts;
    protected LinearLayout btnPreferredTransport;
    protected LinearLayout btnTravelStyle;
    /**
     * Made visible only for approvers whose service scope is not Online; its two rows open
     * updateNotificationDialog.
     */
    protected LinearLayout notificationSection;
    protected LinearLayout btnExpenseNotifications;
    protected LinearLayout btnItineraryNotifications;
    /**
     * Shown only when the paywall feature is on and the user is a premium subscriber; its button
     * opens the app's store page.
     */
    protected LinearLayout subscriptionSection;
    protected LinearLayout btnSubscription;
    /**
     * Hold the current notification labels; onClick passes their text to updateNotificationDialog
     * as the option to preselect.
     */
    protected TextView notificationExpenses;
    protected TextView notificationItineraries;

    /**
     * Taken from AppApplication in onCreate. Its change, changePassports, changeMemberships and
     * changeAirlineFoodPreferences flags decide which rows are editable, and onCreateView gives no
     * view at all when it is null.
     */
    private Profile mProfile;
    /**
     * Empty until GetMealListener stores the loaded list; while it is empty the in-flight meal
     * button does nothing. Its order must match the adapter built from it, since the OK handler
     * reads both by the same index.
     */
    private List<Preference> mMealPreferences = new ArrayList<>();
    /**
     * Replaced when the country request succeeds. The departure airport and passport country
     * dialogs check its list size and open nothing while it is empty.
     */
    private Countries mCountries = new Countries();

    /**
     * Shared by every dialog here; each new dialog overwrites both the builder and the shown
     * dialog.
     */
    private AlertDialog mAlertDialog;
    private AlertDialog.Builder mAlertDialogBuilder;
    /**
     * Set to the action mode started by the most recent long press on a passport or membership
     * row.
     */
    private ActionMode mActionMode;
    /**
     * Holds the activity this fragment was created in, set in onCreate.
     * Every dialog, string and request listener here goes through it.
     */
    private Activity activity;

    /**
     * Built once by uiSetup. When onCreateView runs again with this already set, the row-filling
     * block is skipped, so rows are not added a second time.
     */
    private ViewGroup mRootView;
    /**
     * Adapter of the most recently built dialog. The dialog click handlers read this field, not a
     * local copy, so they act on whichever adapter was assigned last.
     */
    private ProfileOptionsAdapter mProfileAdapter;
    /**
     * Looked up on every onCreateView call and handed to UtilsApp.updateProfile when a refresh
     * starts.
     */
    private PullToRefreshLayout mPullToRefreshProfileLayout;

    /**
     * Takes no arguments; the fragment reads its data from AppApplication instead of from a
     * bundle.
     */
    public static BaseFragment newInstance() {
        ProfileFragment fragment = new ProfileFragment();
        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Records the screen name for analytics, keeps the activity, reads the cached profile,
        // then starts the country load. GetCountryListener chains the meal load on success, so the
        // two requests run one after the other, never together.
        super.onCreate(savedInstanceState);
        setCurrentScreen("User_Profile", null);
        activity = getActivity();


        mProfile = AppApplication.getProfile();

        GetCountryListener listener = new GetCountryListener();

        // Wrapping the call in Observable.just(true).flatMap delays creating the API request until
        // subscription, and mySchedulers applies the app's shared scheduler transformer.
        Observable<Countries> observable = Observable.just(true)
                .flatMap(onNext -> ApiClient.getApiService().getCountries())
                .compose(ApiClient.mySchedulers());

        // The subscription goes to BaseFragment through addDisposable, and both outcomes are
        // forwarded to the listener object.
        addDisposable(observable
                .subscribe(result -> listener
                                .onRequestSuccess(result),
                        error -> listener
                                .onRequestFailure(error)));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Sets the title and clears any progress indicator, then fills the view only on the first
        // call with a loaded profile. Pull-to-refresh is set up on every call.
        setTitleText(activity.getString(R.string.profile_title));

        Location departureLocation;

        showProgress(false);

        if (mRootView == null) {
            // With no cached profile the fragment returns no view, and none of the rows or
            // listeners are built.
            if (mProfile == null) {
                return null;
            }

            uiSetup(inflater, container);

            // First name and surname joined by one space, for example "Ann" and "Lee" give "Ann
            // Lee".
            name.setText(mProfile.firstname + " " + mProfile.surname);

            // Both the airport and its name object must be present to show the airport name.
            // Otherwise the label is emptied only for a read-only profile; an editable profile
            // keeps whatever text the layout supplies.
            if (mProfile.defaultDepartureAirport != null
                    && mProfile.defaultDepartureAirport.name != null) {
                departureLocation = mProfile.defaultDepartureAirport;
                departureAirport.setText(departureLocation.name.name);
            } else {
                if (!mProfile.change) {
                    departureAirport.setText("");
                }
            }

            // Each stored code is looked up in its MapPreference table to get a display label.
            // chkNull wraps the lookup, which returns null for a code the table lacks.
            if (mProfile.travellerExperience.preferredTransport != null) {
                preferredTransport.setText(UtilsText.chkNull(
                        MapPreference.PreferredTransport.
                                get(mProfile.travellerExperience.preferredTransport)));
            }

            if (mProfile.travellerExperience.experienceRating != null) {
                alertsTextView.setText(UtilsText.chkNull(
                        MapPreference.Rating2.get(mProfile.travellerExperience.experienceRating)));
            }

            if (mProfile.travellerExperience.onTimePreference != null) {
                styleOfTravel.setText(UtilsText.chkNull(
                        MapPreference.OnTimePreference.get(mProfile.travellerExperience.onTimePreference)));
            }

            /// Passports

            final ViewGroup passportParent = mRootView.findViewById(R.id.passportParent);

            // A null passport list leaves the section visible with no rows. An empty list hides it
            // only when passports cannot be changed, so an editable profile still shows the empty
            // section.
            if (mProfile.passports != null) {
                if (mProfile.passports.size() == 0 && !mProfile.changePassports) {
                    passportParent.setVisibility(View.GONE);
                } else {
                    // One row per passport: nationality country name as the label, passport number
                    // as the value.
                    for (final Passport passport : mProfile.passports) {
                        View rowView = inflater.inflate(R.layout.fragment_profile_add_item, passportParent, false);
                        TextView itemName = rowView.findViewById(R.id.itemName);
                        final TextView itemValue = rowView.findViewById(R.id.itemValue);

                        itemName.setText(passport.nationalityCountry.name);
                        itemValue.setText(passport.number);

                        passportParent.addView(rowView);

                        // On an editable profile a tap opens managePassport prefilled with this
                        // passport. A long press starts a PassportCallBack action mode titled with
                        // the nationality plus " selected", and it returns true so the tap does
                        // not also fire.
                        if (mProfile.changePassports) {
                            rowView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    managePassport(passport);
                                }
                            });

                            rowView.setOnLongClickListener(new View.OnLongClickListener() {
                                @Override
                                public boolean onLongClick(View v) {
                                    PassportCallBack mPassportCallBack = new PassportCallBack();

                                    mPassportCallBack.passport = passport;
                                    mPassportCallBack.v = v;
                                    mPassportCallBack.title = passport.nationalityCountry.name + " selected";
                                    mActionMode = activity.startActionMode(mPassportCallBack);

                                    return true;
                                }
                            });

                        } else {
                            // On a read-only profile the value is drawn in the data colour and its
                            // compound drawables are cleared, and no listeners are attached.
                            itemValue.setTextColor(getResources().getColor(R.color.profile_data_text));
                            itemValue.setCompoundDrawables(null, null, null, null);
                        }
                    }
                }
            }

            /// Frequent Flyer Membership

            final ViewGroup membershipParent = mRootView.findViewById(R.id.frequentFlyerParent);
            // These profile endpoint strings go to the membership rows. Tapping a row passes the
            // string to MembershipValueChangeClickListener, and deleting a row passes it to
            // ProfileDeleteClickListener through MembershipCallBack.
            final String uriFlyer = "travel/frequentflyer/profile";
            populateMembershipList(mProfile.frequentFlyerMemberships, membershipParent, uriFlyer);

            /// Hotel Loyalty Membership

            final ViewGroup hotelMembershipParent = mRootView.findViewById(R.id.hotelMembershipParent);
            final String uriHotel = "travel/loyalty/hotel/profile";
            populateMembershipList(mProfile.hotelLoyaltyMemberships, hotelMembershipParent, uriHotel);

            /// Car loyalty membership

            final ViewGroup rentalMembershipParent = mRootView.findViewById(R.id.rentalMembershipParent);
            final String uriCar = "travel/loyalty/car/profile";
            populateMembershipList(mProfile.carLoyaltyMemberships, rentalMembershipParent, uriCar);

            /// Airline Food Preferences

            final ViewGroup airlineFoodParent = mRootView.findViewById(R.id.airlineFoodParent);

            // Airline food rows show only the preference name and get no click handlers; changes
            // go through the in-flight meal dialog instead. The section is hidden when empty
            // unless airline food preferences may be changed.
            if (mProfile.airlineFoodPreferences != null) {
                if (mProfile.airlineFoodPreferences.size() == 0 && !mProfile.changeAirlineFoodPreferences) {
                    airlineFoodParent.setVisibility(View.GONE);
                } else {
                    for (final UserPreference userPreference : mProfile.airlineFoodPreferences) {
                        View rowView = inflater.inflate(R.layout.fragment_profile_add_meal_item, airlineFoodParent, false);
                        TextView itemName = rowView.findViewById(R.id.itemName);
                        itemName.setText(UtilsText.chkNull(userPreference.name));
                        airlineFoodParent.addView(rowView);
                    }
                }
            }

            /// Meal Types

            final ViewGroup dislikeFoodParent = mRootView.findViewById(R.id.dislikeFoodParent);
            // The array is read with .length, so the profile must supply a non-null array here.
            // uiSetup hides the whole disliked-meal layout anyway, so these rows are built but not
            // shown.
            String[] mealTypes = mProfile.travellerExperience.nonPreferredMealTypes;

            if (mealTypes.length == 0 && !mProfile.change) {
                dislikeFoodParent.setVisibility(View.GONE);
            } else {
                for (final String mealType : mealTypes) {
                    View rowView = inflater.inflate(R.layout.fragment_profile_add_meal_item, dislikeFoodParent, false);
                    TextView itemName = rowView.findViewById(R.id.itemName);
                    itemName.setText(mealType);
                    dislikeFoodParent.addView(rowView);
                }
            }
        }

        // Now find the PullToRefreshLayout to setup
        mPullToRefreshProfileLayout = (PullToRefreshLayout) mRootView.findViewById(R.id.ptr_layout);

        // Now setup the PullToRefreshLayout
        ActionBarPullToRefresh.from(activity)
                // Mark All Children as pullable
                .allChildrenArePullable()
                // Set a OnRefreshListener
                .listener(new OnRefreshListener() {
                    // A pull first shows progress, then asks UtilsApp.updateProfile for an Online
                    // profile update tagged ACTION_PROFILE_UPDATE and passes the layout along,
                    // then logs an analytics event.
                    @Override
                    public void onRefreshStarted(View view) {
                        showProgress(true);

                        UtilsApp.updateProfile(activity, true, Action.ACTION_PROFILE_UPDATE, "", LoginType.Online, mPullToRefreshProfileLayout);

                        String event = "Pull_To_Refresh_Profile";
                        UtilsApp.trackGAEvent("User_Action", event, "");
                    }

                })

                // Finally commit the setup to our PullToRefreshLayout
                .setup(mPullToRefreshProfileLayout);

        return mRootView;
    }

    @Override
    public void onClick(View v) {

        // Dispatches on view id. Any id without a case falls to default and does nothing.
        switch (v.getId()) {
            case R.id.btnAddPassport: {
                // A null passport puts managePassport in add mode, with empty fields and the "add"
                // title and button.
                managePassport(null);
                break;
            }

            case R.id.btnAddFlyerMembership: {
                // Each membership button passes a programs endpoint, a profile endpoint and a
                // dialog title. showAddMembership picks which program list to fetch from the first
                // string, and GetMembershipsListener picks which profile post to make from the
                // second.
                showAddMembership("travel/frequentflyer/programs", "travel/frequentflyer/profile", activity.getString(R.string.profile_program_flyer));
                break;
            }

            case R.id.btnAddHotelMembership: {
                showAddMembership("travel/loyalty/hotel/programs", "travel/loyalty/hotel/profile", activity.getString(R.string.profile_program_hotel));
                break;
            }

            case R.id.btnAddRentalMembership: {
                showAddMembership("travel/loyalty/car/programs", "travel/loyalty/car/profile", activity.getString(R.string.profile_program_car));
                break;
            }

            case R.id.btnDepartureAirport: {
                // Choosing a departure airport takes two steps: pick a country here, then
                // GetAirportsListener shows that country's airports. Nothing opens until the
                // country list has loaded.
                if (mCountries.countries.size() == 0) {
                    break;
                }

                // No current value is passed, so the country list opens without a preselected
                // entry.
                mProfileAdapter = new ProfileOptionsAdapter(activity, mCountries, Action.ACTION_GET_COUNTRIES, null);

                SearchView searchView = new SearchView(activity, mProfileAdapter);

                mAlertDialogBuilder = new AlertDialog.Builder(activity);

                // A checked item of -1 means no entry starts checked.
                mAlertDialogBuilder.setTitle(activity.getString(R.string.profile_select_country))
                        .setNegativeButton(activity.getString(R.string.alert_cancel),
                                new CancelDialogClickListener())
                        .setSingleChoiceItems(
                                mProfileAdapter,
                                -1,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Tapping a country shows progress, requests that
                                        // country's airports by the item key, and dismisses this
                                        // dialog at once without waiting for the reply.
                                        showProgress(true);
                                        GetAirportsListener listener = new GetAirportsListener();

                                        Observable<Airports> observable = Observable.just(true)
                                                .flatMap(onNext -> ApiClient.getApiService().getAirport(mProfileAdapter.getItem(which).getKey()))
                                                .compose(ApiClient.mySchedulers());

                                        addDisposable(observable
                                                .subscribe(result -> listener
                                                                .onRequestSuccess(result),
                                                        error -> listener
                                                                .onRequestFailure(error)));

                                        dialog.dismiss();
                                    }
                                }
                        );

                // The search field is attached only when there are more than five countries. For
                // example, six countries get a search box and five do not, though the SearchView
                // object is created either way.
                if (mCountries.countries.size() > 5) {
                    searchView.setHint(activity.getString(R.string.profile_hint_search_country));
                    mAlertDialogBuilder.setView(searchView);
                }

                mAlertDialog = mAlertDialogBuilder.create();
                mAlertDialog.show();

                break;
            }

            case R.id.btnExpenseNotifications: {
                // Index 0 of the options means enabled and index 1 means disabled;
                // updateNotificationDialog turns the tapped index into the boolean it sends.
                updateNotificationDialog(new String[]{activity.getString(R.string.profile_expenses_enabled), activity.getString(R.string.profile_expenses_disabled)},
                        notificationExpenses.getText().toString(), Action.ACTION_PROFILE_EXPENSE_NOTIFICATION);

                break;
            }

            case R.id.btnItineraryNotifications: {
                // Here index 0 means all itineraries and index 1 means urgent only, and the same
                // index rule applies.
                updateNotificationDialog(new String[]{activity.getString(R.string.profile_itineraries_all), activity.getString(R.string.profile_itineraries_urgent)},
                        notificationItineraries.getText().toString(), Action.ACTION_PROFILE_ITINERARY_NOTIFICATION);
                break;
            }

            case R.id.btnAddMealPreference: {
                // Nothing opens until GetMealListener has stored the meal list.
                if (mMealPreferences.size() == 0) {
                    break;
                }

                // The adapter is built over mMealPreferences and is given the profile's current
                // airline food preferences as well.
                mProfileAdapter = new ProfileOptionsAdapter(activity, mMealPreferences, Action.ACTION_AIRLINE_FOOD_ADD, mProfile.airlineFoodPreferences);

                mAlertDialogBuilder = new AlertDialog.Builder(activity);

                mAlertDialogBuilder.setTitle(activity.getString(R.string.profile_food_inflight_title))
                        .setSingleChoiceItems(
                                mProfileAdapter,
                                -1,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Each tap toggles that item and redraws the list, so the
                                        // single-choice list works as a checklist and the dialog
                                        // stays open until OK or Cancel.
                                        mProfileAdapter.getItem(which).toggleSelection();
                                        mProfileAdapter.notifyDataSetChanged();
                                    }
                                }
                        )
                        .setNegativeButton("Cancel", new CancelDialogClickListener())
                        .setPositiveButton(activity.getString(R.string.alert_ok),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Compares each ticked state with what the profile already
                                        // holds. Adapter item i and mMealPreferences item i must
                                        // describe the same preference, because the adapter key is
                                        // matched against UserPreference.code while the map key
                                        // comes from mMealPreferences.get(i).id.
                                        int totalOptionsSize = mMealPreferences.size();
                                        boolean isItemPresent;
                                        Action resultAction;
                                        // Keyed by preference id, so each preference adds at most
                                        // one action to the map.
                                        Map<Integer, Action> preferenceIdList = new HashMap<>();

                                        for (int i = 0; i < totalOptionsSize; i++) {
                                            String id = mProfileAdapter.getItem(i).getKey();
                                            isItemPresent = false;

                                            // Ticked but not yet stored gives an add, or an add
                                            // with comment when commentRequired is set. Unticked
                                            // but stored gives a delete. Ticked and stored, or
                                            // unticked and not stored, adds nothing. For example,
                                            // if the profile holds A and the user keeps A, ticks B
                                            // and leaves C unticked, only B gets an add.
                                            if (mProfileAdapter.getItem(i).isSelected()) {
                                                for (UserPreference userPreference : mProfile.airlineFoodPreferences) {
                                                    if (id.equals(userPreference.code)) {
                                                        isItemPresent = true;
                                                        break;
                                                    }
                                                }

                                                if (!isItemPresent) {
                                                    if (mMealPreferences.get(i).commentRequired) {
                                                        preferenceIdList.put(mMealPreferences.get(i).id, Action.ACTION_AIRLINE_FOOD_ADD_COMMENT);
                                                    } else {
                                                        preferenceIdList.put(mMealPreferences.get(i).id, Action.ACTION_AIRLINE_FOOD_ADD);
                                                    }

                                                }
                                            } else {
                                                for (UserPreference userPreference : mProfile.airlineFoodPreferences) {
                                                    if (id.equals(userPreference.code)) {
                                                        preferenceIdList.put(mMealPreferences.get(i).id, Action.ACTION_AIRLINE_FOOD_DELETE);
                                                        break;
                                                    }
                                                }
                                            }
                                        }

                                        // With no differences no request is sent, progress is
                                        // never shown, and the dialog just closes.
                                        if (preferenceIdList.size() > 0) {
                                            Set<Map.Entry<Integer, Action>> set = preferenceIdList.entrySet();
                                            List<Map.Entry<Integer, Action>> deleteList = new ArrayList<>();

                                            // Every entry carries one of the three accepted
                                            // actions, so this list ends up holding all of the
                                            // map's entries, in HashMap iteration order.
                                            for (Map.Entry<Integer, Action> me : set) {
                                                if (me.getValue() == Action.ACTION_AIRLINE_FOOD_ADD || me.getValue() == Action.ACTION_AIRLINE_FOOD_ADD_COMMENT || me.getValue() == Action.ACTION_AIRLINE_FOOD_DELETE) {
                                                    deleteList.add(me);
                                                }
                                            }

                                            showProgress(true);
                                            // Lambdas may only capture effectively final locals,
                                            // so the countdown lives in a one-element array. It
                                            // drops on each success or error; with three requests,
                                            // the first two to finish go to their own listener and
                                            // the third goes to refreshListener.
                                            final int[] remaining = {deleteList.size()};
                                            PutListener refreshListener = new PutListener(activity, Action.ACTION_PREFERENCE_CHANGE, true);

                                            for (int j = 0; j < deleteList.size(); j++) {
                                                // Each request gets its own PutListener with a null
                                                // result action. The requests are subscribed
                                                // independently, and whichever completes last is
                                                // passed to refreshListener instead.
                                                resultAction = null;

                                                // A fresh listener per request, built with the null
                                                // result action.
                                                PutListener listener = new PutListener(activity, resultAction, true);

                                                // The loop index is passed in through just(j),
                                                // because the lambda cannot capture the changing
                                                // loop variable j.
                                                Observable<StatusResponse> observable = Observable.just(j)
                                                        .flatMap(onNext -> {
                                                            Map.Entry<Integer, Action> me = deleteList.get(onNext);
                                                            ProfileAirlineFoodPreferenceReqObj body = new ProfileAirlineFoodPreferenceReqObj();
                                                            body.preferenceId = me.getKey();

                                                            // An add posts an empty comment, an add-with-comment
                                                            // posts the comment "generated", and anything else
                                                            // deletes by preference id.
                                                            if (me.getValue() == Action.ACTION_AIRLINE_FOOD_ADD) {
                                                                body.comment = "";
                                                                return ApiClient.getApiService().postPreferenceAirlineFoodProfile(body);
                                                            } else if (me.getValue() == Action.ACTION_AIRLINE_FOOD_ADD_COMMENT) {
                                                                body.comment = "generated";
                                                                return ApiClient.getApiService().postPreferenceAirlineFoodProfile(body);
                                                            } else {
                                                                return ApiClient.getApiService().deletePreferenceAirlineFoodProfile(me.getKey());
                                                            }
                                                        })
                                                        .compose(ApiClient.mySchedulers());

                                                addDisposable(observable
                                                        .subscribe(result -> (--remaining[0] == 0 ? refreshListener : listener)
                                                                        .onRequestSuccess(result),
                                                                error -> (--remaining[0] == 0 ? refreshListener : listener)
                                                                        .onRequestFailure(error)));

                                            }

                                        }

                                        // Closes right after the requests are dispatched, without
                                        // waiting for any reply.
                                        dialog.dismiss();
                                    }
                                });

                mAlertDialog = mAlertDialogBuilder.create();
                mAlertDialog.show();

                break;
            }

            case R.id.btnAddDislikePreference: {
                // Returns early if the disliked-meal table is empty.
                if (MapPreference.NonPreferredMealTypes.size() == 0) {
                    break;
                }

                // The adapter is given the profile's current disliked meal array along with the
                // full option table.
                mProfileAdapter = new ProfileOptionsAdapter(activity, MapPreference.NonPreferredMealTypes, Action.ACTION_DISLIKE_MEAL_ADD, mProfile.travellerExperience.nonPreferredMealTypes);

                mAlertDialogBuilder = new AlertDialog.Builder(activity);

                mAlertDialogBuilder.setTitle(activity.getString(R.string.profile_food_dislike_alert))
                        .setSingleChoiceItems(
                                mProfileAdapter,
                                -1,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Toggles and redraws on each tap, like the in-flight meal
                                        // list.
                                        mProfileAdapter.getItem(which).toggleSelection();
                                        mProfileAdapter.notifyDataSetChanged();
                                    }
                                }
                        )
                        .setNegativeButton(activity.getString(R.string.alert_cancel), new CancelDialogClickListener())
                        .setPositiveButton("Ok",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                        // Gathers the keys of every ticked option into one array
                                        // and sends it as the complete new list. Ticking nothing
                                        // sends an empty array.
                                        int totalOptionsSize = MapPreference.NonPreferredMealTypes.size();

                                        if (totalOptionsSize > 0) {
                                            List<String> data = new ArrayList<>();

                                            for (int i = 0; i < totalOptionsSize; i++) {
                                                if (mProfileAdapter.getItem(i).isSelected()) {
                                                    data.add(mProfileAdapter.getItem(i).getKey());
                                                }
                                            }

                                            String[] dislikeList = data.toArray(new String[data.size()]);

                                            // The update sends a whole TravellerExperience. The
                                            // other four fields are copied from the profile in
                                            // AppApplication, not from mProfile, so they go out
                                            // unchanged next to the new meal list.
                                            TravellerExperience travellerExperience = new TravellerExperience();
                                            travellerExperience.nonPreferredMealTypes = dislikeList;
                                            travellerExperience.offlineCommunication = AppApplication.getProfile().travellerExperience.offlineCommunication;
                                            travellerExperience.onTimePreference = AppApplication.getProfile().travellerExperience.onTimePreference;
                                            travellerExperience.preferredTransport = AppApplication.getProfile().travellerExperience.preferredTransport;
                                            travellerExperience.experienceRating = AppApplication.getProfile().travellerExperience.experienceRating;


                                            showProgress(true);
                                            // The result goes to a listener tagged
                                            // ACTION_PREFERENCE_CHANGE.
                                            PutListener listener = new PutListener(activity, Action.ACTION_PREFERENCE_CHANGE, true);

                                            Observable<StatusResponse> observable = Observable.just(true)
                                                    .flatMap(onNext -> ApiClient.getApiService().updatePreferences(travellerExperience))
                                                    .compose(ApiClient.mySchedulers());

                                            addDisposable(observable
                                                    .subscribe(result -> listener
                                                                    .onRequestSuccess(result),
                                                            error -> listener
                                                                    .onRequestFailure(error)));

                                        }

                                        dialog.dismiss();
                                    }
                                });

                mAlertDialog = mAlertDialogBuilder.create();
                mAlertDialog.show();

                break;
            }

            case R.id.btnAlerts: {
                // Each preference row passes its option table, action, current code, the
                // TravellerExperience field name to update, and a title.
                // PreferenceChangeClickListener handles the tap.
                populatePreferenceList(MapPreference.Rating2, Action.ACTION_RATING_CHANGE,
                        mProfile.travellerExperience.experienceRating, "experienceRating", activity.getString(R.string.profile_select_alerts_notifications));
                break;
            }

            case R.id.btnPreferredTransport: {
                populatePreferenceList(MapPreference.PreferredTransport, Action.ACTION_PREFERRED_TRANSPORT_CHANGE,
                        mProfile.travellerExperience.preferredTransport, "preferredTransport", activity.getString(R.string.profile_select_preferred_transport));
                break;
            }

            case R.id.btnTravelStyle: {
                populatePreferenceList(MapPreference.OnTimePreference, Action.ACTION_TRAVEL_STYLE_CHANGE,
                        mProfile.travellerExperience.onTimePreference, "onTimePreference", activity.getString(R.string.profile_select_travel_style));
                break;
            }

            case R.id.btnManageBeacons: {
                // Beacon management opens only on devices that report Bluetooth LE support.
                // Otherwise a warning dialog with a single OK button is shown.
                if (isBleAvailable()) {
                    replaceFragment(BeaconsManageFragment.newInstance(),
                            null, true, true);
                } else {
                    AlertDialog.Builder dialog = UtilsApp.buildAlertDialog(activity,
                            R.string.alert_title_warning, R.string.alert_ble_not_available);
                    dialog
                            .setNegativeButton(R.string.alert_ok, new CancelDialogClickListener())
                            .show();
                }
                break;
            }

            case R.id.btnBuyBeacons: {
                // Opens the beacon purchase address from string resources in whatever app handles
                // it. With no such app, the user sees a toast and the failure is logged and sent
                // to analytics.
                String beaconUrl = getString(R.string.buy_beacons_uri);
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(beaconUrl));
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException ex) {
                    Toast.makeText(getActivity(),
                            getString(R.string.alert_unsupported_device), Toast.LENGTH_SHORT)
                            .show();
                    Log.e("navigation", "ActivityNotFoundException for :" + beaconUrl);
                    UtilsApp.trackGAEvent("Error", "Call_Handler_Error", "");
                }
                break;
            }

            case R.id.btn_subscription: {
                // Tries the store app's market scheme for this package first, and falls back to
                // the store's web page for the same package if no app handles that scheme.
                final String appPackageName = activity.getPackageName();

                try {
                    Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName));
                    startActivity(webIntent);
                } catch (android.content.ActivityNotFoundException anfe) {
                    Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName));
                    startActivity(webIntent);
                }
                break;
            }

            default:
                break;
        }
    }

    private void updateNotificationDialog(String[] options, String currentValue, final Action action) {
        // Builds a list of the two option labels and preselects the currently shown one. A tap
        // sends both notification flags at once.
        mProfileAdapter = new ProfileOptionsAdapter(activity, options, action, currentValue);

        mAlertDialogBuilder = new AlertDialog.Builder(activity);

        mAlertDialogBuilder.setTitle(activity.getString(R.string.profile_notifications))
                .setSingleChoiceItems(
                        mProfileAdapter,
                        -1,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showProgress(true);
                                mProfileAdapter.getItem(which).toggleSelection();
                                mProfileAdapter.notifyDataSetChanged();

                                ProfileNotificationUpdateReqObj reqObj = new ProfileNotificationUpdateReqObj();
                                // Only the flag for this dialog comes from the tap; the other is
                                // read from saved preferences, defaulting to false. For example,
                                // tapping index 1 in the expense dialog sends expense false and
                                // the stored itinerary setting.
                                reqObj.expenseApprovalNotificationEnabled = (action == Action.ACTION_PROFILE_EXPENSE_NOTIFICATION) ? (which == 0) : PrefUtils.getBooleanPreferences("EXPENSE_NOTIFICATION", false);
                                reqObj.itineraryApprovalNotificationEnabled = (action == Action.ACTION_PROFILE_ITINERARY_NOTIFICATION) ? (which == 0) : PrefUtils.getBooleanPreferences("ITINERARY_NOTIFICATION", false);
                                // The stored INCHARGE_EMAIL value goes with the request, or null
                                // when none is stored.
                                reqObj.email = PrefUtils.getStringPreferences("INCHARGE_EMAIL", null);

                                // Uses a profile listener with the Incharge login type rather than
                                // the PutListener the travel profile updates use.
                                ProfileRequestListener listener = new ProfileRequestListener(activity, Action.ACTION_PROFILE_UPDATE, null, LoginType.Incharge, null, null);

                                addDisposable(Observable.just(true)
                                        .flatMap(onNext -> ApiClient.getApiService().putInchargeProfile(reqObj))
                                        .compose(ApiClient.mySchedulers())
                                        .subscribe(result -> {
                                                    // The response is cached in CacheUtils before the
                                                    // listener sees it.
                                                    CacheUtils.inchargeProfile = result;
                                                    listener.onRequestSuccess(result);
                                                },
                                                error -> listener.onRequestFailure(error)));

                                // Dismissed right after sending; the result arrives through the
                                // listener.
                                dialog.dismiss();
                            }
                        }
                )
                .setNegativeButton("Cancel", new CancelDialogClickListener());

        mAlertDialog = mAlertDialogBuilder.create();
        mAlertDialog.show();
    }


    /**
     * Display Add Membership dialog
     *
     * @param apiURI       : URI for API
     * @param uri          : URI to send user input
     * @param programTitle : Program title
     */
    private void showAddMembership(String apiURI, String uri, String programTitle) {
        // Shows progress and fetches the program list. Any apiURI other than the flyer or car
        // programs endpoint falls through to the hotel programs call.
        showProgress(true);
        GetMembershipsListener listener = new GetMembershipsListener(uri, programTitle);

        Observable<MembershipProgramsResponse> observable = Observable.just(true)
                .flatMap(onNext -> {
                    Observable<MembershipProgramsResponse> programs;

                    if (apiURI.equals("travel/frequentflyer/programs")) {
                        programs = ApiClient.getApiService().getFrequentFlyerPrograms();

                    } else if (apiURI.equals("travel/loyalty/car/programs")) {
                        programs = ApiClient.getApiService().getLoyaltyCarPrograms();

                    } else {
                        programs = ApiClient.getApiService().getLoyaltyHotelPrograms();
                    }

                    return programs;
                })
                .compose(ApiClient.mySchedulers());

        addDisposable(observable
                .subscribe(result -> listener
                                .onRequestSuccess(result),
                        error -> listener
                                .onRequestFailure(error)));
    }

    /**
     * Displays membership rows in the given container
     *
     * @param memberships : Memberships to display
     * @param parent      : Container for the rows
     * @param uri         : URI to send user input
     */
    private void populateMembershipList(List<Membership> memberships, ViewGroup parent, final String uri) {
        // The memberships list must be non-null, since its size is read directly. The section is
        // hidden when the list is empty and memberships cannot be changed.
        LayoutInflater inflater = LayoutInflater.from(activity);

        if (memberships.size() == 0 && !mProfile.changeMemberships) {
            parent.setVisibility(View.GONE);
        } else {
            for (final Membership membership : memberships) {
                View rowView = inflater.inflate(R.layout.fragment_profile_add_item, parent, false);
                TextView itemName = rowView.findViewById(R.id.itemName);
                final TextView itemValue = rowView.findViewById(R.id.itemValue);

                // One row per membership: program name as the label, membership number as the
                // value.
                itemName.setText(membership.program.name);
                itemValue.setText(membership.number);

                parent.addView(rowView);

                // On an editable profile a tap opens a dialog to change the number, prefilled with
                // the current number. A long press starts a MembershipCallBack action mode
                // carrying this endpoint.
                if (mProfile.changeMemberships) {
                    rowView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            View view = LayoutInflater.from(activity).inflate(R.layout.dialog_field_update, null);
                            final EditText editText = view.findViewById(R.id.dialogEditText);
                            editText.setText(membership.number);
                            mAlertDialogBuilder = new AlertDialog.Builder(activity);
                            mAlertDialogBuilder.setView(view);
                            mAlertDialogBuilder.setTitle(activity.getString(R.string.loyalty_change_number))
                                    .setNegativeButton(activity.getString(R.string.alert_cancel),
                                            new CancelDialogClickListener(activity, editText))
                                    .setPositiveButton(activity.getString(R.string.alert_change),
                                            new MembershipValueChangeClickListener(activity, editText, membership, uri));

                            AlertDialog dialog = mAlertDialogBuilder.create();
                            // The soft input mode is set on the window before the dialog is shown,
                            // so the keyboard comes up with it.
                            dialog.getWindow().setSoftInputMode(
                                    WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                            dialog.show();
                        }
                    });

                    rowView.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            MembershipCallBack mMembershipCallBack = new MembershipCallBack();

                            mMembershipCallBack.uri = uri;
                            mMembershipCallBack.membership = membership;
                            mMembershipCallBack.v = v;
                            mMembershipCallBack.title = membership.program.name + " selected";
                            mActionMode = activity.startActionMode(mMembershipCallBack);

                            return true;
                        }
                    });

                } else {
                    // On a read-only profile the value is recoloured, its drawables are cleared,
                    // and no listeners are attached.
                    itemValue.setTextColor(getResources().getColor(R.color.profile_data_text));
                    itemValue.setCompoundDrawables(null, null, null, null);
                }
            }
        }
    }

    /**
     * Handles the program list reply. It shows the programs, asks for a membership number for the
     * chosen one, and posts it.
     */
    private class GetMembershipsListener {
        /**
         * Holds the profile endpoint passed in as uri, which decides which post request is made,
         * not the programs endpoint.
         */
        String apiURI;
        String programTitle;

        public GetMembershipsListener(String uri, String title) {
            this.apiURI = uri;
            this.programTitle = title;
        }

        public void onRequestFailure(final Throwable error) {
            Log.e(this.getClass().getName(), " onRequestFailure");

            // Hides progress and passes the error to UtilsApp for display.
            showProgress(false);
            UtilsApp.processErrorResponse(activity, error);
        }

        public void onRequestSuccess(MembershipProgramsResponse membershipPrograms) {

            showProgress(false);
            final int totalOptionsSize = membershipPrograms.programs.size();

            // An empty program list shows a notice instead of an empty picker.
            if (totalOptionsSize == 0) {
                UtilsApp.notificationDialog(activity, "", activity.getString(R.string.profile_no_programs_found), "").show();
                return;
            }

            // The adapter gets an empty current value, so no program starts checked.
            mProfileAdapter = new ProfileOptionsAdapter(activity, membershipPrograms, Action.ACTION_GET_MEMBERSHIPS, "");

            SearchView searchView = new SearchView(activity, mProfileAdapter);

            mAlertDialogBuilder = new AlertDialog.Builder(activity);

            mAlertDialogBuilder.setTitle(programTitle)
                    .setNegativeButton(activity.getString(R.string.alert_cancel),
                            new CancelDialogClickListener())
                    .setSingleChoiceItems(
                            mProfileAdapter,
                            -1,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(final DialogInterface dialog, final int which) {
                                    View view = LayoutInflater.from(activity).inflate(R.layout.dialog_field_update, null);
                                    final IdName idName = new IdName();
                                    // The chosen program's id and display name form the IdName
                                    // sent with the number.
                                    idName.id = mProfileAdapter.getItem(which).getId();
                                    idName.name = mProfileAdapter.getItem(which).getValue();
                                    final EditText editText = view.findViewById(R.id.dialogEditText);
                                    mAlertDialogBuilder = new AlertDialog.Builder(activity);
                                    mAlertDialogBuilder.setView(view);
                                    mAlertDialogBuilder.setTitle(activity.getString(R.string.loyalty_enter_number))
                                            .setNegativeButton(activity.getString(R.string.alert_cancel),
                                                    new CancelDialogClickListener(activity, editText))
                                            .setPositiveButton(activity.getString(R.string.alert_ok),
                                                    new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {

                                                            // A blank number after trimming returns before any
                                                            // request. The button still closes the dialog, as
                                                            // AlertDialog buttons do by default, so nothing is
                                                            // saved.
                                                            String membershipNumber = editText.getText().toString().trim();

                                                            if (membershipNumber.equals("")) {
                                                                return;
                                                            }

                                                            MembershipProfileReqObj membershipProfile = new MembershipProfileReqObj(idName, membershipNumber);

                                                            showProgress(true);
                                                            // Shows progress and hides the keyboard before the
                                                            // post goes out.
                                                            UtilsApp.hideSoftInput(activity, editText);

                                                            PostListener listener = new PostListener(activity, Action.ACTION_PROFILE_MEMBERSHIP_ADD);

                                                            Observable<StatusResponse> observable = Observable.just(true)
                                                                    .flatMap(onNext -> {
                                                                                Observable<StatusResponse> response = null;
                                                                                // The endpoint string picks flyer or car; anything
                                                                                // else posts a hotel membership.
                                                                                if (apiURI.equals("travel/frequentflyer/profile")) {
                                                                                    response = ApiClient.getApiService()
                                                                                            .postFrequentFlyerProfile(membershipProfile);

                                                                                } else if (apiURI.equals("travel/loyalty/car/profile")) {
                                                                                    response = ApiClient.getApiService()
                                                                                            .postLoyaltyCarProfile(membershipProfile);

                                                                                } else {
                                                                                    response = ApiClient.getApiService()
                                                                                            .postLoyaltyHotelProfile(membershipProfile);

                                                                                }
                                                                                return response;
                                                                            }
                                                                    )
                                                                    .compose(ApiClient.mySchedulers());

                                                            addDisposable(observable
                                                                    .subscribe(result -> listener
                                                                                    .onRequestSuccess(result),
                                                                            error -> listener
                                                                                    .onRequestFailure(error)));

                                                            dialog.dismiss();
                                                        }
                                                    });

                                    // The number dialog is built and set to raise the keyboard.
                                    // The program list is dismissed first so only the number
                                    // dialog stays on screen.
                                    final AlertDialog dialogMain = mAlertDialogBuilder.create();
                                    dialogMain.getWindow().setSoftInputMode(
                                            WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                                    dialog.dismiss();
                                    dialogMain.show();
                                }
                            }
                    );

            // A search box is added only for more than five programs.
            if (totalOptionsSize > 5) {
                searchView.setHint(activity.getString(R.string.loyalty_hint_search));
                mAlertDialogBuilder.setView(searchView);
            }

            mAlertDialog = mAlertDialogBuilder.create();
            mAlertDialog.show();
        }
    }

    /**
     * Shows the airports of the chosen country and saves the picked one as the default departure
     * airport.
     */
    private class GetAirportsListener {

        public void onRequestFailure(final Throwable error) {
            Log.e(this.getClass().getName(), " onRequestFailure");

            showProgress(false);
            UtilsApp.processErrorResponse(activity, error);
        }

        public void onRequestSuccess(Airports airports) {

            showProgress(false);
            final int totalOptionsSize = airports.airports.size();

            // An empty airport list shows a notice instead of a picker.
            if (totalOptionsSize == 0) {
                UtilsApp.notificationDialog(activity, "", activity.getString(R.string.profile_no_airports_found), "").show();
                return;
            }

            String id = null;
            // The current default airport's code, taken from the profile in AppApplication, marks
            // the preselected entry. It stays null when no airport or airport name is stored.
            Location prevDepartureLocation = AppApplication.getProfile().defaultDepartureAirport;
            if (prevDepartureLocation != null && prevDepartureLocation.name != null) {
                id = prevDepartureLocation.name.code;
            }

            mProfileAdapter = new ProfileOptionsAdapter(activity, airports, Action.ACTION_GET_AIRPORTS, id);

            SearchView searchView = new SearchView(activity, mProfileAdapter);

            mAlertDialogBuilder = new AlertDialog.Builder(activity);

            mAlertDialogBuilder.setTitle(activity.getString(R.string.profile_select_departure_city))
                    .setNegativeButton(activity.getString(R.string.alert_cancel),
                            new CancelDialogClickListener())
                    .setSingleChoiceItems(
                            mProfileAdapter,
                            -1,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    int totalOptionsSize = mProfileAdapter.getCount();

                                    // Tapping the airport already selected returns at once;
                                    // single-choice taps do not close the dialog, so it stays
                                    // open.
                                    if (mProfileAdapter.getItem(which).isSelected()) {
                                        return;

                                    } else {
                                        // Clears every selection before toggling the tapped one,
                                        // so exactly one airport is marked.
                                        for (int i = 0; i < totalOptionsSize; i++) {
                                            mProfileAdapter.getItem(i).setSelected(false);
                                        }

                                        mProfileAdapter.getItem(which).toggleSelection();
                                    }

                                    mProfileAdapter.notifyDataSetChanged();

                                    // The request copies the whole profile in AppApplication and
                                    // changes only defaultDepartureAirport to the picked airport's
                                    // key.
                                    ProfileUpdateReqObj reqObj = new ProfileUpdateReqObj(AppApplication.getProfile());
                                    reqObj.defaultDepartureAirport = mProfileAdapter.getItem(which).getKey();

                                    showProgress(true);
                                    PutListener listener = new PutListener(activity, Action.ACTION_PREFERENCE_CHANGE, true);

                                    addDisposable(Observable.just(true)
                                            .flatMap(onNext -> ApiClient.getApiService().putTravelProfile(reqObj))
                                            .compose(ApiClient.mySchedulers())
                                            .subscribe(result -> listener
                                                            .onRequestSuccess(result),
                                                    error -> listener
                                                            .onRequestFailure(error)));

                                    // Dismissed after the update is sent; the result goes to the
                                    // ACTION_PREFERENCE_CHANGE listener.
                                    dialog.dismiss();
                                }
                            }
                    );

            if (totalOptionsSize > 5) {
                searchView.setHint(activity.getString(R.string.profile_hint_search_departure_city));
                mAlertDialogBuilder.setView(searchView);
            }

            mAlertDialog = mAlertDialogBuilder.create();
            mAlertDialog.show();
        }
    }

    /**
     * Stores the meal preference list for the in-flight meal dialog. On failure the list stays as
     * it was, so the meal button keeps doing nothing.
     */
    private class GetMealListener {

        public void onRequestFailure(final Throwable error) {
            Log.e(this.getClass().getName(), " onRequestFailure");
            UtilsApp.processErrorResponse(activity, error);
        }

        public void onRequestSuccess(Preferences preferences) {
            // Replaces the whole list with the server's preferences.
            mMealPreferences = preferences.preferences;
        }
    }

    /**
     * Stores the country list and then starts the meal preference load. If the country request
     * fails, the meal load never starts.
     */
    private class GetCountryListener {

        public void onRequestFailure(final Throwable error) {
            Log.e(this.getClass().getName(), " onRequestFailure");

            UtilsApp.processErrorResponse(activity, error);
        }

        public void onRequestSuccess(Countries countries) {
            mCountries = countries;

            GetMealListener listener = new GetMealListener();

            Observable<Preferences> observable = Observable.just(true)
                    .flatMap(onNext -> ApiClient.getApiService().getPreferenceMeal())
                    .compose(ApiClient.mySchedulers());

            addDisposable(observable
                    .subscribe(result -> listener
                                    .onRequestSuccess(result),
                            error -> listener
                                    .onRequestFailure(error)));
        }
    }

    /**
     * Display a dialog to edit passport information
     *
     * @param passport : Passport details
     */
    private void managePassport(Passport passport) {
        // The dialog title and confirm label depend on whether a passport was passed: null means
        // add, otherwise change.
        String title, strConfirm;
        final Button passportNationality, passportIssuing, passportIssued, passportExpires;
        final EditText passportNumber;
        final Passport passportData = passport;

        if (passport == null) {
            title = activity.getString(R.string.passport_add_new);
            strConfirm = activity.getString(R.string.alert_add);
        } else {
            title = activity.getString(R.string.passport_change_details);
            strConfirm = activity.getString(R.string.alert_change);
        }

        ViewGroup passportLayout = (ViewGroup)
                LayoutInflater.from(activity).inflate(R.layout.dialog_passport, null);
        // Applies the app's font decoration to the inflated passport form.
        Fonts.decorateViews(passportLayout);

        mAlertDialogBuilder = new AlertDialog.Builder(activity);

        mAlertDialogBuilder.setView(passportLayout);
        passportNumber = passportLayout.findViewById(R.id.passportNumber);
        passportIssuing = passportLayout.findViewById(R.id.passportIssuing);
        passportNationality = passportLayout.findViewById(R.id.passportNationality);
        passportIssued = passportLayout.findViewById(R.id.passportIssued);
        passportExpires = passportLayout.findViewById(R.id.passportExpires);

        // For an existing passport, each button's text holds the display form and its tag holds
        // the machine form: the country code, or the date printed in ISO format. The country
        // buttons read their tag back as the current selection.
        if (passport != null) {
            passportNumber.setText(passportData.number);

            passportIssuing.setText(passport.issuingCountry.name);
            passportIssuing.setTag(passport.issuingCountry.code);

            passportNationality.setText(passport.nationalityCountry.name);
            passportNationality.setTag(passport.nationalityCountry.code);

            // Issue and expiry values are wrapped in DateTime and printed twice, once in
            // UtilsApp's alternate date format for display and once in ISO format for the tag.
            passportIssued.setText(UtilsApp.dtfDateAlt.print(new DateTime(passport.getIssued())));
            passportIssued.setTag(UtilsApp.dtfISO.print(new DateTime(passport.getIssued())));

            passportExpires.setText(UtilsApp.dtfDateAlt.print(new DateTime(passport.getExpires())));
            passportExpires.setTag(UtilsApp.dtfISO.print(new DateTime(passport.getExpires())));
        }

        // The country buttons open populateCountryList, which shows nothing while countries have
        // not loaded.
        passportIssuing.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        populateCountryList(passportIssuing, activity.getString(R.string.profile_select_issuing_country));
                    }
                }
        );

        passportNationality.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        populateCountryList(passportNationality, activity.getString(R.string.profile_select_nationality));
                    }
                }
        );

        // Both date buttons open a DateDialogClickListener bound to that button, created with
        // false as its third argument.
        passportIssued.setOnClickListener(
                new DateDialogClickListener(
                        activity,
                        passportIssued,
                        false
                )
        );

        passportExpires.setOnClickListener(
                new DateDialogClickListener(
                        activity,
                        passportExpires,
                        false
                )
        );

        // The commit listener gets the original passport, null when adding, and every form field,
        // so it can build the request from their texts and tags.
        mAlertDialogBuilder.setTitle(title)
                .setNegativeButton(activity.getString(R.string.alert_cancel),
                        new CancelDialogClickListener())
                .setPositiveButton(strConfirm,
                        new PassportCommitClickListener(activity, passportData, passportNumber, passportIssuing,
                                passportNationality, passportIssued, passportExpires)
                );

        AlertDialog dialog = mAlertDialogBuilder.create();

        dialog.show();
    }

    /**
     * Displays a dialog to remove passport information
     *
     * @param passport : Passport information
     * @param v        : View on which long click was performed
     */
    private void removePassport(Passport passport, View v) {
        // The confirm button hands the passport id, the "travel/passport" endpoint and the
        // long-pressed row to ProfileDeleteClickListener.
        mAlertDialogBuilder = new AlertDialog.Builder(activity);

        mAlertDialogBuilder.setTitle(activity.getString(R.string.profile_remove_passport))
                .setMessage(activity.getString(R.string.profile_remove_passport_message))
                .setNegativeButton(activity.getString(R.string.alert_cancel), new CancelDialogClickListener())
                .setPositiveButton(activity.getString(R.string.alert_remove),
                        new ProfileDeleteClickListener(activity, passport.id, "travel/passport", v));

        AlertDialog dialog = mAlertDialogBuilder.create();

        dialog.show();
    }

    /**
     * Display a dialog to remove membership information
     *
     * @param membership : Membership information
     * @param uri        : URI to send user input
     * @param v          : View on which long click was performed
     */
    private void removeMembership(Membership membership, String uri, View v) {
        // Same confirmation as for passports, but it passes the membership id and the endpoint
        // given when its row was built.
        mAlertDialogBuilder = new AlertDialog.Builder(activity);

        mAlertDialogBuilder.setTitle(activity.getString(R.string.profile_remove_loyalty))
                .setMessage(activity.getString(R.string.profile_remove_loyalty_message))
                .setNegativeButton(activity.getString(R.string.alert_cancel), new CancelDialogClickListener())
                .setPositiveButton(activity.getString(R.string.alert_remove),
                        new ProfileDeleteClickListener(activity, membership.id, uri, v));

        AlertDialog dialog = mAlertDialogBuilder.create();

        dialog.show();
    }

    /**
     * Displays country selection dialog
     *
     * @param viewTouched : Selected country
     * @param title       : Title of the dialog
     */
    private void populateCountryList(final Button viewTouched, String title) {
        // Does nothing until the country list has loaded.
        if (mCountries.countries.size() == 0) {
            return;
        }

        // The button's tag holds the currently chosen country code, or null for a new passport,
        // and is used as the preselected value.
        mProfileAdapter = new ProfileOptionsAdapter(activity, mCountries, Action.ACTION_GET_COUNTRIES, (String) viewTouched.getTag());

        SearchView searchView = new SearchView(activity, mProfileAdapter);

        mAlertDialogBuilder = new AlertDialog.Builder(activity);

        mAlertDialogBuilder.setTitle(title)
                .setNegativeButton(activity.getString(R.string.alert_cancel),
                        new CancelDialogClickListener())
                .setSingleChoiceItems(
                        mProfileAdapter,
                        -1,
                        new SingleChoiceClickListener(activity, mProfileAdapter, viewTouched)
                );

        // A search box is added only when there are more than five countries.
        if (mCountries.countries.size() > 5) {
            searchView.setHint(activity.getString(R.string.profile_search_country));
            mAlertDialogBuilder.setView(searchView);
        }

        mAlertDialog = mAlertDialogBuilder.create();
        mAlertDialog.show();
    }

    /**
     * Displays a selection dialog
     *
     * @param preferenceList : Options to display
     * @param action:        Current action ID
     * @param selectedVal:   Current value
     * @param fieldName:     Object field name in which the value is to be updated
     * @param title:         Dialog title
     */
    private void populatePreferenceList(final Map<String, String> preferenceList, Action action, String selectedVal, String fieldName, String title) {

        // A null option table returns without showing anything.
        if (preferenceList == null) {
            return;
        }

        mProfileAdapter = new ProfileOptionsAdapter(activity, preferenceList, action, selectedVal);

        mAlertDialogBuilder = new AlertDialog.Builder(activity);

        mAlertDialogBuilder.setTitle(title)
                .setNegativeButton(activity.getString(R.string.alert_cancel),
                        new CancelDialogClickListener())
                .setSingleChoiceItems(
                        mProfileAdapter,
                        -1,
                        new PreferenceChangeClickListener(activity, mProfileAdapter, fieldName)
                );

        mAlertDialog = mAlertDialogBuilder.create();
        mAlertDialog.show();
    }

    /**
     * Initialise top level UI elements
     *
     * @param inflater  : Inflater for the UI view
     * @param container : Parent UI container view
     */

    private void uiSetup(LayoutInflater inflater, ViewGroup container) {
        // Inflate the layout for this fragment
        // Instantiate the "form" objects and set any predefined values
        mRootView = (ViewGroup) inflater.inflate(R.layout.fragment_profile, container, false);

        // Looks up every view first, then returns early if there is no profile, leaving the rows
        // without listeners.
        departureAirport = mRootView.findViewById(R.id.departureAirport);
        name = mRootView.findViewById(R.id.name);
        preferredTransport = mRootView.findViewById(R.id.preferredTransport);
        alertsTextView = mRootView.findViewById(R.id.alertsTextView);
        styleOfTravel = mRootView.findViewById(R.id.styleOfTravel);

        btnAddPassport = mRootView.findViewById(R.id.btnAddPassport);
        btnManageBeacons = mRootView.findViewById(R.id.btnManageBeacons);
        btnBuyBeacons = mRootView.findViewById(R.id.btnBuyBeacons);
        btnDepartureAirport = mRootView.findViewById(R.id.btnDepartureAirport);
        btnAddFlyerMembership = mRootView.findViewById(R.id.btnAddFlyerMembership);
        btnAddHotelMembership = mRootView.findViewById(R.id.btnAddHotelMembership);
        btnAddRentalMembership = mRootView.findViewById(R.id.btnAddRentalMembership);
        btnAddMealPreference = mRootView.findViewById(R.id.btnAddMealPreference);
        iconAddMealPreference = mRootView.findViewById(R.id.iconAddMealPreference);
        textAddMealPreference = mRootView.findViewById(R.id.textAddMealPreference);
        btnAddDislikePreference = mRootView.findViewById(R.id.btnAddDislikePreference);
        iconAddDislikePreference = mRootView.findViewById(R.id.iconAddDislikePreference);
        textAddDislikePreference = mRootView.findViewById(R.id.textAddDislikePreference);
        btnAlerts = mRootView.findViewById(R.id.btnAlerts);
        btnPreferredTransport = mRootView.findViewById(R.id.btnPreferredTransport);
        btnTravelStyle = mRootView.findViewById(R.id.btnTravelStyle);
        notificationSection = mRootView.findViewById(R.id.notification_section);
        btnExpenseNotifications = mRootView.findViewById(R.id.btnExpenseNotifications);
        btnItineraryNotifications = mRootView.findViewById(R.id.btnItineraryNotifications);
        subscriptionSection = mRootView.findViewById(R.id.subscription_section);
        btnSubscription = mRootView.findViewById(R.id.btn_subscription);
        notificationExpenses = mRootView.findViewById(R.id.notification_expenses);
        notificationItineraries = mRootView.findViewById(R.id.notification_itineraries);

        if (mProfile == null) {
            return;
        }

        // Each profile flag either registers this fragment on the matching add buttons or hides
        // them.
        if (mProfile.changePassports) {
            btnAddPassport.setOnClickListener(this);

        } else {
            btnAddPassport.setVisibility(View.GONE);
        }

        if (mProfile.changeMemberships) {
            btnAddFlyerMembership.setOnClickListener(this);
            btnAddHotelMembership.setOnClickListener(this);
            btnAddRentalMembership.setOnClickListener(this);

        } else {
            btnAddFlyerMembership.setVisibility(View.GONE);
            btnAddHotelMembership.setVisibility(View.GONE);
            btnAddRentalMembership.setVisibility(View.GONE);
        }

        if (mProfile.changeAirlineFoodPreferences) {
            btnAddMealPreference.setOnClickListener(this);

            // When in-flight preferences already exist, the row shows the plus icon and the
            // "change" label.
            if (mProfile.airlineFoodPreferences.size() > 0) {
                iconAddMealPreference.setImageResource(R.drawable.small_plus_icon);
                textAddMealPreference.setText(activity.getString(R.string.profile_food_inflight_change));
            }

        } else {
            btnAddMealPreference.setVisibility(View.GONE);
        }

        // The beacon buttons are registered whatever the profile flags are.
        btnManageBeacons.setOnClickListener(this);
        btnBuyBeacons.setOnClickListener(this);

        // The change flag covers departure airport, disliked meals, alerts, transport and travel
        // style together. When it is off, their values are recoloured, their drawables are cleared
        // and the disliked-meal button is hidden.
        if (mProfile.change) {
            btnDepartureAirport.setOnClickListener(this);

            if (mProfile.travellerExperience.nonPreferredMealTypes.length > 0) {
                iconAddDislikePreference.setImageResource(R.drawable.small_plus_icon);
                textAddDislikePreference.setText(activity.getString(R.string.profile_food_dislike_change));
            }

            btnAddDislikePreference.setOnClickListener(this);

            btnAlerts.setOnClickListener(this);

            btnPreferredTransport.setOnClickListener(this);

            btnTravelStyle.setOnClickListener(this);

        } else {
            departureAirport.setTextColor(getResources().getColor(R.color.profile_data_text));
            departureAirport.setCompoundDrawables(null, null, null, null);

            alertsTextView.setTextColor(getResources().getColor(R.color.profile_data_text));
            alertsTextView.setCompoundDrawables(null, null, null, null);

            preferredTransport.setTextColor(getResources().getColor(R.color.profile_data_text));
            preferredTransport.setCompoundDrawables(null, null, null, null);

            styleOfTravel.setTextColor(getResources().getColor(R.color.profile_data_text));
            styleOfTravel.setCompoundDrawables(null, null, null, null);

            btnAddDislikePreference.setVisibility(View.GONE);
        }


        // The notification section appears only outside the Online scope and only for users stored
        // as approvers. Its labels come from the stored flags, defaulting to disabled and urgent.
        if (PrefUtils.getServiceScope() != LoginType.Online && PrefUtils.getBooleanPreferences("IS_APPROVER", false)) {
            notificationSection.setVisibility(View.VISIBLE);
            btnExpenseNotifications.setOnClickListener(this);
            btnItineraryNotifications.setOnClickListener(this);

            notificationExpenses.setText(PrefUtils.getBooleanPreferences("EXPENSE_NOTIFICATION", false) ? activity.getString(R.string.profile_expenses_enabled) : activity.getString(R.string.profile_expenses_disabled));
            notificationItineraries.setText(PrefUtils.getBooleanPreferences("ITINERARY_NOTIFICATION", false) ? activity.getString(R.string.profile_itineraries_all) : activity.getString(R.string.profile_itineraries_urgent));

        } else {
            notificationSection.setVisibility(View.GONE);
        }

        // With the paywall on, a non-subscriber loses the transport, alerts, travel style and
        // disliked-food layouts.
        if (AppApplication.features.global.hasPaywall && !AppApplication.isPremiumSubscriber) {
            mRootView.findViewById(R.id.layout_preferred_transport).setVisibility(View.GONE);
            mRootView.findViewById(R.id.layout_alerts).setVisibility(View.GONE);
            mRootView.findViewById(R.id.layout_travel_style).setVisibility(View.GONE);
            mRootView.findViewById(R.id.layout_dislike_food).setVisibility(View.GONE);
        }

        /* Do not show these fields */
        mRootView.findViewById(R.id.layout_alerts).setVisibility(View.GONE);
        mRootView.findViewById(R.id.layout_dislike_food).setVisibility(View.GONE);

        /* Paywall subscription settings */
        if (AppApplication.features.global.hasPaywall && AppApplication.isPremiumSubscriber) {
            subscriptionSection.setVisibility(View.VISIBLE);
            btnSubscription.setOnClickListener(this);
        }


    }


    private boolean isBleAvailable() {
        // Asks the package manager whether the device reports the Bluetooth LE feature.
        return activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    /**
     * Action mode for a long-pressed passport row; its delete item opens removePassport for that
     * passport.
     */
    private class PassportCallBack extends AbstractCallBack {
        public Passport passport;

        @SuppressLint("NewApi")
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // Opening the confirmation and finishing the mode runs onDestroyActionMode, which
            // enables the row again.
            if (item.getItemId() == R.id.item_delete) {
                removePassport(passport, v);
                mode.finish();
            }

            return false;
        }
    }

    /**
     * Action mode for a long-pressed membership row, carrying the membership and its endpoint to
     * removeMembership.
     */
    private class MembershipCallBack extends AbstractCallBack {

        public Membership membership;
        public String uri;

        @SuppressLint("NewApi")
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            if (item.getItemId() == R.id.item_delete) {
                removeMembership(membership, uri, v);
                mode.finish();
            }

            return false;
        }

    }

    /**
     * Base action mode callback. The caller sets title and v before startActionMode; the mode
     * inflates the delete menu, disables the pressed row while open and enables it again on close.
     */
    private class AbstractCallBack implements ActionMode.Callback {

        public String title;
        public View v;

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater inflater = mode.getMenuInflater();
            // Inflates the contextual menu that holds the delete item, and returns true so the
            // mode starts.
            inflater.inflate(R.menu.menu_cab, menu);

            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Applies the title and disables the pressed row. It returns false because the menu
            // itself is not changed here.
            mode.setTitle(title);
            v.setEnabled(false);
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Enables the row again however the mode ends.
            v.setEnabled(true);
        }
    }
}
