/*
 * Looks up a resource ID by type and name in the app's own package, and reads the string resource
 * cmbkb_publickey to hand it to RsaUtil.installKey.
 */
package unnamed;

import android.content.Context;
import android.util.Log;

public class KeyboardKeyLoader {
	public static int getResourceId(Context context, String resType, String resName)
    {
        return context.getResources().getIdentifier(resName, resType, context.getPackageName());
    }
	
	public static void loadPublicKey(Context ctx)
	{
		try
		{
			int k = getResourceId(ctx, "string", "cmbkb_publickey");
			String pK = ctx.getResources().getString(k);
			Log.v("pK", pK);
			// Any failure is only printed and leaves the previously installed server key in place;
			// this includes a missing resource, where ID 0 makes getString throw, and a key that
			// RsaUtil cannot decrypt.
			RsaUtil.installKey(pK);
		}
		catch(Exception exception)
        {
            exception.printStackTrace();
        }
	}
}
