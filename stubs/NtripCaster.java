// Stand-in for the NTRIP caster (NtripClient). Checks the mount point (the source table
// otherwise) and the Basic credentials (401 otherwise), answers ICY 200 OK, then sends an RTCM
// 1005 frame (with its CRC-24Q) once a second for a base station at 35.6900 N 139.7500 E, 45 m,
// and prints the GGA lines the client sends back.
// Start: java stubs/NtripCaster.java <port> <mount point> <user> <password>

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class NtripCaster {

    public static void main(String[] args) throws Exception {
        final int port = Integer.parseInt(args[0]);
        final String mount = args[1];
        final String auth = "Basic " + Base64.getEncoder()
                .encodeToString((args[2] + ":" + args[3]).getBytes(StandardCharsets.US_ASCII));
        final byte[] frame = frame1005(1234, ecef(35.69, 139.75, 45.0));
        try (ServerSocket server = new ServerSocket(port, 10, InetAddress.getLoopbackAddress())) {
            System.out.println("NTRIP caster stand-in on localhost:" + port + "/" + mount);
            while (true) {
                final Socket client = server.accept();
                new Thread(() -> serve(client, mount, auth, frame)).start();
            }
        }
    }

    static void serve(Socket client, String mount, String auth, byte[] frame) {
        try (client) {
            final BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.US_ASCII));
            final OutputStream out = client.getOutputStream();
            final String request = in.readLine();
            boolean authorized = false;
            for (String line; (line = in.readLine()) != null && !line.isEmpty(); ) {
                // The credentials are accepted only if the whole header line matches the expected
                // text, ignoring case. Real servers decode the Basic credentials instead of
                // comparing the line as text.
                if (line.equalsIgnoreCase("Authorization: " + auth)) authorized = true;
            }
            if (request == null || !request.startsWith("GET /" + mount + " ")) {
                // an unknown mount point: the source table, as casters answer it
                final String table = "STR;" + mount + ";" + mount + ";RTCM 3.2;1005(1);2;GPS;STANDIN;JPN;35.69;139.75;1;0;stand-in;none;B;N;0;\r\nENDSOURCETABLE\r\n";
                out.write(("SOURCETABLE 200 OK\r\nContent-Type: text/plain\r\nContent-Length: " + table.length()
                        + "\r\n\r\n" + table).getBytes(StandardCharsets.US_ASCII));
                System.out.println("source table for: " + request);
                return;
            }
            if (!authorized) {
                out.write("HTTP/1.0 401 Unauthorized\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                System.out.println("refused: " + request);
                return;
            }
            out.write("ICY 200 OK\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            out.flush();
            final Thread gga = new Thread(() -> {
                try {
                    for (String line; (line = in.readLine()) != null; ) System.out.println("GGA from client: " + line);
                } catch (Exception ignored) {
                    // the connection closed
                }
            });
            gga.setDaemon(true);
            gga.start();
            // The same fixed 1005 frame is repeated once a second, whatever the client sends. A
            // real NTRIP caster instead relays its base station's own RTCM stream, including
            // observation messages and not just the station position.
            while (true) {
                Thread.sleep(1000);
                out.write(frame);
                out.flush();
            }
        } catch (Exception e) {
            System.out.println("client gone: " + e.getMessage());
        }
    }

    static double[] ecef(double latDeg, double lonDeg, double h) {
        final double a = 6378137.0, f = 1 / 298.257223563, e2 = 2 * f - f * f;
        final double lat = Math.toRadians(latDeg), lon = Math.toRadians(lonDeg);
        final double n = a / Math.sqrt(1 - e2 * Math.sin(lat) * Math.sin(lat));
        return new double[] {(n + h) * Math.cos(lat) * Math.cos(lon), (n + h) * Math.cos(lat) * Math.sin(lon),
                (n * (1 - e2) + h) * Math.sin(lat)};
    }

    /** RTCM 3 message 1005 in its frame: preamble, length, 19-byte message, CRC-24Q. */
    static byte[] frame1005(int stationId, double[] xyz) {
        final long[][] fields = {{1005, 12}, {stationId, 12}, {0, 6}, {1, 1}, {1, 1}, {1, 1}, {1, 1},
                {Math.round(xyz[0] / 0.0001), 38}, {0, 1}, {0, 1}, {Math.round(xyz[1] / 0.0001), 38}, {0, 2},
                {Math.round(xyz[2] / 0.0001), 38}};
        final byte[] out = new byte[3 + 19 + 3];
        out[0] = (byte) 0xD3;
        out[2] = 19;
        int bit = 24;
        for (long[] field : fields) {
            for (int i = (int) field[1] - 1; i >= 0; i--, bit++) {
                if (((field[0] >> i) & 1) != 0) out[bit / 8] |= (byte) (0x80 >> (bit % 8));
            }
        }
        int crc = 0;
        for (int i = 0; i < 22; i++) {
            crc ^= (out[i] & 0xFF) << 16;
            for (int j = 0; j < 8; j++) {
                crc <<= 1;
                if ((crc & 0x1000000) != 0) crc ^= 0x1864CFB;
            }
        }
        out[22] = (byte) (crc >> 16);
        out[23] = (byte) (crc >> 8);
        out[24] = (byte) crc;
        return out;
    }
}
