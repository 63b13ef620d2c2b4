/*
 * Part of the stand-in for the app's API server (see ApiServer): one request as a handler sees it.
 */
package com.melmevik.Serko.server;

import com.google.gson.JsonParseException;
import com.sun.net.httpserver.HttpExchange;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

class Call {
    final ApiServer server;
    final HttpExchange exchange;
    final Map<String, String> path;
    final byte[] body;
    UserAccount user;
    int status = 200;
    private Map<String, String> query;
    private Map<String, String> form;

    Call(ApiServer server, HttpExchange exchange, Map<String, String> path, byte[] body) {
        this.server = server;
        this.exchange = exchange;
        this.path = path;
        this.body = body;
    }

    String bearerToken() {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.startsWith("Bearer ")) return null;
        return header.substring("Bearer ".length()).trim();
    }

    String pathString(String name) {
        return path.get(name);
    }

    int pathInt(String name) {
        try {
            return Integer.parseInt(path.get(name));
        } catch (NumberFormatException e) {
            throw ApiException.badRequest(name + " must be a whole number.");
        }
    }

    boolean pathBoolean(String name) {
        String value = path.get(name);
        if (!"true".equals(value) && !"false".equals(value)) {
            throw ApiException.badRequest(name + " must be true or false.");
        }
        return Boolean.parseBoolean(value);
    }

    String query(String name) {
        if (query == null) query = parsePairs(exchange.getRequestURI().getRawQuery());
        return query.get(name);
    }

    Integer queryInt(String name) {
        String value = query(name);
        if (value == null || value.isEmpty()) return null;
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            throw ApiException.badRequest(name + " must be a whole number.");
        }
    }

    String form(String name) {
        if (form == null) form = parsePairs(new String(body, StandardCharsets.UTF_8));
        return form.get(name);
    }

    /** Reads the JSON body into one of the app's request models; a missing or broken body is a 400. */
    <T> T body(Class<T> type) {
        String text = new String(body, StandardCharsets.UTF_8).trim();
        if (text.isEmpty()) throw ApiException.badRequest("A request body is required.");
        try {
            T value = Store.READER.fromJson(text, type);
            if (value == null) throw ApiException.badRequest("A request body is required.");
            return value;
        } catch (JsonParseException | IllegalStateException e) {
            throw ApiException.badRequest("The request body could not be read.");
        }
    }

    private static Map<String, String> parsePairs(String raw) {
        Map<String, String> values = new HashMap<>();
        if (raw == null || raw.isEmpty()) return values;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            values.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return values;
    }
}
