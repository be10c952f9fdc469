/*
 * Checks the map screen's larger parts against the dispatch server: downloading and loading the
 * offline map, retrying or giving up on a refused file, keeping traffic events and their markers
 * in step with the server, the floating taximeter service, and reporting a traffic event. The
 * helpers open MapDownload through the menu, read the latest dialog's message, list Map's events
 * and markers, and build GPS fixes on a clock that moves ten seconds per fix.
 */
package com.belbezo.drivernewromnicon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapsforge.map.layer.Layer;
import org.mapsforge.map.layer.renderer.TileRendererLayer;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class MapPartsTest extends AppRun {

    /**
     * Storage permission is granted before the menu item is chosen, and earlier dialogs are
     * cleared so that dialogMessage reads the download's own result.
     */
    static MapDownload download(Map map) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MenuTest.menu(map, R.id.mapdownload);
        ShadowAlertDialog.reset();
        return follow(map, MapDownload.class);
    }

    static String dialogMessage() {
        return shadowOf(MenuTest.latestDialog()).getMessage().toString();
    }

    @Test
    public void downloadedMapIsLoaded() throws Exception {
        Map map = quietMap();
        MapDownload download = download(map);
        assertEquals("Harta a fost descarcata!", dialogMessage());
        File folder = new File(download.getExternalFilesDir(null), "harta");
        // The download leaves ten files in the harta folder, and harta.map has the same length as
        // the served file.
        assertEquals(10, folder.list().length);
        assertEquals(new File("stubs/server/harta/harta.map").length(), new File(folder, "harta.map").length());

        MenuTest.press(MenuTest.latestDialog(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(download.isFinishing());
        assertEquals("MAPOK", shadowOf(download).getResultIntent().getStringExtra("street"));
        // MapDownload answers with street "MAPOK"; its result intent is handed to the map here as
        // onActivityResult would receive it, and the map then loads the file.
        shadowOf(map).receiveResult(new Intent(map, MapDownload.class), Activity.RESULT_OK, shadowOf(download).getResultIntent());
        // The map counts as loaded once a TileRendererLayer sits among its layers.
        waitFor(() -> {
            for (Layer layer : Map.mMap.getLayerManager().getLayers())
                if (layer instanceof TileRendererLayer)
                    return true;
            return false;
        });
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void refusedFileCanBeRetriedOrGivenUp() throws Exception {
        Map map = quietMap();
        // A name in refused_files makes the server refuse that file and the error dialog names it;
        // the list is emptied before the retry so that it succeeds.
        server.state.getJSONArray("refused_files").put("nodes");
        download(map);
        assertEquals("Eroare descarcare fisier: nodes !\nReincercati descarcarea?", dialogMessage());
        server.state.put("refused_files", new JSONArray());
        MenuTest.press(MenuTest.latestDialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals("Harta a fost descarcata!", dialogMessage());

        server.state.getJSONArray("refused_files").put("edges");
        download(map);
        assertEquals("Eroare descarcare fisier: edges !\nReincercati descarcarea?", dialogMessage());
        // Giving up ends with a message that starts "Harta a fost descarcata cu erori!".
        MenuTest.press(MenuTest.latestDialog(), AlertDialog.BUTTON_NEGATIVE);
        assertTrue(dialogMessage().startsWith("Harta a fost descarcata cu erori!"));
    }

    /**
     * Ids of Map.evenimente in list order.
     */
    static List<Integer> eventIds() {
        List<Integer> ids = new ArrayList<>();
        for (Eveniment eveniment : Map.evenimente)
            ids.add(eveniment.id);
        return ids;
    }

    /**
     * Counts marker layers on the map; the test expects one per event.
     */
    static int markers() {
        int count = 0;
        for (Layer layer : Map.mMap.getLayerManager().getLayers())
            count += layer instanceof Eveniment.myMarker ? 1 : 0;
        return count;
    }

    @Test
    public void eventsFollowThePolls() throws Exception {
        Map map = quietMap();
        LinearLayout rows = map.findViewById(R.id.containerEvent);
        // The server starts with events 1 and 2, whose rows read Accident and Drum blocat.
        waitFor(() -> eventIds().equals(List.of(1, 2)) && rows.getChildCount() == 2);
        assertEquals(2, markers());
        assertEquals("Accident", ((TextView) rows.getChildAt(0)).getText().toString());
        assertEquals("Drum blocat", ((TextView) rows.getChildAt(1)).getText().toString());

        JSONArray events = server.state.getJSONArray("events");
        // Event 1 is dropped and event 3 of type 5 added; the new_command push makes the app poll,
        // after which the list is 2 and 3, the marker count staying at 2 shows the old marker
        // went, and the new row reads Lucrari.
        events.remove(0);
        events.put(new JSONObject().put("id", 3).put("tip", 5).put("latitude", 44.432).put("longitude", 26.1));
        OrderFlowTest.push("new_command");
        waitFor(() -> eventIds().equals(List.of(2, 3)) && rows.getChildCount() == 2);
        assertEquals(2, markers());
        assertEquals("Lucrari", ((TextView) rows.getChildAt(1)).getText().toString());

        // An empty list on the server clears the events, the markers and the rows.
        server.state.put("events", new JSONArray());
        OrderFlowTest.push("new_command");
        waitFor(() -> eventIds().isEmpty());
        assertEquals(0, markers());
        assertEquals(0, rows.getChildCount());
    }

    /**
     * Time of the latest fix made by location, in milliseconds; each call adds ten seconds.
     */
    static long fix;

    /** A GPS fix, ten seconds after the one before. */
    static Location location(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        fix += 10_000;
        location.setTime(fix);
        // The same moment in nanoseconds: the first fix has time 10 000 ms and 10 000 000 000 ns.
        location.setElapsedRealtimeNanos(fix * 1_000_000);
        return location;
    }

    /**
     * Only direct children are searched; the first Button whose text matches exactly is returned,
     * or null if none does.
     */
    static Button button(View panel, String text) {
        for (int i = 0; i < ((ViewGroup) panel).getChildCount(); i++)
            if (((ViewGroup) panel).getChildAt(i) instanceof android.widget.Button
                    && ((TextView) ((ViewGroup) panel).getChildAt(i)).getText().toString().equals(text))
                return (Button) ((ViewGroup) panel).getChildAt(i);
        return null;
    }

    @Test
    public void taximeterShowsOnceAllowedAndMeasuresFromStartUntilStop() throws Exception {
        // Location permission is granted before the map opens, which then starts TaximetruNou; the
        // test builds the service from that intent itself.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Map map = quietMap();
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(TaximetruNou.class.getName(), service.getComponent().getClassName());
        Robolectric.buildService(TaximetruNou.class, service).create();
        // Before overlays are allowed the floating view is neither attached nor visible.
        assertNull(TaximetruNou.mFloatingView.getParent());
        assertEquals(View.GONE, TaximetruNou.mFloatingView.getVisibility());

        ShadowSettings.setCanDrawOverlays(true);
        // Allowing overlays lets a later check show the taximeter button.
        waitFor(() -> map.findViewById(R.id.bTaximetru).getVisibility() == View.VISIBLE);
        map.findViewById(R.id.bTaximetru).performClick();
        waitFor(() -> TaximetruNou.expandedView.getVisibility() == View.VISIBLE);
        assertNotNull(TaximetruNou.mFloatingView.getParent());
        assertEquals(View.VISIBLE, TaximetruNou.mFloatingView.getVisibility());

        button(TaximetruNou.expandedView, "Start").performClick();
        LocationManager gps = (LocationManager) map.getSystemService(android.content.Context.LOCATION_SERVICE);
        // The two fixes are 0.009 degrees of latitude apart, about 1.00 km at roughly 111 km per
        // degree, and ten seconds apart, which the meter shows as 0 min.
        shadowOf(gps).simulateLocation(location(44.4300, 26.1000));
        shadowOf(gps).simulateLocation(location(44.4390, 26.1000));
        // Idles the main looper once so that posted updates run.
        waitFor(() -> true);
        TextView meter = (TextView) ((ViewGroup) TaximetruNou.expandedView).getChildAt(0);
        assertEquals("1.00 km - 0 min", meter.getText().toString());

        // After the STOP broadcast a further fix 0.009 degrees north leaves the reading unchanged.
        Intent stop = new Intent("com.devpw.broadcast.TO_SERVICE").putExtra("data", "com.devpw.service.STOP");
        map.sendBroadcast(stop);
        waitFor(() -> true);
        shadowOf(gps).simulateLocation(location(44.4480, 26.1000));
        waitFor(() -> true);
        assertEquals("1.00 km - 0 min", meter.getText().toString());
    }

    @Test
    public void trafficEventNeedsALocationAndReportsItsType() throws Exception {
        // With no known position the alarm button starts no TraficEvent; the loop drains every
        // started intent to check that.
        Map.current_location = null;
        Map map = quietMap();
        map.findViewById(R.id.alarma).performClick();
        Intent next;
        while ((next = shadowOf(map).getNextStartedActivity()) != null)
            assertTrue(next.getComponent() == null || !next.getComponent().getClassName().equals(TraficEvent.class.getName()));

        // Feeding a fix straight to the map's listener gives it a position.
        map.onLocationChanged(location(44.4330, 26.0990));
        map.findViewById(R.id.alarma).performClick();
        TraficEvent event = follow(map, TraficEvent.class);
        ((android.widget.Spinner) event.findViewById(R.id.tip)).setSelection(3);
        event.findViewById(R.id.send).performClick();
        assertTrue(event.isFinishing());
        // The server holds two events to begin with, so the report is the third.
        waitFor(() -> server.state.optJSONArray("events").length() == 3);
        JSONObject sent = server.state.getJSONArray("events").getJSONObject(2);
        assertEquals(4, sent.getInt("tip"));
        assertEquals(44.433, sent.getDouble("latitude"), 1e-9);
        assertEquals(26.099, sent.getDouble("longitude"), 1e-9);
    }
}
