/*
 * Defines the message types that a whiteboard client and server exchange, with a little logic for
 * reading packets. Socket control messages extend WBSocketDataBase. Each one gets an action string
 * and a fresh message_id when it is built, and reply types add code and message through
 * WBSocketDataACKBase. Drawing payloads (lines, images, text, quick replies, canvas size, join
 * info) extend WBMessageBase, which carries a type string and a canvas id. The static isTcp flag
 * and the private terminal and version values are read when connect, re-connect and invite
 * messages are built, so changing them affects only objects built afterwards.
 */
package com.obtezo.zuoyeshenqi.afanti.whiteboard.framework.core.protocol;

import android.graphics.Point;
import android.graphics.RectF;
import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import unnamed.IdGenerator;

public class WBProtocolData {

    public static final String USERAGENT_OBTEZO = "useragent://obtezo";
    public static final String USERAGENT_PARENT = "useragent://parents";
    public static final String USERAGENT_VIPER = "useragent://viper";

    public static final String ROLE_TEACHER = "TEACHER";
    public static final String ROLE_STUDENT = "STUDENT";
    public static final String ROLE_MANAGER = "MANAGER";
    public static final String ROLE_PLANNER = "PLANNER";
    public static final String ROLE_PARENTS = "PARENTS";

    /**
     * Global and mutable. It is read only inside constructors, so it must be set before the
     * connect, re-connect or invite messages it should affect are built.
     */
    public static boolean isTcp = false;

    /**
     * This is the only read access to CURRENT_VER, which has no setter here. It returns the same
     * value that connect and re-connect messages copy into their version field.
     */
    public static int getCurrentVer() {
        return CURRENT_VER;
    }

    public static final int DTP_TCP = 1;
    public static final int DTP_UDP = 2;
    public static final int SUPPORTED_DTP = 3;

    /**
     * This is a string, while WBMessageJoinDetail hard-codes the int 2 for its own terminal_type.
     * The two are independent and must be kept in step by hand.
     */
    private static String TERMINAL_TYPE = "2";
    private static int CURRENT_VER = 31;

    public static final String MODE_FREE = "free";
    public static final String MODE_BUSY = "busy";

    // 纪录role
    public static class Role {
        /**
         * Stores both values as given, with no null checks. The user_id set here is what equals
         * compares.
         */
        public Role(String user_id, String role) {
            this.user_id = user_id;
            this.role = role;
        }

        public String user_id;
        public String role;

        /**
         * Only user_id decides equality and role is ignored. So List.contains or indexOf over
         * ReadyACK roles finds an entry by user id alone. The receiver's user_id must be non-null
         * for this call to return.
         */
        @Override
        public boolean equals(Object rhs) {
            if (rhs instanceof Role) {
                return user_id.equals(((Role) rhs).user_id);
            }

            return false;
        }
    }

    /**
     * Every socket message starts here. The action names the message kind, and each subclass
     * passes it as a literal that matches its own ACTION_NAME.
     */
    public static abstract class WBSocketDataBase {
        public String message_id;
        public String action;

        public WBSocketDataBase(String action) {
            this.action = action;
            // Runs once per construction, so every new instance, including replies built locally,
            // takes a new value from IdGenerator.
            this.message_id = IdGenerator.nextIdString();
        }
    }

    ////////////////////////////////////////////// socket通用对象////////////////////////////////////////////////////////
    public static abstract class WBSocketDataACKBase extends WBSocketDataBase {
        /**
         * Status fields shared by reply types, which are left at 0 and null by the constructor and
         * filled by whoever builds or parses the reply.
         */
        public int code;
        public String message;

        public WBSocketDataACKBase(String action) {
            super(action);
        }
    }

    /////////////////////////////////////////////CONNECT////////////////////////////////////////////////////
    public static class WBSocketDataConnect extends WBSocketDataBase {
        /**
         * The constructor passes the literal "connect" rather than this constant, so renaming one
         * requires renaming the other.
         */
        public static final String ACTION_NAME = "connect";

        String user_id;
        String role;
        String session_id;
        String time_span;
        String terminal_type;
        int version;
        int support_data_protocol;
        String user_agent;


