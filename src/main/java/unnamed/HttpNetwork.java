/*
 * Declares a network layer that runs a Volley request to a NetworkResponse, failing with
 * VolleyError, and that can be given a ProgressListener.
 */
package unnamed;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.VolleyError;

public interface HttpNetwork {
	void setResponseListener(ProgressListener listener);
	NetworkResponse performRequest(Request<?> request) throws VolleyError;
}
