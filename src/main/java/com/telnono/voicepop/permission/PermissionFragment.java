/*
 * Reports each permission's outcome to analytics and calls the onAllow hook only when every result
 * is a grant; subclasses override onAllow.
 */
package com.telnono.voicepop.permission;

import android.content.pm.PackageManager;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.telnono.voicepop.utils.AnalyticsManager;

/**
 * A screen that may ask for runtime permissions; onAllow runs once every one asked for is granted.
 */
public class PermissionFragment extends Fragment {

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // An empty result array, as when the request is interrupted, counts as not allowed.
        boolean allowed = grantResults.length > 0;
        for (int i = 0; i < permissions.length; i++) {
            boolean granted = grantResults[i] == PackageManager.PERMISSION_GRANTED;
            AnalyticsManager.logPermission(permissions[i], granted
                    ? AnalyticsManager.PermissionStatus.ALLOWED
                    : AnalyticsManager.PermissionStatus.REJECTED);
            // One denial fails the whole request, but the loop still logs the remaining results.
            allowed &= granted;
        }
        if (allowed) {
            onAllow();
        }
    }

    protected void onAllow() {
    }
}
