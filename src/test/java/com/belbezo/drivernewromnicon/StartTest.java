/*
 * Covers login through RegisterActivity. A known call sign (101) must lead from SplashScreen
 * through registration to the map, which shows the call sign and its station, while the driver's
 * server record shows status 1110. An empty field must give a toast, and an unknown call sign
 * (999) must show an error and store no VirtualImei.
 */
package com.belbezo.drivernewromnicon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppRun {

    @Test
    public void logsInWithCallSignAndOpensTheMap() throws Exception {
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        RegisterActivity register = follow(splash, RegisterActivity.class);
        ((EditText) register.findViewById(R.id.field)).setText("101");
        register.findViewById(R.id.send).performClick();
        Map map = follow(register, Map.class);

        assertText("101", map, R.id.indicativ);
        assertEquals(IMEI, pref("VirtualImei"));
        // The station text starts out empty and is polled until it is filled.
        waitFor(() -> ((TextView) map.findViewById(R.id.Statie_Text)).getText().length() > 0);
        assertText("Statie: Universitate", map, R.id.Statie_Text);
        assertEquals("1110", server.driverBy("indicativ", "101").getString("status"));
    }

    @Test
    public void emptyCallSignSendsNothingAndUnknownOneIsRefused() {
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        // Pressing send with the field empty must give only the completati toast.
        register.findViewById(R.id.send).performClick();
        assertEquals(register.getString(R.string.completati), ShadowToast.getTextOfLatestToast());

        ((EditText) register.findViewById(R.id.field)).setText("999");
        register.findViewById(R.id.send).performClick();
        waitFor(() -> ((TextView) register.findViewById(R.id.text)).getText().length() > 0);
        assertText(register.getString(R.string.indicativ_necunoscut), register, R.id.text);
        assertTrue(pref("VirtualImei") == null);
    }
}
