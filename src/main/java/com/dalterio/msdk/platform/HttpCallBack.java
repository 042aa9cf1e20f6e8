/*
 * Answer type for PlatformUtils.httpPost, which calls exactly one of these methods per request, on
 * the main looper.
 */
package com.dalterio.msdk.platform;

/**
 * The answer of an HTTP request, on the main thread: the response body for HTTP 200 (extra is the
 * request's URL), else the failure's message.
 */
public interface HttpCallBack {

    void onSuccess(String data, String extra);

    void onFail(String msg);
}
