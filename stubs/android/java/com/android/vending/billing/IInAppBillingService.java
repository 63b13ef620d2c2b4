// Stand-in for the Google Play in-app billing service, API v3 (AIDL
// com.android.vending.billing.IInAppBillingService): there is no Play store here, so asInterface
// hands out an in-process store that answers unpaid. Billing is supported, no purchase is owned,
// sku details carry one listed price (Store.PRICE), and a buy ends unpaid (response 1, user
// cancelled). Only test code may fill Store.purchasedSkus, which getPurchases then reports as owned.
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public interface IInAppBillingService extends IInterface {

    int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

    Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
            throws RemoteException;

    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
            throws RemoteException;

    abstract class Stub extends Binder implements IInAppBillingService {

        public static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** The service behind the binder if it is local, else (no Play store here) the store stand-in. */
        public static IInAppBillingService asInterface(IBinder binder) {
            if (binder != null) {
                IInterface local = binder.queryLocalInterface(DESCRIPTOR);
                if (local instanceof IInAppBillingService) {
                    return (IInAppBillingService) local;
                }
            }
            return new Store();
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }

    /** The in-process store: answers unpaid unless a test has put skus in purchasedSkus. */
    class Store extends Stub {

        public static final int RESULT_OK = 0;
        public static final int RESULT_USER_CANCELED = 1;

        /** The price the store lists for every sku. */
        public static final String PRICE = "$4.99";
        /** Skus reported as owned by getPurchases. Production code never sets it; tests may. */
        public static final List<String> purchasedSkus = new ArrayList<>();

        @Override
        public int isBillingSupported(int apiVersion, String packageName, String type) {
            return RESULT_OK;
        }

        @Override
        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
            ArrayList<String> details = new ArrayList<>();
            ArrayList<String> skus = skusBundle.getStringArrayList("ITEM_ID_LIST");
            if (skus != null) {
                for (String sku : skus) {
                    details.add("{\"productId\":" + JSONObject.quote(sku) + ",\"type\":" + JSONObject.quote(type) + ",\"price\":" + JSONObject.quote(PRICE) + "}");
                }
            }
            Bundle result = new Bundle();
            result.putInt("RESPONSE_CODE", RESULT_OK);
            result.putStringArrayList("DETAILS_LIST", details);
            return result;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            Bundle result = new Bundle();
            result.putInt("RESPONSE_CODE", RESULT_USER_CANCELED);
            return result;
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            ArrayList<String> items = new ArrayList<>();
            ArrayList<String> data = new ArrayList<>();
            ArrayList<String> signatures = new ArrayList<>();
            synchronized (purchasedSkus) {
                for (String sku : purchasedSkus) {
                    items.add(sku);
                    data.add("{\"productId\":" + JSONObject.quote(sku) + ",\"packageName\":" + JSONObject.quote(packageName)
                            + ",\"purchaseState\":0}");
                    signatures.add("");
                }
            }
            Bundle result = new Bundle();
            result.putInt("RESPONSE_CODE", RESULT_OK);
            result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
            result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
            result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
            return result;
        }
    }
}
