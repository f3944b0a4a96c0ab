/*
 * Exercises the requests HmcpRequestManager makes besides starting a stream, each against the
 * local server, mostly after a play has set up a cid and user. Results arrive either through the
 * test object's callbacks, recorded in events, or through lambdas that append to local lists
 * polled with until. Many checks pair a success with a refusal to show the code the failure
 * carries and that server state stays unchanged.
 */
package com.privilin.hmcp.business;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.privilin.hmcp.beans.ChannelInfo;
import com.privilin.hmcp.beans.ContronResult;
import com.privilin.hmcp.beans.UserInfo2;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class ServiceActionsTest extends CloudPlayTest {

    @Test
    public void playingCheckListsEachRunningGame() throws Exception {
        registerDevice();
        HmcpRequestManager manager = player();
        play(manager, "u1", "t1", GAME);
        play(player(), "u1", "t1", POOLED);
        List<List<ChannelInfo>> lists = new ArrayList<>();
        // Both plays belong to u1 on separate managers, so one query returns both games; sorting
        // by natural order makes the check independent of reply order.
        manager.checkPlayingGameRequest(user("u1", "t1"), lists::add);
        until(() -> lists.size() == 1);
        List<String> pkgs = new ArrayList<>();
        for (ChannelInfo info : lists.get(0)) pkgs.add(info.pkgName + "/" + info.appChannel);
        pkgs.sort(null);
        assertEquals("[com.example.game/ch, com.example.pooled/ch]", pkgs.toString());
        manager.checkPlayingGameRequest(user("u2", "t2"), lists::add);
        until(() -> lists.size() == 2);
        // A user with nothing running gets null rather than an empty list.
        assertNull(lists.get(1));
    }

    @Test
    public void speedTestMeasuresTheServedFileAndIdcQueryAnswers() throws Exception {
        HmcpRequestManager manager = player();
        List<String> results = new ArrayList<>();
        // The test expects ok with a minimum speed of 1 and not ok with 100000000, with the
        // minimum passed back as text in both cases.
        server.setMinimumSpeed("1");
        manager.getSpecialInfo(1, "isp", "prov", "city", (ok, speed, min) -> results.add(ok + ":" + (speed > 1) + ":" + min));
        until(() -> results.size() == 1);
        assertEquals("true:true:1", results.get(0));
        server.setMinimumSpeed("100000000");
        manager.getSpecialInfo(1, "isp", "prov", "city", (ok, speed, min) -> results.add(ok + ":" + min));
        until(() -> results.size() == 2);
        assertEquals("false:100000000", results.get(1));
        // The first recorded request carries the ISP argument as clientISP.
        assertEquals("isp", server.requests.get(0).getString("clientISP"));

        manager.getSpecialInfo("isp", "prov", "city", "10.0.0.1", this);
        assertEquals("idc:" + server.baseUrl() + "/download?size=4194304:127.0.0.1", await("idc:"));
        server.stop();
        manager.getSpecialInfo("isp", "prov", "city", "", this);
        assertTrue(await("fail:").endsWith("[100108001]"));
    }

    @Test
    public void archiveStatusAndSavedArchiveFollowThePlay() throws Exception {
        registerDevice();
        HmcpRequestManager manager = player();
        play(manager, "u1", "t1", GAME);
        manager.getGameArchiveStatus(GAME, user("u1", "t1"), this);
        // While the play runs the archive status is false; after stop, once the Volley manager is
        // gone, it is true.
        assertEquals("result:false", await("result:"));
        manager.stopCloudService();
        until(() -> manager.mVolleyManager == null);
        events.clear();
        manager.getGameArchiveStatus(GAME, user("u1", "t1"), this);
        assertEquals("result:true", await("result:"));
        events.clear();
        // gameArchived answers true for u1, who played, and false for u2; with a bad token the
        // result:false event is recorded before the failure, as events.get(0) shows.
        manager.gameArchived(GAME, user("u1", "t1"), this);
        assertEquals("result:true", await("result:"));
        events.clear();
        manager.gameArchived(GAME, user("u2", "t2"), this);
        assertEquals("result:false", await("result:"));
        events.clear();
        manager.gameArchived(GAME, user("u2", "bad"), this);
        assertTrue(await("fail:").endsWith("[100010212]"));
        assertEquals("result:false", events.get(0));
    }

    @Test
    public void releaseCidFreesTheInstance() throws Exception {
        registerDevice();
        HmcpRequestManager manager = player();
        String cid = play(manager, "u1", "t1", GAME);
        UserInfo2 user = new UserInfo2();
        user.userId = "u1";
        events.clear();
        // A wrong cToken fails with the code followed by the cid, gives no result and leaves the
        // instance running; the ct token then releases it with no failure.
        manager.setReleaseCid(GAME, Long.parseLong(cid), "other", "ch", user, this);
        assertTrue(await("fail:").contains("wrong cToken[100218010-" + cid + "]"));
        assertNull(find("result:"));
        assertFalse(server.cid(Long.parseLong(cid)).released);
        events.clear();
        manager.setReleaseCid(GAME, Long.parseLong(cid), "ct", "ch", user, this);
        await("result:true");
        assertTrue(server.cid(Long.parseLong(cid)).released);
        assertNull(find("fail:"));
    }

    @Test
    public void switchUserHandsTheInstanceOver() throws Exception {
        registerDevice();
        HmcpRequestManager manager = player();
        String cid = play(manager, "u1", "t1", GAME);
        Bundle bundle = new Bundle();
        bundle.putString("userid", "u3");
        // u3 is refused with result false and a failure code; u2 with a play time takes over,
        // after which the server uid, the cached CID_KEY starting with the new user id, and the
        // server's signature all match the manager.
        manager.updateGameUID(bundle, this);
        assertEquals("result:false", await("result:"));
        assertTrue(await("fail:").contains("[100214212-"));
        events.clear();
        bundle.putString("userid", "u2");
        bundle.putLong("playTime", 60);
        manager.updateGameUID(bundle, this);
        assertEquals("result:true", await("result:"));
        assertEquals("u2", server.cid(Long.parseLong(cid)).uid);
        assertEquals("u2" + GAME + "local-access-keych", com.privilin.hmcp.utils.DataUtils.getSharedInstance(context)
                .getPreferences(HmcpRequestManager.CID_KEY, ""));
        assertEquals(manager.mSignature, server.cid(Long.parseLong(cid)).sign);
    }

    @Test
    public void livePushStartsAndStops() throws Exception {
        registerDevice();
        HmcpRequestManager manager = player();
        String cid = play(manager, "u1", "t1", GAME);
        // A second start for the same live ID is refused even with a new URL, and a second stop is
        // refused as no such push.
        manager.requestStartLiving(cid, "live1", "rtmp://127.0.0.1/live", this);
        until(() -> server.live("live1") != null);
        assertEquals(cid + " rtmp://127.0.0.1/live", server.live("live1"));
        manager.requestStartLiving(cid, "live1", "rtmp://127.0.0.1/other", this);
        assertEquals("liveStart:false:live push exists or has no url", await("liveStart:"));
        manager.requestStopLiving(cid, "live1", this);
        until(() -> server.live("live1") == null);
        manager.requestStopLiving(cid, "live1", this);
        assertEquals("liveStop:false:no such live push", await("liveStop:"));
    }

    @Test
    public void pinCodeLetsAnotherDeviceTakeControl() throws Exception {
        registerDevice();
        String cid = play(player(), "u1", "t1", GAME);
        HmcpRequestManager controller = player();
        // An unknown cid gets no PIN; a known one makes the server hold a PIN for that cid, read
        // back below.
        controller.requestPinCode("999", this);
        assertEquals("pin:false:unknown cid", await("pin:"));
        controller.requestPinCode(cid, this);
        until(() -> server.pin(Long.parseLong(cid)) != null);
        String pin = server.pin(Long.parseLong(cid));

        // The wrong PIN is picked to differ from the real one, so the refusal does not depend on
        // which PIN the server drew.
        controller.requestContron(cid, "000000".equals(pin) ? "111111" : "000000", "local-access-key", false, this, null);
        assertEquals("control:false:wrong master or pin", await("control:"));
        events.clear();
        // With the right PIN another user's manager takes the instance: the result list gets the
        // cid, the manager adopts it as its cloud ID, and a second access connection opens.
        controller.setUserInfo(user("u2", "t2"));
        List<ContronResult> results = new ArrayList<>();
        controller.requestContron(cid, pin, "local-access-key", false, this, results::add);
        await("response:1:");
        assertEquals(cid, String.valueOf(results.get(0).cid));
        assertEquals("wait:getControl Success", find("wait:"));
        assertNotNull(find("meta:2,2"));
        assertEquals(cid, controller.getCloudId());
        assertEquals(2, access.getConnections().size());
    }

    @Test
    public void publicIpv4FailsAndThePlayGoesOnWithoutIt() throws Exception {
        registerDevice();
        HmcpRequestManager manager = player();
        // The public IPv4 lookup fails here, yet a play allowing IPv6 compatibility still starts
        // and its last request sends routingIp empty.
        manager.getPublicIPV4(this);
        assertNotNull(await("fail:"));
        events.clear();
        manager.setUserInfo(user("u1", "t1"));
        Bundle bundle = game(GAME);
        bundle.putBoolean("allowCompatibleIpv6", true);
        manager.requestData(bundle);
        await("response:1:");
        assertEquals("", server.requests.get(server.requests.size() - 1).getString("routingIp"));
    }

    @Test
    public void netDiagnosticsErrorCodesAndReportInterval() throws Exception {
        registerDevice();
        HmcpRequestManager manager = player();
        // Before a play the code is bracketed alone; after it the cid follows a dash, as in
        // msg[100-cid], and an empty code leaves the message unchanged.
        assertEquals("msg[100]", manager.concatErrorCode("msg", "100"));
        // The report interval is -1 until a config sets it; the test sends 3 for
        // report_delay_interval_times and expects 5 after the play.
        assertEquals(-1, manager.getReportFrameDelayInterval());
        server.config.put("interactiveTalkInfo", com.alibaba.fastjson.JSON.parseArray("[{k:'report_delay_interval_times',v:'3'}]"));
        String cid = play(manager, "u1", "t1", GAME);
        assertEquals("msg[100-" + cid + "]", manager.concatErrorCode("msg", "100"));
        assertEquals("msg", manager.concatErrorCode("msg", ""));
        assertEquals(5, manager.getReportFrameDelayInterval());

        // The diagnostics hold one entry per play step, 108, 211 and access, each marked success.
        List<?> net = manager.getNetText();
        List<String> actions = new ArrayList<>();
        for (Object o : net) actions.add(((com.privilin.hmcp.beans.NetTestData) o).action + ":" + ((com.privilin.hmcp.beans.NetTestData) o).result);
        assertEquals("[108:success, 211:success, access:success]", actions.toString());
        server.stop();
        manager.getConfigure(GAME, this);
        await("config:fail:");
        // After the server stops, a failed config call leaves the first entry of the list fetched
        // earlier marked fail, and its DNS text is filled in later, hence the wait.
        com.privilin.hmcp.beans.NetTestData failed = (com.privilin.hmcp.beans.NetTestData) net.get(0);
        assertEquals("fail", failed.result);
        until(() -> failed.DNS != null);
        assertTrue(failed.DNS, failed.DNS.startsWith("127.0.0.1:"));
        manager.clearNetText();
        assertTrue(manager.getNetText().isEmpty());
    }

    @Test
    public void harmlessMistakesAreReported() throws Exception {
        // Without a registered device the config call fails with a retry code before any server
        // action.
        HmcpRequestManager noDevice = player();
        noDevice.getConfigure(GAME, this);
        assertNotNull(await("retry:100104005:"));
        assertTrue(server.actions.isEmpty());

        registerDevice();
        HmcpRequestManager manager = player();
        // An empty user id is rejected locally with a player error, and a bundle without cToken
        // fails with a retry code before action 211 is sent.
        manager.setUserInfo(user("", "t1"));
        manager.requestData(game(GAME));
        assertNotNull(await("playerError:100000002"));
        events.clear();
        manager.setUserInfo(user("u1", "t1"));
        Bundle bundle = game(GAME);
        bundle.remove("cToken");
        manager.requestData(bundle);
        assertNotNull(await("retry:100099100:"));
        assertFalse(server.actions.contains(211));
    }
}
