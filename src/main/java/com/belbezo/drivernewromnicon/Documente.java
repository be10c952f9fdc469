/*
 * Builds one text screen listing the driver's documents from the extras that opened it. Each row
 * pairs a label with the extra of the same key. Rows follow the order of the fields table. The
 * close button ends the screen.
 */
package com.belbezo.drivernewromnicon;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Shows the driver's documents as Map.ShowDocuments hands them: the date of each and the two
 * licence numbers.
 */
public class Documente extends Activity {
    static Documente myinstance;
    static boolean isChanged;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        myinstance = this;
        setContentView(R.layout.text_screen);
        StringBuilder text = new StringBuilder();
        // Each entry is {extra key, label}. An extra that is absent is appended as the text
        // "null", because getStringExtra returns null and StringBuilder writes that as text.
        String[][] fields = {{"nrTransport", "Licenta transport nr."}, {"dataTransport", "Licenta transport"},
                {"nrTaxi", "Autorizatie taxi nr."}, {"dataTaxi", "Autorizatie taxi"}, {"dataAgreere", "Agreere"},
                {"dataITP", "ITP"}, {"dataAsigBP", "Asigurare BP"}, {"dataMetrologie", "Metrologie"},
                {"dataRCA", "RCA"}, {"dataROVIGNETA", "Rovigneta"}};
        for (String[] field : fields)
            text.append(field[1]).append(": ").append(getIntent().getStringExtra(field[0])).append('\n');
        ((TextView) findViewById(R.id.text)).setText(text);
        findViewById(R.id.close).setOnClickListener(v -> finish());
    }
}
