/*
 * Every caller gets the same lazily built Gson from defaultGson, which getJsonObject and toJson
 * both use. That instance skips hiding fields, reads and writes Date through HttpDateAdapter, and
 * reads five polymorphic base types through SubTypes. SubTypes checks the type member itself and
 * either reads the default class with its own adapter-free Gson, or passes the element on to
 * JsonSubTypeDeserializer. The registrations are read-only once built, so all later calls share
 * them.
 */
package com.melmevik.Serko.util;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSyntaxException;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.melmevik.Serko.api.ConciergeCard;
import com.melmevik.Serko.api.CreditCardPaymentOptionResponse;
import com.melmevik.Serko.api.JsonSubTypeDeserializer;
import com.melmevik.Serko.api.OnAccountPaymentOptionResponse;
import com.melmevik.Serko.api.PaymentOptionResponse;
import com.melmevik.Serko.api.QBSegment;
import com.melmevik.Serko.api.QBSegmentAir;
import com.melmevik.Serko.api.QBSegmentHotel;
import com.melmevik.Serko.api.Segment;
import com.melmevik.Serko.api.SegmentAir;
import com.melmevik.Serko.api.SegmentCar;
import com.melmevik.Serko.api.SegmentHotel;
import com.melmevik.Serko.api.SegmentNone;
import com.melmevik.Serko.api.SegmentTransfer;
import com.melmevik.Serko.api.conciergecards.AdvertisingCard;
import com.melmevik.Serko.api.conciergecards.AirportTransitCard;
import com.melmevik.Serko.api.conciergecards.CarDetailCard;
import com.melmevik.Serko.api.conciergecards.CarDropOff;
import com.melmevik.Serko.api.conciergecards.CarPickUp;
import com.melmevik.Serko.api.conciergecards.ChangeFlightCard;
import com.melmevik.Serko.api.conciergecards.CheckListCard;
import com.melmevik.Serko.api.conciergecards.ConciergeNoCard;
import com.melmevik.Serko.api.conciergecards.ConfigurationCard;
import com.melmevik.Serko.api.conciergecards.FlightDetailCard;
import com.melmevik.Serko.api.conciergecards.GateOnTimeCard;
import com.melmevik.Serko.api.conciergecards.HotelCheckIn;
import com.melmevik.Serko.api.conciergecards.HotelCheckOut;
import com.melmevik.Serko.api.conciergecards.HotelDetailCard;
import com.melmevik.Serko.api.conciergecards.HotelTransitCard;
import com.melmevik.Serko.api.conciergecards.TransferFromAirport;
import com.melmevik.Serko.api.conciergecards.TransferToAirport;
import com.melmevik.Serko.api.conciergecards.TravelPreparationCard;
import com.melmevik.Serko.incharge_api.ItinerarySegment;
import com.melmevik.Serko.incharge_api.ItinerarySegmentAir;
import com.melmevik.Serko.incharge_api.ItinerarySegmentCar;
import com.melmevik.Serko.incharge_api.ItinerarySegmentHotel;
import com.melmevik.Serko.incharge_api.ItinerarySegmentNone;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * The one Gson set-up used for the API (Retrofit) and for JSON kept in preferences.
 * <p>
 * Polymorphic models carry Jackson @JsonSubTypes/@JsonTypeInfo; Gson reads none of that, so the
 * same type names are registered here with JsonSubTypeDeserializer. JsonSubTypeDeserializer fails
 * on a missing or unregistered name; where the Jackson annotation names a defaultImpl, such a value
 * gives that class instead.
 * <p>
 * Model dates travel as strings; the only java.util.Date fields are the token's ".issued" and
 * ".expires", which the token endpoint sends as HTTP dates (RFC 1123).
 */
public class JsonUtils {

    /**
     * Built once, on the first call to defaultGson, and only written inside that synchronized
     * method.
     */
    private static Gson gson;

