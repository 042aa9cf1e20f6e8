/*
 * Reports login and payment failures from the platform's channel sub-scene to LogCollectCore,
 * tagging each event with the current SJoyMSDK session id. Each track method passes a fixed scene,
 * the "channel" child scene, its own action id and an error id. The login and create-order methods
 * always use RESPDATA_PLATFORM_ERROR as the error id, while the deliver method takes it from the
 * caller, who should pass one of the public constants. createObjStr builds a small JSON string
 * with code and message fields that can be passed as the free-form info text.
 */
package com.dalterio.msdk.platform;

import android.content.Context;

import com.dalterio.module.datacollect.LogCollectCore;
import com.dalterio.msdk.SJoyMSDK;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Rastar SDK Log Tracker 平台专用
 *
 */
public class RSPlatformTracker {

    /**
     * Login 场景Id
     */
    private static final String SCENE_ID_LOGIN = "login";

    /**
     * Pay 场景Id
     */
    private static final String SCENE_ID_PAY = "pay";

    /**
     * 子场景Id channel
     */
    private static final String CHILD_SCENE_ID = "channel";

    /**
     * 平台登录接口错误事件ID,处于channel子场景
     */
    private static final String ACTION_ID_LOGIN_CHANNEL_REQUEST = "login-channel-request";

    /**
     * 平台充值创建订单接口错误事件ID，处于channel子场景
     */
    private static final String ACTION_ID_PAY_CHANNEL_CREATE_ORDER = "pay-channel-createOrder";

    /**
     * 平台发货接口错误事件ID，处于channel子场景
     */
    public static final String ACTION_ID_PAY_CHANNEL_DELIVER = "pay-channel-deliver";


    /**
     * (登陆/支付）平台 返回数据错误
     */
    private static final String RESPDATA_PLATFORM_ERROR = "respdata-platform-error";

    /**
     * (登陆/支付）平台 返回数据码非200
     */
    public static final String RESPDATA_CODE_INVALID = "respdata-code-invalid";

    /**
     * 网络请求失败错误
     */
    public static final String NET_REQ_ERROR = "net-req-error";

    /**
     * 收集平台登录错误信息，事件ID:login-channel-request
     *
     * @param ctx
     * @param info
     */
    public static void trackPlatformLoginApiError(Context ctx, String info) {
        // The session id is looked up on every call, so each event carries whichever session is
        // current; the trailing null, "", "", null and true arguments are the same in all three
        // methods, and only the last argument carries the caller's text.
        LogCollectCore.onEvenTrackingError(ctx,
                SJoyMSDK.getInstance().getSessionId(ctx),
                SCENE_ID_LOGIN,
                CHILD_SCENE_ID,
                ACTION_ID_LOGIN_CHANNEL_REQUEST,
                RESPDATA_PLATFORM_ERROR,
                null, "", "", null, true, info);
    }


    /**
     * 收集支付中发货出错的情况，事件ID:pay-channel-deliver
     *
     * @param ctx
     * @param respDataErr 错误ID，使用本类返回值常量
     * @param failInfo    错误信息,可自定义
     */
    public static void trackPayNotifyError(Context ctx, String respDataErr, String failInfo) {
        LogCollectCore.onEvenTrackingError(ctx,
                SJoyMSDK.getInstance().getSessionId(ctx),
                SCENE_ID_PAY,
                CHILD_SCENE_ID,
                ACTION_ID_PAY_CHANNEL_DELIVER,
                respDataErr,
                null, "", "", null, true, failInfo);
    }


    /**
     * 收集平台创建订单(充值)接口错误信息，事件ID:pay-channel-createOrder
     *
     * @param ctx
     * @param info
     */
    public static void trackPlatformPayApiError(Context ctx, String info) {
        LogCollectCore.onEvenTrackingError(ctx, SJoyMSDK.getInstance().getSessionId(ctx), SCENE_ID_PAY, CHILD_SCENE_ID, ACTION_ID_PAY_CHANNEL_CREATE_ORDER, RESPDATA_PLATFORM_ERROR, null, "", "", null, true, info);
    }


    /**
     * Builds an object with "code" and "message" keys; for example 404 and "not found" give a JSON
     * string with code 404 and message "not found". A null msg leaves the message key out, because
     * JSONObject.put removes a key whose value is null.
     */
    public static String createObjStr(int code, String msg) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("code", code);
            jsonObject.put("message", msg);
        } catch (JSONException e) {
            // A JSONException is only printed, so the method still returns whatever was added
            // before it, at worst "{}".
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

}
