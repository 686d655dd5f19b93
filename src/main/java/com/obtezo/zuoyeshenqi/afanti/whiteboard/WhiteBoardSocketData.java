/*
 * Defines the objects a whiteboard client exchanges with its server, in two families. Drawing
 * payloads (lines, text, images, canvas size, quick replies and operations) carry a type tag and a
 * canvas id. Control messages carry an action name and a fresh message id, and cover connect,
 * reconnect, invite, join, ready, charging, leave, heartbeat and disconnect, each with a matching
 * ACK class that adds a code and message. Several constructors copy the shared static isTcp and
 * CURRENT_VER at the moment of construction, so both must be settled before messages are built. A
 * UDP record carries packet ids for splitting one message over several packets, and a TCP wrapper
 * batches those same records under a single message action.
 */
package com.obtezo.zuoyeshenqi.afanti.whiteboard;

import android.graphics.Point;
import android.graphics.RectF;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import unnamed.IdGenerator;

public class WhiteBoardSocketData {

    // use tcp or udp for skdata.
    public static boolean isTcp = false;

    /**
     * Private and non-final, so it is read only through getCurrentVer here. Connect and reconnect
     * copy it into their version field when constructed, so a message keeps the value it had at
     * that moment.
     */
    private static int CURRENT_VER = 31;

    public static int getCurrentVer() {
        return CURRENT_VER;
    }

    /**
     * Copied as a string into connect, reconnect and invite messages. WBMessageJoinDetail keeps
     * its own int terminal_type instead of reading this field.
     */
    private static String TERMINAL_TYPE = "2";
    /**
     * Works as a bit mask: 3 equals DTP_TCP | DTP_UDP (1 | 2). Connect and reconnect advertise 3
     * when isTcp is false and only DTP_TCP (1) when it is true.
     */
    public final static int SUPPORTED_DTP = 3;  // & for more data protocol
    public final static int DTP_TCP = 1;
    public final static int DTP_UDP = 2;

    /**
     * Compared ignoring case in WBSocketDataConnect and WBSocketDataReady to choose a role. The
     * obtezo agent maps to no role in either of them.
     */
    public static final String USERAGENT_VIPER  = "useragent://viper";
    public static final String USERAGENT_PARENT = "useragent://parents";
    public static final String USERAGENT_OBTEZO = "useragent://obtezo";

    /**
     * Of these role names, only ROLE_STUDENT and ROLE_PARENTS are assigned by code in this class.
     * The others are available to callers, for example as the role passed to WBSocketDataLeave.
     */
    public static final String ROLE_PLANNER = "PLANNER";
    public static final String ROLE_MANAGER = "MANAGER";
    public static final String ROLE_TEACHER = "TEACHER";
    public static final String ROLE_PARENTS = "PARENTS";
    public static final String ROLE_STUDENT = "STUDENT";

    /**
     * WBModelChange stores whatever model string the caller passes and does not check it against
     * these two values.
     */
    public final static String MODE_FREE = "free";
    public final static String MODE_BUSY = "busy";

    /**
     * A non-static inner class, so creating one needs an enclosing WhiteBoardSocketData instance.
     * It holds float coordinates, whereas the android Point used by WBMessageLineDetail holds
     * ints.
     */
    public class PointTemp {
        public float x;
        public float y;
    }

    /**
     * Has the same fields as WBMessageLineDetail, but its points are float PointTemp values. Like
     * PointTemp it is non-static and needs an outer instance.
     */
    public class WBMessageLineDetailTemp {
        public String color;
        public boolean eraser;
        public float width;
        public ArrayList<PointTemp> points;
    }

    /**
     * Each subclass passes its own TYPE_NAME as type. The one-argument constructor puts the
     * payload on canvas 1, and only image and line messages choose their own canvas id.
     */
    public abstract static class WBMessageBase {
        protected WBMessageBase(String type) {
            this(type, 1);
        }

        protected WBMessageBase(String type, int canvas_id) { this.type = type; this.canvas_id = canvas_id; }

        /**
         * Package-private with no getters, so only code in this package can read the type and
         * canvas id directly.
         */
        String type;
        int canvas_id;
    }

    /**
     * Plain width and height holder. WBMessageSize sends it, and WBMessageRect derives a default
     * image area from it.
     */
    public static class WBMessageCanvasSize {
        public float width;
        public float height;
        public WBMessageCanvasSize(float w, float h) { width = w; height = h; }
    }

