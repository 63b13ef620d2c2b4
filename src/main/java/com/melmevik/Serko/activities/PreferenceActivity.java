/*
 * Runs a paged onboarding flow of preference screens, with an optional PIN page at the end, inside
 * a ViewPager. onCreate works out how many pages to show from the launch extras, the current login
 * type and scope, and the stored setup flags. That count then drives the adapter, the step
 * indicator and all navigation. Pager positions are mapped to fixed screen positions by
 * getAbsolutePosition, and both the fragments and the action bar styling use these screen
 * positions. Next, skip, back and home move through the pager, and submitPreferenceData finishes
 * the flow, either returning a result under PIN enforcement or recording setup and opening
 * TravelActivity.
 */
package com.melmevik.Serko.activities;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.melmevik.Serko.AppApplication;
import com.melmevik.Serko.R;
import com.melmevik.Serko.api.Profile;
import com.melmevik.Serko.api.TravellerExperience;
import com.melmevik.Serko.api.enums.LoginType;
import com.melmevik.Serko.core.MapPreference;
import com.melmevik.Serko.core.UtilsApp;
import com.melmevik.Serko.fragments.main.PreferenceFragment;
import com.melmevik.Serko.network.ApiClient;
import com.melmevik.Serko.network.PutListener;
import com.melmevik.Serko.util.PrefUtils;
import com.melmevik.Serko.views.MyDepthPageTransformer;
import com.melmevik.Serko.widget.FixedSpeedScroller;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;

import java.lang.reflect.Field;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Implements the fragment callback so that each page's next button reaches onNextButtonPressed.
 */
public class PreferenceActivity extends BaseActivity implements PreferenceFragment.OnFragmentChangeListener {

    private ViewPager mPager;
    private PagerAdapter mPagerAdapter;
    /**
     * Static, so one value is shared by every instance of the activity. onCreate replaces the
     * default object with the profile's when a profile exists, and submitPreferenceData sends
     * whatever it holds at that point.
     */
    public static TravellerExperience travellerExperience = new TravellerExperience();
    private Profile profile;
    /**
     * Number of pager pages and the adapter's count, including the PIN page when one is required.
     * onCreate overwrites it; it keeps the starting 6 only when none of the login branches there
     * assign a value.
     */
    public int numPrefPages = 6;
    /**
     * True when the activity is launched with the pin_enforcement extra; the result is then
     * reported back to the caller through the activity result.
     */
    private boolean isPinPageEnforcement;
    /**
     * Fragments the adapter currently holds, keyed by pager position; entries are added in getItem
     * and removed in destroyItem.
     */
    private Map<Integer, PreferenceFragment> mPageReferenceMap = new LinkedHashMap<>();
    /**
     * Set when skip jumps to the PIN page, so that back and home return to the first page rather
     * than to the page just before the PIN page.
     */
    private boolean skipBtnUsed;
    public FrameLayout pinKeyboard;
    /**
     * True when only the SIC screen, plus an optional PIN page, is shown; pager positions are then
     * used as screen positions without remapping.
     */
    public boolean showSICScreenOnly = false;

