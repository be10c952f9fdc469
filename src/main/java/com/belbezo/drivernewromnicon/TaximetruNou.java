/*
 * Runs the floating taximeter as a service. onCreate builds a "TAXI" bubble, which toggles a panel
 * showing distance and elapsed minutes with Start and Stop buttons. It adds both as overlay
 * windows when overlays are allowed and listens for "com.devpw.broadcast.TO_SERVICE". The
 * broadcast's "data" decides the action: START also begins GPS updates, STOP ends them, and SHOW
 * opens the panel. Each fix feeds onLocationChanged, which adds the distance while the meter runs
 * and refreshes the panel.
 */
package com.belbezo.drivernewromnicon;

import android.Manifest;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.IBinder;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

/**
 * The floating taximeter: a "TAXI" bubble over other apps that opens a panel with the distance
 * and the minutes since Start. Map drives it with the broadcast "com.devpw.broadcast.TO_SERVICE".
 */
public class TaximetruNou extends Service implements LocationListener {
    static Context myContext;
    static int orderId;
    static boolean isComision, isCard, itIsOkToStart;
    static double tips;
    static String myIMEI, myURL;
    /**
     * The last GPS fix. Each new fix measures its distance from this one.
     */
    static Location myLocation;
    static View expandedView, mFloatingView;
    private static TaximetruNou instance;

    /**
     * windowsAdded keeps addWindows from adding the same views twice.
     */
    private boolean running, windowsAdded;
    private double distance;
    private long startTime, minutes;
    private TextView info;
    private WindowManager windowManager;
    private LocationManager locationManager;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String data = intent.getStringExtra("data");
            if ("com.devpw.service.START".equals(data)) {
                addWindows();
                // Updates come every 2000 ms with no minimum distance, and only when fine location
                // is granted. Without that permission the meter never moves.
                if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 2000, 0.0f, TaximetruNou.this);
            } else if ("com.devpw.service.STOP".equals(data)) {
                // Ending updates does not stop the meter. It just stops the distance from growing.
                locationManager.removeUpdates(TaximetruNou.this);
            } else if ("com.devpw.service.SHOW".equals(data)) {
                addWindows();
                expandedView.setVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * Reports whether a TaximetruNou instance exists, set in onCreate and cleared in onDestroy.
     */
    public static boolean isInstanceCreated() {
        return instance != null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);

        TextView bubble = new TextView(this);
        bubble.setText("TAXI");
        bubble.setTextColor(Color.BLACK);
        bubble.setBackgroundColor(Color.YELLOW);
        bubble.setPadding(20, 20, 20, 20);
        bubble.setVisibility(View.GONE);
        // Tapping the bubble toggles the panel between shown and gone.
        bubble.setOnClickListener(v -> expandedView.setVisibility(
                expandedView.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE));
        mFloatingView = bubble;

        LinearLayout panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setBackgroundColor(Color.WHITE);
        info = new TextView(this);
        info.setTextColor(Color.BLACK);
        Button start = new Button(this);
        start.setText("Start");
        // Start sets the distance and minutes to zero and records the start time.
        start.setOnClickListener(v -> {
            running = true;
            distance = 0;
            minutes = 0;
            startTime = System.currentTimeMillis();
            showMeter();
        });
        Button stop = new Button(this);
        stop.setText("Stop");
        // running is cleared before the refresh, so minutes keeps the value from the last refresh.
        stop.setOnClickListener(v -> {
            running = false;
            showMeter();
        });
        panel.addView(info);
        panel.addView(start);
        panel.addView(stop);
        panel.setVisibility(View.GONE);
        expandedView = panel;
        // The first refresh shows "0.00 km - 0 min".
        showMeter();

        // If overlays are not yet allowed, nothing is added here. START and SHOW retry later.
        addWindows();
        registerReceiver(receiver, new IntentFilter("com.devpw.broadcast.TO_SERVICE"));
    }

    /** Adds the bubble and the panel over other apps once the driver allows it. */
    private void addWindows() {
        // Settings.canDrawOverlays is checked on every call, so permission granted later is picked
        // up.
        if (windowsAdded || !Settings.canDrawOverlays(this))
            return;
        windowManager.addView(mFloatingView, overlayParams(Gravity.TOP | Gravity.START));
        windowManager.addView(expandedView, overlayParams(Gravity.CENTER));
        windowsAdded = true;
    }

    /**
     * Builds a wrap-content overlay window with the given gravity. It never takes key focus, so
     * the app underneath keeps the keyboard.
     */
    private static WindowManager.LayoutParams overlayParams(int gravity) {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        params.gravity = gravity;
        return params;
    }

    /**
     * Minutes are whole minutes by integer division, so 150000 ms gives 2. Distance is kept in
     * metres, so 2345.6 m shows as "2.35 km". Locale.US keeps the decimal point a dot.
     */
    private void showMeter() {
        if (running)
            minutes = (System.currentTimeMillis() - startTime) / 60000;
        info.setText(String.format(Locale.US, "%.2f km - %d min", distance / 1000, minutes));
    }

    @Override
    public void onLocationChanged(Location location) {
        // The first fix after the service starts is only stored, since there is nothing to measure
        // it from. Fixes that arrive while the meter is stopped move myLocation without adding
        // distance.
        if (running && myLocation != null)
            distance += myLocation.distanceTo(location);
        myLocation = location;
        showMeter();
    }

    @Override
    public void onDestroy() {
        instance = null;
        // The steps share one try, so the first one that throws skips the rest. For example,
        // removeView throws when the windows were never added.
        try {
            unregisterReceiver(receiver);
            locationManager.removeUpdates(this);
            windowManager.removeView(mFloatingView);
            windowManager.removeView(expandedView);
        } catch (Exception ignored) {
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service cannot be bound, and is driven only through broadcasts.
        return null;
    }
}
