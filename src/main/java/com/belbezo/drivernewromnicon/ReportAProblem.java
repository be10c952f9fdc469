/*
 * Sends a typed problem report as action "report_problem" with the stored VirtualImei. The screen
 * then shows the server's reply, or a no-connection message, as a toast and closes.
 */
package com.belbezo.drivernewromnicon;

import android.app.Activity;
import android.os.Bundle;
import android.util.Pair;
import android.widget.EditText;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * Sends the driver's problem report to dispatch, shows the answer and closes.
 */
public class ReportAProblem extends Activity {
    static ReportAProblem myinstance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        myinstance = this;
        setContentView(R.layout.form_screen);
        EditText field = findViewById(R.id.field);
        field.setHint(R.string.mesaj);
        findViewById(R.id.send).setOnClickListener(v -> {
            String mesaj = field.getText().toString().trim();
            if (mesaj.isEmpty()) {
                Toast.makeText(this, R.string.completati, Toast.LENGTH_SHORT).show();
                return;
            }
            List<Pair<String, String>> params = new ArrayList<>();
            params.add(new Pair<>("action", "report_problem"));
            // "0" is sent as the imei when no login has been stored.
            params.add(new Pair<>("imei", getSharedPreferences("USER", MODE_PRIVATE).getString("VirtualImei", "0")));
            params.add(new Pair<>("mesaj", mesaj));
            String url = MyWebService.currentUrl(this);
            new MyWebService() {
                @Override
                protected void MyPostExecute(String[] result) {
                    // The toast and finish happen on the UI thread. The screen closes whatever the
                    // outcome, so a report that fails to send is lost.
                    runOnUiThread(() -> {
                        Toast.makeText(ReportAProblem.this, result[1].equals("error")
                                ? getString(R.string.NoInternetConnection) : result[1], Toast.LENGTH_LONG).show();
                        finish();
                    });
                }
            }.execute(url, "report_problem", params, this);
        });
    }
}
