package com.telnono.voicepop.utils;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.os.RemoteException;

import androidx.fragment.app.Fragment;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import timber.log.Timber;

/**
 * Calls on the store's billing service (API 3): product details, the buy flow and its result.
 */
public class BillingUtils {
    /**
     * Checked by onActivityResult to tell this flow's result from others.
     */
    public static final int REQUEST_CODE_BUY = 1001;
    public static final int API_VERSION = 3;

    /**
     * Product details of the given SKUs, in the order asked; SKUs the store does not know are
     * left out.
     */
    public static List<InAppSubscription> getInAppPurchases(Context context, IInAppBillingService service, String itemType,
                                                            String... skus) throws RemoteException, JSONException {
        Bundle query = new Bundle();
        // The store reads the SKUs as an ArrayList of strings under this key.
        query.putStringArrayList("ITEM_ID_LIST", new ArrayList<>(Arrays.asList(skus)));
        Bundle answer = service.getSkuDetails(API_VERSION, context.getPackageName(), itemType, query);
        if (answer.getInt("RESPONSE_CODE") != 0) {
            throw new IllegalStateException("The store answered " + answer.getInt("RESPONSE_CODE"));
        }
        // Keyed by productId so the result can follow the asked order whatever order the store
        // answers in.
        Map<String, InAppSubscription> byId = new HashMap<>();
        for (String json : answer.getStringArrayList("DETAILS_LIST")) {
            JSONObject details = new JSONObject(json);
            // price_amount_micros is the price times 1,000,000; e.g. 9.99 becomes 9,990,000.
            byId.put(details.getString("productId"), new InAppSubscription(details.getString("price"),
                    details.getString("price_currency_code"), details.getLong("price_amount_micros")));
        }
        List<InAppSubscription> result = new ArrayList<>();
        for (String sku : skus) {
            // Unknown SKUs are skipped, so the list can be shorter and later positions shift
            // forward.
            if (byId.containsKey(sku)) {
                result.add(byId.get(sku));
            }
        }
        return result;
    }

    /**
     * Starts the store's buy flow for the subscription; its result arrives at the fragment's
     * onActivityResult with REQUEST_CODE_BUY. When the store gives no flow, the fragment gets a
     * cancelled result at once.
     */
    public static void purchaseProduct(Fragment fragment, IInAppBillingService service, String sku) {
        try {
            Bundle answer = service.getBuyIntent(API_VERSION, fragment.requireContext().getPackageName(), sku, "subs", null);
            PendingIntent buyIntent = answer.getParcelable("BUY_INTENT");
            // Both are needed: a code of 0 with no intent also falls through to the cancelled
            // result.
            if (answer.getInt("RESPONSE_CODE") == 0 && buyIntent != null) {
                // Started from the fragment so that its own onActivityResult gets the result.
                fragment.startIntentSenderForResult(buyIntent.getIntentSender(), REQUEST_CODE_BUY, new Intent(), 0, 0, 0, null);
                return;
            }
            Timber.w("The store answered %d to buying %s", answer.getInt("RESPONSE_CODE"), sku);
        } catch (RemoteException | IntentSender.SendIntentException e) {
            Timber.e(e);
        }
        // Reached on every path that did not start the flow, exceptions included, so the fragment
        // always gets exactly one result.
        fragment.onActivityResult(REQUEST_CODE_BUY, Activity.RESULT_CANCELED, null);
    }

    /**
     * True only for a completed purchase: the buy request, RESULT_OK, store code 0 and purchase
     * data.
     */
    public static boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return requestCode == REQUEST_CODE_BUY && resultCode == Activity.RESULT_OK && data != null
                && data.getIntExtra("RESPONSE_CODE", 0) == 0 && data.getStringExtra("INAPP_PURCHASE_DATA") != null;
    }

    public static class InAppSubscription {
        private final String price;
        private final String currency;
        private final long priceInMicros;

        public InAppSubscription(String price, String currency, long priceInMicros) {
            this.price = price;
            this.currency = currency;
            this.priceInMicros = priceInMicros;
        }

        /** The store's formatted price, e.g. "$9.99". */
        public String getPrice() {
            return price;
        }

        /** ISO 4217 code, e.g. "USD". */
        public String getCurrency() {
            return currency;
        }

        public long getPriceInMicros() {
            return priceInMicros;
        }
    }
}