        public WBSocketDataConnect(String user_id, String session_id, String time_span, String user_agent) {
            super("connect");
            this.user_id = user_id;
            this.session_id = session_id;
            this.time_span = time_span;
            this.terminal_type = TERMINAL_TYPE;
            this.version = CURRENT_VER;
            // With isTcp false this advertises SUPPORTED_DTP, not DTP_UDP. With isTcp true it
            // advertises DTP_TCP only.
            this.support_data_protocol = isTcp ? DTP_TCP : SUPPORTED_DTP;
            this.user_agent = user_agent;
            // The role is set only for the viper and parent user agents, compared without regard
            // to case. For any other agent, including obtezo, role stays null.
            if (USERAGENT_VIPER.equalsIgnoreCase(user_agent)) {
                role = ROLE_STUDENT;
            } else if (USERAGENT_PARENT.equalsIgnoreCase(user_agent)) {
                role = ROLE_PARENTS;
            }

        }
    }

    public static class WBSocketDataConnectACK extends WBSocketDataACKBase {

        public static final String ACTION_NAME = "connect_ack";

        public WBSocketDataConnectACK() {
            super("connect_ack");
        }

        public String token;
        public int re_connect_max_duration;
    }

    ///////////////////////////////////////// RE-CONNECT /////////////////////////////////////////////////////
    public static class WBSocketDataReConnect extends WBSocketDataBase {
        public static final String ACTION_NAME = "re_connect";

        String user_id;
        String session_id;
        String time_span;
        String token;
        String terminal_type;
        int version;
        int support_data_protocol;

        /**
         * Mirrors the connect message but carries the token in place of a user agent and role.
         * Terminal type, version and protocol are filled the same way from the static values.
         */
        public WBSocketDataReConnect(String user_id, String session_id, String time_span, String token) {
            super("re_connect");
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
        public static final String ACTION_NAME = "re_connect_ack";

        public WBSocketDataReConnectACK() {
            super("re_connect_ack");
        }
    }

    /////////////////////////////////////////////////////INVITE/////////////////////////////////////////////////
    public static class WBSocketDataInvite extends WBSocketDataBase {
        public static final String ACTION_NAME = "invite";

        String from_user_id;
        String to_user_id;
        String tutor_record_id;
        String terminal_type;
        int invite_data_protocol;
        String image_url;

        /**
         * Unlike connect, this picks between DTP_TCP and DTP_UDP only, never SUPPORTED_DTP.
         */
        public WBSocketDataInvite(String from_user_id, String to_user_id, String tutor_record_id, String image_url) {
            super("invite");
            this.from_user_id = from_user_id;
            this.to_user_id = to_user_id;
            this.tutor_record_id = tutor_record_id;
            this.image_url = image_url;
            this.terminal_type = TERMINAL_TYPE;
            this.invite_data_protocol = isTcp ? DTP_TCP : DTP_UDP;
        }
    }

    public static class WBSocketDataInviteACK extends WBSocketDataACKBase {
        public static final String ACTION_NAME = "invite_ack";

        public WBSocketDataInviteACK() {
            super("invite_ack");
        }

        /**
         * Filled by whoever builds or parses the reply. The UDP host, port and token that follow
         * describe the endpoint to use after an invite is answered.
         */
        public int answer_data_protocol;
        public String udp_host;
        public int udp_port;
        public String udp_token;
        public String session;
        public int re_join_max_duration;    // 掉线后的超时时间
    }

    /////////////////////////////////////////ACCEPT////////////////////////////////////////////////////////
    public static class WBSocketDataAccept extends WBSocketDataBase {
        public static final String ACTION_NAME = "accept";

        String from_user_id;
        String to_user_id;

        /**
         * from_user_id and to_user_id are package-private and have no setter, so they stay null
         * unless code in this package assigns them.
         */
        public WBSocketDataAccept() {
            super("accept");
        }
    }

    ////////////////////////////////////////////////////////////////////////// reject  ////////////////////////////////////////////////////////
    public static class WBSocketDataReject extends WBSocketDataBase {
        public static final String ACTION_NAME = "reject";

        public WBSocketDataReject() {
            super("reject");
        }

        /**
         * This class does not extend WBSocketDataACKBase, so it declares its own code and message
         * fields with the same names.
         */
        public int code;
        public String message;
    }

    ////////////////////////////////////////// JOIN ///////////////////////////////////////////////////
    public static class WBSocketDataJoin extends WBSocketDataBase {
        public static final String ACTION_NAME = "join";

