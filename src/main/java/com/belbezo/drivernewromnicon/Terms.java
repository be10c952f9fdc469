/*
 * Asks the server for the terms with action get_terms and the tipFer extra, then puts the answer
 * into the text view, or the no-connection string when the answer's second slot is "error"; the
 * close button just finishes the screen.
 */
package com.belbezo.drivernewromnicon;

import android.app.Activity;
import android.os.Bundle;
import android.util.Pair;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the terms that the server answers to "get_terms" for the kind in the extra tipFer.
 */
public class Terms extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.text_screen);
        findViewById(R.id.close).setOnClickListener(v -> finish());
        List<Pair<String, String>> params = new ArrayList<>();
        params.add(new Pair<>("action", "get_terms"));
        // Without a tipFer extra the request asks for kind 1.
        params.add(new Pair<>("tipFer", String.valueOf(getIntent().getIntExtra("tipFer", 1))));
        String url = MyWebService.currentUrl(this);
        new MyWebService() {
            @Override
            protected void MyPostExecute(String[] result) {
                // Views may only change on the main thread, so the text is set through
                // runOnUiThread.
                runOnUiThread(() -> ((TextView) findViewById(R.id.text)).setText(result[1].equals("error")
                        ? getString(R.string.NoInternetConnection) : result[1]));
            }
        }.execute(url, "get_terms", params, this);
    }
}
