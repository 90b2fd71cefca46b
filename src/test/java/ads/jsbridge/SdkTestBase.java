/*
 * The server is static and shared by all tests of a class. AdManager.getInstance gives the same
 * object to every test, so the @Before method resets its fields by hand and builds a new resumed
 * activity whose content is a FrameLayout. Callbacks are dynamic proxies that write into calls and
 * args, and await, idle and click drive Robolectric's main looper, so posted callbacks run on the
 * test thread.
 */
package ads.jsbridge;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stubs.MediationServer;

/** Starts the stub mediation server, gives each test a fresh manager and activity, and records callbacks. */
public abstract class SdkTestBase {
    protected static MediationServer server;

    /**
     * Every test instance gets the same singleton here, so state left by one test stays unless
     * resetManager clears it.
     */
    protected final AdManager manager = AdManager.getInstance();
    protected final List<String> calls = new ArrayList<>();
    /**
     * Keeps only the last argument array per method name, so a repeated callback overwrites the
     * earlier arguments.
     */
    protected final Map<String, Object[]> args = new HashMap<>();
    protected ActivityController<FragmentActivity> controller;
    protected FragmentActivity activity;
    protected FrameLayout container;

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 lets the server take any free port, which tests read back through getUrl. The
        // config folder path is relative to the working directory.
        server = MediationServer.start(0, new File("stubs/config"));
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void resetManager() {
        // Every stateful field of the singleton is reset directly, using same-package access. A
        // new stateful field in AdManager must be reset here too, or it leaks between tests.
        manager.state = 0;
        manager.config = null;
        manager.initialized = false;
        manager.enabled = true;
        manager.requesting = false;
        manager.lastRequestTime = 0;
        manager.adapters.clear();
        manager.activities.clear();
        manager.pendingCallbacks.clear();
        // setup() drives the activity through create, start and resume, so tests can destroy it
        // later through controller.
        controller = Robolectric.buildActivity(FragmentActivity.class).setup();
        activity = controller.get();
        container = new FrameLayout(activity);
        activity.setContentView(container);
    }

    protected static AdConfig config(String serverUrl) {
        return new AdConfig().setAppId("demo-app").setUserId("user-1").setChannel("store").setServerUrl(serverUrl).setNetTimeout(2000);
    }

    /** Inits the manager against the stub server and waits for its answer. */
    protected void init() {
        manager.init(activity, config(server.getUrl()), recorder(AdManager.InitCallback.class));
        await(() -> calls.contains("onSuccess"));
        // Clears the init callbacks so that tests compare only the calls made after init.
        calls.clear();
    }

    /** Runs the main looper until the condition holds, for 10 s at most. */
    protected static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        // Each pass idles the main looper, then sleeps 5 ms so that work on other threads, such as
        // network replies, can progress.
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // The condition is checked once more after the loop. A condition never met fails after
        // about 10 s with this message.
        assertTrue("condition not met in time", condition.getAsBoolean());
    }

    protected static void idle() {
        // Runs only tasks already due; delayed tasks need idleFor to advance the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A callback of the given interface that records each call as "method[:intArg...]" and keeps its arguments. */
    @SuppressWarnings("unchecked")
    protected <T> T recorder(Class<T> type) {
        // Only interfaces whose methods return void or an object can be recorded, since every call
        // returns null. A primitive return value would fail on unboxing.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, a) -> {
            if (method.getDeclaringClass() == Object.class) {
                // Object methods are answered here and not recorded. equals is by identity,
                // hashCode is the identity hash, and toString is "recorder".
                return method.getName().equals("equals") ? proxy == a[0] : method.getName().equals("hashCode") ? System.identityHashCode(proxy) : "recorder";
            }
            StringBuilder call = new StringBuilder(method.getName());
            for (int i = 0; a != null && i < a.length; i++) {
                // Only Integer arguments are appended, so onAnyError(-10011, "text") is recorded
                // as "onAnyError:-10011". A call with no arguments gets a null array, hence the
                // null check.
                if (a[i] instanceof Integer) call.append(':').append(a[i]);
            }
            calls.add(call.toString());
            args.put(method.getName(), a);
            return null;
        });
    }

    /** Clicks the first view under root that shows the text. */
    protected static void click(View root, String text) {
        View view = find(root, text);
        assertTrue("no view shows " + text, view != null);
        view.performClick();
        // Idles after the click so that callbacks the click posts are recorded before the caller's
        // next assert.
        idle();
    }

    protected static View find(View root, String text) {
        // Depth-first search that returns the first TextView whose text matches exactly. A null
        // root or a view that is neither a TextView nor a ViewGroup gives null.
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
