package com.android.vending.billing;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stands in for the device's store app: its in-app billing service, which the app binds with the
 * action "com.android.vending.billing.InAppBillingService.BIND" in package "com.android.vending".
 * It sells the app's two plans, holds no purchases and ends every buy flow unpaid (the user
 * cancelled, or the plan is already owned). Only a test's own call to grantPurchaseForTest makes it
 * report a purchase; nothing in the app calls it.
 */
public class StoreStandIn extends IInAppBillingService.Stub {
    public static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    public static final String STORE_PACKAGE = "com.android.vending";

    private static final int RESULT_OK = 0;
    private static final int RESULT_USER_CANCELED = 1;
    private static final int RESULT_ITEM_ALREADY_OWNED = 7;

    /** SKU -> {price text, price in micros, title, billing period}. */
    private static final Map<String, Object[]> PLANS = new LinkedHashMap<>();

    static {
        PLANS.put("voice_pop_annual_subscription_99", new Object[]{"$99.99", 99_990_000L, "Annual plan", "P1Y"});
        PLANS.put("voice_pop_monthly_subscription_9", new Object[]{"$9.99", 9_990_000L, "Monthly plan", "P1M"});
    }

    private final List<String> grantedSkus = new ArrayList<>();

    /** The intent the app binds; the host registers this binder for it. */
    public static Intent bindIntent() {
        return new Intent(BIND_ACTION).setPackage(STORE_PACKAGE);
    }

    public static ComponentName componentName() {
        return new ComponentName(STORE_PACKAGE, StoreStandIn.class.getName());
    }

    /** For tests only: from now on the store reports the given plan as bought. */
    public synchronized void grantPurchaseForTest(String sku) {
        grantedSkus.add(sku);
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            Object[] plan = PLANS.get(sku);
            if (plan != null) {
                details.add(json("productId", sku, "type", type, "price", plan[0], "price_amount_micros", plan[1],
                        "price_currency_code", "USD", "title", plan[2], "description", plan[2],
                        "subscriptionPeriod", plan[3]));
            }
        }
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", RESULT_OK);
        answer.putStringArrayList("DETAILS_LIST", details);
        return answer;
    }

    /**
     * Never hands out a buy flow: an owned plan answers "already owned", any other the user's
     * cancel.
     */
    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", grantedSkus.contains(sku) ? RESULT_ITEM_ALREADY_OWNED : RESULT_USER_CANCELED);
        return answer;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> skus = new ArrayList<>();
        ArrayList<String> data = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        for (String sku : grantedSkus) {
            skus.add(sku);
            data.add(json("orderId", "STAND-IN." + sku, "packageName", packageName, "productId", sku,
                    "purchaseTime", System.currentTimeMillis(), "purchaseState", 0,
                    "purchaseToken", "stand-in-token." + sku, "autoRenewing", true));
            signatures.add("");
        }
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", RESULT_OK);
        answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        answer.putString("INAPP_CONTINUATION_TOKEN", null);
        return answer;
    }

    private static String json(Object... keysAndValues) {
        try {
            JSONObject object = new JSONObject();
            for (int i = 0; i < keysAndValues.length; i += 2) {
                object.put((String) keysAndValues[i], keysAndValues[i + 1]);
            }
            return object.toString();
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