    /**
     * Stores a rectangle as an origin plus width and height, while android RectF stores left, top,
     * right and bottom. The RectF constructor converts between the two: RectF(10, 20, 110, 70)
     * becomes x=10, y=20, w=100, h=50.
     */
    public static class WBMessageRect implements java.io.Serializable {
        public WBMessageRect() { this(0, 0, 0, 0); }
        public WBMessageRect(float width, float height) { this(0, 0, width, height); }
        public WBMessageRect(RectF r) { this(r.left, r.top, r.right - r.left, r.bottom - r.top); }
        public WBMessageRect(float x, float y, float w, float h) {this.x = x; this.y = y; this.w = w; this.h = h; }
        /**
         * The width is scaled by 0.618 and the height is kept, with the origin at 0,0. A 1000x800
         * canvas gives rect(0, 0, 618, 800). The cast is needed because multiplying by a double
         * literal yields a double.
         */
        public WBMessageRect(WBMessageCanvasSize size) { this(0, 0, (float)(size.width * 0.618), size.height);}

        public float x;
        public float y;
        public float w;
        public float h;

        /**
         * Reverses the RectF constructor by adding w and h back to the origin, so x=10, w=100
         * gives right=110.
         */
        public RectF toRect() { return new RectF(this.x, this.y, this.x + this.w, this.y + this.h); }

        @Override
        public String toString() { return "rect[x,y,w,h](" + this.x + ", " + this.y + ", " + this.w + ", " + this.h + ")"; }

    }

    /**
     * Sent with type "txt" on canvas 1. The detail converts the caller's RectF into a
     * WBMessageRect at construction.
     */
    public static class WBMessageText extends WBMessageBase {
        private final static String TYPE_NAME = "txt";
        public WBMessageText(String txt_id, String color, float fontsize, String text, RectF rect) {
            super(TYPE_NAME);
            this.txt = new WBMessageTextDetail(txt_id, color, fontsize, text, rect);
        }

        WBMessageTextDetail txt;
    }

    /**
     * Holds the text payload, including its font size, color and id, with the placement kept as a
     * WBMessageRect.
     */
    public static class WBMessageTextDetail implements java.io.Serializable {
        public WBMessageTextDetail(String txt_id, String color, float fontsize, String text, RectF rect) {
            this.txt_id = txt_id;
            this.color = color;
            this.fontsize = fontsize;
            this.text = text;
            // WBMessageRect reads the fields of rect, so passing a null rect throws a
            // NullPointerException here.
            this.rect = new WBMessageRect(rect);
        }

        public float fontsize;
        public String color;
        public String txt_id;
        public String text;
        public WBMessageRect rect;
    }

    /**
     * Sent with type "quick_reply" on canvas 1. Its only content is the text placed in the detail
     * object.
     */
    public static class WBMessageQuickReply extends WBMessageBase {
        private final static String TYPE_NAME = "quick_reply";
        public WBMessageQuickReply(String text) {
            super(TYPE_NAME);
            this.quick_reply = new WBMessageQuickReplyDetail(text);
        }

        WBMessageQuickReplyDetail quick_reply;
    }

    public static class WBMessageQuickReplyDetail implements java.io.Serializable {
        public WBMessageQuickReplyDetail(String text) {
            this.text = text;
        }

        public String text;
    }

    /**
     * Sent with type "join_info" on canvas 1. The tutor record id is an int here, whereas the
     * control messages carry it as a String.
     */
    public static class WBMessageJoin extends WBMessageBase {
        private final static String TYPE_NAME = "join_info";

        public WBMessageJoin(int tutor_record_id, String image_url) {
            super(TYPE_NAME);
            this.join_info = new WBMessageJoinDetail(tutor_record_id, image_url);
        }

        WBMessageJoinDetail join_info;
    }

    /**
     * Both constructors leave image_url non-null. The one-argument form passes an empty string,
     * and a null argument to the two-argument form is replaced by an empty string.
     */
    public static class WBMessageJoinDetail {
        public WBMessageJoinDetail(int tutor_record_id) { this(tutor_record_id, ""); }

        public WBMessageJoinDetail(int tutor_record_id, String image_url) {
            this.tutor_record_id = tutor_record_id;
            if (image_url != null)
                this.image_url = image_url;
            else
                this.image_url = "";
        }

