/*
 * Static wrappers that create a fresh JsonParser on every call. They convert JSON text into an
 * object of a class, or into a list described by a reflective Type, and turn an object back into
 * JSON text.
 */
package unnamed;

import java.lang.reflect.Type;
import java.util.List;

public class JsonConverter {
    public static <T> T fromJson(String json, Class<T> classType) {
        JsonParser jsonParser = new JsonParser();
        return jsonParser.fromJson(json, classType);
    }

    public static <T> List<T> fromJsonList(String json, Type type) {
        JsonParser jsonParser = new JsonParser();
        return jsonParser.fromJson(json, type);
    }

    public static <T> String toJson(T obj) {
        JsonParser jsonParser = new JsonParser();
        return jsonParser.toJson(obj);
    }

}
