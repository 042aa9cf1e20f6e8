/*
 * Runs a game session under Robolectric against an SdkServer started at the config's server_url,
 * calling the YSDK plug-in's hooks in the order a game would: init, login, role entry, extra info,
 * extension APIs, pay, switch and exit. The game callback records each callback name in results.
 * waitFor pumps the main looper until a named callback arrives or the server has stored a record,
 * because the plug-in's HTTP answers are posted from worker threads onto that looper.
 * YSDKApi.uiAccount is set before login, and the fields recorded on YSDKApi and ImmersiveIconApi
 * are printed after the calls.
 */
package com.dalterio.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.view.ViewGroup;

import com.dalterio.msdk.SJoyMSDK;
import com.dalterio.msdk.platform.YSDK;
import com.dalterio.msdk.platform.api.PlatformCallBack;
import com.tencent.ysdk.api.YSDKApi;
import com.tencent.ysdk.module.immersiveicon.ImmersiveIconApi;
import com.tencent.ysdk.module.user.UserLoginRet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.SdkServer;

/**
 * The example: a game's Activity driving the YSDK plug-in against the stand-ins, printing what
 * each step gives back. Run with: mvn test -Pexample
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample {

    /**
     * Names of the game callbacks received so far, in arrival order; a callback that arrives twice
     * is simply listed twice, and has() only asks whether a name is present.
     */
    private final List<String> results = new ArrayList<>();

    @Test
    public void play() throws Exception {
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        // Reading the config here, before mInit, starts the server at the same server_url that the
        // plug-in's login and order requests post to.
        SdkServer server = SdkServer.atConfiguredUrl(SJoyMSDK.getInstance().getAppConfig(game).getServer_url());
        // These JVM-wide proxy properties send every plain-HTTP URLConnection in this run through
        // the server's port, whatever host the URL names.
        System.setProperty("http.proxyHost", "127.0.0.1"); // the tlog URL reaches the stand-in
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        print("SDK server stand-in on 127.0.0.1:" + server.getPort());

        UserLoginRet player = new UserLoginRet(); // the user at the login UI
        player.open_id = "example-openid";
        player.platform = 1;
        player.pf = "desktop_m_qq";
        player.pf_key = "example-pfkey";
        player.accessToken = "example-access-token";
        player.payToken = "example-pay-token";
        YSDKApi.uiAccount = player;

        YSDK ysdk = new YSDK();
        ysdk.setPlatformCallBack(new PrintingCallBack());
        // The capture source draws the decor view into a fresh bitmap. Math.max(1, ...) keeps
        // createBitmap legal when the view has not been laid out and measures 0x0, because a zero
        // width or height throws.
        ysdk.setmScreenCaptureDrawable(() -> {
            View screen = game.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(Math.max(1, screen.getWidth()), Math.max(1, screen.getHeight()), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            return bitmap;
        });

        print("== mInit");
        ysdk.mInit(game);
        print("== mUserLogin");
        ysdk.mUserLogin(game);
        // Login answers asynchronously, so the run waits up to 20 seconds for onLoginSuccess; if
        // that never arrives, the run goes on instead of failing here.
        waitFor(() -> has("onLoginSuccess"));

        print("== mRoleEnterGame");
        HashMap<String, String> role = new HashMap<>();
        role.put("roleId", "10086");
        role.put("roleName", "剑客");
        role.put("serverId", "7");
        role.put("serverName", "七区");
        ysdk.mRoleEnterGame(role);
        print("YSDK anti-addiction calls: " + YSDKApi.calls);

        print("== mSubmitExtendsInfo generalType");
        HashMap<String, String> info = new HashMap<>();
        info.put("roleLevel", "12");
        info.put("fightValue", "3400");
        info.put("roleName", "剑客");
        ysdk.mSubmitExtendsInfo("generalType", info);
        // The tlog POST runs on a worker thread, so the run waits until the server holds at least
        // one body before it reads index 0.
        waitFor(() -> !server.tlogBodies.isEmpty());
        print("tlog stand-in got: " + server.tlogBodies.get(0) + " (" + server.tlogQueries.get(0) + ")");

        print("== mCallExtendsAPI open_ysdk_bbs");
        ysdk.mCallExtendsAPI(apiType("open_ysdk_bbs"));
        print("YSDK features performed: " + ImmersiveIconApi.getInstance().performed);
        // Calls the capturer registered with YSDKApi and prints its bitmap's size, or "none".
        print("share screenshot: " + describe(YSDKApi.screenCapturer.caputureImage()));

        print("== mCallExtendsAPI qq_member");
        ysdk.mCallExtendsAPI(apiType("qq_member"));
        // Advancing the main looper by 100 ms lets work posted there run before the latest dialog
        // is fetched.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Dialog page = ShadowDialog.getLatestDialog();
        // findWebView walks the dialog's view tree, and getLastLoadedUrl is the Robolectric
        // shadow's record of the last URL that WebView loaded.
        print("dialog open: " + page.getClass().getSimpleName() + ", showing " + page.isShowing()
                + ", page " + shadowOf(findWebView(page.getWindow().getDecorView())).getLastLoadedUrl());
        page.dismiss();

        print("== userPay 6 yuan");
        HashMap<String, String> order = new HashMap<>();
        order.put("money", "6");
        order.put("productName", "60钻石");
        order.put("serverId", "7");
        // userPay first creates the order with the SDK server and only then hands the result to
        // mUserPay, so the wait covers both steps and ends on either pay outcome.
        ysdk.userPay(game, order);
        waitFor(() -> has("onPayFail") || has("onPaySuccess"));
        // Prints the last entry of YSDKApi.calls, read only after a pay outcome has arrived.
        print("YSDK recharge asked: " + YSDKApi.calls.get(YSDKApi.calls.size() - 1));

        print("== mUserSwitch");
        ysdk.mUserSwitch(game);
        // The wait ends on whichever of these three callbacks comes first.
        waitFor(() -> has("onSwitchSuccess") || has("onSwitchFail") || has("onLogoutSuccess"));

        print("== mExitGame");
        ysdk.mExitGame(game);
        server.stop();
    }

    /**
     * Builds the Bundle that mCallExtendsAPI reads, carrying only the "extend_api_type" key.
     */
    private static Bundle apiType(String type) {
        Bundle bundle = new Bundle();
        bundle.putString("extend_api_type", type);
        return bundle;
    }

    /**
     * Depth-first search that checks the view itself before its children in index order, returning
     * the first WebView found, or null when there is none.
     */
    private static WebView findWebView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = findWebView(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Gives "none" for a null bitmap, otherwise width x height, for example "1x1" for an
     * unlaid-out screen.
     */
    private static String describe(Bitmap bitmap) {
        return bitmap == null ? "none" : bitmap.getWidth() + "x" + bitmap.getHeight();
    }

    /**
     * Prints a Bundle as {k=v, ...}. The separator is added only once the builder holds more than
     * the opening brace, so the first entry has no leading comma; key order follows keySet and is
     * not sorted.
     */
    private static String describe(Bundle bundle) {
        StringBuilder out = new StringBuilder("{");
        for (String key : bundle.keySet()) {
            out.append(out.length() > 1 ? ", " : "").append(key).append('=').append(bundle.get(key));
        }
        return out.append('}').toString();
    }

    private boolean has(String callback) {
        return results.contains(callback);
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls for at most 20000 ms. Each pass drains the main looper so posted HTTP answers
        // reach the callbacks, then sleeps 10 ms. On timeout it returns without any error.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    private static void print(String line) {
        System.out.println("[example] " + line);
    }

    /**
     * Records each callback's name before printing it, so waitFor sees a callback as soon as the
     * main looper has delivered it.
     */
    private class PrintingCallBack implements PlatformCallBack {
        private void got(String callback, String detail) {
            results.add(callback);
            print("game callback " + callback + (detail == null ? "" : " " + detail));
        }

        @Override public void onInitSuccess() { got("onInitSuccess", null); }
        @Override public void onLoginSuccess(Bundle bundle) { got("onLoginSuccess", describe(bundle)); }
        @Override public void onLoginFail(String msg) { got("onLoginFail", msg); }
        @Override public void onLoginCancel() { got("onLoginCancel", null); }
        @Override public void onSwitchSuccess(Bundle bundle) { got("onSwitchSuccess", describe(bundle)); }
        @Override public void onSwitchFail(String msg) { got("onSwitchFail", msg); }
        @Override public void onLogoutSuccess() { got("onLogoutSuccess", null); }
        @Override public void onPaySuccess(Bundle bundle) { got("onPaySuccess", describe(bundle)); }
        @Override public void onPayFail(String msg) { got("onPayFail", msg); }
        @Override public void onExitGameSuccess() { got("onExitGameSuccess", null); }
    }
}
