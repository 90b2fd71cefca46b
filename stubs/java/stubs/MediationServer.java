package stubs;

/*
 * STAND-IN for the mediation server, which cannot be had here. It answers an app's config from
 * CONFIG_DIR/APP_ID.json and keeps the event reports it is sent. JDK only, so it runs as
 *   java stubs/java/stubs/MediationServer.java PORT [CONFIG_DIR]
 * and tests start it in-process with MediationServer.start(0, dir).
 */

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
import java.util.ArrayList;
import java.util.List;

public class MediationServer {
    private final HttpServer server;
    private final File configDir;
    private final List<String> events = new ArrayList<>();

    private MediationServer(HttpServer server, File configDir) {
        this.server = server;
        this.configDir = configDir;
    }

    /** Starts on 127.0.0.1:port; port 0 picks a free one. */
    public static MediationServer start(int port, File configDir) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        final MediationServer server = new MediationServer(http, configDir);
        http.createContext("/", exchange -> {
            try {
                server.handle(exchange);
            } finally {
                exchange.close();
            }
        });
        http.start();
        return server;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    /** The event report bodies received so far, in order (a copy). */
    public List<String> getEvents() {
        synchronized (events) {
            return new ArrayList<>(events);
        }
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        if ("/config".equals(path)) {
            if (!"GET".equals(method)) {
                send(exchange, 405, "text/plain", "method not allowed");
                return;
            }
            String appId = queryParam(exchange.getRequestURI().getRawQuery(), "appId");
            File file = appId != null && appId.matches("[A-Za-z0-9_-]+") ? new File(configDir, appId + ".json") : null;
            if (file == null || !file.isFile()) {
                send(exchange, 404, "text/plain", "unknown app id");
                return;
            }
            send(exchange, 200, "application/json", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        } else if ("/events".equals(path)) {
            if (!"POST".equals(method)) {
                send(exchange, 405, "text/plain", "method not allowed");
                return;
            }
            String body = read(exchange.getRequestBody());
            synchronized (events) {
                events.add(body);
            }
            send(exchange, 200, "text/plain", "ok");
        } else {
            send(exchange, 404, "text/plain", "not found");
        }
    }

    private static String queryParam(String rawQuery, String name) {
        if (rawQuery == null) return null;
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).equals(name)) {
                return URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toString(StandardCharsets.UTF_8.name());
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: java stubs/java/stubs/MediationServer.java PORT [CONFIG_DIR]");
            System.exit(2);
        }
        File dir = new File(args.length > 1 ? args[1] : "stubs/config");
        MediationServer server = start(Integer.parseInt(args[0]), dir);
        System.out.println("MediationServer on " + server.getUrl() + ", configs from " + dir.getAbsolutePath());
    }
}
