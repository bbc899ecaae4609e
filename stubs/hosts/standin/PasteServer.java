// Stands in for the paste service: a JDK HttpServer speaking the plain paste protocol PasteUtil uses.
package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * POST /documents stores the body and answers {"key":"KEY"}; GET /KEY returns it (404 when
 * unknown). Listens on 127.0.0.1 only.
 */
public class PasteServer {

    /**
     * Port 0 picks a free port (server.getAddress().getPort()); stop it with server.stop(0).
     */
    public static HttpServer start(int port) throws IOException {
        Map<String, byte[]> pastes = new ConcurrentHashMap<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] answer = null;
            if (exchange.getRequestMethod().equals("POST") && path.equals("/documents")) {
                String key = UUID.randomUUID().toString().replace("-", "").substring(0, 10);
                pastes.put(key, exchange.getRequestBody().readAllBytes());
                answer = ("{\"key\":\"" + key + "\"}").getBytes(StandardCharsets.UTF_8);
                System.out.println("Stored paste " + key);
            } else if (exchange.getRequestMethod().equals("GET")) {
                answer = pastes.get(path.substring(1));
            }
            exchange.sendResponseHeaders(answer == null ? 404 : 200, answer == null ? -1 : answer.length);
            if (answer != null)
                exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        System.out.println("Paste stand-in listening on " + server.getAddress().getPort());
        return server;
    }

    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
    }
}
