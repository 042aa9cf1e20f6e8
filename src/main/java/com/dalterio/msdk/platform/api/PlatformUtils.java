/*
 * Helpers shared by the platform requests: parameter signing, form encoding, stream reading and an
 * asynchronous HTTP POST. httpPost runs each request on a new thread and posts exactly one answer
 * to the main looper, so callers see results only while that looper is running. addSignParams adds
 * "sign" to the very map it is given and returns that same map.
 */
package com.dalterio.msdk.platform.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.dalterio.msdk.platform.HttpCallBack;
import com.dalterio.msdk.platform.Utils;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class PlatformUtils {

    /** The map as a JSON object string. */
    public static String mapToJson(HashMap<String, String> map) {
        return new JSONObject(map).toString();
    }

    /**
     * The signing for sdk_version 6.1.0 and up: the sorted params with non-empty values as
     * "k=v&", then "appkey=" and the game key, MD5 in lower case, into "sign".
     */
    public static HashMap<String, String> addSignParams(Context context, HashMap<String, String> params) {
        // Keys sort in natural String order, so uppercase keys come before lowercase ones. Null or
        // empty values are left out of the signed text but stay in the map. For example, {b=2,
        // a=1, c=""} signs "a=1&b=2&appkey=" followed by the game key.
        String[] keys = params.keySet().toArray(new String[0]);
        Arrays.sort(keys);
        StringBuilder signBuilder = new StringBuilder();
        for (String key : keys) {
            String value = params.get(key);
            if (!TextUtils.isEmpty(value)) {
                signBuilder.append(key).append("=").append(value).append("&");
            }
        }
        signBuilder.append("appkey=").append(Utils.getGameKey(context));
        // Signing the same map twice includes the first sign in the second hash, because "sign" is
        // then one of the keys.
        params.put("sign", Utils.Md5(signBuilder.toString()).toLowerCase());
        return params;
    }

    /** The params form-encoded in UTF-8. */
    public static String formEncode(Map<String, String> params) {
        StringBuilder body = new StringBuilder();
        try {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                // "&" goes before every pair except the first, and pairs follow the map's
                // iteration order. A null value is sent empty, so {a=null} gives "a=".
                if (body.length() > 0) {
                    body.append("&");
                }
                String value = entry.getValue() == null ? "" : entry.getValue();
                body.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append("=").append(URLEncoder.encode(value, "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this branch is not expected to run.
            throw new IllegalStateException(e);
        }
        return body.toString();
    }

    /**
     * POSTs body to url off the main thread, and answers on the main looper: onSuccess(response,
     * url) for HTTP 200, else onFail with the status or the error.
     */
    public static void httpPost(final String url, final String body, final String contentType, final HttpCallBack callBack) {
        // The handler is bound to the main looper whatever thread calls httpPost, so answers
        // always reach the main thread.
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                String failure;
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    // Connecting and reading may each take up to 10 seconds before they fail.
                    connection.setConnectTimeout(10000);
                    connection.setReadTimeout(10000);
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    // The charset suffix matches the UTF-8 bytes written to the body below.
                    connection.setRequestProperty("Content-Type", contentType + "; charset=UTF-8");
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(body.getBytes(StandardCharsets.UTF_8));
                    }
                    int status = connection.getResponseCode();
                    // Only 200 counts as success. Any other status, including other 2xx codes,
                    // answers onFail with "HTTP " and the code, for example "HTTP 500".
                    if (status == HttpURLConnection.HTTP_OK) {
                        final String response = readAll(connection.getInputStream());
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                callBack.onSuccess(response, url);
                            }
                        });
                        return;
                    }
                    failure = "HTTP " + status;
                } catch (Exception e) {
                    failure = e.toString();
                }
                final String msg = failure;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callBack.onFail(msg);
                    }
                });
            }
        }).start();
    }

    /** Reads the stream to its end as UTF-8, and closes it. */
    public static String readAll(InputStream in) throws IOException {
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // The loop stops when read returns -1 at the end of the stream; with a 4096-byte
            // buffer, a blocking read does not return 0.
            for (int n; (n = input.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toString(StandardCharsets.UTF_8.name());
        }
    }
}
