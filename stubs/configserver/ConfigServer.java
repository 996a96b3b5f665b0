/*
 * Stand-in for the publisher's config host (Config.ONLINE_LINK). No registry serves that host, so
 * this small HTTP server (the JDK's com.sun.net.httpserver) answers on 127.0.0.1 with a JSON body
 * (by default stubs/config.json, the online shape with AppRedirect) at any path, with status 200
 * and content type application/json. Tests can also serve another body or another status code,
 * to make ConnectionHelper fall back to its cached or bundled copy.
 *
 *   java -cp target/classes configserver.ConfigServer [PORT] [JSON_FILE]
 *
 * PORT 0 (the default) takes any free port; the URL to put into Config.ONLINE_LINK is printed.
 */
package configserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicInteger;

public final class ConfigServer {

    /** The path url() names; the server answers the same at every path. */
    public static final String PATH = "/config.json";

    private final HttpServer server;
    private volatile byte[] body;
    private volatile int status;
    private final AtomicInteger requests = new AtomicInteger();

    private ConfigServer(HttpServer server, byte[] body, int status) {
        this.server = server;
        this.body = body;
        this.status = status;
    }

    /** Serves body with the given status code on 127.0.0.1:port (0 = any free port). */
    public static ConfigServer start(int port, byte[] body, int status) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        ConfigServer config = new ConfigServer(http, body, status);
        http.createContext("/", config::handle);
        http.start();
        return config;
    }

    /** Serves the bytes of a JSON file with status 200. */
    public static ConfigServer start(int port, Path jsonFile) throws IOException {
        return start(port, Files.readAllBytes(jsonFile), 200);
    }

    /** Changes what the following requests get, e.g. a 500 after a first 200. */
    public void respond(int status, byte[] body) {
        this.body = body;
        this.status = status;
    }

    /** The URL to set into Config.ONLINE_LINK, e.g. http://127.0.0.1:41234/config.json. */
    public String url() {
        return "http://127.0.0.1:" + port() + PATH;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** How many requests have arrived so far (counted before the answer is sent). */
    public int requestCount() {
        return requests.get();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        requests.incrementAndGet();
        try (InputStream in = exchange.getRequestBody()) {
            in.readAllBytes();
        }
        byte[] bytes = body;
        int code = status;
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        boolean noBody = bytes.length == 0 || "HEAD".equalsIgnoreCase(exchange.getRequestMethod());
        exchange.sendResponseHeaders(code, noBody ? -1 : bytes.length);
        if (!noBody) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
        exchange.close();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        Path file = Paths.get(args.length > 1 ? args[1] : "stubs/config.json");
        ConfigServer config = start(port, file);
        Runtime.getRuntime().addShutdownHook(new Thread(config::stop));
        System.out.println("Serving " + file + " at " + config.url());
        System.out.flush();
    }
}
