// Stand-in for Tencent's YSDK (sign-in, Midas billing, anti-addiction, share): not Tencent's code; written
// from this project's calls so that the plug-in compiles and runs here.
package com.tencent.ysdk.module.share;

/** Keeps the share callback it is given. */
public class ShareApi {
    private static final ShareApi INSTANCE = new ShareApi();
    public ShareCallBack callBack;

    public static ShareApi getInstance() {
        return INSTANCE;
    }

    public void regShareCallBack(ShareCallBack callBack) {
        this.callBack = callBack;
    }
}
