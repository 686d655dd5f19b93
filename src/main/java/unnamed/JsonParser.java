/*
 * Parsing and serializing both go through one Gson per instance built with this naming strategy,
 * so the same keys apply in both directions.
 */
package unnamed;

import com.google.gson.FieldNamingStrategy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;

import java.lang.reflect.Field;
import java.lang.reflect.Type;

/**
 * The app's JSON mapper: Gson, with a field's key taken from its {@link JsonField}
 * (value, else name), or the field's own name when it has none.
 */
public class JsonParser {
    private static final FieldNamingStrategy JSON_FIELD_NAMES = new FieldNamingStrategy() {
        @Override
        public String translateName(Field field) {
            // With @JsonField(name = "user_id") on a field userId the key is user_id; if value is
            // also set, value wins.
            JsonField jsonField = field.getAnnotation(JsonField.class);
            if (jsonField != null) {
                if (jsonField.value().length() > 0) {
                    return jsonField.value();
                }
                if (jsonField.name().length() > 0) {
                    return jsonField.name();
                }
            }
            // Fields without the annotation, or with both attributes empty, keep their Java name.
            return field.getName();
        }
    };

    private final Gson gson = new GsonBuilder().setFieldNamingStrategy(JSON_FIELD_NAMES).create();

    public <T> T fromJson(String json, Class<T> classOfT) {
        return gson.fromJson(json, classOfT);
    }

    public <T> T fromJson(String json, Type typeOfT) {
        return gson.fromJson(json, typeOfT);
    }

    public <T> T fromJson(JsonElement json, Class<T> classOfT) {
        return gson.fromJson(json, classOfT);
    }

    public String toJson(Object src) {
        return gson.toJson(src);
    }
}