    /**
     * Gson refuses a class that declares a field its superclass declares too (SegmentNone.type
     * hides Segment.type). The hiding field is left out, so the value goes to the inherited one.
     */
    private static final ExclusionStrategy HIDING_FIELDS = new ExclusionStrategy() {
        @Override
        public boolean shouldSkipField(FieldAttributes field) {
            // Walks every ancestor up to Object; getDeclaredField also finds private fields.
            // SegmentNone.type is skipped because Segment declares type, while Segment.type is
            // kept unless an ancestor of Segment declares it too.
            for (Class<?> c = field.getDeclaringClass().getSuperclass(); c != null; c = c.getSuperclass()) {
                try {
                    c.getDeclaredField(field.getName());
                    return true;
                } catch (NoSuchFieldException e) {
                    // not declared there
                }
            }
            return false;
        }

        @Override
        public boolean shouldSkipClass(Class<?> clazz) {
            // Only fields are filtered; no class is left out as a whole.
            return false;
        }
    };

    /**
     * Synchronized, so two first calls on different threads cannot build two instances.
     */
    public static synchronized Gson defaultGson() {
        if (gson == null) {
            // registerTypeAdapter matches the declared type exactly, so only fields and roots
            // declared as one of these five base types go through SubTypes; a field declared as,
            // for example, SegmentAir is read by reflection. ConciergeCard, Segment and
            // ItinerarySegment have a default class; QBSegment and PaymentOptionResponse do not,
            // so an unknown type name there fails.
            gson = new GsonBuilder()
                    .setExclusionStrategies(HIDING_FIELDS)
                    .registerTypeAdapter(Date.class, new HttpDateAdapter().nullSafe())
                    .registerTypeAdapter(ConciergeCard.class, new SubTypes<ConciergeCard>("type", ConciergeNoCard.class)
                            .register("Advertising", AdvertisingCard.class)
                            .register("AirportTransit", AirportTransitCard.class)
                            .register("CarDetail", CarDetailCard.class)
                            .register("CarPickUp", CarPickUp.class)
                            .register("CarDropOff", CarDropOff.class)
                            .register("ChangeFlight", ChangeFlightCard.class)
                            .register("CheckList", CheckListCard.class)
                            .register("Configuration", ConfigurationCard.class)
                            .register("FlightDetail", FlightDetailCard.class)
                            .register("GateOnTime", GateOnTimeCard.class)
                            .register("HotelDetail", HotelDetailCard.class)
                            .register("HotelCheckIn", HotelCheckIn.class)
                            .register("HotelCheckOut", HotelCheckOut.class)
                            .register("HotelTransit", HotelTransitCard.class)
                            .register("TravelPreparation", TravelPreparationCard.class)
                            .register("FromAirportTransfer", TransferFromAirport.class)
                            .register("ToAirportTransfer", TransferToAirport.class))
                    .registerTypeAdapter(Segment.class, new SubTypes<Segment>("type", SegmentNone.class)
                            .register("Transfer", SegmentTransfer.class)
                            .register("Air", SegmentAir.class)
                            .register("Hotel", SegmentHotel.class)
                            .register("Car", SegmentCar.class))
                    .registerTypeAdapter(QBSegment.class, new SubTypes<QBSegment>("segmentType", null)
                            .register("Air", QBSegmentAir.class)
                            .register("Hotel", QBSegmentHotel.class))
                    .registerTypeAdapter(PaymentOptionResponse.class, new SubTypes<PaymentOptionResponse>("paymentMethodType", null)
                            .register("CreditCard", CreditCardPaymentOptionResponse.class)
                            .register("OnAccount", OnAccountPaymentOptionResponse.class))
                    .registerTypeAdapter(ItinerarySegment.class, new SubTypes<ItinerarySegment>("category", ItinerarySegmentNone.class)
                            .register("Flight", ItinerarySegmentAir.class)
                            .register("HotelStay", ItinerarySegmentHotel.class)
                            .register("CarHire", ItinerarySegmentCar.class))
                    .create();
        }
        return gson;
    }

    /**
     * Throws JsonSyntaxException when the text is not valid JSON for the class.
     */
    public static <T> T getJsonObject(String json, Class<T> clazz) {
        // Asking for a registered base class, such as ConciergeCard, chooses the subclass from the
        // type member.
        return defaultGson().fromJson(json, clazz);
    }

