/*
 * Shows the accepted order and centres the shared map view on the pick-up point. The screen also
 * copies the order's payment details into TaximetruNou's static fields. It offers navigation, and
 * a finish button that puts the status back to "1110".
 */
package com.belbezo.drivernewromnicon;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import org.mapsforge.core.model.LatLong;
import org.mapsforge.map.android.rotation.RotateView;

/**
 * The order the driver is going to: client, address and details, with the map centred on the
 * pick-up point. Map.onResume takes the map view back.
 */
public class ShowCommand extends Activity {
    static RotateView myRotateView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.show_command);
        String adresa = getIntent().getStringExtra("Adresa");
        String cladire = getIntent().getStringExtra("Cladire");
        // A non-empty building is appended, for example "Str. X 5, bloc B2".
        if (cladire != null && cladire.length() > 0)
            adresa += ", bloc " + cladire;
        ((TextView) findViewById(R.id.numeClient)).setText(getIntent().getStringExtra("NumeClient"));
        ((TextView) findViewById(R.id.adresa)).setText(adresa);
        ((TextView) findViewById(R.id.detalii)).setText(getIntent().getStringExtra("Detalii"));
        // A missing coordinate becomes 0.
        double latitude = getIntent().getDoubleExtra("Latitudine", 0);
        double longitude = getIntent().getDoubleExtra("Longitudine", 0);

        // Map.mMap is one view shared with Map, so it is detached from its current parent before
        // being added here. Adding a view that still has a parent throws. Any failure, such as a
        // null map, leaves the rotate view empty.
        myRotateView = findViewById(R.id.rotateView);
        try {
            ((ViewGroup) Map.mMap.getParent()).removeView(Map.mMap);
            myRotateView.addView(Map.mMap);
            Map.mMap.getModel().mapViewPosition.setCenter(new LatLong(latitude, longitude));
        } catch (Exception ignored) {
        }

        try {
            // When "Id" is missing or not a number, the previous orderId is kept.
            TaximetruNou.orderId = Integer.parseInt(getIntent().getStringExtra("Id"));
        } catch (Exception ignored) {
        }
        // isCard comes as an int extra, while comision comes as the string "1".
        TaximetruNou.isCard = getIntent().getIntExtra("isCard", 0) == 1;
        TaximetruNou.isComision = "1".equals(getIntent().getStringExtra("comision"));
        // The int tips widens to TaximetruNou's double field.
        TaximetruNou.tips = getIntent().getIntExtra("tips", 0);

        findViewById(R.id.navigatie).setOnClickListener(v -> {
            try {
                new MyNavigation(latitude, longitude, this).run();
            } catch (Exception e) {
                Toast.makeText(this, "Eroare Lansare Navigatie.", Toast.LENGTH_LONG).show();
            }
        });
        // Status "1110" marks the driver as free again.
        findViewById(R.id.terminat).setOnClickListener(v -> {
            getSharedPreferences("USER", MODE_PRIVATE).edit().putString("status", "1110").apply();
            finish();
        });
    }
}
