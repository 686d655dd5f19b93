/*
 * The ranking is read from the fixed data/lottery.json on every request, so it never changes while
 * the stub runs, and reset() has nothing to clear.
 */
package stubserver;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Lottery leaderboard (LotteryDynamicActivity "TOP10排行榜" through ConnectionManager):
 * POST /get_top_prize/ answers legacy [{status}, [{user_name, total_value}]]: the prizes of
 * data/lottery.json summed per user, the ten largest totals, largest first.
 */
final class LotteryPaths implements Paths {
    static final int TOP = 10;

    @Override
    public void register(StubServer s) {
        s.any("/get_top_prize/", req -> {
            Map<String, BigDecimal> totals = new LinkedHashMap<String, BigDecimal>();
            for (Object o : Data.list("lottery.json")) {
                Map<String, Object> prize = PracticePaths.map(o);
                String name = String.valueOf(prize.get("user_name"));
                BigDecimal value = new BigDecimal(String.valueOf(prize.get("value")));
                totals.put(name, totals.containsKey(name) ? totals.get(name).add(value) : value);
            }
            List<Map.Entry<String, BigDecimal>> ranked = new ArrayList<Map.Entry<String, BigDecimal>>(totals.entrySet());
            ranked.sort((a, b) -> b.getValue().compareTo(a.getValue()));
            List<Object> top = new ArrayList<Object>();
            for (Map.Entry<String, BigDecimal> e : ranked.subList(0, Math.min(TOP, ranked.size()))) {
                top.add(Json.obj("user_name", e.getKey(), "total_value", e.getValue().toPlainString()));
            }
            return Reply.ok(top);
        });
    }

    @Override
    public void reset() {
    }
}