        /**
         * Stores the three arguments as given. No role is derived here, unlike ready and connect.
         */
        public WBSocketDataJoin(String from_user_id, String tutor_record_id, String from_user_agent) {
            super("join");
            this.tutor_record_id = tutor_record_id;
            this.from_user_id = from_user_id;
            this.from_user_agent = from_user_agent;
        }

        public String from_user_id;
        public String tutor_record_id;
        public String from_user_agent;
    }

    public static class WBSocketDataJoinACK extends WBSocketDataACKBase {
        public static final String ACTION_NAME = "join_ack";

        public WBSocketDataJoinACK() {
            super("join_ack");
        }

        public String model;    // 房间模式
        public String udp_host;
        public int udp_port;
        public String udp_token;
        public long begin_time; // 房间开始时间戳
        public long current_time;   //房间现在的时间戳
        public float canvas_width;
        public float canvas_height;
    }

    /////////////////////////////////////////RE_JOIN /////////////////////////////////////////////////////
    public static class WBSocketDataRejoin extends WBSocketDataBase {
        public static final String ACTION_NAME = "re_join";

        String from_user_id;
        String to_user_id;
        String tutor_record_id;
        String session;
        int invite_data_protocol;

        public WBSocketDataRejoin(String from_user_id, String to_user_id, String tutor_record_id, String session) {
            super("re_join");
            this.from_user_id = from_user_id;
            this.to_user_id = to_user_id;
            this.tutor_record_id = tutor_record_id;
            this.session = session;
            // Fixed to DTP_UDP whatever isTcp holds, unlike invite, which honours the flag.
            this.invite_data_protocol = DTP_UDP;
        }
    }

    public static class WBSocketDataRejoinACK extends WBSocketDataACKBase {
        public static final String ACTION_NAME = "re_join_ack";

        public WBSocketDataRejoinACK() {
            super("re_join_ack");
        }

        /**
         * Package-private with no setter, so code outside this package cannot read it directly.
         */
        String tutor_record_id;
    }

    ////////////////////////////////////////RE_JOIN_ACCEPT////////////////////////////////////////////////////////
    public static class WBSocketDataReJoinAccept extends WBSocketDataBase {
        public static final String ACTION_NAME = "re_join_accept";

        public WBSocketDataReJoinAccept() {
            super("re_join_accept");
        }

        String from_user_id;
        String to_user_id;
        String tutor_record_id;
        public String message;
        /**
         * Held as a string rather than a number. Callers must parse it before doing any
         * arithmetic.
         */
        public String charged_seconds;// 当前计费总秒数
        public int state;
        public int code;

    }


    /////////////////////////////////////////READY /////////////////////////////////////////////////////////////
    public static class WBSocketDataReady extends WBSocketDataBase {
        public static final String ACTION_NAME = "ready";

        public WBSocketDataReady(String from_user_agent, String from_user_id, int is_real_connect) {
            super("ready");
            this.from_user_agent = from_user_agent;
            this.from_user_id = from_user_id;
            this.is_real_connect = is_real_connect;

            // Same case-insensitive mapping as connect. For any other agent, role stays null
            // unless a caller assigns the public field.
            if (USERAGENT_VIPER.equalsIgnoreCase(from_user_agent)) {
                role = ROLE_STUDENT;
            } else if (USERAGENT_PARENT.equalsIgnoreCase(from_user_agent)) {
                role = ROLE_PARENTS;
            }
        }


        public String from_user_id;

        public String role;

        /** viper的User-Agent是viper，家长端=>parents */
        public String from_user_agent;

        /** 1：新创建的连接，0：重连 */
        public int is_real_connect;
    }


    public static class WBSocketDataReadyACK extends WBSocketDataACKBase {
        public static final String ACTION_NAME = "ready_ack";

        public WBSocketDataReadyACK() {
            super("ready_ack");
        }

        /**
         * Entries compare by user_id only through Role.equals, so duplicates by user id are
         * detected regardless of role.
         */
        public List<Role> roles;
        public ArrayList<String> user_id_list; //教室里面所有的端
    }

    ////////////////////////////////////////////////////////////// CHARGING ////////////////////////////////////////////////////////
    public static class WBSocketDataCharging extends WBSocketDataBase {
        public static final String ACTION_NAME = "charging";

        public WBSocketDataCharging() {
            super("charging");
        }

