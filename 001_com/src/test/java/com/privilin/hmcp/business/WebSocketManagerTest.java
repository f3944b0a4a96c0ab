/*
 * Drives each socket type of WebSocketManager against local servers, with the test object as every
 * handler and observer so callbacks become events. Virtual time on the main looper, moved by
 * advance, fires the ping and heartbeat timers, while until waits for socket I/O on other threads.
 * Countly reports are read from CountlyUtil's private event list to check what each socket logged.
 */
package com.privilin.hmcp.business;

import static com.privilin.hmcp.business.WebSocketManager.WebSocketType.TYPE_ACCESS;
import static com.privilin.hmcp.business.WebSocketManager.WebSocketType.TYPE_INSTANCE;
import static com.privilin.hmcp.business.WebSocketManager.WebSocketType.TYPE_INSTANCE_WS_SERVER;
import static com.privilin.hmcp.business.WebSocketManager.WebSocketType.TYPE_UPLOAD;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.privilin.hmcp.HmcpManager;
import com.privilin.hmcp.listeners.WebSocketObserver;
import com.privilin.hmcp.utils.CountlyUtil;

import org.java_websocket.WebSocket;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import standin.InstanceServer;

/** The access, input, screen and upload sockets through WebSocketManager, against the stand-in servers. */
public class WebSocketManagerTest extends CloudPlayTest implements WebSocketManager.SimpleInstanceConnectionHandler,
        WebSocketManager.SimpleTransmissionConnectionHandler, WebSocketManager.SimpleAccessConnectionHandler, WebSocketObserver {

    /**
     * An access message whose countly field holds an event JSON; the tests expect it logged to
     * Countly as event e7 with data d and not passed to handlers.
     */
    static final String COUNTLY = "{\"countly\":\"{\\\"event_id\\\":\\\"e7\\\",\\\"data\\\":\\\"d\\\"}\"}";
    InstanceServer instance;
    /**
     * A fresh manager per test, closed with both disconnect and disconnect2Upload because
     * disconnect leaves the upload socket open.
     */
    WebSocketManager ws;

    @Before
    public void startInstance() {
        instance = new InstanceServer();
        instance.start();
        ws = new WebSocketManager(context);
    }

    @After
    public void stopInstance() {
        ws.disconnect();
        ws.disconnect2Upload();
        instance.stop();
    }

    void advance(int seconds) {
        // Idles the Robolectric main looper for this many virtual seconds, so timers posted there
        // run without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    int count(String prefix) {
        int n = 0;
        for (String event : events) if (event.startsWith(prefix)) n++;
        return n;
    }

    @SuppressWarnings("unchecked")
    static List<String> countly(String eventId) {
        List<String> found = new ArrayList<>();
        try {
            // Each Countly entry is a semicolon-separated string whose second field is the event
            // ID; the class lock is held while iterating the static list.
            Field field = CountlyUtil.class.getDeclaredField("sEvents");
            field.setAccessible(true);
            synchronized (CountlyUtil.class) {
                for (String event : (List<String>) field.get(null)) if (event.split(";")[1].equals(eventId)) found.add(event);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        return found;
    }

    HmcpRequestManager playWithSockets() throws Exception {
        registerDevice();
        // Building the manager on this test's WebSocketManager makes the play open its access
        // socket through ws.
        HmcpRequestManager manager = new HmcpRequestManager(context, this, ws);
        manager.setHmcpPlayerListener(this);
        play(manager, "u1", "t1", GAME);
        return manager;
    }

    @Test
    public void accessSocketDeliversMessagesBeatsAndReconnectsInPlaceAfterAHeartbeatTimeout() throws Exception {
        // A ping every 2 seconds with at most 2 missed pings.
        server.config.put("setDataInfo", JSON.parseArray("[{k:'web_socket_ping_interval',v:'2'},{k:'web_socket_ping_time_out_count_max',v:'2'}]"));
        playWithSockets();
        assertTrue(ws.isConnect(TYPE_ACCESS));
        until(() -> !access.getConnections().isEmpty());
        WebSocket first = access.getConnections().iterator().next();
        int reports = countly("e7").size();
        // The Countly message is logged with the socket name and data and raises no message event,
        // so only hello counts.
        access.push(COUNTLY);
        access.push("hello");
        await("message:hello");
        assertEquals(1, count("message:"));
        assertTrue(countly("e7").get(reports).endsWith(";access;d"));
        ws.sendTextMessage(TYPE_ACCESS, "ack");
        until(() -> access.received.contains("ack"));

        // One ping interval later a heartbeat response reaches the player.
        advance(2);
        await("response:2:");

        int fails = countly("13503").size();
        // With pings unanswered, three intervals pass the limit of 2 misses; the manager
        // reconnects on a new connection, logs one more 13503 event, and sends the player no
        // response.
        access.setAnswerPings(false);
        events.clear();
        advance(2);
        advance(2);
        advance(2);
        until(() -> ws.isConnect(TYPE_ACCESS) && access.getConnections().stream().anyMatch(c -> c != first && c.isOpen()));
        access.push("again");
        await("message:again");
        assertEquals(fails + 1, countly("13503").size());
        assertNull(find("response:"));

        access.setAnswerPings(true);
        // A server close with code 4000 reaches the player as response -1.
        access.closeAll(4000, "bye");
        await("response:-1:");
    }

    @Test
    public void disconnect2AccessSilencesItAndASendOnTheClosedSocketIsReported() throws Exception {
        HmcpRequestManager manager = playWithSockets();
        // After dis2Access the socket reads closed and no response -1 follows; a later send on it
        // is reported as a player error.
        manager.dis2Access();
        assertFalse(ws.isConnect(TYPE_ACCESS));
        until(() -> access.getConnections().isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(find("response:-1"));
        ws.sendTextMessage(TYPE_ACCESS, "late");
        await("playerOnError:websocket connection error");
    }

    @Test
    public void accessSocketRefusedOrUnreachableAsksForAReconnect() throws Exception {
        // A refused sign gives disconnect code 6 asking for a reconnect, an unreachable server
        // gives code 2, and an http URL raises neither connect nor disconnect.
        ws.connect2Access(access.url() + "/websocket?uid=u1&cid=1001&did=1&appId=a&sign=unissued", this);
        await("disconnect:6:true");
        access.stop();
        ws.connect2Access(access.url() + "/websocket?uid=u1&cid=1001&did=1&appId=a&sign=unissued", this);
        await("disconnect:2:true");
        ws.connect2Access("http://127.0.0.1/websocket", this);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, count("disconnect:"));
        assertNull(find("connect:"));
    }

    @Test
    public void inputSocketPingsMeasuresTheClockAndRetunesThePing2Interval() throws Exception {
        // With Countly initialised each pong is logged as a 10050 event: one after connect and one
        // more after a second.
        CountlyUtil.init(context, server.baseUrl() + "/countly", "k");
        HmcpManager.getInstance().setStreamType("RTMP");
        ws.setPingIntervalAndDelayTime(1000, 1, 1);
        ws.connect2Instance(instance.url("input") + "?cid=1", this);
        int pongs = countly("10050").size();
        await("connect:false");
        until(() -> countly("10050").size() == pongs + 1);
        advance(1);
        until(() -> countly("10050").size() == pongs + 2);

        // With pong2 held 60 ms and a new ping2 schedule, the next ping2 yields a first clock
        // event, a clock update follows and another after 10 more seconds, and a manual sendPing2
        // produces a new first clock.
        instance.setPong2Delay(60);
        ws.setPing2Interval("20,10;10,20;0,60");
        advance(1);
        // One clock on both ends: the offset is about 0, well under half the hold either way.
        long offset = Long.parseLong(await("firstClock:").substring(11));
        // substring(11) drops the 11-character firstClock: prefix.
        assertTrue("offset " + offset, Math.abs(offset) < 30);
        await("clock:");
        advance(10);
        until(() -> count("clock:") == 2);
        ws.sendPing2();
        until(() -> count("firstClock:") == 2);

        // A send flagged false leaves the user-operation timestamp at 0, the default send sets it,
        // and both reach the instance.
        ws.sendTextMessage(TYPE_INSTANCE, "key", false);
        assertEquals(0, ws.getLastUserOperationTimestamp());
        ws.sendTextMessage(TYPE_INSTANCE, "key");
        assertTrue(ws.getLastUserOperationTimestamp() > 0);
        until(() -> instance.inputReceived.size() == 2);

        // A client-side disconnect raises no disconnect event, even after 60 seconds of timers.
        ws.disconnect2Instance();
        assertFalse(ws.isConnect(TYPE_INSTANCE));
        until(() -> instance.getConnections().isEmpty());
        advance(60);
        assertNull(find("disconnect:"));

        // with no handler a pong2 is still measured
        ws.connect2Instance(instance.url("input") + "?cid=1", null);
        // With a null handler the socket still connects and logs pong2 samples.
        until(() -> ws.isConnect(TYPE_INSTANCE));
        int samples = countly("10050").size();
        ws.sendPing2();
        until(() -> countly("10050").size() > samples);
    }

    @Test
    public void screenSocketTellsObserversAndTracksItsHeartbeat() throws Exception {
        // The observer hears status 1 on connect and 2 on disconnect2InstanceWsServer; the exact
        // event order shows the Countly message reaches neither handler nor observer.
        ws.addObserver(TYPE_INSTANCE_WS_SERVER, this);
        ws.connect2InstanceWsServer(instance.url("screen"), this);
        await("observer:1");
        until(() -> instance.getConnections().stream().anyMatch(c -> "screen".equals(c.getAttachment())));
        instance.push("screen", COUNTLY);
        instance.push("screen", "order");
        await("observed:order");
        assertEquals("[connect:false, observer:1, text:order, observed:order]", events.toString());
        ws.sendTextMessage(TYPE_INSTANCE_WS_SERVER, "start");
        until(() -> instance.screenReceived.contains("start"));

        // With pings unanswered the heartbeat still reads normal after 20 seconds and abnormal
        // after 30.
        instance.setAnswerPings(false);
        advance(10);
        advance(10);
        assertTrue(ws.isHearBeatNormal(TYPE_INSTANCE_WS_SERVER));
        advance(10);
        assertFalse(ws.isHearBeatNormal(TYPE_INSTANCE_WS_SERVER));

        ws.disconnect2InstanceWsServer();
        await("observer:2");
        assertNull(find("disconnect:"));
    }

    @Test
    public void uploadSocketCarriesBinaryFramesAndDisconnect2UploadSilencesIt() throws Exception {
        ws.connect2Upload(instance.url("upload") + "?cid=1&act=1&proto=4", this);
        await("connect:false");
        byte[] frame = {1, 2, 3};
        ws.sendBinaryMessage(TYPE_UPLOAD, frame);
        // Changing the array after sending leaves the binary event showing 1, 2, 3;
        // disconnect2Upload then closes it with no disconnect event.
        frame[0] = 9;
        await("binary:[1, 2, 3]");
        ws.disconnect2Upload();
        assertFalse(ws.isConnect(TYPE_UPLOAD));
        until(() -> instance.getConnections().isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(find("disconnect:"));
    }

    @Test
    public void disconnectClosesAllButUploadWhoseDropIsStillReported() throws Exception {
        ws.connect2Instance(instance.url("input"), this);
        ws.connect2InstanceWsServer(instance.url("screen"), this);
        ws.connect2Upload(instance.url("upload") + "?cid=1&act=1&proto=4", this);
        until(() -> count("connect:") == 3);
        // disconnect closes input and screen but leaves upload open, so stopping the server raises
        // exactly one disconnect, the upload's.
        ws.disconnect();
        assertFalse(ws.isConnect(TYPE_INSTANCE) || ws.isConnect(TYPE_INSTANCE_WS_SERVER));
        assertTrue(ws.isConnect(TYPE_UPLOAD));
        instance.stop();
        await("disconnect:");
        assertEquals(1, count("disconnect:"));
    }

    /**
     * Each callback appends a tagged string to events, which the tests match by prefix or compare
     * whole.
     */
    @Override public void onConnect(boolean isReconnect) { events.add("connect:" + isReconnect); }
    @Override public void onDisconnect(int code, String reason, boolean needReconnect) { events.add("disconnect:" + code + ":" + needReconnect); }
    @Override public void onHeartBeatSuccess() { events.add("beat"); }
    @Override public void onClockDiffChange(long clockDiffTime, int pingpongTime) { events.add("clock:" + clockDiffTime + ":" + pingpongTime); }
    @Override public void onFirstDiffClockSuccess(long clockDiffTime) { events.add("firstClock:" + clockDiffTime); }
    @Override public void onTextMessage(String messageText) { events.add("text:" + messageText); }
    @Override public void onMessage(byte[] byteData) { events.add("binary:" + java.util.Arrays.toString(byteData)); }
    @Override public void onObserver(WebSocketManager.WebSocketType type, int status) { events.add("observer:" + status); }
    @Override public void onMessage(WebSocketManager.WebSocketType type, String message) { events.add("observed:" + message); }
}
