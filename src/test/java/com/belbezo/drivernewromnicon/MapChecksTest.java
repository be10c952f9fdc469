/*
 * Drives the map screen against the dispatch server each test starts, covering the periodic link
 * check, the driver's status, logout and blocking, SOS and a pushed dispatch message. Each test
 * edits the driver record or the server state, opens the map with quietMap, then either re-runs
 * the check with resume or lets it come round on its own. The app talks to the server on its own
 * threads, so results are awaited with waitFor on prefs, dialogs or server records instead of
 * being asserted at once.
 */
package com.belbezo.drivernewromnicon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Map's periodic link check and driver status, SOS and the dispatch message push.
 */
@RunWith(RobolectricTestRunner.class)
public class MapChecksTest extends AppRun {

    /**
     * The server's record for call sign 101, the driver openMap logs in; tests change it in place
     * to change what the next check answers.
     */
    JSONObject driver() {
        return server.driverBy("indicativ", "101");
    }

    /** Leaving and coming back to the map runs the link check again. */
    static void resume() {
        controller.pause().resume();
    }

    @Test
    public void linkCheckSavesFlagsAndSwitchesTheLink() throws Exception {
        // Set before the map opens, so the very first check already reports them.
        driver().put("paseaza", "1").put("expirat", "ITP");
        Map map = quietMap();
        // paseazaEnabled is awaited because the check saves it from another thread; the other
        // flags are asserted straight after, so they are saved in the same pass.
        waitFor(() -> "1".equals(pref("paseazaEnabled")));
        assertEquals("1", pref("cardEnabled"));
        assertEquals("1", pref("taximetruEnabled"));
        assertEquals("ITP", pref("expirat"));
        assertEquals(View.VISIBLE, map.findViewById(R.id.bTaximetru).getVisibility());

        // With link 1 marked down the check moves the app to link 2, marking it up again brings it
        // back, and a stopped server counts as a failure too.
        server.state.getJSONObject("links").put("1", false);
        resume();
        waitFor(() -> "2".equals(pref("currentlinknumber")));

        server.state.getJSONObject("links").put("1", true);
        resume();
        waitFor(() -> "1".equals(pref("currentlinknumber")));

        server.stop();
        resume();
        waitFor(() -> "2".equals(pref("currentlinknumber")));
    }

    @Test
    public void silentDispatchShowsTheNetworkErrorAfterAMinute() throws Exception {
        quietMap();
        waitFor(() -> "1".equals(pref("cardEnabled")));
        // With the server stopped no poll gets an answer; the wait is stretched to 90 s, past
        // waitFor's default of 60 s.
        server.stop();
        waitFor(() -> {
            Dialog latest = ShadowDialog.getLatestDialog();
            // Alert dialogs are skipped so that only the app's own plain dialog counts.
            return latest != null && !(latest instanceof AlertDialog) && latest.isShowing();
        }, 90000);
        ViewGroup content = ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
        assertEquals(context().getString(R.string.NoInternetConnection), ((TextView) content.getChildAt(0)).getText().toString());
    }

    /**
     * Counts live threads carrying the Timer- prefix that java.util.Timer gives its threads by
     * default.
     */
    static long timerThreads() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-")).count();
    }

    @Test
    public void recreatedMapLeavesNoTimerBehind() throws Exception {
        quietMap();
        // The pause lets the first map's timers start, so the baseline includes them.
        Thread.sleep(500);
        long timers = timerThreads();
        controller.recreate();
        // A recreate that left the old map's timers running would keep the count above the
        // baseline and time out.
        waitFor(() -> timerThreads() == timers);
    }

    @Test
    public void unknownDriverIsLoggedOutToTheSplashScreen() throws Exception {
        Map map = quietMap();
        waitFor(() -> "1".equals(pref("cardEnabled")));
        driver().put("imei", "retras");
        resume();
        AlertDialog logout = MenuTest.latestDialog();
        assertEquals(map.getString(R.string.delogat), shadowOf(logout).getMessage().toString());
        MenuTest.press(logout, AlertDialog.BUTTON_POSITIVE);
        // Confirming the logout resets both VirtualImei and status to "0" and closes the map; the
        // splash screen it opens then goes on to registration.
        assertEquals("0", pref("VirtualImei"));
        assertEquals("0", pref("status"));
        assertTrue(map.isFinishing());
        follow(follow(map, SplashScreen.class), RegisterActivity.class);
    }

    @Test
    public void blockedDriverSeesWhyAndForHowLongUntilReleased() throws Exception {
        // The dialog shows motiv after "Motiv:\n" and eta after "Au mai ramas: ".
        driver().put("blocat", new JSONObject().put("motiv", "Refuz comenzi").put("eta", "10 min").put("timp_ramas", 10));
        quietMap();
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog window = ShadowDialog.getLatestDialog();
        assertEquals("Motiv:\nRefuz comenzi", ((TextView) window.findViewById(R.id.Static_Text1)).getText().toString());
        assertEquals("Au mai ramas: 10 min", ((TextView) window.findViewById(R.id.textView3)).getText().toString());
        assertEquals("1116", pref("status"));

        // No resume here: the periodic check alone must notice the block is gone, close the dialog
        // and put the status back to 1110.
        driver().remove("blocat");
        waitFor(() -> !window.isShowing());
        assertEquals("1110", pref("status"));
    }

    @Test
    public void driverOutOfWorkSeesTheShiftText() throws Exception {
        driver().put("tura_txt", "Tura incepe la ora 07:00");
        quietMap();
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Tura incepe la ora 07:00",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv)).getText().toString());
        assertEquals("1116", pref("status"));
    }

    @Test
    public void doubleTapOnTheCallSignSendsSos() throws Exception {
        Map map = quietMap();
        View callSign = map.findViewById(R.id.indicativ);
        callSign.performClick();
        callSign.performClick();
        assertEquals(1, context().getSharedPreferences("USER", Context.MODE_PRIVATE).getInt("SOS", 0));
        assertEquals(View.VISIBLE, map.findViewById(R.id.relativeLayoutSOS).getVisibility());
        // The SOS pref and panel change at once on the second click, the server record only once
        // the app has sent it.
        waitFor(() -> driver().optString("SOS").equals("1"));

        callSign.performClick();
        assertEquals(0, context().getSharedPreferences("USER", Context.MODE_PRIVATE).getInt("SOS", 0));
        assertEquals(View.GONE, map.findViewById(R.id.relativeLayoutSOS).getVisibility());
        waitFor(() -> driver().optString("SOS").equals("0"));
    }

    @Test
    public void dispatchMessagePushShowsTheMessageOnce() throws Exception {
        // Every media source reports a 500 ms length with no preparation delay, so the message
        // sound can play.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        Map map = quietMap();
        OrderFlowTest.push("new_message");
        AlertDialog message = MenuTest.latestDialog();
        assertEquals("Controale de trafic pe Bd. Magheru in aceasta seara.", shadowOf(message).getMessage().toString());
        assertEquals(map.getString(R.string.MessageFromDispatch), shadowOf(message).getTitle().toString());
        // The server drops a message once delivered, so the one shown is not shown again.
        assertEquals(0, driver().getJSONArray("messages").length());
        assertFalse(map.isFinishing());
    }
}
