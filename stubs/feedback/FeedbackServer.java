/*
 * Stand-in receiver for the plugin's feedback endpoint (feedback.endpoint in config.yml).
 * It is NOT the real feedback service: it only prints each report it receives and answers 204.
 *
 * Run (JDK 17+, no build, no dependencies):
 *   java stubs/feedback/FeedbackServer.java [port]      (default port 8085)
 * Then point the plugin at it:
 *   feedback.endpoint: http://localhost:8085/api/plugin-feedback/plugin
 *
 * POST /api/plugin-feedback/plugin with an X-Gartatro-Plugin header and a JSON object body -> 204.
 * Missing header or a body that is not a JSON object -> 400, other methods -> 405,
 * other paths -> 404.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.LocalTime;
import java.time.temporal.ChronoUnit;

public class FeedbackServer {

    static final String PATH = "/api/plugin-feedback/plugin";
    static final String HEADER = "X-Gartatro-Plugin";

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8085;
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", FeedbackServer::handle);
        server.start();
        System.out.println("Feedback stand-in listening on http://localhost:" + port + PATH);
        System.out.flush();
    }

    static void handle(HttpExchange ex) throws IOException {
        try (ex) {
            if (!PATH.equals(ex.getRequestURI().getPath())) {
                answer(ex, 404);
                return;
            }
            if (!"POST".equals(ex.getRequestMethod())) {
                ex.getResponseHeaders().set("Allow", "POST");
                answer(ex, 405);
                return;
            }
            byte[] raw;
            try (InputStream in = ex.getRequestBody()) {
                raw = in.readAllBytes();
            }
            String header = ex.getRequestHeaders().getFirst(HEADER);
            String body = new String(raw, StandardCharsets.UTF_8).trim();
            boolean isObject = body.startsWith("{") && body.endsWith("}");
            int status = (header == null || header.isBlank() || !isObject) ? 400 : 204;
            synchronized (System.out) {
                System.out.println("[" + LocalTime.now().truncatedTo(ChronoUnit.SECONDS) + "] "
                        + (status == 204 ? "report" : "rejected (400)")
                        + " " + HEADER + ": " + (header == null ? "<missing>" : header));
                System.out.println("  " + body);
                System.out.flush();
            }
            answer(ex, status);
        }
    }

    static void answer(HttpExchange ex, int status) throws IOException {
        ex.sendResponseHeaders(status, -1);
    }
}
