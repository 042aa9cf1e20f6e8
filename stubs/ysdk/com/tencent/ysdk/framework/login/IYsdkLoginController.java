// Stand-in for Tencent's YSDK (sign-in, Midas billing, anti-addiction, share): not Tencent's code; written
// from this project's calls so that the plug-in compiles and runs here.
package com.tencent.ysdk.framework.login;

/** The game's answer to a YSDK sign-in, once its own server has checked it. */
public interface IYsdkLoginController {
    void onGameLoginSuccess();

    void onGameLoginFail(String code, String msg);
}
