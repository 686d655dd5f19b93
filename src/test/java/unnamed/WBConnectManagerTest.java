/*
 * Runs WBConnectManager end to end against the stub relay. setUp registers a Robolectric-built
 * WhiteBoardService for binding. The test opens a booked session for a stub student, fills a
 * WhiteBoardConnectInfo with that session and the socket address, then connects, joins, sends a
 * long line and waits for the echoed drawing. Every socket status the manager reports goes into a
 * list that the polling helper checks while idling the main looper. The test waits for each
 * acknowledgement before taking the next step.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Point;
import android.os.Looper;

import com.obtezo.zuoyeshenqi.afanti.service.WhiteBoardService;
import com.obtezo.zuoyeshenqi.afanti.utils.UserInfo;
import com.obtezo.zuoyeshenqi.afanti.whiteboard.WhiteBoardConnectInfo;
import com.obtezo.zuoyeshenqi.afanti.whiteboard.framework.api.WBConfig;
import com.obtezo.zuoyeshenqi.afanti.whiteboard.framework.core.protocol.WBProtocolData;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.Json;
import stubserver.Sessions;
import stubserver.StubServer;
import stubserver.User;

/** The generation-3 connection joins a booked class on the relay; a line sent as split packets comes back drawn by the teacher. */
@RunWith(RobolectricTestRunner.class)
public class WBConnectManagerTest {

    private StubServer server;
    /**
     * The listener may be called off the test thread; a copy-on-write list lets got() iterate
     * while entries are added.
     */
    private final List<WBProtocolData.WBSocketDataBase> received = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() {
        server = StubServer.start();
        // The stub's state is reset before each test, so sessions and messages start empty.
        server.reset();
        Application app = RuntimeEnvironment.getApplication();
        // Gives the device an install id, as MainActivity.onStart does on a real launch.
        UserInfo.getInstance().checkInstallId(app);
        // Robolectric does not create a service on bindService by itself. The created service's
        // binder is registered for its component, so the manager's bind receives it.
        WhiteBoardService service = Robolectric.buildService(WhiteBoardService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, WhiteBoardService.class),
                service.onBind(new Intent(app, WhiteBoardService.class)));
        // as on Android, unbinding does not call onServiceDisconnected (a session left by an earlier test may end now)
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
    }

    /**
     * Same polling wait as in the other tests: idle the main looper and sleep 20 ms, for up to 10
     * s. A timeout is not reported here; the asserts after it fail instead.
     */
    private static void await(Callable<Boolean> done) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        while (!done.call() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private boolean got(Class<?> type) {
        for (WBProtocolData.WBSocketDataBase d : received) {
            if (type.isInstance(d)) return true;
        }
        return false;
    }

    @Test
    public void bookedClassLineTravelsAsPacketsAndComesBack() throws Exception {
        User student = server.users().byPhone("13800000001");
        // Opens a booked session between the student and teacher user 5001 at price 0 under the
        // given id. Its sessionId and record id feed the connect info below.
        Sessions.Record record = server.sessions().open(student, Json.obj("user_id", 5001L, "price", "0"), "P1001");
        WhiteBoardConnectInfo info = new WhiteBoardConnectInfo();
        info.ownInfo = new WhiteBoardConnectInfo.OwnInfo();
        info.ownInfo.userId = (int) student.id;
        info.ownInfo.sessionId = record.sessionId;
        info.socketInfo = new WhiteBoardConnectInfo.SocketInfo();
        // socketIp and socketPort tell the manager where to open its socket.
        info.socketInfo.socketIp = StubServer.HOST;
        info.socketInfo.socketPort = 18001;
        info.tutorInfo = new WhiteBoardConnectInfo.TutorInfo();
        // tutorRecordId and both userId fields are ints, so the long ids are cast.
        info.tutorInfo.tutorRecordId = (int) record.id;
        info.teacherInfo = new WhiteBoardConnectInfo.TeacherInfo();
        info.teacherInfo.userId = 5001;

        WBConnectManager manager = new WBConnectManager(info, new MessageListener() {
            public void onSipCallStatus(int callId, int code, String callName) { }
            public void onSocketStatusChanged(WBProtocolData.WBSocketDataBase data) { received.add(data); }
            public void onNetworkQuality(int id, int txQuality, int rxQuality) { }
            public void onSocketClosed() { }
            public void onSocketError() { }
        }, WBProtocolData.USERAGENT_VIPER);
        manager.setBoardType(WBConfig.WhiteBoardType.BookingCourse);
        manager.connect();
        await(() -> got(WBProtocolData.WBSocketDataConnectACK.class));
        // The first status received is cast to an ACK, and its code must be 0.
        assertEquals(0, ((WBProtocolData.WBSocketDataACKBase) received.get(0)).code);
        manager.sendJoin(WBProtocolData.USERAGENT_VIPER);
        await(() -> got(WBProtocolData.WBSocketDataJoinACK.class));
        assertTrue(got(WBProtocolData.WBSocketDataJoinACK.class));

        // a stroke long enough to be split into several packets, sent as one batch on flush
        manager.setDataProtocol(2);
        ArrayList<Point> points = new ArrayList<>();
        // 60 points on a diagonal; the final assert expects all 60 back, so no point may be lost
        // across the packets.
        for (int i = 0; i < 60; i++) points.add(new Point(100 + i, 200 + i));
        manager.sendLine(WBConfig.WhiteBoardType.BookingCourse, new WBProtocolData.WBMessageLineDetail(points, "#000000", 4), 0);
        // flush sends what sendLine queued.
        manager.flush();
        await(() -> got(WBProtocolData.WBSocketDataMessage.class));
        // The connection is closed before the echoed message is inspected.
        manager.disconnect();

        // The loop keeps the last message received, in case more than one arrives.
        WBProtocolData.WBSocketDataMessage back = null;
        for (WBProtocolData.WBSocketDataBase d : received) {
            if (d instanceof WBProtocolData.WBSocketDataMessage) back = (WBProtocolData.WBSocketDataMessage) d;
        }
        JSONObject line = new JSONObject(back.message).getJSONObject("line");
        // The line comes back as the teacher side drew it, in #FF0000 rather than the #000000
        // sent. The session record must also have logged messages.
        assertEquals("#FF0000", line.getString("color"));
        assertEquals(60, line.getJSONArray("points").length());
        assertTrue(record.messages.size() > 0);
    }
}
