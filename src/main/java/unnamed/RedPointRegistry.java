/*
 * Builds, once per process, a tree of red points and indexes each node by a string key. The
 * constructor creates groups and preference-backed leaves, links children into groups, and
 * refreshes them so every leaf has loaded its state before first use. getPoint looks nodes up by
 * key. Every group here derives its visibility live from its children, so a change to a leaf shows
 * in each ancestor. main holds personality. Personality holds message, mallBase, charge, friend,
 * one to five and skin. mallBase holds task and mall, and task holds novice and daily.
 */
package unnamed;

import com.obtezo.zuoyeshenqi.afanti.utils.LittleRedPointBase;

import java.util.HashMap;
import java.util.Map;

/**
 * 显示当前可用的小红点的地方，有几个地方需要修改
 * 1. 要加入的小红点的标识，是全新还是加入到树中
 * 2. 要加小红点的地方，需要添加相应的逻辑或者是把小红点设置到正确的地方
 * 3. 这里需要注释，以便友好的通知别个要做的工作
 */
public class RedPointRegistry {

    public static final String REDPOINT_PACKAGE = "com.obtezo.zuoyeshenqi.afanti.utils.redpoint";

    /**
     * 控制全局的小红点显示
     */
    public static final String KEY_MAIN = "LITTLE_POINT_MAIN";

    /**
     * 用来标记个人界面小红点的显示小红点的地方
     * 主要和更多有关系
     */
    public static final String KEY_PERSONALITY = "LITTLE_POINT_PERSONALITY";

    /**
     * 任务的小红点显示，通常是显示新人和每日签到册
     */
    public static final String KEY_TASK = "LITTLE_POINT_TASK";

    /**
     * 每日的小红点都应该以这个作为标记
     * 其作为一个RedPointPrefs而存在，控制小红点的显示
     * 在进入今日的时候，更新正确的时间
     */
    public static final String KEY_TASK_DAILY = "LITTLE_POINT_TASK_DAILY";

    /**
     * 作为新人就只需要进入就可以删除的小红点
     */
    public static final String KEY_TASK_NOVICE = "LITTLE_POINT_TASK_NOVICE";

    /**
     * 控制关于消息的小红点显示
     */
    public static final String KEY_MESSAGE = "LITTLE_POINT_MESSAGE";

    /**
     * 控制商城子任务的小红点显示
     */
    public static final String KEY_MALL_BASE = "LITTLE_POINT_MALL_BASE";
    public static final String KEY_MALL = "LITTLE_POINT_MALL";
    public static final String KEY_CHARGE = "LITTLE_POINT_CHARGE";
    public static final String KEY_FRIEND = "LITTLE_POINT_FRIEND";
    public static final String KEY_SKIN = "LITTLE_POINT_SKIN";

    public static final String KEY_ONE = "LITTLE_POINT_ONE";
    public static final String KEY_TWO = "LITTLE_POINT_TWO";
    public static final String KEY_THREE = "LITTLE_POINT_THREE";
    public static final String KEY_FOUR = "LITTLE_POINT_FOUR";
    public static final String KEY_FIVE = "LITTLE_POINT_FIVE";

    /**
     * Every node, groups included, keyed by the KEY_ constants; filled only in the constructor.
     */
    private Map<String, LittleRedPointBase> points;

    /**
     * The holder class is initialised on the first call, so the tree is built then and reused by
     * every later call.
     */
    public static RedPointRegistry getInstance() {
        return RegistryHolder.instance;
    }

