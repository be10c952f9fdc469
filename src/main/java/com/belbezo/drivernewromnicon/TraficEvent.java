/*
 * Reuses the form layout for a traffic report: the type spinner is shown and the free-text field
 * hidden, and pressing send posts send_event with the driver's VirtualImei, the chosen type and
 * the latitude and longitude extras from the intent, then closes the screen.
 */
package com.belbezo.drivernewromnicon;

import android.app.Activity;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;

/**
 * Reports a traffic event of the chosen type at the position Map hands over, then closes.
 */
public class TraficEvent extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.form_screen);
        Spinner tip = findViewById(R.id.tip);
        tip.setVisibility(View.VISIBLE);
        findViewById(R.id.field).setVisibility(View.GONE);
        findViewById(R.id.send).setOnClickListener(v -> {
            List<Pair<String, String>> params = new ArrayList<>();
            params.add(new Pair<>("action", "send_event"));
            params.add(new Pair<>("imei", getSharedPreferences("USER", MODE_PRIVATE).getString("VirtualImei", "0")));
            // Spinner positions start at 0 and the sent type at 1, so position 3 goes out as tip
            // 4.
            params.add(new Pair<>("tip", String.valueOf(tip.getSelectedItemPosition() + 1)));
            params.add(new Pair<>("latitude", String.valueOf(getIntent().getDoubleExtra("latitude", 0))));
            params.add(new Pair<>("longitude", String.valueOf(getIntent().getDoubleExtra("longitude", 0))));
            String url = MyWebService.currentUrl(this);
            new MyWebService() {
                @Override
                protected void MyPostExecute(String[] result) {
                }
            }.execute(url, "send_event", params, this);
            // The screen closes without waiting, since the empty MyPostExecute never reads the
            // answer.
            finish();
        });
    }
}
