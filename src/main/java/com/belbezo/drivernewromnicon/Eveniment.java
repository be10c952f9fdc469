/*
 * Keeps the traffic events of the map in step with the poll. The constructor adds a rotatable
 * marker to Map.mMap and registers the event in Map.evenimente. CheckEventList removes whatever a
 * later poll no longer lists, and ClearAllEvents removes everything. Show adds the event's text
 * row to a list on demand. remove is the one place that undoes marker, row and list entry
 * together.
 */
package com.belbezo.drivernewromnicon;

import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;

import org.mapsforge.core.graphics.Bitmap;
import org.mapsforge.core.graphics.Canvas;
import org.mapsforge.core.graphics.Matrix;
import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.Point;
import org.mapsforge.core.util.MercatorProjection;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.layer.overlay.Marker;

/**
 * A traffic event from the poll: one marker on Map.mMap and, with no order shown, one row in the
 * event list. Map.evenimente holds each id once.
 */
public class Eveniment {
    final int id, tip;
    myMarker myMarker;
    private TextView row;

    /**
     * id and tip are set before the duplicate check because final fields must be assigned on every
     * path. When the id is already known, this object gets no marker and is not added to
     * Map.evenimente, so the caller's copy stays out of the map.
     */
    public Eveniment(int id, int tip, double latitude, double longitude, Map map) {
        this.id = id;
        this.tip = tip;
        if (CheckEvent(id) != null)
            return;
        Bitmap bitmap = AndroidGraphicFactory.convertToBitmap(map.getResources().getDrawable(R.drawable.button_round_yellow, null));
        myMarker = new myMarker(new LatLong(latitude, longitude), bitmap);
        Map.mMap.getLayerManager().getLayers().add(myMarker);
        Map.evenimente.add(this);
    }

    /**
     * A linear scan that returns the first event with that id, or null when none matches.
     */
    public static Eveniment CheckEvent(int id) {
        for (Eveniment eveniment : Map.evenimente)
            if (eveniment.id == id)
                return eveniment;
        return null;
    }

    /**
     * Drops the events whose ids are not listed, with their markers and rows.
     */
    public static void CheckEventList(int[] ids) {
        // The loop walks a copy because remove changes Map.evenimente while it runs. For example,
        // with events 3, 5 and 7 and ids {3, 7}, only 5 is removed. An empty ids array removes
        // every event.
        for (Eveniment eveniment : new ArrayList<>(Map.evenimente)) {
            boolean listed = false;
            for (int id : ids)
                listed |= id == eveniment.id;
            if (!listed)
                eveniment.remove();
        }
    }

    public static void ClearAllEvents() {
        for (Eveniment eveniment : new ArrayList<>(Map.evenimente))
            eveniment.remove();
    }

    private void remove() {
        Map.mMap.getLayerManager().getLayers().remove(myMarker);
        // row is null until Show has run, and it has no parent once it is detached.
        if (row != null && row.getParent() != null)
            ((ViewGroup) row.getParent()).removeView(row);
        Map.evenimente.remove(this);
    }

    public void Show(Map map, LinearLayout container, ScrollView scroll) {
        // Each event adds its row at most once.
        if (row != null)
            return;
        String[] tipuri = map.getResources().getStringArray(R.array.tipuri_evenimente);
        row = new TextView(map);
        // tip counts from 1 into the string array, so tip 2 shows tipuri[1]. A tip of 0, or one
        // past the array's end, shows the number itself.
        row.setText(tip >= 1 && tip <= tipuri.length ? tipuri[tip - 1] : String.valueOf(tip));
        container.addView(row);
        // Posting defers the scroll until the new row is laid out, so the scroll reaches it.
        scroll.post(() -> scroll.fullScroll(ScrollView.FOCUS_DOWN));
    }

    /**
     * A marker whose bitmap is drawn turned by the car's bearing, in degrees.
     */
    static class myMarker extends Marker {
        private float bearing;

        myMarker(LatLong latLong, Bitmap bitmap) {
            super(latLong, bitmap, 0, 0);
        }

        public void setBearing(float bearing) {
            this.bearing = bearing;
        }

        /**
         * Places the bitmap at the marker's pixel position relative to the visible top-left
         * corner. It is then turned about its own centre by the bearing, converted to radians for
         * the Matrix. The 0, 0 offsets given to the constructor play no part here. The bearing
         * stays 0 until setBearing is called.
         */
        @Override
        public synchronized void draw(BoundingBox boundingBox, byte zoomLevel, Canvas canvas, Point topLeftPoint) {
            long mapSize = MercatorProjection.getMapSize(zoomLevel, displayModel.getTileSize());
            float x = (float) (MercatorProjection.longitudeToPixelX(getLatLong().longitude, mapSize) - topLeftPoint.x);
            float y = (float) (MercatorProjection.latitudeToPixelY(getLatLong().latitude, mapSize) - topLeftPoint.y);
            Bitmap bitmap = getBitmap();
            Matrix matrix = AndroidGraphicFactory.INSTANCE.createMatrix();
            matrix.translate(x - bitmap.getWidth() / 2f, y - bitmap.getHeight() / 2f);
            matrix.rotate((float) Math.toRadians(bearing), bitmap.getWidth() / 2f, bitmap.getHeight() / 2f);
            canvas.drawBitmap(bitmap, matrix);
        }
    }
}
