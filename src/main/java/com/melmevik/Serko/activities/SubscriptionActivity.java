/*
 * Shows the premium subscription offer and drives the Play in-app billing steps that decide what
 * the screen displays. Each billing step builds a BillingRunnable carrying an Action, the
 * subscription sku and this activity, then runs it. Results come back through the public methods
 * resultPurchasedProduct, resultProductQuery and performBuyIntent, and the purchase itself
 * finishes in onActivityResult under request code 322. The static
 * AppApplication.isPremiumSubscriber flag is shared with the pager adapter and decides how many
 * pages exist. The "SOL_SETUP_SHOWN" preference decides whether leaving goes to PreferenceActivity
 * with a cleared task or simply back.
 */
package com.melmevik.Serko.activities;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.CallSuper;
import androidx.annotation.DrawableRes;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.android.vending.billing.IInAppBillingService;
import com.melmevik.Serko.AppApplication;
import com.melmevik.Serko.R;
import com.melmevik.Serko.api.enums.Action;
import com.melmevik.Serko.core.BillingRunnable;
import com.melmevik.Serko.core.MapSubscription;
import com.melmevik.Serko.fragments.main.SubscriptionScreensFragment;
import com.melmevik.Serko.util.PrefUtils;

import java.util.ArrayList;

public class SubscriptionActivity extends BaseActivity {

    ////////////////////////////////////////////////////////////////////////////////
    //
    // VARIABLES
    //
    ////////////////////////////////////////////////////////////////////////////////

    LinearLayout toolbarHomeLayout;
    ImageView imgToolbarHome;
    TextView txtToolbarTitle;

    private TextView textTop;
    private Button btnSubscription;
    private ViewPager mPager;
    private SubscriptionPagerAdapter mPagerAdapter;

    /**
     * Product price. Only resultProductQuery sets it, when the query succeeds, and only the first
     * pager page receives it; it stays null otherwise.
     */
    private String mProductPrice;

    private float density;
    /**
     * Becomes true when the purchase lookup reports a premium state that differs from the static
     * flag. Close and back then restart MainActivity with a cleared task instead of just
     * returning.
     */
    private boolean subscriptionUnexpectedChange = false;

