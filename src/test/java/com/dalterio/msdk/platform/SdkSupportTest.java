/*
 * Checks the helpers the YSDK jobs rest on, each against the Activity that PlatformTestBase sets
 * up with the shipped config loaded by mInit. Signing is recomputed by hand for the current
 * sdk_version and for 6.0.9. Tracked errors are read back from the collected log file. The
 * settings reads are checked against stored preferences and packaged resources.
 */
package com.dalterio.msdk.platform;

import static com.dalterio.msdk.platform.YSDKJobsTest.map;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.dalterio.module.datacollect.LogCollectCore;
import com.dalterio.msdk.SJoyMSDK;

import org.json.JSONObject;
import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;

/** Request signing, error tracking and the settings reads the jobs rest on. */
public class SdkSupportTest extends PlatformTestBase {

    /**
     * Must match the game key in the config asset, which mInit stores and the signature checks
     * hash with.
     */
    private static final String GAME_KEY = "9f8e7d6c5b4a39281706f5e4d3c2b1a0";

    /**
     * Rebuilds what Utils signs: the parameters sorted by key as key=value&, the empty zone left
     * out, and device_id and tm copied from the result.
     */
    private static String signInput(HashMap<String, String> signed) {
        return "app_id=1001&cch_id=260&device_id=" + signed.get("device_id") + "&md_id=1&role=r1&tm=" + signed.get("tm") + "&";
    }

    @Test
    public void signingForBothSdkVersions() throws Exception {
        HashMap<String, String> current = Utils.httpSignParamsCommon(activity, map("role", "r1", "zone", ""));
        // Current versions hash the parameter string plus appkey= and the key.
        assertEquals(Utils.Md5(signInput(current) + "appkey=" + GAME_KEY), current.get("sign"));
        assertEquals(SJoyMSDK.getInstance().getSdkDev(activity), current.get("device_id"));

        useConfig(json -> json.put("sdk_version", "6.0.9"));
        HashMap<String, String> legacy = Utils.httpSignParamsCommon(activity, map("role", "r1", "zone", ""));
        // At 6.0.9 the bare key is appended instead, so the two signs differ.
        assertEquals(Utils.Md5(signInput(legacy) + GAME_KEY), legacy.get("sign"));
        assertNotEquals(current.get("sign"), legacy.get("sign"));
    }

    @Test
    public void trackedErrorsLandInTheLogWithTheirIds() throws Exception {
        RSPlatformTracker.trackPlatformLoginApiError(activity, "login bad");
        RSPlatformTracker.trackPayNotifyError(activity, RSPlatformTracker.NET_REQ_ERROR, "net down");
        RSPlatformTracker.trackPlatformPayApiError(activity, RSPlatformTracker.createObjStr(2, "pay bad"));
        // One JSON object per line, in the order the errors were tracked.
        List<String> lines = Files.readAllLines(new File(activity.getFilesDir(), LogCollectCore.LOG_FILE).toPath());
        // Each row holds scene, action, error id and info; for createObjStr the info is its code
        // and message as a JSON string.
        String[][] expected = {
                {"login", "login-channel-request", "respdata-platform-error", "login bad"},
                {"pay", "pay-channel-deliver", "net-req-error", "net down"},
                {"pay", "pay-channel-createOrder", "respdata-platform-error", "{\"code\":2,\"message\":\"pay bad\"}"},
        };
        assertEquals(3, lines.size());
        for (int i = 0; i < 3; i++) {
            JSONObject event = new JSONObject(lines.get(i));
            assertEquals(SJoyMSDK.getInstance().getSessionId(activity), event.getString("session_id"));
            assertEquals("channel", event.getString("child_scene_id"));
            assertEquals(expected[i][0], event.getString("scene_id"));
            assertEquals(expected[i][1], event.getString("action_id"));
            assertEquals(expected[i][2], event.getString("error_id"));
            assertEquals(expected[i][3], event.getString("info"));
        }
    }

    @Test
    public void settingsReads() {
        assertEquals(GAME_KEY, Utils.getGameKey(activity)); // written when mInit loads the config
        assertFalse(Utils.getIsNewLogin(activity));
        // commit writes synchronously, so the next read sees the flag.
        activity.getSharedPreferences("sjoy_pref", Context.MODE_PRIVATE).edit().putBoolean("isNewLogin", true).commit();
        assertTrue(Utils.getIsNewLogin(activity));
        assertTrue(Utils.getResourcesID("sjoy_qq_title", "layout", activity) != 0);
        assertTrue(Utils.getResourcesID("rastar_dialog_theme_main", "style", activity) != 0);
        assertTrue(Utils.getResourcesID("sjoy_product", "drawable", activity) != 0);
        // A name with no resource gives 0.
        assertEquals(0, Utils.getResourcesID("no_such_art", "drawable", activity));
        assertTrue(Utils.isNetConnected(activity));
    }
}
