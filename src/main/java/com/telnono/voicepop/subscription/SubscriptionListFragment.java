/*
 * Lists the purchasable subscription plans side by side and starts a store purchase when one is
 * tapped. When the view is created it connects to the billing service through the repository. It
 * then queries two subscription SKUs off the main thread, turns them into an Annual and a Monthly
 * SubscriptionDetails, and installs the adapter on the main thread. A finished purchase comes back
 * through onActivityResult, which logs analytics and verifies subscriptions behind a blocking
 * dialog, then leaves the screen. Every Rx chain goes into one CompositeDisposable, which
 * onDestroyView disposes before disconnecting from billing.
 */
package com.telnono.voicepop.subscription;

import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.vending.billing.IInAppBillingService;
import com.telnono.voicepop.App;
import com.telnono.voicepop.R;
import com.telnono.voicepop.utils.AnalyticsManager;
import com.telnono.voicepop.utils.BillingUtils;
import com.telnono.voicepop.utils.RxUtils;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class SubscriptionListFragment extends Fragment {
    @BindView(R.id.image_back)
    View backImage;
    @BindView(R.id.text_back)
    View backText;
    @BindView(R.id.progress_bar)
    ProgressBar progressBar;
    @BindView(R.id.recycler)
    RecyclerView recyclerView;

    private SubscriptionRecyclerAdapter adapter;
    private Unbinder unbinder;

    /**
     * Set only when the connection succeeds. onActivityResult hands it to verification, so it is
     * still null if the connection never completed.
     */
    IInAppBillingService inAppBillingService;

    private CompositeDisposable disposable = new CompositeDisposable();

    private SubscriptionRepository subscriptionRepository;

    private MaterialDialog materialDialog;
    /**
     * Remembered when a plan is tapped, so the success event after the purchase flow can report
     * its plan, price and currency. It is null if no tap happened in this instance.
     */
    private SubscriptionDetails currentSubscription;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AnalyticsManager.log(AnalyticsManager.EventType.SUBSCRIPTIONS_LIST_OPENED);

    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_subscription_list, container, false);
        unbinder = ButterKnife.bind(this, view);
        // The repository must be fetched before the connection below, because every later step
        // goes through it.
        subscriptionRepository = ((App) getActivity().getApplication()).getSubscriptionRepository();
        // Shifts all content down by the status bar height, so nothing sits under the bar.
        view.setPadding(0, getStatusBarHeight(), 0, 0);
        backImage.setOnClickListener(v -> getActivity().onBackPressed());
        backText.setOnClickListener(v -> getActivity().onBackPressed());
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));

        // The first doOnSuccess stores the service before the second starts loading, so later
        // purchase and verification steps can reach it. On failure a toast is shown and the screen
        // closes. The subscribe callbacks only log, because the work happens in the side-effect
        // operators.
        disposable.add(subscriptionRepository.connectToPurchaseServer(getContext())
                .doOnSuccess(s -> inAppBillingService = s)
                .doOnSuccess(service -> startLoadSubscriptionInfo(service))
                .doOnError(error -> showErrorAndExit())
                .subscribe(s -> {}, throwable -> Log.e("DDDD", throwable.toString())));

        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the purchase request code is handled here; any other result goes to the superclass
        // alone.
        if (requestCode == BillingUtils.REQUEST_CODE_BUY) {
            // BillingUtils decides whether the purchase succeeded. On failure the user only sees a
            // toast and stays on the list.
            if (BillingUtils.onActivityResult(requestCode, resultCode, data)) {
                if(currentSubscription!=null) {
                    AnalyticsManager.log(AnalyticsManager.EventType.SUBSCRIPTIONS_SUCCESSFUL,
                            new Pair<String, Object>("planType", currentSubscription.getDuration()),
                            new Pair<String, Object>("price", currentSubscription.getPrice()),
                            new Pair<String, Object>("currency", currentSubscription.getCurrency()));
                }
                // Verification runs on the io scheduler and its result arrives on the main thread.
                // The dialog opens on subscription and closes after success or error. Only a
                // success navigates back.
                disposable.add(subscriptionRepository.verifySubscriptions(inAppBillingService, getContext())
                        .filter(verificationResponse -> BillingUtils.onActivityResult(requestCode, resultCode, data))
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .doOnSubscribe(disposable -> showLoadingDialog())
                        .doAfterTerminate(this::closeLoadingDialog)
                        .subscribe(response -> getActivity().onBackPressed(),
                                throwable -> Log.e("DDDD", throwable.toString())));
            } else {
                Toast.makeText(getContext(), "Error occurred while purchasing", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * The progress dialog is indeterminate and cannot be cancelled, so the user waits for
     * verification. It is kept in a field so closeLoadingDialog can dismiss it.
     */
    private void showLoadingDialog() {
        materialDialog = new MaterialDialog.Builder(getContext())
                .cancelable(false)
                .title("Loading")
                .content("Please, wait")
                .progress(true, 0)
                .show();
    }

    private void closeLoadingDialog() {
        // Guards against closing before a dialog was ever shown.
        if (materialDialog != null) {
            materialDialog.dismiss();
        }
    }

    /**
     * Fetches both SKUs in one blocking call on the io scheduler. Fewer than two results become an
     * error, which shows a toast and exits. generateList treats entry 0 as the annual plan and
     * entry 1 as the monthly one, so the order BillingUtils returns decides the mapping.
     */
    private void startLoadSubscriptionInfo(IInAppBillingService service) {
        disposable.add(Single.fromCallable(() -> BillingUtils.getInAppPurchases(getContext(), service, "subs",
                "voice_pop_annual_subscription_99", "voice_pop_monthly_subscription_9"))
                .flatMap(details -> details.size() >= 2 ?
                        Single.just(details) :
                        Single.error(new RuntimeException("Must be equals or more than 2 subscription types")))
                .map(details -> generateList(details.get(0), details.get(1)))
                .doOnError(Timber::e)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSuccess(subscriptionDetails -> progressBar.setVisibility(View.GONE))
                .doOnError(throwable -> showErrorAndExit())
                .doOnSuccess(list -> adapter = new SubscriptionRecyclerAdapter(list, getRecyclerViewScale()))
                .doOnSuccess(list -> adapter.setOnClickSubscribe(subscriptionDetails -> {
                    AnalyticsManager.log(AnalyticsManager.EventType.SUBSCRIPTIONS_SELECT, new Pair<String, Object>("planType", subscriptionDetails.getDuration()));
                    currentSubscription = subscriptionDetails;
                    // The purchase SKU is chosen from the duration label: exactly "Monthly" buys
                    // the monthly SKU, and any other label buys the annual one.
                    BillingUtils.purchaseProduct(this,
                            service,
                            subscriptionDetails.getDuration().equals("Monthly") ?
                                    "voice_pop_monthly_subscription_9" :
                                    "voice_pop_annual_subscription_99");
                }))
                .subscribe(list -> recyclerView.setAdapter(adapter),
                        Timber::e));
    }

    /**
     * Shared by connection failures and load failures: it shows a toast, then pops the screen.
     */
    private void showErrorAndExit() {
        Toast.makeText(getContext(), "Error while loading subscriptions", Toast.LENGTH_SHORT)
                .show();
        getActivity().onBackPressed();
    }

    /**
     * Builds the list in a fixed order, Annual first, then Monthly. The annual detail line divides
     * the micros price by 1,000,000 and then by 12, so 99,000,000 micros in USD gives "8.25 USD
     * per month". The format uses the default locale, so the decimal separator follows the device.
     * The Monthly plan gets an empty detail line and no discount.
     */
    private List<SubscriptionDetails> generateList(BillingUtils.InAppSubscription yearSubscription, BillingUtils.InAppSubscription monthSubscription) {
        ArrayList<SubscriptionDetails> list = new ArrayList<>();
        list.add(new SubscriptionDetails(
                "Annual",
                yearSubscription.getPrice(),
                yearSubscription.getCurrency(),
                String.format("%.2f %s per month", yearSubscription.getPriceInMicros() / 1_000_000f / 12, yearSubscription.getCurrency()),
                true,
                subscriptionRepository.getSalePercent(),
                subscriptionRepository.isHasYearTranscription()));
        list.add(new SubscriptionDetails(
                "Monthly",
                monthSubscription.getPrice(),
                monthSubscription.getCurrency(),
                "",
                false,
                0,
                subscriptionRepository.hasSubscriptions()));
        return list;
    }

    /**
     * Looks up the platform dimension named status_bar_height and returns 0 when the id is not
     * found.
     */
    private int getStatusBarHeight() {
        int statusBarHeight = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            statusBarHeight = getResources().getDimensionPixelSize(resourceId);
        }
        return statusBarHeight;
    }

    /**
     * Chooses a card scale from the screen height in dp, that is pixels divided by density. For
     * example, 1920 px at density 3 gives 640 dp, which falls in the under-700 band and returns
     * 0.88. The bands are under 500 → 0.75, under 700 → 0.88, under 800 → 0.95, otherwise 1.
     */
    private float getRecyclerViewScale() {
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float density = getResources().getDisplayMetrics().density;
        float dpHeight = outMetrics.heightPixels / density;

        if (dpHeight < 500) {
            return 0.75f;
        } else if (dpHeight < 700) {
            return 0.88f;
        } else if (dpHeight < 800) {
            return 0.95f;
        } else {
            return 1f;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unbinding first stops view access, and disposing next cancels pending chains that would
        // touch views or the service. Only after that is the billing connection released.
        unbinder.unbind();
        RxUtils.dispose(disposable);
        subscriptionRepository.disconnectFromPurchaseServer(getContext());
    }
}
