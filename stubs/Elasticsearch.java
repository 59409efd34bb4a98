// A stand-in for Elasticsearch, for runs where none is there. It keeps the documents that are
// POSTed to /{index}/_doc/{id} in memory and prints each one. Start it with: java stubs/Elasticsearch.java
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class Elasticsearch {

    static final Map<String, String> DOCUMENTS = new ConcurrentHashMap<>();

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 9200), 0);
        server.createContext("/", Elasticsearch::handle);
        server.start();
        System.out.println("Elasticsearch stand-in listening on http://localhost:9200");
    }

    static void handle(HttpExchange exchange) throws IOException {
        // "/log/_doc/abc" splits into "", "log", "_doc", "abc"; "/log/_doc/" has no id
        String[] path = exchange.getRequestURI().getPath().split("/", -1);
        // Only POST with exactly four path parts passes. A PUT, or POST /log/_doc with no trailing
        // slash, gets 404 from this stub, whereas Elasticsearch indexes both, giving the second a
        // generated id.
        if(!exchange.getRequestMethod().equals("POST") || path.length != 4 || path[1].isEmpty() || !path[2].equals("_doc")){
            answer(exchange, 404, "{\"error\":\"no such API\",\"status\":404}");
            return;
        }
        String index = path[1];
        String id = path[3].isEmpty() ? UUID.randomUUID().toString() : path[3];
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        boolean created = DOCUMENTS.put(index + "/" + id, body) == null;
        System.out.println("index: " + index + "\tid: " + id + "\t" + body);
        answer(exchange, created ? 201 : 200, String.format("{\"_index\":\"%s\",\"_id\":\"%s\",\"result\":\"%s\"}",
                index, id, created ? "created" : "updated"));
    }

    static void answer(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
