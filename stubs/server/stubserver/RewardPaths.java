package stubserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Rewards, goods and skins from data/mall.json. The coin mall is a web page:
 * /get_mall_index/ lists the goods with the user's coins, each "兑换" calling the page's JS
 * `mall.showDetail([userJson, itemJson])` (MallJsInterface); /get_mall_record/ lists the user's
 * exchanges. POST /mall_exchange/ (ConvertGoodsActivity: user_id, goods_id, telephone, qq,
 * user_name, address, note) answers flat {status}: 0 done (coins - price), 1 not signed in,
 * 2 no such goods, 3 sold out, 4 coins short. /get_app_skin_info/ (SkinActivity: legacy
 * [{status}, [SkinInfo with pay_result], {default skin}]) and POST /app_skin/buy_app_skin/
 * (SkinDownloader: skin_info_id; flat status 0 bought, 1 not signed in, 4 no such skin,
 * 6 coins short; a free or bought skin is not charged again). A skin's package is downloaded from
 * GET /static/skin/{file} (the build makes it from stubs/server/skins/; its size goes out with the
 * skin, as SkinDownloader keeps only a file of that size).
 */
final class RewardPaths implements Paths {
    static final int NO_GOODS = 2;
    static final int SOLD_OUT = 3;
    static final int COINS_SHORT = 4;

    /** goods id -> exchanges made since reset */
    private final Map<Long, Integer> exchanged = new LinkedHashMap<Long, Integer>();
    /** userId -> the user's exchanges (goods name, price, state) */
    private final Map<Long, List<Map<String, Object>>> records = new LinkedHashMap<Long, List<Map<String, Object>>>();

    @Override
    public void register(StubServer s) {
        s.any("/get_mall_index/", req -> {
            User me = req.user();
            StringBuilder b = page("学币商城");
            String user = Json.write(Json.obj("user_type", me == null ? 0 : me.userType,
                    "user_id", me == null ? 0 : me.id, "account_balance", me == null ? 0 : me.coins));
            b.append("<p id=\"coins\">我的学币：").append(me == null ? 0 : me.coins).append("</p><ul>");
            for (Map<String, Object> g : goods(req)) {
                String item = Json.write(available(g));
                String arg = Json.write(Json.list(user, item));
                b.append("<li>").append(esc(g.get("name"))).append(" ").append(g.get("price")).append("学币 ")
                        .append("<button onclick='mall.showDetail(").append(esc(Json.write(arg))).append(")'>兑换</button></li>");
            }
            return html(b.append("</ul></body></html>"));
        });

        s.any("/get_mall_record/", req -> {
            User me = req.user();
            StringBuilder b = page("我的物品");
            if (me == null) {
                b.append("<p>请先登录</p>");
            } else {
                List<Map<String, Object>> mine = recordsOf(me);
                if (mine.isEmpty()) b.append("<p>还没有兑换记录</p>");
                b.append("<ul>");
                for (Map<String, Object> r : mine) {
                    b.append("<li>").append(esc(r.get("name"))).append(" -").append(r.get("price")).append("学币 ")
                            .append(esc(r.get("state"))).append("</li>");
                }
                b.append("</ul>");
            }
            return html(b.append("</body></html>"));
        });

        s.post("/mall_exchange/", req -> {
            User me = req.user();
            if (me == null) return Reply.flat(AccountPaths.NOT_SIGNED_IN, "用户未登录", null);
            Map<String, Object> g = goodsById(req, req.intParam("goods_id", -1));
            if (g == null) return Reply.flat(NO_GOODS, "商品不存在", null);
            int price = ((Number) g.get("price")).intValue();
            synchronized (this) {
                if (((Number) available(g).get("available_num")).intValue() <= 0) return Reply.flat(SOLD_OUT, "商品已兑完", null);
                synchronized (me) {
                    if (me.coins < price) return Reply.flat(COINS_SHORT, "学币不足", null);
                    me.coins -= price;
                }
                long id = ((Number) g.get("goods_id")).longValue();
                exchanged.put(id, exchanged.containsKey(id) ? exchanged.get(id) + 1 : 1);
                recordsOf(me).add(Json.obj("goods_id", id, "name", g.get("name"), "price", price, "state", "审核中",
                        "telephone", req.param("telephone", ""), "qq", req.param("qq", ""),
                        "user_name", req.param("user_name", ""), "address", req.param("address", "")));
            }
            return Reply.flat(0, "", Json.obj("account_balance", me.coins));
        });

        s.any("/get_app_skin_info/", req -> {
            User me = req.user();
            Map<String, Object> data = PracticePaths.map(Data.withBase(Data.object("mall.json"), req.baseUrl()));
            List<Object> out = new ArrayList<Object>();
            long after = req.intParam("type", 1) == 2 ? req.intParam("skin_info_id", 0) : 0;
            for (Object o : PracticePaths.list(data.get("skins"))) {
                Map<String, Object> sk = new LinkedHashMap<String, Object>(PracticePaths.map(o));
                if (((Number) sk.get("skin_info_id")).longValue() <= after) continue;
                sk.put("pay_result", me != null && owns(me, sk) ? 1 : 0);
                byte[] file = Data.bytes("packages/" + fileName(sk));
                sk.put("size", file == null ? 0 : file.length);
                out.add(sk);
            }
            return Reply.ok(out, data.get("default_skin"));
        });

        s.get("/static/skin/{file}", req -> {
            for (Object o : PracticePaths.list(Data.object("mall.json").get("skins"))) {
                if (fileName(PracticePaths.map(o)).equals(req.pathVar("file"))) {
                    return BrowserPaths.download("packages/" + req.pathVar("file"), req);
                }
            }
            return Reply.status(404, "no such skin");
        });

        s.post("/app_skin/buy_app_skin/", req -> {
            User me = req.user();
            if (me == null) return Reply.flat(AccountPaths.NOT_SIGNED_IN, "用户未登录", null);
            Map<String, Object> sk = null;
            Map<String, Object> data = Data.object("mall.json");
            for (Object o : PracticePaths.list(data.get("skins"))) {
                Map<String, Object> m = PracticePaths.map(o);
                if (((Number) m.get("skin_info_id")).longValue() == req.intParam("skin_info_id", -1)) sk = m;
            }
            if (sk == null) return Reply.flat(4, "皮肤不存在", null);
            synchronized (me) {
                if (!owns(me, sk)) {
                    int price = ((Number) sk.get("price")).intValue();
                    if (me.coins < price) return Reply.flat(6, "余额不足", null);
                    me.coins -= price;
                    me.extra.put("skin:" + sk.get("skin_info_id"), Boolean.TRUE);
                }
            }
            return Reply.flat(0, "", Json.obj("account_balance", me.coins));
        });
    }