    private RedPointRegistry() {
        AppLog.logDebug("redpoint", "~~~~~~~~~~init~~~~~~~~~~~~~");
        points = new HashMap<>();

        // 全局的红点显示，不会加入小红点达到删除的目的
        LittleRedPointBase main = new RedPointGroup(LittleRedPointBase.Straterty.DELETE_AFTER_TOUCH_ALL);
        // As root under DELETE_AFTER_TOUCH_ALL, main shows while any point below it shows.
        points.put(KEY_MAIN, main);
        // 个人
        LittleRedPointBase personality = new RedPointGroup(LittleRedPointBase.Straterty.DELETE_AFTER_TOUCH_ALL);
        main.onLinked(personality);
        points.put(KEY_PERSONALITY, personality);


        // 任务
        LittleRedPointBase task = new RedPointGroup(LittleRedPointBase.Straterty.DELETE_AFTER_TOUCH_ALL);
        // task and its two leaves are not refreshed directly; they load when the personality
        // refresh cascades through mallBase.
        points.put(KEY_TASK, task);
        LittleRedPointBase taskDaily = new RedPointPrefs.RedPointTaskDaily(LittleRedPointBase.Straterty.DELETE_AFTER_ENTER);
        LittleRedPointBase taskNovice = new RedPointPrefs.RedPointTaskNovice(LittleRedPointBase.Straterty.DELETE_AFTER_ENTER);
        task.onLinked(taskNovice);
        task.onLinked(taskDaily);
        points.put(KEY_TASK_DAILY, taskDaily);
        points.put(KEY_TASK_NOVICE, taskNovice);

        // 消息
        LittleRedPointBase message = new RedPointPrefs.RedPointMessage(LittleRedPointBase.Straterty.DELETE_AFTER_ENTER);
        message.onRefresh();
        points.put(KEY_MESSAGE, message);

        // 商城
        LittleRedPointBase mall = new RedPointPrefs.RedPointMall(LittleRedPointBase.Straterty.DELETE_AFTER_ENTER);
        mall.onRefresh();
        points.put(KEY_MALL, mall);

        LittleRedPointBase mallBase = new RedPointGroup(LittleRedPointBase.Straterty.DELETE_AFTER_TOUCH_ALL);
        // Refreshing mallBase before its children are linked visits nothing; its children load in
        // the later cascade.
        mallBase.onRefresh();
        points.put(KEY_MALL_BASE, mallBase);
        mallBase.onLinked(task);
        mallBase.onLinked(mall);

        // 充值
        LittleRedPointBase charge = new RedPointPrefs.RedPointCharge(LittleRedPointBase.Straterty.DELETE_AFTER_ENTER);
        charge.onRefresh();
        points.put(KEY_CHARGE, charge);

        // 好友
        LittleRedPointBase friend = new RedPointPrefs.RedPointFriend(LittleRedPointBase.Straterty.DELETE_AFTER_ENTER);
        friend.onRefresh();
        points.put(KEY_FRIEND, friend);

        // 皮肤
        LittleRedPointBase skin = new RedPointPrefs.RedPointSkin(LittleRedPointBase.Straterty.DELETE_AFTER_ENTER);
        skin.onRefresh();
        points.put(KEY_SKIN, skin);

        LittleRedPointBase one = new RedPointPrefs.RedPointOne(LittleRedPointBase.Straterty.DELETE_AFTER_ENTER);
        one.onRefresh();
        points.put(KEY_ONE, one);

        LittleRedPointBase two = new RedPointPrefs.RedPointTwo(LittleRedPointBase.Straterty.DELETE_AFTER_ENTER);
        two.onRefresh();
        points.put(KEY_TWO, two);

        LittleRedPointBase three = new RedPointPrefs.RedPointThree(LittleRedPointBase.Straterty.DELETE_AFTER_ENTER);
        three.onRefresh();
        points.put(KEY_THREE, three);

        LittleRedPointBase four = new RedPointPrefs.RedPointFour(LittleRedPointBase.Straterty.DELETE_AFTER_ENTER);
        four.onRefresh();
        points.put(KEY_FOUR, four);

        LittleRedPointBase five = new RedPointPrefs.RedPointFive(LittleRedPointBase.Straterty.DELETE_AFTER_ENTER);
        five.onRefresh();
        points.put(KEY_FIVE, five);

        // 更多
        personality.onLinked(message);
        personality.onLinked(mallBase);
        personality.onLinked(charge);
        personality.onLinked(friend);
        personality.onLinked(one);
        personality.onLinked(two);
        personality.onLinked(three);
        personality.onLinked(four);
        personality.onLinked(five);
        personality.onLinked(skin);
        // Reaches every leaf linked so far, including those under mallBase and task;
        // main.onRefresh then runs the same cascade from the root.
        personality.onRefresh();

        main.onRefresh();
    }

    /**
     * Returns null for an unknown key, so callers must check the result.
     */
    public LittleRedPointBase getPoint(String key) {
        if (points.containsKey(key))
            return points.get(key);
        else
            return null;
    }


    static class RegistryHolder {
        static RedPointRegistry instance = new RedPointRegistry();

        private RegistryHolder() {}
    }
}
