/*
 * Shared plumbing of the two servers that stand in, on loopback, for the ones RedButton talks to
 * (linkID and the promotion scheduler): an in-process HTTP server at the host and port of
 * RedButtonConfig's properties, reading requests and writing JSON answers.
 */
package net.prinono.redbutton.stubs;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.google.gson.stream.MalformedJsonException;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

abstract class StandInServer {

    protected final Gson gson = new Gson();
    private final HttpServer server;

    protected StandInServer(String host, int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName(host), port), 0);
    }

    protected void route(String path, HttpHandler handler) {
        server.createContext(path, exchange -> {
            try {
                handler.handle(exchange);
            } catch (RuntimeException e) {
                e.printStackTrace();
                send(exchange, 500, e.toString());
            } finally {
                exchange.close();
            }
        });
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    protected static String body(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        exchange.getRequestBody().transferTo(out);
        return out.toString(StandardCharsets.UTF_8);
    }

    /**
     * The request's JSON, read strictly as a JSON server reads it: anything else is answered 500.
     */
    protected JsonObject jsonBody(HttpExchange exchange) throws IOException {
        try {
            return gson.getAdapter(JsonElement.class).fromJson(body(exchange)).getAsJsonObject();
        } catch (MalformedJsonException e) {
            throw new JsonSyntaxException(e);
        }
    }

    /**
     * The fields of a URL-encoded form; a field without '=' maps to null.
     */
    protected static Map<String, String> form(HttpExchange exchange) throws IOException {
        Map<String, String> fields = new HashMap<String, String>();
        for (String pair : body(exchange).split("&")) {
            if (pair.isEmpty())
                continue;
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            fields.put(name, eq < 0 ? null : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return fields;
    }

    protected static JsonObject success(JsonElement result) {
        JsonObject answer = new JsonObject();
        answer.addProperty("code", 0);
        answer.add("result", result);
        return answer;
    }

    /**
     * A non-generic error (code -1), with its description for the user.
     */
    protected static JsonObject error(String userDescription) {
        JsonObject answer = new JsonObject();
        answer.addProperty("code", -1);
        answer.addProperty("technicalDescription", userDescription);
        answer.addProperty("userDescription", userDescription);
        return answer;
    }

    protected void send(HttpExchange exchange, JsonObject answer) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        send(exchange, 200, gson.toJson(answer));
    }

    protected static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            OutputStream out = exchange.getResponseBody();
            out.write(bytes);
        }
    }

    protected static JsonElement readData(String name) {
        return JsonParser.parseReader(new InputStreamReader(data(name), StandardCharsets.UTF_8));
    }

    protected static InputStream data(String name) {
        InputStream in = StandInServer.class.getResourceAsStream("/stubdata/" + name);
        if (in == null)
            throw new IllegalStateException("No stand-in data " + name);
        return in;
    }
}
