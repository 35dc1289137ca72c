/*
 * Starts SimpleHttpServer on port 18080 with one reference point, sets a current position and a
 * base station, and fetches map.html and data.json over HTTP. It checks that data.json returns the
 * reference point converted to latitude/longitude, along with the position and base station as
 * they were set. The server is static and is stopped in finally, so a failed assertion still
 * releases the port.
 */
package jp.evdarix.kabuto.orbisnet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** The map server answers with the page and the points it was given. */
class SimpleHttpServerTest {

    @Test
    void servesMapPageAndReferencePointsCurrentPositionAndBaseStation() throws Exception {
        final XY2BL xy2bl = new XY2BL();
        // The last argument is the plane coordinate zone number used to convert the reference
        // points.
        SimpleHttpServer.start(18080, List.of(new ReferencePoint("P1", -35367.23, -5995.19, 1.9)), xy2bl, 9);
        try {
            assertTrue(SimpleHttpServer.isStarted());
            // Longitude comes first and latitude second: 139.7672 is read back as "lon" and
            // 35.6813 as "lat" below.
            SimpleHttpServer.setCurrentPosition(139.7672, 35.6813, 4);
            final Rtcm1005Parser.StationPosition base = new Rtcm1005Parser.StationPosition();
            base.stationId = 17;
            base.latitude = 35.69;
            base.longitude = 139.75;
            base.height = 45.0;
            SimpleHttpServer.setBaseStation(base);

            final HttpClient client = HttpClient.newHttpClient();
            final HttpResponse<String> page = client.send(
                    HttpRequest.newBuilder(URI.create("http://localhost:18080/map.html")).build(),
                    HttpResponse.BodyHandlers.ofString());
            assertEquals(200, page.statusCode());
            // The page must refer to /data.json, the endpoint that is queried next.
            assertTrue(page.body().contains("/data.json"));

            final JSONObject data = new JSONObject(client.send(
                    HttpRequest.newBuilder(URI.create("http://localhost:18080/data.json")).build(),
                    HttpResponse.BodyHandlers.ofString()).body());
            final JSONArray refs = data.getJSONArray("referencePoints");
            assertEquals(1, refs.length());
            assertEquals("P1", refs.getJSONObject(0).getString("no"));
            // zone 9 plane coordinates back to the test area
            assertEquals(35.6812, refs.getJSONObject(0).getDouble("lat"), 1e-6);
            assertEquals(139.7671, refs.getJSONObject(0).getDouble("lon"), 1e-6);
            // These are compared exactly, with no tolerance, so the current position must pass
            // through unchanged.
            assertEquals(35.6813, data.getJSONObject("currentPosition").getDouble("lat"));
            assertEquals(139.7672, data.getJSONObject("currentPosition").getDouble("lon"));
            assertEquals(4, data.getJSONObject("currentPosition").getInt("fix"));
            assertEquals(17, data.getJSONObject("baseStation").getInt("id"));
            assertEquals(139.75, data.getJSONObject("baseStation").getDouble("lon"));
        } finally {
            SimpleHttpServer.stop();
        }
        // After stop, isStarted must report false.
        assertFalse(SimpleHttpServer.isStarted());
    }
}
