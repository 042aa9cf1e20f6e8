/*
 * Covers the branches behind the YSDK jobs: balance cases, malformed or refused pay data, each pay
 * result flag, deduction retries, login failures, tlog completeness and anti-addiction popup
 * handling. Some tests call inner steps such as mUserPay, callLauncherPay and paySecond directly
 * with made-up data rather than going through an order. Errors that must be tracked are found by
 * searching the collected log file. Scripted YSDKApi answers are set before the call that consumes
 * them.
 */
package com.dalterio.msdk.platform;

import static com.dalterio.msdk.platform.YSDKJobsTest.map;
import static com.dalterio.msdk.platform.YSDKJobsTest.order;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.dalterio.module.datacollect.LogCollectCore;
import com.dalterio.msdk.platform.web.WebViewDialog;
import com.tencent.ysdk.api.YSDKApi;
import com.tencent.ysdk.module.antiaddiction.model.AntiAddictRet;
import com.tencent.ysdk.module.pay.PayRet;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.HashMap;

/** The rules, branches and error paths that pay, login, tlog and anti-addiction rest on. */
public class YSDKRulesTest extends PlatformTestBase {

    /**
     * Channel pay data as order_cch_data would carry it for a 15-yuan order: balance and
     * cost_game_coins in coins at rate 10, zone 3 and the pay_url for the deduction.
     */
    private static HashMap<String, String> payData(int balance, int cost) {
        return map("money", "15", "order_no_m", "M1", "order_cch_data", "{\"balance\":" + balance
                + ",\"rate\":10,\"ts\":\"1700000000\",\"cost_game_coins\":" + cost + ",\"app_subject\":\"钻石\","
                + "\"zoneid\":\"3\",\"vpay_token\":\"vt\",\"pay_url\":\"http://127.0.0.1:1/deduct\"}");
    }

    /**
     * The last YSDKApi call, which right after a pay step is the recharge.
     */
    private String lastRecharge() {
        return YSDKApi.calls.get(YSDKApi.calls.size() - 1);
    }

    /**
     * The tracked-error log as text, or empty when nothing was tracked yet.
     */
    private String trackedErrors() throws Exception {
        File log = new File(activity.getFilesDir(), LogCollectCore.LOG_FILE);
        return log.exists() ? new String(Files.readAllBytes(log.toPath()), "UTF-8") : "";
    }

    @Test
    public void balancePathsOfUserPay() {
        // Balance 150 covers cost 150, so the dialog shows only the amount; cancelling answers
        // pay_cancel.
        ysdk.mUserPay(activity, payData(150, 150));
        AlertDialog enough = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("充值金额：15.0\n", shadowOf(enough).getMessage().toString());
        enough.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idleFor(0);
        assertEquals("onPayFail:pay_cancel", events.get(events.size() - 1));

        // the shortfall 115 at rate 10 is 11.5 yuan, recharged as 115 coins
        ysdk.mUserPay(activity, payData(35, 150));
        AlertDialog shortfall = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(shortfall).getMessage().toString().contains("还需要充值:11.5元"));
        shortfall.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleFor(0);
        // Format is recharge:zone:coins, with zone 3 from the pay data.
        assertEquals("recharge:3:115", lastRecharge());

