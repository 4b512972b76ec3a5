// A plain stand-in for the atto browser-agent binary, which cannot be had here. The agent downloads
// it (packed by pack.sh beside this file), starts it as `atto-browser-agent --grpc --grpc-port N`
// and health-checks it over HTTP. It listens on --http-port (the port agent.attoBrowserBaseUrl
// names; pack.sh bakes it into the launcher), answers GET /health, records every POST to
// /captured-event and lists them on GET /captured-event. It prints its arguments and the
// environment the agent sets, which the agent writes to <logs>/atto-browser-agent.log.
// JDK only: java AttoBrowserAgent.java --http-port 7979 --grpc --grpc-port 50052
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AttoBrowserAgent {
    private static final List<String> events = new CopyOnWriteArrayList<>();

    public static void main(String[] args) throws IOException {
        int port = 7979;
        for (int i = 0; i + 1 < args.length; i++) {
            if (args[i].equals("--http-port")) {
                port = Integer.parseInt(args[i + 1]);
            }
        }
        System.out.println("Atto browser agent stand-in, arguments " + Arrays.toString(args));
        System.out.println("TS_DELEGATE_SSL_VALIDATION=" + System.getenv("TS_DELEGATE_SSL_VALIDATION")
                + " TS_ASSET_PROXY_URL=" + System.getenv("TS_ASSET_PROXY_URL"));
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/health", ex -> send(ex, 200, "OK"));
        server.createContext("/captured-event", AttoBrowserAgent::capturedEvent);
        server.start();
        System.out.println("Listening on http://localhost:" + port);
    }

    private static void capturedEvent(HttpExchange ex) throws IOException {
        if (ex.getRequestMethod().equals("POST")) {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            events.add(body);
            System.out.println("Captured event: " + body);
            send(ex, 200, "{}");
        } else {
            send(ex, 200, "[" + String.join(",", events) + "]");
        }
    }

    private static void send(HttpExchange ex, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", text.startsWith("{") || text.startsWith("[")
                ? "application/json" : "text/plain");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
