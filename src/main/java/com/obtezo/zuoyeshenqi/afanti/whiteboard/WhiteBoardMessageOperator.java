/*
 * Splits outgoing whiteboard messages into numbered packets and reassembles incoming packets into
 * whole messages for the socket listener. In TCP mode, sendMessage cuts long text into chunks that
 * are sent by UDP and also queued, so sendQueuedMessages can bundle them into one TCP message;
 * otherwise a message goes out whole. Incoming packets, whether from UDP or unpacked from a TCP
 * bundle, pass through handleUdpMessage, which files them per sender and per begin id and records
 * a pending key. A merge thread started by the constructor wakes on notifyLock after each arrival,
 * merges complete groups, dispatches them and drops groups older than a minute.
 */
package com.obtezo.zuoyeshenqi.afanti.whiteboard;

import android.app.Activity;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

import unnamed.AppLog;
import unnamed.HeartBeatMessage;
import unnamed.JsonParser;
import unnamed.SequenceCounter;
import unnamed.SocketConnector;

/**
 * 白板消息处理器
 */
public class WhiteBoardMessageOperator {

    private MessageMergeThread mergeThread;
    private Activity activity;
    private WhiteBoardConnectInfo connectInfo;
    /**
     * Receives every merged or directly forwarded message through dispatchMessage; while it is
     * null, incoming messages are dropped.
     */
    private SocketConnector.SocketStatusListener listener;
    private WhiteBoardSocketModel socketModel;
    private final int maxQueueSize = 400;
    private final int mergeTimeout = 1000;

    private final int batchSize = 200;

    public WhiteBoardMessageOperator(Activity activity, WhiteBoardConnectInfo connectInfo,
                                     SocketConnector.SocketStatusListener listener, WhiteBoardSocketModel socketModel){
        this.activity = activity;
        this.connectInfo = connectInfo;
        this.listener = listener;
        this.socketModel = socketModel;

        startThread();
    }

    /**
     * Starts the merge thread and clears the stopped flag so handleUdpMessage accepts packets.
     */
    private void startThread(){
        mergeThread = new MessageMergeThread();
        mergeThread.start();
        stopped = false;
    }

    /**
     * Chooses both the send format and how receiveTcpMessage parses its input: false means whole
     * data messages, true means chunked packets that may arrive bundled in one TCP message.
     */
    private boolean tcpMode = false;
    public void setTcpMode(boolean tcp){
        tcpMode = tcp;
    }