        String from_user_id;
        String to_user_id;

        public String left_seconds;   // 账户剩余秒数
        public String charged_seconds;    // 已计费秒数
    }

    ///////////////////////////////////////////////////////// Data ///////////////////////////////////////////////////////////
    public static class WBSocketDataMessage extends WBSocketDataBase {
        public static final String ACTION_NAME = "message";

        /**
         * Both values are stored unchanged. The message text travels as a single string alongside
         * the sender.
         */
        public WBSocketDataMessage(String sender_id, String message) {
            super("message");
            this.sender_id = sender_id;
            this.message = message;
        }

        public String sender_id;
        public String message;
    }


    /**
     * Shares the action "message" with WBSocketDataMessage, so the action string alone cannot tell
     * the two apart. Here the payload is a list of UDP-style packets, not one string.
     */
    public static class WBSocketDataTCPMessage extends WBSocketDataBase {
        public static final String ACTION_NAME = "message";

        public WBSocketDataTCPMessage() {
            super("message");
        }

        /**
         * Starts empty and is never null after construction, so addDataMessage can be called right
         * away.
         */
        public ArrayList<WBSocketDataUdpMessage> message = new ArrayList<>();

        /**
         * Appends in call order with no duplicate or range checks.
         */
        public void addDataMessage(WBSocketDataUdpMessage message) {
            this.message.add(message);
        }
    }

    /**
     * A packet that may be one piece of a larger message. packet_id is this piece and begin_id to
     * end_id is the range of the whole set.
     */
    public static class WBSocketDataUdpMessage {

        /**
         * Sets begin_id and end_id to packet_id. That makes the range zero-width, so
         * isSplitPackage is false and getPackageCount is 1.
         */
        public WBSocketDataUdpMessage(String sender_id, String message, int packet_id) {
            this.sender_id = sender_id;
            this.message = message;
            this.packet_id = packet_id;
            this.begin_id = packet_id;
            this.end_id = packet_id;
        }

        /**
         * The range is taken as given, so checkMessage can be used afterwards to test that
         * packet_id lies inside it.
         */
        public WBSocketDataUdpMessage(String sender_id, String message, int packet_id, int begin_id, int end_id) {
            this.sender_id = sender_id;
            this.message = message;
            this.packet_id = packet_id;
            this.begin_id = begin_id;
            this.end_id = end_id;
        }

        public String message;
        /**
         * Private, so outside code reads it only through getSenderId, which replaces an empty
         * value.
         */
        private String sender_id;
        public int packet_id;

        public int begin_id;
        public int end_id;

        /**
         * A zero at either end skips the range test and counts as valid. For example, begin 5 and
         * end 8 accept packet_id 6 but reject 9, while begin 0 and end 8 accept any packet_id.
         */
        public boolean checkMessage() {
            if (begin_id == 0 || end_id == 0) {
                return true;
            }
            return packet_id >= begin_id && packet_id <= end_id;
        }

        /**
         * True only when both ends are non-negative and end is strictly greater than begin. So
         * begin 5 with end 5 is not split, and begin 5 with end 8 is.
         */
        public boolean isSplitPackage() {
            return begin_id >= 0 && end_id >= 0 && (end_id - begin_id) > 0;
        }

        /**
         * The range is inclusive. Begin 5 and end 8 give 8 - 5 + 1 = 4, while any unsplit packet
         * counts as 1.
         */
        public int getPackageCount() {
            return isSplitPackage() ? (end_id - begin_id + 1) : 1;
        }

        /**
         * A split packet reports the start of its range, and any other packet reports its own
         * packet_id. For example, packet 6 in range 5 to 8 returns 5.
         */
        public int getBeginId() {
            return isSplitPackage() ? begin_id : packet_id;
        }

        /**
         * Null or empty sender ids both come back as "0", so callers never receive null here.
         */
        public String getSenderId() {
            return TextUtils.isEmpty(sender_id) ? "0" : sender_id;
        }
    }

    ///////////////////////////////////// CHARGING_PAUSE /////////////////////////////////////////////////////
    public static class WBSocketDataChargingPause extends WBSocketDataBase {
        public static final String ACTION_NAME = "charging_pause";

        /**
         * from_user_id and to_user_id stay null, and only the public seconds fields can be set
         * from outside the package.
         */
        public WBSocketDataChargingPause() {
            super("charging_pause");
        }

