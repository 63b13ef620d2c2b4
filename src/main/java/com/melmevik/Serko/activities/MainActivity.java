package com.melmevik.Serko.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.melmevik.Serko.AppApplication;
import com.melmevik.Serko.BuildConfig;
import com.melmevik.Serko.R;
import com.melmevik.Serko.api.enums.Action;
import com.melmevik.Serko.api.enums.LoginType;
import com.melmevik.Serko.core.UtilsApp;
import com.melmevik.Serko.fragments.authenticate.LoginFragment;
import com.melmevik.Serko.fragments.authenticate.PinFragment;
import com.melmevik.Serko.fragments.incharge.InchargeLoginFragment;
import com.melmevik.Serko.fragments.incharge.InchargePreLoginFragment;
import com.melmevik.Serko.fragments.main.SerkoTravelPreLoginFragment;
import com.melmevik.Serko.util.PrefUtils;

/**
 * Launcher. Hosts sign-in, the password change and the PIN screen. A signed-in user goes to the
 * PIN screen when a PIN is stored, otherwise straight on to TravelActivity.
 */
public class MainActivity extends BaseActivity {

    /**
     * Skip item of the options menu. Shown by InchargeLoginFragment only in the login-both flow.
     */
    public MenuItem menuSkip;
    /**
     * E-mail typed on the last login form, filled into the next one.
     */
    public CharSequence username = "";
    /**
     * Login type of the login form the skip item belongs to.
     */
    public LoginType skipBtnReferencedFrom;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        that = this;
        boolean lockScreen = false;
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Kept for onActivityChange, which hands them on to the next activity.
            notificationExtras = extras.getBundle("notification_extras");
            lockScreen = extras.getBoolean("lock_screen", false);

            // The reason for a logout, if any.
            String message = extras.getString("message", "");
            if (!message.isEmpty() && savedInstanceState == null) {
                UtilsApp.notificationDialog(this, getString(R.string.alert_info), message, "").show();
            }
        }

        // The fragment manager restores the current screen itself.
        if (savedInstanceState != null) {
            return;
        }

        if (lockScreen || (PrefUtils.isUserAuthenticated() && PrefUtils.hasPreferences("PIN"))) {
            PinFragment pinFragment = new PinFragment();
            Bundle args = new Bundle();
            args.putBoolean("lock_screen", lockScreen);
            pinFragment.setArguments(args);
            onShowActionBar(getSupportActionBar(), false, false, "", -1);
            replaceFragment(pinFragment, null, false, false);
        } else if (PrefUtils.isUserAuthenticated()) {
            onActivityChange(TravelActivity.class, false, "", Intent.FLAG_ACTIVITY_CLEAR_TOP);
        } else {
            replaceFragment(getLoginFragment(), null, false, false);
        }
    }

    /**
     * Builds with inCharge offer the choice of service first, builds with the travel sign-up page
     * their own entry screen; the others show the plain login.
     */
    private Fragment getLoginFragment() {
        if (BuildConfig.EMBED_INCHARGE || AppApplication.features.global.serkoIncharge) {
            return new InchargePreLoginFragment();
        } else if (BuildConfig.EMBED_SERKOTRAVEL) {
            return new SerkoTravelPreLoginFragment();
        }
        return new LoginFragment();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu can be built again while a login form is shown, so the skip item keeps its
        // visibility.
        boolean skipVisible = menuSkip != null && menuSkip.isVisible();
        getMenuInflater().inflate(R.menu.main, menu);
        menuSkip = menu.findItem(R.id.action_skip);
        menuSkip.setVisible(skipVisible);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_skip:
                skipLogin();
                return true;
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * In the login-both flow, skipping the Online login leaves the inCharge login alone; skipping
     * the inCharge login, which follows a successful Online login, carries on with Online only.
     */
    private void skipLogin() {
        if (skipBtnReferencedFrom == LoginType.Online) {
            InchargeLoginFragment fragment = new InchargeLoginFragment();
            Bundle args = new Bundle();
            args.putBoolean("login_both", false);
            args.putSerializable("login_type", LoginType.Incharge);
            fragment.setArguments(args);
            AppApplication.preferSOLHomePage = false;
            replaceFragment(fragment, null, true, true);
        } else {
            AppApplication.ProgressbarVisible(true);
            UtilsApp.updateProfile(this, true, Action.ACTION_PROFILE_LOGIN, "", LoginType.Online);
        }
    }
}
