/*
 * Abstract type implementing two nested interfaces of Volley's Request and leaving their methods
 * to subclasses.
 */
package unnamed;

import com.android.volley.Request;

public abstract class BaseVolleyListener implements Request.b, Request.e {}
