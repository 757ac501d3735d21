/*
 * Builds the settings screen and keeps it in step with the subscription state, the saved locales
 * and the stored media. onCreateView binds the views, wires the click handlers and starts
 * background work, adding each Rx chain to one CompositeDisposable that onDestroyView releases
 * before the views are unbound. setUpSubscription redraws the subscription rows at start and on
 * each SUBSCRIPTION_CHANGED_BUS event. setUpLocales redraws the locale list at start and when the
 * locale picker returns with request code 1. The media size is computed off the main thread and
 * shown through getDeleteMessagesText, which clearCache also uses to show zero after deleting.
 */
package com.telnono.voicepop.settings;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.afollestad.materialdialogs.MaterialDialog;
import com.appsflyer.AppsFlyerLib;
import com.bumptech.glide.Glide;
import com.flipboard.bottomsheet.BottomSheetLayout;
import com.flipboard.bottomsheet.commons.IntentPickerSheetView;
import com.google.common.collect.ImmutableMap;
import com.google.gson.Gson;
import com.telnono.voicepop.App;
import com.telnono.voicepop.LocaleActivity;
import com.telnono.voicepop.R;
import com.telnono.voicepop.files.FileManager;
import com.telnono.voicepop.models.SupportedLocale;
import com.telnono.voicepop.permission.PermissionFragment;
import com.telnono.voicepop.subscription.SubscriptionListFragment;
import com.telnono.voicepop.subscription.SubscriptionRepository;
import com.telnono.voicepop.tutorial.TutorialActivity;
import com.telnono.voicepop.utils.AnalyticsManager;
import com.telnono.voicepop.utils.BackPressed;
import com.telnono.voicepop.utils.FlagResourceUtils;
import com.telnono.voicepop.utils.RxUtils;

import io.reactivex.Completable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import timber.log.Timber;

/**
 * Settings screen fragment; through BackPressed it reports whether it consumed the back key.
 */
public class SettingsFragment extends PermissionFragment implements BackPressed {
    @BindView(R.id.bottomsheet)
    BottomSheetLayout bottomSheetLayout;

    @BindView(R.id.image_back)
    View backImage;

    @BindView(R.id.text_back)
    View backText;

    @BindView(R.id.text_replay_tutorial)
    TextView tutorialText;

    @BindView(R.id.layout_locales)
    ViewGroup localesLayout;

    @BindView(R.id.locales_list)
    LinearLayout localesList;

    @BindView(R.id.text_transcription_count_left)
    TextView transcriptionCountLeftText;

    @BindView(R.id.button_subscription)
    Button subscriptionButton;

    @BindView(R.id.text_restore_purchases)
    TextView restorePurchasesText;

    @BindView(R.id.arrow_restore_purchases)
    View restorePurchasesArrow;

    @BindView(R.id.divider_restore_purchases)
    View restorePurchasesDivider;

    @BindView(R.id.text_send_feedback)
    View feedbackLayout;

    @BindView(R.id.text_privacy)
    View privacyLayout;

    @BindView(R.id.text_help)
    View helpLayout;

    @BindView(R.id.text_terms)
    View termsLayout;

    @BindView(R.id.text_delete_messages)
    TextView deleteMessagesText;

    @BindView(R.id.text_tell_friend)
    TextView tellFriendText;

    @BindView(R.id.text_app_version)
    TextView appVersionText;

    @BindView(R.id.text_user_id)
    TextView userIdText;

