/*
 * Compares the configured "platform" string with RASTAR_PLATFORM by exact, case-sensitive equals,
 * loading the config first if it has not been loaded yet.
 */
package com.dalterio.msdk.platform;

import android.content.Context;

import com.dalterio.msdk.SJoyMSDK;

public class PlatformHelper {

    /** The "platform" of the SDK's own (RaStar) accounts in the config asset. */
    public static final String RASTAR_PLATFORM = "rastar";

    /**
     * Whether the configured platform is the SDK's own account platform rather than a channel.
     */
    public static boolean isRaStarPlatform(Context context) {
        return RASTAR_PLATFORM.equals(SJoyMSDK.getInstance().getAppConfig(context).getPlatform());
    }
}
