/*
 * Base class that a platform plug-in extends. The game and lifecycle hooks here only log, and the
 * subclass overrides them to do the platform's work. mInit must run first, because it stores the
 * context used by the config lookups and the server requests. Login checks and order creation post
 * signed form bodies to server_url plus a path; ServerAnswer turns code 200 into data and anything
 * else into a failure. A created order calls back into the overridable mUserPay, so the pay path
 * is userPay, then the server, then mUserPay.
 */
package com.dalterio.msdk.platform.api;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.dalterio.framework.callback.RSCLoginCallback;
import com.dalterio.msdk.SJoyMSDK;
import com.dalterio.msdk.platform.HttpCallBack;
import com.dalterio.msdk.platform.RSPlatformTracker;
import com.dalterio.msdk.platform.Utils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;

/**
 * The hooks a game calls on a platform. The base keeps what later calls need and logs; the
 * platform overrides the hooks to do the work. It also holds the game's callback and capture
 * source, and talks to the SDK server (login check, order creation).
 */
public abstract class PlatformCore {

    private static final String TAG = "PlatformCore";
    /** The SDK server's paths, below the config's server_url. */
    public static final String LOGIN_PATH = "/login";
    public static final String ORDER_PATH = "/order";

    /**
     * Set only by mInit. Until then, getPlatformConfig and the server requests pass null to
     * getAppConfig, which works only if the config was already loaded.
     */
    private Context mPlatformContext;
    /**
     * The handle* methods and a failed order call this without a null check, so the game must set
     * it before login or pay.
     */
    private PlatformCallBack mPlatformCallBack;
    private ScreenCaptureDrawable mScreenCaptureDrawable;
    /**
     * Starts empty, so an order made before setPlatformPayData sends "cch_pay_data" as "". It is
     * not cleared after use, so later orders send the same value again.
     */
    private String mPlatformPayData = "";

    /** Keeps the context and loads the app's config, which puts the game key where signing reads it. */
    public void mInit(Context context) {
        mPlatformContext = context;
        // Called for its side effect of loading the config once and storing the game key; the
        // return value is not needed.
        SJoyMSDK.getInstance().getAppConfig(context);
        sendLog("mInit");
    }

    public void mUserLogin(Context context) {
        sendLog("mUserLogin");
    }

    public void mUserSwitch(Context context) {
        sendLog("mUserSwitch");
    }

    public void mUserPay(Context context, HashMap<String, String> payData) {
        sendLog("mUserPay");
    }

    public void mExitGame(Context context) {
        sendLog("mExitGame");
    }

    public void mOnDestroy() {
        sendLog("mOnDestroy");
    }

    public void mOnResume() {
        sendLog("mOnResume");
    }

    public void mOnRestart() {
        sendLog("mOnRestart");
    }

    public void mOnPause() {
        sendLog("mOnPause");
    }

    public void mOnNewIntent(Intent intent) {
        sendLog("mOnNewIntent");
    }

    public void mOnActivityResult(int requestCode, int resultCode, Intent data) {
        sendLog("mOnActivityResult " + requestCode + " " + resultCode);
    }

    public void mOnStop() {
        sendLog("mOnStop");
    }

    public void mSubmitExtendsInfo(String infoType, HashMap<String, String> gameInfoMap) {
        sendLog("mSubmitExtendsInfo " + infoType);
    }

    public void mCallExtendsAPI(Bundle infoBundle) {
        sendLog("mCallExtendsAPI");
    }

    public void mRoleEnterGame(HashMap<String, String> params) {
        sendLog("mRoleEnterGame " + params);
    }

    public void mRoleUpgrade(HashMap<String, String> params) {
        sendLog("mRoleUpgrade " + params);
    }

    public void mRoleCreate(HashMap<String, String> params) {
        sendLog("mRoleCreate " + params);
    }

    public void sendLog(String msg) {
        Log.d(TAG, msg);
    }

    public void setPlatformCallBack(PlatformCallBack callBack) {
        mPlatformCallBack = callBack;
    }

    public PlatformCallBack getPlatformCallBack() {
        return mPlatformCallBack;
    }

    public void setmScreenCaptureDrawable(ScreenCaptureDrawable screenCaptureDrawable) {
        mScreenCaptureDrawable = screenCaptureDrawable;
    }

    public ScreenCaptureDrawable getmScreenCaptureDrawable() {
        return mScreenCaptureDrawable;
    }

    public PlatformConfig getPlatformConfig() {
        return SJoyMSDK.getInstance().getAppConfig(mPlatformContext).getPlatformConfig();
    }

    /** The platform's own pay data, sent with the next order as "cch_pay_data". */
    public void setPlatformPayData(String platformPayData) {
        mPlatformPayData = platformPayData;
    }

