/*
 * Process-wide singleton that lazily loads the app config from assets, makes a per-process session
 * id, supplies device identifiers and opens the SDK's web pages in a dialog. getAppConfig must
 * first run with a context that can read the asset; after that, the cached config is returned to
 * every caller whatever context it passes.
 */
package com.dalterio.msdk;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.dalterio.msdk.platform.api.PlatformUtils;
import com.dalterio.msdk.platform.web.WebViewDialog;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.UUID;

/**
 * The SDK's entry: the app's config, its session and device ids, and the SDK's web page.
 */
public class SJoyMSDK {

    public static final String CONFIG_ASSET = "sjoy_config.json";
    private static final String SHARE_PRE = "sjoy_pref";

    /**
     * Created eagerly; the lazily filled fields below are guarded by synchronized methods on this
     * instance.
     */
    private static final SJoyMSDK INSTANCE = new SJoyMSDK();

    private AppConfig appConfig;
    private String sessionId;

    public static SJoyMSDK getInstance() {
        return INSTANCE;
    }

    /**
     * Reads the config asset once, and writes its game key as "app_key" into "sjoy_pref", where
     * the request signing reads it.
     */
    public synchronized AppConfig getAppConfig(Context context) {
        // The config is loaded only on the first successful call, and later calls return the cache
        // and ignore their context. A failed load leaves appConfig null, so the next call tries
        // again and can throw again.
        if (appConfig == null) {
            try {
                appConfig = new AppConfig(new JSONObject(PlatformUtils.readAll(context.getAssets().open(CONFIG_ASSET))));
            } catch (IOException | JSONException e) {
                throw new IllegalStateException("config asset " + CONFIG_ASSET + " unreadable", e);
            }
            // apply writes to disk asynchronously, but the in-memory preferences show the value at
            // once.
            prefs(context).edit().putString("app_key", appConfig.getApp_key()).apply();
        }
        return appConfig;
    }

    /** One id for the app's session, made on first use. */
    public synchronized String getSessionId(Context context) {
        if (sessionId == null) {
            // A random UUID kept only in memory, so each new process starts a new session.
            sessionId = UUID.randomUUID().toString();
        }
        return sessionId;
    }

    /** The Android id, or, where there is none, one id made once and kept in "sjoy_pref". */
    public String getSdkDev(Context context) {
        // A null or empty Android id falls through to a generated UUID saved under "device_id", so
        // that fallback stays the same across launches until the app's data is cleared.
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (!TextUtils.isEmpty(androidId)) {
            return androidId;
        }
        SharedPreferences prefs = prefs(context);
        String deviceId = prefs.getString("device_id", "");
        if (TextUtils.isEmpty(deviceId)) {
            deviceId = UUID.randomUUID().toString();
            prefs.edit().putString("device_id", deviceId).apply();
        }
        return deviceId;
    }

    /** The IMEI where the app may read it, else "". */
    @SuppressWarnings("deprecation")
    public String getSdkIMEI(Context context) {
        // Without READ_PHONE_STATE, or when the platform still refuses with a SecurityException,
        // the result is "", never null.
        if (context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            return "";
        }
        try {
            String imei = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
            return imei == null ? "" : imei;
        } catch (SecurityException e) {
            return "";
        }
    }

    /** Opens url in the SDK's web dialog and returns the dialog. */
    public WebViewDialog openSdkWebPage(Context context, String url, String type) {
        // The dialog is already shown when it is returned, so the caller gets a live dialog that
        // it can dismiss.
        WebViewDialog dialog = new WebViewDialog(context);
        dialog.setUrl(url);
        dialog.setCanBackClose(true);
        dialog.show();
        return dialog;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(SHARE_PRE, Context.MODE_PRIVATE);
    }
}
