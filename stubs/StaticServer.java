// A stand-in of the update and download servers, not the servers themselves: it serves one folder
// on 127.0.0.1 over HTTP, whole files (200) and "Range: bytes=a-" requests (206 with Content-Range).
// Start: java stubs/StaticServer.java <folder> <port>; tests call start(folder, 0) and stop(0).
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public final class StaticServer {
    public static void main(String[] args) throws IOException {
        HttpServer server = start(Paths.get(args[0]), Integer.parseInt(args[1]));
        System.out.println("serving " + args[0] + " on http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    /** Serves folder on 127.0.0.1:port; port 0 takes a free one. */
    public static HttpServer start(Path folder, int port) throws IOException {
        Path root = folder.toRealPath();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try (exchange) { answer(root, exchange); }
        });
        server.start();
        return server;
    }

    private static void answer(Path root, HttpExchange exchange) throws IOException {
        Path file = root.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
        if (!exchange.getRequestMethod().equals("GET") || !file.startsWith(root) || !Files.isRegularFile(file)) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        byte[] data = Files.readAllBytes(file);
        String range = exchange.getRequestHeaders().getFirst("Range");
        boolean partial = range != null && range.matches("bytes=[0-9]{1,9}-");
        int from = partial ? Integer.parseInt(range.substring(6, range.length() - 1)) : 0;
        if (partial) exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (data.length - 1) + "/" + data.length);
        exchange.sendResponseHeaders(partial ? 206 : 200, data.length == 0 ? -1 : data.length - from);
        try (OutputStream out = exchange.getResponseBody()) { out.write(data, from, data.length - from); }
    }

    private StaticServer() {}
}
