/*
 * Part of the stand-in for the app's API server (see ApiServer): the in-memory state, seeded from
 * stubs/server/data/*.json, and the issued tokens.
 */
package com.melmevik.Serko.server;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.reflect.TypeToken;
import com.melmevik.Serko.api.Booking;
import com.melmevik.Serko.api.ConciergeCard;
import com.melmevik.Serko.api.Flight;
import com.melmevik.Serko.api.JsonSubTypeDeserializer;
import com.melmevik.Serko.api.Segment;
import com.melmevik.Serko.api.SegmentAir;
import com.melmevik.Serko.api.SegmentPaymentMethod;
import com.melmevik.Serko.api.CreditCardSegmentPaymentMethod;
import com.melmevik.Serko.data.model.Token;
import com.melmevik.Serko.incharge_api.ItinerarySegment;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Loads the seed JSON files from a data directory into memory and issues the tokens that later
 * requests are checked against. load() first runs each file through resolveDates, which turns "@…"
 * offset strings into dates counted from now, and only then binds it with READER. It then attaches
 * bookings and incharge data to users by matching email, and starts nextId 1000 past the highest
 * id found. Each issued pair is one Grant that both token maps point to, so revoking by either
 * token removes both, and refresh() swaps the old pair for a new one.
 */
class Store {
    /** Reads seed files and request bodies; polymorphic segments and cards pick their class by "type". */
    static final Gson READER = new GsonBuilder()
            .registerTypeAdapter(Segment.class, subTypes(Segment.class))
            .registerTypeAdapter(ConciergeCard.class, subTypes(ConciergeCard.class))
            .registerTypeAdapter(ItinerarySegment.class, subTypes(ItinerarySegment.class))
            .registerTypeAdapter(SegmentPaymentMethod.class, (JsonDeserializer<SegmentPaymentMethod>) (json, type, context) ->
                    new Gson().fromJson(json, json.isJsonObject() && json.getAsJsonObject().has("creditCardId")
                            ? CreditCardSegmentPaymentMethod.class : SegmentPaymentMethod.class))
            .create();

    static final DateTimeFormatter LOCAL = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
    static final DateTimeFormatter UTC = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'");

    /** A seed date: "@+2d" or "@-1dT08:30" (days from today, at a local time), or "@+3h" (hours from now). */
    private static final Pattern OFFSET = Pattern.compile("^@([+-]\\d+)([dh])(?:T(\\d\\d):(\\d\\d))?$");

    final Reference reference;
    final Inventory inventory;
    final List<UserAccount> users;
    private final Map<String, Grant> accessTokens = new HashMap<>();
    private final Map<String, Grant> refreshTokens = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private int nextId;

    /** What one issued token pair stands for. */
    static final class Grant {
        UserAccount user;
        String scope;
        String clientId;
        String accessToken;
        String refreshToken;
        long expiresAt;
    }

    private Store(Reference reference, Inventory inventory, List<UserAccount> users) {
        this.reference = reference;
        this.inventory = inventory;
        this.users = users;
    }

    static Store load(File dataDir) throws IOException {
        LocalDateTime today = LocalDateTime.now().withHour(0).withMinute(0).withSecond(0).withNano(0);
        Reference reference = READER.fromJson(read(dataDir, "reference.json", today), Reference.class);
        List<UserAccount> users = READER.fromJson(read(dataDir, "users.json", today),
                new TypeToken<List<UserAccount>>() { }.getType());
        Map<String, List<Booking>> bookings = READER.fromJson(read(dataDir, "bookings.json", today),
                new TypeToken<Map<String, List<Booking>>>() { }.getType());
        Inventory inventory = READER.fromJson(read(dataDir, "inventory.json", today), Inventory.class);
        Map<String, InchargeData> incharge = READER.fromJson(read(dataDir, "incharge.json", today),
                new TypeToken<Map<String, InchargeData>>() { }.getType());
        Store store = new Store(reference, inventory, users);
        int maxId = 0;
        for (UserAccount user : users) {
            List<Booking> own = bookings.get(user.email);
            if (own != null) user.bookings.addAll(own);
            user.incharge = incharge.get(user.email);
            if (user.incharge != null) maxId = Math.max(maxId, InchargeRoutes.loadFiles(user.incharge, new File(dataDir, "receipts")));
            for (Booking booking : user.bookings) {
                maxId = Math.max(maxId, booking.id);
                for (Segment segment : booking.segments) {
                    maxId = Math.max(maxId, segment.id);
                    if (segment instanceof SegmentAir) {
                        for (Flight flight : ((SegmentAir) segment).flights) maxId = Math.max(maxId, flight.id);
                    }
                }
            }
        }
        store.nextId = maxId + 1000;
        return store;
    }

    int nextId() {
        return nextId++;
    }

    //region Tokens

    UserAccount user(String email) {
        for (UserAccount user : users) {
            if (user.email.equalsIgnoreCase(email)) return user;
        }
        return null;
    }

    Reference.Client client(String id, String secret) {
        for (Reference.Client client : reference.clients) {
            if (client.id.equals(id) && client.secret.equals(secret)) return client;
        }
        return null;
    }

    UserAccount userForAccessToken(String accessToken) {
        if (accessToken == null) return null;
        synchronized (this) {
            Grant grant = accessTokens.get(accessToken);
            if (grant == null || grant.expiresAt <= System.currentTimeMillis()) return null;
            return grant.user;
        }
    }

