/*
 * Gson adapter for String values: reading returns the primitive's text, and writing turns a null
 * string or the literal text "null" into an empty JSON string instead of JSON null.
 */
package app.json.adapter;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class StringTypeAdapter implements JsonSerializer<String>, JsonDeserializer<String> {

    @Override
    public String deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        // getAsJsonPrimitive throws for a JSON object, array or JSON null, so only primitives
        // reach getAsString.
        String value = json.getAsJsonPrimitive().getAsString();
        return value;
    }

    @Override
    public JsonElement serialize(String src, Type typeOfSrc, JsonSerializationContext context) {
        if (src == null || src.equals("null")) {
            return new JsonPrimitive("");
        } else {
            return new JsonPrimitive(src);
        }
    }
}
