/*
 * Connects the game platform's login, payment, anti-addiction, crash-report, sharing and tlog
 * event calls to the YSDK library, and reports outcomes through getPlatformCallBack(). mInit
 * starts YSDK and registers a YSDKCallback for crash, anti-addiction and registration-window
 * events. Login and switch both run ysdkLogin, and each YSDK login is then checked against the
 * game server by loginToServer. For payment, mUserPay parses the order and either asks the player
 * to confirm, recharges the shortfall, or recharges the full cost; after a recharge, OnPayNotify
 * calls paySecond, which posts the deduction and retries when the code is not 200. The fields set
 * by mUserPay, mRoleEnterGame and login are shared by these later asynchronous steps.
 */
package com.dalterio.msdk.platform;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.dalterio.framework.callback.RSCLoginCallback;
import com.dalterio.msdk.SJoyMSDK;
import com.dalterio.msdk.platform.api.PlatformCore;
import com.dalterio.msdk.platform.api.PlatformUtils;
import com.tencent.ysdk.api.YSDKApi;
import com.tencent.ysdk.framework.login.IYsdkLoginCallback;
import com.tencent.ysdk.framework.login.IYsdkLoginController;
import com.tencent.ysdk.framework.login.YsdkLoginConfig;
import com.tencent.ysdk.module.antiaddiction.listener.AntiAddictListener;
import com.tencent.ysdk.module.antiaddiction.listener.AntiRegisterWindowCloseListener;
import com.tencent.ysdk.module.antiaddiction.model.AntiAddictRet;
import com.tencent.ysdk.module.bugly.BuglyListener;
import com.tencent.ysdk.module.immersiveicon.ImmersiveIconApi;
import com.tencent.ysdk.module.pay.PayListener;
import com.tencent.ysdk.module.pay.PayRet;
import com.tencent.ysdk.module.share.ShareApi;
import com.tencent.ysdk.module.share.ShareCallBack;
import com.tencent.ysdk.module.share.impl.IScreenImageCapturer;
import com.tencent.ysdk.module.share.impl.ShareRet;
import com.tencent.ysdk.module.user.UserLoginRet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class YSDK extends PlatformCore {

    /**
     * Context passed to mInit; it is used for dialogs, resources, requests and the main looper.
     */
    private Context mContext;
    /**
     * The same object as mContext cast to Activity; it hosts the login UI and the runOnUiThread
     * hops.
     */
    private Activity mActivity;
    /**
     * Created once in mInit; it sends the deduction requests in paySecond.
     */
    private YSDKRequest requestManager;
    /**
     * True only while a switch-account login is in flight. The login callbacks pass it to the
     * handle... methods so a switch is reported apart from a first login, then reset it to false.
     */
    private boolean isChangeAccount;
    /**二次支付参数*/
    private float dmoney_first;
    /**
     * Money still missing when the balance only partly covers the order; the confirm button turns
     * it back into coins using rate.
     */
    private float dmoney_second;
    /**
     * Order number from order_no_m; paySecond sends it as r_order_no.
     */
    private String moid_tencent;
    /**
     * Coins per unit of money, from the order's cch data; it is used in both directions of the
     * shortfall conversion.
     */
    private int rate;
    private String ts;//发货时间戳
    private String zoneid;
    /**
     * Token from the order data, sent back unchanged by paySecond.
     */
    private String vpay_token;
    /**
     * Whole coin count recharged for a shortfall, rounded from dmoney_second times rate.
     */
    private int costGameCoins_second;
    /**游戏透传参数*/
    private String enterGameServerId = "";
    private String enterGameServerName = "";
    /**
     * Holds the login access token; it is written by loginToServer and getLoginGson and used as
     * the key for the member web page.
     */
    private String openkey = "";
    /**腾讯防沉迷执行状态 */
    private boolean mAntiAddictExecuteState = false;
    /**
     * Token and uid returned by the game server after login; paySecond sends the token as
     * access_token, and the crash message includes the uid (empty before any login).
     */
    private String rastarToken = "";
    private String rastarUid = "";
    /**tlog通用json所需参数*/
    private String YSDKopenid = "";
    /**角色信息*/
    private HashMap<String, String> roleParams;

    /**二次扣款地址*/
    private String midasPayUrl;

    /**
     * 二次扣款时，失败重试次数限制
     */
    private final int PaySecondRetryTimesMax = 15;

    /**
     * 二次扣款时，失败每次重试的间隔（秒），第n次重试延迟n秒
     */
    private final int[] PaySecondRetryInterval = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15};

    /**
     * The order here matters: YSDK is initialised before its listeners are set, and one
     * YSDKCallback instance serves all three listener roles. The share hooks are registered before
     * success is reported to the platform.
     */
    @Override
    public void mInit(Context mContext) {
        super.mInit(mContext);
        this.mContext = mContext;
        // The cast throws ClassCastException unless mInit receives an Activity, so the host must
        // pass its Activity.
        mActivity = (Activity) mContext;
        YSDKApi.init();//初始化YSDK
        YSDKCallback ysdkCallback = new YSDKCallback();
        requestManager = new YSDKRequest(this.mContext);
        YSDKApi.setAntiRegisterWindowCloseListener(ysdkCallback);
        YSDKApi.setBuglyListener(ysdkCallback);
        YSDKApi.setAntiAddictListener(ysdkCallback);
        //设置YSDK分享ICON
        ysdkIconShare();
        sendLog("腾讯YSDK初始化完成");
        getPlatformCallBack().onInitSuccess();
        YSDKApi.setSensitivePermissionSwitchStatus(true);
    }

    /**
     * Ends the anti-addiction play session before a new login starts; the flag is cleared so the
     * login callbacks report a plain login.
     */
    @Override
    public void mUserLogin(Context context) {
        super.mUserLogin(context);
        YSDKApi.setAntiAddictGameEnd();
        isChangeAccount = false;
        ysdkLogin();
    }

    /**
     * Sets the switch flag, then logs out the current YSDK session and opens the login UI again.
     * The UI-close callback uses the flag to report a logout instead of a cancel.
     */
    @Override
    public void mUserSwitch(Context context) {
        super.mUserSwitch(context);
        YSDKApi.setAntiAddictGameEnd();
        isChangeAccount = true;
        YSDKApi.logout();
        ysdkLogin();
    }

    /**
     * Picks one of three routes by comparing balance with cost_game_coins. For example, with
     * balance 200 and cost 150, a confirm dialog leads straight to paySecond with no recharge.
     * With balance 35, the shortfall is recharged after confirmation. With balance 0 or less, the
     * full cost is recharged at once. JSON keys that are missing or have the wrong type end in
     * onPayFail.
     */
    @Override
    public void mUserPay(Context context, HashMap<String, String> payData) {
        super.mUserPay(context, payData);
        sendLog("YSDK 支付" + payData.toString());

        String tencentInfoJson = payData.get("order_cch_data");
        if (tencentInfoJson != null) {
            try {
                JSONObject extraObj = new JSONObject(tencentInfoJson);
                dmoney_first = Float.parseFloat(payData.get("money"));
                moid_tencent = payData.get("order_no_m");
                int balance = extraObj.getInt("balance");//用户游戏币余额
                rate = extraObj.getInt("rate");//游戏币兑换比列
                ts = extraObj.getString("ts");//发货时间戳
                int costGameCoins = extraObj.getInt("cost_game_coins");
                String appSubject = extraObj.getString("app_subject");
                zoneid = extraObj.getString("zoneid");
                vpay_token = extraObj.getString("vpay_token");
                midasPayUrl = extraObj.getString("pay_url");
                // An exact match counts as enough; for example, balance 150 and cost 150 take the
                // direct route.
                boolean balanceSufficient = balance >= costGameCoins;//游戏币余额是否充足
                StringBuilder  nBuffer = new StringBuilder();
                if (balanceSufficient) {
                    sendLog("余额足够，直接支付");
                    nBuffer.setLength(0);
                    nBuffer.append("充值金额：" + dmoney_first + "\n");
                    showTencentPayDialog(false, nBuffer);
                } else if (0 < balance) {
                    sendLog("有余额但是当前金额不够支付，调用米大师");
                    // The shortfall is divided in float, so cost 150, balance 35 and rate 10 give
                    // 115 / 10 = 11.5.
                    dmoney_second = (float) (costGameCoins - balance) / rate;
                    nBuffer.append("您的账户余额不足，还需要充值:" + dmoney_second + "元" + "\n");
                    nBuffer.append("您是否充值?");
                    showTencentPayDialog(true, nBuffer);
                } else {
                    //没有余额，直接支付
                    sendLog("zoneid:" + zoneid + " costGameCoins:" + costGameCoins);
                    // The full coin cost is passed as a string; after the recharge result,
                    // OnPayNotify continues to paySecond.
                    callLauncherPay(zoneid, costGameCoins + "");
                }
            } catch (JSONException e) {
                e.printStackTrace();
                getPlatformCallBack().onPayFail("渠道支付参数解析失败");
                return;
            }
        } else {
            getPlatformCallBack().onPayFail("渠道支付参数获取为空");
        }
    }

    /**
     * Ends the anti-addiction session before reporting that the exit succeeded.
     */
    @Override
    public void mExitGame(Context context) {
        super.mExitGame(context);
        YSDKApi.setAntiAddictGameEnd();
        getPlatformCallBack().onExitGameSuccess();
    }

    @Override
    public void mOnDestroy() {
        super.mOnDestroy();
    }

    @Override
    public void mOnResume() {
        super.mOnResume();
        sendLog("YSDK--> onResume");
        // The debug icon appears only when extra1 in the platform config is exactly "1".
        if (getPlatformConfig().extra1.equals("1")) {
            if (mContext instanceof Activity) {
                YSDKApi.showDebugIcon((Activity) mContext);
            }
        }
    }

    @Override
    public void mOnRestart() {
        super.mOnRestart();
        sendLog("YSDK--> onRestart");
    }

    @Override
    public void mOnPause() {
        super.mOnPause();
        sendLog("YSDK--> onPause");
    }

    @Override
    public void mOnNewIntent(Intent intent) {
        super.mOnNewIntent(intent);
        sendLog("YSDK--> onNewIntent --> tencent callback");
    }

    @Override
    public void mOnActivityResult(int requestCode, int resultCode, Intent data) {
        super.mOnActivityResult(requestCode, resultCode, data);
        sendLog("YSDK-->onActivityResult");
        // Forwards results to YSDK so that its own activity-based flows can finish.
        YSDKApi.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void mOnStop() {
        super.mOnStop();
        sendLog("YSDK-->onStop");
    }

    /**
     * YSDK 登录
     */
    private void ysdkLogin() {
        // Auto-login is on and anti-addiction is not skipped. The UI is landscape only when
        // getGameLand() returns 1 and portrait otherwise. The coupon view is tied to the host
        // activity's class name.
        YsdkLoginConfig config = new YsdkLoginConfig.Builder()
                .configYsdkAutoLogin(true)
                .configSkipYsdkAntiAddiction(false)
                .configYsdkAntiAddictionDialog(true)
                .configLoginUiOrientation(1 == getPlatformConfig().getGameLand() ?
                        YsdkLoginConfig.YsdkLoginUiOrientation.LANDSCAPE : YsdkLoginConfig.YsdkLoginUiOrientation.PORTRAIT)
                .configPhoneLoginPlatform(true)
                .configCouponViewShownInActivityClassName(mActivity.getClass().getName())
                .create();

        YSDKApi.loginWithUi(config, mActivity, new IYsdkLoginCallback() {
            @Override
            public void onYsdkLoginSuccess(UserLoginRet ret, IYsdkLoginController controller) {
                sendLog("YSDK 登录成功：" + ret.toString());
                // A YSDK success is not final; the controller is passed on so that the server
                // check can tell YSDK whether the game login passed.
                loginToServer(ret, controller);
            }

            @Override
            public boolean onYsdkLoginFail(UserLoginRet ret) {

                // Returns false and sends nothing to the platform callback for a failed YSDK
                // login.
                return false;
            }

            @Override
            public void onYsdkLoginKickOut(UserLoginRet ret) {
                // A kick-out is reported to the game as a logout on the UI thread.
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        getPlatformCallBack().onLogoutSuccess();
                    }
                });
            }

            @Override
            public void onAntiAddictionLoginLimit(AntiAddictRet antiAddictRet) {

            }

            @Override
            public void onAntiAddictionTimeLimit(AntiAddictRet antiAddictRet) {

            }

            @Override
            public void onYsdkLoginUiClose(UserLoginRet ret) {
                // If the UI closes during a switch, the old account is already logged out, so a
                // logout is reported and the flag cleared. Otherwise the login is reported as
                // cancelled, with the flag false.
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (isChangeAccount) {
                            isChangeAccount = false;
                            getPlatformCallBack().onLogoutSuccess();
                        } else {
                            handleLoginAndSwitchCallbackCancel(isChangeAccount);
                        }
                    }
                });
            }
        });
    }

    /**
     * 获取登录腾讯的正确返回值
     *
     * @return
     */
    public String recordTencentLogin() {
        // Fills a fresh UserLoginRet from YSDK's stored login record. getLoginGson turns it into
        // JSON and also refreshes YSDKopenid and openkey.
        UserLoginRet ret = new UserLoginRet();
        YSDKApi.getLoginRecord(ret);
        final String memo = getLoginGson(ret);
        sendLog("获取YSDK的相关参数");
        return memo;
    }

    /**
     * 到 服务器验证返回登录结果
     *
     * @param ret
     * @param controller
     */
    private void loginToServer(UserLoginRet ret, final IYsdkLoginController controller) {
        // Sends the YSDK openid, access token and mtype ("1", "2" or "-1") to the game server for
        // checking.
        HashMap<String, String> params = new HashMap<>();
        params.put("openid", ret.open_id);
        params.put("access_token", ret.getAccessToken());
        /*qq:1 wechat:2*/
        final String mtype = getMType(ret);
        params.put("mtype", mtype);
        // Stored before the server answers, so tlog and the member page can use the openid and
        // token even when the server check fails.
        openkey = ret.getAccessToken();
        YSDKopenid = ret.open_id;
        loginToServer(params, new RSCLoginCallback() {
            @Override
            public void onSuccess(Bundle bundle) {
                String bundleData = bundle.getString("data");
                int loginChannel = -1;
                 try {
                    JSONObject objData = new JSONObject(bundleData);
                    loginChannel = objData.optInt("ltype", -1);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                sendLog("YSDK登录成功：uid=" + bundle.getString("uid"));
                // The game server's token and uid are kept for paySecond and the crash message.
                rastarToken = bundle.getString("token");
                rastarUid = bundle.getString("uid");
                final Bundle result = new Bundle();
                result.putString("token", rastarToken);
                result.putString("uid", rastarUid);
                //1=QQ ,2=微信
                result.putString("loginType", mtype.equals("1") ? "QQ" : "WX");
                // YSDK learns that the game login succeeded before the platform callback runs on
                // the UI thread.
                controller.onGameLoginSuccess();
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The flag is read before it is reset, so a switch is still reported as a
                        // switch.
                        handleLoginAndSwitchCallbackBundle(isChangeAccount, result);
                        isChangeAccount = false;
                    }
                });
            }

            @Override
            public void onFail(final String msg) {
                // Reports failure to YSDK with code "400" and the server message, then reports to
                // the platform as a login or switch failure.
                controller.onGameLoginFail("400", msg);
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        handleLoginAndSwitchCallbackFail(isChangeAccount, msg);
                        isChangeAccount = false;
                    }
                });
            }

            @Override
            public void onSwitchPlatform() {

            }
        });
    }

    /**
     * 返回对应的值
     *
     * @param ret
     * @return
     */
    public String getLoginGson(UserLoginRet ret) {
        // Builds a six-key JSON map from the login record. As a side effect it refreshes the
        // openid and token fields used by tlog and the member page.
        HashMap<String, String> map = new HashMap<>();
        map.put("pay_token", ret.getPayToken());
        map.put("access_token", ret.getAccessToken());
        map.put("pf", ret.pf);
        map.put("pfkey", ret.pf_key);
        map.put("openid", ret.open_id);
        map.put("mtype", getMType(ret));

        YSDKopenid = ret.open_id;
        openkey = ret.getAccessToken();
        return PlatformUtils.mapToJson(map);
    }

    @Override
    public void userPay(Context mContext, HashMap<String, String> paramsMap) {
        // On platforms other than RaStar, the current login JSON is attached as platform pay data
        // before the base implementation continues.
        if (!PlatformHelper.isRaStarPlatform(mContext)) {
            String memo = recordTencentLogin();
            setPlatformPayData(memo);
            sendLog("YSDK支付需要的额外参数已设置");
        }
        super.userPay(mContext, paramsMap);
    }

    /**
     * 充值 Dialog
     *
     * @param isCall
     * @param resultDesc StringBuilder
     */
    private void showTencentPayDialog(final boolean isCall, StringBuilder resultDesc) {
        // isCall true recharges the shortfall; false skips the recharge and goes straight to the
        // deduction. In both cases dmoney_first, moid_tencent and the other order fields from
        // mUserPay must still belong to this order.
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(mContext);
        alertDialog.setTitle("支付提示");
        alertDialog.setMessage(resultDesc.toString());
        alertDialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    if (isCall) {
                        // The product is rounded, so 11.5f * 10 gives 115 coins to recharge.
                        costGameCoins_second = Math.round(dmoney_second * rate);
                        sendLog("余额不足,调用腾讯充值,充值金额为:" + dmoney_second + "   \n" + "腾讯充值币:" + costGameCoins_second);
                        // The rounded coin count is sent as a string; OnPayNotify later continues
                        // to paySecond.
                        callLauncherPay(zoneid, costGameCoins_second + "");
                    } else {
                        sendLog("余额足,二次确认充值");
                        paySecond();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    getPlatformCallBack().onPayFail("支付异常，请重试.");
                }
            }
        });
        alertDialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // "pay_cancel" is the same cancel message used by OnPayNotify for a user cancel.
                getPlatformCallBack().onPayFail("pay_cancel");
            }
        });
        // The dialog cannot be dismissed without a button, so every order that reaches it gets
        // either a pay attempt or a cancel report.
        alertDialog.setCancelable(false);
        AlertDialog dialog = alertDialog.create();
        dialog.show();
    }


    /**
     * 充值 调用
     *
     * @param zoneId
     * @param goodInfo
     */
    public void callLauncherPay(String zoneId, String goodInfo) {
        // Loads the sjoy_product drawable and encodes it as PNG bytes for the recharge screen
        // icon. PNG is lossless, so the quality value of 100 has no effect. Callers pass the coin
        // amount as goodInfo, and a new YSDKCallback receives the result in OnPayNotify.
        int payIconId = Utils.getResourcesID("sjoy_product", "drawable", mContext);
        Bitmap payIconBitmap = BitmapFactory.decodeResource(mContext.getResources(),payIconId);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        payIconBitmap.compress(Bitmap.CompressFormat.PNG,100,baos);
        YSDKApi.recharge(zoneId, goodInfo, false, baos.toByteArray(),"ysdkExt", new YSDKCallback());
    }

    /**
     * 回调方法
     */
    public class YSDKCallback implements BuglyListener, PayListener, AntiAddictListener, AntiRegisterWindowCloseListener {

        /**
         * 在crash上传到 bugly服务器前回调
         */
        @Override
        public String OnCrashExtMessageNotify() {
            // Wraps the game-server uid between start and end markers so that crash reports can be
            // tied to a user.
            String useInfo = "uid=" + rastarUid;
            return "-------sj user data start------"
                    + useInfo
                    + "-------sj user data end--------";
        }

        /**
         * 在需要crash二进制数据文件中附加其他数据时回调
         */
        @Override
        public byte[] OnCrashExtDataNotify() {
            // Adds no extra binary data to crash reports.
            return null;
        }

        /**
         * 支付回调
         */
        @Override
        public void OnPayNotify(PayRet ret) {
            sendLog("支付回调：" + ret.toString());
            if (ret.ret == 0) {
                switch (ret.payState) {
                    case 0:
                        sendLog("米大师支付成功");
                        // paySecond is posted to the main looper so that the deduction starts on
                        // the main thread, whatever thread this callback runs on.
                        Handler handler = new Handler(mContext.getMainLooper());
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                paySecond();//立即扣款
                            }
                        });
                        break;
                    case 1:
                        sendLog("用户取消支付：");
                        getPlatformCallBack().onPayFail("pay_cancel");
                        break;
                    case 2:
                        sendLog("支付异常");
                        if (mActivity != null) {
                            RSPlatformTracker.trackPlatformPayApiError(mActivity, RSPlatformTracker.createObjStr(2, "支付流程成，支付异常，请重试."));
                        }
                        getPlatformCallBack().onPayFail("支付异常，请重试.");
                        break;
                    case -1:
                        sendLog("用户支付结果未知，建议查询余额：");
                        if (mActivity != null) {
                            RSPlatformTracker.trackPlatformPayApiError(mActivity, RSPlatformTracker.createObjStr(-1, "支付流程成，用户支付结果未知，建议查询余额！"));
                        }
                        getPlatformCallBack().onPayFail("用户支付结果未知，请查询余额");
                        break;
                    default:
                        break;
                }
            } else {
                // Codes handled: 4001 is a cancel, 4002 is a parameter error, and 3100 is an
                // expired login. Anything else is reported as a generic failure.
                switch (ret.flag) {
                    case 4001:
                        //用户取消
                        sendLog("用户取消支付");
                        getPlatformCallBack().onPayFail("pay_cancel");
                        break;
                    case 4002:
                        //参数错误
                        sendLog("支付失败，参数错误");
                        getPlatformCallBack().onPayFail("支付失败，参数错误");
                        if (mActivity != null) {
                            RSPlatformTracker.trackPlatformPayApiError(mActivity, RSPlatformTracker.createObjStr(4002, "支付参数错误  检查参数以后.引导用户重试"));
                        }
                        break;
                    case 3100:
                        //登陆态过期
                        sendLog("登陆态过期，请重新登陆：");
                        getPlatformCallBack().onPayFail("登陆态过期，请重新登陆");
                        // Cleared so that the forced re-login below is reported as a plain login,
                        // not a switch.
                        isChangeAccount = false;
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mUserLogin(mActivity);
                            }
                        });
                        break;
                    default:
                        sendLog("支付异常");
                        getPlatformCallBack().onPayFail("支付异常，请重试.");
                        if (mActivity != null) {
                            RSPlatformTracker.trackPlatformPayApiError(mActivity, RSPlatformTracker.createObjStr(-1, "支付异常，请重试."));
                        }
                        break;
                }

            }
        }

        /**
         * 游戏实名注册界面关闭后的回调。
         */
        @Override
        public void onWindowClose() {
            // The game treats closing the real-name registration window as a logout.
            getPlatformCallBack().onLogoutSuccess();
        }

        /**
         * 限制登陆的回调。
         */
        @Override
        public void onLoginLimitNotify(AntiAddictRet antiAddictRet) {
            // Only instructions with ret 0 are carried out; this handler and the time-limit one
            // share executeInstruction.
            if (antiAddictRet.ret == 0) {
                executeInstruction(antiAddictRet);
            }
        }

        /**
         * 限制游戏时间的回调。
         */
        @Override
        public void onTimeLimitNotify(AntiAddictRet antiAddictRet) {
            if (antiAddictRet.ret == 0) {
                executeInstruction(antiAddictRet);
            }
        }
    }

    /**
     * 游戏服务器推送发货
     */
    public void paySecond() {
        // Uses the order fields stored by mUserPay and starts at attempt 0; the money sent is
        // dmoney_first, the full order amount.
        sendLog("腾讯YSDK，调用确认扣款接口。");
        paySecond(midasPayUrl, moid_tencent, dmoney_first + "", vpay_token, ts, 0);
    }


    /**
     * Signs the order fields, the fresh login JSON and the server token, then posts them. A code
     * of 200 means success. Any other code schedules a retry, and the attempt number controls the
     * delay. A network failure ends the payment with no retry.
     */
    public void paySecond(final String midasPayUrl, final String orderNo, final String money, final String vpay_token, final String ts, final int times) {
        HashMap<String, String> map = new HashMap<>();
        map.put("order_money", money);
        map.put("r_order_no", orderNo);
        map.put("vpay_token", vpay_token);
        map.put("ts", ts);
        // recordTencentLogin is called on each attempt, so every retry carries the current YSDK
        // login record.
        map.put("cch_pay_data", recordTencentLogin());
        map.put("access_token", rastarToken);
        sendLog("二次提交参数:r_order_no=" + orderNo + ", order_money=" + money);
        sendLog("二次提交URL:" + midasPayUrl);
        requestManager.paySecondRequest(midasPayUrl, Utils.httpSignParamsCommon(mContext, map), new HttpCallBack() {
            @Override
            public void onSuccess(String data, String extra) {
                try {
                    JSONObject jsonObject = new JSONObject(data);
                    if (200 == jsonObject.getInt("code")) {
                        sendLog("二次扣款成功");
                        getPlatformCallBack().onPaySuccess(new Bundle());
                    } else {
                        if (mActivity != null) {
                            RSPlatformTracker.trackPayNotifyError(mActivity, RSPlatformTracker.RESPDATA_CODE_INVALID, data);
                        }
                        // For example, attempt 0 fails, so attempt 1 runs after
                        // PaySecondRetryInterval[1] = 1 s. Attempt 15 runs after 15 s. A failure
                        // at attempt 15 gives nextTime 16, so the payment fails. That makes 16
                        // requests, with about 120 s of waiting in total. The array index stays
                        // within 0..15.
                        int nextTime = times + 1;
                        if (nextTime <= PaySecondRetryTimesMax) {
                            // new Handler() binds to the looper of the thread that runs this
                            // callback.
                            Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                public void run() {
                                    sendLog("客户端请求扣款，正在重试：" + nextTime + "延迟：" + PaySecondRetryInterval[nextTime]);
                                    paySecond(midasPayUrl, orderNo, money, vpay_token, ts, nextTime);
                                }
                            }, PaySecondRetryInterval[nextTime] * 1000);
                        } else {
                            // If msg is missing, getString throws, and the catch below still
                            // reports the same failure.
                            sendLog("二次扣款失败, msg:" + jsonObject.getString("msg"));
                            getPlatformCallBack().onPayFail("发货失败，请稍后再试，或联系客服。");
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    getPlatformCallBack().onPayFail("发货失败，请稍后再试，或联系客服。");
                }
            }

            @Override
            public void onFail(String msg) {
                // Network errors are tracked and reported at once, without the retry used for
                // non-200 codes.
                if (mActivity != null) {
                    RSPlatformTracker.trackPayNotifyError(mActivity, RSPlatformTracker.NET_REQ_ERROR, "网络异常，请稍后重试.");
                }
                getPlatformCallBack().onPayFail("网络异常，请稍后重试.");
            }
        }, false);
    }

    /*
     * ---------------------------游戏透传数据----------------------------
     */
    @Override
    public void mRoleEnterGame(HashMap<String, String> params) {
        // Keeps the server id and name as tlog fallbacks and the role map for the member page. It
        // then starts the anti-addiction play session, which login, switch and exit end.
        super.mRoleEnterGame(params);
        enterGameServerId = params.get("serverId");
        enterGameServerName = params.get("serverName");
        roleParams = params;
        //通知防沉迷： 游戏开始
        YSDKApi.setAntiAddictGameStart();
    }

    @Override
    public void mRoleUpgrade(HashMap<String, String> params) {
        super.mRoleUpgrade(params);
        // The whole role map is replaced, not merged; the member page reads roleId and serverId
        // from the latest map.
        roleParams = params;
    }

    @Override
    public void mRoleCreate(HashMap<String, String> params) {
        super.mRoleCreate(params);
        roleParams = params;
    }

    /**
     * 执行防沉迷指令
     */
    private void executeInstruction(AntiAddictRet antiAddictRet) {
        // Type 1 or 2 shows a dialog; type 3 opens a web page. mAntiAddictExecuteState lets only
        // one instruction show at a time. An instruction that arrives while one is showing is
        // dropped and not reported. The flag is cleared when the dialog button is pressed or the
        // page closes.
        final int modal = antiAddictRet.modal;
        int type = antiAddictRet.type;
        switch (type) {
            case 1:  // popup_info
            case 2:  // popup_warning
                if (mAntiAddictExecuteState == false) {
                    mAntiAddictExecuteState = true;
                    AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
                    dialog.setTitle(antiAddictRet.title).setMessage(antiAddictRet.content)
                            .setPositiveButton("知道了", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // modal 1 forces a logout and tells the game to exit after the
                                    // player acknowledges.
                                    if (modal == 1) { // 提示强制下线
                                        YSDKApi.logout();
                                        getPlatformCallBack().onExitGameSuccess();
                                    }
                                    mAntiAddictExecuteState = false;
                                }
                            }).setCancelable(false).show();
                    // 游戏上报防沉迷回调信息
                    YSDKApi.reportAntiAddictExecute(antiAddictRet, System.currentTimeMillis());
                }
                break;
            case 3: // url
                if (mAntiAddictExecuteState == false) {
                    mAntiAddictExecuteState = true;
                    // The returned dialog's dismiss listener is the only place where the flag is
                    // cleared for a web-page instruction.
                    SJoyMSDK.getInstance().openSdkWebPage(mContext,antiAddictRet.url,"rs_web_dialog_type")
                            .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                public void onDismiss(DialogInterface dialog) {
                                    mAntiAddictExecuteState = false;
                                }
                            });
                    // 游戏上报防沉迷回调信息
                    YSDKApi.reportAntiAddictExecute(antiAddictRet, System.currentTimeMillis());
                }
                break;
            default:
                break;
        }
    }

    /**
     * Gives YSDK a screen capturer that returns a compressed screenshot, or null when no capture
     * source is set. It also registers a share callback that only logs success, failure and
     * cancel.
     */
    private void ysdkIconShare() {

        YSDKApi.setScreenCapturer(new IScreenImageCapturer() {
            @Override
            public Bitmap caputureImage() {
                sendLog("截屏");
                if (getmScreenCaptureDrawable() != null) {
                    return compressScale(getmScreenCaptureDrawable().captureImage());
                }
                return null;
            }
        });

        ShareApi.getInstance().regShareCallBack(new ShareCallBack() {
            public void onSuccess(ShareRet ret) {
                sendLog("Share--->分享成功！  分享路径：" + ret.shareType.name());
            }

            public void onError(ShareRet ret) {
                sendLog("Share--->分享失败  分享路径：" + ret.shareType.name() + " 错误码：" + ret.retCode
                        + " 错误信息：" + ret.retMsg);
            }

            public void onCancel(ShareRet ret) {
                sendLog("Share--->分享用户取消！  分享路径：" + ret.shareType.name());
            }
        });
    }

    /**
     * Encodes the bitmap as JPEG at quality 100. Integer division in the size check means only
     * data of 1,049,600 bytes or more is re-encoded at quality 80. The result is then decoded at
     * half width and height and passed to compressImage.
     */
    private Bitmap compressScale(Bitmap originalBitmap) {
        //获取bitmap的大小
        if (originalBitmap == null) {
            return null;
        }
        sendLog("屏幕宽度" + originalBitmap.getWidth());
        sendLog("屏幕高度" + originalBitmap.getHeight());
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        originalBitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);//质量压缩方法，这里100表示不压缩，把压缩后的数据存放到baos中
        sendLog("屏幕大小为" + baos.toByteArray().length);
        if (baos.toByteArray().length / 1024 > 1024) { //判断如果压缩后图片是否大于1024kb,大于则压缩一次
            baos.reset();
            // One re-encode of the original at quality 80; the half-size decode and compressImage
            // bring it down from there (a loop at fixed quality never ended above 1024 KiB).
            originalBitmap.compress(Bitmap.CompressFormat.JPEG, 80, baos);
        }
        BitmapFactory.Options newOpts = new BitmapFactory.Options();
        newOpts.inJustDecodeBounds = false;
        // inSampleSize 2 keeps a quarter of the pixels; for example, a 1080x2340 capture decodes
        // to about 540x1170.
        newOpts.inSampleSize = 2;//设置缩放比例
        ByteArrayInputStream isBm = new ByteArrayInputStream(baos.toByteArray());//把压缩后的数据baos存放到ByteArrayInputStream中
        Bitmap bitmap = BitmapFactory.decodeStream(isBm, null, newOpts);
        return compressImage(bitmap);//压缩好比例大小后再进行质量压缩
    }

    /**
     * Lowers the JPEG quality in steps of 10 until the data is 200 KiB or less. The loop first
     * re-encodes at 100, then tries 90, 80 and so on. The result is decoded back into a Bitmap, so
     * only the quality loss remains; the in-memory size is not capped.
     */
    private Bitmap compressImage(Bitmap image) {
        if (image == null) {
            return null;
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.JPEG, 100, baos);//质量压缩方法，这里100表示不压缩，把压缩后的数据存放到baos中
        int options = 100;
        while (baos.toByteArray().length / 1024 > 200) {
            baos.reset();
            image.compress(Bitmap.CompressFormat.JPEG, options, baos);
            options -= 10;
        }
        ByteArrayInputStream isBm = new ByteArrayInputStream(baos.toByteArray());
        return BitmapFactory.decodeStream(isBm, null, null);
    }

    /**
     * Maps YSDK platform 1 to "1" and 2 to "2"; every other value becomes "-1".
     */
    private String getMType(UserLoginRet ret) {
        switch (ret.platform) {
            case 1://qq
                return "1";
            case 2://wx
                return "2";
            default: {
                return "-1";
            }
        }
    }

    @Override
    public void mSubmitExtendsInfo(String infoType, HashMap<String, String> gameInfoMap) {
        super.mSubmitExtendsInfo(infoType, gameInfoMap);
        if (TextUtils.isEmpty(infoType) || gameInfoMap == null) {
            return;
        }
        doSubmitExtendsInfo(infoType, gameInfoMap);
    }

    @Override
    public void mCallExtendsAPI(Bundle infoBundle) {
        super.mCallExtendsAPI(infoBundle);
        if (infoBundle == null) {
            return;
        }
        String extendApiType = infoBundle.getString("extend_api_type");
        if (extendApiType != null) {
            if ("open_ysdk_bbs".equals(extendApiType)) {
                //进入社区
                ImmersiveIconApi.getInstance().performFeature("bbs");
            } else if (extendApiType.equals("YSDKV+")) {
                //进入V+
                ImmersiveIconApi.getInstance().performFeature("vplayer");
            } else {
                if (roleParams == null) {
                    return;
                }
                sendLog("QQ 会员api访问接口：{appid=" + getPlatformConfig().getmPayId() + ",openid=" + YSDKopenid +
                        ",role=" + roleParams.get("roleId") + ",serverid=" + roleParams.get("serverId") + "}");
                Utils.openSuperQQMemberWeb(mContext, getPlatformConfig().getmPayId(), YSDKopenid, openkey,
                        roleParams.get("roleId"), roleParams.get("serverId"), getPlatformConfig().getmRefer());
            }
        } else {
            sendLog("缺少 EXTEND_API_TYPE参数");
        }
    }

    private void doSubmitExtendsInfo(final String infoType, HashMap<String, String> gameInfoMap) {
        // Only generalType, taskType and honorType reach submitTLogInfo; any other type is just
        // logged.
        if (!"generalType".equals(infoType) && !"taskType".equals(infoType) && !"honorType".equals(infoType)) {
            sendLog("没有此类型的额外的信息提交接口");
        } else {
            submitTLogInfo(infoType, gameInfoMap);
        }
    }

    /**
     * 游戏数据提交接口
     *
     * @param infoType
     * @param gameInfoMap
     */
    private void submitTLogInfo(final String infoType, HashMap<String, String> gameInfoMap) {
        // Starts from the common JSON and adds event_id 1, 2 or 3 plus the fields for that type. A
        // missing required field stops the submission, and optional fields are added only when
        // they are non-empty. The default branch is never reached from doSubmitExtendsInfo. The
        // result is only logged.
        JSONObject jsonobj = tLogCommonJson(gameInfoMap);
        if (jsonobj == null) {
            sendLog("通用的数据封装成json 失败");
            return;
        }
        switch (infoType) {
            case "generalType":  //游戏通用数据
                String roleLevel = gameInfoMap.get("roleLevel");
                String roleName = gameInfoMap.get("roleName");
                String fightValue = gameInfoMap.get("fightValue");
                String roleProfession = gameInfoMap.get("roleProfession");
                String rolePayTotal = gameInfoMap.get("rolePayTotal");
                String roleCoin1 = gameInfoMap.get("roleCoin1");
                String roleCoin2 = gameInfoMap.get("roleCoin2");
                String vip = gameInfoMap.get("vip");
                if (TextUtils.isEmpty(roleLevel)) {
                    sendLog("tlog的level为空");
                    return;
                }
                if (TextUtils.isEmpty(fightValue)) {
                    sendLog("tlog的fight_value为空");
                    return;
                }
                try {
                    jsonobj.put("event_id", "1");
                    jsonobj.put("level", roleLevel);
                    jsonobj.put("fight_value", fightValue);
                    if (!TextUtils.isEmpty(roleName)) {
                        jsonobj.put("name", roleName);
                    }
                    if (!TextUtils.isEmpty(roleProfession)) {
                        jsonobj.put("profession", roleProfession);
                    }
                    if (!TextUtils.isEmpty(rolePayTotal)) {
                        jsonobj.put("pay_total", rolePayTotal);
                    }
                    if (!TextUtils.isEmpty(roleCoin1)) {
                        jsonobj.put("coin_1", roleCoin1);
                    }
                    if (!TextUtils.isEmpty(roleCoin2)) {
                        jsonobj.put("coin_2", roleCoin2);
                    }
                    if (!TextUtils.isEmpty(vip)) {
                        jsonobj.put("vip_level", vip);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    sendLog("tlog 游戏通用数据 独立封装json出错");
                    return;
                }
                break;
            case "taskType":  //完成每日任务
                String gameTaskId = gameInfoMap.get("gameTaskId");
                String gameTaskName = gameInfoMap.get("gameTaskName");
                String gameTaskStatus = gameInfoMap.get("gameTaskStatus");
                String gameTaskDetail = gameInfoMap.get("gameTaskDetail");
                if (TextUtils.isEmpty(gameTaskId)) {
                    sendLog("tlog的task_id为空");
                    return;
                }
                if (TextUtils.isEmpty(gameTaskName)) {
                    sendLog("tlog的task_name为空");
                    return;
                }
                if (TextUtils.isEmpty(gameTaskStatus)) {
                    sendLog("tlog的status为空");
                    return;
                }
                try {
                    jsonobj.put("event_id", "2");
                    jsonobj.put("task_id", gameTaskId);
                    jsonobj.put("task_name", gameTaskName);
                    jsonobj.put("status", gameTaskStatus);
                    if (!TextUtils.isEmpty(gameTaskDetail)) {
                        jsonobj.put("task_detail", gameTaskDetail);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    sendLog("tlog 游戏定制数据-每天任务类属性 独立封装json出错");
                    return;
                }
                break;
            case "honorType":  //玩家荣誉信息
                String gameHonorId = gameInfoMap.get("gameHonorId");
                String gameHonorName = gameInfoMap.get("gameHonorName");
                String gameHonorDetail = gameInfoMap.get("gameHonorDetail");
                if (TextUtils.isEmpty(gameHonorId)) {
                    sendLog("tlog的honor_id为空");
                    return;
                }
                if (TextUtils.isEmpty(gameHonorName)) {
                    sendLog("tlog的honor_name为空");
                    return;
                }
                try {
                    jsonobj.put("event_id", "3");
                    jsonobj.put("honor_id", gameHonorId);
                    jsonobj.put("honor_name", gameHonorName);
                    if (!TextUtils.isEmpty(gameHonorDetail)) {
                        jsonobj.put("honor_detail", gameHonorDetail);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    sendLog("tlog 游戏定制数据-玩家荣誉类属性 独立封装json出错");
                    return;
                }
                break;
            default:
                break;
        }

        // The app key signs the tlog request; if it is empty, nothing is sent.
        String tlogKey = getPlatformConfig().getmAppKey();
        if (TextUtils.isEmpty(tlogKey)) {
            sendLog("tlogKey为空");
            return;
        }
        sendLog("发送tlog url:http://gamelog.3g.qq.com/game/log jsonobj:" + jsonobj.toString());
        // A new request object is made for each submission instead of reusing requestManager.
        new YSDKRequest(mContext).submitTLogRequest("http://gamelog.3g.qq.com/game/log"
                , jsonobj.toString(), tlogKey, new YSDKRequest.HttpTlogCallBack() {
                    @Override
                    public void onSuccess(String data) {
                        sendLog(infoType + "类型的 tlog提交成功, 返回值:" + data);
                    }

                    @Override
                    public void onFail(String msg) {
                        sendLog(infoType + "类型的 tlog提交失败, 返回值:" + msg);
                    }
                });
    }

    /**
     * 通用的json组装
     *
     * @param gameInfoMap 游戏传递过来的参数
     * @return
     */
    private JSONObject tLogCommonJson(HashMap<String, String> gameInfoMap) {

        // event_time is milliseconds since the epoch, as a string. appid, openid and zone_id are
        // required; openid stays empty until a login or recordTencentLogin has stored it.
        // zone_name may be empty.
        String eventTime = System.currentTimeMillis() + "";
        String appid = getPlatformConfig().getmAppId();
        String openid = YSDKopenid;
        String zone_id = gameInfoMap.get("serverId");
        String zone_name = gameInfoMap.get("serverName");
        String imei = SJoyMSDK.getInstance().getSdkIMEI(mContext);

        // When the map has no server, the values stored by mRoleEnterGame are used.
        if (zone_id == null || TextUtils.isEmpty(zone_id)) {
            zone_id = enterGameServerId;
        }
        if (zone_name == null || TextUtils.isEmpty(zone_name)) {
            zone_name = enterGameServerName;
        }
        sendLog("tlog appid:" + appid);
        if (TextUtils.isEmpty(appid)) {
            sendLog("tlog的appid为空");
            return null;
        }
        if (TextUtils.isEmpty(openid)) {
            sendLog("tlog的openId为空");
            return null;
        }
        if (TextUtils.isEmpty(zone_id)) {
            sendLog("tlog的zone_id为空");
            return null;
        }
        JSONObject jsonobj = new JSONObject();
        try {
            jsonobj.put("event_time", eventTime);
            jsonobj.put("appid", appid);
            jsonobj.put("openid", openid);
            jsonobj.put("zone_id", zone_id);
            jsonobj.put("zone_name", zone_name);
            // os is fixed to "1", so platform is always added with that value.
            String os = "1";
            if (!TextUtils.isEmpty(os)) {
                jsonobj.put("platform", os);
            }
            // imei is added only when the SDK returns a non-empty value.
            if (!TextUtils.isEmpty(imei)) {
                jsonobj.put("imei", imei);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            sendLog("tlog封装通用json出错");
            return null;
        }
        return jsonobj;
    }
}
