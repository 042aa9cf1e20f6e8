// Stand-in for Tencent's YSDK (sign-in, Midas billing, anti-addiction, share): not Tencent's code; written
// from this project's calls so that the plug-in compiles and runs here.
package com.tencent.ysdk.module.share.impl;

/** A share's answer: where it went, and its code and message. */
public class ShareRet {
    public enum ShareType { QQ, QZone, WX, WXTimeline }

    public ShareType shareType;
    public int retCode;
    public String retMsg;
}
