/*
 * Stand-in for the events collector behind NetworkHelper's default endpoint, which can't be had
 * here. A JDK-only program: java stubs/EventsCollector.java [port] (default 8080) listens on
 * 127.0.0.1, prints each upload POSTed to /collector/events on a line of its own and answers 200;
 * an empty upload is answered 400.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class EventsCollector {
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/collector/events", EventsCollector::collect);
        server.start();
        System.out.println("events collector on http://127.0.0.1:" + port + "/collector/events");
    }

    private static void collect(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        int status;
        String reply;
        if (!exchange.getRequestMethod().equals("POST")) {
            status = 405;
            reply = "{\"error\":\"POST only\"}";
        } else if (body.isBlank()) {
            status = 400;
            reply = "{\"error\":\"empty upload\"}";
        } else {
            System.out.println(body.replace('\n', ' '));
            status = 200;
            reply = "{\"received\":" + body.length() + "}";
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
