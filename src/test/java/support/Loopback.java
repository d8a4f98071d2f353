/*
 * Runs a local HTTP server for tests that serves registered byte arrays by path and records every
 * request it gets. The handler looks each path up in the shared files map and answers 404 when it
 * is absent. For a Range header it sends only the tail of the body from the first number given.
 * Tests call put() or url() to get an address, read requests to see what was fetched, and call
 * close() when they are done.
 */
package support;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/** Serves files on 127.0.0.1 for the tests: path -> content type and bytes; Range is honoured. */
public class Loopback implements AutoCloseable {
    private final HttpServer server;
    /**
     * Value is {content type, body}, stored in that order by put() and read back by index in the
     * handler.
     */
    private final Map<String, Object[]> files = new ConcurrentHashMap<>();
    /** Each request as "path range", range "-" when none was sent. */
    public final List<String> requests = new CopyOnWriteArrayList<>();

    public Loopback() throws IOException {
        // Port 0 lets the system pick a free port; url() reads back whichever one was chosen.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String range = exchange.getRequestHeaders().getFirst("Range");
            // Recorded before the lookup, so requests for unknown paths are logged too.
            requests.add(path + " " + (range == null ? "-" : range));
            Object[] file = files.get(path);
            if (file == null) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            byte[] body = (byte[]) file[1];
            // Only the start offset of the range is used and any end is ignored; e.g. "bytes=10-"
            // against a 64-byte body gives from = 10 and sends 54 bytes with status 206.
            int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D*(\\d+)-.*", "$1"));
            exchange.getResponseHeaders().add("Content-Type", (String) file[0]);
            // A range starting at 0 gets a plain 200 with the full length.
            exchange.sendResponseHeaders(from > 0 ? 206 : 200, body.length - from);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body, from, body.length - from);
            }
        });
        server.start();
    }

    public String put(String path, String type, byte[] body) {
        // Registering the same path again replaces the earlier body.
        files.put(path, new Object[]{type, body});
        return url(path);
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Override
    public void close() {
        // A delay of 0 stops the server without waiting for exchanges still in progress.
        server.stop(0);
    }
}
