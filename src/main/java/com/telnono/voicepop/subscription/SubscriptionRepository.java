package com.telnono.voicepop.subscription;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Pair;

import com.android.vending.billing.IInAppBillingService;
import com.jakewharton.rxrelay2.PublishRelay;
import com.telnono.voicepop.socket.NetworkService;
import com.telnono.voicepop.utils.BillingUtils;

import io.reactivex.Observable;
import io.reactivex.Single;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import timber.log.Timber;

/**
 * The user's plan state: the quota and days from the backend's user/me, the plan prices from the
 * store, and the connection to the store's billing service. Every change is posted on
 * SUBSCRIPTION_CHANGED_BUS.
 */
public class SubscriptionRepository {
    /**
     * Static, so every instance posts on the same relay; the value is always true and only the
     * event counts. Subscribers miss posts made before they subscribe.
     */
    public static final PublishRelay<Boolean> SUBSCRIPTION_CHANGED_BUS = PublishRelay.create();

    private static final String YEAR_SKU = "voice_pop_annual_subscription_99";
    private static final String MONTH_SKU = "voice_pop_monthly_subscription_9";

    private final NetworkService networkService;
    /** Each binding with the context it was made from, so a context unbinds only its own. */
    private final List<Pair<Context, ServiceConnection>> connections = new ArrayList<>();

    private volatile long userId;
    /**
     * The count shown until user/me is first read.
     */
    private volatile int transcriptionsLeft = 10;
    private volatile int daysLeft;
    private volatile List<NetworkService.GetUserInformationResponse.Subscription> subscriptions = new ArrayList<>();
    // The store's price of the monthly plan and the annual plan's saving; unknown until a connect.
    private volatile String monthPrice;
    /**
     * Zero until the store's prices are read.
     */
    private volatile int salePercent;

    /**
     * appContext is not kept: each binding uses the context its caller passes.
     */
    public SubscriptionRepository(Context appContext, NetworkService networkService) {
        this.networkService = networkService;
    }

    /**
     * Fetches user/me, keeps its numbers and posts the change.
     */
    public Single<NetworkService.GetUserInformationResponse> updateUserInformation() {
        return networkService.getUserInformation()
                .doOnSuccess(info -> {
                    userId = info.getId();
                    transcriptionsLeft = info.getRemainingTranscriptions();
                    daysLeft = info.getRemainingDays();
                    // The backend may omit the list; an empty one keeps hasActive from meeting
                    // null.
                    subscriptions = info.getSubscriptions() == null ? new ArrayList<>() : info.getSubscriptions();
                    fireChanged();
                });
    }

