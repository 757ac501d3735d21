package com.telnono.voicepop;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;


import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * The app's start, with Robolectric as the host (not a test: Surefire's default patterns skip it).
 *
 *   mvn test -Dtest=Launch [-Dbackend.url=http://127.0.0.1:8080] [-Dshare=/path/voice.wav]
 *            [-Dtap=image_settings,...] [-Dwait=5]
 *
 * Starts the real App and the launcher activity, or delivers -Dshare as ACTION_SEND to
 * MainActivity. -Dtap clicks the views of those id names, or with "text:Settings" of that text
 * ("back" presses Back, "share:/path/b.wav" shares another file), one after another, following the activities they start. Prints the visible texts and writes target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Launch {

    @BeforeClass
    public static void backendOnThisMachine() {
        // Only when -Dbackend.url was not given.
        if (System.getProperty("backend.url") == null) {
            System.setProperty("backend.url", "http://127.0.0.1:8080");
        }
    }

    @Test
    public void start() throws Exception {
        App app = (App) RuntimeEnvironment.getApplication();
        // The device's store app: the billing service binds to the stand-in.
        TestBackend.bindStore();

        String share = System.getProperty("share", "");
        Activity activity;
        if (share.isEmpty()) {
            activity = Robolectric.buildActivity(TranscriberActivity.class).setup().get();
        } else {
            activity = share(app, share);
        }
        // Seconds the looper runs after the start and after each step.
        int waitSeconds = Integer.parseInt(System.getProperty("wait", "5"));
        stack.push(activity);
        run(waitSeconds, false);
        // An empty -Dtap splits into one empty name, skipped below.
        for (String id : System.getProperty("tap", "").split(",")) {
            if (id.isEmpty()) {
                continue;
            }
            if (id.startsWith("share:")) {
                System.out.println("tap " + id);
                // substring(6) drops the "share:" prefix.
                stack.push(share(app, id.substring(6)));
                run(waitSeconds, true);
                continue;
            }
            View view = find(id);
            // "back" needs no view, so it is never reported as missing.
            System.out.println("tap " + id + (view == null && !id.equals("back") ? ": not on screen" : ""));
            if (id.equals("back")) {
                // A showing dialog takes Back first, as on a device.
                Dialog dialog = ShadowDialog.getLatestDialog();
                if (dialog != null && dialog.isShowing()) {
                    dialog.onBackPressed();
                } else {
                    stack.peek().onBackPressed();
                }
            } else if (view != null) {
                // Climbs to the nearest clickable ancestor; e.g. a text inside a clickable card
                // clicks the card.
                while (!view.isClickable() && view.getParent() instanceof View) {
                    view = (View) view.getParent();
                }
                view.performClick();
            }
            run(waitSeconds, true);
        }

        // The top of the stack may be an activity started by a tap, not the first one.
        activity = stack.peek();
        System.out.println("== " + activity.getClass().getSimpleName() + " ==");
        View root = activity.getWindow().getDecorView();
        printTexts(root);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== dialog ==");
            printTexts(dialog.getWindow().getDecorView());
            // With a dialog showing, the dialog's window is captured instead of the activity's.
            root = dialog.getWindow().getDecorView();
        }
        // The root must already be laid out; createBitmap throws for a width or height of 0.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File out = new File("target/screen.png").getAbsoluteFile();
        try (OutputStream os = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        System.out.println("screen written: " + out);
    }

    /** The activities on screen, the top one first, with the intents that started them. */
    private final Deque<Activity> stack = new ArrayDeque<>();
    private final Map<Activity, Intent> startedBy = new HashMap<>();

    /**
     * Lets the main looper and the background threads run. An activity started meanwhile is
     * printed, and followed when asked; a finished one hands its result back to the one below.
     */
    private void run(int seconds, boolean follow) throws InterruptedException {
        // Wall time, so the background threads get real time to work.
        long end = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(seconds);
        while (System.currentTimeMillis() < end) {
            // Runs 100 ms of main-looper work, then sleeps so other threads can post results.
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
            Activity top = stack.peek();
            // getNextStartedActivity consumes the intent, so each start is seen once.
            Intent next = shadowOf(top).getNextStartedActivity();
            if (next != null) {
                System.out.println("started: " + next);
            }
            // Only explicit intents are followed; implicit ones are only printed.
            if (follow && next != null && next.getComponent() != null) {
                Activity started = Robolectric.buildActivity(classOf(next), next).setup().get();
                startedBy.put(started, next);
                stack.push(started);
            } else if (top.isFinishing() && stack.size() > 1) {
                stack.pop();
                System.out.println("finished: " + top.getClass().getSimpleName());
                // The result is delivered against the intent that started the finished activity;
                // the bottom activity is never popped, so it needs none.
                shadowOf(stack.peek()).receiveResult(startedBy.get(top), shadowOf(top).getResultCode(), shadowOf(top).getResultIntent());
            }
        }
    }

    /**
     * A view on screen (the latest dialog first) by its id name, or by its text as "text:...".
     */
    private View find(String id) {
        List<View> roots = new ArrayList<>();
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            roots.add(dialog.getWindow().getDecorView());
        }
        roots.add(stack.peek().getWindow().getDecorView());
        for (View root : roots) {
            View view = id.startsWith("text:") ? TestBackend.findText(root, id.substring(5))
                    : root.findViewById(root.getResources().getIdentifier(id, "id", root.getContext().getPackageName()));
            // Hidden matches are skipped, so a match behind a closed dialog is not clicked.
            if (view != null && view.isShown()) {
                return view;
            }
        }
        return null;
    }

    /** Shares the file to a new MainActivity (ACTION_SEND), as another app would. */
    private static Activity share(App app, String path) throws Exception {
        File file = new File(path).getAbsoluteFile();
        Uri uri = Uri.fromFile(file);
        // Chooses the type by extension (case-sensitive); anything else is sent as audio.
        String type = file.getName().matches(".*\\.(mp4|3gp|mkv|webm|mov)$") ? "video/*" : "audio/*";
        // The host's media framework knows an audio file's duration (a video needs a plan, which
        // only a test can give, so its tracks are not described here).
        if (type.equals("audio/*")) {
            // Robolectric's retriever cannot read the file, so its duration is registered for this
            // exact data source.
            ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(app, uri),
                    MediaMetadataRetriever.METADATA_KEY_DURATION, durationMillis(file));
        }
        Intent intent = new Intent(app, MainActivity.class).setAction(Intent.ACTION_SEND).setType(type)
                .putExtra(Intent.EXTRA_STREAM, uri);
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> classOf(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String durationMillis(File file) throws Exception {
        Process soxi = new ProcessBuilder("soxi", "-D", file.getPath()).start();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(soxi.getInputStream()))) {
            // soxi must be on the PATH; -D prints seconds, e.g. "1.5" becomes "1500".
            return String.valueOf(Math.round(Double.parseDouble(reader.readLine().trim()) * 1000));
        }
    }

    private static void printTexts(View view) {
        // A hidden view hides its whole subtree, so nothing under it is printed.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
