package stubserver;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Study clock (ppuc channel). POST /tools/submit_study/ `duration` (today's seconds so far, the
 * app sends its running total) stores it as the caller's total for today and answers
 * 0 + {beat}: the percent of other users whose total today is lower (99 when nobody else studied).
 * /tools/study_history/ answers 0 + {history:[{date:"yyyyMMdd", duration}]}, newest day first.
 * Callers that are not signed in are kept under user id 0.
 */
final class StudyClockPaths implements Paths {
    /** user id -> day -> seconds, days in submitting order */
    final Map<Long, Map<String, Integer>> days = new LinkedHashMap<Long, Map<String, Integer>>();

    @Override
    public synchronized void reset() {
        days.clear();
    }

    @Override
    public void register(StubServer s) {
        s.post("/tools/submit_study/", req -> {
            String today = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
            int duration = req.intParam("duration", -1);
            if (duration < 0) return Reply.legacy(1, "参数错误");
            long me = userId(req);
            int beat;
            synchronized (this) {
                Map<String, Integer> mine = days.get(me);
                if (mine == null) {
                    mine = new LinkedHashMap<String, Integer>();
                    days.put(me, mine);
                }
                mine.put(today, duration);
                int others = 0;
                int lower = 0;
                for (Map.Entry<Long, Map<String, Integer>> e : days.entrySet()) {
                    Integer t = e.getValue().get(today);
                    if (e.getKey() == me || t == null) continue;
                    others++;
                    if (t < duration) lower++;
                }
                beat = others == 0 ? 99 : lower * 100 / others;
            }
            return Reply.ok(Json.obj("beat", beat));
        });
        s.any("/tools/study_history/", req -> {
            List<Object> history = new ArrayList<Object>();
            synchronized (this) {
                Map<String, Integer> mine = days.get(userId(req));
                if (mine != null) {
                    for (Map.Entry<String, Integer> e : mine.entrySet()) {
                        history.add(0, Json.obj("date", e.getKey(), "duration", e.getValue()));
                    }
                }
            }
            return Reply.ok(Json.obj("history", history));
        });
    }

    private static long userId(Request req) {
        User me = req.user();
        return me == null ? 0 : me.id;
    }
}
