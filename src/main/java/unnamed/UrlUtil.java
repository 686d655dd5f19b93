package unnamed;

import java.util.Hashtable;

public class UrlUtil {
	private static String TAG = "WebViewFunc";

	public static Hashtable parseQuery(String url)
	{
		Hashtable hashtable = new Hashtable();
		if (url != null)
		{
			String trimmed = url.trim();
			int questionMark = trimmed.indexOf("?");
			String query = trimmed;
			// A '?' at index 0 is not treated as a separator here; the whole string is kept and
			// the leading '?' is removed just below.
			if (questionMark > 0)
			{
				int queryStart = questionMark + 1;
				query = trimmed.substring(queryStart);
			}
			String body;
			String pairs[];
			if (query.startsWith("?") || query.startsWith("&"))
				body = query.substring(1);
			else
				body = query;
			pairs = body.split("&");
			int count = pairs.length;
			for (int index = 0; index < count; index++)
			{
				String pairArray[] = pairs;
				pairArray[index] = pairArray[index].trim();
				int equals = pairs[index].indexOf("=");
				// Pairs with no '=' or with an empty name such as "=x" are skipped, and a repeated
				// name keeps its last value.
				if (equals > 0)
				{
					String name = pairs[index].substring(0, equals);
					String value = "";
					if (equals <= -1 + pairs[index].length())
						value = pairs[index].substring(equals + 1);
					hashtable.put(name, value);
				}
			}

		}
		return hashtable;
	}

	public static String extractCmblsPath(String url)
	{
		String path = null;
		if (url != null && isCmblsUrl(url))
		{
			// The prefix length is cut without regard to case, which matches because isCmblsUrl
			// accepts the prefix only at index 0.
			path = url.substring("http://CMBLS/".length());
			int questionMark = path.indexOf("?");
			if (questionMark > 0)
				path = path.substring(0, questionMark);
			int slash = path.lastIndexOf("/");
			if (questionMark > 0 && slash <= questionMark)
				path = path.substring(slash + 1, questionMark);
		}
		return path;
	}


	public static boolean isCmblsUrl(String url)
	{
		boolean flag;
		// url must not be null; extractCmblsPath checks that before calling.
		if (url.toLowerCase().indexOf("http://CMBLS/".toLowerCase()) == 0)
			flag = true;
		else
			flag = false;
		return flag;
	}

	
}
