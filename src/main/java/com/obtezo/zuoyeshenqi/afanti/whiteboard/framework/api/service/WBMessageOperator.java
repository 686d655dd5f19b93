/*
 * Turns outgoing whiteboard text into transport messages and rebuilds incoming ones for a
 * MessageListener. With tcpMode off, each message goes whole as JSON through sender.send, and
 * received JSON reaches the listener directly. With it on, text is sent by UDP, in chunks when its
 * UTF-8 form exceeds 300 bytes, and each packet is queued for flushTcpPackets to resend as one TCP
 * batch. Received packets, single or batched, are grouped per sender and begin id in messageCache,
 * and MergeThread, woken after each receive, joins complete groups and dispatches them. tcpLock
 * guards receive state and udpLock the send queue.
 */
package com.obtezo.zuoyeshenqi.afanti.whiteboard.framework.api.service;

import com.obtezo.zuoyeshenqi.afanti.whiteboard.framework.core.protocol.WBProtocolData;
import com.obtezo.zuoyeshenqi.afanti.whiteboard.WhiteBoardConnectInfo;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

import unnamed.MessageSender;
import unnamed.MessageListener;
import unnamed.StringPacket;
import unnamed.SequenceCounter;
import unnamed.DebugLog;
import unnamed.JsonParser;

public class WBMessageOperator {

    /* 单个消息对象的最大长度 */
    private final int maxPacketBytes = 400;

    private final int maxCacheSize = 1000;

    private final int splitThreshold = 200;

    /**
     * Set by stop(); from then on handleUdpPacket returns at once.
     */
    private boolean stopped;

    private int sequence = 0;

    /* 数据交换组件 */
    private final JsonParser jsonCodec = new JsonParser();

    private boolean tcpMode = false;

    /* 消息合并计时器 */
    private MergeThread mergeThread = null;

    /* TCP组包计算锁 */
    private final Object tcpLock = new Object();

    /* Udp数据锁 */
    private final Object udpLock = new Object();

    /**
     * Only ownInfo.userId is read, as the sender id on every outgoing message.
     */
    private WhiteBoardConnectInfo connectInfo;

    private MessageListener listener;

    private MessageSender sender;

    /* 分片消息缓存 句柄 */
    private ArrayList<String> pendingKeys = new ArrayList<>();

    /* 分片消息缓存 */
    private HashMap<String, HashMap<Integer, SplitMessage>> messageCache = new HashMap<>();

    /* Tcp发送缓存 */
    private ArrayList<WBProtocolData.WBSocketDataUdpMessage> pendingPackets = new ArrayList<>();

    /**
     * Each instance starts its own merge thread here, and that thread runs until stop().
     */
    public WBMessageOperator(WhiteBoardConnectInfo info, MessageListener listener, MessageSender sender) {
        this.connectInfo = info;
        this.listener = listener;
        this.sender = sender;
        this.mergeThread = new MergeThread();
        this.mergeThread.start();
        this.stopped = false;
    }

    public void setTcpMode(boolean tcp_mode) {
        tcpMode = tcp_mode;
    }

