/*
 * Drives HmRtcAdapter through signalling and a peer connection against a local SignalServer under
 * Robolectric, recording every callback as a string. start() installs one dynamic proxy as both
 * the streamer and the player callback, so each call lands in a shared list as "methodName[args]".
 * await() polls that list while pumping the main looper, and received() polls the messages the
 * server got. The tests connect, then check the messages exchanged, stream stats, disconnects,
 * reconnects, errors and engine hooks. tearDown disconnects and resets the static callback and the
 * global RTC config so nothing leaks into the next test.
 */
package org.webrtc.haima;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import io.socket.client.IO;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.hmwebrtc.IceCandidate;
import org.hmwebrtc.SurfaceViewRenderer;
import org.hmwebrtc.audio.WebRtcAudioTrack;
import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.webrtc.privilin.HmRtcGlobalConfig;

import standin.SignalServer;

/** The stream adapter as the cloud-play SDK drives it, against the signalling and engine stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class HmRtcAdapterTest {
    /**
     * Room id passed to initAdapter. Messages sent to the room carry it, and the server's kick,
     * drop and send calls address it.
     */
    private static final String ROOM = "cid7-room1";
    /**
     * A copy-on-write list, since callbacks may arrive on other threads while the test iterates
     * over or clears it.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private final Context context = RuntimeEnvironment.getApplication();
    private final HmRtcAdapter adapter = new HmRtcAdapter();
    /**
     * Stays null until a test creates a server; tearDown and await check for that.
     */
    private SignalServer server;

    private void start(String coturn, String signalUrl) {
        start(coturn, signalUrl, new IO.Options());
    }

    private void start(String coturn, String signalUrl, IO.Options options) {
        // Records each call as the method name plus Arrays.toString of its arguments, for example
        // onFps[60], or the bare name for a call with no arguments. It always returns null.
        Object callback = Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{HmStreamerCallback.class, HmPlayerCallback.class}, (proxy, method, args) -> {
                    events.add(method.getName() + (args == null ? "" : Arrays.toString(args)));
                    return null;
                });
        adapter.setHmStreamerCallback((HmStreamerCallback) callback);
        adapter.setHmPlayerCallback((HmPlayerCallback) callback);
        // initAdapter's "token" is the comma-separated STUN/TURN list of the room.
        adapter.initAdapter(context, new SurfaceViewRenderer(context), coturn, signalUrl, ROOM, null, options);
        adapter.createConnect();
    }

    private void connect() throws Exception {
        // The server offers H264 at 1280x720, 60 fps and 4000 kbit/s; reportsStreamStats reads
        // these values back.
        server = new SignalServer("H264", 1280, 720, 60, 4000);
        start("stun:127.0.0.1:3478", server.url());
        await("onConnected");
    }

    /** Waits, running the main looper, until an event starts with the text; returns it. */
    private String await(String prefix) throws InterruptedException {
        // Up to 500 passes of looper idle plus 20 ms, about 10 s, before failing with the events
        // seen and the server's messages.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (String event : events) {
                if (event.startsWith(prefix)) {
                    return event;
                }
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no " + prefix + " in " + events + (server == null ? "" : "; server got " + server.received));
    }

    /** The body of the first such event the server got, waiting up to 2 s for it. */
    private String received(String event) throws InterruptedException {
        // Each server message is a JSONArray of event name and body. This gives up after 100
        // passes of 20 ms and returns null rather than failing, so callers can assert that a
        // message is absent.
        for (int i = 0; i < 100; i++) {
            for (JSONArray message : server.received) {
                if (message.optString(0).equals(event)) {
                    return message.optString(1);
                }
            }
            Thread.sleep(20);
        }
        return null;
    }

    @After
    public void tearDown() throws Exception {
        // Disconnects first, then clears the static countly callback and parses an empty config.
        // Both outlive the adapter, so a switch set by one test would otherwise reach the next.
        adapter.disconnect();
        HmRtcAdapter.setCountlyEventRecorderCallback(null);
        HmRtcGlobalConfig.parseRtcConfig(Collections.emptyMap());
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void playsStreamOfRoom() throws Exception {
        connect();
        // The join goes out with body {"type":"join"}. The offer that follows carries H264 on
        // payload type 96, and the answer sent back is recvonly.
        assertTrue(events.contains("onSignalConnected"));
        assertTrue(events.contains("onSignalSendMessage[" + ROOM + ", join, {\"type\":\"join\"}]"));
        assertTrue(await("onSignalReceiveMessage[offer, v=0").contains("a=rtpmap:96 H264/90000"));
        assertTrue(events.contains("onCreateAnswer"));
        assertTrue(await("onSignalSendMessage[" + ROOM + ", answer, ").contains("a=recvonly"));
        assertTrue(await("onSignalReceiveMessage[candidate:1 1 udp").endsWith("typ host generation 0, ]"));
        // On the wire the join is addressed with to set to ROOM, and the answer's JSON escapes
        // slashes, hence UDP\/TLS.
        assertTrue(received("join").contains("\"to\":\"" + ROOM + "\""));
        assertTrue(received("answer").contains("m=video 9 UDP\\/TLS\\/RTP\\/SAVPF 96"));
        // Only the server-reflexive candidate is sent, the host one is kept back.
        assertTrue(received("candidate").contains("typ srflx"));
        assertEquals(1, server.received.stream().filter(m -> m.optString(0).equals("candidate")).count());
        assertTrue(adapter.isPlaying());
        assertTrue(adapter.isConnected());
        // a local candidate the engine withdraws is withdrawn from the room too
        adapter.onIceCandidatesRemoved(new IceCandidate[]{new IceCandidate("0", 0, "candidate:2 1 udp 1686052607 127.0.0.1 9 typ srflx")});
        // String.valueOf turns a missing message into "null", so the check fails instead of
        // throwing a NullPointerException.
        assertTrue(String.valueOf(received("remove-candidates")).contains("typ srflx"));
    }

    @Test
    public void reportsStreamStats() throws Exception {
        connect();
        assertEquals("onFrameResolution[1280, 720]", await("onFrameResolution"));
        // Waits up to about 5 s for at least three onBitrate events, then takes the last one.
        for (int i = 0; i < 100 && events.stream().filter(e -> e.startsWith("onBitrate")).count() < 3; i++) {
            Thread.sleep(50);
        }
        assertTrue(events.contains("onFps[60]"));
        String bitrate = events.stream().filter(e -> e.startsWith("onBitrate")).reduce((a, b) -> b).get();
        // 4000 kbit/s over one stats period is about 500000 bytes, not the running total.
        long bytes = Long.parseLong(bitrate.replaceAll("\\D", ""));
        assertTrue(bitrate, bytes > 300000 && bytes < 800000);
        assertTrue(events.contains("onFrameDecode[4]"));
        HmFrameDelayInfo info = adapter.getFrameDelayInfo();
        // Locks the info object while its fields are read together.
        synchronized (info) {
            assertEquals("H264", info.getCodecName());
            assertEquals(720, info.getFrameHeightReceived());
            assertEquals(1, info.getCurrentRoundTripTime());
            assertTrue(info.getNetTime() >= 0 && info.getNetTime() < 10000);
        }
        events.clear();
        // After resetStreamInfo the resolution is reported again, so the adapter does not suppress
        // a size it has already seen.
        adapter.resetStreamInfo();
        assertEquals("onFrameResolution[1280, 720]", await("onFrameResolution"));
    }

    @Test
    public void disconnectClosesSignallingAndPeerConnection() throws Exception {
        connect();
        adapter.disconnect();
        // Waits up to 2 s for the server to see the socket close.
        for (int i = 0; i < 100 && !server.getConnections().isEmpty(); i++) {
            Thread.sleep(20);
        }
        assertTrue(server.getConnections().isEmpty());
        assertFalse(adapter.isConnected());
        // Callbacks posted before the disconnect (e.g. the local candidate sent) still run; none after it.
        shadowOf(Looper.getMainLooper()).idle();
        events.clear();
        // A native callback sent after the disconnect, followed by 1.2 s and a looper pass, must
        // leave the event list empty.
        HmRtcAdapter.nativeCallbackDirectly("onIDRArrived", "1");
        Thread.sleep(1200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[]", events.toString());
    }

    @Test
    public void serverDisconnectIsReported() throws Exception {
        connect();
        // Kicking the room from the server side is reported to the callback as
        // onSignalDisconnected.
        server.kick(ROOM);
        await("onSignalDisconnected");
    }

    @Test
    public void rtcConfigSwitchesReachEngine() throws Exception {
        server = new SignalServer("H265", 1920, 1080, 30, 8000);
        start("stun:127.0.0.1:3478", server.url());
        // Without the H265 switch, the H265 offer cannot be answered and the failure message names
        // the missing codec.
        assertTrue(await("onConnectFailed").startsWith("onConnectFailed[createSDP error: No supported codec for m=video"));
        adapter.disconnect();
        server.stop();
        events.clear();

        // Switch values are strings, with "1" turning H265 on; tearDown undoes both switches by
        // parsing an empty map.
        HmRtcGlobalConfig.parseRtcConfig(Map.of("rtc_open_h265", "1", "rtc_drop_candidate_gray_percent", "100"));
        server = new SignalServer("H265", 1920, 1080, 30, 8000);
        start("stun:127.0.0.1:3478", server.url());
        await("onConnected");
        assertTrue(received("answer").contains("a=rtpmap:96 H265"));
        // Without the room's STUN server only the host candidate is gathered, and it is kept back.
        assertNull(received("candidate"));
    }

    @Test
    public void candidateBeforeOfferIsDropped() throws Exception {
        server = new SignalServer("H264", 1280, 720, 60, 4000);
        // With offerOnJoin false the server holds its offer back, so candidates can arrive first.
        // The adapter reports them through onCatchExceptionMsg, never passes them on as received
        // messages, and still connects once the offer follows.
        server.offerOnJoin = false;
        start("stun:127.0.0.1:3478", server.url());
        await("onCatchExceptionMsg[onRecvRemoteJoin");
        server.sendCandidates(ROOM);
        await("onCatchExceptionMsg[onRemoteRestart-->recved Candidate before OFFER msg]");
        assertFalse(events.stream().anyMatch(e -> e.startsWith("onSignalReceiveMessage[candidate")));
        server.sendOffer(ROOM);
        await("onConnected");
    }

    @Test
    public void secondOfferForcesDisconnect() throws Exception {
        connect();
        // A second offer on a connected room is not renegotiated; the adapter reports
        // onLostAllConnection instead.
        server.sendOffer(ROOM);
        assertEquals("onDisconnect[onLostAllConnection]", await("onDisconnect"));
    }

    @Test
    public void droppedTransportReconnects() throws Exception {
        connect();
        // Dropping the transport makes the client reconnect on its own, and the test expects the
        // reconnecting, reconnect and connected-again notices.
        server.drop(ROOM);
        await("onSignalStatus[Signal reconnecting]");
        await("onSignalStatus[Signal reconnect]");
        await("onCatchExceptionMsg[Signal connected again");
    }

    @Test
    public void unreachableSignalServerReportsStatus() throws Exception {
        IO.Options options = new IO.Options();
        // Two attempts with the delay capped at 1 s let the whole failure sequence fit within
        // await's roughly 10 s; nothing is expected to listen on loopback port 1.
        options.reconnectionAttempts = 2;
        options.reconnectionDelayMax = 1000;
        start("stun:127.0.0.1:3478", "http://127.0.0.1:1", options);
        assertTrue(await("onSignalStatus[Signal connect error-->").contains("websocket error"));
        await("onSignalStatus[Signal reconnecting]");
        await("onSignalStatus[Signal reconnect error-->");
        await("onSignalStatus[Signal reconnect failed-->");
        assertFalse(events.contains("onSignalConnected"));

        adapter.disconnect();
        events.clear();
        // The space in the URL is rejected as an illegal character before any connection is tried,
        // and this is reported as onRtcError.
        start("stun:127.0.0.1:3478", "http://127.0.0.1:1/a room");
        assertTrue(await("onRtcError[Signal server address error").contains("Illegal character"));
    }

    @Test
    public void peerConnectionErrors() throws Exception {
        server = new SignalServer("H264", 1280, 720, 60, 4000);
        // An ICE server string that is not a URI makes peer connection creation fail.
        start("not-an-ice-uri", server.url());
        assertEquals("onConnectFailed[PEER_CONNECTION_FAILED]", await("onConnectFailed"));
        adapter.disconnect();
        server.stop();
        events.clear();

        connect();
        // Withdrawing the remote candidates ends ICE, which is reported as ICE_CONNECTION_FAILED
        // and then onLostAllConnection.
        server.sendRemoveCandidates(ROOM);
        assertEquals("onConnectFailed[ICE_CONNECTION_FAILED]", await("onConnectFailed"));
        assertEquals("onDisconnect[onLostAllConnection]", await("onDisconnect"));
        assertFalse(adapter.isConnected());
    }

    @Test
    public void engineHooksReachAdapter() throws Exception {
        // An empty ICE list and an unreachable URL: these hooks are used on an initialised adapter
        // with no live connection.
        start("", "http://127.0.0.1:1");
        adapter.setSpeakerMute(true);
        assertTrue(WebRtcAudioTrack.isSpeakerMute());
        adapter.setSpeakerMute(false);
        assertFalse(WebRtcAudioTrack.isSpeakerMute());

        assertFalse(HmRtcAdapter.isCountlyEventRecorderCallbackSet());
        HmRtcAdapter.setCountlyEventRecorderCallback((type, param) -> events.add("countly " + type + " " + param));
        assertTrue(HmRtcAdapter.isCountlyEventRecorderCallbackSet());
        // The parameter is form-URL-encoded before it reaches the callback, so the space becomes +
        // and & becomes %26.
        HmRtcAdapter.recordCountlyEvent(13248, "a b&c");
        assertTrue(events.contains("countly 13248 a+b%26c"));

        // Dispatches by method name with a string argument. The non-numeric "late" makes the
        // reflective call fail, and that failure is reported as onCatchExceptionMsg naming the
        // call and the InvocationTargetException.
        HmRtcAdapter.nativeCallbackDirectly("onIDRArrived", "15");
        HmRtcAdapter.nativeCallbackDirectly("onIDRDecoded", "16");
        HmRtcAdapter.nativeCallbackDirectly("onIDRRendered", "17");
        HmRtcAdapter.nativeCallbackDirectly("onRtcNativeWarning", "decoder slow");
        HmRtcAdapter.nativeCallbackDirectly("onIDRArrived", "late");
        await("onCatchExceptionMsg[Exception, call: onIDRArrived, java.lang.reflect.InvocationTargetException");
        assertTrue(events.containsAll(Arrays.asList("onIDRArrived[15]", "onIDRDecoded[16]", "onIDRRendered[17]")));
    }
}
