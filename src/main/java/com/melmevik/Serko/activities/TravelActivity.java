package com.melmevik.Serko.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;

import androidx.annotation.ArrayRes;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.melmevik.Serko.AppApplication;
import com.melmevik.Serko.R;
import com.melmevik.Serko.api.Booking;
import com.melmevik.Serko.api.enums.Action;
import com.melmevik.Serko.api.enums.LoginType;
import com.melmevik.Serko.core.Const;
import com.melmevik.Serko.core.UtilsApp;
import com.melmevik.Serko.core.UtilsFCM;
import com.melmevik.Serko.fragments.booking.BookingFragment;
import com.melmevik.Serko.fragments.main.BagLocatorFragment;
import com.melmevik.Serko.fragments.main.DrawerFragment;
import com.melmevik.Serko.fragments.main.InchargeFragment;
import com.melmevik.Serko.fragments.main.OffersFragment;
import com.melmevik.Serko.fragments.main.ProfileFragment;
import com.melmevik.Serko.fragments.main.TripFragment;
import com.melmevik.Serko.network.ApiClient;
import com.melmevik.Serko.network.ParagraphRequestListener;
import com.melmevik.Serko.util.CacheUtils;
import com.melmevik.Serko.util.PrefUtils;

import io.reactivex.Observable;

/**
 * Home screen with the side menu. Drawer positions follow the R.array.drawer_items_* lists of the
 * service scope:
 * top Both: 0 trips, 1 travel concierge, 2 bag locator, 3 inCharge, 4 offers;
 * top Online: 0 trips, 1 travel concierge, 2 bag locator, 3 offers;
 * top Incharge: 0 inCharge;
 * the premium upgrade item, when DrawerFragment appends it, comes after these.
 * Bottom lists: 0 profile, then privacy policy and terms (not for Incharge), log out last.
 */
public class TravelActivity extends BaseActivity implements DrawerFragment.NavigationDrawerCallbacks {

    /**
     * Set by TripAdapter once the interstitial ad has been shown in this activity.
     */
    public boolean interstitialAdIsShown;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        that = this;
        UtilsApp.setLocked(this, false);

