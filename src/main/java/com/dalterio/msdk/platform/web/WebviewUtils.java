/*
 * Keeps two values per URL in one private preferences file: a load start time under time_ plus the
 * URL, and a retry count under count_ plus the URL. Page loads can then be timed and retried, and
 * apply writes the values in the background.
 */
package com.dalterio.msdk.platform.web;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Per-URL load state of the web dialog (start time and retry count), in one preferences file.
 */
public class WebviewUtils {

    private static final String PREFS = "sjoy_webview_pref";

    public static void setUrlLoadTime(Context context, String url, long millis) {
        prefs(context).edit().putLong("time_" + url, millis).apply();
    }

    /** True when the page finishes within timeout of the start recorded for it. */
    public static boolean isLoadOneTime(Context context, String url, long timeout) {
        long start = prefs(context).getLong("time_" + url, 0);
        // Zero means no start was stored, so an unknown URL is never in time; start 1000, now 4000
        // and timeout 3000 give true.
        return start > 0 && System.currentTimeMillis() - start <= timeout;
    }

    public static void setUrlLoadCount(Context context, String url, int count) {
        prefs(context).edit().putInt("count_" + url, count).apply();
    }

    /** 0 when unset. */
    public static int getUrlLoadCount(Context context, String url) {
        return prefs(context).getInt("count_" + url, 0);
    }

    public static void clearWebviewPrefs(Context context) {
        prefs(context).edit().clear().apply();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
