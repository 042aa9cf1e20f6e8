// Stand-in for Tencent's YSDK (sign-in, Midas billing, anti-addiction, share): not Tencent's code; written
// from this project's calls so that the plug-in compiles and runs here.
package com.tencent.ysdk.framework.login;

/** How the login UI is shown; kept as given. */
public class YsdkLoginConfig {
    public enum YsdkLoginUiOrientation { LANDSCAPE, PORTRAIT }

    public boolean autoLogin;
    public boolean skipAntiAddiction;
    public boolean antiAddictionDialog;
    public YsdkLoginUiOrientation orientation;
    public boolean phoneLoginPlatform;
    public String couponViewActivity;

    public static class Builder {
        private final YsdkLoginConfig config = new YsdkLoginConfig();

        public Builder configYsdkAutoLogin(boolean value) {
            config.autoLogin = value;
            return this;
        }

        public Builder configSkipYsdkAntiAddiction(boolean value) {
            config.skipAntiAddiction = value;
            return this;
        }

        public Builder configYsdkAntiAddictionDialog(boolean value) {
            config.antiAddictionDialog = value;
            return this;
        }

        public Builder configLoginUiOrientation(YsdkLoginUiOrientation value) {
            config.orientation = value;
            return this;
        }

        public Builder configPhoneLoginPlatform(boolean value) {
            config.phoneLoginPlatform = value;
            return this;
        }

        public Builder configCouponViewShownInActivityClassName(String value) {
            config.couponViewActivity = value;
            return this;
        }

        public YsdkLoginConfig create() {
            return config;
        }
    }
}
