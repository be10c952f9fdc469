package com.belbezo.drivernewromnicon;

import android.content.Context;
import android.util.Pair;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Posts form fields to the dispatch server on a background thread. execute takes
 * {url, tag, List of Pair(name, value), Context}; MyPostExecute gets {tag, trimmed answer}, or
 * {tag, "error"} on any failure or non-2xx answer, still on the background thread.
 */
public abstract class MyWebService {

    protected abstract void MyPostExecute(String[] result);

    public void execute(Object... p) {
        new Thread(() -> MyPostExecute(new String[]{(String) p[1], post((String) p[0], (List<?>) p[2])})).start();
    }

    /** The dispatch address that the saved "currentlinknumber" chooses: WEB_URL1 for "1", else WEB_URL2. */
    static String currentUrl(Context context) {
        return context.getSharedPreferences("USER", Context.MODE_PRIVATE).getString("currentlinknumber", "1").equalsIgnoreCase("1")
                ? context.getString(R.string.WEB_URL1) : context.getString(R.string.WEB_URL2);
    }

    private static String post(String url, List<?> pairs) {
        try {
            StringBuilder form = new StringBuilder();
            for (Object o : pairs) {
                Pair<?, ?> pair = (Pair<?, ?>) o;
                if (form.length() > 0)
                    form.append('&');
                form.append(URLEncoder.encode(String.valueOf(pair.first), "UTF-8")).append('=')
                        .append(URLEncoder.encode(String.valueOf(pair.second), "UTF-8"));
            }
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            try (OutputStream out = conn.getOutputStream()) {
                out.write(form.toString().getBytes(StandardCharsets.UTF_8));
            }
            if (conn.getResponseCode() / 100 != 2)
                return "error";
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = conn.getInputStream()) {
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; )
                    body.write(buffer, 0, n);
            }
            return body.toString("UTF-8").trim();
        } catch (Exception e) {
            return "error";
        }
    }
}
