/*
 * Drives the play flow of HmcpRequestManager: play() starts a cloud instance for a user, token and
 * package. After each play the tests inspect what the local server holds for that cid, the events
 * the manager raised, the access socket connections and the cid cached in preferences. Later steps
 * reuse the same manager and its cached cid to cover refusal, refresh, resolution switch, stop and
 * replay.
 */
package com.privilin.hmcp.business;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.privilin.hmcp.utils.DataUtils;

import org.junit.Test;

public class PlayTest extends CloudPlayTest {

    @Test
    public void startingAPlayGetsAnInstanceAndConnectsToAccess() throws Exception {
        String did = registerDevice();
        HmcpRequestManager manager = player();
        String cid = play(manager, "u1", "t1", GAME);
        // After registration a play adds two server actions, 108 then 211, and reports success
        // with the cid, true and -1.
        assertEquals("[104, 108, 211]", server.actions.toString());
        assertTrue(find("meta:2,2") != null);
        assertEquals("success:" + cid + ":true:-1", find("success:"));
        assertEquals("wait:getCloudServiceV2 Success apkType : 3", find("wait:"));
        assertEquals("u1", server.cid(Long.parseLong(cid)).uid);
        assertEquals(1, access.getConnections().size());
        // The cid is cached under CID_VALUE, so a later request on the same manager reuses it, as
        // the released-cid case relies on.
        assertEquals(cid, DataUtils.getSharedInstance(context).getPreferences(HmcpRequestManager.CID_VALUE, ""));
    }

    @Test
    public void pooledGamesArePreparedBeforeTheStream() throws Exception {
        registerDevice();
        String cid = play(player(), "u1", "t1", POOLED);
        assertEquals("prepare:1:" + server.baseUrl().replace("http", "ws") + "/input?cid=" + cid, find("prepare:"));
        assertTrue(find("wait:") != null);
        events.clear();
        // A warm game gets a prepare event of kind 2 and no wait event.
        play(player(), "u1", "t1", WARM);
        assertTrue(find("prepare:2:") != null);
        assertNull(find("wait:"));
    }

    @Test
    public void refusedPlaysReportTheirCodes() throws Exception {
        String did = registerDevice();
        HmcpRequestManager manager = player();
        manager.setUserInfo(user("u1", "wrong"));
        // A wrong token reaches the player as message type 4 carrying the service's JSON reply,
        // plus a retry event with its code.
        manager.requestData(game(GAME));
        assertEquals("playerMessage:4:{\"code\":101,\"description\":\"User token invalid...\",\"uid\":\"u1\"}", await("playerMessage:4"));
        assertTrue(find("retry:100010212") != null);

        // a cached cid that the service released
        events.clear();
        String cid = play(manager, "u1", "t1", GAME);
        // Marking the cached cid released on the server makes the next request end in response 3
        // naming the reason and code, and the cached cid is cleared to an empty string.
        server.cid(Long.parseLong(cid)).released = true;
        events.clear();
        manager.requestData(game(GAME));
        String response = await("response:3:");
        assertTrue(response, response.contains("\"stateChangeReason\":\"released\"") && response.contains("100211303"));
        assertEquals("", DataUtils.getSharedInstance(context).getPreferences(HmcpRequestManager.CID_VALUE, "x"));

        // a device the service does not know
        events.clear();
        // Once the server forgets the device, a re-request fails with a retry naming it and the
        // stored device ID is cleared.
        server.forgetDevice(did);
        manager.getReCloudServiceRequestV2();
        assertTrue(await("retry:100211106").contains("unknown device"));
        assertEquals("", DataUtils.getSharedInstance(context).getPreferences("key_preference_did", "0"));
    }

    @Test
    public void refreshAndResolutionSwitchRenewTheStream() throws Exception {
        registerDevice();
        HmcpRequestManager manager = player();
        String cid = play(manager, "u1", "t1", GAME);
        events.clear();
        // A refresh keeps the cid and reports false with 1 as the last field, then a prepare of
        // kind 2 with the input URL; the resolution switch after it is the server's second
        // refresh, stores resolution 2 and reports 2.
        manager.getCloudService(0, HmcpRequestManager.OPTYPE_REFRESH);
        assertEquals("success:" + cid + ":false:1", await("success:"));
        assertTrue(await("prepare:2:").endsWith("/input?cid=" + cid));
        events.clear();
        manager.switchResolution("2", 800);
        assertEquals("success:" + cid + ":false:2", await("success:"));
        assertEquals("2", server.cid(Long.parseLong(cid)).resolution);
        assertEquals(2, server.cid(Long.parseLong(cid)).refreshes);
        // a WebRTC-only instance's refresh carries no address info
        events.clear();
        // For a WebRTC-only instance the refresh reply has no address, so prepare carries null in
        // place of the URL.
        server.cid(Long.parseLong(cid)).webRtcOnly = true;
        manager.getCloudService(0, HmcpRequestManager.OPTYPE_REFRESH);
        assertEquals("prepare:2:null", await("prepare:"));

        events.clear();
        server.cid(Long.parseLong(cid)).released = true;
        // Refreshing a released instance ends in response 3 with its code.
        manager.getCloudService(1, HmcpRequestManager.OPTYPE_REFRESH);
        assertTrue(await("response:3:").contains("100201126"));
    }

    @Test
    public void stopReleasesTheInstanceAndANewPlayStillReachesTheService() throws Exception {
        registerDevice();
        HmcpRequestManager manager = player();
        String cid = play(manager, "u1", "t1", GAME);
        manager.stopCloudService();
        manager.dis2Access();
        // Polling until the manager drops its Volley manager lets the stop finish before the
        // server state is checked: released, archived, and no cloud ID left on the manager.
        until(() -> manager.mVolleyManager == null);
        assertTrue(server.cid(Long.parseLong(cid)).released);
        assertTrue(server.hasArchive("u1", GAME));
        assertNull(manager.getCloudId());
        events.clear();
        String next = play(manager, "u1", "t1", GAME);
        // The server issues cids in sequence, so a replay on the same manager gets the next number
        // rather than the released one.
        assertEquals(Long.parseLong(cid) + 1, Long.parseLong(next));
    }
}
