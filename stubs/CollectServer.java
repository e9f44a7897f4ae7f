// Stand-in for the collection server, which cannot be had here: it checks the app key and token
// of each batch posted to /collect and prints the batch on one line. Nothing more.
// Run: java stubs/CollectServer.java PORT APP_KEY APP_TOKEN  (listens on 127.0.0.1 only)

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class CollectServer {
    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        String appKey = args[1];
        String appToken = args[2];
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try (exchange) {
                if (!exchange.getRequestURI().getPath().equals("/collect") || !exchange.getRequestMethod().equals("POST")) {
                    exchange.sendResponseHeaders(404, -1);
                } else if (!appKey.equals(exchange.getRequestHeaders().getFirst("X-App-Key"))
                        || !appToken.equals(exchange.getRequestHeaders().getFirst("X-App-Token"))) {
                    exchange.sendResponseHeaders(401, -1);
                } else {
                    String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                    System.out.println(body.replace("\r", "").replace("\n", ""));
                    exchange.sendResponseHeaders(200, -1);
                }
            }
        });
        server.start();
        System.err.println("collect stand-in on http://127.0.0.1:" + port);
    }
}
