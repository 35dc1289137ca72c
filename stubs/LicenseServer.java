// Stand-in for the licence server (LicenseManager). It refuses every request:
// /activate answers {"success": false, ...} and /verify answers {"valid": false, ...}.
// Start: java stubs/LicenseServer.java <port>
// Then point the program at it: LICENSE_API_URL=http://localhost:<port>

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class LicenseServer {

    public static void main(String[] args) throws Exception {
        final int port = Integer.parseInt(args[0]);
        final HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", exchange -> {
            exchange.getRequestBody().readAllBytes();
            final String path = exchange.getRequestURI().getPath();
            final String body = path.endsWith("/verify")
                    ? "{\"valid\": false, \"message\": \"ライセンスが無効です（スタンドイン）\"}"
                    : "{\"success\": false, \"message\": \"ライセンスキーが無効です（スタンドイン）\"}";
            final byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
            System.out.println(exchange.getRequestMethod() + " " + path + " -> refused");
        });
        server.start();
        System.out.println("licence server stand-in on http://localhost:" + port);
    }
}
