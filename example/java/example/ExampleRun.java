/*
 * Runs the example end to end in one Robolectric test. It starts a stub mediation server from the
 * stubs/config directory and launches ExampleActivity with the server's address. It then pumps the
 * main looper until a view labelled Ad appears, clicks that view and its Close view, and prints
 * the events the server recorded. The server is stopped in a finally block, so a failed assertion
 * still releases it.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import stubs.MediationServer;

/** Starts the stub mediation server and runs ExampleActivity under Robolectric, its host; then taps its banner. */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    @Test
    public void run() throws Exception {
        MediationServer server = MediationServer.start(0, new File("stubs/config"));
        try {
            ExampleActivity.print("stub mediation server at " + server.getUrl());
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExampleActivity.class)
                    .putExtra(ExampleActivity.EXTRA_SERVER_URL, server.getUrl());
            ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class, intent).setup().get();
            View root = activity.findViewById(android.R.id.content);
            View ad = null;
            // Polls every 10 ms for up to 10 seconds. Idling the main looper runs work that
            // background threads posted to it, such as the config callback.
            for (long end = System.currentTimeMillis() + 10000; ad == null && System.currentTimeMillis() < end; Thread.sleep(10)) {
                shadowOf(Looper.getMainLooper()).idle();
                ad = find(root, "Ad");
            }
            if (ad == null) throw new AssertionError("no banner was shown");
            ExampleActivity.print("tapping the banner, then its Close");
            ad.performClick();
            find(root, "Close").performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // Gives work still running off the main thread time to finish before the server's
            // events are read.
            Thread.sleep(500);
            ExampleActivity.print("event reports the server got: " + server.getEvents());
        } finally {
            server.stop();
        }
    }

    /**
     * Searches depth first, in child order, for the first TextView whose text equals the given
     * string exactly. Returns null when none matches.
     */
    private static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }
}
