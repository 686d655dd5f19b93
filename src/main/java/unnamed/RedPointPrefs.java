/*
 * Leaf red points whose state comes from shared preferences. Each nested subclass sets its own
 * spKey in its constructor. On onRefresh it copies the stored boolean for that key into the
 * inherited flagged state, and a missing key counts as flagged. isVisible then applies the
 * strategy to flagged or redCount. The daily-task point also stamps the time it was flagged and
 * stays visible only on the same calendar day as that stamp.
 */
package unnamed;

import com.obtezo.zuoyeshenqi.afanti.application.LeshangxueApplication;
import com.obtezo.zuoyeshenqi.afanti.utils.ObtezoUtils;
import com.obtezo.zuoyeshenqi.afanti.utils.LittleRedPointBase;

import java.util.Calendar;

public class RedPointPrefs extends LittleRedPointBase {

    public RedPointPrefs(Straterty strategy) {
        super(strategy);
    }

    /**
     * The base leaf keeps whatever state it was given; only the subclasses reload it from
     * preferences.
     */
    @Override
    public void onRefresh() {

    }

    @Override
    public boolean isVisible() {
        // DELETE_AFTER_ENTER shows the point until it is flagged, DELETE_AFTER_TOUCH_ALL shows it
        // while redCount is above zero, and any other strategy hides it.
        AppLog.logDebug("redpoint", "SP_KEY:" + spKey + ",straterty:" + strategy + ", hasTouched?" + flagged + ", reds:" + redCount);
        if (strategy == Straterty.DELETE_AFTER_ENTER) {
            if (flagged) {
                return false;
            }
        } else if (strategy == Straterty.DELETE_AFTER_TOUCH_ALL) {
            if (redCount <= 0) {
                return false;
            }
        } else {
            return false;
        }
        return true;
    }

    /**
     * This subclass and its siblings down to RedPointMessage differ only in spKey. Each onRefresh
     * reads that key with a default of true, so a point never written to preferences starts
     * flagged and, under DELETE_AFTER_ENTER, hidden.
     */
    public static class RedPointFive extends RedPointPrefs {

        public RedPointFive(Straterty strategy) {
            super(strategy);
            spKey = "SPKEY_REDPOINT_FIVE";
        }

        @Override
        public void onRefresh() {
            setFlagged(AppPreferences.getInstance().getBoolean(spKey, true));
        }

        @Override
        public void setFlagged(boolean enter) {
            super.setFlagged(enter);
        }
    }

    public static class RedPointFour extends RedPointPrefs {

        public RedPointFour(Straterty strategy) {
            super(strategy);
            spKey = "SPKEY_REDPOINT_FOUR";
        }

        @Override
        public void onRefresh() {
            setFlagged(AppPreferences.getInstance().getBoolean(spKey, true));
        }

        @Override
        public void setFlagged(boolean enter) {
            super.setFlagged(enter);
        }
    }

    public static class RedPointThree extends RedPointPrefs {

        public RedPointThree(Straterty strategy) {
            super(strategy);
            spKey = "SPKEY_REDPOINT_THREE";
        }

        @Override
        public void onRefresh() {
            setFlagged(AppPreferences.getInstance().getBoolean(spKey, true));
        }

        @Override
        public void setFlagged(boolean enter) {
            super.setFlagged(enter);
        }
    }

    public static class RedPointTwo extends RedPointPrefs {

        public RedPointTwo(Straterty strategy) {
            super(strategy);
            spKey = "SPKEY_REDPOINT_TWO";
        }

        @Override
        public void onRefresh() {
            setFlagged(AppPreferences.getInstance().getBoolean(spKey, true));
        }

        @Override
        public void setFlagged(boolean enter) {
            super.setFlagged(enter);
        }
    }

    public static class RedPointOne extends RedPointPrefs {

        public RedPointOne(Straterty strategy) {
            super(strategy);
            spKey = "SPKEY_REDPOINT_ONE";
        }

        @Override
        public void onRefresh() {
            setFlagged(AppPreferences.getInstance().getBoolean(spKey, true));
        }

        @Override
        public void setFlagged(boolean enter) {
            super.setFlagged(enter);
        }
    }

    public static class RedPointSkin extends RedPointPrefs {

        public RedPointSkin(Straterty strategy) {
            super(strategy);
            spKey = "SPKEY_REDPOINT_SKIN";
        }

        @Override
        public void onRefresh() {
            setFlagged(AppPreferences.getInstance().getBoolean(spKey, true));
        }

        @Override
        public void setFlagged(boolean enter) {
            super.setFlagged(enter);
        }
    }

    public static class RedPointFriend extends RedPointPrefs {

        public RedPointFriend(Straterty strategy) {
            super(strategy);
            spKey = "SPKEY_REDPOINT_FRIEND";
        }

