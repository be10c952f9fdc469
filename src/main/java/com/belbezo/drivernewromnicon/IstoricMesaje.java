/*
 * Shows the list of messages the server returns for this device. onCreate closes any earlier open
 * instance, picks one of two server URLs from the saved link number, and sends the action and the
 * stored virtual IMEI through MapWebService. Its callback either hands the JSON text to Run, which
 * fills the ListView through MesajeListAdapter, or shows a no-connection dialog.
 */
package com.belbezo.drivernewromnicon;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Pair;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class IstoricMesaje extends Activity {
    String WEB_SERVICE_URL;
    /**
     * The server action whose answer is listed; the other list screens extend this one.
     */
    String action = "get_all_messages";

    /**
     * Holds the most recently created screen so that the next onCreate can finish it, which keeps
     * only the newest instance open.
     */
    protected static IstoricMesaje myinstance;

    /**
     * Expects a JSON array of objects that each carry "mesaj" and "timestamp" strings. Any parse
     * error or missing key stops filling and leaves the list as it was, because the exception is
     * swallowed.
     */
    public void Run(String myResult) {
        try {
            JSONArray jr = new JSONArray(myResult);

            ArrayAdapter<String> arrAd = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);

            ArrayList<MesajeList> myMesaje = new ArrayList<>();

            for (int i = 0; i < jr.length(); i++) {
                JSONObject jo = jr.getJSONObject(i);
                arrAd.add(jo.getString("timestamp"));
                myMesaje.add(new MesajeList(jo.getString("mesaj"), jo.getString("timestamp")));
            }

            MesajeListAdapter mesajeListAdapter = new MesajeListAdapter(IstoricMesaje.this, myMesaje);
            ListView myListMess = findViewById(R.id.listMess);
            myListMess.setAdapter(mesajeListAdapter);
            myListMess.setFastScrollEnabled(true);
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Finishes the previous instance first. On the first launch myinstance is null, so the
        // call throws and the exception is ignored.
        try {
            myinstance.finish();
        } catch (Exception ignored) {
        }
        myinstance = this;
        setContentView(R.layout.istoric_mesaje);

        findViewById(R.id.close).setOnClickListener(view -> IstoricMesaje.this.finish());

        // A stored link number of "1", which is also the default when none is saved, selects the
        // first server; any other value selects the second.
        if (getSharedPreferences("USER", Context.MODE_PRIVATE).getString("currentlinknumber", "1").equalsIgnoreCase("1")) {
            WEB_SERVICE_URL = getString(R.string.WEB_URL1);
        } else {
            WEB_SERVICE_URL = getString(R.string.WEB_URL2);
        }

        String myImei = getSharedPreferences("USER", Context.MODE_PRIVATE).getString("VirtualImei", "0");
        List<Pair<String, Object>> pairs = new ArrayList<>();
        pairs.add(new Pair<>("action", action));
        pairs.add(new Pair<>("imei", myImei));

        new MapWebService().execute(WEB_SERVICE_URL, "messages", pairs, this);
    }

    private class MapWebService extends MyWebService {
        @Override
        protected void MyPostExecute(String[] passData) {
            // The list update and the dialog are both posted to the UI thread. passData[1] carries
            // either the response text or the literal "error".
            runOnUiThread(() -> {
                if (!passData[1].equalsIgnoreCase("error")) {
                    Run(passData[1]);
                } else {
                    try {
                        AlertDialog.Builder mesError = new AlertDialog.Builder(IstoricMesaje.this);
                        mesError.setTitle(IstoricMesaje.this.getString(R.string.atentie));
                        mesError.setMessage(IstoricMesaje.this.getString(R.string.NoInternetConnection));
                        mesError.setCancelable(false);
                        mesError.setPositiveButton(IstoricMesaje.this.getString(R.string.continua), (dialog, id) -> dialog.cancel());
                        mesError.create().show();
                    } catch (Exception ignored) {
                    }
                }
            });
        }
    }
}
