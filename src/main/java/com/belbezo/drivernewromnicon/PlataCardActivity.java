/*
 * Lets the driver send a card charge for a typed amount. The send button checks the field, posts
 * action "plata_card" with the stored VirtualImei, the amount and the position this screen was
 * opened with, and writes the server's reply into the text view.
 */
package com.belbezo.drivernewromnicon;

import android.app.Activity;
import android.os.Bundle;
import android.text.InputType;
import android.util.Pair;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks the card processor, through dispatch, to charge the amount typed in, and shows its answer.
 */
public class PlataCardActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.form_screen);
        EditText field = findViewById(R.id.field);
        field.setHint(R.string.suma);
        // The keyboard offers digits and a decimal point, but the text is sent exactly as typed
        // and is not parsed.
        field.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        ((TextView) findViewById(R.id.send)).setText(R.string.Plateste);
        findViewById(R.id.send).setOnClickListener(v -> {
            String suma = field.getText().toString().trim();
            if (suma.isEmpty()) {
                Toast.makeText(this, R.string.completati, Toast.LENGTH_SHORT).show();
                return;
            }
            List<Pair<String, String>> params = new ArrayList<>();
            params.add(new Pair<>("action", "plata_card"));
            // "0" is sent as the imei when no login has been stored.
            params.add(new Pair<>("imei", getSharedPreferences("USER", MODE_PRIVATE).getString("VirtualImei", "0")));
            params.add(new Pair<>("suma", suma));
            // The extras are read with getSerializableExtra and turned into strings, so a missing
            // position is sent as "null".
            params.add(new Pair<>("latitude", String.valueOf(getIntent().getSerializableExtra("latitude"))));
            params.add(new Pair<>("longitude", String.valueOf(getIntent().getSerializableExtra("longitude"))));
            // The address is read on each tap, so a later change of "currentlinknumber" applies to
            // the next send.
            String url = MyWebService.currentUrl(this);
            new MyWebService() {
                @Override
                protected void MyPostExecute(String[] result) {
                    // MyPostExecute runs on the background thread, so the text view is set on the
                    // UI thread. Any answer other than "error" is shown as the server sent it.
                    runOnUiThread(() -> ((TextView) findViewById(R.id.text)).setText(result[1].equals("error")
                            ? getString(R.string.NoInternetConnection) : result[1]));
                }
            }.execute(url, "plata_card", params, this);
        });
    }
}
