package stubserver;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the whiteboard socket server: a TCP relay on 127.0.0.1:18001 (the socket_info the
 * stand-in hands out). Frames as the app's TcpSocketClient/TcpPacket read and write them: 4-byte
 * big-endian length, then 1 byte type (0 = JSON action), 4 bytes big-endian message id, UTF-8
 * JSON with "action" (WhiteBoardSocketData). Answers: connect -> connect_ack (code 0 + token when
 * the user has an open tutor record, else code 1), re_connect -> re_connect_ack, invite ->
 * invite_ack (session = record id, TCP data) followed by the teacher's accept and ready, join -> join_ack
 * (joins the record's room; the class's canvas is the stand-in teacher's board), re_join ->
 * re_join_ack, ready -> ready_ack (the room's users) and, for a 1-to-1 record, the teacher's
 * charging (left_seconds = coins / price x 60), heartbeat ->
 * heartbeat, message -> forwarded to the others in the room and kept in the record (a line is
 * drawn back by the teacher in red for the whole room, in the form it came: one message, or a batch
 * of UDP-style packets joined by begin_id..end_id; kept in the record too), leave -> leave_ack
 * (record ended and charged; the others get the leave), disconnect -> closed.
 */
public final class WhiteBoardRelay {
    public static final int PORT = 18001;
    /** the stand-in teacher's board, the canvas a class is drawn on (join_ack) */
    static final int CANVAS_WIDTH = 1024, CANVAS_HEIGHT = 768;
    private static final int MAX_FRAME = 1024 * 1024;

    private final Sessions sessions;
    private final ServerSocket server;
    private final List<Conn> conns = new CopyOnWriteArrayList<Conn>();
    private final AtomicInteger messageIds = new AtomicInteger(1);
    private volatile boolean stopped;

    private WhiteBoardRelay(Sessions sessions, ServerSocket server) {
        this.sessions = sessions;
        this.server = server;
    }

    static WhiteBoardRelay start(Sessions sessions) throws Exception {
        ServerSocket ss = null;
        for (int attempt = 0; ; attempt++) {
            try {
                ss = new ServerSocket();
                ss.setReuseAddress(true);
                ss.bind(new java.net.InetSocketAddress(InetAddress.getByName(StubServer.HOST), PORT), 50);
                break;
            } catch (java.net.BindException e) {
                ss.close();
                if (attempt >= 20) throw e;
                Thread.sleep(100);
            }
        }
        final WhiteBoardRelay relay = new WhiteBoardRelay(sessions, ss);
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                relay.acceptLoop();
            }
        }, "stubserver-relay");
        t.setDaemon(true);
        t.start();
        return relay;
    }

    public void stop() {
        stopped = true;
        try {
            server.close();
        } catch (IOException ignored) {
            // closing anyway
        }
        for (Conn c : conns) c.close();
    }

    /** The actions received so far, "user_id:action" (for tests). */
    public final List<String> received = new CopyOnWriteArrayList<String>();

    private void acceptLoop() {
        while (!stopped) {
            try {
                final Conn c = new Conn(server.accept());
                conns.add(c);
                Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        c.readLoop();
                    }
                }, "stubserver-relay-conn");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                if (!stopped) System.err.println("stubserver relay: " + e);
            }
        }
    }

    private final class Conn {
        final Socket socket;
        String userId;
        String token;
        long room = -1;

        Conn(Socket socket) {
            this.socket = socket;
        }

        void readLoop() {
            try {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                while (!stopped) {
                    int length = in.readInt();
                    if (length < 5 || length > MAX_FRAME) break;
                    byte[] body = new byte[length];
                    in.readFully(body);
                    if (body[0] != 0) continue; // only JSON actions
                    String json = new String(body, 5, length - 5, StandardCharsets.UTF_8);
                    if (!handle(Json.parseObject(json))) break;
                }
            } catch (Exception e) {
                // peer closed or sent garbage: drop the connection
            }
            close();
        }

        /** false ends the connection */
        boolean handle(Map<String, Object> msg) {
            String action = str(msg.get("action"));
            String from = msg.containsKey("user_id") ? str(msg.get("user_id")) : str(msg.get("from_user_id"));
            received.add((userId != null ? userId : from) + ":" + action);
            switch (action) {
                case "connect": {
                    Sessions.Record r = sessions.activeOf(parseLong(from));
                    if (r == null) {
                        send(ack("connect_ack", 1, "没有进行中的辅导"));
                        return true;
                    }
                    userId = from;
                    room = r.id;
                    token = UUID.randomUUID().toString().replace("-", "");
                    Map<String, Object> a = ack("connect_ack", 0, "");
                    a.put("token", token);
                    a.put("re_connect_max_duration", 30);
                    send(a);
                    return true;
                }
                case "re_connect": {
                    Sessions.Record r = sessions.activeOf(parseLong(from));
                    boolean ok = r != null;
                    if (ok) {
                        userId = from;
                        room = r.id;
                        token = str(msg.get("token"));
                    }
                    send(ack("re_connect_ack", ok ? 0 : 1, ok ? "" : "辅导已结束"));
                    return true;
                }
                case "invite": {
                    Sessions.Record r = record(msg);
                    if (r == null) {
                        send(ack("invite_ack", 1, "辅导记录不存在"));
                        return true;
                    }
                    room = r.id;
                    Map<String, Object> a = ack("invite_ack", 0, "");
                    a.put("session", String.valueOf(r.id));
                    a.put("re_join_max_duration", 60);
                    a.put("answer_data_protocol", 1);
                    send(a);
                    // the stand-in teacher takes the invitation at once and is ready on the board
                    send(Json.obj("action", "accept", "message_id", nextId(),
                            "from_user_id", String.valueOf(r.teacherId()), "to_user_id", userId));
                    send(Json.obj("action", "ready", "message_id", nextId(), "from_user_id", String.valueOf(r.teacherId()),
                            "from_user_agent", "useragent://obtezo", "role", "TEACHER", "is_real_connect", 1));
                    return true;
                }
                case "join":
                case "re_join": {
                    Sessions.Record r = record(msg);
                    boolean ok = r != null;
                    if (ok) room = r.id;
                    Map<String, Object> a = ack(action + "_ack", ok ? 0 : 1, ok ? "" : "辅导已结束");
                    if (ok && action.equals("join")) {
                        a.put("model", "free");
                        a.put("begin_time", r.startTime);
                        a.put("current_time", System.currentTimeMillis() / 1000);
                        a.put("canvas_width", CANVAS_WIDTH);
                        a.put("canvas_height", CANVAS_HEIGHT);
                    }
                    if (ok && action.equals("re_join")) a.put("tutor_record_id", String.valueOf(r.id));
                    send(a);
                    return true;
                }
                case "ready": {
                    List<Object> ids = new ArrayList<Object>();
                    List<Object> roles = new ArrayList<Object>();
                    for (Conn c : conns) {
                        if (c.room == room && c.userId != null && !ids.contains(c.userId)) {
                            ids.add(c.userId);
                            roles.add(Json.obj("user_id", c.userId, "role", "STUDENT"));
                        }
                    }
                    Sessions.Record r = sessions.byId(room);
                    if (r != null) {
                        ids.add(String.valueOf(r.teacherId()));
                        roles.add(Json.obj("user_id", String.valueOf(r.teacherId()), "role", "TEACHER"));
                    }
                    Map<String, Object> a = ack("ready_ack", r == null ? 1 : 0, "");
                    a.put("user_id_list", ids);
                    a.put("roles", roles);
                    send(a);
                    if (r != null && r.preorderId == null) {
                        // the teacher starts the class: charging from now, as many seconds left as
                        // the student's coins pay for at the teacher's price a minute
                        User student = StubServer.get() == null ? null : StubServer.get().users().byId(r.studentId);
                        int price = Math.max(1, Sessions.priceOf(r.teacher));
                        send(Json.obj("action", "charging", "message_id", nextId(), "from_user_id", String.valueOf(r.teacherId()),
                                "to_user_id", userId, "charged_seconds", "0",
                                "left_seconds", String.valueOf(student == null ? 0 : student.coins / price * 60)));
                    }
                    return true;
                }
                case "heartbeat":
                    send(Json.obj("action", "heartbeat", "message_id", nextId()));
                    return true;
                case "message": {
                    for (Conn c : conns) {
                        if (c != this && c.room == room && room >= 0) c.send(msg);
                    }
                    if (room >= 0) sessions.keep(room, msg);
                    // the stand-in teacher draws the student's line back over it in red, for the room
                    Sessions.Record r = sessions.byId(room);
                    if (r == null || !r.active()) return true;
                    if (msg.get("message") instanceof String) {
                        Map<String, Object> line = redLine(Json.parseObject((String) msg.get("message")));
                        if (line != null) {
                            toRoom(Json.obj("action", "message", "message_id", nextId(),
                                    "sender_id", String.valueOf(r.teacherId()), "message", Json.write(line)));
                        }
                    } else if (msg.get("message") instanceof List) {
                        // a batch of UDP-style packets (generation 3, data protocol 2): the packets of
                        // one message share begin_id..end_id; the answer is a batch of one packet each
                        List<Object> back = new ArrayList<Object>();
                        for (String body : joinPackets((List<?>) msg.get("message"))) {
                            Map<String, Object> line;
                            try {
                                line = redLine(Json.parseObject(body));
                            } catch (RuntimeException e) {
                                continue; // not a JSON message
                            }
                            if (line != null) {
                                int id = messageIds.getAndIncrement();
                                back.add(Json.obj("sender_id", String.valueOf(r.teacherId()), "message", Json.write(line),
                                        "packet_id", id, "begin_id", id, "end_id", id));
                            }
                        }
                        if (!back.isEmpty()) toRoom(Json.obj("action", "message", "message_id", nextId(), "message", back));
                    }
                    return true;
                }
                case "leave": {
                    send(ack("leave_ack", 0, ""));
                    for (Conn c : conns) {
                        if (c != this && c.room == room && room >= 0) c.send(msg);
                    }
                    if (room >= 0) sessions.end(room);
                    room = -1;
                    return true;
                }
                case "disconnect":
                    return false;
                default:
                    return true;
            }
        }

        /** the teacher's drawing: to everyone in the room, kept in the record */
        void toRoom(Map<String, Object> drawn) {
            for (Conn c : conns) {
                if (c.room == room) c.send(drawn);
            }
            sessions.keep(room, drawn);
        }

        Sessions.Record record(Map<String, Object> msg) {
            long id = parseLong(str(msg.get("tutor_record_id")));
            Sessions.Record r = id > 0 ? sessions.byId(id) : sessions.byId(room);
            return r != null && r.active() ? r : null;
        }

        Map<String, Object> ack(String action, int code, String message) {
            return Json.obj("action", action, "message_id", nextId(), "code", code, "message", message);
        }

        synchronized void send(Map<String, Object> json) {
            byte[] data = Json.write(json).getBytes(StandardCharsets.UTF_8);
            ByteBuffer b = ByteBuffer.allocate(4 + 5 + data.length);
            b.putInt(5 + data.length);
            b.put((byte) 0);
            b.putInt(messageIds.getAndIncrement());
            b.put(data);
            try {
                OutputStream out = socket.getOutputStream();
                out.write(b.array());
                out.flush();
            } catch (IOException e) {
                close();
            }
        }

        void close() {
            conns.remove(this);
            try {
                socket.close();
            } catch (IOException ignored) {
                // already closed
            }
        }
    }

    /** The teacher's red copy of a drawn line message, or null when body is no line. */
    private static Map<String, Object> redLine(Map<String, Object> body) {
        if (body == null || !"line".equals(body.get("type")) || !(body.get("line") instanceof Map)) return null;
        @SuppressWarnings("unchecked")
        Map<String, Object> line = new java.util.LinkedHashMap<String, Object>((Map<String, Object>) body.get("line"));
        line.put("color", "#FF0000");
        line.put("eraser", false);
        Map<String, Object> out = Json.obj("type", "line", "canvas_id", body.get("canvas_id"), "line", line);
        if (body.containsKey("canvas_type")) out.put("canvas_type", body.get("canvas_type"));
        return out;
    }

    /** The whole messages of a packet batch: each begin_id group joined in packet_id order once complete. */
    private static List<String> joinPackets(List<?> packets) {
        Map<Long, java.util.TreeMap<Long, String>> groups = new java.util.LinkedHashMap<Long, java.util.TreeMap<Long, String>>();
        Map<Long, Long> ends = new java.util.HashMap<Long, Long>();
        for (Object o : packets) {
            if (!(o instanceof Map)) continue;
            Map<?, ?> p = (Map<?, ?>) o;
            long id = parseLong(str(p.get("packet_id")));
            long begin = parseLong(str(p.get("begin_id")));
            long end = parseLong(str(p.get("end_id")));
            if (begin < 0 || end < begin) begin = end = id;
            java.util.TreeMap<Long, String> g = groups.get(begin);
            if (g == null) groups.put(begin, g = new java.util.TreeMap<Long, String>());
            g.put(id, str(p.get("message")));
            ends.put(begin, end);
        }
        List<String> out = new ArrayList<String>();
        for (Map.Entry<Long, java.util.TreeMap<Long, String>> e : groups.entrySet()) {
            if (e.getValue().size() < ends.get(e.getKey()) - e.getKey() + 1) continue;
            StringBuilder b = new StringBuilder();
            for (String part : e.getValue().values()) b.append(part);
            out.add(b.toString());
        }
        return out;
    }

    private String nextId() {
        return String.valueOf(messageIds.getAndIncrement());
    }

    private static String str(Object o) {
        return o == null ? "" : o.toString();
    }

    private static long parseLong(String s) {
        try {
            return Long.parseLong(s.trim());
        } catch (Exception e) {
            return -1;
        }
    }
}
