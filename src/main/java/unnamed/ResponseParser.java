/*
 * Two helpers. parseResponse turns a JSON string into a BaseModel subtype. extractFields flattens
 * an object's int, String, long and double fields into a string map, walking up the class
 * hierarchy.
 */
package unnamed;

import com.google.gson.JsonElement;

import java.lang.reflect.Field;
import java.util.HashMap;

public class ResponseParser {

    /**
     * A null jsonstr throws NullPointerException at startsWith. Array text passed with any class
     * other than BaseModel itself throws IllegalStateException.
     */
    public static <T extends BaseModel> T parseResponse(final String jsonstr, final Class<T> clazz) throws IllegalStateException {

        T parsedResult = null;

        JsonParser jsonParser = new JsonParser();

        // A JSON array is only accepted for BaseModel and is parsed from its first element
        if (jsonstr.startsWith("[") && jsonstr.endsWith("]")) {
            if (clazz.equals(BaseModel.class)) {
                JsonElement element = (new com.google.gson.JsonParser()).parse(jsonstr);
                if (!element.isJsonArray()) {
                    parsedResult = jsonParser.fromJson(jsonstr, clazz);
                } else {
                    // For "[{...},{...}]" only the first object is parsed. An empty "[]" makes
                    // get(0) throw IndexOutOfBoundsException.
                    parsedResult = jsonParser.fromJson(element.getAsJsonArray().get(0), clazz);
                }
            } else {
                throw new IllegalStateException("GsonRequest parseJsonToObj must have a BaseResponseModel");
            }
        } else {
            parsedResult = jsonParser.fromJson(jsonstr, clazz);
        }
        return parsedResult;
    }

    /**
     * Puts the int, String, long and double fields of the class and its superclasses into the map.
     */
    public static HashMap<String, String> extractFields(Object model, Class<?> clazz, HashMap<String, String> map) throws StackOverflowError {
        // Recursion stops once getSuperclass returns null above Object. Subclass fields are put
        // first, so a superclass field with the same name overwrites the subclass value.
        if (clazz == null)
            return map;
        Field[] fields = clazz.getDeclaredFields();
        for (Field f : fields) {
            if (f.isSynthetic())
                continue;
            f.setAccessible(true);
            String fieldName = f.getName();
            // Any field whose name contains "shadow" anywhere is skipped.
            if (fieldName.contains("shadow"))
                continue;
            // Boxed types such as Integer and other primitives such as boolean or float match no
            // branch and are left out.
            if (f.getType() == int.class)
                try {
                    map.put(fieldName, String.valueOf(f.getInt(model)));
                } catch (IllegalAccessException | IllegalArgumentException e) {
                    e.printStackTrace();
                }
            else if (f.getType() == String.class) {
                try {
                    // String.valueOf turns a null String field into the text "null", not a null
                    // map value.
                    map.put(fieldName, String.valueOf(f.get(model)));
                } catch (IllegalAccessException | IllegalArgumentException e) {
                }
            } else if (f.getType() == long.class)
                try {
                    map.put(fieldName, String.valueOf(f.getLong(model)));
                } catch (IllegalAccessException | IllegalArgumentException e) {
                    e.printStackTrace();
                }
            else if (f.getType() == double.class)
                try {
                    map.put(fieldName, String.valueOf(f.getDouble(model)));
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
        }
        extractFields(model, clazz.getSuperclass(), map);
        return map;
    }
}
