// Stand-in for Tencent's YSDK (sign-in, Midas billing, anti-addiction, share): not Tencent's code; written
// from this project's calls so that the plug-in compiles and runs here.
package com.tencent.ysdk.module.pay;

/** A recharge's answer: ret 0 with payState (0 paid, 1 cancelled, 2 error, -1 unknown), else flag. */
public class PayRet {
    public int ret;
    public int payState;
    public int flag;

    public PayRet(int ret, int payState, int flag) {
        this.ret = ret;
        this.payState = payState;
        this.flag = flag;
    }

    @Override
    public String toString() {
        return "PayRet{ret=" + ret + ", payState=" + payState + ", flag=" + flag + "}";
    }
}