    public void stop() {
        try {
            if (mergeThread != null && mergeThread.isAlive()) {
                // The interrupt makes the thread's wait() throw InterruptedException, which clears
                // its running flag and ends run().
                mergeThread.interrupt();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            mergeThread = null;
        }
        try {
            stopped = true;

            pendingKeys.clear();
            messageCache.clear();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Takes a sender id, not the sender-begin key kept in pendingKeys, and drops all of that
     * sender's groups.
     */
    public void removeCache(String key) {
        if (messageCache != null) {
            messageCache.remove(key);
        }
    }

    /**
     * With tcpMode off the payload is one whole message for the listener; with it on, it is a
     * batch whose packets each pass through the same grouping as a UDP receive.
     */
    public void onTcpReceived(String msg) throws JSONException {
        if (!tcpMode) {
            WBProtocolData.WBSocketDataMessage result = jsonCodec.fromJson(msg, WBProtocolData.WBSocketDataMessage.class);
            dispatchMessage(result);
        } else {
            try {
                WBProtocolData.WBSocketDataTCPMessage tcp_msg = jsonCodec.fromJson(msg, WBProtocolData.WBSocketDataTCPMessage.class);
                if (tcp_msg != null && tcp_msg.message != null && tcp_msg.message.size() > 0) {
                    for (WBProtocolData.WBSocketDataUdpMessage entry : tcp_msg.message) {
                        handleUdpPacket(entry);
                    }
                    synchronized (tcpLock) {
                        tcpLock.notifyAll();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void dispatchMessage(WBProtocolData.WBSocketDataMessage result) {
        if (listener != null) {
            listener.onSocketStatusChanged(result);
        }
    }

    /**
     * Parse and grouping errors are caught and discarded, so the caller never sees them.
     */
    public void onUdpReceived(String msg) throws JSONException {
        try {
            WBProtocolData.WBSocketDataUdpMessage packet = jsonCodec.fromJson(msg, WBProtocolData.WBSocketDataUdpMessage.class);
            handleUdpPacket(packet);
            if (DebugLog.isEnabled()) {
                DebugLog.debug("------------------------------------ UDP Receive ------------------------------------");
                DebugLog.debug(msg);
                DebugLog.debug("-------------------------------------------------------------------------------------");
            }
            synchronized (tcpLock) {
                tcpLock.notifyAll();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Keeps one group per sender and begin id. A split packet joins its group unless the group is
     * already complete, and a single packet is stored only when no group with its id exists.
     * Groups stay in messageCache after dispatch, so a packet that arrives twice, such as once by
     * UDP and again in a TCP batch, is not dispatched twice.
     */
    public void handleUdpPacket(WBProtocolData.WBSocketDataUdpMessage packet) {
        if (stopped) {
            return;
        }
        synchronized (tcpLock) {
        if (packet.checkMessage()) {
            HashMap<Integer, SplitMessage> map = getPacketMap(packet.getSenderId());
            if (packet.isSplitPackage()) {
                if (map.containsKey(packet.getBeginId())) {
                    SplitMessage group = map.get(packet.getBeginId());
                    if (!group.isReady()) {
                        group.addPacket(packet);
                    }
                } else {
                    createSplitEntry(packet);
                }
            } else {
                if (!map.containsKey(packet.getBeginId())) {
                    createSplitEntry(packet);
                }
            }
        } else {
            DebugLog.debug("udp msg format is not current,sender_id:" + packet.getSenderId() + "package_id:" + packet.packet_id + ",begin_id:" + packet.begin_id + ",end_id:" + packet.end_id);
        }
        }
    }

    private HashMap<Integer, SplitMessage> getPacketMap(String senderId) {
        HashMap<Integer, SplitMessage> map;
        if (messageCache.containsKey(senderId)) {
            map = messageCache.get(senderId);
        } else {
            map = new HashMap<>();
            messageCache.put(senderId, map);
        }
        return map;
    }

    /**
     * The pendingKeys entry joins sender id and begin id with '-'; MergeThread splits it again to
     * find this group.
     */
    private void createSplitEntry(WBProtocolData.WBSocketDataUdpMessage packet) {
        /* 创建一个简单的组 */
        final ArrayList<WBProtocolData.WBSocketDataUdpMessage> temp_lst = new ArrayList<>();
        temp_lst.add(packet);
        SplitMessage newGroup = new SplitMessage(packet.begin_id, packet.end_id, packet.getPackageCount(), temp_lst);
        HashMap<Integer, SplitMessage> group = getPacketMap(packet.getSenderId());
        group.put(packet.getBeginId(), newGroup);
        pendingKeys.add(packet.getSenderId() + "-" + packet.getBeginId());
    }

    /**
     * 刷新批量Udp数据包完成TCP方式批发
     */
    public void flushTcpPackets() {
        if (!tcpMode) {
            return;
        }
        // Packets already sent by UDP are bundled into one TCP message; the receiver's grouping
        // ignores copies it already holds.
        if (pendingPackets.size() > 0) {
            synchronized (udpLock) {
                WBProtocolData.WBSocketDataTCPMessage max_tcp_msg = new WBProtocolData.WBSocketDataTCPMessage();
                for (WBProtocolData.WBSocketDataUdpMessage entry : pendingPackets) {
                    max_tcp_msg.addDataMessage(entry);
                }
                String msg = jsonCodec.toJson(max_tcp_msg);
                StringPacket packet = new StringPacket(msg);
                sender.send(packet);
                if (DebugLog.isEnabled()) {
                    DebugLog.info("send tcp message:" + jsonCodec.toJson(max_tcp_msg));
                }
                // sendMessage queues under the same lock, so a packet added while this send runs
                // waits for the next flush instead of being cleared unsent.
                pendingPackets.clear();
            }
        }
    }

    public void sendMessage(String msg) {
        try {
            if (!tcpMode) {
                WBProtocolData.WBSocketDataMessage message = new WBProtocolData.WBSocketDataMessage(String.valueOf(connectInfo.ownInfo.userId), msg);
                String logicalMessage = jsonCodec.toJson(message);
                StringPacket packet = new StringPacket(logicalMessage);
                sender.send(packet);
            } else { // 如果UDP允许发送 - 尝试使用UDP来发送该消息
                byte[] bytes = msg.getBytes(Charset.forName("UTF-8"));
                // The split decision uses the UTF-8 byte length, while the chunk count below uses
                // the char count.
                if (bytes.length <= 300) {/* 不需要分包 */
                    WBProtocolData.WBSocketDataUdpMessage udp_msg = new WBProtocolData.WBSocketDataUdpMessage(String.valueOf(connectInfo.ownInfo.userId), msg, SequenceCounter.next());
                    sender.sendUdp(udp_msg);
                    if (DebugLog.isEnabled()) {
                        DebugLog.debug("------------------------------- UDP Full Send -------------------------------");
                        DebugLog.debug(jsonCodec.toJson(udp_msg));
                        DebugLog.debug("-----------------------------------------------------------------------------");
                    }
                    // Queued so that the next flushTcpPackets also carries it over TCP.
                    synchronized (udpLock) {
                        pendingPackets.add(udp_msg);
                    }
                } else {/* 需要分包发送 */
                    // Example: a 400-char ASCII message gives 400/133 = 3 remainder 1, so counter
                    // is 4, and the chunks are 132, 132 and 132 chars plus a last one of 4. Each
                    // cut takes at most 132 chars while counter is sized by 133, so the text left
                    // before a non-last cut is always longer than 132 and the substrings stay in
                    // range.
                    int counter, size = msg.length();
                    // 计算应该分包的个数
                    if (size % 133 == 0) {
                        counter = size / 133;
                    } else {
                        counter = size / 133 + 1;
                    }
                    // 申请连续的包ID
                    int key = SequenceCounter.getAndAdd(counter);
                    int begin_key = key;
                    // With a reserved key of 10 and counter 4, begin is 10, end is 13 and chunk i
                    // gets id 10+i.
                    int end_key = begin_key + counter - 1;
                    String send_msg;
                    DebugLog.debug("------------------------------- UDP UNPack Send -------------------------------");
                    for (int i = 0; i < counter; ++i) {
                        key = begin_key + i;
                        // The last chunk is all the remaining text and can exceed 132 chars: 266
                        // chars give counter 2, a 132-char chunk and a 134-char final one.
                        if (i == counter - 1) {
                            send_msg = msg;
                        } else {
                            String tempMsg;
                            int splitLength = 132;/* 默认按132个字符切分 */
                            char[] charArray = msg.toCharArray();
                            int count = 0;
                            /* 从后向前查找转义反斜杠 */
                            while (count < splitLength && charArray[splitLength - 1 - count] == '\\') {
                                ++count;
                            }
                            if (count % 2 == 1) {
                                splitLength -= 1;
                            }
                            // msg becomes the chunk to send now, and after sending it becomes the
                            // rest held in send_msg.
                            tempMsg = msg.substring(0, splitLength);
                            send_msg = msg.substring(splitLength);
                            msg = tempMsg;
                        }
                        if (DebugLog.isEnabled()) {
                            // Only logs; an oversize chunk is still sent, and getBytes() here uses
                            // the platform default charset.
                            byte[] subBytes = msg.getBytes();
                            if (subBytes.length > 400) {
                                DebugLog.debug("udp packet length overflow: subBytes.length=" + subBytes.length);
                            }
                        }
                        // Each chunk carries its own id plus the shared begin and end ids, which
                        // the receiver uses to group and order the chunks.
                        WBProtocolData.WBSocketDataUdpMessage temp_msg = new WBProtocolData.WBSocketDataUdpMessage(String.valueOf(connectInfo.ownInfo.userId), msg, key, begin_key, end_key);
                        sender.sendUdp(temp_msg);
                        DebugLog.debug(jsonCodec.toJson(temp_msg));
                        synchronized (udpLock) {
                            pendingPackets.add(temp_msg);
                        }
                        msg = send_msg;
                    }
                    DebugLog.debug("-------------------------------------------------------------------------------");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Packets of one message from one sender; createdAt starts the 60-second window MergeThread
     * allows for the group to complete.
     */
    public static class SplitMessage {

        public List<WBProtocolData.WBSocketDataUdpMessage> packets;
        public int endId;
        public int beginId;
        public int packageCount;
        public boolean merged;
        public long createdAt;

        public SplitMessage(int packet_begin_id, int packet_end_id, int packet_count, List<WBProtocolData.WBSocketDataUdpMessage> udp_message) {
            this.beginId = packet_begin_id;
            this.endId = packet_end_id;
            this.packageCount = packet_count;
            this.packets = udp_message;
            this.merged = false;
            createdAt = System.currentTimeMillis();
        }

        public long getElapsedTime() {
            return System.currentTimeMillis() - createdAt;
        }

        /**
         * Sorts the stored list in place by packet_id, so parts that arrive as 12, 10, 11 are
         * joined as 10, 11, 12.
         */
        public String merge() throws UnReadyMessageException {
            if (!isReady()) {
                throw new UnReadyMessageException("Message is not ready.");
            }
            // 对消息的所有Udp包排序
            Collections.sort(packets, new UdpPacketComparator());
            StringBuilder sb = new StringBuilder();
            for (WBProtocolData.WBSocketDataUdpMessage packet : packets) {
                sb.append(packet.message);
            }
            return sb.toString();
        }

        /**
         * Needs at least one packet and a nonzero packageCount. Beyond that, a group whose begin
         * or end is 0, or whose begin equals its end, is ready at once, and a range such as 10 to
         * 13 with count 4 waits for its fourth packet.
         */
        public boolean isReady() {
            if (packageCount == 0 || packets == null || packets.size() == 0) {
                return false;
            }
            if (beginId != 0 && endId != 0 && beginId != endId && packageCount > packets.size()) {
                return false;
            }
            return true;
        }

        /**
         * Skips a packet_id already held, so a duplicate cannot raise the size to packageCount
         * while a part is still missing.
         */
        public void addPacket(WBProtocolData.WBSocketDataUdpMessage packet) {
            boolean isValid = true;
            for (WBProtocolData.WBSocketDataUdpMessage entry : packets) {
                if (packet.packet_id == entry.packet_id) {
                    isValid = false;
                    break;
                }
            }
            if (isValid) {
                packets.add(packet);
            }
        }
    }

    public static class UnReadyMessageException extends Exception {
        public UnReadyMessageException(String message) {
            super(message);
        }
    }

    /**
     * Raw Comparator that casts both arguments to WBSocketDataUdpMessage and orders them by
     * ascending packet_id.
     */
    public static class UdpPacketComparator implements Comparator {

        @Override
        public int compare(Object o1, Object o2) {
            return compareByPacketId((WBProtocolData.WBSocketDataUdpMessage) o1, (WBProtocolData.WBSocketDataUdpMessage) o2);
        }

        public int compareByPacketId(WBProtocolData.WBSocketDataUdpMessage group1, WBProtocolData.WBSocketDataUdpMessage group2) {
            return group1.packet_id > group2.packet_id ? 1 : -1;
        }
    }

    /**
     * Each time a receive calls notifyAll on tcpLock, scans every pending key, drops groups older
     * than timeoutMillis, merges and dispatches ready ones, then waits again. Holding tcpLock
     * through the scan keeps handleUdpPacket from changing groups mid-merge.
     */
    public class MergeThread extends Thread {

        // 一分钟没结果判定为失败
        private final int timeoutMillis = 60000;

        private boolean running;

        public MergeThread() {
            this.running = true;
        }

        public void setRunning(boolean running) {
            this.running = running;
        }

        @Override
        public void run() {
            while (running) {
                try {
                    synchronized (tcpLock) {
                    ArrayList<String> objects = new ArrayList<>();
                    for (String key : pendingKeys) {
                        // result[0] is the sender id and result[1] the begin id, as joined in
                        // createSplitEntry.
                        String[] result = key.split("-");
                        HashMap<Integer, SplitMessage> packetMap = getPacketMap(result[0]);
                        if (packetMap.containsKey(Integer.parseInt(result[1]))) {
                            SplitMessage group = packetMap.get(Integer.parseInt(result[1]));
                            // 如果组包过程已经过期 击退Merge
                            if (group.getElapsedTime() > timeoutMillis) {
                                // The key is dropped so the group is never merged, though its
                                // packets stay in messageCache; age is only checked while a scan
                                // runs, not on a timer.
                                objects.add(key);
                                continue;
                            }
                            if (group.isReady()) {
                                String udpMsg = group.merge();
                                DebugLog.info("merge message:" + jsonCodec.toJson(udpMsg));
                                // The merged message is tagged with the original sender's id.
                                WBProtocolData.WBSocketDataMessage message = new WBProtocolData.WBSocketDataMessage(result[0], udpMsg);
                                dispatchMessage(message);
                                objects.add(key);
                            }
                        }
                    }
                    // Removal waits until after the loop because changing pendingKeys while
                    // iterating over it would throw ConcurrentModificationException.
                    for (String entry : objects) {
                        pendingKeys.remove(entry);
                    }
                        // wait() releases tcpLock. A packet that arrives mid-scan blocks until
                        // then, and its notifyAll afterwards wakes the thread again, so no arrival
                        // is missed.
                        tcpLock.wait();
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    // stop() interrupts the thread to end it
                    running = false;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }


}
