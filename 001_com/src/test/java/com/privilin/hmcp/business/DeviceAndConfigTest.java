/*
 * Checks how HmcpRequestManager gets a device ID, fetches and caches configuration, and answers
 * resolution queries, all against a local HTTP server whose config map a test fills before the
 * call. The test object is passed as each listener, so its callbacks end up as strings in events,
 * which await and find match by prefix and events.clear separates between steps. Tests register a
 * device first because the later calls rely on the issued ID.
 */
package com.privilin.hmcp.business;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import com.alibaba.fastjson.JSON;
import com.privilin.hmcp.Constants;
import com.privilin.hmcp.HmcpManager;
import com.privilin.hmcp.utils.CountlyUtil;
import com.privilin.hmcp.utils.DataUtils;

import org.junit.Test;

public class DeviceAndConfigTest extends CloudPlayTest {

    @Test
    public void deviceIdIsIssuedStoredAndStartsTheReports() throws Exception {
        // Registration must leave the issued ID in CountlyUtil and add exactly one server action,
        // listed as 104.
        String did = registerDevice();
        assertTrue(Long.parseLong(did) > 0);
        assertEquals(did, CountlyUtil.mDeviceID);
        assertEquals("[104]", server.actions.toString());
    }

    @Test
    public void deviceIdFailuresCarryTheirCodes() throws Exception {
        // Pointing the auth URL at a 10-byte download instead of an auth reply makes getDeviceId
        // fail with the bracketed code and raise a retry whose text holds the Volley message.
        HmcpManager.getInstance().setHmcpSaasAuthUrl(server.baseUrl() + "/download?size=10");
        new HmcpRequestManager(context, this, (com.privilin.hmcp.listeners.OnInitCallBackListener) this).getDeviceId();
        assertTrue(await("fail:"), await("fail:").endsWith("[100104004]"));
        assertTrue(await("retry:100104004:").contains("volleyMessage"));
        events.clear();
        // With the server stopped, the same call fails at the connection and carries a different
        // code.
        server.stop();
        HmcpManager.getInstance().setHmcpSaasAuthUrl(server.url());
        new HmcpRequestManager(context, this, (com.privilin.hmcp.listeners.OnInitCallBackListener) this).getDeviceId();
        assertTrue(await("fail:"), await("fail:").endsWith("[100104001]"));
    }

    @Test
    public void configAppliesMetaValuesCachesThemAndFallsBackOnThem() throws Exception {
        registerDevice();
        // Each k/v pair is applied to a field in Constants and the whole reply is cached under
        // config_info_key; the colour value 102030 is parsed as #102030.
        server.config.put("setDataInfo", JSON.parseArray("[{k:'loading_bg_color_value',v:'102030'},{k:'first_frame_timeout_ms',v:'4000'},"
                + "{k:'streamer_url_timeout',v:'900'},{k:'is_compatible_ipv6',v:'TRUE'}]"));
        server.config.put("interactiveTalkInfo", JSON.parseArray("[{k:'ime_type',v:'2'}]"));
        server.config.put("switchInfo", JSON.parseArray("[{name:'check_error_switch',enable:'1'},{name:'check_QR_code_data',enable:'1'}]"));
        HmcpRequestManager manager = player();
        manager.getConfigure("", this);
        await("config:ok");
        // The meta event lists switch entries as name=enable pairs.
        assertTrue(await("meta:2,2:").contains("check_error_switch=1"));
        assertEquals(Color.parseColor("#102030"), Constants.LOADING_BG);
        assertEquals(4000, Constants.FIRST_FRAME_TIMEOUT);
        assertEquals(300, Constants.VIDEO_URL_TIMER_INTVAL);
        assertEquals(2, Constants.CONFIG_IME_TYPE);
        assertTrue(Constants.CONFIG_IS_COMPATIBLE_IPV6 && CountlyUtil.isCheckErrorCode);
        assertFalse(Constants.GET_QR_CODE_DATA);
        assertTrue(DataUtils.getSharedInstance(context).getPreferences("config_info_key", "").contains("102030"));

        // a game's config that fails applies the cached one
        events.clear();
        // The failing call below must not pick up ime_type 3: the cached 2 stays in force until
        // the later successful fetch for GAME applies 3.
        server.config.put("interactiveTalkInfo", JSON.parseArray("[{k:'ime_type',v:'3'}]"));
        manager.getConfigure("com.unknown", this);
        // An unknown package fails the config call, yet the manager still emits meta from the
        // cached reply and raises a retry with its code.
        assertTrue(await("config:fail:").contains("unknown game"));
        await("meta:");
        assertEquals(2, Constants.CONFIG_IME_TYPE);
        assertTrue(find("retry:100108201") != null);
        events.clear();
        manager.getConfigure(GAME, this);
        await("config:ok");
        assertEquals(3, Constants.CONFIG_IME_TYPE);

        // a first config with no talk or switch list
        events.clear();
        // Without talk and switch lists, a fresh manager still reports meta, now showing set-data
        // values such as loading_bg_color_value.
        server.config.remove("interactiveTalkInfo");
        server.config.remove("switchInfo");
        player().getConfigure(GAME, this);
        assertTrue(await("meta:2,2:").contains("loading_bg_color_value=102030"));
    }

    @Test
    public void resolutionsFollowTheStreamType() throws Exception {
        registerDevice();
        HmcpRequestManager manager = player();
        manager.getResolutionInfos(GAME, "ch", this);
        // Before any play the service answers 3 and 4, and after a play on the same manager it
        // answers 1 and 2, so the result depends on state the play sets; an unknown package fails
        // with its code.
        assertEquals("resolutions:3 4", await("resolutions:"));
        manager.getResolutionInfos("com.unknown", "ch", this);
        assertTrue(await("fail:").endsWith("[100108201]"));
        events.clear();
        play(manager, "u1", "t1", GAME);
        manager.getResolutionInfos(GAME, "ch", this);
        assertEquals("resolutions:1 2", await("resolutions:"));
    }
}
