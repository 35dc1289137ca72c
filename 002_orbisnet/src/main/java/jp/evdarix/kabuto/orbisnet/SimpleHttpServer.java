/*
 * Serves a map page and its data from a single static HTTP server bound to localhost. Setters
 * replace whole JSON values under the class lock, and the /data.json handler builds its reply
 * through the same lock, so each request sees a consistent snapshot of reference points, current
 * position and base station.
 */
package jp.evdarix.kabuto.orbisnet;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * 地図表示用のローカル HTTP サーバー。map.html と、その地図が表示するデータ（基準点・現在位置・基地局）を
 * /data.json で配信する。
 */
public class SimpleHttpServer {

    private static HttpServer server;
    // 基準点（緯度・経度に変換済み）、現在位置、基地局。null は未設定
    private static JSONArray referencePoints = new JSONArray();
    private static JSONObject currentPosition;
    private static JSONObject baseStation;

    public static synchronized void start(int port, List<ReferencePoint> points, XY2BL xy2bl, int kei)
            throws IOException {
        setReferencePoints(points, xy2bl, kei);
        // Reference points are stored before the server exists, so the first request already has
        // them.
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/map.html", exchange -> {
            try (InputStream in = SimpleHttpServer.class.getResourceAsStream("map.html")) {
                // map.html is read from the classpath next to this class on every request.
                send(exchange, "text/html; charset=utf-8", in.readAllBytes());
            }
        });
        server.createContext("/data.json", exchange ->
                send(exchange, "application/json; charset=utf-8", data().getBytes(StandardCharsets.UTF_8)));
        server.start();
    }

    public static synchronized void stop() {
        if (server != null) {
            // stop(0) closes at once without waiting for open exchanges; calling stop when nothing
            // runs does nothing.
            server.stop(0);
            server = null;
        }
    }

    public static synchronized boolean isStarted() {
        return server != null;
    }

    /**
     * 基準点の平面直角座標を指定の系で緯度・経度に変換して保持する
     */
    public static synchronized void setReferencePoints(List<ReferencePoint> points, XY2BL xy2bl, int kei) {
        JSONArray converted = new JSONArray();
        for (ReferencePoint p : points) {
            // One xy2bl instance is reused: its h and l are read right after each keidoKeisan call
            // and stored under lat and lon.
            xy2bl.keidoKeisan(p.x, p.y, kei);
            converted.put(new JSONObject().put("no", p.no).put("lat", xy2bl.h).put("lon", xy2bl.l).put("h", p.h));
        }
        referencePoints = converted;
    }

    /**
     * Longitude comes before latitude in the parameters.
     */
    public static synchronized void setCurrentPosition(double lon, double lat, int fixQuality) {
        currentPosition = new JSONObject().put("lat", lat).put("lon", lon).put("fix", fixQuality);
    }

    public static synchronized void setBaseStation(Rtcm1005Parser.StationPosition position) {
        baseStation = new JSONObject().put("id", position.stationId).put("lat", position.latitude)
                .put("lon", position.longitude).put("h", position.height);
    }

    private static synchronized String data() {
        // An unset position or base station becomes an explicit JSON null rather than a missing
        // key.
        return new JSONObject().put("referencePoints", referencePoints)
                .put("currentPosition", currentPosition == null ? JSONObject.NULL : currentPosition)
                .put("baseStation", baseStation == null ? JSONObject.NULL : baseStation).toString();
    }

    private static void send(HttpExchange exchange, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        // The exact body length is declared before writing; closing the stream ends the exchange.
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