        String message = "";
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            message = extras.getString("message", "");
            notificationExtras = extras.getBundle("notification_extras");
            if (notificationExtras != null) {
                // Read before the layout is set, since the drawer picks its first item while it
                // is inflated.
                Action launchAction = (Action) notificationExtras.getSerializable("launch_action");
                if (launchAction == Action.ACTION_OPEN_OFFERS) {
                    AppApplication.offersNotification = true;
                    notificationExtras = null;
                } else if (launchAction == Action.ACTION_OPEN_SIC) {
                    PrefUtils.saveServiceCurrent(LoginType.Incharge);
                } else if (launchAction == Action.ACTION_OPEN_SOL) {
                    AppApplication.preferSOLHomePage = true;
                }
            }
        }

        setContentView(R.layout.activity_travel);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mDrawerFragment = (DrawerFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        mDrawerFragment.setUp(R.id.navigation_drawer, (DrawerLayout) findViewById(R.id.drawer_layout));

        if (savedInstanceState == null) {
            // Signed in: the server learns this device's push token, if it has not yet.
            UtilsFCM.checkSerkoRegistered(this);
        }

        if (!message.isEmpty() && savedInstanceState == null) {
            UtilsApp.notificationDialog(this, getString(R.string.alert_info), message, "").show();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Same lock rule as ConciergeActivity: with a PIN stored, a lock or a timeout sends the
        // user to the PIN screen.
        long timeOut = PrefUtils.getLongPreferences("LOCK_SCREEN_TIMEOUT", Const.Timeout.LOCK_SCREEN_TIMEOUT);
        long timeStart = PrefUtils.getLongPreferences("TIME_OUT_LOCK", 0);
        boolean isTimedOut = !(timeStart != 0 && ((System.currentTimeMillis() - timeStart) <= timeOut));

        if (PrefUtils.hasPreferences("PIN") && (UtilsApp.isLocked(this) || isTimedOut)) {
            Log.i("Travel activity", "Locked: " + UtilsApp.isLocked(this) + ", Timedout: " + isTimedOut);

            UtilsApp.setLocked(this, true);
            Intent mainIntent = new Intent(this, MainActivity.class);
            mainIntent.putExtra("lock_screen", true);
            startActivity(mainIntent);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (!UtilsApp.isLocked(this))
            UtilsApp.setTimeLockinSharedPref(this, null);
    }

    @Override
    public void onBackPressed() {
        if (mDrawerFragment != null && mDrawerFragment.isDrawerOpen()) {
            mDrawerFragment.closeDrawer();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // At the root the drawer toggle (in DrawerFragment) takes the home button; deeper screens
        // go back.
        if (item.getItemId() == android.R.id.home && getSupportFragmentManager().getBackStackEntryCount() > 0) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void setDisplayHomeAsNav() {
        setHomeAsUpIndicator(R.drawable.ic_navigation_drawer);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A tap on the new booking in BookingSuccessActivity comes back through DetailsActivity.
        if (requestCode == Const.Keys.QUICK_BOOKING && resultCode == RESULT_OK && data != null
                && data.getSerializableExtra("booking") != null) {
            replaceFragment(BookingFragment.newInstance((Booking) data.getSerializableExtra("booking")), null, true, true);
        }
    }

    @Override
    public void onNavigationDrawerItemSelectedBoth(int position, boolean itemSelectedTop) {
        if (!itemSelectedTop) {
            onBottomItemSelected(position, R.array.drawer_items_bottom_both);
        } else if (position == 3) {
            showInchargeHome();
        } else if (position == 4) {
            showSection(new OffersFragment());
        } else {
            onTravelItemSelected(position);
        }
    }

    @Override
    public void onNavigationDrawerItemSelectedIncharge(int position, boolean itemSelectedTop) {
        if (!itemSelectedTop) {
            onBottomItemSelected(position, R.array.drawer_items_bottom_incharge);
        } else {
            showInchargeHome();
        }
    }

    @Override
    public void onNavigationDrawerItemSelectedOnline(int position, boolean itemSelectedTop) {
        if (!itemSelectedTop) {
            onBottomItemSelected(position, R.array.drawer_items_bottom_online_only);
        } else if (position == 3) {
            showSection(new OffersFragment());
        } else {
            onTravelItemSelected(position);
        }
    }

    /**
     * Top items of the travel service; any position past them is the premium upgrade item.
     */
    private void onTravelItemSelected(int position) {
        switch (position) {
            case 0:
                PrefUtils.saveServiceCurrent(LoginType.Online);
                showSection(new TripFragment());
                break;
            case 1:
                if (UtilsApp.featureActionable(this, AppApplication.features.tda)) {
                    startActivity(new Intent(this, ConciergeActivity.class));
                }
                break;
            case 2:
                showSection(BagLocatorFragment.newInstance());
                break;
            default:
                startActivity(new Intent(this, SubscriptionActivity.class));
                break;
        }
    }

    private void showInchargeHome() {
        PrefUtils.saveServiceCurrent(LoginType.Incharge);
        showSection(new InchargeFragment());
    }

    /**
     * Bottom items: profile first and log out last; between them privacy policy, then terms. The
     * item label is the title of the legal page.
     */
    private void onBottomItemSelected(int position, @ArrayRes int items) {
        String[] titles = getResources().getStringArray(items);
        if (position == 0) {
            showSection(ProfileFragment.newInstance());
        } else if (position == titles.length - 1) {
            UtilsApp.logOut(this, true, "");
        } else if (position == 1) {
            showLegal(Action.ACTION_GET_PRIVACY_POLICY, titles[position]);
        } else {
            showLegal(Action.ACTION_GET_TERMS_CONDITIONS, titles[position]);
        }
    }

    private void showSection(Fragment fragment) {
        getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        replaceFragment(fragment, null, false, false);
    }

    private void showLegal(final Action action, String title) {
        final boolean privacy = action == Action.ACTION_GET_PRIVACY_POLICY;
        final ParagraphRequestListener listener = new ParagraphRequestListener(this, title, action);
        addDisposable(Observable.just(true)
                .flatMap(status -> privacy ? ApiClient.getApiService().getLegalPrivacy() : ApiClient.getApiService().getLegalTerms())
                .compose(ApiClient.mySchedulers())
                .subscribe(paragraphs -> {
                    // Kept as the fallback copy ParagraphRequestListener shows when offline.
                    if (privacy) {
                        CacheUtils.privacy = paragraphs;
                    } else {
                        CacheUtils.terms = paragraphs;
                    }
                    listener.onRequestSuccess(paragraphs);
                }, listener::onRequestFailure));
    }
}