        @Override
        public void onRefresh() {
            setFlagged(AppPreferences.getInstance().getBoolean(spKey, true));
        }

        @Override
        public void setFlagged(boolean enter) {
            super.setFlagged(enter);
        }
    }

    public static class RedPointMall extends RedPointPrefs {

        public RedPointMall(Straterty strategy) {
            super(strategy);
            spKey = "SPKEY_REDPOINT_MALL";
        }

        @Override
        public void onRefresh() {
            setFlagged(AppPreferences.getInstance().getBoolean(spKey, true));
        }

        @Override
        public void setFlagged(boolean enter) {
            super.setFlagged(enter);
        }
    }

    public static class RedPointCharge extends RedPointPrefs {

        public RedPointCharge(Straterty strategy) {
            super(strategy);
            spKey = "SPKEY_REDPOINT_CHARGE";
        }

        @Override
        public void onRefresh() {
            setFlagged(AppPreferences.getInstance().getBoolean(spKey, true));
        }

        @Override
        public void setFlagged(boolean enter) {
            super.setFlagged(enter);
        }
    }

    public static class RedPointMessage extends RedPointPrefs {

        public RedPointMessage(Straterty strategy) {
            super(strategy);
            spKey = "SPKEY_REDPOINT_MESSAGE";
        }

        @Override
        public void onRefresh() {
            setFlagged(AppPreferences.getInstance().getBoolean(spKey, true));
        }

        @Override
        public void setFlagged(boolean enter) {
            super.setFlagged(enter);
        }
    }

    /**
     * Reloads its flag under its own key like the others, but has no setFlagged override.
     */
    public static class RedPointTaskNovice extends RedPointPrefs {

        public RedPointTaskNovice(Straterty strategy) {
            super(strategy);
            spKey = "SPKEY_REDPOINT_TASK_NOVICE";
        }

        @Override
        public void onRefresh() {
            setFlagged(AppPreferences.getInstance().getBoolean(spKey, true));
        }
    }

    /**
     * 无论点没点进去，只要一天更新一次的
     */
    public static class RedPointTaskDaily extends RedPointPrefs {

        public RedPointTaskDaily(Straterty strategy) {
            super(strategy);
            spKey = "SPKEY_REDPOINT_TASK_DAILY";
        }

        @Override
        public void onRefresh() {
            setFlagged(AppPreferences.getInstance().getBoolean(spKey, true));
        }

        /**
         * Flagging with true also stores the current time under LAST_DAILY_TASK_TIME, which
         * isVisible compares with today; flagging with false leaves the stored time unchanged.
         */
        @Override
        public void setFlagged(boolean enter) {
            if (enter)
                AppPreferences.getInstance().putLong(
                        "LAST_DAILY_TASK_TIME", System.currentTimeMillis()).applyChanges();
            super.setFlagged(enter);
        }

        @Override
        public boolean isVisible() {
            // Anonymous users never see this point, whatever its flag or stamp.
            if (LeshangxueApplication.getGlobalContext().getLoginStatus() == ObtezoUtils.LoginStatus.ANONYMOUS_USER_S) {
                // 游客登录时，默认不显示每日任务的小红点
                return false;
            } else {
                // With no stored time the default is now, so the day check passes and only the
                // strategy check in super.isVisible decides. Otherwise the point shows only if the
                // stamp falls on today and that check also passes; a stamp from an earlier day
                // hides it.
                long last = AppPreferences.getInstance().getLong("LAST_DAILY_TASK_TIME", System.currentTimeMillis());
                Calendar c = Calendar.getInstance();
                c.setTimeInMillis(last);
                int lastDate = toDateKey(c);
                c.setTimeInMillis(System.currentTimeMillis());
                int cur = toDateKey(c);
                boolean visible = lastDate == cur && super.isVisible();
                AppLog.logDebug("daily task", "red point time out: current date is " + cur + " lastDate is " + lastDate);
                return visible;
            }
        }

        /**
         * Packs a date into one comparable int. Calendar.MONTH counts from 0, so year Y, third
         * month, day 5 gives Y*10000 + 2*100 + 5 = Y*10000 + 205. Months below 12 and days below
         * 100 keep different days distinct.
         */
        private int toDateKey(Calendar c) {
            return c.get(Calendar.YEAR) * 10000 + c.get(Calendar.MONTH) * 100 + c.get(Calendar.DAY_OF_MONTH);
        }
    }

    /**
     * Package-private variant that reads the same SPKEY_REDPOINT_FRIEND key as RedPointFriend, so
     * both reflect one stored flag.
     */
    static class RedPointFriendAlt extends RedPointPrefs {

        public RedPointFriendAlt(Straterty strategy) {
            super(strategy);
            spKey = "SPKEY_REDPOINT_FRIEND";
        }

        @Override
        public void onRefresh() {
            setFlagged(AppPreferences.getInstance().getBoolean(spKey, true));
        }
    }
}
