/*
 * Runs one Google Play billing request for subscriptions on a background thread and hands the
 * result back to the caller. The caller sets the public fields first, then runs the object on a
 * thread; `action` picks one of three calls: find an owned purchase, query product details, or
 * build a buy intent. Each result is posted to `that` on the UI thread, cast to
 * SubscriptionActivity, and skipped if the activity is finishing. A RemoteException from the
 * billing service is logged, and no callback is made.
 */
package com.melmevik.Serko.core;

import android.app.Activity;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;

import com.melmevik.Serko.AppApplication;
import com.melmevik.Serko.activities.SubscriptionActivity;
import com.melmevik.Serko.api.enums.Action;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingRunnable implements Runnable {
    
    /**
     * In the find-purchase branch, this is compared with each owned SKU; in the buy-intent branch,
     * it is the product to buy.
     */
    public String sku;
    public Action action;
    /**
     * When this is null, the find-purchase branch stores its result in AppApplication instead of
     * calling back.
     */
    public Activity that;
    /**
     * The caller fills this with the SKUs whose details the product-query branch asks for.
     */
    public Bundle querySkus = new Bundle();
    
    /**
     * Kept as fields rather than locals so the anonymous UI-thread runnables can read values
     * assigned after they are declared.
     */
    private String price;
    private boolean foundPurchasedProduct = false;
    
    @Override
    public void run() {
        
        // Set the thread priority
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
        
        try {
            
            // Bundle for MY_PURCHASES
            if (action == Action.ACTION_BILLING_FIND_PURCHASE) {
                
                // API version 3, subscription items only, and a null continuation token, which
                // asks for the first batch of purchases.
                Bundle ownedItems = AppApplication.billingService.getPurchases(3, AppApplication.getAppContext().getPackageName(), "subs", null);
                // Zero is the success code; on any other code the flag stays false but is still
                // reported.
                int responseCode = ownedItems.getInt("RESPONSE_CODE");
                
                if (responseCode == 0) {
                    ArrayList ownedSKUs = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                    ArrayList purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                    
                    // The two lists line up by index. For example, owned ["a", "b"] with sku "b"
                    // sets the flag at i = 1 and stops.
                    for (int i = 0; i < purchaseDataList.size(); ++i) {
                        Log.d("ACTION_BILLING_FIND_PURCHASE", "Owned sku: " + (String) ownedSKUs.get(i));
                        if (sku.equals(ownedSKUs.get(i))) {
                            foundPurchasedProduct = true;
                            break;
                        }
                    }
                }
                
                // No activity to report back to, store the result globally
                if (that == null) {
                    AppApplication.isPremiumSubscriber = foundPurchasedProduct;
                    
                } else {
                    // The isFinishing check avoids calling into an activity that is already being
                    // torn down.
                    that.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!that.isFinishing()) {
                                ((SubscriptionActivity) that).resultPurchasedProduct(foundPurchasedProduct, responseCode);
                            }
                        }
                    });
                }
            }
            
            // Bundle for PRODUCT_QUERY
            else if (action == Action.ACTION_BILLING_PRODUCT_QUERY) {
                
                Bundle skuDetails = AppApplication.billingService.getSkuDetails(3, AppApplication.getAppContext().getPackageName(), "subs", querySkus);
                int responseCode = skuDetails.getInt("RESPONSE_CODE");
                
                if (responseCode == 0) {
                    ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");
                    
                    // Only the first non-null entry is used, and the loop breaks even if parsing
                    // fails, so price can stay null.
                    for (String thisResponse : responseList) {
                        if (thisResponse != null) {
                            try {
                                JSONObject object = new JSONObject(thisResponse);
                                price = object.getString("price");
                                
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            
                            break;
                        }
                    }
                }
                
                // Reports the price, or null if none was read, together with the response code.
                that.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!that.isFinishing()) {
                            ((SubscriptionActivity) that).resultProductQuery(price, responseCode);
                        }
                    }
                });
            }
            
            // Bundle for BUY_INTENT
            else if (action == Action.ACTION_BILLING_BUY_INTENT) {
                
                // Final so the runnable can pass it on; the null argument is the developer
                // payload.
                final Bundle bundle = AppApplication.billingService.getBuyIntent(3, AppApplication.getAppContext().getPackageName(), sku, "subs", null);
                
                that.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!that.isFinishing()) {
                            ((SubscriptionActivity) that).performBuyIntent(bundle);
                        }
                    }
                });
            }
        }
        
        catch (RemoteException e) {
            e.printStackTrace();
        }
    }
}
