// Stand-in for Tencent's YSDK (sign-in, Midas billing, anti-addiction, share): not Tencent's code; written
// from this project's calls so that the plug-in compiles and runs here.
package com.tencent.ysdk.module.user;

/** A YSDK account: who signed in, on which platform (1 QQ, 2 WeChat), with its tokens. */
public class UserLoginRet {
    public String open_id = "";
    public String pf = "";
    public String pf_key = "";
    public int platform;
    public String accessToken = "";
    public String payToken = "";

    public String getAccessToken() {
        return accessToken;
    }

    public String getPayToken() {
        return payToken;
    }

    @Override
    public String toString() {
        return "UserLoginRet{open_id=" + open_id + ", platform=" + platform + ", pf=" + pf + "}";
    }
}
