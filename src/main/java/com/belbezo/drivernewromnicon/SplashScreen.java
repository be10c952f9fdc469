package com.belbezo.drivernewromnicon;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

/**
 * Launcher. Without a stored VirtualImei the driver logs in first; otherwise the map opens,
 * on duty when the stored status is missing or "0".
 */
public class SplashScreen extends Activity {
    static boolean sintLogat;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences preferences = getSharedPreferences("USER", Context.MODE_PRIVATE);
        String imei = preferences.getString("VirtualImei", "0");
        if (imei.equals("0")) {
            startActivity(new Intent(this, RegisterActivity.class));
        } else {
            String status = preferences.getString("status", "0");
            if (status.equals("0"))
                preferences.edit().putString("status", "1110").apply();
            sintLogat = true;
            startActivity(new Intent(this, Map.class));
        }
        finish();
    }
}
