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
 */
final class PayPaths implements Paths {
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
    private long nextOrder = 1;

    @Override
    public synchronized void reset() {
        orders.clear();
        usedCodes.clear();
        nextOrder = 1;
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

        // [{status}, {remain_balance}] in fen, from the user's cash
        s.any("/pay_interface/get_remain_balance/", req -> {
            User me = req.user();
            if (me == null) return Reply.legacy(AccountPaths.NOT_SIGNED_IN, "用户未登录");
            return Reply.ok(Json.obj("remain_balance", fen(me.cash)));
        });

        // [{status}, {status, msg}]: inner 0 charged (cash raised), 4 no such card, 5 used
        s.post("/pay_interface/use_charge_code/", req -> {
            User me = req.user();
            if (me == null) return Reply.legacy(AccountPaths.NOT_SIGNED_IN, "用户未登录");
            String code = req.param("charge_code_no", "").trim();
            for (Object o : Data.list("charge_codes.json")) {
                Map<String, Object> c = PracticePaths.map(o);
                if (!code.equalsIgnoreCase(String.valueOf(c.get("code")))) continue;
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
                return Reply.ok(Json.obj("status", 0, "msg", "充值成功" + yuan(amount) + "元",
                        "total_fee", amount, "remain_balance", fen(me.cash)));
            }
            return Reply.ok(Json.obj("status", 4, "msg", "充值卡号无效"));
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
                items.add(Json.obj("id", p.get("id") + "-" + me.id, "type", 1, "expire_time", expire,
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

    static int fen(double yuan) {
        return (int) Math.round(yuan * 100);
    }

    static String yuan(int fen) {
        return fen % 100 == 0 ? String.valueOf(fen / 100) : String.format("%.2f", fen / 100.0);
    }
}