    public static String toJson(Object object) {
        // Written by reflection on the object's runtime class, since SubTypes only reads; hiding
        // fields are skipped here too, so SegmentNone writes the inherited type field.
        return defaultGson().toJson(object);
    }

    /**
     * JsonSubTypeDeserializer plus the Jackson defaultImpl: with a default class, a missing or
     * unregistered type name is read as that class. Without one, it fails as the deserializer does.
     */
    private static class SubTypes<T> implements JsonDeserializer<T> {
        /**
         * The JSON member whose string value picks the subclass.
         */
        private final String elementName;
        /**
         * Null when the base type has no fallback class.
         */
        private final Class<? extends T> defaultImpl;
        private final JsonSubTypeDeserializer<T> deserializer;
        /**
         * The registered names, kept here to test a name before delegating.
         */
        private final Set<String> names = new HashSet<>();
        /**
         * A Gson without the registered adapters, so reading the default class cannot come back
         * into this deserializer; it still skips hiding fields.
         */
        private final Gson plain = new GsonBuilder().setExclusionStrategies(HIDING_FIELDS).create();

        SubTypes(String elementName, Class<? extends T> defaultImpl) {
            this.elementName = elementName;
            this.defaultImpl = defaultImpl;
            this.deserializer = new JsonSubTypeDeserializer<>(elementName);
        }

        SubTypes<T> register(String name, Class<? extends T> clazz) {
            deserializer.register(name, clazz);
            names.add(name);
            return this;
        }

        @Override
        public T deserialize(JsonElement json, Type type, JsonDeserializationContext context) throws JsonParseException {
            // Arrays, primitives and JSON null are never given the default class; they go to the
            // deserializer.
            if (defaultImpl != null && json.isJsonObject()) {
                JsonElement item = json.getAsJsonObject().get(elementName);
                // For ConciergeCard, {"type":"Boarding"} (unregistered), a missing type,
                // {"type":{}} (not a primitive) and {"type":5} (read as "5", unregistered) all
                // give ConciergeNoCard.
                if (item == null || !item.isJsonPrimitive() || !names.contains(item.getAsString())) {
                    return plain.fromJson(json, defaultImpl);
                }
            }
            // A registered name, or a base type without a default class, is decided by
            // JsonSubTypeDeserializer.
            return deserializer.deserialize(json, type, context);
        }
    }

    /**
     * Writes dates as HTTP dates ("Thu, 01 Jan 2015 00:00:00 GMT"); reads those or ISO 8601.
     */
    private static class HttpDateAdapter extends TypeAdapter<Date> {
        /**
         * US locale keeps day and month names in English whatever the device locale is; the zone
         * is UTC, and "GMT" is a literal in the pattern.
         */
        private static final DateTimeFormatter HTTP_DATE = DateTimeFormat
                .forPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'")
                .withZoneUTC()
                .withLocale(Locale.US);

        @Override
        public void write(JsonWriter out, Date value) throws IOException {
            // Never given null: nullSafe() in defaultGson writes JSON null itself.
            out.value(HTTP_DATE.print(value.getTime()));
        }

        @Override
        public Date read(JsonReader in) throws IOException {
            String text = in.nextString();
            try {
                // Tried first, because the token endpoint sends HTTP dates.
                return HTTP_DATE.parseDateTime(text).toDate();
            } catch (IllegalArgumentException e) {
                try {
                    // withOffsetParsed keeps the offset of the text, and toDate gives the same
                    // instant; "2015-01-01T10:00:00+10:00" becomes midnight UTC on 1 January 2015.
                    return ISODateTimeFormat.dateTimeParser().withOffsetParsed().parseDateTime(text).toDate();
                } catch (IllegalArgumentException e2) {
                    // Wrapped as JsonSyntaxException, so getJsonObject callers see a bad date as
                    // they see bad JSON.
                    throw new JsonSyntaxException("Unparseable date: " + text, e2);
                }
            }
        }
    }
}
