/*
 * Receives the result of the SDK server's login check; PlatformCore.loginToServer calls exactly
 * one of onSuccess or onFail per check, on the main looper.
 */
package com.dalterio.framework.callback;

import android.os.Bundle;

/**
 * The answer of the SDK server's login check: onSuccess with "uid", "token" and "data", or onFail
 * with the server's message or the network error.
 */
public interface RSCLoginCallback {

    void onSuccess(Bundle bundle);

    void onFail(String msg);

    void onSwitchPlatform();
}
