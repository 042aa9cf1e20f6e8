// Stand-in for Tencent's YSDK (sign-in, Midas billing, anti-addiction, share): not Tencent's code; written
// from this project's calls so that the plug-in compiles and runs here.
package com.tencent.ysdk.framework.login;

import com.tencent.ysdk.module.antiaddiction.model.AntiAddictRet;
import com.tencent.ysdk.module.user.UserLoginRet;

public interface IYsdkLoginCallback {
    void onYsdkLoginSuccess(UserLoginRet ret, IYsdkLoginController controller);

    boolean onYsdkLoginFail(UserLoginRet ret);

    void onYsdkLoginKickOut(UserLoginRet ret);

    void onAntiAddictionLoginLimit(AntiAddictRet ret);

    void onAntiAddictionTimeLimit(AntiAddictRet ret);

    void onYsdkLoginUiClose(UserLoginRet ret);
}
