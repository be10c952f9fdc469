/*
 * Plain holder for one message's text and its timestamp, as shown in the list.
 */
package com.belbezo.drivernewromnicon;

public class MesajeList {
    public String mesaj;
    public String timestamp;

    public MesajeList() {

    }
    MesajeList(String mesaj, String timestamp) {
        this.mesaj = mesaj;
        this.timestamp = timestamp;
    }
}
