// Stand-in for the dispatch server: a small HTTP server on 127.0.0.1 whose state is read from
// data.json beside this file and changes with each action. It also serves the map files of
// harta/ for MapDownload.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DispatchServer {
    public static final int PORT = 18765;
    public final JSONObject state;
    private final File folder;
    private final HttpServer http;

    private DispatchServer(File folder) throws IOException, JSONException {
        this.folder = folder;
        state = new JSONObject(new String(Files.readAllBytes(new File(folder, "data.json").toPath()), StandardCharsets.UTF_8));
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        http.createContext("/1/driver", exchange -> answer(exchange, "1"));
        http.createContext("/2/driver", exchange -> answer(exchange, "2"));
        http.createContext("/harta/", this::mapFile);
    }

    /** Starts a server with the state of stubs/server/data.json, as the file holds it. */
    public static DispatchServer start() throws IOException, JSONException {
        DispatchServer server = new DispatchServer(new File(System.getProperty("server.dir", "stubs/server")));
        server.http.start();
        return server;
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("dispatch stand-in on 127.0.0.1:" + PORT);
    }

    /** The test's own call: the card processor accepts this driver's payments from now on. */
    public synchronized void setPaid(String indicativ) throws JSONException {
        driverBy("indicativ", indicativ).put("paid", true);
    }

    public synchronized JSONObject driverBy(String key, String value) {
        return find("drivers", key, value);
    }

    public synchronized JSONObject order(String id) {
        return find("orders", "id", id);
    }

    private JSONObject find(String list, String key, String value) {
        JSONArray items = state.optJSONArray(list);
        for (int i = 0; i < items.length(); i++)
            if (items.optJSONObject(i).optString(key).equals(value))
                return items.optJSONObject(i);
        return null;
    }

    private void mapFile(HttpExchange exchange) throws IOException {
        String name = new File(exchange.getRequestURI().getPath()).getName();
        File file = new File(new File(folder, "harta"), name);
        synchronized (this) {
            if (state.optJSONArray("refused_files").toString().contains("\"" + name + "\""))
                file = new File(folder, "missing");
        }
        byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
        exchange.sendResponseHeaders(file.isFile() ? 200 : 404, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private void answer(HttpExchange exchange, String link) throws IOException {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            in.transferTo(raw);
        }
        Map<String, String> form = new HashMap<>();
        for (String field : raw.toString(StandardCharsets.UTF_8).split("&")) {
            String[] pair = field.split("=", 2);
            if (pair.length == 2)
                form.put(URLDecoder.decode(pair[0], StandardCharsets.UTF_8), URLDecoder.decode(pair[1], StandardCharsets.UTF_8));
        }
        byte[] body;
        try {
            body = handle(form, link).getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
            return;
        }
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    synchronized String handle(Map<String, String> form, String link) throws JSONException {
        String action = form.getOrDefault("action", "");
        if (action.equals("register")) {
            JSONObject driver = driverBy("indicativ", form.getOrDefault("indicativ", ""));
            return driver == null ? "null" : new JSONObject().put("VirtualImei", driver.getString("imei"))
                    .put("indicativ", driver.getString("indicativ")).toString();
        }
        if (action.equals("get_terms"))
            return state.getString("terms");
        JSONObject driver = driverBy("imei", form.getOrDefault("imei", ""));
        if (driver == null)
            return action.equals("check_link_new") ? new JSONObject().put("OK", "ok").put("expirat", "0")
                    .put("expirat1", "0").put("indicativ", "0").toString() : "null";
        String imei = driver.getString("imei");
        String id = form.getOrDefault("id", "");
        switch (action) {
            case "check_link_new":
                return new JSONObject().put("OK", state.getJSONObject("links").getBoolean(link) ? "ok" : "no")
                        .put("expirat", driver.getString("expirat")).put("expirat1", driver.getString("expirat1"))
                        .put("card", driver.getString("card")).put("taximetru", driver.getString("taximetru"))
                        .put("paseaza", driver.getString("paseaza")).put("indicativ", driver.getString("indicativ")).toString();
            case "get_status":
                if (driver.has("blocat"))
                    return new JSONObject(driver.getJSONObject("blocat").toString()).put("tura_txt", "null").toString();
                return driver.has("tura_txt") ? new JSONObject().put("tura_txt", driver.getString("tura_txt")).toString() : "null";
            case "send_status":
            case "get_requests":
                return status(driver, form);
            case "show_this_request":
            case "skip_request":
                order(id).getJSONObject("seen").put(imei, action);
                return "ok";
            case "check_request4":
                return order(id).getString("status").equals("anulata") ? "anulata" : taker(order(id));
            case "accept_request": {
                JSONObject order = order(id);
                if (order.getString("status").equals("anulata"))
                    return "anulata";
                if (!order.has("driver")) {
                    order.put("driver", imei).put("car_estimated_time", form.get("minutes")).put("status", "preluata");
                    driver.put("last_order", id);
                }
                return order.getString("driver").equals(imei) ? orderForDriver(order).toString() : taker(order);
            }
            case "new_stcommand":
            case "new_SOScommand": {
                String key = action.equals("new_stcommand") ? "station_order" : "sos_order";
                if (!driver.has(key))
                    return "null";
                JSONObject order = order((String) driver.remove(key));
                order.put("driver", imei).put("car_estimated_time", "0").put("status", "preluata");
                driver.put("last_order", order.getString("id"));
                return orderForDriver(order).toString();
            }
            case "getmessages": {
                JSONArray pending = driver.getJSONArray("messages");
                if (pending.length() == 0)
                    return "null";
                String mesaj = (String) pending.remove(0);
                driver.getJSONArray("history").put(new JSONObject().put("timestamp", now()).put("mesaj", mesaj));
                return new JSONObject().put("mesaj", mesaj).toString();
            }
            case "get_all_messages":
                return driver.getJSONArray("history").toString();
            case "get_statii":
                return driver.getJSONArray("statii").toString();
            case "get_old_commands":
                return driver.getJSONArray("old_commands").toString();
            case "get_plati":
                return driver.getJSONArray("plati").toString();
            case "getdocuments":
                return driver.getJSONObject("documents").toString();
            case "getlastcommand": {
                if (!driver.has("last_order"))
                    return "null";
                JSONObject order = order(driver.getString("last_order"));
                return new JSONObject().put("id", order.getString("id")).put("mesaj", order.getString("first_name")
                        + ", " + address(order)).put("latitude", order.getDouble("latitude"))
                        .put("longitude", order.getDouble("longitude")).toString();
            }
            case "send_rating":
                order(form.get("id_comanda")).put("rating", Integer.parseInt(form.get("rating")));
                return "ok";
            case "refreshedToken":
                driver.put("fbcmID", form.get("fbcmID"));
                return "ok";
            case "report_problem":
                driver.getJSONArray("problems").put(form.get("mesaj"));
                return "Problema a fost trimisa dispeceratului.";
            case "send_event": {
                JSONArray events = state.getJSONArray("events");
                int next = 1;
                for (int i = 0; i < events.length(); i++)
                    next = Math.max(next, events.getJSONObject(i).getInt("id") + 1);
                events.put(new JSONObject().put("id", next).put("tip", Integer.parseInt(form.get("tip")))
                        .put("latitude", Double.parseDouble(form.get("latitude")))
                        .put("longitude", Double.parseDouble(form.get("longitude"))));
                return "ok";
            }
            case "plata_card":
                return (driver.optBoolean("paid") ? "Plata acceptata: " : "Plata refuzata, neplatit: ") + form.get("suma") + " RON";
            default:
                return "null";
        }
    }

    /** Saves the driver's status and position; answers with the oldest order it has not seen. */
    private String status(JSONObject driver, Map<String, String> form) throws JSONException {
        String newStatus = form.getOrDefault("new_status", "0");
        driver.put("status", newStatus).put("SOS", form.getOrDefault("SOS", "0"));
        if (form.containsKey("latitude"))
            driver.put("latitude", Double.parseDouble(form.get("latitude"))).put("longitude", Double.parseDouble(form.get("longitude")));
        JSONObject answer = new JSONObject()
                .put("new_status", newStatus.equals("0") ? "OkToClose" : driver.getString("station"))
                .put("bonus", driver.getString("bonus")).put("evenimente", state.getJSONArray("events"));
        JSONArray orders = state.getJSONArray("orders");
        JSONObject offer = null;
        int total = 0;
        for (int i = 0; i < orders.length(); i++) {
            JSONObject order = orders.getJSONObject(i);
            if (order.getString("status").equals("deschisa") && !order.getJSONObject("seen").has(driver.getString("imei"))) {
                total++;
                if (offer == null)
                    offer = order;
            }
        }
        answer.put("total", String.valueOf(total));
        if (offer != null && newStatus.equals("1110")) {
            answer.put("id", offer.getString("id")).put("first_name", offer.getString("first_name"))
                    .put("street", offer.getString("street")).put("street_no", offer.getString("street_no"))
                    .put("building", offer.getString("building")).put("details", offer.getString("details"))
                    .put("tips", offer.getString("tips")).put("comision", offer.getString("comision"))
                    .put("pasata", offer.getString("pasata")).put("timp_real", offer.getString("timp_real"))
                    .put("distance", String.format(Locale.US, "%.1f", distanceKm(driver, offer)));
        } else {
            answer.put("total", "0");
        }
        return answer.toString();
    }

    private String taker(JSONObject order) throws JSONException {
        if (!order.has("driver"))
            return "null";
        return new JSONObject().put("driver_uuid", order.getString("driver"))
                .put("indicativ", driverBy("imei", order.getString("driver")).getString("indicativ"))
                .put("car_estimated_time", order.getString("car_estimated_time")).toString();
    }

    private static JSONObject orderForDriver(JSONObject order) throws JSONException {
        return new JSONObject().put("driver_uuid", order.getString("driver")).put("id", order.getString("id"))
                .put("first_name", order.getString("first_name")).put("adresa", address(order))
                .put("cladire", order.getString("building")).put("detalii", order.getString("details"))
                .put("latitude", order.getDouble("latitude")).put("longitude", order.getDouble("longitude"))
                .put("from_web", "1").put("isCard", order.getInt("isCard")).put("comision", order.getString("comision"))
                .put("tips", Integer.parseInt(order.getString("tips")))
                .putOpt("latitudeCom", order.opt("latitudeCom")).putOpt("longitudeCom", order.opt("longitudeCom"));
    }

    private static String address(JSONObject order) throws JSONException {
        return order.getString("street") + " " + order.getString("street_no");
    }

    private static double distanceKm(JSONObject driver, JSONObject order) throws JSONException {
        double lat1 = Math.toRadians(driver.getDouble("latitude")), lat2 = Math.toRadians(order.getDouble("latitude"));
        double dLat = lat2 - lat1, dLon = Math.toRadians(order.getDouble("longitude") - driver.getDouble("longitude"));
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(dLon / 2), 2);
        return 6371 * 2 * Math.asin(Math.sqrt(a));
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date());
    }
}
