/*
 * Parses platform_config with opt getters, so absent keys give "" for strings and 0 for game_land,
 * never an exception. Only extra1 is public and can be changed after construction.
 */
package com.dalterio.msdk.platform.api;

import org.json.JSONObject;

/**
 * The platform's settings, from "platform_config" in the config asset.
 */
public class PlatformConfig {

    /** "1" turns the platform's debug icon on; "" when absent. */
    public String extra1;
    private final int gameLand;
    private final String mAppId;
    private final String mAppKey;
    private final String mPayId;
    private final String mRefer;

    public PlatformConfig(JSONObject json) {
        extra1 = json.optString("extra1");
        // optInt also falls back to 0 for a game_land value it cannot read as a number.
        gameLand = json.optInt("game_land");
        mAppId = json.optString("app_id");
        mAppKey = json.optString("app_key");
        mPayId = json.optString("pay_id");
        mRefer = json.optString("refer");
    }

    /** 1 is landscape. */
    public int getGameLand() {
        return gameLand;
    }

    public String getmAppId() {
        return mAppId;
    }

    /** The key that signs tlog submissions. */
    public String getmAppKey() {
        return mAppKey;
    }

    public String getmPayId() {
        return mPayId;
    }

    public String getmRefer() {
        return mRefer;
    }
}
