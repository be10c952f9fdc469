/*
 * Logs the driver in with a call sign. The call sign is posted as action "register". A JSON answer
 * is stored in the "USER" preferences before Map opens. Any other answer leaves the screen open
 * with an error.
 */
package com.belbezo.drivernewromnicon;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Logs the driver in with a call sign. The server answers "null" for an unknown call sign, or
 * {VirtualImei, indicativ}.
 */
public class RegisterActivity extends Activity {
    static boolean sintLogat;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.form_screen);
        EditText field = findViewById(R.id.field);
        field.setHint(R.string.indicativ);
        ((TextView) findViewById(R.id.send)).setText(R.string.logare);
        findViewById(R.id.send).setOnClickListener(v -> {
            String indicativ = field.getText().toString().trim();
            if (indicativ.isEmpty()) {
                Toast.makeText(this, R.string.completati, Toast.LENGTH_SHORT).show();
                return;
            }
            List<Pair<String, String>> params = new ArrayList<>();
            params.add(new Pair<>("action", "register"));
            params.add(new Pair<>("indicativ", indicativ));
            // Login always posts to WEB_URL1, and the saved currentlinknumber is then set to "1"
            // to match.
            new RegisterWebService().execute(getString(R.string.WEB_URL1), "register", params, this);
        });
    }

    private class RegisterWebService extends MyWebService {
        @Override
        protected void MyPostExecute(String[] result) {
            runOnUiThread(() -> {
                try {
                    // "null", "error" or a reply without either key throws here. The catch shows
                    // "no connection" only for "error", and "unknown call sign" for every other
                    // failure.
                    JSONObject answer = new JSONObject(result[1]);
                    // commit writes synchronously, so Map already sees the new VirtualImei and
                    // status "1110" when it starts.
                    getSharedPreferences("USER", Context.MODE_PRIVATE).edit()
                            .putString("VirtualImei", answer.getString("VirtualImei"))
                            .putString("indicativ", answer.getString("indicativ"))
                            .putString("linknumber", "1")
                            .putString("currentlinknumber", "1")
                            .putString("status", "1110")
                            .commit();
                    sintLogat = true;
                    startActivity(new Intent(RegisterActivity.this, Map.class));
                    // Finishing removes the login screen, so Back from Map does not return to it.
                    finish();
                } catch (Exception e) {
                    ((TextView) findViewById(R.id.text)).setText(result[1].equals("error")
                            ? R.string.NoInternetConnection : R.string.indicativ_necunoscut);
                }
            });
        }
    }
}
