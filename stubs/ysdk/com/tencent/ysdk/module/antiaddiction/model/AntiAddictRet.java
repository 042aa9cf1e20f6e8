// Stand-in for Tencent's YSDK (sign-in, Midas billing, anti-addiction, share): not Tencent's code; written
// from this project's calls so that the plug-in compiles and runs here.
package com.tencent.ysdk.module.antiaddiction.model;

/** An anti-addiction instruction: type 1 popup info, 2 popup warning, 3 url; modal 1 forces logout. */
public class AntiAddictRet {
    public int ret;
    public int modal;
    public int type;
    public String title = "";
    public String content = "";
    public String url = "";
}
