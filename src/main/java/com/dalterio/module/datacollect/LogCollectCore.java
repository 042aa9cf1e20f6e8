/*
 * Appends tracked error events to a private log file, one JSON object per line, so each line
 * parses on its own. The method builds the object, writes it in append mode and closes the file.
 * Because it is synchronized on the class, concurrent callers in this process never interleave
 * partial lines.
 */
package com.dalterio.module.datacollect;

import android.content.Context;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * The collected error log: each tracked error is one JSON line in {@link #LOG_FILE} under the
 * app's files folder.
 */
public class LogCollectCore {

    public static final String LOG_FILE = "sjoy_error_log";

    private static final String TAG = "LogCollectCore";

    /**
     * Null string arguments are stored as JSON null rather than dropped, so every line carries the
     * same keys; time is the epoch milliseconds at the moment of writing.
     */
    public static synchronized void onEvenTrackingError(Context context, String sessionId, String sceneId,
                                                        String childSceneId, String actionId, String errorId,
                                                        String requestUrl, String requestParams, String responseCode,
                                                        String responseData, boolean isError, String info) {
        try {
            JSONObject event = new JSONObject();
            event.put("time", System.currentTimeMillis());
            event.put("session_id", orNull(sessionId));
            event.put("scene_id", orNull(sceneId));
            event.put("child_scene_id", orNull(childSceneId));
            event.put("action_id", orNull(actionId));
            event.put("error_id", orNull(errorId));
            event.put("request_url", orNull(requestUrl));
            event.put("request_params", orNull(requestParams));
            event.put("response_code", orNull(responseCode));
            event.put("response_data", orNull(responseData));
            event.put("is_error", isError);
            event.put("info", orNull(info));
            // Opening with append=true creates the file on first use and keeps earlier lines, and
            // try-with-resources closes it even when the write fails.
            try (FileOutputStream out = new FileOutputStream(new File(context.getFilesDir(), LOG_FILE), true)) {
                out.write((event + "\n").getBytes(StandardCharsets.UTF_8));
            }
        } catch (JSONException | IOException e) {
            Log.e(TAG, "error log not written", e);
        }
    }

    private static Object orNull(String value) {
        return value == null ? JSONObject.NULL : value;
    }
}