    @Override
    public void onBackPressed() {
        // In PIN enforcement mode back always leaves, marking the result cancelled so the caller
        // can tell it apart from the RESULT_OK set on submit.
        if (isPinPageEnforcement) {
            setResult(RESULT_CANCELED);
            super.onBackPressed();
        } else if (mPager.getCurrentItem() == 0) {
            super.onBackPressed();
        } else {
            // After a skip, back undoes the whole jump: it goes from the PIN page to page 0 and
            // clears the flag.
            if (skipBtnUsed) {
                skipBtnUsed = false;
                mPager.setCurrentItem(0);
            } else {
                mPager.setCurrentItem(mPager.getCurrentItem() - 1);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profilepreference);
        Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);
        final ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(R.layout.viewpager_actionbar_title);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.actionbar_secondary)));

        // that serves as the context for the PIN checks and navigation here, in the adapter and in
        // submitPreferenceData.
        that = this;
        Bundle extrasNotification = getIntent().getExtras();
        // The extras are read first; after setIntent(null), getIntent returns null, so later code
        // cannot see them again.
        setIntent(null);
        if (extrasNotification != null) {
            isPinPageEnforcement = extrasNotification.getBoolean("pin_enforcement");

            // The message extra defaults to an empty string, so a missing message shows no dialog;
            // the isFinishing check avoids showing a dialog on a closing activity.
            if (!extrasNotification.getString("message", "").isEmpty() && !isFinishing()) {
                UtilsApp.notificationDialog(this, getString(R.string.alert_info), extrasNotification.getString("message"), "")
                        .show();
            }
        }

        // Page count before the PIN page: 0 under PIN enforcement. For an Online login it is 4
        // until SOL setup is shown, or 1 for paywall users without premium. For Incharge scope it
        // is 1 until SIC setup is shown. For Both scope it is 4 until SOL setup is shown, then 1
        // until SIC setup is shown. Once the relevant flags are set, it is 0.
        if (isPinPageEnforcement) {
            numPrefPages = 0;
        } else {
            if (PrefUtils.getServiceCurrent() == LoginType.Online) {
                if (!PrefUtils.getBooleanPreferences("SOL_SETUP_SHOWN", false)) {

                    // Paywall users without a premium subscription only see the SIC screen.
                    if (AppApplication.features.global.hasPaywall && !AppApplication.isPremiumSubscriber) {
                        numPrefPages = 1;
                        showSICScreenOnly = true;
                    }
                    else
                        numPrefPages = 4;
                } else {
                    numPrefPages = 0;
                }

            } else if (PrefUtils.getServiceCurrent() == LoginType.Incharge) {
                if (PrefUtils.getServiceScope() == LoginType.Incharge) {
                    if (!PrefUtils.getBooleanPreferences("SIC_SETUP_SHOWN", false)) {
                        numPrefPages = 1;
                    } else {
                        numPrefPages = 0;
                    }
                } else if (PrefUtils.getServiceScope() == LoginType.Both) {
                    if (!PrefUtils.getBooleanPreferences("SOL_SETUP_SHOWN", false)) {
                        numPrefPages = 4;
                    } else {
                        if (!PrefUtils.getBooleanPreferences("SIC_SETUP_SHOWN", false)) {
                            numPrefPages = 1;
                        } else {
                            numPrefPages = 0;
                        }
                    }
                }
            }
        }

        // A single page means only the SIC screen is shown
        if (numPrefPages == 1)
            showSICScreenOnly = true;

        // The PIN page is appended last when a PIN is required. For Online scope the stored
        // PIN_REQUIRED flag, default false, is passed to the check; other scopes pass true.
        // Example: Both scope with SOL setup not yet shown gives 4 pages, then 5 with the PIN
        // page.
        if (UtilsApp.isPinRequired(that, PrefUtils.getServiceScope() == LoginType.Online ? PrefUtils.getBooleanPreferences("PIN_REQUIRED", Boolean.valueOf(false)) : true)) {
            numPrefPages += 1;
        }

        // Reached when the count was 0 before the PIN page was added, so the single page is the
        // PIN page and the action bar is titled for creating one.
        if (!showSICScreenOnly && numPrefPages == 1) {
            onShowActionBar(actionBar, true, false, getString(R.string.preference_create_pin), R.color.actionbar_primary);
        }

        profile = AppApplication.getProfile();
        if (profile != null) {
            travellerExperience = profile.travellerExperience;
        }

        // Step indicator labels; only the first four stay visible, matching the at most four
        // preference pages that come before the PIN page.
        final TextView[] prefSteps = {
                (TextView) findViewById(MapPreference.PrefStepPin[0]),
                (TextView) findViewById(MapPreference.PrefStepPin[1]),
                (TextView) findViewById(MapPreference.PrefStepPin[2]),
                (TextView) findViewById(MapPreference.PrefStepPin[3]),
                (TextView) findViewById(MapPreference.PrefStepPin[4]),
                (TextView) findViewById(MapPreference.PrefStepPin[5])};
        prefSteps[4].setVisibility(View.GONE);
        prefSteps[5].setVisibility(View.GONE);

        // Instantiate a ViewPager and a PagerAdapter.
        mPager = (ViewPager) findViewById(R.id.fragment_pager);
        mPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // When changing pages, reset the action bar actions since they are dependent
                // on which page is currently active.

                if (!showSICScreenOnly) {
                    setCurrentPreference(position, prefSteps);
                }
                // The action bar is styled by screen position, so the pager position is remapped
                // first. invalidateOptionsMenu reruns onCreateOptionsMenu, which updates the skip
                // item and hides or shows the bar.
                toggleActionBar(getAbsolutePosition(position));
                invalidateOptionsMenu();
            }
        });
        mPager.setPageTransformer(false, new MyDepthPageTransformer());
        mPagerAdapter = new PreferencePagerAdapter(getSupportFragmentManager());
        mPager.setAdapter(mPagerAdapter);
        // Replaces ViewPager's private scroller through reflection so page changes use
        // FixedSpeedScroller with a linear interpolator. If the field cannot be found or set, the
        // exception is ignored and the pager keeps its own scroller.
        Field mScroller;
        try {
            mScroller = ViewPager.class.getDeclaredField("mScroller");
            mScroller.setAccessible(true);
            Interpolator sInterpolator = new LinearInterpolator();
            FixedSpeedScroller scroller = new FixedSpeedScroller(this, sInterpolator);
            mScroller.set(mPager, scroller);
        } catch (NoSuchFieldException | IllegalArgumentException | IllegalAccessException e) {
        }

        // The listener only fires on page changes, so the indicator for the first page is set
        // here.
        setCurrentPreference(0, prefSteps);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        MenuItem action_skip = menu.findItem(R.id.action_skip);
        // Skip is offered only on the first page, and only when the pager holds more than one page
        // view.
        if (mPager.getCurrentItem() != 0 || mPager.getChildCount() == 1) {
            action_skip.setVisible(false);
        }

        // Screen position 5, which is pager position 3 after remapping, is shown without the
        // action bar; every other page shows it again.
        int position = getAbsolutePosition(mPager.getCurrentItem());
        if (!showSICScreenOnly && position == 5) {
            getSupportActionBar().hide();
        } else {
            getSupportActionBar().show();
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                // We can return true because we don't want back to work on preference fragment.
                if (showSICScreenOnly) {
                    return true;
                }

                if (skipBtnUsed) {
                    // Reset the flag set by the skip action
                    skipBtnUsed = false;

                    mPager.setCurrentItem(0);
                } else {
                    // Going back from page 0 asks for item -1, which ViewPager clamps to 0.
                    mPager.setCurrentItem(mPager.getCurrentItem() - 1);
                }
                return true;
            case R.id.action_skip:
                // Jump to the PIN page if a PIN is required, otherwise save the preferences.
                if (UtilsApp.isPinRequired(that, PrefUtils.getServiceScope() == LoginType.Online ? PrefUtils.getBooleanPreferences("PIN_REQUIRED", Boolean.valueOf(false)) : true)) {
                    // The PIN page is pager item 1 in SIC-only mode. Otherwise numPrefPages is
                    // passed, and ViewPager clamps any item past the end to the last page.
                    skipBtnUsed = true;
                    mPager.setCurrentItem(showSICScreenOnly ? 1 : numPrefPages);
                    // The action bar is also updated here, using the same position mapping the
                    // page listener applies.
                    toggleActionBar(showSICScreenOnly ? 1 : getAbsolutePosition(numPrefPages));
                } else {
                    submitPreferenceData();
                }
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onNextButtonPressed(final boolean goAhead) {
        // goAhead skips the remaining pages. It clears the time lock, flags a profile refresh and
        // opens TravelActivity, clearing any activities above it in the task. This activity is not
        // finished here.
        if (goAhead) {
            UtilsApp.setTimeLockinSharedPref(this, null);
            // Once user is onboarded, go to Trips screen
            AppApplication.forceProfileUpdate = true;
            Intent travelActivity = new Intent(this, TravelActivity.class);
            travelActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(travelActivity);
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        } else {
            // The first branch matches the last preference page (item 0 in SIC-only mode): it
            // moves on to the PIN page if a PIN is required, or submits otherwise. The second
            // branch matches the PIN page index and submits. Any other page simply advances.
            // Example in SIC-only mode with a PIN: next on item 0 moves to item 1, and next on
            // item 1 submits.
            if (mPager.getCurrentItem() == (showSICScreenOnly ? 0 : numPrefPages - 1)) {
                if (UtilsApp.isPinRequired(that, PrefUtils.getServiceScope() == LoginType.Online ? PrefUtils.getBooleanPreferences("PIN_REQUIRED", Boolean.valueOf(false)) : true)) {
                    mPager.setCurrentItem(mPager.getCurrentItem() + 1);
                } else {
                    submitPreferenceData();
                }
            } else if (mPager.getCurrentItem() == (showSICScreenOnly ? 1 : numPrefPages)) {
                submitPreferenceData();
            } else {
                mPager.setCurrentItem(mPager.getCurrentItem() + 1);
            }
        }
    }

    /**
     * Sets the title and colour for a screen position as produced by getAbsolutePosition. In
     * SIC-only mode, 0 is the untitled SIC screen and 1 the PIN page. Otherwise 0 is the welcome
     * page, 1 to 4 are preference pages, 5 is untitled and transparent, and 6 is the PIN page. Any
     * other position leaves the bar as it is.
     */
    public void toggleActionBar(int position) {
        final ActionBar actionBar = getSupportActionBar();
        if (showSICScreenOnly) {
            switch (position) {
                case 0:
                    onShowActionBar(actionBar, true, true, "", android.R.color.transparent);
                    break;

                case 1:
                    onShowActionBar(actionBar, true, true, getString(R.string.preference_create_pin), R.color.actionbar_primary);
                    break;

                default:
                    break;
            }
        } else {
            switch (position) {
                case 0:
                    onShowActionBar(actionBar, true, false, getString(R.string.preference_welcome), R.color.actionbar_secondary);
                    break;
                case 1:
                    onShowActionBar(actionBar, true, true, getString(R.string.preference_preferences), R.color.actionbar_secondary);
                    break;
                case 2:
                    onShowActionBar(actionBar, true, true, getString(R.string.preference_preferences), R.color.actionbar_secondary);
                    break;
                case 3:
                    onShowActionBar(actionBar, true, true, getString(R.string.preference_preferences), R.color.actionbar_secondary);
                    break;
                case 4:
                    onShowActionBar(actionBar, true, true, getString(R.string.preference_preferences), R.color.actionbar_secondary);
                    break;
                case 5:
                    onShowActionBar(actionBar, true, true, "", android.R.color.transparent);
                    break;
                case 6:
                    onShowActionBar(actionBar, true, true, getString(R.string.preference_create_pin), R.color.actionbar_primary);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Clears the time lock in both modes. Under PIN enforcement it only returns RESULT_OK to the
     * caller. Otherwise it marks setup as shown for the current scope, so onCreate leaves those
     * pages out next time, then opens TravelActivity and finishes.
     */
    public void submitPreferenceData() {
        UtilsApp.setTimeLockinSharedPref(this, null);
        if (isPinPageEnforcement) {
            setResult(RESULT_OK);
            finish();
        } else {
            if (PrefUtils.getServiceScope() == LoginType.Online) {
                PrefUtils.putPreferences("SOL_SETUP_SHOWN", Boolean.valueOf(true));
            } else if (PrefUtils.getServiceScope() == LoginType.Incharge) {
                PrefUtils.putPreferences("SIC_SETUP_SHOWN", Boolean.valueOf(true));
            } else if (PrefUtils.getServiceScope() == LoginType.Both) {
                // Both scope marks both setups as shown, so neither flow is offered again.
                PrefUtils.putPreferences("SOL_SETUP_SHOWN", Boolean.valueOf(true));
                PrefUtils.putPreferences("SIC_SETUP_SHOWN", Boolean.valueOf(true));
            }


            if (PrefUtils.getServiceCurrent() == LoginType.Online) {
                // Only Online logins send the traveller experience to the server. The request runs
                // on ApiClient's schedulers, and PutListener handles both success and failure.
                // TravelActivity is started right after without waiting for the response.
                AppApplication.ProgressbarVisible(true);
                AppApplication.forceProfileUpdate = true;
                PutListener listener = new PutListener(this, null);

                Disposable disposable = Observable.just(true)
                        .flatMap(creds -> ApiClient.getApiService().updatePreferences(travellerExperience))
                        .compose(ApiClient.mySchedulers())
                        .subscribe(listener::onRequestSuccess,
                                listener::onRequestFailure);

                // Adding it to disposable
                addDisposable(disposable);
            }

            Intent travelActivity = new Intent(that, TravelActivity.class);
            travelActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            that.startActivity(travelActivity);

            that.finish();
        }
    }

    /**
     * A simple pager adapter that represents PreferenceFragments, in sequence.
     */
    private class PreferencePagerAdapter extends FragmentStatePagerAdapter {
        public PreferencePagerAdapter(FragmentManager fm) {
            super(fm);
            // Reloads the profile into the activity's field when the adapter is built.
            profile = AppApplication.getProfile();
        }


        public PreferenceFragment getFragment(int key) {
            return mPageReferenceMap.get(key);
        }

        @Override
        public Fragment getItem(int position) {

            // The last page is the PIN page when a PIN is required, and only that page gets state
            // tracking. Each fragment is created for its screen position, so pager position 2
            // becomes screen 3.
            boolean shouldTrackState = (position == (numPrefPages - 1) && UtilsApp.isPinRequired(that, PrefUtils.getServiceScope() == LoginType.Online ? PrefUtils.getBooleanPreferences("PIN_REQUIRED", Boolean.valueOf(false)) : true));
            PreferenceFragment myFragment = PreferenceFragment.create(getAbsolutePosition(position), shouldTrackState);
            mPageReferenceMap.put(position, myFragment);
            return myFragment;
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            super.setPrimaryItem(container, position, object);
        }

        @Override
        public int getCount() {
            // Read on every call, so the count set in onCreate before the adapter is attached
            // decides the pages.
            return numPrefPages;
        }

        @Override
        public void destroyItem(View container, int position, Object object) {
            super.destroyItem(container, position, object);
            // Keeps the map limited to live fragments; FragmentStatePagerAdapter can destroy
            // off-screen pages and later recreate them through getItem.
            mPageReferenceMap.remove(position);
        }
    }

    /**
     * Maps a pager position to a screen position, skipping screens 2 and 4 unless in SIC-only
     * mode. Example: 0 stays 0, 1 stays 1, 2 becomes 3, 3 becomes 5 and 4 becomes 6. With four
     * preference pages and a PIN page, the screens are therefore 0, 1, 3, 5 and 6.
     */
    private int getAbsolutePosition(int position) {
        if (!showSICScreenOnly && position >= 2) {
            position++;

            return position >= 4 ? ++position : position;
        }


        return position;
    }

    /**
     * Shows the step indicator with only the current step enabled. It is hidden in SIC-only mode
     * and on the last page, which is the PIN page when one is required. The position indexes
     * prefSteps directly, so it must stay below the array's six entries.
     */
    public void setCurrentPreference(int position, TextView[] prefSteps) {
        if (showSICScreenOnly || position >= numPrefPages - 1) {
            findViewById(R.id.pref_step).setVisibility(View.INVISIBLE);
        } else {
            for (TextView prefStep : prefSteps) {
                prefStep.setEnabled(false);
            }

            findViewById(R.id.pref_step).setVisibility(View.VISIBLE);
            prefSteps[position].setEnabled(true);
        }

    }

}
