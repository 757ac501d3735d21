package com.telnono.voicepop.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

/**
 * Contains utility methods and values for android platform.
 */
public final class AndroidUtils {

    /**
     * Private so the class is only used through its static methods and never instantiated.
     */
    private AndroidUtils() {
    }

    /**
     * Convert density-independent pixel to real pixel.
     *
     * @param context context to get display metrics.
     * @param dp      dp for convert.
     * @return real pixel count.
     */
    public static float pxFromDp(Context context, float dp) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Density is the scale from dp to px, so 10 dp at density 2.0 gives 20 px; the result is
        // not rounded.
        return dp * scale;
    }

    /**
     * Convert real pixel to density-independent pixel.
     *
     * @param context context to get display metrics.
     * @param px      px for convert.
     * @return density-independent pixel count.
     */
    public static float dpFromPx(Context context, float px) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Inverse of pxFromDp: 30 px at density 1.5 gives 20 dp.
        return px / scale;
    }

    /**
     * Flags Activity as UI immersive: translucent status bar and content laid out under the system bars.
     *
     * @param activity target activity
     */
    public static void setImmersiveUI(Activity activity) {
        // Translucent status bar lets the window draw behind it; the visibility flags below then
        // keep the layout stable while bars hide and show.
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        // These flags are replaced, not merged, so any flags set earlier on the decor view are
        // dropped.
        activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_IMMERSIVE
                // Set the content to appear under the system bars so that the
                // content doesn't resize when the system bars hide and show.
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
    }

    /**
     * Close softKeyboard.
     *
     * @param someViewInWindow some child of view in window where soft keyboard need to close.
     * @param activity         activity where soft keyboard need to close.
     * @see #closeKeyboard(View, Window)
     */
    public static void closeKeyboard(View someViewInWindow, Activity activity) {
        closeKeyboard(someViewInWindow, activity.getWindow());
    }

    /**
     * Close softKeyboard.
     *
     * @param someViewInWindow some child of view in window where soft keyboard need to close.
     * @param dialogWindow     window where soft keyboard need to close.
     */
    public static void closeKeyboard(View someViewInWindow, Window dialogWindow) {
        InputMethodManager inputManager = (InputMethodManager) someViewInWindow
                .getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // The window mode keeps the keyboard hidden when the window later regains focus;
        // hideSoftInputFromWindow alone only closes it now.
        dialogWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // The token comes from the given view, so the view must be attached to a window at this
        // point.
        inputManager.hideSoftInputFromWindow(someViewInWindow.getWindowToken(),
                InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * Get height of the navigation bar.
     *
     * @param context activity context
     * @return navigation bar height or 0 if is not valid
     */
    public static int getNavigationBarHeight(Context context) {

        // Checks if device has special navigation buttons
        boolean hasMenuKey = ViewConfiguration.get(context).hasPermanentMenuKey();
        boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);

        // A bar height is only looked up when the device has neither a permanent menu key nor a
        // hardware back key; otherwise 0 is returned.
        if (!hasMenuKey && !hasBackKey) {
            Resources resources = context.getResources();

            //Looking for 'navigation_bar_height' or 'navigation_bar_width' constants
            int orientation = resources.getConfiguration().orientation;
            int resourceId;
            // Tablets keep the bar at the bottom in landscape, so its landscape height is read;
            // phones move it to the side, so its width is read.
            if (isTablet(context)) {
                resourceId = resources.getIdentifier(
                        orientation == Configuration.ORIENTATION_PORTRAIT ? "navigation_bar_height" : "navigation_bar_height_landscape",
                        "dimen", "android");
            } else {
                resourceId = resources.getIdentifier(
                        orientation == Configuration.ORIENTATION_PORTRAIT ? "navigation_bar_height" : "navigation_bar_width",
                        "dimen", "android");
            }

            //If resource was found
            if (resourceId > 0) {
                return resources.getDimensionPixelSize(resourceId);
            }

            return 0;
        }
        return 0;
    }

    /**
     * Checks is device tablet.
     *
     * @param context activity context.
     * @return true is device is tablet, else false.
     */
    public static boolean isTablet(Context context) {
        // Large and extra-large screen layouts both count as tablets, since the size bucket values
        // increase with screen size.
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }
}
