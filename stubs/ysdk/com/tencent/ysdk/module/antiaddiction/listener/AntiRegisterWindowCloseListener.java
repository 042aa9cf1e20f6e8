// Stand-in for Tencent's YSDK (sign-in, Midas billing, anti-addiction, share): not Tencent's code; written
// from this project's calls so that the plug-in compiles and runs here.
package com.tencent.ysdk.module.antiaddiction.listener;

/** Told when the real-name registration window closes. */
public interface AntiRegisterWindowCloseListener {
    void onWindowClose();
}
