package com.belbezo.drivernewromnicon;

import android.os.Bundle;

/**
 * Lists the server's answer to "get_old_commands" the way IstoricMesaje lists the messages.
 */
public class ComenziVechi extends IstoricMesaje {
    static ComenziVechi myinstance;
    static long lastRunComenzi;

    {
        action = "get_old_commands";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        myinstance = this;
    }
}
