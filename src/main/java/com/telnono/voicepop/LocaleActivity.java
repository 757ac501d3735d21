/*
 * Shows one of two locale screens in the container on first creation. The boolean intent extra
 * "SKIP_PREVIEW" picks the list screen over the preview screen. The extra defaults to false, so
 * the preview is shown when it is absent.
 */
package com.telnono.voicepop;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.telnono.voicepop.locale.LocaleListFragment;
import com.telnono.voicepop.locale.LocalePreviewFragment;

public class LocaleActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_locale);

        // On recreation the fragment manager restores the previous fragment itself, so replacing
        // here again would reset the user's place.
        if (savedInstanceState == null) {
            boolean skipPreview = getIntent() != null && getIntent().getBooleanExtra("SKIP_PREVIEW", false);

            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container,
                            skipPreview ? new LocaleListFragment() : new LocalePreviewFragment())
                    .commit();
        }
    }


}