        public int tutor_record_id;
        public String image_url;
        public int terminal_type = 2; // 2 is android
    }

    /**
     * Carries a bare int operation code on canvas 1. This class defines no constants for its
     * values.
     */
    public static class WBMessageOperation extends WBMessageBase {
        private final static String TYPE_NAME = "operation";

        public WBMessageOperation(int operation) {
            super(TYPE_NAME);
            this.operation = operation;
        }

        public int operation;
    }

    
    /**
     * One of only two payloads with an explicit canvas id. The image area is derived from the
     * canvas size, and rotation starts at 0.
     */
    public static class WBMessageImage extends WBMessageBase {
        private final static String TYPE_NAME = "image";

        public WBMessageImage(int canvas_id, String image_id, String url, WBMessageCanvasSize size) {
            super(TYPE_NAME, canvas_id);
            this.image = new WBMessageImageDetail(image_id, url, size);
        }

        WBMessageImageDetail image;
    }

    /**
     * url, image_id, rect and rotation describe one image. The rect is stored by reference rather
     * than copied.
     */
    public static class WBMessageImageDetail implements java.io.Serializable {
        public WBMessageImageDetail(String image_id, String url, WBMessageRect rect, float rotation) {
            this.url = url;
            this.rect = rect;
            this.image_id = image_id;
            this.rotation = rotation;
        }

        public WBMessageImageDetail(String image_id, String url, RectF r, float rotation) {
        }

        /**
         * Delegates to the four-argument form with a rect derived from the size and no rotation. A
         * 1000x800 canvas gives rect(0, 0, 618, 800) with rotation 0.
         */
        public WBMessageImageDetail(String image_id, String url, WBMessageCanvasSize size) {
            this(image_id, url, new WBMessageRect(size), 0);
        }

        public String url;
        public String image_id;
        public WBMessageRect rect;
        public float rotation;
    }


    /**
     * Holds the caller's WBMessageLineDetail by reference, so later changes to that detail show up
     * in this message before it is serialized.
     */
    public static class WBMessageLine extends WBMessageBase {
        private final static String TYPE_NAME = "line";

        public WBMessageLine(int canvas_id, WBMessageLineDetail line) {
            super(TYPE_NAME, canvas_id);
            this.line = line;
        }

        WBMessageLineDetail line;
    }

    /**
     * Its points are android Point values, so coordinates are ints. The eraser flag marks the
     * stroke as an erase rather than a colored line.
     */
    public static class WBMessageLineDetail implements java.io.Serializable {
        public float width;
        public boolean eraser;
        public String color;
        public ArrayList<Point> points;

        /**
         * Leaves every field at its default value: points null, color null, eraser false and width
         * 0.
         */
        public WBMessageLineDetail() {}

        /**
         * Stores the given list itself rather than a copy, and always starts with eraser false.
         * setEraser is the way to change that afterwards.
         */
        public WBMessageLineDetail(ArrayList<Point> list, String color, float width) {
            this.eraser = false;
            this.color = color;
            this.width = width;
            this.points = list;
        }

        public void setEraser(boolean eraser) {
            this.eraser = eraser;
        }

        /**
         * Replaces the contents of the existing list in place rather than swapping the reference.
         * Anything else holding that list object sees the new points.
         */
        public void setPoints(ArrayList<Point> list) {
            this.points.clear();
            this.points.addAll(list);
        }

    }

    /**
     * Reports the canvas dimensions as type "size" on canvas 1.
     */
    public static class WBMessageSize extends WBMessageBase {

        private final static String TYPE_NAME = "size";

        public WBMessageSize(WBMessageCanvasSize size) {
            super(TYPE_NAME);
            this.canvas = size;
        }

        WBMessageCanvasSize canvas;

    }




    /// socket data.
    public static class Role {
        /**
         * Pairs a user id with one of the role strings. The ready ACK returns these in its roles
         * list.
         */
        public Role(String user_id, String role) { this.user_id = user_id; this.role = role; }
        public String role;
        public String user_id;

        /**
         * Equality looks only at user_id, so two entries for the same user with different roles
         * count as equal. This is how List.contains and List.remove on roles match them. A null
         * user_id on the receiver throws here.
         */
        @Override
        public boolean equals(Object o) {
            return o instanceof Role ? user_id.equals(((Role) o).user_id) : false;
        }
    }

