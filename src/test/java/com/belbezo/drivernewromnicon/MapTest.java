/*
 * Checks that the duty button flips the saved status between 1110 and 10, and its label, at once,
 * while the server record changes only with a later poll.
 */
package com.belbezo.drivernewromnicon;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MapTest extends AppRun {

    /**
     * optString gives "" while the record has no status.
     */
    String serverStatus() {
        return server.driverBy("indicativ", "101").optString("status");
    }

    @Test
    public void dutyButtonSendsItsStatusWithTheNextPoll() {
        Map map = openMap();
        // First the status openMap saved, 1110, has to reach the server.
        waitFor(() -> serverStatus().equals("1110"));
        TextView button = map.findViewById(R.id.buttonStatus);
        assertEquals(map.getString(R.string.OffDuty), button.getText().toString());

        button.performClick();
        assertEquals("10", pref("status"));
        assertEquals(map.getString(R.string.OnDuty), button.getText().toString());
        waitFor(() -> serverStatus().equals("10"));

        button.performClick();
        assertEquals("1110", pref("status"));
        waitFor(() -> serverStatus().equals("1110"));
    }
}
