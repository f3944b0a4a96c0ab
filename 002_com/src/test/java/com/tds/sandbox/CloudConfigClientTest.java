/*
 * Runs CloudConfigClient against a local HTTPS table service filled with rows and one file,
 * covering list and record queries, refused and malformed answers, plain URL fetches and the
 * client's task queue. One server serves all tests of the class: the first @Before starts it, the
 * rest reuse it, and it is closed after the last test. Several checks repeat a call on a second
 * thread to show the answers do not depend on the calling thread.
 */
package com.tds.sandbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import stubs.config.ConfigTableServer;

/**
 * The JDK's TLS, not Robolectric's Conscrypt provider, on both ends: with Conscrypt first the
 * JDK's TLS classes fail to initialise. The service starts with the first test, once the provider
 * is set for this class.
 */
@ConscryptMode(ConscryptMode.Mode.OFF)
@RunWith(RobolectricTestRunner.class)
public class CloudConfigClientTest {
    private static ConfigTableServer server;
    private CloudConfigClient client;

    @Before
    public void startService() throws Exception {
        if (server == null) {
            startServer();
        }
        // A new client for each test, with the id and key the service was created with; a client
        // with another key is refused.
        client = new CloudConfigClient("localhost", "app-id", "app-key");
    }

    private static void startServer() throws Exception {
        server = new ConfigTableServer("app-id", "app-key");
        // Each of the four package tables holds com.a, com.b and com.c, so a query answers only
        // those of its arguments.
        for (String table : new String[]{"SFIWhiteList", "ThemisBlackList", "TOLBWhiteList", "SAFRWhiteList"}) {
            for (String pkg : new String[]{"com.a", "com.b", "com.c"}) {
                server.addRow(table, "{\"package_name\":\"" + pkg + "\"}");
            }
        }
        // Edge rows: the third easy list has a short updatedAt and no metaData, com.a's black list
        // names ads twice plus an empty name, com.b's holds only an empty name, and com.b's game
        // config has nothing but its package name.
        server.addRow("PIPDeviceBlackList", "{\"device\":\"Pixel 5\"}").addRow("PIPDeviceBlackList", "{\"device\":\"SM-G991\"}")
                .addRow("PIPDeviceBlackList", "{\"device\":\"Mi 11\"}")
                .addRow("PIPWhiteList", "{\"package_name\":\"com.a\",\"component_name\":\"com.a/.Pip\"}")
                .addRow("PIPWhiteList", "{\"package_name\":\"com.b\",\"component_name\":\"com.b/.Video\"}")
                .addRow("EasyLists", "{\"name\":\"ads\",\"updatedAt\":\"2024-01-01T00:00:00.000Z\","
                        + "\"easylist\":{\"url\":\"https://localhost/lists/ads.txt\",\"metaData\":{\"size\":1234}}}")
                .addRow("EasyLists", "{\"name\":\"trackers\",\"updatedAt\":\"2024-02-01T00:00:00.000Z\","
                        + "\"easylist\":{\"url\":\"https://localhost/lists/trackers.txt\",\"metaData\":{\"size\":56}}}")
                .addRow("EasyLists", "{\"name\":\"broken\",\"updatedAt\":\"2024-03-01\",\"easylist\":{\"url\":\"x\"}}")
                .addRow("UrlBlackList", "{\"package_name\":\"com.a\",\"easylists\":[\"ads\",\"\",\"ads\",\"trackers\"]}")
                .addRow("UrlBlackList", "{\"package_name\":\"com.b\",\"easylists\":[\"\"]}")
                .addRow("GameConfigs", "{\"package_name\":\"com.a\",\"sfi_enable\":true,\"themis_enable\":false,"
                        + "\"tolb_enable\":true,\"safr_enable\":true,\"outside_visible\":true,\"vulkan_enable\":false,"
                        + "\"pip_activity\":\"com.a.Pip\",\"url_block_rules\":[\"||ads.test^\",\"\"]}")
                .addRow("GameConfigs", "{\"package_name\":\"com.b\"}")
                .addFile("/lists/ads.txt", "||ads.test^\n");
        // The JDK's default SSL context reads these properties when it is first built, so they are
        // set before any HTTPS use in the process; they point it at the trust store the service
        // wrote.
        File trust = File.createTempFile("config-trust", ".p12");
        server.writeTrustStore(trust, "changeit");
        System.setProperty("javax.net.ssl.trustStore", trust.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        server.start();
    }

    /**
     * Runs once after the class, closing the server that all tests share.
     */
    @AfterClass
    public static void stopService() throws Exception {
        server.close();
    }

    @Test
    public void listQueriesAnswerTheMatchingRows() throws Exception {
        List<String> ab = List.of("com.a", "com.b");
        // Answers follow table order and drop unknown packages: (com.b, com.a) gives [com.a,
        // com.b], com.z is dropped, and no arguments give an empty list.
        assertEquals(ab, client.querySfiWhiteList("com.a", "com.b", "com.z"));
        assertEquals(ab, client.queryThemisBlackList("com.b", "com.a"));
        assertEquals(ab, client.queryTolbWhiteList("com.a", "com.b"));
        assertEquals(List.of("com.c"), client.querySafrWhiteList("com.c"));
        assertEquals(List.of(), client.querySafrWhiteList());
        // The device query takes a JSON array string; of its three names, the last is not in the
        // table and is dropped, and the PIP white list maps each package to its component.
        assertEquals(List.of("Pixel 5", "Mi 11"), client.queryPipDeviceBlackList("[\"Pixel 5\",\"Mi 11\",\"X\"]"));
        assertEquals(Map.of("com.a", "com.a/.Pip", "com.b", "com.b/.Video"), client.queryPipWhiteList("com.a", "com.b"));
    }

    @Test
    public void recordQueriesFillTheirFields() throws Exception {
        List<CloudConfigClient.EasyList> lists = client.queryEasyLists("ads", "trackers");
        assertEquals(2, lists.size());
        assertEquals("ads", lists.get(0).name);
        assertEquals("2024-01-01T00:00:00.000Z", lists.get(0).updatedAt);
        assertEquals("https://localhost/lists/ads.txt", lists.get(0).url);
        // Size comes from easylist.metaData.size in the row.
        assertEquals(1234, lists.get(0).size);
        assertEquals(56, lists.get(1).size);

        List<CloudConfigClient.UrlBlackList> black = client.queryUrlBlackLists("com.a", "com.b");
        assertEquals("com.a", black.get(0).packageName);
        // Names collapse into a set: [ads, "", ads, trackers] becomes {ads, trackers}, and [""]
        // becomes an empty set.
        assertEquals(Set.of("ads", "trackers"), black.get(0).easylists);
        assertEquals(Set.of(), black.get(1).easylists);

        List<CloudConfigClient.GameConfig> games = client.queryGameConfigs("com.a", "com.b");
        CloudConfigClient.GameConfig a = games.get(0);
        CloudConfigClient.GameConfig b = games.get(1);
        assertTrue(a.sfiEnable && !a.themisEnable && a.tolbEnable && a.safrEnable && a.outsideVisible && !a.vulkanEnable);
        assertEquals("com.a.Pip", a.pipActivity);
        assertEquals(Set.of("||ads.test^"), a.urlBlockRules);
        assertEquals("com.b", b.packageName);
        // Fields missing from com.b's row take defaults: sfi, tolb, safr and outside visibility
        // false, themis and vulkan true, an empty PIP activity and null block rules, while the
        // empty rule in com.a's row is dropped.
        assertFalse(b.sfiEnable || b.tolbEnable || b.safrEnable || b.outsideVisible);
        assertTrue(b.themisEnable && b.vulkanEnable);
        assertEquals("", b.pipActivity);
        assertNull(b.urlBlockRules);
    }

    @Test
    public void refusedRequestsAndUnexpectedBodiesThrow() throws Exception {
        CloudConfigClient wrongKey = new CloudConfigClient("localhost", "app-id", "other-key");
        // A wrong key and the malformed broken row both end in SandboxException rather than an
        // empty answer.
        assertThrows(SandboxException.class, () -> wrongKey.querySfiWhiteList("com.a"));
        assertThrows(SandboxException.class, () -> client.queryEasyLists("broken"));
        AtomicReference<Object> fromWorker = new AtomicReference<>();
        Thread worker = new Thread(() -> {
            try {
                fromWorker.set(client.queryPipDeviceBlackList("[\"Mi 11\"]"));
                wrongKey.queryTolbWhiteList("com.a");
            } catch (SandboxException e) {
                // On the throw, the worker keeps its earlier result next to the exception, so the
                // asserts check both a good answer and a refusal made off the test thread.
                fromWorker.set(List.of(fromWorker.get(), e));
            }
        });
        worker.start();
        worker.join();
        assertEquals(List.of("Mi 11"), ((List<?>) fromWorker.get()).get(0));
        assertTrue(((List<?>) fromWorker.get()).get(1) instanceof SandboxException);
    }

    @Test
    public void fetchUrlGivesTheBodyOnlyOn200() throws Exception {
        assertEquals("||ads.test^\n", client.fetchUrl("https://localhost/lists/ads.txt"));
        // A path the service does not have gives null, not an exception.
        assertNull(client.fetchUrl("https://localhost/lists/missing.txt"));
        List<String> fromWorker = Collections.synchronizedList(new ArrayList<>());
        Thread worker = new Thread(() -> {
            fromWorker.add(client.fetchUrl("https://localhost/lists/ads.txt"));
            fromWorker.add(client.fetchUrl("https://localhost/lists/missing.txt"));
        });
        worker.start();
        worker.join();
        // Arrays.asList is used because List.of rejects null elements.
        assertEquals(Arrays.asList("||ads.test^\n", null), fromWorker);
    }

    @Test
    public void postWithPriorityRunsTasksAtTheFrontWhenAsked() throws Exception {
        CountDownLatch busy = new CountDownLatch(1);
        CountDownLatch done = new CountDownLatch(2);
        List<String> order = Collections.synchronizedList(new ArrayList<>());
        // The first task blocks until busy is released, so the next two are posted while it runs;
        // the one whose second argument answers true still runs before the task posted ahead of
        // it.
        client.postWithPriority(() -> awaitQuietly(busy), () -> false);
        client.postWithPriority(() -> { order.add("queued"); done.countDown(); }, () -> false);
        client.postWithPriority(() -> { order.add("front"); done.countDown(); }, () -> true);
        busy.countDown();
        // Five seconds bound the wait, so a lost task fails the test instead of hanging it.
        assertTrue(done.await(5, TimeUnit.SECONDS));
        assertEquals(List.of("front", "queued"), order);
    }

    /**
     * Also bounded to five seconds; an interrupt just ends the wait early.
     */
    private static void awaitQuietly(CountDownLatch latch) {
        try {
            latch.await(5, TimeUnit.SECONDS);
        } catch (InterruptedException ignored) {
        }
    }
}