    /** Issues a new token pair. */
    Token issue(UserAccount user, String scope, String clientId) {
        Grant grant = new Grant();
        grant.user = user;
        grant.scope = scope;
        grant.clientId = clientId;
        grant.accessToken = randomToken();
        grant.refreshToken = randomToken();
        long now = System.currentTimeMillis();
        grant.expiresAt = now + reference.tokenLifetimeSeconds * 1000L;
        accessTokens.put(grant.accessToken, grant);
        refreshTokens.put(grant.refreshToken, grant);

        JsonObject wire = new JsonObject();
        wire.addProperty("access_token", grant.accessToken);
        wire.addProperty("token_type", "bearer");
        wire.addProperty("expires_in", reference.tokenLifetimeSeconds);
        wire.addProperty("refresh_token", grant.refreshToken);
        wire.addProperty("as:client_id", clientId);
        Token token = READER.fromJson(wire, Token.class);
        token.setIssued(new Date(now));
        token.setExpires(new Date(grant.expiresAt));
        return token;
    }

    /** Swaps a refresh token for a new pair; the old pair stops working. Null if it is not valid. */
    Token refresh(String refreshToken, String clientId) {
        Grant grant = refreshToken == null ? null : refreshTokens.get(refreshToken);
        if (grant == null || !grant.clientId.equals(clientId)) return null;
        revoke(grant);
        return issue(grant.user, grant.scope, grant.clientId);
    }

    /** Revokes the pair that this access token belongs to. */
    boolean revoke(String accessToken) {
        Grant grant = accessToken == null ? null : accessTokens.get(accessToken);
        if (grant == null) return false;
        revoke(grant);
        return true;
    }

    private void revoke(Grant grant) {
        accessTokens.remove(grant.accessToken);
        refreshTokens.remove(grant.refreshToken);
    }

    private String randomToken() {
        byte[] bytes = new byte[32];
        random.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }
    //endregion

    //region Seed files

    @SuppressWarnings("unchecked")
    private static <T> JsonSubTypeDeserializer<T> subTypes(Class<T> base) {
        JsonSubTypeDeserializer<T> deserializer = new JsonSubTypeDeserializer<>(base.getAnnotation(JsonTypeInfo.class).property());
        for (JsonSubTypes.Type type : base.getAnnotation(JsonSubTypes.class).value()) {
            deserializer.register(type.name(), (Class<? extends T>) type.value());
        }
        return deserializer;
    }

    private static JsonElement read(File dataDir, String name, LocalDateTime today) throws IOException {
        String text = new String(Files.readAllBytes(new File(dataDir, name).toPath()), StandardCharsets.UTF_8);
        JsonElement root = JsonParser.parseString(text);
        resolveDates(root, today);
        return root;
    }

    /**
     * Turns every "@+Nd[THH:mm]" (days from today) or "@+Nh" (hours from now) string into a real
     * date. A LocationDateTime (an object with "local" and a timeZone whose code is a zone id) is
     * taken in that zone and also gets its "utc".
     */
    static void resolveDates(JsonElement element, LocalDateTime today) {
        if (element.isJsonArray()) {
            JsonArray array = element.getAsJsonArray();
            for (int i = 0; i < array.size(); i++) {
                JsonElement item = array.get(i);
                LocalDateTime date = offset(item, ZoneId.systemDefault());
                if (date != null) array.set(i, new JsonPrimitive(LOCAL.format(date)));
                else resolveDates(item, today);
            }
        } else if (element.isJsonObject()) {
            JsonObject object = element.getAsJsonObject();
            ZoneId zone = ZoneId.systemDefault();
            boolean zoned = object.has("timeZone") && object.get("timeZone").isJsonObject();
            if (zoned) zone = ZoneId.of(object.getAsJsonObject("timeZone").get("code").getAsString());
            for (String key : new ArrayList<>(object.keySet())) {
                LocalDateTime date = offset(object.get(key), zone);
                if (date == null) {
                    resolveDates(object.get(key), today);
                    continue;
                }
                if (key.equals("expenseDate")) {
                    // An expense's date is an object of year, month and day.
                    JsonObject day = new JsonObject();
                    day.addProperty("year", date.getYear());
                    day.addProperty("month", date.getMonthValue());
                    day.addProperty("day", date.getDayOfMonth());
                    object.add(key, day);
                    continue;
                }
                object.addProperty(key, LOCAL.format(date));
                if (key.equals("local") && zoned) {
                    object.addProperty("utc", UTC.format(date.atZone(zone).withZoneSameInstant(ZoneOffset.UTC)));
                }
            }
        }
    }

    private static LocalDateTime offset(JsonElement element, ZoneId zone) {
        if (!element.isJsonPrimitive() || !element.getAsJsonPrimitive().isString()) return null;
        Matcher m = OFFSET.matcher(element.getAsString());
        if (!m.matches()) return null;
        LocalDateTime now = LocalDateTime.now(zone).withSecond(0).withNano(0);
        int amount = Integer.parseInt(m.group(1));
        if (m.group(2).equals("h")) return now.plusHours(amount);
        LocalDateTime date = now.toLocalDate().atStartOfDay().plusDays(amount);
        if (m.group(3) != null) {
            date = date.withHour(Integer.parseInt(m.group(3))).withMinute(Integer.parseInt(m.group(4)));
        }
        return date;
    }
    //endregion
}