        String from_user_id;
        String to_user_id;

        public String left_seconds;   // 账户剩余秒数
        public String charged_seconds;    // 已计费秒数
    }
///////////////////////////////////////////////////////////HEART BEAT //////////////////////////////////////////////////////
    public static class WBSocketDataHeartBeat extends WBSocketDataBase {
        public static final String ACTION_NAME = "heartbeat";

        public WBSocketDataHeartBeat() {
            // Carries nothing beyond the action and the message_id from the base class.
            super("heartbeat");
        }

    }

    ///////////////////////////////////// DISCONNECT /////////////////////////////////////////////////////
    public static class WBSocketDataDisconnect extends WBSocketDataBase {
        public static final String ACTION_NAME = "disconnect";

        public WBSocketDataDisconnect() {
            // Not a WBSocketDataACKBase subclass, so it declares its own code and message fields.
            super("disconnect");
        }

        public int code;
        public String message;

    }

    ///////////////////////////////////// LEAVE /////////////////////////////////////////////////////
    public static class WBSocketDataLeave extends WBSocketDataBase {
        public static final String ACTION_NAME = "leave";

        /**
         * The role is taken from the caller here, not derived from the user agent as in ready and
         * connect.
         */
        public WBSocketDataLeave(String from_user_id, int code, String message, String from_user_agent, String role) {
            super("leave");
            this.code = code;
            this.message = message;
            this.from_user_id = from_user_id;
            this.from_user_agent = from_user_agent;
            this.role = role;
        }

        public String from_user_id;
        public String from_user_agent;
        public String role;
        int code; // 教室退出的类型
        String message;
    }

    ///////////////////////////////////// LEAVE_ACK /////////////////////////////////////////////////////
    public static class WBSocketDataLeaveACK extends WBSocketDataACKBase {
        public static final String ACTION_NAME = "leave_ack";

        public WBSocketDataLeaveACK() {
            super("leave_ack");
        }

    }

    ///////////////////////////////////// NOTIFY /////////////////////////////////////////////////////
    public static class WBSocketDataNotify extends WBSocketDataBase {
        public static final String ACTION_NAME = "notify";

        public WBSocketDataNotify() {
            // Leaves every field at its default. to_user_id is package-private with no setter.
            super("notify");
        }

        public int code;
        public String message;
        public String role;
        String to_user_id;

    }



    ///////////////////////////////////////////////////////// Data ///////////////////////////////////////////////////////////
    /**
     * UI->SOCKET
     * SOCKET->UI
     */
    ///////////////////////// OPERATION/////////////////
    public abstract static class WBMessageBase {
        /**
         * canvas_type is not set by this form and stays at the int default of 0.
         */
        protected WBMessageBase(String type, int canvas_id) {
            this.type = type;
            this.canvas_id = canvas_id;
        }

        protected WBMessageBase(String type, int canvas_id, int canvas_type) {
            this.type = type;
            this.canvas_id = canvas_id;
            this.canvas_type = canvas_type;

        }

        /**
         * Defaults canvas_id to 1, so operation, size, text, quick reply and join messages all use
         * canvas 1 with canvas_type 0.
         */
        protected WBMessageBase(String type) {
            this(type, 1);
        }


        /**
         * Package-private, so only code in this package can read the type after construction.
         */
        String type;
        public int canvas_id;
        public int canvas_type;
    }

    ///////////////////////// operation
    public static class WBMessageOperation extends WBMessageBase {
        private static final String TYPE_NAME = "operation";

        /**
         * The operation code is stored unchanged with no range check.
         */
        public WBMessageOperation(int operation) {
            super(TYPE_NAME);
            this.operation = operation;
        }

        public int operation;

    }

    ///////////////////////// image

    public static class WBMessageRect implements Serializable {
        /**
         * The rect is stored as an origin plus width and height, not as two corners like RectF.
         */
        public float x;
        public float y;
        public float w;


        public float h;

        public WBMessageRect() {
            this(0, 0, 0, 0);
        }

        public WBMessageRect(float width, float height) {
            this(0, 0, width, height);
        }

        /**
         * Converts corners to a size. For example, left 10, top 20, right 40 and bottom 60 become
         * x 10, y 20, w 30 and h 40.
         */
        public WBMessageRect(RectF rf) {
            this(rf.left, rf.top, rf.right - rf.left, rf.bottom - rf.top);
        }

