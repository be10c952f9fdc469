/*
 * Drives the order offer flow under Robolectric: each test reaches an offer screen (ShowRequest),
 * either from the map's order cards through offer or directly through request, which builds it
 * from intent extras. The test then acts on that screen and checks both the screens that follow
 * and the order and driver records read back from server. push hands a data message to a freshly
 * created PushService, so a test can make the app re-check an order or open station and SOS
 * orders. Several tests change server state first (cancelling order 501, stopping the server,
 * adding an SOS order) to steer which screen the app ends on.
 */
package com.belbezo.drivernewromnicon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;

import com.google.firebase.messaging.RemoteMessage;

import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OrderFlowTest extends AppRun {

    /**
     * Waits until the map has put at least one card into containerComenzi, checks that the last
     * card carries id 501 and taps it. The returned ShowRequest is the screen that tap opened.
     */
    static ShowRequest offer(Map map) {
        LinearLayout cards = map.findViewById(R.id.containerComenzi);
        waitFor(() -> cards.getChildCount() > 0);
        assertEquals(501, cards.getChildAt(cards.getChildCount() - 1).getId());
        cards.getChildAt(cards.getChildCount() - 1).performClick();
        return follow(map, ShowRequest.class);
    }

    /**
     * Builds and creates the service on every call and invokes onMessageReceived directly with a
     * single "mesaj" data entry. The push therefore takes the app's own handling path without any
     * messaging service delivering it.
     */
    static void push(String mesaj) {
        Robolectric.buildService(PushService.class).create().get()
                .onMessageReceived(new RemoteMessage(Collections.singletonMap("mesaj", mesaj)));
    }

    /**
     * Opens ShowRequest straight from an intent, skipping the map, with fixed data for order 501
     * and the given countdown (Contor) and address. VirtualImei is written with commit, which is
     * synchronous, so the preference is in place before the activity is built.
     */
    static ShowRequest request(int contor, String adresa) {
        context().getSharedPreferences("USER", Context.MODE_PRIVATE).edit().putString("VirtualImei", IMEI).commit();
        Intent intent = new Intent(context(), ShowRequest.class).putExtra("Id", "501").putExtra("NumeClient", "Ion Popescu")
                .putExtra("Adresa", adresa).putExtra("Contor", contor).putExtra("Distanta", "0.2");
        // Keeping the controller in the shared field lets a test drive this activity's lifecycle
        // later, as closedOfferStopsItsCountdown does.
        return (ShowRequest) (controller = Robolectric.buildActivity(ShowRequest.class, intent).setup()).get();
    }

    @Test
    public void acceptingWithSixMinutesShowsTheOrder() throws Exception {
        ShowRequest request = offer(openMap());
        assertText("Ion Popescu", request, R.id.numeClient);
        // The offer shows the street without its number, while the order screen at the end must
        // show it with number 10.
        assertText("Str. Lipscani, bloc A1", request, R.id.adresa);
        request.findViewById(R.id.minute6).performClick();
        // The follow calls are nested: the 6-minute choice first opens the waiting screen, and
        // that screen then opens ShowCommand.
        ShowCommand command = follow(follow(request, ShowWaiting.class), ShowCommand.class);
        assertText("Ion Popescu", command, R.id.numeClient);
        assertText("Str. Lipscani 10, bloc A1", command, R.id.adresa);
        // The server record must hold the chosen minutes and this driver's IMEI as the taker.
        assertEquals("6", server.order("501").getString("car_estimated_time"));
        assertEquals(IMEI, server.order("501").getString("driver"));
    }

    @Test
    public void refusingSendsSkipAndCloses() throws Exception {
        ShowRequest request = offer(openMap());
        request.findViewById(R.id.buttonRefuza).performClick();
        assertTrue(request.isFinishing());
        // Refusing must put the driver back to status 1110 in the preferences.
        assertEquals("1110", pref("status"));
        // The skip is checked by polling until order 501's seen map holds skip_request under this
        // driver's IMEI.
        waitFor(() -> server.order("501").optJSONObject("seen").optString(IMEI).equals("skip_request"));
    }

    @Test
    public void countdownAcceptsWithFourMinutes() throws Exception {
        // No button is tapped, so the offer runs out by itself. The waiting screen it opens must
        // carry "4" as its minutes extra, and the server record is polled for the same value.
        ShowWaiting waiting = follow(offer(openMap()), ShowWaiting.class);
        assertEquals("4", waiting.getIntent().getStringExtra("minutes"));
        waitFor(() -> "4".equals(server.order("501").optString("car_estimated_time")));
    }

    @Test
    public void cancelledOrderClosesTheOfferOnPush() throws Exception {
        ShowRequest request = offer(openMap());
        // Order 501 is cancelled on the server only after the offer is open, so the check_request4
        // push is what must bring up the cancelled notice.
        server.order("501").put("status", "anulata");
        push("check_request4");
        assertText(context().getString(R.string.anulata), follow(request, RequestCanceled.class), R.id.text);
    }

    @Test
    public void orderTakenByAnotherDriverClosesTheOfferOnPush() throws Exception {
        ShowRequest request = offer(openMap());
        // A second driver (IMEI e5f6a7b8-0102) takes the order with 8 minutes, sent straight to
        // the server, so the push then finds the order already taken.
        post("action", "accept_request", "imei", "e5f6a7b8-0102", "id", "501", "minutes", "8");
        push("check_request4");
        RequestCanceled canceled = follow(request, RequestCanceled.class);
        // The notice must be the preluata string filled with "102" and "8".
        assertText(context().getString(R.string.preluata, "102", "8"), canceled, R.id.text);
        canceled.findViewById(R.id.close).performClick();
        // Closing the notice must free this driver again (status 1110).
        assertEquals("1110", pref("status"));
    }

    @Test
    public void stationAndSosPushesOpenTheirOrders() {
        Map map = openMap();
        // Each push must open a ShowCommand from the map. The station order must also carry its
        // own coordinates in LatitudineCom and LongitudineCom.
        push("new_stcommand");
        ShowCommand station = follow(map, ShowCommand.class);
        assertText("Mihai", station, R.id.numeClient);
        // With a delta of 0 the coordinates must match exactly. Because 0 is also the default for
        // a missing extra, the check fails if the extra is absent.
        assertEquals(44.4268, station.getIntent().getDoubleExtra("LatitudineCom", 0), 0);
        assertEquals(26.0975, station.getIntent().getDoubleExtra("LongitudineCom", 0), 0);
        push("new_SOScommand");
        assertText("Dispecer SOS", follow(map, ShowCommand.class), R.id.numeClient);
    }

    @Test
    public void eachSosPushOpensItsOwnOrder() throws Exception {
        Map map = openMap();
        push("new_SOScommand");
        assertText("Dispecer SOS", follow(map, ShowCommand.class), R.id.numeClient);
        // Copies order 504 as a new order 505 with another name, then points driver 101's
        // sos_order at it. The second SOS push must therefore open this new order rather than show
        // the first one again. Going through the JSON text makes the copy share no objects with
        // order 504.
        server.state.getJSONArray("orders").put(new JSONObject(server.order("504").toString()).put("id", "505")
                .put("first_name", "Dispecer SOS 2"));
        server.driverBy("indicativ", "101").put("sos_order", "505");
        push("new_SOScommand");
        assertText("Dispecer SOS 2", follow(map, ShowCommand.class), R.id.numeClient);
    }

    @Test
    public void addressIsOptionalAndCutAt65Characters() {
        String adresa = "Bulevardul Doctor Nicolae Staicovici, numarul 1234, sector 5, langa piata";
        // The address is 73 characters long, so it must appear as its first 65 characters followed
        // by "...", ending in "sector 5, lan...". A null address must show as empty text.
        assertText(adresa.substring(0, 65) + "...", request(60, adresa), R.id.adresa);
        assertText("", request(60, null), R.id.adresa);
    }

    @Test
    public void closedOfferStopsItsCountdown() throws Exception {
        // Starts an offer with a countdown of 1 and destroys the activity right away.
        ShowRequest request = request(1, "Str. Lipscani");
        controller.pause().stop().destroy();
        // Sleeping 3 seconds and then running the main looper's pending tasks gives a countdown
        // that was left running time to fire. No activity may have been started from the destroyed
        // offer.
        Thread.sleep(3000);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(request).getNextStartedActivity());
    }

    @Test
    public void acceptingACancelledOrderEndsCancelled() throws Exception {
        // The order is cancelled before the offer even opens, so accepting with 2 minutes must
        // lead through the waiting screen to the cancelled notice.
        server.order("501").put("status", "anulata");
        ShowRequest request = request(60, "Str. Lipscani");
        request.findViewById(R.id.minute2).performClick();
        assertText(context().getString(R.string.anulata),
                follow(follow(request, ShowWaiting.class), RequestCanceled.class), R.id.text);
    }

    @Test
    public void failedAcceptFreesTheDriverOnClose() {
        // With the server stopped before the offer opens, the accept cannot get through. The
        // waiting screen must end with its close button visible and the no-connection text.
        server.stop();
        ShowRequest request = request(60, "Str. Lipscani");
        request.findViewById(R.id.minute2).performClick();
        ShowWaiting waiting = follow(request, ShowWaiting.class);
        waitFor(() -> waiting.findViewById(R.id.close).getVisibility() == View.VISIBLE);
        assertText(context().getString(R.string.NoInternetConnection), waiting, R.id.text);
        waiting.findViewById(R.id.close).performClick();
        assertTrue(waiting.isFinishing());
        // Closing must still free the driver (status 1110) although the server never received the
        // accept.
        assertEquals("1110", pref("status"));
    }
}
