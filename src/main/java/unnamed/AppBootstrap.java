/*
 * Static start-up helpers read from the global application context and app utilities. The version
 * name and internal version come from build resources, and the channel name comes from
 * ObtezoUtils. The init steps start push services, create the per-user tables, clear the stored
 * Baidu push id, or start push and crash reporting. initNoop takes a context and does nothing.
 */
package unnamed;

import android.content.Context;

import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.application.LeshangxueApplication;
import com.obtezo.zuoyeshenqi.afanti.receiver.ObtezoBaiduReceiver;
import com.obtezo.zuoyeshenqi.afanti.utils.ObtezoUtils;
import com.obtezo.zuoyeshenqi.afanti.utils.UserInfo;

public class AppBootstrap {
    public static String getAppVersionName() {
        // Reads the string resource "version", so the value is whatever the build put in
        // resources.
        return LeshangxueApplication.getGlobalContext().getResources().getString(R.string.version);
    }

    public static int getInternalVersion() {
        return LeshangxueApplication.getGlobalContext().getResources().getInteger(R.integer.internal_version);
    }

    public static String getChannelName() {
        return ObtezoUtils.getChannelName();
    }

    public static void initDatabase(Context context) {
        // Push is force-started before the user tables are created in the database named by
        // db_name for getUserIdOrZero.
        PushHelper.forceStart(context);
        // The database handle is passed straight to createUserTables, so the tables are created in
        // the database of whichever user id was current at this moment.
        TableLoaderHelper.createUserTables(
                AppDatabaseHelper.getInstance(context, context.getResources().getString(R.string.db_name), UserInfo.getInstance().getUserIdOrZero()).getDatabase());
    }

    public static void initBaiduPush(Context context) {
        // 清除baiduuid
        ObtezoBaiduReceiver.clearPushUid(context);
    }

    public static void initNoop(Context context) {
    }

    /**
     * Push is initialized before the crash reporter, each by a single static call on the given
     * context.
     */
    public static void initServices(Context context) {
        PushHelper.init(context);
        CrashReporter2.init(context);
    }
}