    /**
     * Root of all control messages. action names the message kind, and message_id tells one sent
     * message apart from another.
     */
    public abstract static class WBSocketDataBase {
        public String action;
        public String message_id;

        public WBSocketDataBase(String action) {
            this.action = action;
            // Each construction draws a new id from IdGenerator. Two messages with identical
            // content still differ in message_id, including ACK objects created through these
            // constructors.
            this.message_id = IdGenerator.nextIdString();
        }
    }

    /**
     * code and message stay at 0 and null until something assigns them, because the constructor
     * sets only the action.
     */
    public abstract static class WBSocketDataACKBase extends WBSocketDataBase {
        public int code;
        public String message;

        public WBSocketDataACKBase(String action) {
            super(action);
        }
    }

    /**
     * The first control message of a session. It identifies the user, session, time span,
     * terminal, protocol version, supported data protocols and agent.
     */
    public static class WBSocketDataConnect extends WBSocketDataBase {
        public final static String ACTION_NAME = "connect";
        String user_id;
        String session_id;
        String time_span;
        String terminal_type;  // 0: pc 1: movie 2: android 3: iphone 4: ipad
        int version;
        int support_data_protocol;
        String user_agent; // 请求方的表示
        String role;

        public WBSocketDataConnect(String user_id, String session_id, String time_span, String from_user_agent) {
            super(ACTION_NAME);
            this.user_id = user_id;
            this.session_id = session_id;
            this.time_span = time_span;
            this.terminal_type = TERMINAL_TYPE;
            this.version = CURRENT_VER;
            // With isTcp true this sends 1. Otherwise it sends 3, advertising both TCP and UDP.
            this.support_data_protocol = isTcp ? DTP_TCP : SUPPORTED_DTP;
            this.user_agent = from_user_agent;
            // role is set only for the viper and parents agents, compared ignoring case. Any other
            // agent, including USERAGENT_OBTEZO or null, leaves role null.
            if (USERAGENT_VIPER.equalsIgnoreCase(from_user_agent)) {
                this.role = ROLE_STUDENT;
            } else if (USERAGENT_PARENT.equalsIgnoreCase(from_user_agent)){
                this.role = ROLE_PARENTS;
            }
        }
    }

    /**
     * token and re_connect_max_duration arrive from the server. WBSocketDataConnectACK is the only
     * class here with a received token field.
     */
    public static class WBSocketDataConnectACK extends WBSocketDataACKBase {
        public final static String ACTION_NAME = "connect_ack";
        public String token;
        public int re_connect_max_duration;

        public WBSocketDataConnectACK() {
            super(ACTION_NAME);
        }
    }

    /**
     * Resends the identity fields of connect plus a token. Unlike connect, it carries no user
     * agent and no role.
     */
    public static class WBSocketDataReConnect extends WBSocketDataBase {
        public final static String ACTION_NAME = "re_connect";
        String user_id;
        String session_id;
        String time_span;
        String token;
        String terminal_type;  // 0: pc 1: movie 2: android 3: iphone 4: ipad.
        int version;
        int support_data_protocol ;

        /**
         * version and support_data_protocol are taken from the static state at this call, using
         * the same rule as connect.
         */
        public WBSocketDataReConnect(String user_id, String session_id, String time_span, String token) {
            super(ACTION_NAME);
            this.user_id = user_id;
            this.session_id = session_id;
            this.time_span = time_span;
            this.token = token;
            this.terminal_type = TERMINAL_TYPE;
            this.version = CURRENT_VER;
            this.support_data_protocol = isTcp ? DTP_TCP : SUPPORTED_DTP;
        }
    }

    public static class WBSocketDataReConnectACK extends WBSocketDataACKBase {
        public final static String ACTION_NAME = "re_connect_ack";

        public WBSocketDataReConnectACK() {
            super(ACTION_NAME);
        }
    }

    /**
     * invite_data_protocol is 1 under TCP and 2 otherwise, never the combined value 3 that connect
     * advertises.
     */
    public static class WBSocketDataInvite extends WBSocketDataBase {
        public final static String ACTION_NAME = "invite";

        String from_user_id;
        String to_user_id;
        String tutor_record_id;
        String image_url;
        String terminal_type;  // 0: pc 1: movie 2: android 3: iphone 4: ipad.
        int invite_data_protocol; // 数据以哪种协议发送

