/*
 * Shows a one-field address dialog. Its Navigatie button passes the trimmed text to search. search
 * does the geocoder lookup on a new thread, and show moves back to the UI thread to report the
 * outcome or to start navigation to the first match.
 */
package com.belbezo.drivernewromnicon;

import android.app.AlertDialog;
import android.location.Address;
import android.location.Geocoder;
import android.os.Build;
import android.widget.EditText;
import android.widget.Toast;

import java.util.List;

/**
 * Asks for an address, looks it up with the geocoder off the UI thread and starts navigation to
 * the first match.
 */
public class MyShowSearchAddr {
    private final Map map;

    public MyShowSearchAddr(Map map) {
        this.map = map;
    }

    public void execute() {
        EditText field = new EditText(map);
        field.setHint(R.string.adresa);
        new AlertDialog.Builder(map)
                .setTitle(R.string.adresa)
                .setView(field)
                .setPositiveButton(R.string.Navigatie, (dialog, id) -> search(field.getText().toString().trim()))
                .setNegativeButton(R.string.Close, null)
                .show();
    }

    private void search(String adresa) {
        // An empty address is refused before any thread starts.
        if (adresa.isEmpty()) {
            Toast.makeText(map, R.string.completati, Toast.LENGTH_SHORT).show();
            return;
        }
        // The geocoder lookup can block on the network, so it stays off the UI thread.
        new Thread(() -> {
            Geocoder geocoder = new Geocoder(map);
            // From API 33 the lookup answers through a listener, and errors arrive in onError.
            // Older versions use the blocking call, and any exception it throws is treated as "not
            // found".
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                geocoder.getFromLocationName(adresa, 1, new Geocoder.GeocodeListener() {
                    @Override
                    public void onGeocode(List<Address> found) {
                        show(found);
                    }

                    @Override
                    public void onError(String errorMessage) {
                        show(null);
                    }
                });
            } else {
                try {
                    show(geocoder.getFromLocationName(adresa, 1));
                } catch (Exception e) {
                    show(null);
                }
            }
        }).start();
    }

    private void show(List<Address> found) {
        // Results arrive on the worker or listener thread, but toasts and starting an activity
        // need the UI thread. At most one address is asked for, so element 0 is the only match.
        map.runOnUiThread(() -> {
            if (found == null || found.isEmpty()) {
                Toast.makeText(map, R.string.adresa_negasita, Toast.LENGTH_LONG).show();
                return;
            }
            try {
                new MyNavigation(found.get(0).getLatitude(), found.get(0).getLongitude(), map).run();
            } catch (Exception e) {
                Toast.makeText(map, "Eroare Lansare Navigatie.", Toast.LENGTH_LONG).show();
            }
        });
    }
}
