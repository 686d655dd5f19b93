/*
 * Gson deserializer whose deserialize passes the element, type and context unchanged to parsePost,
 * so whatever parsePost returns becomes the value Gson produces.
 */
package unnamed;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.obtezo.zuoyeshenqi.afanti.basicclass.Post;

import java.lang.reflect.Type;

public class PostDeserializer implements JsonDeserializer {

    @Override
    public Object deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {

        return parsePost(json, typeOfT, context);
    }

    public Post parsePost(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws  JsonParseException {




        return null;
    }
}