        public WBSocketDataInvite(String from_user_id, String to_user_id, String tutor_record_id, String image_url) {
            super(ACTION_NAME);
            this.from_user_id = from_user_id;
            this.to_user_id = to_user_id;
            this.tutor_record_id = tutor_record_id;
            this.image_url = image_url;
            this.terminal_type = TERMINAL_TYPE;
            this.invite_data_protocol = isTcp ? DTP_TCP : DTP_UDP;
        }
    }

    /**
     * Returns the session, the rejoin window and the UDP endpoint (host, port, token) for the
     * invited session.
     */
    public static class WBSocketDataInviteACK extends WBSocketDataACKBase {
        public final static String ACTION_NAME = "invite_ack";
        public String session;
        public int re_join_max_duration;
        public String udp_token;
        public int udp_port;
        public String udp_host;
        public int answer_data_protocol; // 返回数据以哪种协议发送

        public WBSocketDataInviteACK() {
            super(ACTION_NAME);
        }
    }

    /**
     * Has no constructor arguments. The package-private user ids stay null unless set from this
     * package.
     */
    public static class WBSocketDataAccept extends WBSocketDataBase {
        public final static String ACTION_NAME = "accept";
        String from_user_id;
        String to_user_id;

        public WBSocketDataAccept() {
            super(ACTION_NAME);
        }
    }

    /**
     * Keeps its own code and message fields because it extends WBSocketDataBase rather than the
     * ACK base.
     */
    public static class WBSocketDataReject extends WBSocketDataBase {
        public final static String ACTION_NAME = "reject";
        public int code;
        public String message;

        public WBSocketDataReject() {
            super(ACTION_NAME);
        }
    }

    public static class WBSocketDataJoin extends WBSocketDataBase {

        public final static String ACTION_NAME = "join";
        public String tutor_record_id;
        public String from_user_id;
        public String from_user_agent;

        /**
         * Stores the three arguments as given, with no role lookup, unlike ready and connect.
         */
        public WBSocketDataJoin(String from_user_id, String tutor_record_id, String from_user_agent) {
            super(ACTION_NAME);

            this.tutor_record_id = tutor_record_id;
            this.from_user_id = from_user_id;
            this.from_user_agent = from_user_agent;
        }
    }

    /**
     * Returns the mode, begin and current times, the UDP endpoint and the canvas dimensions for
     * the joined session.
     */
    public static class WBSocketDataJoinACK extends WBSocketDataACKBase {

        public final static String ACTION_NAME = "join_ack";
        public String model;   // free or busy.
        public long begin_time;
        public long current_time;
        public String udp_token;
        public int udp_port;
        public String udp_host;
        public float canvas_width;
        public float canvas_height;

        public WBSocketDataJoinACK() {
            super(ACTION_NAME);
        }
    }

    public static class WBSocketDataRejoin extends WBSocketDataBase {
        public final static String ACTION_NAME = "re_join";

        String from_user_id;
        String to_user_id;
        String tutor_record_id;
        String session;
        int invite_data_protocol;

        /**
         * invite_data_protocol is fixed at DTP_UDP (2) whatever isTcp holds, unlike invite, which
         * switches to 1 under TCP.
         */
        public WBSocketDataRejoin(String from_user_id, String to_user_id, String tutor_record_id, String session) {
            super(ACTION_NAME);
            this.from_user_id = from_user_id;
            this.to_user_id = to_user_id;
            this.tutor_record_id = tutor_record_id;
            this.session = session;
            this.invite_data_protocol = DTP_UDP;
        }
    }

    /**
     * Its tutor_record_id is package-private, so it is readable only within this package.
     */
    public static class WBSocketDataRejoinACK extends WBSocketDataACKBase {
        public final static String ACTION_NAME = "re_join_ack";

        public WBSocketDataRejoinACK() {
            super(ACTION_NAME);

        }

        String tutor_record_id;
    }

    public static class WBSocketDataReady extends WBSocketDataBase {
        public final static String ACTION_NAME = "ready";
        public String role;  // 被邀请方的角色
        public String from_user_agent;
        public String from_user_id;
        public int is_real_connect;

