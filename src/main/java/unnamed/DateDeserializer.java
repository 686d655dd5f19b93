/*
 * Turns a JSON string in the "yyyy-MM-dd HH:mm" pattern into a Date for Gson. deserialize just
 * forwards to parseDate, which returns null instead of throwing when the value can't be read.
 */
package unnamed;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateDeserializer implements JsonDeserializer {

	@Override
	public Object deserialize(JsonElement json, Type typeOfT,
                              JsonDeserializationContext context)
			throws JsonParseException {
		return parseDate(json, typeOfT, context);
	}
	
	public Date parseDate(JsonElement json, Type typeOfT,
                          JsonDeserializationContext context)
			throws JsonParseException {
		AppLog.logDebug("deserializer", "date parsing");
		
		Date date = null;
		// A new formatter is made on each call, so no SimpleDateFormat instance, with its mutable
		// parse state, is shared between calls.
		DateFormat formatter = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm");
		try {
			AppLog.logDebug("deserializer", "date parsed");
			// getAsString throws on arrays and objects, and parse throws on text that doesn't
			// match the pattern; both land in the catch and leave date null.
			date = formatter.parse(json.getAsString());
	    } catch (Exception e) {
            AppLog.logVerbose("deserializer", "exception caught");
	    }
		return date;
	}

}
