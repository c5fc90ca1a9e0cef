// Stand-in for the ad server, which can't be had here: a small HTTP server on this machine's
// loopback address, answering from a data folder (ads.json and the files it names).
// POST /api/crosspromo/load: an unknown sdk-key gets 401, a body that isn't JSON 400; the ad whose
// ad unit ID, ctrl flag and orientation match the body is answered as JSON, with media_url and
// app_icon pointing back at this server, the template's text and a fresh timestamp; no match is
// an empty 200 body (no fill). GET /media/NAME serves the data folder's files.
// Start: java adserver.AdServer PORT DATA_FOLDER (the README gives the Maven command).
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdServer implements HttpHandler {
    private final File dataDir;
    private final JSONObject data;

    public AdServer(File dataDir) throws IOException, JSONException {
        this.dataDir = dataDir;
        data = new JSONObject(read(new File(dataDir, "ads.json")));
    }

    public static void main(String[] args) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/", new AdServer(new File(args[1])));
        server.start();
        System.out.println("Ad server stand-in: http://127.0.0.1:" + server.getAddress().getPort() + "/api/crosspromo/load");
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/api/crosspromo/load") && exchange.getRequestMethod().equals("POST")) {
                load(exchange);
            } else if (path.startsWith("/media/") && new File(dataDir, path.substring(7)).isFile()) {
                reply(exchange, 200, Files.readAllBytes(new File(dataDir, path.substring(7)).toPath()));
            } else {
                reply(exchange, 404, new byte[0]);
            }
        } catch (JSONException e) {
            reply(exchange, 500, e.toString().getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    private void load(HttpExchange exchange) throws IOException, JSONException {
        if (!isKnownKey(exchange.getRequestHeaders().getFirst("sdk-key"))) {
            reply(exchange, 401, new byte[0]);
            return;
        }
        JSONObject body;
        try {
            body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        } catch (JSONException e) {
            reply(exchange, 400, new byte[0]);
            return;
        }
        JSONArray ads = data.getJSONArray("ads");
        for (int i = 0; i < ads.length(); i++) {
            JSONObject ad = ads.getJSONObject(i);
            if (ad.getString("ad_unitid").equals(body.optString("ad_unitid"))
                    && ad.getBoolean("ctrl_only") == body.optBoolean("ctrl_only")
                    && ad.getString("orientation").equals(body.optString("orientation"))) {
                String media = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/media/";
                JSONObject answer = new JSONObject(ad.toString())
                        .put("media_url", media + ad.getString("media_url"))
                        .put("app_icon", media + ad.getString("app_icon"))
                        .put("ad_template", read(new File(dataDir, ad.getString("ad_template"))))
                        .put("timestamp", String.valueOf(System.currentTimeMillis()));
                reply(exchange, 200, answer.toString().getBytes(StandardCharsets.UTF_8));
                return;
            }
        }
        reply(exchange, 200, new byte[0]);
    }

    private boolean isKnownKey(String sdkKey) throws JSONException {
        JSONArray keys = data.getJSONArray("sdk_keys");
        for (int i = 0; i < keys.length(); i++) {
            if (keys.getString(i).equals(sdkKey)) return true;
        }
        return false;
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
