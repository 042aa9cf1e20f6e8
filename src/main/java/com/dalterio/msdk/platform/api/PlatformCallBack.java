/*
 * Game-facing callbacks. PlatformCore routes login and switch results here, turns a switch cancel
 * into onSwitchFail("cancel"), and reports failed order creation through onPayFail.
 */
package com.dalterio.msdk.platform.api;

import android.os.Bundle;

/**
 * The game's callback, handed in through {@link PlatformCore#setPlatformCallBack}.
 */
public interface PlatformCallBack {

    void onInitSuccess();

    void onLoginSuccess(Bundle bundle);

    void onLoginFail(String msg);

    void onLoginCancel();

    void onSwitchSuccess(Bundle bundle);

    void onSwitchFail(String msg);

    void onLogoutSuccess();

    void onPaySuccess(Bundle bundle);

    void onPayFail(String msg);

    void onExitGameSuccess();
}
