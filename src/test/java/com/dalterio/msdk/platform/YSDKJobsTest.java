/*
 * Drives each YSDK job as a game would, through the Activity and Recorder set up by
 * PlatformTestBase. Each test checks three outputs: the game callbacks in events, the calls and
 * listeners recorded in YSDKApi's static fields, and the requests the server saw. Login comes
 * first wherever a job needs the server's login record. The pay tests set the server balance and
 * YSDKApi.payResult before the step that reads them.
 */
package com.dalterio.msdk.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.dalterio.msdk.platform.web.WebViewDialog;
import com.tencent.ysdk.api.YSDKApi;
import com.tencent.ysdk.framework.login.YsdkLoginConfig;
import com.tencent.ysdk.module.antiaddiction.model.AntiAddictRet;
import com.tencent.ysdk.module.immersiveicon.ImmersiveIconApi;
import com.tencent.ysdk.module.pay.PayRet;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Random;

/** One test a job, each driving YSDK as a game does. */
public class YSDKJobsTest extends PlatformTestBase {

    /**
     * Pairs alternating keys and values into a map; it expects an even number of arguments.
     */
    static HashMap<String, String> map(String... keysAndValues) {
        HashMap<String, String> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    /**
     * A 6-yuan order on server 7; the recharges below show 10 coins a yuan, so it costs 60 coins.
     */
    static HashMap<String, String> order(String money) {
        return map("money", money, "productName", "60钻石", "serverId", "7");
    }

    @Test
    public void initRegistersWithYsdkAndTellsTheGame() {
        // Init has produced exactly one callback by the time startGame returns.
        assertEquals(Arrays.asList("onInitSuccess"), events);
        assertTrue(YSDKApi.initialised);
        assertNotNull(YSDKApi.antiAddictListener);
        assertNotNull(YSDKApi.buglyListener);
        assertNotNull(YSDKApi.windowCloseListener);
        assertNotNull(YSDKApi.screenCapturer);
        assertTrue(YSDKApi.sensitivePermissionSwitch);
    }

    @Test
    public void loginChecksWithTheServerAndGivesTheGameUidAndToken() {
        login("qq-open-1");
        assertFalse(lastBundle.getString("uid").isEmpty());
        assertEquals(32, lastBundle.getString("token").length());
        assertEquals("QQ", lastBundle.getString("loginType"));
        // YSDK is told the game login succeeded once the server accepts the account.
        assertEquals("success", YSDKApi.gameLoginAnswer);
        assertEquals(YsdkLoginConfig.YsdkLoginUiOrientation.LANDSCAPE, YSDKApi.loginConfig.orientation);
        // The first server request is the login check; mtype 1 matches the QQ platform of the
        // account.
        assertEquals("qq-open-1", server.requests.get(0).get("openid"));
        assertEquals("1", server.requests.get(0).get("mtype"));
    }

    @Test
    public void switchLogsOutAndAnswersTheSwitchCallback() {
        login("qq-open-1");
        String uid = lastBundle.getString("uid");
        // A WeChat account is picked during the switch, so loginType and uid both change.
        YSDKApi.uiAccount = account("wx-open-2", 2);
        ysdk.mUserSwitch(activity);
        await("onSwitchSuccess");
        assertTrue(YSDKApi.calls.contains("logout"));
        assertEquals("WX", lastBundle.getString("loginType"));
        assertFalse(uid.equals(lastBundle.getString("uid")));
    }

    @Test
    public void payCreatesTheOrderWithTheLoginRecordAndEndsUnpaid() throws Exception {
        login("qq-open-1");
        // With balance 0 the full 60 coins is recharged without a confirm dialog, and the unset
        // payResult ends as pay_cancel.
        ysdk.userPay(activity, order("6"));
        assertEquals("onPayFail:pay_cancel", await("onPayFail"));
        // The second request creates the order; its cch_pay_data carries the login record's openid
        // and pay token.
        JSONObject cchPayData = new JSONObject(server.requests.get(1).get("cch_pay_data"));
        assertEquals("qq-open-1", cchPayData.getString("openid"));
        assertEquals("pay-qq-open-1", cchPayData.getString("pay_token"));
        assertEquals("recharge:7:60", YSDKApi.calls.get(YSDKApi.calls.size() - 1));
        assertTrue(YSDKApi.rechargeIcon.length > 0);
    }

    @Test
    public void paidRechargeOfTheShortfallIsDeductedAndPaid() {
        login("qq-open-1");
        // Balance 40 against 60 coins leaves 20 short, shown as 2.0 yuan.
        server.setBalance(40);
        ysdk.userPay(activity, order("6"));
        awaitTrue(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().contains("还需要充值:2.0元"));
        // Both the paid result and the credited balance must be in place before the click that
        // starts the recharge.
        YSDKApi.payResult = new PayRet(0, 0, 0);
        server.setBalance(60); // the recharge credits the player
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await("onPaySuccess");
        assertTrue(YSDKApi.calls.contains("recharge:7:20"));
        // The second deduction takes the 60 coins from the credited 60, leaving 0.
        assertEquals(0, server.getBalance());
    }

    @Test
    public void secondDeductionWithEnoughBalancePays() {
        login("qq-open-1");
        // Balance 100 covers the 60, so confirming deducts straight away and 40 remains.
        server.setBalance(100);
        ysdk.userPay(activity, order("6"));
        awaitTrue(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await("onPaySuccess");
        assertEquals(40, server.getBalance());
        // The third request carries the order amount as 6.0.
        assertEquals("6.0", server.requests.get(2).get("order_money"));
    }

    @Test
    public void exitGameEndsAntiAddictionAndTellsTheGame() {
        ysdk.mExitGame(activity);
        assertTrue(events.contains("onExitGameSuccess"));
        // Before any login, exit calls only gameEnd on YSDKApi.
        assertEquals(Arrays.asList("gameEnd"), YSDKApi.calls);
    }

    @Test
    public void lifecycleShowsTheDebugIconOnlyWhenExtra1IsOneAndPassesActivityResults() {
        ysdk.mOnResume();
        assertFalse(YSDKApi.calls.contains("debugIcon"));
        // extra1 is read on each resume, so changing the live config takes effect at the next
        // mOnResume.
        ysdk.getPlatformConfig().extra1 = "1";
        ysdk.mOnResume();
        assertTrue(YSDKApi.calls.contains("debugIcon"));
        // Request and result codes reach YSDKApi unchanged.
        ysdk.mOnActivityResult(10100, -1, new Intent());
        assertTrue(YSDKApi.calls.contains("activityResult:10100:-1"));
    }

    @Test
    public void roleDataStartsAntiAddictionAndFeedsTheMemberPage() {
        login("qq-open-1");
        Bundle memberPage = new Bundle();
        memberPage.putString("extend_api_type", "qq_member");
        ysdk.mCallExtendsAPI(memberPage);
        // Before any role data the member page opens no dialog; after mRoleCreate it opens a
        // WebViewDialog.
        assertNull(ShadowDialog.getLatestDialog());
        ysdk.mRoleCreate(map("roleId", "r1", "serverId", "7"));
        ysdk.mCallExtendsAPI(memberPage);
        assertTrue(ShadowDialog.getLatestDialog() instanceof WebViewDialog);
        ysdk.mRoleEnterGame(map("roleId", "r1", "serverId", "7", "serverName", "七区"));
        assertTrue(YSDKApi.calls.contains("gameStart"));
    }

    @Test
    public void gameDataGoesToTlogSignedWithTheKey() throws Exception {
        login("qq-open-1");
        ysdk.mRoleEnterGame(map("roleId", "r1", "serverId", "7", "serverName", "七区"));
        // After mRoleEnterGame, general info is sent as tlog event 1 with zone from the role and
        // level from the submitted map.
        ysdk.mSubmitExtendsInfo("generalType", map("roleLevel", "12", "fightValue", "3400"));
        awaitTrue(() -> !server.tlogBodies.isEmpty());
        String body = server.tlogBodies.get(0);
        JSONObject json = new JSONObject(body);
        assertEquals("1", json.getString("event_id"));
        assertEquals("1106467070", json.getString("appid"));
        assertEquals("qq-open-1", json.getString("openid"));
        assertEquals("7", json.getString("zone_id"));
        assertEquals("12", json.getString("level"));
        // The query signs the exact body text followed by the tlog key.
        assertEquals("sign=" + Utils.Md5(body + "tlog-key-1106467070"), server.tlogQueries.get(0));
    }

    @Test
    public void extendApisOpenBbsAndVPlus() {
        login("qq-open-1");
        for (String type : new String[]{"open_ysdk_bbs", "YSDKV+"}) {
            Bundle bundle = new Bundle();
            bundle.putString("extend_api_type", type);
            ysdk.mCallExtendsAPI(bundle);
        }
        // Each type performs one immersive-icon action, in call order.
        assertEquals(Arrays.asList("bbs", "vplayer"), ImmersiveIconApi.getInstance().performed);
    }

    @Test
    public void antiAddictionPopupWithModalForcesLogoutAndExit() {
        login("qq-open-1");
        AntiAddictRet ret = new AntiAddictRet();
        ret.type = 2;
        // Type 2 with modal 1 is a popup whose confirm forces a sign-out and exit.
        ret.modal = 1;
        ret.title = "健康提示";
        ret.content = "今日游戏时间已用完";
        YSDKApi.antiAddictListener.onTimeLimitNotify(ret);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("今日游戏时间已用完", shadowOf(dialog).getMessage().toString());
        // The popup is reported with its type as soon as it shows.
        assertTrue(YSDKApi.calls.contains("report:2"));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleFor(0);
        assertNull(YSDKApi.signedIn);
        assertTrue(events.contains("onExitGameSuccess"));
        // The logout callback reaches the game once YSDK reports the window closed.
        YSDKApi.windowCloseListener.onWindowClose();
        assertTrue(events.contains("onLogoutSuccess"));
    }

    @Test
    public void crashReportCarriesTheUid() {
        login("qq-open-1");
        // The crash extra message embeds uid=, the uid and a dash.
        assertTrue(YSDKApi.buglyListener.OnCrashExtMessageNotify().contains("uid=" + lastBundle.getString("uid") + "-"));
    }

    @Test
    public void shareCapturesTheGameScreenAtHalfSize() {
        // With no capture source set, the capturer returns null.
        assertNull(YSDKApi.screenCapturer.caputureImage());
        // a detailed 1080p screen: over 1 MiB even as a quality 80 JPEG
        int[] pixels = new int[1920 * 1080];
        Random random = new Random(1);
        for (int i = 0; i < pixels.length; i++) {
            // Random opaque colours keep the image large; seed 1 makes it repeatable.
            pixels[i] = 0xff000000 | random.nextInt(0xffffff);
        }
        ysdk.setmScreenCaptureDrawable(() -> Bitmap.createBitmap(pixels, 1920, 1080, Bitmap.Config.ARGB_8888));
        Bitmap shared = YSDKApi.screenCapturer.caputureImage();
        // A 1920 by 1080 frame comes back at 960 by 540, half in each dimension.
        assertEquals(960, shared.getWidth());
        assertEquals(540, shared.getHeight());
    }
}