        /**
         * Derives role with the same case-insensitive rule as connect, so any agent other than
         * viper or parents leaves role null.
         */
        public WBSocketDataReady(String from_user_agent, String from_user_id, int is_real_connect/*是否连接成功*/) {
            super(ACTION_NAME);

            this.from_user_agent = from_user_agent;
            this.from_user_id = from_user_id;
            this.is_real_connect = is_real_connect;
            if (USERAGENT_VIPER.equalsIgnoreCase(from_user_agent)) {
                this.role = ROLE_STUDENT;
            } else if (USERAGENT_PARENT.equalsIgnoreCase(from_user_agent)) {
                this.role = ROLE_PARENTS;
            }
        }
    }

    /**
     * Lists the users in the session. Their Role entries compare by user id only.
     */
    public static class WBSocketDataReadyACK extends WBSocketDataACKBase {

        public final static String ACTION_NAME = "ready_ack";

        public WBSocketDataReadyACK() {
            super(ACTION_NAME);
        }

        public ArrayList<String> user_id_list;
        public List<Role> roles;

    }

    /**
     * code and message hold the request result. state and charged_seconds are plain fields that
     * nothing in this class sets.
     */
    public static class WBSocketDataReJoinAccept extends WBSocketDataBase {
        public final static String ACTION_NAME = "re_join_accept";
        String from_user_id;
        String to_user_id;
        String tutor_record_id;

        public int code;   // re_join_accept request result: 1 reject 2: watting for payment  3: ok.  // 就是这个邀请是否可用.
        public String message;
        public int state; // 该字段传值没有意义
        public String charged_seconds;

        public WBSocketDataReJoinAccept() {
            super(ACTION_NAME);
        }
    }

    /**
     * left_seconds and charged_seconds are Strings, so callers must parse them before doing any
     * arithmetic.
     */
    public static class WBSocketDataCharging extends WBSocketDataBase {
        public final static String ACTION_NAME = "charging";
        String from_user_id;
        String to_user_id;
        public String left_seconds;
        public String charged_seconds;

        public WBSocketDataCharging() {
            super(ACTION_NAME);
        }
    }

    /**
     * Has the same shape as charging, sent under its own action name.
     */
    public static class WBSocketDataChargingPause extends WBSocketDataBase {
        public final static String ACTION_NAME = "charging_pause";
        String from_user_id;
        String to_user_id;
        public String left_seconds;
        public String charged_seconds;

        public WBSocketDataChargingPause() {
            super(ACTION_NAME);
        }
    }

    public static class WBSocketDataLeave extends WBSocketDataBase {
        public final static String ACTION_NAME = "leave";
        public String from_user_id;
        public String from_user_agent;
        public String role;

        int code;
        String message;
        /**
         * The role is taken from the caller rather than derived from the agent as in connect and
         * ready. code and message are package-private.
         */
        public WBSocketDataLeave(String from_user_id, int code, String message, String from_user_agent, String role) {
            super(ACTION_NAME);
            this.code = code;
            this.message = message;
            this.from_user_id = from_user_id;
            this.from_user_agent = from_user_agent;
            this.role = role;
        }
    }

    /**
     * Adds nothing to the ACK base beyond its action name.
     */
    public static class WBSocketDataLeaveACK extends WBSocketDataACKBase {
        public final static String ACTION_NAME = "leave_ack";

        public WBSocketDataLeaveACK() {
            super(ACTION_NAME);

        }
    }

    public static class WBSocketDataHeartBeat extends WBSocketDataBase {
        public final static String ACTION_NAME = "heartbeat";

        /**
         * Carries only the action and a fresh message id.
         */
        public WBSocketDataHeartBeat() {
            super(ACTION_NAME);
        }
    }

    public static class WBSocketDataDisconnect extends WBSocketDataBase {
        public final static String ACTION_NAME = "disconnect";

        /**
         * code and message are filled after construction, because the constructor sets only the
         * action.
         */
        public WBSocketDataDisconnect() {
            super(ACTION_NAME);

        }

        public int code;
        public String message;
    }

    /**
     * Shares the action name "message" with WBSocketDataTCPMessage, so the action alone does not
     * tell the two apart.
     */
    public static class WBSocketDataMessage extends WBSocketDataBase {
        public final static String ACTION_NAME = "message";
        public String sender_id;
        public String message;

        public WBSocketDataMessage(String from_id, String message) {
            super(ACTION_NAME);

            this.sender_id = from_id;
            this.message = message;
        }
    }

    public static class WBSocketDataNotify extends WBSocketDataBase {
        public final static String ACTION_NAME = "notify";

        /**
         * Every field starts unset. to_user_id is package-private while the others are public.
         */
        public WBSocketDataNotify() {
            super(ACTION_NAME);

        }