    ////////////////////////////////////////////////////////////////////////////////
    //
    // SUPER METHODS
    //
    ////////////////////////////////////////////////////////////////////////////////

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_subscription);

        // Set a Toolbar to replace the ActionBar.
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        final ActionBar mActionBar = getSupportActionBar();
        mActionBar.setDisplayHomeAsUpEnabled(false);
        mActionBar.setDisplayShowTitleEnabled(false);

        toolbarHomeLayout = findViewById(R.id.toolbar_home_layout);
        imgToolbarHome   = findViewById(R.id.toolbar_home);
        txtToolbarTitle  = findViewById(R.id.toolbar_title);

        setTitleText(R.string.billing_title);

        // When the preference is set, the custom up control calls BaseActivity's back handling
        // directly, which skips this class's onBackPressed override.
        if (PrefUtils.getBooleanPreferences("SOL_SETUP_SHOWN", false)) {
            setDisplayHomeAsUpEnabled(true, v -> SubscriptionActivity.super.onBackPressed());
            setHomeAsUpIndicator(R.drawable.ic_home_up_indicator);
        }

        // Get pixel density of the device, e.g. 1.5 or 2.5 -> this is to be used to measure in density-independent pixels
        density = getResources().getDisplayMetrics().density;

        textTop = findViewById(R.id.text_top);

        btnSubscription = findViewById(R.id.btn_subscription);
        btnSubscription.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The close path applies when the user is already premium or the button text
                // equals the alert_close string. The button gets that text when billing is
                // unsupported or the product query fails.
                if (AppApplication.isPremiumSubscriber || ((TextView) v).getText().toString().equals(getString(R.string.alert_close))) {
                    // If setup has not been shown, the app restarts at PreferenceActivity in a
                    // fresh task. Otherwise MainActivity is restarted only when the premium state
                    // changed. The activity finishes in every case.
                    if (!PrefUtils.getBooleanPreferences("SOL_SETUP_SHOWN", false)) {
                        onActivityChange(PreferenceActivity.class, true, "", Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    } else {
                        if (subscriptionUnexpectedChange) {
                            onActivityChange(MainActivity.class, true, "", Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        }
                    }
                    finish();
                } else {
                    // Buy path: asks the billing helper for a buy intent for the subscription sku;
                    // run() is called directly on the UI thread.
                    final BillingRunnable billingRunnable = new BillingRunnable();

                    billingRunnable.action = Action.ACTION_BILLING_BUY_INTENT;
                    billingRunnable.sku = "premium_subscription_4";

                    billingRunnable.that = SubscriptionActivity.this;

                    billingRunnable.run();
                }
            }
        });

        // Screen width in pixels
        float width = getResources().getDisplayMetrics().widthPixels;

        // Set PagerAdapter
        mPager = findViewById(R.id.fragment_pager);

        // The page margin is negative, so neighbouring pages peek in beside the current one.
        // Example: width 1080 px at density 2.0 gives 1080 - 972 = 108, negated to -108, then -108
        // - 130 = -238 px.
        float margin = width - (0.9f * width);
        margin *= -1.f;
        margin += -65.f * density;

        mPager.setPageMargin((int) margin);
        // Keeps two pages on each side alive, so the peeking neighbours are not rebuilt while
        // swiping.
        mPager.setOffscreenPageLimit(2);
        mPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);

                // Indexes premium_screens by page position, so that array needs at least as many
                // entries as the adapter has pages.
                textTop.setText(getResources().getStringArray(R.array.premium_screens)[position]);
            }
        });

        // Runs last because the billing results write to textTop, btnSubscription and mPager,
        // which are assigned above.
        initiateSubscriptionScreen();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        if (!PrefUtils.getBooleanPreferences("SOL_SETUP_SHOWN", false)) {
            getMenuInflater().inflate(R.menu.main, menu);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        switch (id) {
            case R.id.action_skip: {
                // Skip leads into PreferenceActivity during setup; afterwards it just closes this
                // screen.
                if (!PrefUtils.getBooleanPreferences("SOL_SETUP_SHOWN", false)) {
                    onActivityChange(PreferenceActivity.class, true, "", Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                }

                finish();

                return true;
            }
            // Home goes back through BaseActivity and reports the item as not consumed.
            case android.R.id.home:
                // Invoke the superclass to handle it.
                super.onBackPressed();

                return false;
        }

        return super.onOptionsItemSelected(item);
    }

    @CallSuper
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // 322 is the request code passed to startIntentSenderForResult in performBuyIntent.
        // RESPONSE_CODE falls back to -100 when absent, and manageBillingResponseError turns that
        // into the generic message.
        if (requestCode == 322) {
            final String purchaseData;
            final int responseCode;

            responseCode = data.getIntExtra("RESPONSE_CODE", -100);
            purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");

            if (resultCode == RESULT_OK) {
                // Response 0 means the purchase succeeded. The static flag is set, SOL_SETUP_SHOWN
                // is reset to false and the app restarts at PreferenceActivity.
                if (responseCode == 0) {
                    Log.v("SubscriptionActivity", "Purchase completed");

                    AppApplication.isPremiumSubscriber = true;

                    PrefUtils.putPreferences("SOL_SETUP_SHOWN", false);

                    onActivityChange(PreferenceActivity.class, true, "", Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    finish();
                } else {
                    Log.e("SubscriptionActivity", SubscriptionActivity.manageBillingResponseError(responseCode) + ", code: " + responseCode);
                }
            } else if (resultCode == RESULT_CANCELED) {
                // Cancel, do nothing.
                return;
            } else {
                // Any result that is neither OK nor cancelled is shown to the user and logged with
                // its numeric code.
                final String toastText = "There was a problem, error code " + resultCode;

                Toast.makeText(SubscriptionActivity.this, toastText, Toast.LENGTH_SHORT).show();

                Log.e("SubscriptionActivity", toastText);
            }
        }

        // Reached for other request codes and for non-cancel results; the cancel branch returns
        // before this call.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // While SOL_SETUP_SHOWN is false, back does nothing, so during setup the user leaves only
        // through the button or the skip action.
        if (PrefUtils.getBooleanPreferences("SOL_SETUP_SHOWN", false)) {
            if (subscriptionUnexpectedChange) {
                onActivityChange(MainActivity.class, true, "", Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                finish();
            } else {
                super.onBackPressed();
            }
        }
    }

    ////////////////////////////////////////////////////////////////////////////////
    //
    // CUSTOM METHODS
    //
    ////////////////////////////////////////////////////////////////////////////////

    private void initiateSubscriptionScreen() {
        // Without a service connection, this call only starts setting one up and fills in nothing
        // on the screen.
        if (AppApplication.serviceConn != null) {
            // If subscriptions are supported, it looks up an existing purchase of the sku.
            // Otherwise the button turns into a close button, and checkIfSupported has already put
            // the error text in textTop.
            if (SubscriptionActivity.checkIfSupported(this, AppApplication.billingService, textTop)) {
                BillingRunnable billingRunnable = new BillingRunnable();

                billingRunnable.action = Action.ACTION_BILLING_FIND_PURCHASE;
                billingRunnable.sku = "premium_subscription_4";
                billingRunnable.that = this;

                billingRunnable.run();
            } else {
                btnSubscription.setText(getResources().getString(R.string.alert_close).toUpperCase());
            }
        } else {
            AppApplication.setUpBillingServiceConn();
        }
    }

    /**
     * Asks the billing service, at API version 3, whether the "subs" item type is supported. Only
     * response 0 returns true. A null service, any other code or a RemoteException returns false,
     * and textView, when non-null, shows the mapped error for a non-zero code.
     */
    public static boolean checkIfSupported(Context context, IInAppBillingService billingService, TextView textView) {
        // check to see in-app billing is supported on this device or not
        if (billingService == null) {
            return false;
        }

        // Set the state based on the response received from the checkBillingSupported()
        try {
            int code = billingService.isBillingSupported(3, context.getPackageName(), "subs");

            if (code == 0) {
                // In-App Billing for subscriptions is supported on this device

                return true;
            } else {
                // In-App Billing for subscriptions is not supported on this device.
                Log.e("SubscriptionActivity", SubscriptionActivity.manageBillingResponseError(code) + ", code: " + code);

                if (textView != null) {
                    textView.setText(SubscriptionActivity.manageBillingResponseError(code));
                }

                return false;
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * A result of 0 means the lookup succeeded. Example: the flag is false and purchase is true,
     * so the change is recorded, the flag becomes true, the button reads close and a one-page
     * pager is shown. When not premium, it goes on to query the price. A non-zero result is only
     * logged, and the pager stays without an adapter.
     */
    public void resultPurchasedProduct(boolean purchase, int result) {
        if (result == 0) {
            if (AppApplication.isPremiumSubscriber != purchase) {
                subscriptionUnexpectedChange = true;
            }

            AppApplication.isPremiumSubscriber = purchase;

            if (AppApplication.isPremiumSubscriber) {
                btnSubscription.setText(getResources().getString(R.string.alert_close).toUpperCase());

                // Set PagerAdapter
                mPagerAdapter = new SubscriptionPagerAdapter(getSupportFragmentManager());

                mPager.setAdapter(mPagerAdapter);
            } else {
                performProductQuery();
            }
        } else {
            Log.e("SubscriptionActivity", SubscriptionActivity.manageBillingResponseError(result) + ", code: " + result);
        }
    }

    /**
     * Builds the ITEM_ID_LIST bundle holding the single subscription sku and runs the product
     * query, whose outcome arrives in resultProductQuery.
     */
    private void performProductQuery() {
        // query the server about the (one item) available to purchase on this merchant
        ArrayList<String> skuList = new ArrayList<String>();
        skuList.add("premium_subscription_4");

        final Bundle querySkus = new Bundle();
        querySkus.putStringArrayList("ITEM_ID_LIST", skuList);

        final BillingRunnable billingRunnable = new BillingRunnable();

        billingRunnable.action = Action.ACTION_BILLING_PRODUCT_QUERY;
        billingRunnable.querySkus = querySkus;
        billingRunnable.that = this;

        billingRunnable.run();
    }

    public void resultProductQuery(String price, int result) {
        if (result == 0) {
            // The price is stored before the adapter is created because getItem reads
            // mProductPrice for page 0.
            mProductPrice = price;

            // Sets the first heading by hand because onPageSelected does not fire for the initial
            // page.
            textTop.setText(getResources().getStringArray(R.array.premium_screens)[0]);

            // Set PagerAdapter
            mPagerAdapter = new SubscriptionPagerAdapter(getSupportFragmentManager());

            mPager.setAdapter(mPagerAdapter);
        } else {
            Log.e("SubscriptionActivity", SubscriptionActivity.manageBillingResponseError(result) + ", code: " + result);

            // On failure the error text replaces the heading and the button becomes close, so the
            // user can still leave.
            textTop.setText(SubscriptionActivity.manageBillingResponseError(result));

            btnSubscription.setText(getResources().getString(R.string.alert_close).toUpperCase());
        }
    }

    /**
     * Only RESPONSE_CODE 0 launches the Play purchase UI; Bundle.getInt returns 0 when the key is
     * missing. Other codes are logged and nothing is shown to the user.
     */
    public void performBuyIntent(Bundle bundle) {
        try {
            PendingIntent pendingIntent;
            final int response;

            pendingIntent = bundle.getParcelable("BUY_INTENT");
            response = bundle.getInt("RESPONSE_CODE");

            if (response == 0) {
                // Start purchase flow (this brings up the Google Play UI).
                // Result will be delivered through onActivityResult().
                startIntentSenderForResult(pendingIntent.getIntentSender(), 322, new Intent(), 0, 0, 0);
            } else {
                Log.e("SubscriptionActivity", SubscriptionActivity.manageBillingResponseError(response) + ", code: " + response);
            }
        } catch (IntentSender.SendIntentException e) {
            e.printStackTrace();
        }
    }

    ////////////////////////////////////////////////////////////////////////////////
    //
    // STATIC METHODS
    //
    ////////////////////////////////////////////////////////////////////////////////

    public static String manageBillingResponseError(int responseCode) {
        String errorMessage;

        switch (responseCode) {
            case 1: {
                errorMessage = AppApplication.getAppContext().getResources().getString(R.string.billing_response_error_code_1);

                break;
            }
            case 2: {
                errorMessage = AppApplication.getAppContext().getResources().getString(R.string.billing_response_error_code_2);
                break;
            }
            case 3: {
                errorMessage = AppApplication.getAppContext().getResources().getString(R.string.billing_response_error_code_3);

                break;
            }
            case 4: {
                errorMessage = AppApplication.getAppContext().getResources().getString(R.string.billing_response_error_code_4);

                break;
            }
            case 5: {
                errorMessage = AppApplication.getAppContext().getResources().getString(R.string.billing_response_error_code_5);

                break;
            }
            case 6: {
                errorMessage = AppApplication.getAppContext().getResources().getString(R.string.billing_response_error_code_6);

                break;
            }
            case 7: {
                errorMessage = AppApplication.getAppContext().getResources().getString(R.string.billing_response_error_code_7);

                break;
            }
            case 8: {
                errorMessage = AppApplication.getAppContext().getResources().getString(R.string.billing_response_error_code_8);

                break;
            }
            default: {
                errorMessage = AppApplication.getAppContext().getResources().getString(R.string.billing_response_error);

                break;
            }
        }

        return errorMessage;
    }

    ////////////////////////////////////////////////////////////////////////////////
    //
    // PRIVATE CLASSES
    //
    ////////////////////////////////////////////////////////////////////////////////

    /**
     * Pager adapter class, that holds fragments
     */
    class SubscriptionPagerAdapter extends FragmentStatePagerAdapter {
        // @Constructor
        public SubscriptionPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int i) {
            final SubscriptionScreensFragment fragment = new SubscriptionScreensFragment();

            // Screen is indexed directly by position, which holds because getCount never exceeds
            // Screen.length.
            fragment.imageReference = MapSubscription.Screen[i];
            // Only the first page carries the price; the others get null.
            fragment.price = (i==0) ? mProductPrice : null;
            // The fragment gets a snapshot of the static flag taken when the page is created.
            fragment.alreadyPremiumSubscriber = AppApplication.isPremiumSubscriber;

            return fragment;
        }

        @Override
        public int getCount() {
            // A premium user sees a single page; everyone else gets one page per entry in
            // MapSubscription.Screen.
            return AppApplication.isPremiumSubscriber ? 1 : MapSubscription.Screen.length;
        }
    }

    @Override
    public void setTitleText(CharSequence text) {
        txtToolbarTitle.setText(text);
    }

    @Override
    public void setTitleText(@StringRes int resId) {
        txtToolbarTitle.setText(resId);
    }

    @Override
    public void setDisplayHomeAsUpEnabled(Boolean clickable, View.OnClickListener onClickListener) {
        // The listener is attached even when the control is hidden; hiding uses GONE, so the
        // layout frees its space.
        toolbarHomeLayout.setVisibility(clickable ? View.VISIBLE : View.GONE);

        toolbarHomeLayout.setOnClickListener(onClickListener);
    }

    @Override
    public void setHomeAsUpIndicator(@DrawableRes int resId) {
        imgToolbarHome.setImageResource(resId);
    }
}
