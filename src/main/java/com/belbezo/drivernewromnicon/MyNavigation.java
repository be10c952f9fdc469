package com.belbezo.drivernewromnicon;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Starts the maps app's turn-by-turn navigation to a position. A missing maps app throws to the
 * caller, which shows its own error.
 */
public class MyNavigation {
    private final double latitude, longitude;
    private final Context context;

    public MyNavigation(double latitude, double longitude, Context context) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.context = context;
    }

    public void run() {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=" + latitude + "," + longitude));
        intent.setPackage("com.google.android.apps.maps");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
