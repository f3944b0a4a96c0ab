/*
 * Drives the shared CloudFileManager end to end. Each test first connects a fresh
 * WebSocketManager's screen socket to an InstanceServer or UploadOrderServer and sets an ack
 * timeout config. It then uploads CloudFile entries built from temporary files, and every listener
 * callback is recorded as a string in events. The await helper pumps the paused main looper so
 * that check results, acks and timers run, and most tests assert the exact event sequence. Because
 * the manager is a singleton, connect sets the config again for each test, and tearDown
 * disconnects every socket and stops every server the test created.
 */
package com.privilin.hmcp.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.privilin.hmcp.beans.CloudFile;
import com.privilin.hmcp.beans.CloudFileConfig;
import com.privilin.hmcp.business.IWebSocket;
import com.privilin.hmcp.business.WebSocketManager;
import com.privilin.hmcp.enums.CloudOperation;
import com.privilin.hmcp.utils.FileUtil;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.java_websocket.WebSocket;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import standin.InstanceServer;
import standin.UploadOrderServer;

/**
 * Uploads through CloudFileManager.getInstance() over a WebSocketManager whose screen socket is
 * connected to the stand-in instance server. NATIVE graphics give BitmapFactory's mime type.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CloudFileManagerTest {

    /**
     * Upload size limit handed to UploadOrderServer: 5 * 1024 * 1024 = 5242880 bytes; the
     * rejection test builds a file one byte over it.
     */
    private static final long MAX = 5L * 1024 * 1024;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * A singleton, so its config and running state outlive a single test; connect overwrites the
     * config each time it is called.
     */
    private final CloudFileManager manager = CloudFileManager.getInstance();
    /**
     * Every server and socket is kept here, not just the latest, so tearDown also closes the ones
     * a second connect call replaced in webSocket.
     */
    private final List<InstanceServer> servers = new ArrayList<>();
    private final List<WebSocketManager> sockets = new ArrayList<>();
    /**
     * Copy-on-write so that listener callbacks arriving from socket threads can append while await
     * and the assertions read the list.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    /**
     * The socket from the most recent connect; listener() captures it, so a later connect does not
     * redirect an existing listener.
     */
    private WebSocketManager webSocket;
    /**
     * Set by connect to the server's upload path with cid=cid-1; the refused-socket test overrides
     * it with cid-9 before building its listener.
     */
    private String uploadUrl;

    @After
    public void tearDown() {
        for (WebSocketManager socket : sockets) {
            socket.disconnect();
        }
        for (InstanceServer server : servers) {
            server.stop();
        }
    }

    @Test
    public void uploadChecksAndSendsEachFileThenReportsSuccess() throws Exception {
        // A 3000 ms ack timeout gives UploadOrderServer enough time to answer each order.
        connect(new UploadOrderServer("bid-1", "cid-1", MAX), 3000);
        List<CloudFile> files = Arrays.asList(file(image("a.png", "png")), file(image("b.jpg", "jpg")));

        manager.upload(files, listener());
        assertTrue(manager.isRunning(CloudOperation.UPLOAD));
        // The second call comes while the first upload is running; it is refused through its own
        // listener with a stop naming both files, which is why that stop is the first event.
        manager.upload(files, listener());
        await(() -> events.contains("complete"));

        // the stand-in acks the end order only when size and md5 of the received bytes match
        assertEquals(Arrays.asList("stop upload task is running [a.png, b.jpg]",
                "success a.png", "success b.jpg", "complete"), events);
        assertFalse(manager.isRunning(CloudOperation.UPLOAD));
        // The upload socket closes only after completion is reported, so the test polls for it
        // instead of asserting at once.
        await(() -> !webSocket.isConnect(WebSocketManager.WebSocketType.TYPE_UPLOAD));
    }

    @Test
    public void aSecondTaskLeavesTheRunningUploadAlone() throws Exception {
        // This InstanceServer never acks. Its socket is kept before the next connect replaces
        // webSocket.
        InstanceServer silent = connect(new InstanceServer(), 100);
        WebSocketManager silentSocket = webSocket;
        connect(new UploadOrderServer("bid-1", "cid-1", MAX), 3000);
        manager.upload(Arrays.asList(file(image("a.png", "png")), file(image("b.jpg", "jpg"))), listener());
        await(() -> webSocket.isConnect(WebSocketManager.WebSocketType.TYPE_UPLOAD));

        InternalCloudFile file = checkedPng("c.png");
        CloudFileConfig config = new CloudFileConfig();
        config.setAckTimeout(100);
        // A separate UploadTask on the silent socket with a null listener and a 100 ms ack
        // timeout; it runs beside the manager's upload and must add nothing to events.
        UploadTask other = new UploadTask(silentSocket, config);
        assertFalse(other.isRunning());
        other.start(Collections.singletonList(file), null);
        assertTrue(other.isRunning());
        await(() -> events.contains("complete"));

        assertEquals(Arrays.asList("success a.png", "success b.jpg", "complete"), events);
        await(() -> !other.isRunning());
        // Six screen messages: the first start order plus five resends, as in the unanswered start
        // order test.
        assertEquals(6, silent.screenReceived.size());
    }

    @Test
    public void checkRejectsMissingTooSmallTooLargeWrongTypeAndEmptyNameFiles() throws Exception {
        connect(new UploadOrderServer("bid-1", "cid-1", MAX), 3000);
        // 1023 bytes is one below the 1024 byte minimum, so it fails with the same size message as
        // the oversized file.
        File small = bytes("small.png", 1023);
        File large = bytes("large.png", 0);
        // setLength grows the file to MAX + 1 bytes without writing 5 MB of data.
        try (RandomAccessFile raf = new RandomAccessFile(large, "rw")) {
            raf.setLength(MAX + 1);
        }
        CloudFile noName = file(small);
        noName.setName("");
        // text.png and c.gif both hold only 'x' bytes, so their content gives no image mime type
        // whatever the extension. The last two entries cover an empty name and a null element.
        List<CloudFile> files = Arrays.asList(file(new File(tmp.getRoot(), "missing.png")), file(small),
                file(large), file(bytes("text.png", 2048)), file(bytes("c.gif", 2048)), noName, null);

        manager.upload(files, listener());
        // Eight events: one failure for each of the seven entries, then a single stop because no
        // file passed the check.
        await(() -> events.size() == 8);

        // Failures arrive in input order, and the stop lists no files because none remained.
        assertEquals(Arrays.asList("fail missing.png 文件不存在", "fail small.png 文件大小超限",
                "fail large.png 文件大小超限", "fail text.png 文件类型不支持", "fail c.gif 文件类型不支持",
                "fail  参数为空或者长度为0", "fail null 参数为空或者长度为0",
                "stop {\"message\":\"no files to upload after file check\"} []"), events);
        assertFalse(manager.isRunning(CloudOperation.UPLOAD));
    }

    @Test
    public void serverErrorAcksStopTheUpload() throws Exception {
        File a = image("a.png", "png");
        List<CloudFile> files = Arrays.asList(file(a), file(image("b.png", "png")));
        // The server expects cid-9 while the listener sends cid-1, so the start order is refused
        // and its code arrives in the stop message.
        connect(new UploadOrderServer("bid-1", "cid-9", MAX), 3000);
        manager.upload(files, listener());
        await(() -> events.size() == 1);

        // This server's limit is one byte less than a.png's size. The local check passes, and the
        // server's size error stops the upload.
        connect(new UploadOrderServer("bid-1", "cid-1", a.length() - 1), 3000);
        manager.upload(files, listener());
        await(() -> events.size() == 2);

        assertEquals(Arrays.asList(
                "stop {\"message\":\"upload is enable: 10008[cid does not match]\"} [a.png, b.png]",
                "stop {\"message\":\"cid-1-10002[file size limit]\"} [a.png, b.png]"), events);
    }

    @Test
    public void unansweredStartOrderIsResentFiveTimesThenStops() throws Exception {
        // A silent server with a 100 ms ack timeout, so the resends run out quickly.
        InstanceServer server = connect(new InstanceServer(), 100);

        manager.upload(Arrays.asList(file(image("a.png", "png")), file(image("b.png", "png"))), listener());
        await(() -> !events.isEmpty());

        assertEquals(Collections.singletonList(
                "stop {\"message\":\"start order ack is time out\"} [a.png, b.png]"), events);
        // The original start order plus five resends makes six; the sixth still names a.png, so no
        // later file was tried.
        assertEquals(6, server.screenReceived.size());
        assertTrue(server.screenReceived.get(5).contains("\"fileName\":\"a.png\""));
    }

    @Test
    public void cancelStopsTheCheckSilentlyAndTheUploadWithItsRemainingFiles() throws Exception {
        connect(new UploadOrderServer("bid-1", "cid-1", MAX), 3000);
        List<CloudFile> files = Arrays.asList(file(image("a.png", "png")), file(image("b.png", "png")));

        manager.upload(files, listener());
        // Cancelled while the file check is still running: no event is produced, since the only
        // event asserted later comes from the second run.
        manager.cancel(CloudOperation.UPLOAD);
        assertFalse(manager.isRunning(CloudOperation.UPLOAD));

        manager.upload(files, listener());
        await(() -> webSocket.isConnect(WebSocketManager.WebSocketType.TYPE_UPLOAD));
        // This cancel comes after the upload socket has opened, so it ends the upload with a stop
        // that lists both remaining files.
        manager.cancel(CloudOperation.UPLOAD);
        await(() -> !events.isEmpty());

        assertEquals(Collections.singletonList("stop {\"message\":\"cancel called\"} [a.png, b.png]"), events);
        assertFalse(manager.isRunning(CloudOperation.UPLOAD));
    }

    @Test
    public void screenSocketCloseStopsTheUpload() throws Exception {
        InstanceServer server = connect(new UploadOrderServer("bid-1", "cid-1", MAX), 3000);

        manager.upload(Arrays.asList(file(image("a.png", "png")), file(image("b.png", "png"))), listener());
        await(() -> webSocket.isConnect(WebSocketManager.WebSocketType.TYPE_UPLOAD));
        // Closes, from the server side, the connections whose attachment is "screen", leaving the
        // upload connection open.
        for (WebSocket conn : server.getConnections()) {
            if ("screen".equals(conn.getAttachment())) {
                conn.close();
            }
        }
        await(() -> !events.isEmpty());

        // Losing the screen socket is reported with the same message as an explicit cancel.
        assertEquals(Collections.singletonList("stop {\"message\":\"cancel called\"} [a.png, b.png]"), events);
        assertFalse(manager.isRunning(CloudOperation.UPLOAD));
    }

    @Test
    public void refusedUploadSocketHangsUpOnceWithRetryThenStops() throws Exception {
        // cid-9 in the upload URL makes the server refuse the upload socket itself.
        uploadUrl = connect(new UploadOrderServer("bid-1", "cid-1", MAX), 3000).url("upload") + "?cid=cid-9";
        // Resets the manager's retry state, so this run gets exactly one retry: a hang-up with
        // retry true, then one with false.
        manager.resetRetry();

        manager.upload(Arrays.asList(file(image("a.png", "png")), file(image("b.png", "png"))), listener());
        await(() -> events.size() == 3);

        assertEquals(Arrays.asList("hangUp true", "hangUp false",
                "stop {\"message\":\"upload socket disconnect\"} [a.png, b.png]"), events);
        assertFalse(manager.isRunning(CloudOperation.UPLOAD));
    }

    @Test
    public void hangUpIsKeptUntilItsContentIsTaken() throws Exception {
        CloudFile a = file(image("a.png", "png"));
        CloudFile noPath = new CloudFile();
        noPath.setName("b.png");
        // Neither a null file nor one without a path is kept as a hang-up task.
        manager.hangUp(null);
        manager.hangUp(noPath);
        assertFalse(manager.hasHangUpTask());

        manager.hangUp(a);
        assertTrue(manager.hasHangUpTask());
        // While a hang-up task is pending, the manager reports both operations as running.
        assertTrue(manager.isRunning(CloudOperation.UPLOAD));
        assertTrue(manager.isRunning(CloudOperation.DOWNLOAD));
        // Taking the content clears it: a second call returns null and the running state drops.
        CloudFile content = manager.getHandUpContent();

        assertEquals(a.getName(), content.getName());
        assertEquals(a.getPath(), content.getPath());
        assertFalse(manager.hasHangUpTask());
        assertNull(manager.getHandUpContent());
        assertFalse(manager.isRunning(CloudOperation.UPLOAD));
    }

    @Test
    public void checkTokenValidUsesTheConfiguredTimeOrTwoMinutes() {
        CloudFileConfig config = new CloudFileConfig();
        // With a 1000 ms valid time, a token stamped now is valid and one 1000 ms old is not, so
        // the boundary itself counts as expired.
        config.setStokenValidTime(1000);
        manager.setConfig(config);
        long now = System.currentTimeMillis();
        assertTrue(manager.checkTokenValid(now));
        assertFalse(manager.checkTokenValid(now - 1000));

        // A null config falls back to 120000 ms: 110000 ms old is still valid, 120000 ms old is
        // not.
        manager.setConfig(null);
        assertTrue(manager.checkTokenValid(now - 110000));
        assertFalse(manager.checkTokenValid(now - 120000));
    }

    @Test
    public void downloadFileSendsStartOrdersThatNoAckReaches() throws Exception {
        InstanceServer server = connect(new InstanceServer(), 100);
        List<InternalCloudFile> files = new ArrayList<>();
        for (String name : new String[]{"a.png", "b.png"}) {
            // downloadFile takes InternalCloudFile entries directly, so checkedPng fills in what
            // the file check would have set.
            files.add(checkedPng(name));
        }
        CloudFileConfig config = new CloudFileConfig();
        config.setAckTimeout(100);

        manager.downloadFile(webSocket, config, files);
        assertTrue(manager.isRunning(CloudOperation.DOWNLOAD));
        await(() -> !manager.isRunning(CloudOperation.DOWNLOAD));

        // Six sends again, all naming a.png. The listener is never involved, so events stays
        // empty.
        assertEquals(6, server.screenReceived.size());
        assertTrue(server.screenReceived.get(5).contains("\"fileName\":\"a.png\""));
        assertTrue(events.isEmpty());
    }

    /** Starts the server, connects a new WebSocketManager's screen socket to it, sets the config. */
    private <T extends InstanceServer> T connect(T server, long ackTimeout) {
        server.start();
        servers.add(server);
        webSocket = new WebSocketManager(RuntimeEnvironment.getApplication());
        sockets.add(webSocket);
        webSocket.connect2InstanceWsServer(server.url("screen"), null);
        // Waits for the screen socket before the test uploads anything.
        await(() -> webSocket.isConnect(WebSocketManager.WebSocketType.TYPE_INSTANCE_WS_SERVER));
        uploadUrl = server.url("upload") + "?cid=cid-1";
        CloudFileConfig config = new CloudFileConfig();
        config.setAckTimeout(ackTimeout);
        manager.setConfig(config);
        return server;
    }

    private IUploadListener listener() {
        // Copied into finals so the listener keeps the socket and URL current at creation time.
        final IWebSocket socket = webSocket;
        final String url = uploadUrl;
        return new IUploadListener() {
            @Override
            public void onStop(CloudOperation operation, String message, List<CloudFile> files) {
                List<String> names = new ArrayList<>();
                for (CloudFile file : files) {
                    names.add(file.getName());
                }
                // Records the message and the names of the files that were still outstanding when
                // the upload stopped.
                events.add("stop " + message + " " + names);
            }

            @Override
            public void onFail(CloudFile file, String message) {
                events.add("fail " + file.getName() + " " + message);
            }

            @Override
            public String getUploadUrl() {
                return url;
            }

            @Override
            public IWebSocket getWebSocket() {
                return socket;
            }

            @Override
            public String getBid() {
                return "bid-1";
            }

            @Override
            public String getCid() {
                return "cid-1";
            }

            @Override
            public void onSuccess(CloudOperation operation, CloudFile file) {
                events.add("success " + file.getName());
            }

            @Override
            public void onComplete(CloudOperation operation) {
                events.add("complete");
            }

            @Override
            public void onError(CloudOperation operation, String message) {
                events.add("error " + message);
            }

            @Override
            public void onHangUp(boolean retry) {
                events.add("hangUp " + retry);
            }
        };
    }

    /**
     * Runs the main looper (check results, screen socket acks) until done, at most 30 s. The
     * paused looper clock, which the ack timer and the end order delay wait on, follows real time.
     */
    private void await(BooleanSupplier done) {
        // Caps each wait at 30 seconds of real time.
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out: " + events, System.currentTimeMillis() < end);
            // Runs main-looper tasks due within the next 10 ms; the sleep then lets socket threads
            // make progress and keeps the looper clock roughly in step with real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private CloudFile file(File f) {
        CloudFile file = new CloudFile();
        file.setName(f.getName());
        // The path holds the parent directory with a trailing separator, and the name is kept
        // separately.
        file.setPath(f.getParent() + File.separator);
        return file;
    }

    /** A noise image of a few KB, so that it passes the 1024 byte minimum. */
    /** A PNG with the size, type and md5 that the type check fills in. */
    private InternalCloudFile checkedPng(String name) throws Exception {
        File f = image(name, "png");
        InternalCloudFile file = new InternalCloudFile(file(f));
        // Size, mime type and md5 are set by hand to match what the type check would compute for
        // this PNG.
        file.fileSize = f.length();
        file.type = "image/png";
        file.md5 = FileUtil.getFileMd5(f);
        return file;
    }

    private File image(String name, String format) throws Exception {
        BufferedImage image = new BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB);
        // A 40 x 40 image has 1600 pixels, each filled with seeded noise. Seeding by the name's
        // hashCode makes each file repeatable and different per name, and the noise keeps the
        // compressed file above 1024 bytes.
        Random random = new Random(name.hashCode());
        for (int i = 0; i < 1600; i++) {
            image.setRGB(i % 40, i / 40, random.nextInt());
        }
        File f = new File(tmp.getRoot(), name);
        // ImageIO.write returns false when no writer exists for the format, so the assertion
        // catches an unsupported format.
        assertTrue(ImageIO.write(image, format, f));
        return f;
    }

    private File bytes(String name, int size) throws Exception {
        File f = new File(tmp.getRoot(), name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            // Writes size copies of 'x'; a size of 0 creates an empty file.
            byte[] data = new byte[size];
            Arrays.fill(data, (byte) 'x');
            out.write(data);
        }
        return f;
    }
}
