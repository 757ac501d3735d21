package com.telnono.voicepop;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.android.vending.billing.StoreStandIn;
import com.telnono.voicepop.backend.BackendStandIn;

import java.io.IOException;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Test helpers: one backend stand-in for the whole run, on a free local port (call start() from
 * @BeforeClass, before the App reads backend.url), the store stand-in, and waiting.
 */
public final class TestBackend {

    /**
     * One instance for every test class in the JVM; null until start() runs.
     */
    public static BackendStandIn backend;

    /**
     * Starts the server only once per JVM; every later call only resets the allowance to ten free.
     */
    public static synchronized BackendStandIn start() throws IOException {
        if (backend == null) {
            // Port 0 takes any free local port.
            backend = BackendStandIn.start(0);
            // Must be set before the App reads backend.url.
            System.setProperty("backend.url", "http://127.0.0.1:" + backend.getPort());
        }
        backend.setAllowance(10, 0);
        return backend;
    }

    public static StoreStandIn bindStore() {
        StoreStandIn store = new StoreStandIn();
        // A bind to the billing intent connects in-process to this store.
        shadowOf(RuntimeEnvironment.getApplication())
                .setComponentNameAndServiceForBindServiceForIntent(StoreStandIn.bindIntent(), StoreStandIn.componentName(), store);
        return store;
    }

    /**
     * Runs the main looper, letting background threads work, until the condition holds.
     */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Gives up after 30 s with an AssertionError.
        long end = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(30);
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // Advances Robolectric's clock 50 ms, running the main-looper tasks that fall due; the
            // sleep gives background threads real time.
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
    }

    /** The first shown TextView below view with exactly this text. */
    public static View findText(View view, String text) {
        // A hidden view is skipped with all its children.
        if (!view.isShown()) {
            return null;
        }
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
