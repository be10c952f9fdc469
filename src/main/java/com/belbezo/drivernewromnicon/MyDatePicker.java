/*
 * Date picker dialog that reads its starting date from a TextView and writes the chosen date back
 * in year-month-day form.
 */
package com.belbezo.drivernewromnicon;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.widget.DatePicker;
import android.widget.TextView;

import java.util.Calendar;

public class MyDatePicker extends DialogFragment implements DatePickerDialog.OnDateSetListener {

    public TextView myDateText;

    public MyDatePicker() {
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the current date as the default date in the picker
        final Calendar c = Calendar.getInstance();

        int day = c.get(Calendar.DAY_OF_MONTH);
        int month = c.get(Calendar.MONTH);
        int year = c.get(Calendar.YEAR);

        // The text is split on "-" into year, month and day, and the values are assigned only
        // after all three parse, so bad text keeps today's date. The month is made zero-based; for
        // example, "03" becomes index 2.
        try {
            String[] myStrD = myDateText.getText().toString().split("-");
            int parsedDay = Integer.parseInt(myStrD[2]);
            int parsedMonth = Integer.parseInt(myStrD[1]) - 1;
            year = Integer.parseInt(myStrD[0]);
            month = parsedMonth;
            day = parsedDay;
        } catch (Exception ignored) {
        }

        return new DatePickerDialog(getActivity(), this, year, month, day);
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        // The dialog reports months zero-based, and the format pads month and day to two digits.
        month++;
        myDateText.setText(String.format("%1$02d-%2$02d-%3$02d", year, month, day));
    }
}
