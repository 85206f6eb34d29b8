/*
 * Stand-in for two outside servers that these machines cannot reach, on 127.0.0.1:
 *   POST /webhook    stands for a Discord webhook: prints the posted content and answers 204.
 *   GET /json/<ip>   stands for ip-api.com: answers in its compact JSON shape, with the country
 *                    taken from the small table of address blocks below, "Unknown" outside it.
 * The plugin's fixed http://ip-api.com URL reaches it through the JVM's proxy settings
 * (http.proxyHost and http.proxyPort), which stubs/start passes.
 */
package org.velrevel.standin.web;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

public final class WebStandIn {
    /** Address blocks of the stand-in's own, by the text that their addresses start with. */
    private static final Map<String, String> COUNTRIES = Map.of(
            "192.0.2.", "Canada",
            "198.51.100.", "Spain",
            "203.0.113.", "Japan",
            "10.", "Chile");

    private WebStandIn() {
    }

    /** Starts on the given port of 127.0.0.1 (0 for a free one) and prints the webhook posts to out. */
    public static HttpServer start(int port, PrintStream out) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/webhook", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            out.println("[Discord] " + JsonParser.parseString(body).getAsJsonObject().get("content").getAsString());
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        server.createContext("/json/", exchange -> {
            String ip = exchange.getRequestURI().getPath().substring("/json/".length());
            JsonObject answer = new JsonObject();
            answer.addProperty("status", "success");
            answer.addProperty("country", country(ip));
            answer.addProperty("query", ip);
            byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream response = exchange.getResponseBody()) {
                response.write(body);
            }
        });
        server.start();
        return server;
    }

    private static String country(String ip) {
        return COUNTRIES.entrySet().stream().filter(block -> ip.startsWith(block.getKey()))
                .map(Map.Entry::getValue).findFirst().orElse("Unknown");
    }
}