        public String message;
        public String role;  // 操作者的角色. // 在邀请时，此字段为空.
        public int code;
        String to_user_id;
    }


    // 状态处理需要的action
    public static class WBClassBeginNotify extends WBSocketDataBase {
        public final static String ACTION_NAME = "class_begin";

        /**
         * Its three fields are package-private, whereas WBClassOverNotify exposes the same fields
         * publicly.
         */
        public WBClassBeginNotify() {
            super(ACTION_NAME);
        }

        String user_agent;
        String user_id;
        String tutor_record_id;
    }

    public static class WBClassOverNotify extends WBSocketDataBase {
        public final static String ACTION_NAME = "class_over";

        /**
         * user_agent, user_id and tutor_record_id are public and start null.
         */
        public WBClassOverNotify() {
            super(ACTION_NAME);
        }

        public String user_agent;
        public String user_id;
        public String tutor_record_id;

    }

    public static class WBModelChange extends WBSocketDataBase {
        public final static String ACTION_NAME = "model_change";
        public String from_user_agent;
        public String model;

        /**
         * Both values are stored as given. model is not checked against MODE_FREE or MODE_BUSY.
         */
        public WBModelChange(String from_user_agent, String model) {
            super(ACTION_NAME);
            this.from_user_agent = from_user_agent;
            this.model = model;
        }
    }










    /*************** UDP  ************/
    public static class WBSocketDataUdpMessage {
        /**
         * Private and read only through getSenderId, which substitutes "0" when the id is null or
         * empty.
         */
        private String sender_id;
        /**
         * Single-packet form: begin_id and end_id both equal packet_id, so the difference is 0.
         * Packet 7 therefore gives begin=end=7, not split, count 1.
         */
        public WBSocketDataUdpMessage(String sender_id, String message, int packet_id)
        {
            this.sender_id = sender_id;
            this.message = message;
            this.packet_id = packet_id;
            begin_id = packet_id;
            end_id = packet_id;
        }

        /**
         * Batched form: begin_id and end_id are the first and last packet ids of the batch, both
         * inclusive.
         */
        public WBSocketDataUdpMessage(String sender_id, String message, int packet_id, int begin_id, int end_id) {
            this.sender_id = sender_id;
            this.message = message;
            this.packet_id = packet_id;
            this.begin_id = begin_id;
            this.end_id = end_id;
        }

        /**
         * Returns true when either bound is 0. Otherwise packet_id must lie within begin..end
         * inclusive: with begin 5 and end 8, packet 6 passes and packet 9 fails.
         */
        public boolean checkMessage() {
            if (begin_id == 0 || end_id == 0 ) return true;  // 兼容非完整协议
            return (packet_id >= begin_id && (packet_id) <= end_id);
        }

        /**
         * Split only when both bounds are non-negative and end exceeds begin. Begin 5 and end 8 is
         * split, begin=end=7 is not, and a negative bound is never split.
         */
        public boolean isSplitPackage() {return (begin_id >= 0 && end_id >= 0) && (end_id - begin_id > 0);}
        /**
         * Counts inclusively: begin 5 and end 8 give 8 - 5 + 1 = 4 packets. Any non-split record
         * counts as 1.
         */
        public int getPackageCount() { return isSplitPackage() ? (end_id - begin_id + 1) : 1; }
        /**
         * Returns begin_id for a split record and packet_id otherwise. Single-packet records
         * report their own id.
         */
        public int getBeginId() { return isSplitPackage() ? begin_id : packet_id; }
        public String getSenderId() {return TextUtils.isEmpty(sender_id) ? "0" : sender_id;}

        public String message;
        public int packet_id;
        public int begin_id;
        public int end_id;
    }

    /**
     * Sends UDP records over the control channel. The list is created empty in the constructor, so
     * the first addDataMessage call finds it ready.
     */
    public static class WBSocketDataTCPMessage extends WBSocketDataBase {
        public final static String ACTION_NAME = "message";

        public ArrayList<WBSocketDataUdpMessage> message;

        public WBSocketDataTCPMessage() {
            super(ACTION_NAME);
            message = new ArrayList<>();
        }
        /**
         * Appends in call order, with no sorting by packet id and no check for duplicates.
         */
        public void addDataMessage(WBSocketDataUdpMessage msg) {
            message.add(msg);
        }
    }
}
