package com.belbezo.drivernewromnicon;

import android.os.Bundle;

/**
 * Lists the server's answer to "get_statii" the way IstoricMesaje lists the messages.
 */
public class Statii extends IstoricMesaje {
    static Statii myinstance;
    static long lastRunStatii;

    {
        action = "get_statii";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        myinstance = this;
    }
}
