// Stand-in for Tencent's YSDK (sign-in, Midas billing, anti-addiction, share): not Tencent's code; written
// from this project's calls so that the plug-in compiles and runs here.
package com.tencent.ysdk.api;

import android.app.Activity;
import android.content.Intent;

import com.tencent.ysdk.framework.login.IYsdkLoginCallback;
import com.tencent.ysdk.framework.login.IYsdkLoginController;
import com.tencent.ysdk.framework.login.YsdkLoginConfig;
import com.tencent.ysdk.module.antiaddiction.listener.AntiAddictListener;
import com.tencent.ysdk.module.antiaddiction.listener.AntiRegisterWindowCloseListener;
import com.tencent.ysdk.module.antiaddiction.model.AntiAddictRet;
import com.tencent.ysdk.module.bugly.BuglyListener;
import com.tencent.ysdk.module.pay.PayListener;
import com.tencent.ysdk.module.pay.PayRet;
import com.tencent.ysdk.module.share.impl.IScreenImageCapturer;
import com.tencent.ysdk.module.user.UserLoginRet;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps what it is given and records what it is asked, so that a run can see it. The user at the
 * login UI is {@link #uiAccount}; billing answers unpaid unless a test sets {@link #payResult}.
 */
public final class YSDKApi {

    /** The account the user signs in with at the login UI; null: the user closes the UI. */
    public static UserLoginRet uiAccount;
    /** The signed-in account, or null. */
    public static UserLoginRet signedIn;
    /** The answer to the next recharges; only a test sets it. Null: the user cancels (unpaid). */
    public static PayRet payResult;

    public static boolean initialised;
    public static boolean sensitivePermissionSwitch;
    public static AntiRegisterWindowCloseListener windowCloseListener;
    public static BuglyListener buglyListener;
    public static AntiAddictListener antiAddictListener;
    public static IScreenImageCapturer screenCapturer;
    public static YsdkLoginConfig loginConfig;
    public static IYsdkLoginCallback loginCallback;
    /** The game's answer to the last sign-in: "success", or "fail:" with code and message. */
    public static String gameLoginAnswer;
    /** Every call of interest in order: "gameStart", "gameEnd", "logout", "debugIcon", "activityResult:…", "recharge:…", "report:…". */
    public static final List<String> calls = new ArrayList<>();
    /** The product icon of the last recharge. */
    public static byte[] rechargeIcon;

    private YSDKApi() {
    }

    public static void init() {
        initialised = true;
    }

    public static void setAntiRegisterWindowCloseListener(AntiRegisterWindowCloseListener listener) {
        windowCloseListener = listener;
    }

    public static void setBuglyListener(BuglyListener listener) {
        buglyListener = listener;
    }

    public static void setAntiAddictListener(AntiAddictListener listener) {
        antiAddictListener = listener;
    }

    public static void setSensitivePermissionSwitchStatus(boolean on) {
        sensitivePermissionSwitch = on;
    }

    public static void setAntiAddictGameStart() {
        calls.add("gameStart");
    }

    public static void setAntiAddictGameEnd() {
        calls.add("gameEnd");
    }

    public static void logout() {
        signedIn = null;
        calls.add("logout");
    }

    public static void showDebugIcon(Activity activity) {
        calls.add("debugIcon");
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        calls.add("activityResult:" + requestCode + ":" + resultCode);
    }

    public static void setScreenCapturer(IScreenImageCapturer capturer) {
        screenCapturer = capturer;
    }

    public static void reportAntiAddictExecute(AntiAddictRet ret, long time) {
        calls.add("report:" + ret.type);
    }

    /** The user at the login UI signs in as {@link #uiAccount}, or closes the UI when there is none. */
    public static void loginWithUi(YsdkLoginConfig config, Activity activity, IYsdkLoginCallback callback) {
        loginConfig = config;
        loginCallback = callback;
        if (uiAccount == null) {
            callback.onYsdkLoginUiClose(new UserLoginRet());
            return;
        }
        signedIn = uiAccount;
        UserLoginRet ret = new UserLoginRet();
        getLoginRecord(ret);
        callback.onYsdkLoginSuccess(ret, new IYsdkLoginController() {
            @Override
            public void onGameLoginSuccess() {
                gameLoginAnswer = "success";
            }

            @Override
            public void onGameLoginFail(String code, String msg) {
                gameLoginAnswer = "fail:" + code + ":" + msg;
            }
        });
    }

    /** Fills ret from the signed-in account; leaves it as it is when signed out. */
    public static void getLoginRecord(UserLoginRet ret) {
        if (signedIn == null) {
            return;
        }
        ret.open_id = signedIn.open_id;
        ret.pf = signedIn.pf;
        ret.pf_key = signedIn.pf_key;
        ret.platform = signedIn.platform;
        ret.accessToken = signedIn.accessToken;
        ret.payToken = signedIn.payToken;
    }

    public static void recharge(String zoneId, String saveValue, boolean isCanChange, byte[] appResData,
                                String ysdkExt, PayListener listener) {
        calls.add("recharge:" + zoneId + ":" + saveValue);
        rechargeIcon = appResData;
        listener.OnPayNotify(payResult != null ? payResult : new PayRet(-1, 1, 4001));
    }
}
