package com.belbezo.drivernewromnicon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import android.util.Pair;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import server.DispatchServer;

/**
 * Runs the app against the dispatch stand-in: each test starts it afresh from its data file.
 */
public abstract class AppRun {
    static final String IMEI = "a1b2c3d4-0101";
    DispatchServer server;
    /** The lifecycle of the activity that follow() started last. */
    static ActivityController<?> controller;

    @Before
    public void startServer() throws Exception {
        server = DispatchServer.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Lets the main thread run what the app's threads posted, until the condition holds. */
    static void waitFor(BooleanSupplier condition) {
        waitFor(condition, 60000);
    }

    static void waitFor(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Waits for the activity that the given one starts, then creates and shows it. */
    static <T extends Activity> T follow(Activity from, Class<T> type) {
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null
                && next[0].getComponent() != null && next[0].getComponent().getClassName().equals(type.getName()));
        ActivityController<T> started = Robolectric.buildActivity(type, next[0]).setup();
        controller = started;
        return started.get();
    }

    /** Starts the app as a driver already logged in as 101 and returns its map screen. */
    static Map openMap() {
        context().getSharedPreferences("USER", Context.MODE_PRIVATE).edit().putString("VirtualImei", IMEI).putString("indicativ", "101")
                .putString("linknumber", "1").putString("currentlinknumber", "1").putString("status", "1110").commit();
        return follow(Robolectric.buildActivity(SplashScreen.class).setup().get(), Map.class);
    }

    /** Posts the given name/value pairs to the stand-in, as another driver's app would. */
    static String post(String... fields) throws Exception {
        List<Pair<String, String>> pairs = new ArrayList<>();
        for (int i = 0; i < fields.length; i += 2)
            pairs.add(new Pair<>(fields[i], fields[i + 1]));
        CompletableFuture<String[]> answer = new CompletableFuture<>();
        new MyWebService() {
            @Override
            protected void MyPostExecute(String[] result) {
                answer.complete(result);
            }
        }.execute(context().getString(R.string.WEB_URL1), "tag", pairs, context());
        return answer.get(20, TimeUnit.SECONDS)[1];
    }

    /**
     * The map screen with no open order, so that no order card takes the screen over; its warning that no map is
     * loaded yet is put aside, so that a test's dialog is the latest one.
     */
    Map quietMap() throws Exception {
        server.order("501").put("status", "terminata");
        server.order("502").put("status", "terminata");
        Map map = openMap();
        ShadowAlertDialog.reset();
        return map;
    }

    static String pref(String key) {
        return context().getSharedPreferences("USER", Context.MODE_PRIVATE).getString(key, null);
    }

    static void assertText(String expected, Activity activity, int id) {
        android.widget.TextView view = activity.findViewById(id);
        assertNotNull(view);
        assertEquals(expected, view.getText().toString());
    }
}