    /**
     * Holds the chains started here: the folder size, the subscription bus, each restore attempt
     * and each delete. It is created in onCreateView before any of them is added.
     */
    CompositeDisposable disposable;
    /**
     * Default shared preferences, read by setUpLocales for the LOCALES string set, so it must be
     * assigned before setUpLocales runs.
     */
    SharedPreferences preferences;
    SubscriptionRepository subscriptionRepository;
    Unbinder unbinder;
    /**
     * Converts between SupportedLocale objects and the JSON strings kept in the LOCALES set.
     */
    Gson gson;
    /**
     * Most recent dialog opened by showLoadingDialog; null until the first restore attempt.
     */
    MaterialDialog materialDialog;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings, container, false);
        // Top padding equal to the status bar height keeps the scroll content below the bar; the
        // padding is 0 when that system dimension is not found.
        view.findViewById(R.id.scroll).setPadding(0, getStatusBarHeight(), 0, 0);

        // The BindView fields are null until this call, so every later use of them in this method
        // must come after it.
        unbinder = ButterKnife.bind(this, view);

        App app = (App) getActivity().getApplication();
        subscriptionRepository = app.getSubscriptionRepository();

        gson = new Gson();

        AnalyticsManager.log(AnalyticsManager.EventType.SETTINGS_SCREEN_SHOWN);

        backImage.setOnClickListener(v -> getActivity().onBackPressed());
        backText.setOnClickListener(v -> getActivity().onBackPressed());
        tutorialText.setOnClickListener(v -> startActivity(new Intent(getContext(), TutorialActivity.class)));
        appVersionText.setText(getAppVersionText());
        userIdText.setText(getUserIdText(subscriptionRepository.getUserId()));
        tellFriendText.setOnClickListener(v -> inviteUsers());
        feedbackLayout.setOnClickListener(v -> {
            // SENDTO with a mailto URI limits the chooser to email apps; the body begins with
            // blank lines, then the SDK level, device model and default locale.
            Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                    "mailto", "feedback@app-site.example", null));
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, "VoicePop Android feedback (v. " + "3.1 Beta" + ")");
            emailIntent.putExtra(Intent.EXTRA_TEXT,
                    String.format("\n\n\nAndroid: %d \nDevice: %s \nLocale: %s",
                            Build.VERSION.SDK_INT, Build.MODEL, Locale.getDefault().toString()));
            getActivity().startActivity(Intent.createChooser(emailIntent, "Send feedback"));
        });
        // Shared by the button and the count text. The analytics event tells an upgrade apart from
        // a first purchase, and adding to the back stack lets back return to this screen.
        View.OnClickListener onSubscriptionListener = click -> {
            if (subscriptionRepository.hasSubscriptions())
                AnalyticsManager.log(AnalyticsManager.EventType.SUBSCRIPTIONS_OPENED_FROM_SETTINGS_UPGRADE);
            else
                AnalyticsManager.log(AnalyticsManager.EventType.SUBSCRIPTIONS_OPENED_FROM_SETTINGS);

            getFragmentManager()
                    .beginTransaction()
                    .replace(R.id.container, new SubscriptionListFragment())
                    .addToBackStack(SettingsFragment.class.getName())
                    .commit();
        };
        subscriptionButton.setOnClickListener(onSubscriptionListener);
        transcriptionCountLeftText.setOnClickListener(onSubscriptionListener);
        localesLayout.setOnClickListener(v -> {
            Intent intent = new Intent(getContext(), LocaleActivity.class);
            intent.putExtra("SKIP_PREVIEW", true);

            // Request code 1 is the value onActivityResult checks before it reloads the locale
            // list.
            startActivityForResult(intent, 1);
        });
        termsLayout.setOnClickListener(v -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.app-site.example/terms-of-use/"))));
        helpLayout.setOnClickListener(v -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.app-site.example/help/"))));
        privacyLayout.setOnClickListener(v -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.app-site.example/privacy-policy/"))));

        // Assigned here because setUpLocales, called next, reads it.
        preferences = PreferenceManager.getDefaultSharedPreferences(getContext());

        setUpLocales();

        disposable = new CompositeDisposable();
        // The size is read on the io scheduler and shown on the main thread. Bytes are divided by
        // 1024 as a long and then by 1024F, so 5242880 bytes becomes 5120 and then 5.0 mb. On an
        // error the text is left unchanged.
        disposable.add(getFolderSizeAsync(FileManager.getMediaDir(getContext()))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((size) -> {
                    deleteMessagesText.setText(getDeleteMessagesText((size / 1024) / 1024F));
                }, (throwable) -> {}));
        // Redraws the subscription rows on the main thread whenever the repository posts a change.
        disposable.add(SubscriptionRepository.SUBSCRIPTION_CHANGED_BUS.observeOn(AndroidSchedulers.mainThread())
                .subscribe((event) -> setUpSubscription()));

        deleteMessagesText.setOnClickListener((v) -> {
            AnalyticsManager.log(AnalyticsManager.EventType.SETTINGS_DELETE_ALL_CLICKED);

            // Deletion starts only from the positive button; the No button runs nothing.
            new MaterialDialog.Builder(requireContext())
                    .title("Do you really want to delete all messages?")
                    .positiveText("Yes")
                    .negativeText("No")
                    .onPositive((dialog, which) -> {
                        AnalyticsManager.log(AnalyticsManager.EventType.SETTINGS_DELETE_ALL_CONFIRMED);

                        clearCache();
                    }).show();
        });

        // Draws the current state once; later changes arrive through the bus subscription above.
        setUpSubscription();
        // Each tap adds a new chain. The loading dialog opens when the chain subscribes. After
        // success or error, or when the view goes first, the dialog is closed and the purchase
        // server is disconnected.
        restorePurchasesText.setOnClickListener((v) -> disposable.add(subscriptionRepository
                .connectToPurchaseServer(getContext())
                .flatMap((service) -> subscriptionRepository.verifySubscriptions(service, getContext()))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe((disposable) -> showLoadingDialog())
                .doFinally(this::closeLoadingDialog)
                .doFinally(() -> subscriptionRepository.disconnectFromPurchaseServer(getContext()))
                .doOnError(Timber::e)
                .subscribe((response) ->
                    Toast.makeText(getContext(), "Purchases was restored", Toast.LENGTH_SHORT).show(),
                (error) ->
                    Toast.makeText(getContext(), "Error was occurred", Toast.LENGTH_SHORT).show()
                )
        ));
        return view;
    }

    /**
     * Picks one of three layouts. With no subscription it shows the free count out of a fixed 10
     * and the monthly price, so 3 left reads 3/10. Monthly shows the sale percent, where %d%%
     * prints for example Save 20%. Annual hides the button and the restore row. If the user has
     * subscriptions but neither flag is set, no view is changed.
     */
    public void setUpSubscription() {
        if (!subscriptionRepository.hasSubscriptions()) {
            transcriptionCountLeftText.setText(
                    String.format(
                            "%d/%d free messages left.\nSubscribe to enjoy unlimited experience",
                            ((App) getActivity().getApplication()).getSubscriptionRepository().getTranscriptionsLeft(),
                            10
                    ));
            subscriptionButton.setText(String.format("Get unlimited for %s / month", subscriptionRepository.getMonthPrice()));
            subscriptionButton.setVisibility(View.VISIBLE);
            restorePurchasesText.setVisibility(View.VISIBLE);
            restorePurchasesArrow.setVisibility(View.VISIBLE);
            restorePurchasesDivider.setVisibility(View.VISIBLE);
        } else if (subscriptionRepository.isHasMonthTranscription()) {
            transcriptionCountLeftText.setText("Monthly subscription");
            subscriptionButton.setText(String.format("Save %d%% with an annual plan", subscriptionRepository.getSalePercent()));
            subscriptionButton.setVisibility(View.VISIBLE);
            restorePurchasesText.setVisibility(View.VISIBLE);
            restorePurchasesArrow.setVisibility(View.VISIBLE);
            restorePurchasesDivider.setVisibility(View.VISIBLE);
        } else if (subscriptionRepository.isHasYearTranscription()) {
            transcriptionCountLeftText.setText("Annual Subscription");
            restorePurchasesText.setVisibility(View.GONE);
            restorePurchasesArrow.setVisibility(View.GONE);
            restorePurchasesDivider.setVisibility(View.GONE);
            subscriptionButton.setVisibility(View.GONE);
        }
    }

    /**
     * Looks up the platform status_bar_height dimension by name; getIdentifier returns 0 when it
     * is absent, so the result stays 0.
     */
    public int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Only the locale picker request is handled, and the list is reloaded whatever the result
        // code.
        if (requestCode == 1)
            setUpLocales();
    }

    /**
     * Rebuilds the locale rows from scratch, where each set entry is a SupportedLocale in JSON;
     * HashSet iteration order means the row order is not fixed.
     */
    private void setUpLocales() {
        Set<String> result = new HashSet<>(preferences.getStringSet("LOCALES", new HashSet<>()));

        // With no saved locales, the default locale is added to a copy of the stored set, which
        // preferences must not see changed.
        if (result.isEmpty())
            result.add(gson.toJson(FlagResourceUtils.getDefaultSupportedLocale(getContext())));

        // Removing the old rows first keeps a reload after the picker from duplicating them.
        localesList.removeAllViews();
        for (String json : result) {
            SupportedLocale locale = gson.fromJson(json, SupportedLocale.class);

            View view = getLayoutInflater().inflate(R.layout.item_preview_locale, localesList, false);

            Glide.with(getContext())
                    .load(FlagResourceUtils.getFlagDrawableResourceFromLocale(locale, getContext()))
                    .into((ImageView) view.findViewById(R.id.locale_image));
            ((TextView) view.findViewById(R.id.locale_language_text)).setText(locale.getEnglishLanguageName());
            ((TextView) view.findViewById(R.id.locale_country_text)).setText(locale.getLanguageName());

            localesList.addView(view);
        }
    }

    @Override
    protected void onAllow() {
        super.onAllow();
    }

    /**
     * Database rows are deleted first, and doOnComplete then purges the media folder on the same
     * io thread because it sits before observeOn. The toast and the 0.0 mb label run on the main
     * thread; an error is only logged and leaves the label as it was.
     */
    private void clearCache() {
        disposable.add(Completable.fromRunnable(
                () ->
                        ((App)getActivity().getApplication())
                                .getDatabase()
                                .transcriptionDao()
                                .deleteAll()
        )
                .doOnComplete(() ->purgeDirectory(FileManager.getMediaDir(getContext())))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        () -> {
                            Toast.makeText(getContext(), "All messages were deleted", Toast.LENGTH_SHORT).show();
                            deleteMessagesText.setText(getDeleteMessagesText(0F));
                        },
                        throwable -> Log.d("DDDD", "DDD " + throwable.getMessage())
                ));
    }

    /**
     * Index 19 is the length of Delete all messages, so the color span covers the space and the
     * bracketed size. For example, 1500000 bytes gives 1464 and then 1.43, shown as (1.4 mb).
     */
    private CharSequence getDeleteMessagesText(float size) {
        SpannableString spannableString = new SpannableString(String.format("Delete all messages (%.1f mb)", size));
        spannableString.setSpan(
                new ForegroundColorSpan(Color.parseColor("#8E939D")), 19, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        );

        return spannableString;
    }

    private CharSequence getAppVersionText() {
        // Index 12 is the length of App version plus its trailing space, so only the version
        // string is colored.
        SpannableString spannableString = new SpannableString(String.format("App version %s", "3.1 Beta"));
        spannableString.setSpan(
                new ForegroundColorSpan(Color.parseColor("#8E939D")), 12, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        );

        return spannableString;
    }

    private CharSequence getUserIdText(long userId) {
        // Index 5 skips User and the space, so only the digits are colored.
        SpannableString spannableString = new SpannableString(String.format("User %d", userId));
        spannableString.setSpan(
                new ForegroundColorSpan(Color.parseColor("#8E939D")), 5, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        );

        return spannableString;
    }

    /**
     * Empties dir depth first, so each subdirectory has no children left when its delete runs; dir
     * itself is kept.
     */
    void purgeDirectory(File dir) {
        for (File file: dir.listFiles()) {
            if (file.isDirectory()) purgeDirectory(file);
            file.delete();
        }

    }

    /**
     * fromCallable defers the walk until subscription, so it runs on whatever scheduler
     * subscribeOn picks.
     */
    private Single<Long> getFolderSizeAsync(File folder) {
        return Single.fromCallable(() -> getFolderSize(folder));
    }

    /**
     * Sums file lengths in bytes, recursing into every subdirectory.
     */
    private long getFolderSize(File f) {
        long size = 0;
        for (File file : f.listFiles()) {
            if (file.isFile())
                size += file.length();
            else
                size += getFolderSize(file);
        }
        return size;
    }

    /**
     * Shows a share sheet for a plain-text invite. When an app is picked, it closes the sheet,
     * starts that app, and logs its package name to both analytics and AppsFlyer as af_invite.
     */
    private void inviteUsers() {
        AnalyticsManager.log(AnalyticsManager.EventType.EMPTY_STATE_INVITE_CLICK);

        final Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.invite_text));
        shareIntent.setType("text/plain");

        IntentPickerSheetView intentPickerSheet = new IntentPickerSheetView(getActivity(), shareIntent, "Share with...", (activityInfo) -> {
            bottomSheetLayout.dismissSheet();

            startActivity(activityInfo.getConcreteIntent(shareIntent));
            String sharingMethod = activityInfo.componentName.getPackageName();

            AnalyticsManager.log(
                    AnalyticsManager.EventType.EMPTY_STATE_INVITE_SELECTED,
                    new Pair<String, Object>("sharingMethod", sharingMethod)
            );

            AppsFlyerLib.getInstance().trackEvent(
                    getContext(),
                    "af_invite",
                    ImmutableMap.of("app", sharingMethod)
            );

            Timber.d("Share method selected: %s", sharingMethod);

        });

        bottomSheetLayout.showWithSheetView(intentPickerSheet);
    }

    @Override
    public boolean onBackPressed() {
        // Returns true when the share sheet was open and has now been closed, so the caller should
        // go no further; otherwise returns false.
        if (bottomSheetLayout.isSheetShowing()) {
            bottomSheetLayout.dismissSheet();

            return true;
        }

        return false;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Runs RxUtils.dispose on the shared container before unbind() nulls the view fields that
        // the chains' callbacks write to.
        RxUtils.dispose(disposable);

        unbinder.unbind();
    }

    private void showLoadingDialog() {
        // Not cancelable and shows an indeterminate spinner, so it stays open until the restore
        // chain's doFinally closes it.
        materialDialog = new MaterialDialog.Builder(getContext())
                .cancelable(false)
                .title("Loading")
                .content("Please, wait")
                .progress(true, 0)
                .show();
    }

    private void closeLoadingDialog() {
        // The null check covers a call made before any dialog was shown.
        if (materialDialog != null)
            materialDialog.dismiss();
    }
}
