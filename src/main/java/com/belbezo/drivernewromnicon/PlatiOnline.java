package com.belbezo.drivernewromnicon;

import android.os.Bundle;

/**
 * Lists the server's answer to "get_plati" the way IstoricMesaje lists the messages.
 */
public class PlatiOnline extends IstoricMesaje {
    static PlatiOnline myinstance;

    {
        action = "get_plati";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        myinstance = this;
    }
}
