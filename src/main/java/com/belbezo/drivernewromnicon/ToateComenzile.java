package com.belbezo.drivernewromnicon;

import android.app.Activity;

/**
 * The all-orders screen: Map only closes it and shifts its run guard; nothing opens it yet.
 */
public class ToateComenzile extends Activity {
    static ToateComenzile myinstance;
    static long lastRunComenzi;
}