    @Override
    public synchronized void reset() {
        exchanged.clear();
        records.clear();
    }

    /** the file name of a skin's download_url (its package among the build's packages) */
    private static String fileName(Map<String, Object> sk) {
        String url = String.valueOf(sk.get("download_url"));
        return url.substring(url.lastIndexOf('/') + 1);
    }

    private static boolean owns(User me, Map<String, Object> sk) {
        return ((Number) sk.get("price")).intValue() == 0 || Boolean.TRUE.equals(me.extra.get("skin:" + sk.get("skin_info_id")));
    }

    private synchronized List<Map<String, Object>> recordsOf(User me) {
        if (!records.containsKey(me.id)) records.put(me.id, new ArrayList<Map<String, Object>>());
        return records.get(me.id);
    }

    private synchronized Map<String, Object> available(Map<String, Object> g) {
        Map<String, Object> out = new LinkedHashMap<String, Object>(g);
        long id = ((Number) g.get("goods_id")).longValue();
        int left = ((Number) g.get("available_num")).intValue() - (exchanged.containsKey(id) ? exchanged.get(id) : 0);
        out.put("available_num", Math.max(0, left));
        return out;
    }

    private static List<Map<String, Object>> goods(Request req) {
        List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
        Object tree = Data.withBase(Data.object("mall.json"), req.baseUrl());
        for (Object o : PracticePaths.list(PracticePaths.map(tree).get("goods"))) out.add(PracticePaths.map(o));
        return out;
    }

    private static Map<String, Object> goodsById(Request req, int id) {
        for (Map<String, Object> g : goods(req)) if (((Number) g.get("goods_id")).intValue() == id) return g;
        return null;
    }

    private static StringBuilder page(String title) {
        return new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>").append(title)
                .append("</title></head><body><h1>").append(title).append("</h1>");
    }

    private static Reply html(StringBuilder b) {
        Reply r = Reply.text(b.toString());
        r.contentType = "text/html; charset=utf-8";
        return r;
    }

    private static String esc(Object o) {
        return String.valueOf(o).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&#39;");
    }
}
