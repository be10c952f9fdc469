/*
 * Each screen is built directly with Robolectric rather than reached through login; the history
 * test writes VirtualImei itself first. Setari is checked for its radio buttons, checkboxes and
 * brightness seek bar, which must be saved when button1 is pressed and read back by a new
 * instance. IstoricMesaje must list the driver's message history, or show a no-connection dialog
 * once the server is stopped. MyDatePicker must seed its DatePickerDialog from the yyyy-MM-dd text
 * of a TextView and write the picked date back in the same form.
 */
package com.belbezo.drivernewromnicon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The settings, message history and date picker screens.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest extends AppRun {

    /**
     * Casts the found view to RadioButton, so it serves only for ids of radio buttons.
     */
    static boolean checked(Activity activity, int id) {
        return ((RadioButton) activity.findViewById(id)).isChecked();
    }

    @Test
    public void settingsAreSavedAppliedAndRestored() {
        Setari setari = Robolectric.buildActivity(Setari.class).setup().get();
        // With nothing saved yet, the window must open at brightness 0.75.
        assertEquals(0.75f, setari.getWindow().getAttributes().screenBrightness, 1e-6);

        // The alarm buttons must act as one group although each is tapped on its own: choosing
        // alarm4 clears the default alarm6, and choosing alarm5 then clears alarm4.
        setari.findViewById(R.id.alarm4).performClick();
        assertTrue(checked(setari, R.id.alarm4));
        assertFalse(checked(setari, R.id.alarm6));
        setari.findViewById(R.id.alarm5).performClick();
        assertFalse(checked(setari, R.id.alarm4));
        ((CheckBox) setari.findViewById(R.id.c_lumina)).setChecked(false);
        ((CheckBox) setari.findViewById(R.id.c_rezolutie)).setChecked(false);
        ((CheckBox) setari.findViewById(R.id.nightmode)).setChecked(true);
        ((SeekBar) setari.findViewById(R.id.i_lumina)).setProgress(40);
        // button1 saves and closes. The seek bar's progress of 40 must already be applied to this
        // window as 0.40, that is, the progress divided by 100.
        setari.findViewById(R.id.button1).performClick();
        assertTrue(setari.isFinishing());
        assertEquals(0.40f, setari.getWindow().getAttributes().screenBrightness, 1e-6);
        // Every setting is stored as a string: the alarm by its number, each checkbox as "0" or
        // "1", and the seek bar by its progress.
        assertEquals("5", pref("alarma"));
        assertEquals("0", pref("c_lumina"));
        assertEquals("0", pref("c_rezolutie"));
        assertEquals("1", pref("nightmode"));
        assertEquals("40", pref("i_lumina"));

        // A fresh Setari must restore all of these values from preferences, including the
        // brightness of its own window.
        Setari again = Robolectric.buildActivity(Setari.class).setup().get();
        assertTrue(checked(again, R.id.alarm5));
        assertFalse(checked(again, R.id.alarm1));
        assertFalse(((CheckBox) again.findViewById(R.id.c_lumina)).isChecked());
        assertFalse(((CheckBox) again.findViewById(R.id.c_rezolutie)).isChecked());
        assertTrue(((CheckBox) again.findViewById(R.id.nightmode)).isChecked());
        assertEquals(40, ((SeekBar) again.findViewById(R.id.i_lumina)).getProgress());
        // Dividing the pixel size by scaledDensity gives the size in sp, and the alarm labels must
        // be 12 sp.
        assertEquals(12f, ((TextView) again.findViewById(R.id.alarm1)).getTextSize()
                / again.getResources().getDisplayMetrics().scaledDensity, 1e-3);
        assertEquals(0.40f, again.getWindow().getAttributes().screenBrightness, 1e-6);
    }

    @Test
    public void firstRunSettingsShowAndKeepTheRingtone() {
        Setari setari = Robolectric.buildActivity(Setari.class).setup().get();
        // On a first run alarm6 must be the checked one, so saving without a change stores "6".
        assertTrue(checked(setari, R.id.alarm6));
        assertFalse(checked(setari, R.id.alarm1));
        setari.findViewById(R.id.button1).performClick();
        assertEquals("6", pref("alarma"));
    }

    @Test
    public void messageHistoryListsDispatchMessagesOrSaysThereIsNoConnection() {
        // VirtualImei is written before the screen is built, as it would be for a logged-in
        // driver.
        context().getSharedPreferences("USER", Context.MODE_PRIVATE).edit().putString("VirtualImei", IMEI).commit();
        IstoricMesaje history = Robolectric.buildActivity(IstoricMesaje.class).setup().get();
        ListView list = history.findViewById(R.id.listMess);
        // The list has no adapter until the history arrives, so the test polls for one. Item 1 is
        // the second of the two expected messages.
        waitFor(() -> list.getAdapter() != null);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Strada Lipscani este inchisa pana la ora 14.", ((MesajeList) list.getAdapter().getItem(1)).mesaj);

        // With the server stopped, opening the history again must show the no-connection string in
        // a dialog.
        server.stop();
        Robolectric.buildActivity(IstoricMesaje.class).setup();
        assertTrue(history.isFinishing());
        assertEquals(history.getString(R.string.NoInternetConnection),
                shadowOf(MenuTest.latestDialog()).getMessage().toString());
    }

    /**
     * Shows a MyDatePicker for the given TextView. executePendingTransactions makes the fragment
     * create its dialog now; without it, getDialog would still return null.
     */
    static DatePickerDialog pick(Activity activity, TextView text) {
        MyDatePicker picker = new MyDatePicker();
        picker.myDateText = text;
        picker.show(activity.getFragmentManager(), "data");
        activity.getFragmentManager().executePendingTransactions();
        return (DatePickerDialog) picker.getDialog();
    }

    @Test
    public void datePickerOpensOnTheShownDateAndWritesThePickedOne() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TextView text = new TextView(activity);
        text.setText("2025-03-07");
        DatePickerDialog dialog = pick(activity, text);
        assertEquals(2025, dialog.getDatePicker().getYear());
        // DatePicker months are zero-based, so "2025-03-07" opens on month 2.
        assertEquals(2, dialog.getDatePicker().getMonth());
        assertEquals(7, dialog.getDatePicker().getDayOfMonth());
        // Picking 2026, month 11, day 5 must be written back as "2026-12-05", with the month moved
        // back to one-based and zero-padded.
        dialog.updateDate(2026, 11, 5);
        dialog.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> true);
        assertEquals("2026-12-05", text.getText().toString());

        // A text that is not a full date ("2025-13") must make the picker open on today's date.
        text.setText("2025-13");
        Calendar today = Calendar.getInstance();
        dialog = pick(activity, text);
        assertEquals(today.get(Calendar.YEAR), dialog.getDatePicker().getYear());
        assertEquals(today.get(Calendar.MONTH), dialog.getDatePicker().getMonth());
        assertEquals(today.get(Calendar.DAY_OF_MONTH), dialog.getDatePicker().getDayOfMonth());
    }
}
