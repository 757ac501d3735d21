// Stand-in for com.flipboard.bottomsheet.commons.IntentPickerSheetView (com.flipboard:bottomsheet-commons
// 1.5.x): a sheet with a title and one row per activity that takes the intent; a tap on a row
// reports that activity to the listener.
package com.flipboard.bottomsheet.commons;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public class IntentPickerSheetView extends LinearLayout {

    public interface OnIntentPickedListener {
        void onIntentPicked(ActivityInfo activityInfo);
    }

    /** One activity that takes the intent. */
    public static class ActivityInfo {
        public final ComponentName componentName;
        public final String label;

        public ActivityInfo(ComponentName componentName, String label) {
            this.componentName = componentName;
            this.label = label;
        }

        /** A copy of the intent addressed to this activity. */
        public Intent getConcreteIntent(Intent intent) {
            return new Intent(intent).setComponent(componentName);
        }
    }

    public IntentPickerSheetView(Context context, Intent intent, String title, OnIntentPickedListener listener) {
        super(context);
        setOrientation(VERTICAL);
        setBackgroundColor(Color.WHITE);
        int padding = dp(16);

        TextView titleView = new TextView(context);
        titleView.setText(title);
        titleView.setTextColor(Color.DKGRAY);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        titleView.setPadding(padding, padding, padding, padding);
        addView(titleView);

        LinearLayout rows = new LinearLayout(context);
        rows.setOrientation(VERTICAL);
        PackageManager packageManager = context.getPackageManager();
        for (ResolveInfo resolveInfo : packageManager.queryIntentActivities(intent, 0)) {
            ActivityInfo activityInfo = new ActivityInfo(
                    new ComponentName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name),
                    String.valueOf(resolveInfo.loadLabel(packageManager)));
            TextView row = new TextView(context);
            row.setText(activityInfo.label);
            row.setTextColor(Color.BLACK);
            row.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setMinHeight(dp(48));
            row.setPadding(padding, 0, padding, 0);
            row.setOnClickListener(v -> listener.onIntentPicked(activityInfo));
            rows.addView(row);
        }
        ScrollView scroll = new ScrollView(context);
        scroll.addView(rows);
        addView(scroll);
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
