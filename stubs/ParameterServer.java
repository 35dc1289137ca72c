// Stand-in for the parameter server (info.json, geoid.txt, semidyna.txt) that both programs'
// downloaders fetch from. A small HTTP file server over the sample files in this folder.
// Start: java stubs/ParameterServer.java <port> [folder with the files, default: stubs]
// Then point the programs at it: PARAMETER_BASE_URL=http://localhost:<port>/

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

public class ParameterServer {

    private static final Set<String> FILES = Set.of("info.json", "geoid.txt", "semidyna.txt");

    public static void main(String[] args) throws Exception {
        final int port = Integer.parseInt(args[0]);
        final Path dir = Path.of(args.length > 1 ? args[1] : "stubs");
        final HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", exchange -> {
            final String path = exchange.getRequestURI().getPath();
            final String name = path.substring(path.lastIndexOf('/') + 1);
            final Path file = dir.resolve(name);
            if (FILES.contains(name) && Files.isRegularFile(file)) {
                final byte[] body = Files.readAllBytes(file);
                exchange.getResponseHeaders().set("Content-Type",
                        name.endsWith(".json") ? "application/json" : "text/plain; charset=utf-8");
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
            System.out.println(exchange.getRequestMethod() + " " + path + " -> " + exchange.getResponseCode());
        });
        server.start();
        System.out.println("parameter server stand-in on http://localhost:" + port + "/ serving " + dir.toAbsolutePath());
    }
}
