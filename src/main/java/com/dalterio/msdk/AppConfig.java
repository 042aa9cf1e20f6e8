/*
 * Holds the app's settings, parsed from the config JSON. Each field is read with optString, so a
 * missing key yields "" rather than null or an exception. The nested platform_config becomes a
 * PlatformConfig, built from an empty object when absent, so getPlatformConfig never returns null.
 */
package com.dalterio.msdk;

import com.dalterio.msdk.platform.api.PlatformConfig;

import org.json.JSONObject;

/**
 * The app's config, read from the config asset {@link SJoyMSDK#CONFIG_ASSET}.
 */
public class AppConfig {

    private final String app_id;
    private final String cch_id;
    private final String md_id;
    private final String sdk_version;
    private final String app_key;
    private final String platform;
    private final String server_url;
    private final PlatformConfig platformConfig;

    public AppConfig(JSONObject json) {
        app_id = json.optString("app_id");
        cch_id = json.optString("cch_id");
        md_id = json.optString("md_id");
        sdk_version = json.optString("sdk_version");
        app_key = json.optString("app_key");
        platform = json.optString("platform");
        // PlatformCore appends "/login" or "/order" to this value as it stands, so a value ending
        // in "/" produces a path with a double slash such as "//login".
        server_url = json.optString("server_url");
        JSONObject platformJson = json.optJSONObject("platform_config");
        platformConfig = new PlatformConfig(platformJson == null ? new JSONObject() : platformJson);
    }

    public String getApp_id() {
        return app_id;
    }

    public String getCch_id() {
        return cch_id;
    }

    public String getMd_id() {
        return md_id;
    }

    public String getSdk_version() {
        return sdk_version;
    }

    /** The game key that signs requests. */
    public String getApp_key() {
        return app_key;
    }

    public String getPlatform() {
        return platform;
    }

    /** The SDK server's base URL. */
    public String getServer_url() {
        return server_url;
    }

    public PlatformConfig getPlatformConfig() {
        return platformConfig;
    }
}
