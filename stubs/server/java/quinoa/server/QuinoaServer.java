/*
 * Stand-in for the SDK's server, which can't be had here. A small HTTP server on loopback:
 * GET /<path> answers what its data folder holds at <path>.json (404 when nothing is there);
 * POST /<path> stores the request body under received/<path>/ and answers 201 with its name and no errors.
 */
package quinoa.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

public class QuinoaServer {
    private final HttpServer server;
    private final File dataDir;
    private final AtomicInteger received = new AtomicInteger();

    /** Port 0 takes a free port. Posts are numbered on from the highest already stored. */
    public QuinoaServer(File dataDir, int port) throws IOException {
        this.dataDir = dataDir;
        File stored = new File(dataDir, "received");
        if (stored.isDirectory()) {
            try (java.util.stream.Stream<java.nio.file.Path> files = Files.walk(stored.toPath())) {
                received.set(files.filter(Files::isRegularFile)
                        .mapToInt(file -> Integer.parseInt(file.getFileName().toString().replaceAll("\\..*", ""))).max().orElse(0));
            }
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** What was posted to the path, oldest first. */
    public File[] getReceived(String path) {
        File[] files = new File(dataDir, "received/" + path).listFiles(File::isFile);
        if (files == null) {
            return new File[0];
        }
        java.util.Arrays.sort(files, java.util.Comparator.comparingInt(f -> Integer.parseInt(f.getName().replaceAll("\\..*", ""))));
        return files;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().replaceAll("^/+|/+$", "");
        try (InputStream in = exchange.getRequestBody()) {
            if (path.contains("..")) {
                send(exchange, 400, "{\"error\":\"bad path\"}");
            } else if ("GET".equals(exchange.getRequestMethod())) {
                File file = new File(dataDir, path + ".json");
                if (file.isFile()) {
                    send(exchange, 200, new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
                } else {
                    send(exchange, 404, "{\"error\":\"not found\"}");
                }
            } else if ("POST".equals(exchange.getRequestMethod()) || "PUT".equals(exchange.getRequestMethod())) {
                String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
                String name = received.incrementAndGet() + (type.contains("json") ? ".json" : type.contains("gzip") ? ".gz" : ".bin");
                File dir = new File(dataDir, "received/" + path);
                dir.mkdirs();
                Files.copy(in, new File(dir, name).toPath());
                send(exchange, 201, "{\"id\":\"" + name + "\",\"errors\":[]}");
            } else {
                send(exchange, 405, "{\"error\":\"method not allowed\"}");
            }
        }
    }

    private static void send(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Starts the server by hand: QuinoaServer [dataDir] [port]. */
    public static void main(String[] args) throws IOException {
        QuinoaServer server = new QuinoaServer(new File(args.length > 0 ? args[0] : "stubs/server/data"),
                args.length > 1 ? Integer.parseInt(args[1]) : 8360);
        server.start();
        System.out.println("Serving " + server.dataDir + " at " + server.getUrl());
    }
}
