// Stand-in for Tencent's YSDK (sign-in, Midas billing, anti-addiction, share): not Tencent's code; written
// from this project's calls so that the plug-in compiles and runs here.
package com.tencent.ysdk.module.bugly;

/** Asked for extra text and data to attach to a crash report. */
public interface BuglyListener {
    String OnCrashExtMessageNotify();

    byte[] OnCrashExtDataNotify();
}
