/*
 * Calls the register action through post. Call sign 101 must answer with its IMEI and call sign as
 * JSON, and once the server is stopped the same call must give the plain string error.
 */
package com.belbezo.drivernewromnicon;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebServiceTest extends AppRun {

    @Test
    public void answersErrorWhenTheServerCannotBeReached() throws Exception {
        assertEquals("{\"VirtualImei\":\"a1b2c3d4-0101\",\"indicativ\":\"101\"}", post("action", "register", "indicativ", "101"));
        server.stop();
        assertEquals("error", post("action", "register", "indicativ", "101"));
    }
}
