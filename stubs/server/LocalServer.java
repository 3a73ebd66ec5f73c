/*
 * Stand-in: the one local server that answers, on this machine, the servers the app talks to
 * (the news API, Instagram embeds, comments, the sign-in proxy). It serves what a data folder,
 * made for the run or the test, holds: a GET of /a/b returns the file <data>/a/b (or
 * <data>/a/b/index.json for a folder), 404 when there is none; a PUT of /a/b stores its body as
 * that file (answer 204). Any other method is answered like a GET. No answer is built into its code.
 *
 * Run: java stubs/server/LocalServer.java <data folder> [port]   (port 0 or none: a free one)
 * It prints "listening on <port>" once it accepts requests.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

public class LocalServer {

    private final Path data;

    LocalServer(Path data) {
        this.data = data.toAbsolutePath().normalize();
    }

    public static void main(String[] args) throws IOException {
        Path data = Path.of(args[0]);
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 0;
        LocalServer server = new LocalServer(data);
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", exchange -> {
            try {
                server.handle(exchange);
            } catch (RuntimeException e) {
                send(exchange, HttpURLConnection.HTTP_INTERNAL_ERROR, "text/plain", String.valueOf(e).getBytes());
            } finally {
                exchange.close();
            }
        });
        http.start();
        System.out.println("listening on " + http.getAddress().getPort());
        System.out.flush();
    }

    private void handle(HttpExchange exchange) throws IOException {
        if (exchange.getRequestMethod().equals("PUT")) {
            put(exchange);
            return;
        }
        Path file = resolve(exchange.getRequestURI().getPath());
        if (file == null) {
            send(exchange, HttpURLConnection.HTTP_NOT_FOUND, "text/plain", "not found".getBytes());
        } else {
            send(exchange, HttpURLConnection.HTTP_OK, contentType(file), Files.readAllBytes(file));
        }
    }

    private void put(HttpExchange exchange) throws IOException {
        Path file = data.resolve(exchange.getRequestURI().getPath().replaceFirst("^/+", "")).normalize();
        if (!file.startsWith(data) || file.equals(data)) {
            send(exchange, HttpURLConnection.HTTP_FORBIDDEN, "text/plain", "forbidden".getBytes());
            return;
        }
        Files.createDirectories(file.getParent());
        Files.write(file, exchange.getRequestBody().readAllBytes());
        send(exchange, HttpURLConnection.HTTP_NO_CONTENT, "text/plain", new byte[0]);
    }

    /** The data file for a request path, or null when the data folder holds none. */
    private Path resolve(String requestPath) {
        Path file = data.resolve(requestPath.replaceFirst("^/+", "")).normalize();
        if (!file.startsWith(data)) {
            return null;
        }
        if (Files.isDirectory(file)) {
            file = file.resolve("index.json");
        }
        return Files.isRegularFile(file) ? file : null;
    }

    private static String contentType(Path file) {
        String name = file.getFileName().toString();
        if (name.endsWith(".json")) return "application/json";
        if (name.endsWith(".ttf")) return "font/ttf";
        if (name.endsWith(".html")) return "text/html";
        return "application/octet-stream";
    }

    static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }
}
