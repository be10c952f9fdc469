/*
 * Accepts an offered order and waits for dispatch to confirm it. onCreate posts "accept_request"
 * with the stored VirtualImei, the order id and the minutes offered. WaitingWebService hands the
 * reply to showAnswer on the UI thread. showAnswer opens ShowCommand when the order is this
 * driver's, and RequestCanceled when it was cancelled or went to another driver. On any other
 * reply the screen stays open with a close button.
 */
package com.belbezo.drivernewromnicon;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Sends the accepted arrival time and waits for the dispatch answer: the order itself
 * (ShowCommand), or "anulata" / another driver's call sign (RequestCanceled).
 */
public class ShowWaiting extends Activity {
    private String myDeviceId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.text_screen);
        ((TextView) findViewById(R.id.text)).setText(R.string.asteptare);
        // The close button stays hidden until a reply fails, so the driver waits for the answer.
        findViewById(R.id.close).setVisibility(View.GONE);
        myDeviceId = getSharedPreferences("USER", MODE_PRIVATE).getString("VirtualImei", "0");
        List<Pair<String, String>> params = new ArrayList<>();
        params.add(new Pair<>("action", "accept_request"));
        params.add(new Pair<>("imei", myDeviceId));
        params.add(new Pair<>("id", getIntent().getStringExtra("Id")));
        params.add(new Pair<>("minutes", getIntent().getStringExtra("minutes")));
        String url = MyWebService.currentUrl(this);
        new WaitingWebService().execute(url, "accept_request", params, this);
    }

    private void canceled(String indicativ, String timp) {
        Intent intent = new Intent(this, RequestCanceled.class);
        intent.putExtra("indicativ", indicativ);
        intent.putExtra("timp", timp);
        startActivity(intent);
        finish();
    }

    private void showAnswer(String answer) {
        if (answer.equalsIgnoreCase("anulata")) {
            // A "0" call sign is what RequestCanceled shows as a plain cancellation.
            canceled("0", "0");
            return;
        }
        try {
            JSONObject order = new JSONObject(answer);
            // A missing driver_uuid defaults to this device's id, so the order then counts as this
            // driver's. Only a different uuid means another driver took it, and that driver's call
            // sign and car_estimated_time are passed on.
            if (!order.optString("driver_uuid", myDeviceId).equalsIgnoreCase(myDeviceId)) {
                canceled(order.getString("indicativ"), order.getString("car_estimated_time"));
                return;
            }
            // Status "1111" marks the driver as busy with this order until ShowCommand's finish
            // button or a close resets it to "1110".
            getSharedPreferences("USER", MODE_PRIVATE).edit().putString("status", "1111").apply();
            Intent intent = new Intent(this, ShowCommand.class);
            intent.putExtra("NumeClient", order.getString("first_name"));
            intent.putExtra("Adresa", order.getString("adresa"));
            intent.putExtra("Cladire", order.getString("cladire"));
            intent.putExtra("Detalii", order.getString("detalii"));
            intent.putExtra("Id", order.getString("id"));
            intent.putExtra("from_web", order.optString("from_web", "0"));
            intent.putExtra("Latitudine", order.getDouble("latitude"));
            intent.putExtra("Longitudine", order.getDouble("longitude"));
            intent.putExtra("ETA", 1);
            // optInt gives 0 when tips or isCard are absent, so ShowCommand then reads "no tips"
            // and "not card".
            intent.putExtra("tips", order.optInt("tips"));
            intent.putExtra("isCard", order.optInt("isCard"));
            intent.putExtra("comision", order.optString("comision", "0"));
            startActivity(intent);
            finish();
        } catch (Exception e) {
            ((TextView) findViewById(R.id.text)).setText(R.string.NoInternetConnection);
            findViewById(R.id.close).setVisibility(View.VISIBLE);
            findViewById(R.id.close).setOnClickListener(v -> {
                getSharedPreferences("USER", MODE_PRIVATE).edit().putString("status", "1110").apply();
                finish();
            });
        }
    }

    private class WaitingWebService extends MyWebService {
        @Override
        protected void MyPostExecute(String[] result) {
            // MyPostExecute runs on the background thread, so the reply is handed to showAnswer on
            // the UI thread.
            runOnUiThread(() -> showAnswer(result[1]));
        }
    }
}
