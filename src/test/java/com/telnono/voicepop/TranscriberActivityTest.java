/*
 * Starts the launcher activity with no stored rows and checks that it shows the empty state rather
 * than the list, together with the full free quota in its title.
 */
package com.telnono.voicepop;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TranscriberActivityTest {

    @BeforeClass
    public static void backend() throws Exception {
        TestBackend.start();
    }

    @Test
    public void launcherShowsTheEmptyList() throws Exception {
        TranscriberActivity activity = Robolectric.buildActivity(TranscriberActivity.class).setup().get();
        // The empty-state layout becomes visible only after the stored rows have been read.
        TestBackend.waitFor(() -> activity.findViewById(R.id.layout_empty_state).isShown());

        assertEquals(View.GONE, activity.findViewById(R.id.recycler).getVisibility());
        TextView title = activity.findViewById(R.id.title);
        // The quota comes from the backend, so the title is polled.
        TestBackend.waitFor(() -> title.getText().toString().startsWith("10/10 free messages left"));
    }
}
