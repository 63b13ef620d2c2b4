/*
 * Lets Gson build different subclasses of T from one JSON shape. The value of one named element
 * picks the class. Callers register each type name with its class before the deserializer is used.
 * Deserialization then looks that value up and hands the whole object to a plain Gson instance.
 */
package com.melmevik.Serko.api;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

// Polymorphic deserialization: picks the registered class by the value of the named element.
public class JsonSubTypeDeserializer<T> implements JsonDeserializer<T> {

    /**
     * Name of the JSON element whose string value selects the subclass.
     */
    String elementName;
    /**
     * Plain Gson with no adapters registered, so the nested fromJson call does not come back into
     * this deserializer.
     */
    Gson gson;
    /**
     * Maps type names to classes; registering a name again replaces its earlier class.
     */
    Map<String, Class<? extends T>> registry;

    public JsonSubTypeDeserializer(String elementName) {
        this.elementName = elementName;
        this.gson = new GsonBuilder().create();
        this.registry = new HashMap<String, Class<? extends T>>();
    }

    public void register(String typename, Class<? extends T> clazz) {
        registry.put(typename, clazz);
    }

    @Override
    public T deserialize(final JsonElement json,
                         final Type type,
                         final JsonDeserializationContext context)
            throws JsonParseException {

        try {
            // The input must be a JSON object. If the named element is missing, item is null and
            // getAsString throws.
            JsonElement item = json.getAsJsonObject().get(elementName);
            Class<? extends T> clazz = registry.get(item.getAsString());
            return gson.fromJson(json, clazz);
        } catch(Exception e) {
            // Any failure, including a missing element, is rethrown wrapped in RuntimeException
            // rather than JsonParseException.
            throw new RuntimeException(e);
        }
    }
}
