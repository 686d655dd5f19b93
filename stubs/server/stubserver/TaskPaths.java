package stubserver;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * The task center: /get_task_list/ (UserTaskActivity: legacy [{status}, [main tasks],
 * [extra tasks]], each UserTask {task_id, finished_num, sum_num, reward, task_name,
 * task_description, status 1 incomplete / 2 claimable / 3 claimed}) and /get_task_reward/
 * (GetTaskBonusTask: 0 + {account_balance}; 13 no such task, 14 claimed already, 15 incomplete).
 * Tasks come from data/tasks.json; progress is the user's counter (kept by the other areas
 * through bump), counted per day for daily tasks; a task without a counter (the daily sign-in)
 * is always complete.
 */
final class TaskPaths implements Paths {
    @Override
    public void register(StubServer s) {
        s.any("/get_task_list/", req -> {
            User me = req.user();
            if (me == null) return Reply.legacy(AccountPaths.NOT_SIGNED_IN, "用户未登录");
            Map<String, Object> data = Data.object("tasks.json");
            return Reply.ok(list(me, data.get("main")), list(me, data.get("extra")));
        });

        s.any("/get_task_reward/", req -> {
            User me = req.user();
            if (me == null) return Reply.legacy(AccountPaths.NOT_SIGNED_IN, "用户未登录");
            long id = req.intParam("task_id", -1);
            Map<String, Object> task = null;
            Map<String, Object> data = Data.object("tasks.json");
            for (String group : new String[] {"main", "extra"}) {
                for (Object o : PracticePaths.list(data.get(group))) {
                    Map<String, Object> t = PracticePaths.map(o);
                    if (((Number) t.get("task_id")).longValue() == id) task = t;
                }
            }
            if (task == null) return Reply.legacy(13, "任务已过期");
            synchronized (me) {
                int st = status(me, task);
                if (st == 3) return Reply.legacy(14, "奖励已领取");
                if (st == 1) return Reply.legacy(15, "任务还未完成");
                me.extra.put(claimKey(task), Boolean.TRUE);
                me.coins += ((Number) task.get("reward")).intValue();
                return Reply.ok(Json.obj("account_balance", me.coins));
            }
        });
    }

    /** Raises a user's counter (lifetime and today's), e.g. image_search_num, post_num. */
    static void bump(User u, String counter) {
        if (u == null) return;
        synchronized (u) {
            u.addCount(counter, 1);
            u.addCount("day:" + today() + ":" + counter, 1);
        }
    }

    private static List<Object> list(User me, Object tasks) {
        List<Object> out = new ArrayList<Object>();
        for (Object o : PracticePaths.list(tasks)) {
            Map<String, Object> t = PracticePaths.map(o);
            int sum = ((Number) t.get("sum_num")).intValue();
            out.add(Json.obj("task_id", t.get("task_id"), "finished_num", Math.min(sum, finished(me, t)),
                    "sum_num", sum, "reward", t.get("reward"), "task_name", t.get("task_name"),
                    "task_description", t.get("task_description"), "status", status(me, t)));
        }
        return out;
    }

    private static int finished(User me, Map<String, Object> t) {
        Object counter = t.get("counter");
        if (counter == null) return ((Number) t.get("sum_num")).intValue();
        return daily(t) ? me.count("day:" + today() + ":" + counter) : me.count(String.valueOf(counter));
    }

    private static int status(User me, Map<String, Object> t) {
        if (Boolean.TRUE.equals(me.extra.get(claimKey(t)))) return 3;
        return finished(me, t) >= ((Number) t.get("sum_num")).intValue() ? 2 : 1;
    }

    private static String claimKey(Map<String, Object> t) {
        return "task:" + t.get("task_id") + (daily(t) ? ":" + today() : "");
    }

    private static boolean daily(Map<String, Object> t) {
        return Boolean.TRUE.equals(t.get("daily"));
    }

    private static String today() {
        return new SimpleDateFormat("yyyyMMdd").format(new Date());
    }
}