    /** Routes a login result to the login or, when isSwitch, the switch callback. */
    public void handleLoginAndSwitchCallbackBundle(boolean isSwitch, Bundle bundle) {
        if (isSwitch) {
            mPlatformCallBack.onSwitchSuccess(bundle);
        } else {
            mPlatformCallBack.onLoginSuccess(bundle);
        }
    }

    public void handleLoginAndSwitchCallbackFail(boolean isSwitch, String msg) {
        if (isSwitch) {
            mPlatformCallBack.onSwitchFail(msg);
        } else {
            mPlatformCallBack.onLoginFail(msg);
        }
    }

    /**
     * A cancelled switch reaches the game as onSwitchFail with the message "cancel", because
     * PlatformCallBack has no switch-cancel method.
     */
    public void handleLoginAndSwitchCallbackCancel(boolean isSwitch) {
        if (isSwitch) {
            mPlatformCallBack.onSwitchFail("cancel");
        } else {
            mPlatformCallBack.onLoginCancel();
        }
    }

    /**
     * Checks the platform's login with the SDK server. Code 200 answers onSuccess with "uid",
     * "token" and "data" (the response's data object as JSON); anything else answers onFail.
     */
    public void loginToServer(HashMap<String, String> params, final RSCLoginCallback callback) {
        // On success, data {"uid":"42","token":"t"} gives uid "42", token "t", and "data" holding
        // that whole object as a JSON string; missing keys give "".
        postToServer(LOGIN_PATH, params, new ServerAnswer() {
            @Override
            void onData(JSONObject data) {
                Bundle bundle = new Bundle();
                bundle.putString("uid", data.optString("uid"));
                bundle.putString("token", data.optString("token"));
                bundle.putString("data", data.toString());
                callback.onSuccess(bundle);
            }

            @Override
            public void onFail(String msg) {
                // The failure is tracked, using the context stored by mInit, before the caller's
                // onFail runs.
                RSPlatformTracker.trackPlatformLoginApiError(mPlatformContext, msg);
                callback.onFail(msg);
            }
        });
    }

    /**
     * Creates the order with the SDK server: the game's pay params and the platform pay data as
     * "cch_pay_data". Code 200 hands the order's "money", "order_no_m" and "order_cch_data" to
     * {@link #mUserPay} on the main thread; anything else reports onPayFail.
     */
    public void userPay(final Context context, HashMap<String, String> paramsMap) {
        // Copies the game's map, so adding cch_pay_data and signing never change the caller's map.
        HashMap<String, String> params = new HashMap<>(paramsMap);
        params.put("cch_pay_data", mPlatformPayData);
        postToServer(ORDER_PATH, params, new ServerAnswer() {
            @Override
            void onData(JSONObject data) throws JSONException {
                HashMap<String, String> payData = new HashMap<>();
                // Only keys present in the response are copied, so a missing order_no_m is absent
                // from payData rather than set to "".
                for (String key : new String[]{"money", "order_no_m", "order_cch_data"}) {
                    if (data.has(key)) {
                        payData.put(key, data.getString(key));
                    }
                }
                // This runs on the main looper, because httpPost posts its answers there.
                mUserPay(context, payData);
            }

            @Override
            public void onFail(String msg) {
                RSPlatformTracker.trackPlatformPayApiError(context, msg);
                mPlatformCallBack.onPayFail(msg);
            }
        });
    }

    private void postToServer(String path, HashMap<String, String> params, HttpCallBack callBack) {
        // The path is appended to server_url as it stands; for example, a server_url ending in
        // "/api" gives ".../api/order".
        String url = SJoyMSDK.getInstance().getAppConfig(mPlatformContext).getServer_url() + path;
        HashMap<String, String> signed = Utils.httpSignParamsCommon(mPlatformContext, params);
        PlatformUtils.httpPost(url, PlatformUtils.formEncode(signed), "application/x-www-form-urlencoded", callBack);
    }

    /** The SDK server's answer: its data for code 200, else its message (or the body) as a failure. */
    private abstract static class ServerAnswer implements HttpCallBack {

        abstract void onData(JSONObject data) throws JSONException;

        @Override
        public void onSuccess(String response, String url) {
            try {
                JSONObject json = new JSONObject(response);
                // optInt gives 0 when code is missing, so such a response counts as a failure.
                if (json.optInt("code") == 200) {
                    onData(json.getJSONObject("data"));
                    return;
                }
                // For example, {"code":500,"msg":"busy"} fails with "busy"; without a msg field,
                // the whole body becomes the message.
                onFail(json.optString("msg", response));
            } catch (JSONException e) {
                onFail(response);
            }
        }
    }
}
