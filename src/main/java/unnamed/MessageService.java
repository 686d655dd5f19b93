/*
 * Service whose onBind returns null for every intent, so binding is unsupported.
 */
package unnamed;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class MessageService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
