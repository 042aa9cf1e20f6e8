// Stand-in for Tencent's YSDK (sign-in, Midas billing, anti-addiction, share): not Tencent's code; written
// from this project's calls so that the plug-in compiles and runs here.
package com.tencent.ysdk.module.share;

import com.tencent.ysdk.module.share.impl.ShareRet;

public interface ShareCallBack {
    void onSuccess(ShareRet ret);

    void onError(ShareRet ret);

    void onCancel(ShareRet ret);
}