    /**
     * Interrupts the merge thread, which ends its loop when its wait is interrupted, then sets
     * stopped so handleUdpMessage ignores further packets, and drops all pending keys and groups.
     * Nothing here restarts the thread; startThread runs only from the constructor.
     */
    public void stop(){

        try{
            if(mergeThread != null && mergeThread.isAlive()){
                mergeThread.interrupt();
            }

        }
        catch(Exception e){
            e.printStackTrace();
        }
        finally {
            mergeThread = null;
        }

        try{
            stopped = true;
            pendingKeys.clear();
            messageGroups.clear();

        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * 移除某个消息发送者的全部消息组
     * @param senderId
     */
    public void removeSenderGroups(String senderId){
        if(messageGroups != null){
            messageGroups.remove(senderId);
        }
    }

    private int counter = 0;
    private final JsonParser jsonParser = new JsonParser();

    /**
     * 收到TCP消息，直接转发
     * @param message
     */
    public void receiveTcpMessage(String message) throws JSONException {
        // Outside TCP mode the text is a complete data message and is forwarded at once on the
        // caller's thread, bypassing the merge thread.
        if(!tcpMode){
            WhiteBoardSocketData.WBSocketDataMessage tcpMessage = jsonParser.fromJson(message,
                    WhiteBoardSocketData.WBSocketDataMessage.class);
            dispatchMessage(tcpMessage);
        }
        else{ //tcp连接下的udp data处理
            try{
                AppLog.logVerbose("--shower--","receive tcp message:"+message);
                WhiteBoardSocketData.WBSocketDataTCPMessage tcpMessage = jsonParser.fromJson(message,
                        WhiteBoardSocketData.WBSocketDataTCPMessage.class);
                if(tcpMessage != null
                        && tcpMessage.message != null
                        && tcpMessage.message.size() > 0){
                    // Holding notifyLock for the whole batch keeps the merge thread from scanning
                    // half-filed groups, and notifyAll then wakes it once for all the packets.
                    synchronized (notifyLock){
                        for (WhiteBoardSocketData.WBSocketDataUdpMessage udpMessage : tcpMessage.message) {
                            handleUdpMessage(udpMessage);
                        }
                        notifyLock.notifyAll();
                    }
                }
            }
            catch(Exception e){
                e.printStackTrace();
            }
        }
    }

    public void dispatchMessage(WhiteBoardSocketData.WBSocketDataMessage mergeMessage){
        if(listener != null){
            listener.onSocketData(mergeMessage);
        }
    }

    /**
     * 收到UDP消息后，按照组将消息暂时存储在内存中，等所有包均收齐后，会自动进行拼接处理
     * @param message
     */
    public void receiveUdpMessage(String message) throws JSONException {
        AppLog.logVerbose("--shower--","receive udp message:"+message);
        try{

            WhiteBoardSocketData.WBSocketDataUdpMessage udpMessage = jsonParser.fromJson(message,
                    WhiteBoardSocketData.WBSocketDataUdpMessage.class);
            //有新的消息进来了，就通知一下去合并消息
            synchronized (notifyLock){
                // handleUdpMessage has to run under notifyLock, because the merge thread reads the
                // same maps and pending keys while holding it.
                handleUdpMessage(udpMessage);
                notifyLock.notifyAll();
            }
        }
        catch(Exception e){
            e.printStackTrace();;
        }
    }

    /**
     * A split packet joins the group for its begin id unless that group is already ready; a packet
     * with no group opens one. An unsplit packet opens a group only if none exists for its begin
     * id, so a repeat of it is ignored. Groups stay in the sender map after merging, so late
     * copies of their packets are ignored rather than merged again.
     */
    public void handleUdpMessage(WhiteBoardSocketData.WBSocketDataUdpMessage message){
        if(stopped){
            return;
        }
        else if(!message.checkMessage()){
            AppLog.logVerbose("--shower--", "udp msg format is not current,sender_id:" + message.getSenderId() + "package_id:"
                    + message.packet_id + ",begin_id:" + message.begin_id + ",end_id:" + message.end_id);
            return;
        }

        //根据发送者id，拿到对应发送者的分组线程对象列表
        HashMap<Integer, SplitMessageGroup> senderGroups;
        senderGroups = getSenderGroups(message.getSenderId());

        //将UDP消息按照begin_id分组加入到组内,如果是刚起始的包，就自动开组
        if(message.isSplitPackage()){ //如果是被拆分出来的包，就按照beginid分组
            if(senderGroups.containsKey(message.getBeginId())){
                SplitMessageGroup group = senderGroups.get(message.getBeginId());
                if(!group.isReady()){
                    group.addMessage(message);
                }
            }else{
                startNewGroup(message);
                //只有新开的组消息才需要加入到pending队列里
            }
        } else{ //一个原始消息包，无需分包和拼接
            if(!senderGroups.containsKey(message.getBeginId())){
                startNewGroup(message);
                //只有新开的组才需要加入到pending队列里
            }
        }
    }

    //消息组对象<begin_id,消息对象>
    private HashMap<String, HashMap<Integer, SplitMessageGroup>> messageGroups = new HashMap<String, HashMap<Integer, SplitMessageGroup>>();

    /**
     * 尝试获取某个消息发送者的分组线程列表
     * @param aSenderId
     * @return
     */
    private HashMap<Integer, SplitMessageGroup> getSenderGroups(String aSenderId){
        HashMap<Integer, SplitMessageGroup> senderGroups;
        // Creates and stores an empty map on first use, so callers never get null; lookups by the
        // merge thread can therefore add empty entries for senders.
        if(!messageGroups.containsKey(aSenderId)){
            senderGroups = new HashMap<>();
            messageGroups.put(aSenderId, senderGroups);
        }else{
            senderGroups = messageGroups.get(aSenderId);
        }
        return senderGroups;
    }

    /**
     * 开启一个新组，并且加入到队列中
     * @param message
     */
    private void startNewGroup(WhiteBoardSocketData.WBSocketDataUdpMessage message){
        List<WhiteBoardSocketData.WBSocketDataUdpMessage> msgs = new ArrayList<>();
        msgs.add(message);
        SplitMessageGroup group = new SplitMessageGroup(message.begin_id, message.end_id, message.getPackageCount(), msgs);
        HashMap<Integer, SplitMessageGroup> senderGroups;
        senderGroups = getSenderGroups(message.getSenderId());
        senderGroups.put(message.getBeginId(), group);

        AppLog.logVerbose("Tutor","addMessageToQueue:"+message.getSenderId());
        // Keys have the form senderId-beginId, which the merge thread splits on the dash to find
        // the group again; sender 42 with begin id 10 gives 42-10.
        pendingKeys.add(message.getSenderId()+"-"+message.getBeginId());
    }

    /**
     * Guards pendingUdpMessages, which sendMessage fills and sendQueuedMessages drains.
     */
    private final Object sendLock = new Object();
    //待发送的消息队列
    private ArrayList<WhiteBoardSocketData.WBSocketDataUdpMessage> pendingUdpMessages = new ArrayList<>();

    /**
     * Acts only in TCP mode: it wraps every queued packet into one TCP message, sends it through
     * socketModel.sendMessage and empties the queue, so each packet is sent once by UDP and once
     * more in a bundle.
     */
    public void sendQueuedMessages(){

        if(tcpMode && pendingUdpMessages.size() > 0){
            synchronized (sendLock){
                WhiteBoardSocketData.WBSocketDataTCPMessage tcpMessage = new WhiteBoardSocketData.WBSocketDataTCPMessage();
                for (WhiteBoardSocketData.WBSocketDataUdpMessage msg :
                        pendingUdpMessages) {
                    tcpMessage.addDataMessage(msg);
                }
                String jsonString = jsonParser.toJson(tcpMessage);
                HeartBeatMessage msg = new HeartBeatMessage(jsonString);
                socketModel.sendMessage(msg);

                pendingUdpMessages.clear();
            }
        }
    }

    /**
     * 处理发送消息请求，如果是跟udp模式，要对udp发送请求拆分成udp可以处理的
     * @param message
     */
    public void sendMessage(String message){
        try{
            if(!tcpMode){
                // The whole text goes out as one data message tagged with the own user id and
                // carrying no packet ids.
                WhiteBoardSocketData.WBSocketDataMessage dataMessage = new WhiteBoardSocketData.WBSocketDataMessage(String.valueOf(connectInfo.ownInfo.userId), message);
                String jsonString = jsonParser.toJson(dataMessage);
                HeartBeatMessage msg = new HeartBeatMessage(jsonString);
                socketModel.sendMessage(msg);
            }
            else{
                // The 300 limit is counted in UTF-8 bytes, while the chunk sizes below are counted
                // in chars.
                int bytes = message.getBytes(Charset.forName("UTF-8")).length;
                if(bytes > 300){ //消息太长，分包

                    // Ceiling of length over 133: a 400-char message gives 400 / 133 = 3 with
                    // remainder 1, so 4 packets.
                    int splitSize = (message.length() % 133 == 0) ? (message.length()/ 133) : (message.length()/133 + 1);
                    // The batch uses packet ids batchStartId through batchEndId; a start of 10 with
                    // 3 packets gives ids 10, 11 and 12.
                    int batchStartId = SequenceCounter.getAndAdd(splitSize);
                    int batchEndId = batchStartId + splitSize - 1;
                    for(int i = 0; i < splitSize; i++) {
                        String chunk = "";
                        int packetId = batchStartId + i;
                        // Every packet but the last takes a leading slice of the remaining text;
                        // the last takes whatever is left, whatever its length.
                        if(i != splitSize - 1){
                            int subLength = 132;
                            char[] charArray = message.toCharArray();
                            int counter = 0;
                            // Counts the run of backslashes that ends at index 131, the chunk's
                            // last char; a single trailing backslash gives an odd count, so the
                            // chunk is cut at 131 and the backslash moves to the next chunk
                            // together with the char it escapes.
                            int index = 131;
                            while(index >= 0 && charArray[index] == '\\'){
                                counter++;
                                index--;
                            }
                    /*没有被截断的情况下转义符号的个数为偶数*/
                            if(counter % 2 == 1){
                                subLength = 131;
                            }
                            chunk = message.substring(0, subLength);
                            // The remainder becomes the new message, so on the next iteration the
                            // char array and index 131 refer to the next chunk.
                            message = message.substring(subLength);

                            WhiteBoardSocketData.WBSocketDataUdpMessage messageWrapper = new WhiteBoardSocketData.WBSocketDataUdpMessage(String.valueOf(connectInfo.ownInfo.userId),
                                    chunk, packetId, batchStartId, batchEndId);
                            // Every packet carries the shared begin and end ids, so the receiver
                            // can put the batch into one group.
                            socketModel.sendUdpMessage(messageWrapper);
                            AppLog.logVerbose("--shower--", "send udp message:"+jsonParser.toJson(messageWrapper));

                            // The same packet is also queued so sendQueuedMessages can resend it
                            // over TCP.
                            synchronized (sendLock){
                                pendingUdpMessages.add(messageWrapper);
                            }
                        }
                        else{
                            WhiteBoardSocketData.WBSocketDataUdpMessage messageWrapper = new WhiteBoardSocketData.WBSocketDataUdpMessage(String.valueOf(connectInfo.ownInfo.userId),
                                    message, packetId, batchStartId, batchEndId);
                            socketModel.sendUdpMessage(messageWrapper);
                            AppLog.logVerbose("--shower--", "send udp message:"+jsonParser.toJson(messageWrapper));

                            synchronized (sendLock) {
                                pendingUdpMessages.add(messageWrapper);
                            }
                        }

                    }
                }else{//消息一个包就可以搞定，不分包
                    // A short message takes one fresh sequence id and uses the constructor without
                    // begin and end ids.
                    WhiteBoardSocketData.WBSocketDataUdpMessage messageWrapper = new WhiteBoardSocketData.WBSocketDataUdpMessage(String.valueOf(connectInfo.ownInfo.userId),
                            message, SequenceCounter.next());
                    socketModel.sendUdpMessage(messageWrapper);

                    synchronized (sendLock) {
                        pendingUdpMessages.add(messageWrapper);
                    }
                }
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }

    private ArrayList<String> pendingKeys = new ArrayList<String>();
    private boolean stopped = false;

    /**
     * Runs one pass over pendingKeys at start and one after each notifyAll on notifyLock; wait()
     * releases the lock, so receivers can file packets in the meantime.
     */
    public class MessageMergeThread extends Thread{

        private boolean running = true;
        /**
         * Groups older than one minute (60000 ms) are removed from the pending keys without being
         * merged.
         */
        private final int timeoutMillis = 1000 * 60;

        public void setRunning(boolean isRunning){
            running = isRunning;
        }

        @Override
        public void run() {

            while(running){
                try{
                    synchronized (notifyLock){
                    // Finished keys are collected here and removed after the loop, because
                    // removing from pendingKeys while iterating it would throw
                    // ConcurrentModificationException.
                    ArrayList<String> expiredKeys = new  ArrayList<String>();
                    for (String key :
                            pendingKeys) { //将待处理的包的key的列表拆分出senderId和groupId（以方便解析）
                        String[] result = key.split("-");
                        AppLog.logVerbose("Tutor","id:"+key+",result[0]:"+result[0]+",,result[1]:"+result[1]);
                        //拿到具体的某个sender的group数据信息
                        HashMap<Integer,SplitMessageGroup> senderGroups = getSenderGroups(result[0]);
                        // A key whose group is gone, for example after removeSenderGroups, stays
                        // pending and is checked again on every pass.
                        if(senderGroups.containsKey(Integer.parseInt(result[1]))) {//如果该senderid下面的此个groupid还在，就尝试进行合并处理
                            SplitMessageGroup group = senderGroups.get(Integer.parseInt(result[1]));
                            if(group.getAgeMillis() > timeoutMillis){//数据过期的group，要删除
                                expiredKeys.add(key);
                            }else if(group.isReady()){
                                // mergeMessages cannot throw here because isReady was just
                                // checked; the merged text is dispatched on this thread while
                                // notifyLock is still held.
                                String mergeMsg = group.mergeMessages();
                                AppLog.logVerbose("--shower--","merge message:"+jsonParser.toJson(mergeMsg));
                                WhiteBoardSocketData.WBSocketDataMessage dataMessage = new WhiteBoardSocketData.WBSocketDataMessage(result[0],
                                        mergeMsg);
                                dispatchMessage(dataMessage);//拼接完成后，通知listener, 告知成功
                                expiredKeys.add(key);
                            }
                        }
                    }

                    for (String key :
                            expiredKeys) {
                        pendingKeys.remove(key);
                    }
                    //等待通知来进行合并处理
                        notifyLock.wait();
                    }

                }catch(InterruptedException e){
                    // The interrupt sent by stop normally lands during wait and ends the loop.
                    running = false;
                }catch(Exception e){
                    e.printStackTrace();
                }
            }
        }
    }



    /**
     * Holds the packets seen for one sender and begin id, with packageCount as the number
     * expected; it is created with the first packet already in its list.
     */
    public static class SplitMessageGroup{
        public long createdAt; //组起始的时间
        public boolean finished;
        public int beginId;
        public int endId;
        public int packageCount;
        public List<WhiteBoardSocketData.WBSocketDataUdpMessage> messages;

        public SplitMessageGroup(int beginId, int endId, int packageCount, List<WhiteBoardSocketData.WBSocketDataUdpMessage> messages){
            this.beginId = beginId;
            this.endId = endId;
            this.packageCount = packageCount;

            this.messages = messages;

            this.finished = false;
            this.createdAt = System.currentTimeMillis();
        }

        public long getAgeMillis(){
            return System.currentTimeMillis() - createdAt;
        }


        public String mergeMessages() throws UnReadyMessageException {
            if(!isReady()){
                throw new UnReadyMessageException("Message is not ready.");
            }

            // Sorting by packet_id restores send order, since packets may arrive in any order; ids
            // 12, 10, 11 are joined as 10, 11, 12.
            Collections.sort(messages, new PacketIdComparator());
            StringBuilder sb = new StringBuilder();
            for (WhiteBoardSocketData.WBSocketDataUdpMessage msg :
                    messages) {
                sb.append(msg.message);
            }
            return sb.toString();
        }

        /**
         * A group with distinct nonzero begin and end ids is ready only once it holds at least
         * packageCount packets; any other group is ready as soon as it has one packet and a
         * nonzero packageCount. Begin 10, end 12, count 3 with two packets is not ready.
         */
        public boolean isReady(){
            if(packageCount == 0
                    || messages == null
                    || messages.size() == 0
                    || (beginId != 0 && endId != 0 && beginId != endId && packageCount > messages.size())){
                return false;
            }
            return true;
        }

        /**
         * Skips a packet whose packet_id is already held, so a chunk received both by UDP and
         * inside a TCP bundle is counted once.
         */
        public void addMessage(WhiteBoardSocketData.WBSocketDataUdpMessage aMessage){

            boolean shouldAdd = true;
            for (WhiteBoardSocketData.WBSocketDataUdpMessage msg :
                    messages) {
                if(aMessage.packet_id == msg.packet_id){
                    shouldAdd = false;
                    break;
                }
            }
            if(shouldAdd){
                messages.add(aMessage);
            }
        }
    }

    public static class UnReadyMessageException extends Exception{
        public UnReadyMessageException(String string){
            super(string);
        }
    }

    /**
     * Shared by the receivers and the merge thread: it guards messageGroups and pendingKeys while
     * packets are filed and scanned, and it carries the wake-up.
     */
    private final Object notifyLock = new Object();

    /**
     * Orders packets by ascending packet_id for mergeMessages.
     */
    public static class PacketIdComparator implements Comparator {

        @Override
        public int compare(Object objLeft, Object objRight) {
            return comparePacketIds((WhiteBoardSocketData.WBSocketDataUdpMessage)objLeft,
                    (WhiteBoardSocketData.WBSocketDataUdpMessage)objRight);
        }


        public int comparePacketIds(WhiteBoardSocketData.WBSocketDataUdpMessage left,
                                 WhiteBoardSocketData.WBSocketDataUdpMessage right){
            return (left.packet_id > right.packet_id)?1:-1;
        }
    }
}
