package stubserver;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Pay / money (ChargeBaseActivity, WBNetWorkManager, CodeChargeFragment, BonusActivity,
 * ConsumptionDetailsActivity). Amounts in fen on the wire; a user's cash is kept in yuan.
 * No payment channel exists here: prepare_pay creates and keeps an order that stays unpaid.
 * No prepaid card is valid unless a test registers it ({@link #chargeCode}).
 */
public final class PayPaths implements Paths {
    static final class Order {
        String orderNo;
        long userId;
        String channel;
        int totalFee;
        int chargeFee;
        int source;
        String recordId;
        String couponId;
        String entryPoint;
        long time;
        boolean paid;
    }

    private StubServer server;
    private final Map<String, Order> orders = new LinkedHashMap<String, Order>();
    private final Set<String> usedCodes = new HashSet<String>();
    /** prepaid cards a test registered: code (upper case) -> {amount (fen), name} */
    private final Map<String, Map<String, Object>> chargeCodes = new LinkedHashMap<String, Map<String, Object>>();
    /** recharges that reached a user's balance (charge codes used; no order gets paid here): Indent blocks */
    private final List<Map<String, Object>> recharges = new ArrayList<Map<String, Object>>();
    /** activated tutoring packages: record_id -> activation time (seconds) */
    private final Map<Integer, Long> activated = new LinkedHashMap<Integer, Long>();
    private long nextOrder = 1;
    /** the days in data/wb_packages.json count back from here (seconds) */
    private long startedAt = System.currentTimeMillis() / 1000;

    @Override
    public synchronized void reset() {
        orders.clear();
        usedCodes.clear();
        chargeCodes.clear();
        recharges.clear();
        activated.clear();
        nextOrder = 1;
        startedAt = System.currentTimeMillis() / 1000;
    }

    /** Makes a prepaid card valid (once) until the next reset: its code, amount in fen and name. */
    public synchronized void chargeCode(String code, int fen, String name) {
        chargeCodes.put(code.toUpperCase(), Json.obj("amount", fen, "name", name));
    }

    /** an order made by prepare_pay (unpaid), or null */
    synchronized Order order(String orderNo) {
        return orders.get(orderNo);
    }

    @Override
    public void register(StubServer s) {
        this.server = s;
        reset();
        for (String ch : new String[]{"wx", "ali", "wpay", "cmb", "qq", "hw"}) {
            final String channel = ch;
            s.post("/pay_interface/" + ch + "_prepare_pay/", req -> preparePay(channel, req));
        }

        // [{status}, {remain_balance, member_*}] in fen, from the user's cash; no memberships here
        s.any("/pay_interface/get_remain_balance/", req -> {
            User me = req.user();
            if (me == null) return Reply.legacy(AccountPaths.NOT_SIGNED_IN, "用户未登录");
            return Reply.ok(Json.obj("remain_balance", fen(me.cash), "member_user", 0, "member_deadline", "",
                    "member_remain_days", 0));
        });

        // [{status}, {status, msg}]: inner 0 charged (cash raised), 4 no such card, 5 used
        s.post("/pay_interface/use_charge_code/", req -> {
            User me = req.user();
            if (me == null) return Reply.legacy(AccountPaths.NOT_SIGNED_IN, "用户未登录");
            String code = req.param("charge_code_no", "").trim();
            Map<String, Object> c;
            synchronized (this) {
                c = chargeCodes.get(code.toUpperCase());
            }
            if (c != null) {
                int amount = ((Number) c.get("amount")).intValue();
                synchronized (this) {
                    if (!usedCodes.add(code.toUpperCase())) {
                        return Reply.ok(Json.obj("status", 5, "msg", "该充值卡已被使用"));
                    }
                }
                synchronized (me) {
                    me.cash += amount / 100.0;
                    me.addCount("charged_fen", amount);
                }
                synchronized (this) {
                    recharges.add(Json.obj("user_id", me.id, "charge_no", code.toUpperCase(), "charge_amount", amount,
                            "charge_time", System.currentTimeMillis() / 1000, "charge_type", "充值卡支付",
                            "charge_code_type", String.valueOf(c.get("name")), "pay_amount", amount));
                }
                return Reply.ok(Json.obj("status", 0, "msg", "充值成功" + yuan(amount) + "元",
                        "total_fee", amount, "remain_balance", fen(me.cash)));
            }
            return Reply.ok(Json.obj("status", 4, "msg", "充值卡号无效"));
        });

        // flat {status, msg, data:{user_account}}: balance in fen, unpaid orders, red packets, packages
        s.any("/pay_interface/get_remain_balance2/", req -> {
            User me = req.user();
            if (me == null) return Reply.flat(AccountPaths.NOT_SIGNED_IN, "用户未登录", null);
            int unpaid = 0;
            synchronized (this) {
                for (Order o : orders.values()) if (o.userId == me.id && !o.paid) unpaid++;
            }
            int packets = 0;
            synchronized (me) {
                for (String k : me.extra.keySet()) if (k.startsWith("red_packet:")) packets++;
            }
            List<Map<String, Object>> mine = packagesOf(req, me);
            int waiting = 0;
            for (Map<String, Object> p : mine) if (((Number) p.get("active")).intValue() == 0) waiting++;
            String url = String.valueOf(Data.withBase(Data.object("wb_packages.json").get("recharge_url"), req.baseUrl()));
            Map<String, Object> status = Json.obj("is_show", 1,
                    "msg", mine.isEmpty() ? "购买1对1辅导套餐" : mine.size() + "个套餐" + (waiting > 0 ? "，" + waiting + "个待激活" : ""),
                    "next_url", url, "show_history", mine.isEmpty() ? 0 : 1);
            return Reply.flat(0, "", Json.obj("user_account", Json.obj("member_user", 0, "member_remain_days", 0,
                    "member_deadline", "", "unpaid_orders", unpaid, "red_packet_num", packets,
                    "package_status", status, "remain_balance", fen(me.cash))));
        });

        // [{status}, {remain_balance}, [Indent]]: the user's recharges, newest first, 10 a page
        // older than last_record_time (when > 0)
        s.any("/pay_interface/recharge_records/", req -> {
            User me = req.user();
            if (me == null) return Reply.legacy(AccountPaths.NOT_SIGNED_IN, "用户未登录");
            long before = req.intParam("last_record_time", 0);
            List<Object> out = new ArrayList<Object>();
            synchronized (this) {
                for (int i = recharges.size() - 1; i >= 0 && out.size() < 10; i--) {
                    Map<String, Object> r = recharges.get(i);
                    if (((Number) r.get("user_id")).longValue() != me.id) continue;
                    if (before > 0 && ((Number) r.get("charge_time")).longValue() >= before) continue;
                    Map<String, Object> row = new LinkedHashMap<String, Object>(r);
                    row.remove("user_id");
                    out.add(row);
                }
            }
            return Reply.ok(Json.obj("remain_balance", fen(me.cash)), out);
        });

        // [{status, msg}]: the tip for a chosen amount (fen)
        s.any("/pay_interface/prepay_message/", req -> {
            User me = req.user();
            if (me == null) return Reply.legacy(AccountPaths.NOT_SIGNED_IN, "用户未登录");
            int amount = req.intParam("choose_amount", 0);
            if (amount <= 0) return Reply.legacy(2, "请选择充值金额");
            return Reply.legacy(0, "充值" + yuan(amount) + "元，到账后余额" + yuan(fen(me.cash) + amount) + "元");
        });

        // flat {status, msg, data:{records:[RechargeCard], package_remind}}: the user's tutoring
        // packages (data/wb_packages.json), 10 a page after last_record_id (when > 0)
        s.any("/pay_interface/whiteboard_package_records/", req -> {
            User me = req.user();
            if (me == null) return Reply.flat(AccountPaths.NOT_SIGNED_IN, "用户未登录", null);
            int after = req.intParam("last_record_id", 0);
            List<Object> out = new ArrayList<Object>();
            for (Map<String, Object> p : packagesOf(req, me)) {
                if (after > 0 && ((Number) p.get("record_id")).intValue() <= after) continue;
                if (out.size() < 10) out.add(p);
            }
            Map<String, Object> data = Json.obj("records", out);
            data.put("package_remind", Json.obj("message", "套餐用完后可继续购买", "button", "购买套餐",
                    "recharge_url", Data.withBase(Data.object("wb_packages.json").get("recharge_url"), req.baseUrl())));
            return Reply.flat(0, "", data);
        });

        // flat {status, msg, data:{valid_days, package_status}}: 4 no such package of the user,
        // 5 active already, 6 too late to activate
        s.any("/pay_interface/active_white_board_package/", req -> {
            User me = req.user();
            if (me == null) return Reply.flat(AccountPaths.NOT_SIGNED_IN, "用户未登录", null);
            int id = req.intParam("record_id", -1);
            for (Map<String, Object> p : packagesOf(req, me)) {
                if (((Number) p.get("record_id")).intValue() != id) continue;
                if (((Number) p.get("active")).intValue() == 1) return Reply.flat(5, "套餐已激活", null);
                if (p.get("active_exp_time") == null) return Reply.flat(6, "已超过激活期限", null);
                synchronized (this) {
                    activated.put(id, System.currentTimeMillis() / 1000);
                }
                Map<String, Object> now = packageRow(req, packageById(id));
                return Reply.flat(0, "激活成功", Json.obj("valid_days", now.get("valid_days"), "package_status", now.get("package_status")));
            }
            return Reply.flat(4, "套餐不存在", null);
        });

        // meta {user_account, consume_records:[Expense type 1]}: the user's ended tutor sessions,
        // newest first, 10 a page older than last_faq_record_id (when > 0)
        s.get("/api/live/v1/user/consume_records", req -> {
            User me = req.user();
            if (me == null) return Reply.meta(AccountPaths.NOT_SIGNED_IN, "用户未登录", null);
            long before = req.intParam("last_faq_record_id", 0);
            List<Object> out = new ArrayList<Object>();
            for (Sessions.Record r : server.sessions().of(me.id)) {
                if (r.active() || (before > 0 && r.id >= before) || out.size() >= 10) continue;
                Map<String, Object> t = r.teacher;
                out.add(Json.obj("type", 1, "consume_record_id", String.valueOf(r.id), "consume_time", r.startTime,
                        "consume_amount", r.charged, "user_id", t.get("user_id"), "user_name", t.get("user_name"),
                        "user_photo_url", Data.withBase(t.get("user_photo_url"), req.baseUrl()),
                        "grade", TutorPaths.gradeOf(t), "subject", t.get("subject"), "duration", r.duration(),
                        "is_pay", 1, "tutor_record_id", r.id, "member_type", 0, "history", 0));
            }
            return Reply.meta(0, "", Json.obj("user_account", Json.obj("remain_balance", fen(me.cash), "member_user", 0),
                    "consume_records", out));
        });

        // the order of a failed or cancelled payment is dropped
        s.on("DELETE", "/pay_interface/consume_records/{order}/", req -> {
            User me = req.user();
            if (me == null) return Reply.legacy(AccountPaths.NOT_SIGNED_IN, "用户未登录");
            synchronized (this) {
                Order o = orders.get(req.pathVar("order"));
                if (o == null || o.userId != me.id) return Reply.legacy(4, "订单不存在");
                if (o.paid) return Reply.legacy(5, "订单已支付");
                orders.remove(o.orderNo);
            }
            return Reply.ok();
        });

        // the page CmbPayActivity opens (cmb_url?para): the order, which stays unpaid
        s.any("/pay_interface/cmb_pay/", req -> {
            Order o = order(req.param("order_no", ""));
            Reply r = Reply.text("<html><head><meta charset=\"utf-8\"></head><body><p>"
                    + (o == null ? "订单不存在" : "订单 " + o.orderNo + "，金额 " + yuan(o.totalFee) + " 元：一网通支付暂不可用，订单未支付。")
                    + "</p></body></html>");
            r.contentType = "text/html; charset=utf-8";
            return r;
        });

        // meta + [Bonus]: the red packets the user claimed (/white_board/{id}/red_packets/)
        s.get("/pay_interface/red_packets/", req -> {
            User me = req.user();
            if (me == null) return Reply.meta(AccountPaths.NOT_SIGNED_IN, "用户未登录", null);
            List<Object> items = new ArrayList<Object>();
            SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
            long now = System.currentTimeMillis() / 1000;
            // Only red packets listed in the fixed data/red_packets.json can appear. A packet
            // expires 30 days after the claim date stored in the user's extra map, and a date that
            // does not parse drops the packet.
            for (Object o : Data.list("red_packets.json")) {
                Map<String, Object> p = PracticePaths.map(o);
                Object claimed;
                synchronized (me) {
                    claimed = me.extra.get("red_packet:" + p.get("id"));
                }
                if (claimed == null) continue;
                long expire;
                try {
                    expire = day.parse(String.valueOf(claimed)).getTime() / 1000 + 30L * 86400;
                } catch (java.text.ParseException e) {
                    continue;
                }
                long left = Math.max(0, (expire - now + 86399) / 86400);
                items.add(Json.obj("id", p.get("id") + "-" + me.id, "type", 3, "expire_time", expire,
                        "show_account", p.get("coins") + "学币", "source", 1, "remain_day", String.valueOf(left),
                        "deadline", day.format(new Date(expire * 1000)), "category", p.get("title"),
                        "instruction", p.get("content")));
            }
            return Reply.meta(0, "", items);
        });

        // meta + the cost of one of the user's tutor records (stubserver.Sessions)
        s.get("/white_board/tutor_records/{id}/consume_info/", req -> {
            User me = req.user();
            if (me == null) return Reply.meta(AccountPaths.NOT_SIGNED_IN, "用户未登录", null);
            Sessions.Record r;
            try {
                r = server.sessions().byId(Long.parseLong(req.pathVar("id")));
            } catch (NumberFormatException e) {
                r = null;
            }
            if (r == null || r.studentId != me.id) return Reply.meta(404, "辅导记录不存在", null);
            long seconds = r.duration();
            int price = Sessions.priceOf(r.teacher);
            Map<String, Object> d = new LinkedHashMap<String, Object>();
            d.put("tutor_record_id", r.id);
            d.put("teacher_name", r.teacher.get("user_name"));
            d.put("start_time", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(r.startTime * 1000)));
            d.put("duration", seconds / 60 + "分" + seconds % 60 + "秒");
            d.put("price", r.preorderId == null ? price + "学币/分钟" : "预约课程");
            d.put("status", r.active() ? "辅导中" : "已结束");
            d.put("cost", (r.active() ? (seconds + 59) / 60 * (r.preorderId == null ? price : 0) : r.charged) + "学币");
            return Reply.meta(0, "", d);
        });
    }

    /**
     * Every channel only records an unpaid order and returns its number. No payment provider is
     * called and no signature is made, so the sign and sig fields go out as empty strings.
     */
    private Reply preparePay(String channel, Request req) {
        User me = req.user();
        boolean qq = channel.equals("qq");
        if (me == null) {
            return qq ? Reply.meta(AccountPaths.NOT_SIGNED_IN, "用户未登录", null) : Reply.legacy(AccountPaths.NOT_SIGNED_IN, "用户未登录");
        }
        int total = req.intParam("total_fee", 0);
        if (total <= 0) {
            return qq ? Reply.meta(2, "支付金额有误", null) : Reply.legacy(2, "支付金额有误");
        }
        Order o = new Order();
        o.userId = me.id;
        o.channel = channel;
        o.totalFee = total;
        o.chargeFee = req.intParam("charge_fee", total);
        o.source = req.intParam("source", 0);
        o.recordId = req.param("record_id", "");
        o.couponId = req.param("coupon_id", req.param("live_course_coupon_id", ""));
        o.entryPoint = req.param("entry_point", "");
        o.time = System.currentTimeMillis() / 1000;
        synchronized (this) {
            o.orderNo = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + String.format("%06d", nextOrder++);
            orders.put(o.orderNo, o);
        }
        String name = "学币充值" + yuan(total) + "元";
        switch (channel) {
            case "cmb":
                return Reply.ok(Json.obj("cmb_url", req.baseUrl() + "/pay_interface/cmb_pay/",
                        "para", "order_no=" + o.orderNo + "&amount=" + yuan(total), "out_trade_no", o.orderNo));
            case "hw":
                // The merchant, application and catalog values are fixed strings, and the callback
                // URL is not a route this stub registers, so no payment notification ever arrives.
                return Reply.ok(Json.obj("product_name", name, "product_desc", name, "merchant_id", "stub-merchant",
                        "application_id", "stub-app", "amount", String.format("%.2f", total / 100.0), "request_id", o.orderNo, "sdk_channel", 1,
                        "url", req.baseUrl() + "/pay_interface/hw_notify/", "merchant_name", "stub",
                        "service_catalog", "X6", "sign", ""));
            case "qq":
                return Reply.meta(0, "", Json.obj("out_trade_no", o.orderNo, "token_id", "", "nonce",
                        Long.toHexString(o.time * 31 + nextOrder), "time_stamp", o.time, "sig", ""));
            default: // wx, wpay, ali
                return Reply.ok(Json.obj("total_fee", total, "out_trade_no", o.orderNo));
        }
    }

    /** the user's packages as RechargeCard blocks, active or waiting (7 days to activate) */
    List<Map<String, Object>> packagesOf(Request req, User me) {
        List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
        // Packages come only from the fixed data/wb_packages.json. Their days count back from the
        // last reset, and activations are held in memory until the next reset.
        for (Object o : PracticePaths.list(Data.object("wb_packages.json").get("packages"))) {
            Map<String, Object> p = PracticePaths.map(o);
            if (((Number) p.get("user_id")).longValue() == me.id) out.add(packageRow(req, p));
        }
        return out;
    }

    private static Map<String, Object> packageById(int id) {
        for (Object o : PracticePaths.list(Data.object("wb_packages.json").get("packages"))) {
            if (((Number) PracticePaths.map(o).get("record_id")).intValue() == id) return PracticePaths.map(o);
        }
        return null;
    }

    private Map<String, Object> packageRow(Request req, Map<String, Object> p) {
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        int id = ((Number) p.get("record_id")).intValue();
        int valid = ((Number) p.get("valid_days")).intValue();
        Long since;
        synchronized (this) {
            since = activated.get(id);
        }
        if (since == null && p.get("activated_days_ago") != null) {
            since = startedAt - ((Number) p.get("activated_days_ago")).longValue() * 86400L;
        }
        Map<String, Object> row = Json.obj("record_id", id, "package_title", p.get("package_title"),
                "tutor_duration", p.get("tutor_duration"), "answer_times", p.get("answer_times"));
        if (since != null) {
            long end = since + valid * 86400L;
            long left = Math.max(0, (end - System.currentTimeMillis() / 1000 + 86399) / 86400);
            row.put("active", 1);
            row.put("valid_days", (int) left);
            row.put("end_time_str", "有效期至" + day.format(new Date(end * 1000)));
            row.put("package_status", left > 0 ? "使用中" : "已过期");
            row.put("active_exp_time", "");
        } else {
            long deadline = startedAt + (7 - ((Number) p.get("bought_days_ago")).longValue()) * 86400L;
            boolean late = System.currentTimeMillis() / 1000 > deadline;
            row.put("active", 0);
            row.put("valid_days", late ? 0 : valid);
            row.put("end_time_str", "");
            row.put("package_status", late ? "已过期" : "激活");
            row.put("active_exp_time", late ? null : day.format(new Date(deadline * 1000)));
        }
        return row;
    }

    static int fen(double yuan) {
        return (int) Math.round(yuan * 100);
    }

    static String yuan(int fen) {
        return fen % 100 == 0 ? String.valueOf(fen / 100) : String.format("%.2f", fen / 100.0);
    }
}
