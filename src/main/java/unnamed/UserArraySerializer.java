/*
 * Writes a User array as a JSON array of {userId, userName} objects, the shape that
 * UserArrayDeserializer reads back.
 */
package unnamed;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.obtezo.zuoyeshenqi.afanti.basicclass.User;

public class UserArraySerializer implements JsonSerializer<User[]> {

	@Override
	public JsonElement serialize(User[] src, java.lang.reflect.Type typeOfSrc,
			JsonSerializationContext context) {
		JsonArray array = new JsonArray();
		// A null or empty input gives an empty array, not JSON null.
		if (src != null && src.length > 0) {
			for (User user : src) {
				JsonObject jsonObject = new JsonObject();
				// A null element becomes userId 0 and userName "??", so the array keeps one entry
				// per slot.
				jsonObject.addProperty("userId", null == user ? 0 : user.getUserId());
				jsonObject.addProperty("userName", null == user ? "??" : user.getUserName());
				array.add(jsonObject);
			}
		}
		return array;
	}

}