        public WBMessageRect(float x, float y, float w, float h) {
            this.x = x;
            this.y = y;

            this.w = w;
            this.h = h;
        }

        public WBMessageRect(WBMessageCanvasSize size) {
            // Scales only the width. A 1000 by 800 canvas gives a rect at (0, 0) with w 618 and h
            // 800.
            this(0, 0, (float) (size.width * 0.618), size.height);
        }

        /**
         * The reverse of the RectF constructor. x 10, y 20, w 30 and h 40 give RectF(10, 20, 40,
         * 60).
         */
        public RectF toRect() {
            return new RectF(x, y, x + w, y + h);
        }

        @Override
        public String toString() {
            return "rect[x,y,w,h](" + x + ", " + y + ", " + w + ", " + h + ")";
        }

    }

    public static class WBMessageImageDetail implements Serializable {
        /**
         * Keeps the given rect reference rather than a copy, so later changes to that rect show
         * through this detail.
         */
        public WBMessageImageDetail(String image_id, String url, WBMessageRect rect, float rotation) {
            this.url = url;
            this.rect = rect;
            this.image_id = image_id;
            this.rotation = rotation;
        }

        public WBMessageImageDetail(String image_id, String url, WBMessageCanvasSize size) {
            // Derives the rect from the canvas size as WBMessageRect does and starts with rotation
            // 0.
            this(image_id, url, new WBMessageRect(size), 0);
        }

        // leaves every field unset
        public WBMessageImageDetail(String image_id, String url, RectF rect, float rotation) {
        }

        public String url;
        public WBMessageRect rect;

        public String image_id;
        public float rotation;


    }

    public static class WBMessageImage extends WBMessageBase {
        private static final String TYPE_NAME = "image";

        public WBMessageImage(int canvas_id, String image_id, String url, WBMessageCanvasSize size) {
            // Uses canvas_type 3, while the line message takes its canvas type from the caller.
            super(TYPE_NAME, canvas_id, 3);
            this.image = new WBMessageImageDetail(image_id, url, size);
        }

        WBMessageImageDetail image;
    }

    ///////////////////////// Line
    public class PointTemp {
        /**
         * PointTemp and WBMessageLineDetailTemp are inner, non-static classes, so creating one
         * needs an enclosing WBProtocolData instance.
         */
        public float x;
        public float y;
    }

    /**
     * Holds the same fields as WBMessageLineDetail but with PointTemp in place of
     * android.graphics.Point.
     */
    public class WBMessageLineDetailTemp {
        public String color;
        public boolean eraser;
        public ArrayList<PointTemp> points;
        public float width;
    }

    public static class WBMessageLineDetail implements Serializable {
        public boolean eraser;
        public String color;
        public float width;
        public ArrayList<Point> points;

        /**
         * Leaves points null, so points must be assigned before setPoints is called.
         */
        public WBMessageLineDetail() {
        }

        /**
         * Always starts with eraser false and keeps the caller's list itself, so later edits to
         * that list change this line.
         */
        public WBMessageLineDetail(ArrayList<Point> points, String color, float width) {
            this.eraser = false;
            this.color = color;
            this.width = width;
            this.points = points;
        }

        public void setEraser(boolean eraser) {
            this.eraser = eraser;
        }

        /**
         * Replaces the contents in place, keeping the same list object. The existing list must be
         * non-null and must accept addAll.
         */
        public void setPoints(ArrayList<Point> list) {
            points.clear();
            points.addAll(list);
        }
    }


    public static class WBMessageSize extends WBMessageBase {


        /**
         * Uses the one-argument base constructor, so the size message goes to canvas 1.
         */
        public WBMessageSize(WBMessageCanvasSize canvas) {
            super(TYPE_NAME);
            this.canvas = canvas;
        }

        private static final String TYPE_NAME = "size";
        WBMessageCanvasSize canvas;
    }

    public static class WBMessageCanvasSize {
        public float width;
        public float height;

        /**
         * Stores width and height as floats with no validation, so zero or negative sizes pass
         * through.
         */
        public WBMessageCanvasSize(float width, float height) {
            this.width = width;
            this.height = height;
        }
    }

    public static class WBMessageLine extends WBMessageBase {
        private static final String TYPE_NAME = "line";

