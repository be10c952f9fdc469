package com.belbezo.drivernewromnicon;

/**
 * Tag type of a removable row in MesajeListAdapter.onClick.
 */
public class PromotiiList {
}