    /**
     * Binds the store's billing service; emits it once connected, having read the plan prices.
     */
    public Single<IInAppBillingService> connectToPurchaseServer(Context context) {
        return Single.create(emitter -> {
            ServiceConnection connection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder binder) {
                    IInAppBillingService service = IInAppBillingService.Stub.asInterface(binder);
                    // asInterface gives null for a null binder, and then there is nothing to call.
                    if (service == null) {
                        emitter.onError(new IllegalStateException("The store gave no billing service"));
                        return;
                    }
                    // Prices are read before onSuccess, so subscribers see them already set.
                    loadPrices(context, service);
                    emitter.onSuccess(service);
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                }
            };
            // Recorded before binding, so disconnectFromPurchaseServer can unbind it even if the
            // service never connects.
            synchronized (connections) {
                connections.add(new Pair<>(context, connection));
            }
            Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
            if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
                emitter.onError(new IllegalStateException("The store's billing service is not available"));
            }
        });
    }

    /**
     * Sends each of the store's subscriptions to the backend to verify, then refreshes the user
     * information, which is what it emits (also when there is nothing to verify).
     */
    public Single<NetworkService.GetUserInformationResponse> verifySubscriptions(IInAppBillingService service, Context context) {
        // A null continuation token asks for the first page of the owned subscriptions.
        return Single.fromCallable(() -> service.getPurchases(BillingUtils.API_VERSION, context.getPackageName(), "subs", null))
                .flatMapObservable(answer -> {
                    // Any code but 0 fails the whole chain before anything is sent to the backend.
                    if (answer.getInt("RESPONSE_CODE") != 0) {
                        throw new IllegalStateException("The store answered " + answer.getInt("RESPONSE_CODE"));
                    }
                    return Observable.fromIterable(answer.getStringArrayList("INAPP_PURCHASE_DATA_LIST"));
                })
                .map(JSONObject::new)
                .flatMapSingle(purchase -> networkService.verifySubscription(new NetworkService.VerifySubscriptionRequest(
                        new NetworkService.VerifySubscriptionRequest.Receipt(purchase.getString("packageName"),
                                purchase.getString("productId"), purchase.getString("purchaseToken"), true))))
                .toList()
                .flatMap(verified -> updateUserInformation());
    }

    /**
     * Unbinds every binding made from this context.
     */
    public void disconnectFromPurchaseServer(Context context) {
        synchronized (connections) {
            Iterator<Pair<Context, ServiceConnection>> iterator = connections.iterator();
            while (iterator.hasNext()) {
                Pair<Context, ServiceConnection> binding = iterator.next();
                // Identity, not equals: only bindings made from this very context instance are
                // matched.
                if (binding.first == context) {
                    context.unbindService(binding.second);
                    // Removing through the iterator avoids a ConcurrentModificationException.
                    iterator.remove();
                }
            }
        }
    }

    private void loadPrices(Context context, IInAppBillingService service) {
        try {
            List<BillingUtils.InAppSubscription> plans = BillingUtils.getInAppPurchases(context, service, "subs", YEAR_SKU, MONTH_SKU);
            // Year first, month second, the order asked; if the store lacks either, get throws, is
            // logged below, and the old prices stay.
            BillingUtils.InAppSubscription year = plans.get(0);
            BillingUtils.InAppSubscription month = plans.get(1);
            monthPrice = month.getPrice();
            // The annual plan's saving against twelve months; e.g. year 60,000,000 micros and
            // month 10,000,000 give 1 - 60/120 = 0.5, so 50.
            salePercent = Math.round((1 - year.getPriceInMicros() / (month.getPriceInMicros() * 12f)) * 100);
            fireChanged();
        } catch (Exception e) {
            Timber.e(e, "Plan prices not read from the store");
        }
    }

    public boolean canTranscript() {
        // Either free transcriptions or remaining days allow one.
        return transcriptionsLeft > 0 || daysLeft > 0;
    }

    public boolean hasSubscriptions() {
        // A null SKU matches any subscription.
        return hasActive(null);
    }

    public boolean isHasMonthTranscription() {
        return hasActive(MONTH_SKU);
    }

    public boolean isHasYearTranscription() {
        return hasActive(YEAR_SKU);
    }

    /** Whether the backend holds a subscription that has not expired, of the given SKU or any. */
    private boolean hasActive(String sku) {
        for (NetworkService.GetUserInformationResponse.Subscription subscription : subscriptions) {
            if (!subscription.isExpired() && (sku == null || sku.equals(subscription.getRemoteId()))) {
                return true;
            }
        }
        return false;
    }

    public int getTranscriptionsLeft() {
        return transcriptionsLeft;
    }

    public int getDaysLeft() {
        return daysLeft;
    }

    public String getMonthPrice() {
        return monthPrice;
    }

    public int getSalePercent() {
        return salePercent;
    }

    /**
     * Counts one used free transcription until user/me is next read.
     */
    public void decreaseTranscriptionLeft() {
        // Never goes below zero; the change is posted either way.
        if (transcriptionsLeft > 0) {
            transcriptionsLeft--;
        }
        fireChanged();
    }

    public long getUserId() {
        return userId;
    }

    /** Changes come from the main and io threads; the relay needs them one at a time. */
    private static synchronized void fireChanged() {
        SUBSCRIPTION_CHANGED_BUS.accept(true);
    }
}
