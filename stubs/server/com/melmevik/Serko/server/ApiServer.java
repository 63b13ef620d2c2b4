/*
 * Stand-in for the app's API server (the base URL in ws_endpoint_production): a small working
 * replacement on the JDK's HTTP server, answering the endpoints of network/ApiService from its own
 * in-memory state, seeded from stubs/server/data. Bodies are the app's own model classes, written
 * and read with Gson, so every field name is the one the app parses.
 */
package com.melmevik.Serko.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializer;
import com.melmevik.Serko.api.responses.ErrorResponse;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * Runs the server: {@code java ... com.melmevik.Serko.server.ApiServer [port] [dataDir]}, or
 * in-process with {@link #start(int)} and {@link #stop()}.
 */
public class ApiServer {
    public static final int DEFAULT_PORT = 8089;
    public static final String DEFAULT_DATA_DIR = "stubs/server/data";

    /** Scopes a user may hold; a call under travel/ needs the first, under expense/ the second. */
    public static final String SCOPE_ONLINE = "serko-online";
    public static final String SCOPE_INCHARGE = "serko-incharge";

    /** The token's dates travel as HTTP dates, e.g. "Thu, 01 Jan 2015 00:00:00 GMT". */
    private static final DateTimeFormatter HTTP_DATE =
            DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);

    /** Writes responses: the runtime class of every value decides its fields, so subclasses keep theirs. */
    static final Gson WRITER = new GsonBuilder()
            .registerTypeAdapter(Date.class, (JsonSerializer<Date>) (date, type, context) -> new JsonPrimitive(
                    HTTP_DATE.format(date.toInstant().atOffset(ZoneOffset.UTC))))
            .create();

    final Store store;
    private final HttpServer httpServer;
    private final List<Route> routes = new ArrayList<>();

    private ApiServer(int port, File dataDir) throws IOException {
        store = Store.load(dataDir);
        httpServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        httpServer.createContext("/", this::dispatch);
        httpServer.setExecutor(Executors.newFixedThreadPool(8));
        AccountRoutes.register(this);
        TravelRoutes.register(this);
        BookingRoutes.register(this);
        QuickBookingRoutes.register(this);
        ChangeRoutes.register(this);
        InchargeRoutes.register(this);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        File dataDir = new File(args.length > 1 ? args[1] : DEFAULT_DATA_DIR);
        start(port, dataDir);
        System.out.println("API server listening on http://localhost:" + port + "/");
    }

    /** Starts a server with fresh state from the default data folder. */
    public static ApiServer start(int port) throws IOException {
        return start(port, new File(DEFAULT_DATA_DIR));
    }

    public static ApiServer start(int port, File dataDir) throws IOException {
        ApiServer server = new ApiServer(port, dataDir);
        server.httpServer.start();
        return server;
    }

    public void stop() {
        httpServer.stop(0);
        ((java.util.concurrent.ExecutorService) httpServer.getExecutor()).shutdownNow();
    }

    //region Routing

    interface Handler {
        Object handle(Call call) throws IOException;
    }

    /** What a route needs: no token, a token for any user, or a user holding a scope. */
    enum Access { OPEN, TOKEN, ONLINE, INCHARGE }

    private static final class Route {
        final String method;
        final String[] parts;
        final Access access;
        final Handler handler;
        final int literals;

        Route(String method, String pattern, Access access, Handler handler) {
            this.method = method;
            this.parts = pattern.split("/");
            this.access = access;
            this.handler = handler;
            int count = 0;
            for (String part : parts) {
                if (!part.startsWith("{")) count++;
            }
            this.literals = count;
        }

        Map<String, String> match(String[] segments) {
            if (segments.length != parts.length) return null;
            Map<String, String> values = new HashMap<>();
            for (int i = 0; i < parts.length; i++) {
                if (parts[i].startsWith("{")) {
                    values.put(parts[i].substring(1, parts[i].length() - 1), segments[i]);
                } else if (!parts[i].equals(segments[i])) {
                    return null;
                }
            }
            return values;
        }
    }

    void route(String method, String pattern, Access access, Handler handler) {
        routes.add(new Route(method, pattern, access, handler));
    }

    private void dispatch(HttpExchange exchange) throws IOException {
        try {
            String rawPath = exchange.getRequestURI().getRawPath();
            String trimmed = rawPath.replaceAll("^/+", "").replaceAll("/+$", "");
            String[] segments = trimmed.split("/");
            for (int i = 0; i < segments.length; i++) {
                segments[i] = URLDecoder.decode(segments[i], StandardCharsets.UTF_8);
            }
            Route found = null;
            Map<String, String> pathValues = null;
            boolean pathKnown = false;
            for (Route route : routes) {
                Map<String, String> values = route.match(segments);
                if (values == null) continue;
                pathKnown = true;
                if (!route.method.equals(exchange.getRequestMethod())) continue;
                // The route with more fixed parts wins, so ".../segments/searchStatus" beats ".../segments/{id}".
                if (found == null || route.literals > found.literals) {
                    found = route;
                    pathValues = values;
                }
            }
            if (found == null) {
                throw pathKnown ? new ApiException(405, "method_not_allowed", "This method is not allowed here.")
                        : ApiException.notFound("No such endpoint: " + trimmed);
            }
            Call call = new Call(this, exchange, pathValues, readAll(exchange.getRequestBody()));
            if (found.access != Access.OPEN) {
                call.user = store.userForAccessToken(call.bearerToken());
                if (call.user == null) {
                    throw new ApiException(401, "invalid_token", "The access token is missing, expired or revoked.");
                }
                if (found.access == Access.ONLINE && !call.user.scopes.contains(SCOPE_ONLINE)
                        || found.access == Access.INCHARGE && !call.user.scopes.contains(SCOPE_INCHARGE)) {
                    throw new ApiException(403, "insufficient_scope", "This account may not use this service.");
                }
            }
            Object result;
            synchronized (store) {
                result = found.handler.handle(call);
            }
            if (result == SENT) {
                return;
            } else if (result == NO_CONTENT) {
                send(exchange, call.status == 200 ? 204 : call.status, null);
            } else {
                send(exchange, call.status, WRITER.toJson(result));
            }
        } catch (ApiException e) {
            send(exchange, e.status, WRITER.toJson(e.toErrorResponse()));
        } catch (JsonParseException | IllegalStateException e) {
            send(exchange, 400, WRITER.toJson(new ApiException(400, "invalid_request", "The request body could not be read.").toErrorResponse()));
        } catch (RuntimeException e) {
            e.printStackTrace();
            ErrorResponse error = new ApiException(500, "server_error", "The server failed: " + e).toErrorResponse();
            send(exchange, 500, WRITER.toJson(error));
        } finally {
            exchange.close();
        }
    }

    /** A handler returns this for a reply without a body. */
    static final Object NO_CONTENT = new Object();
    /** A handler returns this when it has sent the reply itself (files). */
    static final Object SENT = new Object();

    private static void send(HttpExchange exchange, int status, String json) throws IOException {
        if (json == null) {
            exchange.sendResponseHeaders(status, -1);
            return;
        }
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
    //endregion
}