        /**
         * ctype becomes the base canvas_type and canvas_id is the caller's, unlike text and quick
         * reply, which are fixed to canvas 1.
         */
        public WBMessageLine(int canvas_id, WBMessageLineDetail lineDetail, int ctype) {
            super(TYPE_NAME, canvas_id, ctype);
            this.line = lineDetail;
        }


        WBMessageLineDetail line;
    }

    ///////////////////////// Text
    public static class WBMessageTextDetail implements Serializable {
        /**
         * Converts the RectF into a WBMessageRect right away, so later changes to the RectF do not
         * reach this detail.
         */
        public WBMessageTextDetail(String txt_id, String color, float fontsize, String text, RectF rect) {
            this.txt_id = txt_id;
            this.color = color;
            this.fontsize = fontsize;
            this.text = text;
            this.rect = new WBMessageRect(rect);
        }

        public String txt_id;

        public String color;
        public float fontsize;

        public String text;

        public WBMessageRect rect;
    }

    public static class WBMessageText extends WBMessageBase {
        private static final String TYPE_NAME = "txt";

        /**
         * Builds the detail from the arguments. canvas_id falls back to 1 through the one-argument
         * base constructor.
         */
        public WBMessageText(String txt_id, String color, float fontsize, String text, RectF rect) {
            super(TYPE_NAME);
            this.txt = new WBMessageTextDetail(txt_id, color, fontsize, text, rect);
        }

        WBMessageTextDetail txt;
    }

    ///////////////////////// sub text
    public static class WBMessageQuickReplyDetail implements Serializable {
        public WBMessageQuickReplyDetail(String text) {
            this.text = text;
        }

        public String text;
    }

    public static class WBMessageQuickReply extends WBMessageBase {
        private static final String TYPE_NAME = "quick_reply";

        /**
         * Wraps the text in a detail object, so the payload carries it under the quick_reply
         * field.
         */
        public WBMessageQuickReply(String text) {
            super(TYPE_NAME);
            this.quick_reply = new WBMessageQuickReplyDetail(text);
        }

        WBMessageQuickReplyDetail quick_reply;
    }

    ///////////////////////// Join

    public static class WBMessageJoinDetail {
        public WBMessageJoinDetail(int tutor_record_id) {
            this(tutor_record_id, "");
        }

        /**
         * A null url is replaced with an empty string, so image_url is never null. The
         * one-argument form passes an empty string directly.
         */
        public WBMessageJoinDetail(int tutor_record_id, String url) {
            terminal_type = 2;
            this.tutor_record_id = tutor_record_id;
            if (url != null) {
                image_url = url;
            } else {
                image_url = "";
            }
        }

        public int tutor_record_id;
        public int terminal_type;
        public String image_url;
    }

    public static class WBMessageJoin extends WBMessageBase {
        private static final String TYPE_NAME = "join_info";

        /**
         * Joins pass tutor_record_id as an int here, while the socket join message carries it as a
         * string.
         */
        public WBMessageJoin(int tutor_record_id, String url) {
            super(TYPE_NAME);
            this.join_info = new WBMessageJoinDetail(tutor_record_id, url);
        }

        WBMessageJoinDetail join_info;
    }

    //////////////


    public static class WBClassBeginNotify extends WBSocketDataBase {
        public static final String ACTION_NAME = "class_begin";

        /**
         * All three fields are package-private with no setter, so they stay null unless code in
         * this package assigns them.
         */
        public WBClassBeginNotify() {
            super("class_begin");
        }

        String user_agent;
        String user_id;
        String tutor_record_id;
    }

    public static class WBClassOverNotify extends WBSocketDataBase {
        public static final String ACTION_NAME = "class_over";

        /**
         * Unlike class_begin, the fields here are public, so callers can fill or read them
         * directly.
         */
        public WBClassOverNotify() {
            super("class_over");
        }

        public String user_agent;
        public String user_id;
        public String tutor_record_id;
    }

    public static class WBModelChange extends WBSocketDataBase {
        public static final String ACTION_NAME = "model_change";

        /**
         * The mode argument is stored in the field named model, the same name that the join reply
         * uses for the room mode.
         */
        public WBModelChange(String user_agent, String mode) {
            super("model_change");
            this.from_user_agent = user_agent;
            this.model = mode;
        }

        public String from_user_agent;
        public String model;
    }
}
