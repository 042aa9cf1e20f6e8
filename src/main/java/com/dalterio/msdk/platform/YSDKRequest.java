/*
 * Issues the plug-in's two requests through PlatformUtils.httpPost, so each one answers once on
 * the main looper. The pay request sends its params as a form body unchanged. The tlog request
 * keeps the JSON body exactly as given and carries its signature in the query string.
 */
package com.dalterio.msdk.platform;

import android.content.Context;

import com.dalterio.msdk.platform.api.PlatformUtils;

import java.util.HashMap;

/**
 * YSDK's requests: the second deduction to the order's pay_url, and tlog submissions. Each runs
 * off the main thread and answers on the main looper.
 */
public class YSDKRequest {

    /** The requests need nothing from the context. */
    public YSDKRequest(Context context) {
    }

    /**
     * POSTs the signed params form-encoded to url. showWaiting asks for a wait indicator, which
     * this request has none of.
     */
    public void paySecondRequest(String url, HashMap<String, String> params, HttpCallBack callBack, boolean showWaiting) {
        PlatformUtils.httpPost(url, PlatformUtils.formEncode(params), "application/x-www-form-urlencoded", callBack);
    }

    /**
     * POSTs the JSON body to url, with sign = MD5 of body and key beside it in the query.
     */
    public void submitTLogRequest(String url, String json, String key, final HttpTlogCallBack callBack) {
        // The sign is the MD5 of the exact body followed by the key; for example, body {"a":1}
        // with key k hashes the text {"a":1}k. The body must therefore not be re-serialized after
        // signing, and url must have no query of its own, since "?sign=" is appended to it.
        String signedUrl = url + "?sign=" + Utils.Md5(json + key);
        // The adapter drops the URL that httpPost passes as extra and forwards only the response
        // body.
        PlatformUtils.httpPost(signedUrl, json, "application/json", new HttpCallBack() {
            @Override
            public void onSuccess(String data, String extra) {
                callBack.onSuccess(data);
            }

            @Override
            public void onFail(String msg) {
                callBack.onFail(msg);
            }
        });
    }

    public interface HttpTlogCallBack {

        void onSuccess(String data);

        void onFail(String msg);
    }
}
