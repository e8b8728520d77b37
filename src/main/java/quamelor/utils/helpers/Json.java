package quamelor.utils.helpers;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.Date;

/**
 * Gson conversion for API replies, stored objects and fragment arguments. Names come from
 * {@code @SerializedName}, else from the field name. Dates are epoch milliseconds, as the server
 * sends every timestamp.
 */
public class Json {

    private static final Gson GSON = new GsonBuilder()
            .registerTypeAdapter(Date.class, new DateAdapter())
            .create();

    private Json() {
    }

    public static <T> T fromJson(String json, Class<T> cls) {
        return GSON.fromJson(json, cls);
    }

    public static <T> T fromJson(String json, Type type) {
        return GSON.fromJson(json, type);
    }

    public static String toJson(Object object) {
        return GSON.toJson(object);
    }

    /**
     * A deep copy made by writing the object to JSON and reading it back as its own class, so
     * only the fields Gson maps are copied.
     */
    @SuppressWarnings("unchecked")
    public static <T> T clone(T object) {
        return object == null ? null : (T) GSON.fromJson(GSON.toJson(object), object.getClass());
    }

    /**
     * Reads and writes a Date as epoch milliseconds.
     */
    private static class DateAdapter implements JsonSerializer<Date>, JsonDeserializer<Date> {
        @Override
        public JsonElement serialize(Date src, Type typeOfSrc, JsonSerializationContext context) {
            return new JsonPrimitive(src.getTime());
        }

        @Override
        public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
                throws JsonParseException {
            try {
                return new Date(json.getAsLong());
            } catch (RuntimeException e) {
                throw new JsonParseException("Date is not epoch milliseconds: " + json, e);
            }
        }
    }
}