        // A negative balance counts as none: all 150 coins are recharged at once, with no dialog
        // to click.
        ysdk.mUserPay(activity, payData(-5, 150));
        assertEquals("recharge:3:150", lastRecharge());
    }

    @Test
    public void missingOrBadChannelPayDataFails() {
        ysdk.mUserPay(activity, map("money", "6", "order_no_m", "M1"));
        ysdk.mUserPay(activity, map("money", "6", "order_no_m", "M1", "order_cch_data", "{\"balance\":1}"));
        // No order_cch_data gives the empty-parameters message; JSON missing the needed fields
        // gives the parse-failure message.
        assertEquals("[onInitSuccess, onPayFail:渠道支付参数获取为空, onPayFail:渠道支付参数解析失败]", events.toString());
    }

    @Test
    public void orderRefusedByTheServerFailsAndIsTracked() throws Exception {
        login("qq-open-1");
        ysdk.userPay(activity, map("productName", "60钻石"));
        // With no money the server refuses the order, its message is passed to the game, and the
        // failure is tracked under the createOrder action.
        assertEquals("onPayFail:money missing or not a number", await("onPayFail"));
        assertTrue(trackedErrors().contains("pay-channel-createOrder"));
    }

    @Test
    public void ownPlatformOrdersWithoutTheTencentRecord() throws Exception {
        login("qq-open-1");
        // Configured as the own platform, the order request sends an empty cch_pay_data.
        useConfig(json -> json.put("platform", PlatformHelper.RASTAR_PLATFORM));
        ysdk.userPay(activity, order("6"));
        await("onPayFail");
        assertEquals("", server.requests.get(1).get("cch_pay_data"));
    }

    @Test
    public void payNotifyStatesAndFlags() throws Exception {
        // Columns are the three PayRet constructor values and the one callback expected from them.
        String[][] cases = {
                {"0", "1", "0", "onPayFail:pay_cancel"},
                {"0", "2", "0", "onPayFail:支付异常，请重试."},
                {"0", "-1", "0", "onPayFail:用户支付结果未知，请查询余额"},
                {"-1", "0", "4001", "onPayFail:pay_cancel"},
                {"-1", "0", "4002", "onPayFail:支付失败，参数错误"},
                {"-1", "0", "9999", "onPayFail:支付异常，请重试."},
        };
        for (String[] c : cases) {
            // Cleared each time so only this case's callbacks are compared.
            events.clear();
            YSDKApi.payResult = new PayRet(Integer.parseInt(c[0]), Integer.parseInt(c[1]), Integer.parseInt(c[2]));
            ysdk.callLauncherPay("3", "60");
            assertEquals(c[3], String.join(",", events));
        }
        assertEquals(4, trackedErrors().split("\n").length);

        // Flag 3100 reports the failure and then signs in again with the scripted account, so a
        // login success follows.
        YSDKApi.payResult = new PayRet(-1, 0, 3100);
        YSDKApi.uiAccount = account("qq-open-1", 1);
        events.clear();
        ysdk.callLauncherPay("3", "60");
        assertEquals("onPayFail:登陆态过期，请重新登陆", events.get(0));
        await("onLoginSuccess");
    }

    @Test
    public void secondDeductionRetriesFifteenTimesThenFails() throws Exception {
        login("qq-open-1");
        ysdk.userPay(activity, order("6"));
        await("onPayFail:pay_cancel"); // the first recharge is not paid
        events.clear();
        server.setBalance(59); // one coin short of the order's 60
        YSDKApi.payResult = new PayRet(0, 0, 0);
        ysdk.callLauncherPay("7", "60");
        // Retries are posted a second apart on the looper clock, so await advances it 1000 ms a
        // turn.
        assertEquals("onPayFail:发货失败，请稍后再试，或联系客服。", await("onPayFail", 1000));
        // Sixteen deductions: the first attempt plus fifteen retries, after which the failure is
        // tracked.
        assertEquals(16, server.paths.stream().filter("/deduct"::equals).count());
        assertTrue(trackedErrors().contains("respdata-code-invalid"));
    }

    @Test
    public void secondDeductionNetworkFailureOrUnreadableAnswer() throws Exception {
        int closedPort;
        // Binding port 0 and closing the socket leaves a free port with nothing listening, so the
        // connection is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        ysdk.paySecond("http://127.0.0.1:" + closedPort + "/deduct", "M1", "6.0", "vt", "1700000000", 0);
        assertEquals("onPayFail:网络异常，请稍后重试.", await("onPayFail"));
        assertTrue(trackedErrors().contains("net-req-error"));

        // A server answering 200 with HTML gives a reply that isn't the expected data; it ends as
        // a delivery failure, not a network error.
        HttpServer gateway = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        gateway.createContext("/", exchange -> {
            byte[] page = "<html>502 Bad Gateway</html>".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        gateway.start();
        events.clear();
        ysdk.paySecond("http://127.0.0.1:" + gateway.getAddress().getPort() + "/deduct", "M1", "6.0", "vt", "1700000000", 0);
        assertEquals("onPayFail:发货失败，请稍后再试，或联系客服。", await("onPayFail"));
        gateway.stop(0);
    }

    @Test
    public void loginFailuresCancelsAndKickOut() throws Exception {
        YSDKApi.uiAccount = account("qq-open-1", 1);
        // An empty access token makes the server refuse the login, and the refusal is also
        // reported back to YSDK.
        YSDKApi.uiAccount.accessToken = "";
        ysdk.mUserLogin(activity);
        assertEquals("onLoginFail:openid or access_token missing", await("onLoginFail"));
        assertEquals("fail:400:openid or access_token missing", YSDKApi.gameLoginAnswer);
        assertTrue(trackedErrors().contains("login-channel-request"));

        // With no account chosen, login ends as a cancel and the later switch as a logout; subList
        // skips onInitSuccess and the earlier onLoginFail.
        YSDKApi.uiAccount = null;
        ysdk.mUserLogin(activity);
        idleFor(0);
        ysdk.mUserSwitch(activity);
        idleFor(0);
        assertEquals("onLoginCancel,onLogoutSuccess", String.join(",", events.subList(2, events.size())));

        // A kick-out from YSDK reaches the game as a logout.
        YSDKApi.loginCallback.onYsdkLoginKickOut(account("qq-open-1", 1));
        idleFor(0);
        assertEquals("onLogoutSuccess", events.get(events.size() - 1));
    }

    @Test
    public void tlogSendsOnlyCompleteInfoAfterLoginWithAKey() throws Exception {
        HashMap<String, String> general = map("serverId", "7", "roleLevel", "12", "fightValue", "3400", "vip", "3");
        ysdk.mSubmitExtendsInfo("generalType", general); // before login
        login("qq-open-1");
        // These three entries lack required fields, such as fightValue, a task status or an honor
        // name and detail, so none are sent.
        ysdk.mSubmitExtendsInfo("generalType", map("serverId", "7", "roleLevel", "12"));
        ysdk.mSubmitExtendsInfo("taskType", map("serverId", "7", "gameTaskId", "t1", "gameTaskName", "每日"));
        ysdk.mSubmitExtendsInfo("honorType", map("serverId", "7", "gameHonorId", "h1"));
        ysdk.mSubmitExtendsInfo("generalType", map("roleLevel", "12", "fightValue", "3400")); // no server yet
        // An unknown type is not sent.
        ysdk.mSubmitExtendsInfo("otherType", general);
        // These three complete entries are the only ones expected on the server.
        ysdk.mSubmitExtendsInfo("generalType", general);
        ysdk.mSubmitExtendsInfo("taskType", map("serverId", "7", "gameTaskId", "t1", "gameTaskName", "每日", "gameTaskStatus", "1"));
        ysdk.mSubmitExtendsInfo("honorType", map("serverId", "7", "gameHonorId", "h1", "gameHonorName", "王者", "gameHonorDetail", "d"));
        awaitTrue(() -> server.tlogBodies.size() == 3);
        // The pause gives any extra send time to arrive before the count is checked.
        Thread.sleep(200);
        assertEquals(3, server.tlogBodies.size());
        String all = String.join("\n", server.tlogBodies);
        JSONObject general1 = new JSONObject(server.tlogBodies.stream().filter(b -> b.contains("\"event_id\":\"1\"")).findFirst().get());
        assertEquals("3", general1.getString("vip_level"));
        assertFalse(general1.has("name"));
        // task_detail is absent since none was submitted; honor_detail comes from gameHonorDetail.
        assertTrue(all.contains("\"event_id\":\"2\"") && !all.contains("task_detail"));
        assertTrue(all.contains("\"event_id\":\"3\"") && all.contains("\"honor_detail\":\"d\""));

        // An empty app_key stops tlog sending even for complete info.
        useConfig(json -> json.getJSONObject("platform_config").put("app_key", ""));
        ysdk.mSubmitExtendsInfo("generalType", general);
        Thread.sleep(200);
        idleFor(0);
        assertEquals(3, server.tlogBodies.size());
    }

    @Test
    public void antiAddictionGuardModalsUrlsAndIgnoredRets() {
        AntiAddictRet popup = new AntiAddictRet();
        // modal stays 0, so confirming closes the popup without a forced logout.
        popup.type = 1;
        popup.content = "first";
        YSDKApi.antiAddictListener.onLoginLimitNotify(popup);
        AntiAddictRet second = new AntiAddictRet();
        second.type = 2;
        second.content = "second";
        // Sent while the first popup is open, this one is not shown.
        YSDKApi.antiAddictListener.onTimeLimitNotify(second);
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("first", shadowOf(shown).getMessage().toString());
        shown.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleFor(0);
        assertEquals("[onInitSuccess]", events.toString()); // modal 0: no forced logout

        AntiAddictRet ignored = new AntiAddictRet();
        // A non-zero ret is ignored: no page opens and nothing is reported.
        ignored.ret = 1;
        ignored.type = 3;
        YSDKApi.antiAddictListener.onTimeLimitNotify(ignored);
        assertFalse(ShadowDialog.getLatestDialog() instanceof WebViewDialog);

        AntiAddictRet url = new AntiAddictRet();
        url.type = 3;
        url.url = "https://jiazhang.qq.com/limit";
        // Type 3 with a url opens it in a WebViewDialog.
        YSDKApi.antiAddictListener.onTimeLimitNotify(url);
        assertTrue(ShadowDialog.getLatestDialog() instanceof WebViewDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Only the shown popup and the page are reported; the dropped popup and the ignored ret
        // are not.
        assertEquals("[report:1, report:3]", YSDKApi.calls.toString());
        ShadowDialog.getLatestDialog().dismiss(); // once the page is closed, popups show again
        idleFor(0);
        YSDKApi.antiAddictListener.onTimeLimitNotify(second);
        assertEquals("second", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
