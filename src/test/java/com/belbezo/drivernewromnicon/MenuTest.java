/*
 * Opens screens and dialogs from the map's popup menu and checks what they show and send: the list
 * screens fed by the server, reporting a problem, card payment, rating and navigating to the last
 * order, address search, and the guard against opening a screen twice in quick succession. The
 * static helpers menu, press, latestDialog and find also serve the other map test classes.
 */
package com.belbezo.drivernewromnicon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RatingBar;
import android.widget.TextView;

import java.util.Collections;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MenuTest extends AppRun {

    /**
     * Clicks the menu button, then calls the popup's item listener directly with the item, as a
     * tap on it would.
     */
    static void menu(Map map, int item) {
        map.findViewById(R.id.buttonmyMenu).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
    }

    /**
     * The adapter is awaited since the list is filled only after the server answers; returns the
     * mesaj of row 0.
     */
    static String firstRow(Activity list) {
        ListView view = list.findViewById(R.id.listMess);
        waitFor(() -> view.getAdapter() != null);
        return ((MesajeList) view.getAdapter().getItem(0)).mesaj;
    }

    /** Presses a dialog button; the dialog hands the press on through the main looper. */
    static void press(AlertDialog dialog, int button) {
        // Clearing the dialog record first means latestDialog afterwards sees only dialogs the
        // press opens.
        ShadowAlertDialog.reset();
        dialog.getButton(button).performClick();
        waitFor(() -> true);
    }

    /**
     * Waits up to 60 s for any alert dialog to appear.
     */
    static AlertDialog latestDialog() {
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void menuScreensShowWhatDispatchHolds() throws Exception {
        Map map = quietMap();
        menu(map, R.id.Documente);
        TextView documents = follow(map, Documente.class).findViewById(R.id.text);
        assertTrue(documents.getText().toString().contains("Licenta transport nr.: LT-4412"));
        assertTrue(documents.getText().toString().contains("Rovigneta: Necompletat"));

        // Zeroing the last-run times keeps the repeat guard from refusing these screens.
        Statii.lastRunStatii = 0;
        menu(map, R.id.statii);
        assertEquals("3 masini in asteptare", firstRow(follow(map, Statii.class)));
        ComenziVechi.lastRunComenzi = 0;
        menu(map, R.id.comenzi);
        assertEquals("Maria, Str. Academiei 4", firstRow(follow(map, ComenziVechi.class)));
        menu(map, R.id.istoricPlati);
        assertEquals("Plata card 42 RON, decontata", firstRow(follow(map, PlatiOnline.class)));

        menu(map, R.id.termeni);
        Terms terms = follow(map, Terms.class);
        waitFor(() -> ((TextView) terms.findViewById(R.id.text)).getText().length() > 0);
        assertText(server.state.getString("terms"), terms, R.id.text);

        menu(map, R.id.setari);
        follow(map, Setari.class);
        // Setari's popup shows the versiune string followed by " 1.0".
        assertEquals(map.getString(R.string.versiune) + " 1.0",
                ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(R.id.versiune).getTitle().toString());
    }

    @Test
    public void reportAProblemSendsTheTextAndCloses() throws Exception {
        Map map = quietMap();
        // Map.lastRunMesaj guards the report screen the same way.
        Map.lastRunMesaj = 0;
        menu(map, R.id.probleme);
        ReportAProblem report = follow(map, ReportAProblem.class);
        report.findViewById(R.id.send).performClick();
        // An empty text only raises the completati toast and sends nothing.
        assertEquals(report.getString(R.string.completati), ShadowToast.getTextOfLatestToast());
        assertEquals(0, server.driverBy("indicativ", "101").getJSONArray("problems").length());

        ((EditText) report.findViewById(R.id.field)).setText("GPS-ul nu merge");
        report.findViewById(R.id.send).performClick();
        waitFor(report::isFinishing);
        assertEquals("GPS-ul nu merge", server.driverBy("indicativ", "101").getJSONArray("problems").getString(0));
        assertEquals("Problema a fost trimisa dispeceratului.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cardPaymentAnswersUnpaidUntilTheProcessorAccepts() throws Exception {
        Map map = quietMap();
        // The card item is used only after the check has saved cardEnabled.
        waitFor(() -> "1".equals(pref("cardEnabled")));
        menu(map, R.id.platacard);
        PlataCardActivity card = follow(map, PlataCardActivity.class);
        card.findViewById(R.id.send).performClick();
        assertEquals(card.getString(R.string.completati), ShadowToast.getTextOfLatestToast());

        ((EditText) card.findViewById(R.id.field)).setText("20");
        card.findViewById(R.id.send).performClick();
        waitFor(() -> ((TextView) card.findViewById(R.id.text)).getText().length() > 0);
        // Until setPaid marks driver 101 as paid the server refuses and names the 20 RON unpaid;
        // the next send is accepted.
        assertText("Plata refuzata, neplatit: 20 RON", card, R.id.text);

        server.setPaid("101");
        card.findViewById(R.id.send).performClick();
        waitFor(() -> ((TextView) card.findViewById(R.id.text)).getText().toString().startsWith("Plata acceptata"));
    }

    @Test
    public void lastOrderRatesTheClientAndNavigates() throws Exception {
        Map map = quietMap();
        menu(map, R.id.last_command);
        AlertDialog last = latestDialog();
        // The last order reads as client and address; the positive button opens a rating dialog
        // that starts at 5, and its confirmed 3 reaches order 499.
        assertEquals("Elena, Str. Academiei 14", shadowOf(last).getMessage().toString());
        press(last, AlertDialog.BUTTON_POSITIVE);
        AlertDialog rating = latestDialog();
        assertEquals(5f, findRatingBar(rating).getRating(), 0);
        findRatingBar(rating).setRating(3);
        press(rating, AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> server.order("499").optInt("rating") == 3);

        ShadowAlertDialog.reset();
        menu(map, R.id.last_command);
        // The neutral button starts navigation; other intents started on the way are skipped until
        // the ACTION_VIEW one.
        press(latestDialog(), AlertDialog.BUTTON_NEUTRAL);
        Intent navigation = shadowOf(map).getNextStartedActivity();
        while (!Intent.ACTION_VIEW.equals(navigation.getAction()))
            navigation = shadowOf(map).getNextStartedActivity();
        assertEquals("google.navigation:q=44.435,26.1", navigation.getData().toString());
    }

    static RatingBar findRatingBar(AlertDialog dialog) {
        return (RatingBar) find(dialog.getWindow().getDecorView(), RatingBar.class);
    }

    /**
     * Depth-first search in child order: returns the view itself if it matches, else the first
     * match below it, or null.
     */
    static android.view.View find(android.view.View view, Class<?> type) {
        if (type.isInstance(view))
            return view;
        if (view instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                android.view.View found = find(((android.view.ViewGroup) view).getChildAt(i), type);
                if (found != null)
                    return found;
            }
        return null;
    }

    /** The device's geocoder, knowing one square. */
    @Implements(Geocoder.class)
    public static class KnownPlaces {
        /**
         * Answers Piata Unirii with one address and any other name with an empty list, through the
         * listener form of the lookup.
         */
        @Implementation
        protected void getFromLocationName(String name, int max, Geocoder.GeocodeListener listener) {
            Address address = new Address(Locale.US);
            address.setLatitude(44.4268);
            address.setLongitude(26.1025);
            listener.onGeocode(name.equals("Piata Unirii") ? Collections.singletonList(address) : Collections.emptyList());
        }
    }

    @Test
    @Config(shadows = KnownPlaces.class)
    public void addressSearchNavigatesToTheGeocodedAddress() throws Exception {
        Map map = quietMap();
        map.findViewById(R.id.SearchAddr).performClick();
        AlertDialog search = latestDialog();
        // Searching with an empty field only raises the completati toast.
        press(search, AlertDialog.BUTTON_POSITIVE);
        assertEquals(map.getString(R.string.completati), ShadowToast.getTextOfLatestToast());

        map.findViewById(R.id.SearchAddr).performClick();
        search = latestDialog();
        ((EditText) find(search.getWindow().getDecorView(), EditText.class)).setText("Piata Unirii");
        press(search, AlertDialog.BUTTON_POSITIVE);
        Intent[] navigation = new Intent[1];
        waitFor(() -> (navigation[0] = shadowOf(map).getNextStartedActivity()) != null
                && Intent.ACTION_VIEW.equals(navigation[0].getAction()));
        // The geocoded coordinates end up in the navigation query.
        assertEquals("google.navigation:q=44.4268,26.1025", navigation[0].getData().toString());
    }

    @Test
    public void listScreensAndReportsRefuseToRunTwiceWithinThreeSeconds() throws Exception {
        Map map = quietMap();
        for (int item : new int[]{R.id.statii, R.id.comenzi, R.id.probleme}) {
            // All three guards are zeroed so that each item's first open goes through.
            Statii.lastRunStatii = ComenziVechi.lastRunComenzi = Map.lastRunMesaj = 0;
            menu(map, item);
            assertTrue(shadowOf(map).getNextStartedActivity() != null);
            while (shadowOf(map).getNextStartedActivity() != null) ;
            ShadowAlertDialog.reset();
            menu(map, item);
            // A second open right after the first is refused with this message and starts nothing.
            assertEquals("Rulati prea des aceasta functie. Mai asteptati!", shadowOf(latestDialog()).getMessage().toString());
            assertNull(shadowOf(map).getNextStartedActivity());
        }
        // The refusals leave the map open.
        assertFalse(map.isFinishing());
    }
}
