/*
 * Builds a User array from a Gson JSON array of objects, copying each element's userId and
 * userName; deserialize forwards to parseUsers.
 */
package unnamed;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.obtezo.zuoyeshenqi.afanti.basicclass.User;

public class UserArrayDeserializer implements JsonDeserializer<User[]> {

	@Override
	public User[] deserialize(JsonElement json, java.lang.reflect.Type typeOfT,
			JsonDeserializationContext context) throws JsonParseException {
		return parseUsers(json, typeOfT, context);
	}

	public User[] parseUsers(JsonElement json, java.lang.reflect.Type typeOfT,
			JsonDeserializationContext context) throws JsonParseException {
		// The result stays null when json is null or not an array, so the caller gets null rather
		// than an empty array.
		User[] users = null;
		if (json != null) {
			if (json.isJsonArray()) {
				JsonArray jsonArray = json.getAsJsonArray();
				int size = jsonArray.size();
				users = new User[size];
				for (int i = 0; i < size; i++) {
					User user = new User();
					// Each element must be an object with both keys: a missing key makes get
					// return null, and the chained call then throws.
					user.setUserId(jsonArray.get(i).getAsJsonObject()
							.get("userId").getAsInt());
					user.setUserName(jsonArray.get(i).getAsJsonObject()
							.get("userName").getAsString());
					users[i] = user;
				}
			}
		}
		return users;
	}

}
