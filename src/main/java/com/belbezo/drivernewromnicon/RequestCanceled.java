/*
 * Explains why the order was lost, using the "indicativ" and "timp" extras that ShowWaiting
 * passes. Closing puts the driver back to status "1110".
 */
package com.belbezo.drivernewromnicon;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Tells the driver that the order was cancelled (indicativ "0") or taken by another call sign.
 */
public class RequestCanceled extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.text_screen);
        // "0" means the order was cancelled. Any other value is the other driver's call sign,
        // formatted into the preluata text together with "timp".
        String indicativ = getIntent().getStringExtra("indicativ");
        ((TextView) findViewById(R.id.text)).setText("0".equals(indicativ) ? getString(R.string.anulata)
                : getString(R.string.preluata, indicativ, getIntent().getStringExtra("timp")));
        findViewById(R.id.close).setOnClickListener(v -> {
            // Status "1110" is the same state that login and the end of an order set.
            getSharedPreferences("USER", MODE_PRIVATE).edit().putString("status", "1110").apply();
            finish();
        });
    }
}
