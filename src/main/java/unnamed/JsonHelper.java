/*
 * Parses JSON text into an instance of the given class through one shared static JsonParser.
 */
package unnamed;

/**
 * 工具类
 */
public class JsonHelper {
    private static JsonParser decoder = new JsonParser();

    public static <T> T fromJson(String json, Class<T> clazz) {
        return decoder.fromJson(json, clazz);
    }

}
