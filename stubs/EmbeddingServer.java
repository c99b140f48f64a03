/*
 * Stand-in for the model provider, not part of the program: a small OpenAI-compatible embeddings
 * server (POST /v1/embeddings) on localhost, since no provider can be reached here. Each input's
 * vector is computed from its text: each of its words, and each CJK character, is hashed into a
 * vector of +1 and -1 over the requested dimensions, and their normalised sum is the text's
 * vector, so texts that share words lie close and others nearly at right angles. The vectors are
 * dense because Neo4j quantises the vectors of its indexes.
 */
package stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.SplittableRandom;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EmbeddingServer {
    private static final ObjectMapper mapper = new ObjectMapper();
    private static final Pattern WORD = Pattern.compile("\\p{IsHan}|[\\p{L}\\p{N}&&[^\\p{IsHan}]]+");

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/v1/embeddings", EmbeddingServer::embeddings);
        server.start();
        return server;
    }

    private static void embeddings(HttpExchange exchange) throws IOException {
        JsonNode request = mapper.readTree(exchange.getRequestBody());
        JsonNode input = request.path("input");
        List<String> texts = new ArrayList<>();
        if (input.isArray()) {
            input.forEach(text -> texts.add(text.asText()));
        } else {
            texts.add(input.asText());
        }
        int dimensions = request.path("dimensions").asInt(1024);
        ArrayNode data = mapper.createArrayNode();
        int tokens = 0;
        for (int i = 0; i < texts.size(); i++) {
            Map<String, Integer> counts = new HashMap<>();
            Matcher words = WORD.matcher(texts.get(i).toLowerCase(Locale.ROOT));
            while (words.find()) {
                counts.merge(words.group(), 1, Integer::sum);
                tokens++;
            }
            float[] vector = new float[dimensions];
            counts.forEach((word, count) -> {
                SplittableRandom random = new SplittableRandom(word.hashCode());
                for (int d = 0; d < dimensions; d++) {
                    vector[d] += random.nextBoolean() ? count : -count;
                }
            });
            double norm = 0;
            for (float value : vector) {
                norm += value * value;
            }
            ArrayNode embedding = mapper.createArrayNode();
            for (float value : vector) {
                embedding.add(norm == 0 ? 0 : (float) (value / Math.sqrt(norm)));
            }
            data.addObject().put("object", "embedding").put("index", i).set("embedding", embedding);
        }
        ObjectNode response = mapper.createObjectNode().put("object", "list").put("model", request.path("model").asText());
        response.set("data", data);
        response.putObject("usage").put("prompt_tokens", tokens).put("total_tokens", tokens);
        byte[] body = mapper.writeValueAsBytes(response);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
