/*
 * Helpers for the platform layer: a signed QQ super-member web page, MD5 hex digests, resource-id
 * lookup, opening URLs, reads from the "sjoy_pref" shared preferences, and common signed HTTP
 * parameters. The QQ path runs from openSuperQQMemberWeb through getParams, which signs with Md5,
 * and buildUrlParams to a WebViewDialog. httpSignParamsCommon modifies and returns the caller's
 * own map. It adds the timestamp, the app, channel and md ids and the device id from SJoyMSDK,
 * then signs the map either through PlatformUtils or locally with Md5 and the stored game key.
 */
package com.dalterio.msdk.platform;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.dalterio.msdk.SJoyMSDK;
import com.dalterio.msdk.platform.api.PlatformUtils;
import com.dalterio.msdk.platform.web.WebViewDialog;
import com.dalterio.open.common.NetworkUtils;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class Utils {

    private static String TAG = "Utils";

    /** QQ超会
     * 打开超会sdk网页
     * @param appId
     * @param openId
     * @param openKey
     * @param roleId
     * @param serverId
     * @param gameKey
     */
    public static void openSuperQQMemberWeb(Context context, String appId, String openId, String openKey, String roleId, String serverId, String gameKey) {
        // Any empty argument clears the flag, so the page opens only when all six values are
        // present; otherwise the method prints a message and returns without showing a dialog.
        boolean hasValue = true;

        if (TextUtils.isEmpty(appId)) {
            hasValue = false;
        }

        if (TextUtils.isEmpty(openId)) {
            hasValue = false;
        }

        if (TextUtils.isEmpty(openKey)) {
            hasValue = false;
        }

        if (TextUtils.isEmpty(roleId)) {
            hasValue = false;
        }

        if (TextUtils.isEmpty(serverId)) {
            hasValue = false;
        }

        if (TextUtils.isEmpty(gameKey)) {
            hasValue = false;
        }

        String url = "";
        if (hasValue) {
            HashMap<String, String> params = getParams(appId, openId, openKey, roleId, serverId, gameKey);
            url = buildUrlParams(params);
            if (TextUtils.isEmpty(url)) {
                Log.d(TAG, "URL is null");
                return;
            }
        } else {
            System.out.println("qq会员参数不完整");
            return;
        }

        // The dialog is opaque. When the page has no history, back closes it; back or a touch
        // outside also cancels it.
        WebViewDialog webViewDialog = new WebViewDialog(context);
        webViewDialog.setTransparent(false);
        webViewDialog.setCanBackClose(true);
        webViewDialog.setUrl(url);
        webViewDialog.setCancelable(true);
        webViewDialog.setCanceledOnTouchOutside(true);
        webViewDialog.show();
    }

    /**
     * The signing string joins the five keys, sorted alphabetically, as key=value&, then appends
     * appkey=<gameKey>, and its lowercase MD5 goes into "signature". gameKey takes part only in
     * the signature and is never placed in the returned map. For example, with appid=1 and
     * openid=2 alone and game key K, the string would be "appid=1&openid=2&appkey=K".
     */
    private static HashMap<String, String> getParams(String appId, String openId, String openKey, String roleId, String serverId, String gameKey) {
        HashMap<String, String>    params  = new HashMap<>();
        String signStr = "";
        params.put("appid", appId);
        params.put("openid", openId);
        params.put("openkey", openKey);
        params.put("roleid", roleId);
        params.put("partition", serverId);

        // 获取参数名
        Set<String> keySet   = params.keySet();
        int    size     = keySet.size();
        String[]    key      = new String[size];
        int    index    = 0;
        Iterator<String> iterator = keySet.iterator();
        while (iterator.hasNext()) {
            key[index++] = iterator.next();
        }

        // 根据字母表位置排序已经获取到的参数名
        Arrays.sort(key);

        // 拼接签名串，排除空值和下划线"_"开头的参数名
        StringBuilder logSignBuilder = new StringBuilder();
        for (int i = 0; i < size; i++) {
            String theKey = key[i];
            String value = params.get(theKey);

            if (!TextUtils.isEmpty(value)) {
                if (!theKey.startsWith("_")) {
                    value.trim();
                    logSignBuilder.append(theKey + "=" + value + "&");
                }
            }
        }
        logSignBuilder.append("appkey=" + gameKey);
        signStr = logSignBuilder.toString();
        String signatureMd5 = Utils.Md5(signStr).toLowerCase();
        // The signature is added only after the string is built, so it never signs itself.
        params.put("signature", signatureMd5);
        return params;
    }

    /**
     * Joins every entry as key=value&, then cuts the string at its last '&' to drop the trailing
     * separator. The result is appended to the fixed QQ embed endpoint.
     */
    private static String buildUrlParams(HashMap<String, String> params) {
        String urlParams = null;
        if (null != params) {
            StringBuilder buffer = new StringBuilder();
            Set<Map.Entry<String, String>> set = params.entrySet();
            for (Map.Entry<String, String> entry : set) {
                // Query order follows HashMap iteration, not the sorted signing order, and values
                // are URL-encoded.
                buffer.append(entry.getKey() + "=" + Uri.encode(entry.getValue()) + "&");
            }
            String paramsStr = buffer.toString();
            urlParams = paramsStr.substring(0, paramsStr.lastIndexOf("&"));
        }

        return "https://mq.vip.qq.com/m/game/embed?" + urlParams;
    }

    /**
     * 获取资源id
     * @param resName
     * @param type
     * @param context
     * @return
     */
    public static int getResourcesID(String resName, String type, Context context) {
        // getIdentifier returns 0 when no resource of that name and type exists, so 0 is the
        // not-found result; the catch covers exceptions thrown by the lookup itself, such as a
        // null context.
        int resId = 0;
        try {
            resId = context.getResources().getIdentifier(resName, type, context.getPackageName());
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println(" type:" + type + ",name:" +
                    resName + " NOT FOUND!");
        }
        return resId;
    }

    /**
     * 参数签名用
     * @param input
     * @return
     */
    public static String Md5(String input) {
        // Each digest byte becomes two lowercase hex digits. b & 0xFF turns a negative byte such
        // as -1 into 255 ("ff"), and values below 16 get a leading zero, so 10 becomes "0a". The
        // 16-byte MD5 digest therefore always yields 32 characters.
        byte[] digest = null;
        try {
            MessageDigest md5Digest = MessageDigest.getInstance("MD5");
            digest = md5Digest.digest(input.getBytes("UTF-8"));
        } catch (NoSuchAlgorithmException e) {
            // Both checked exceptions are rethrown unchecked, since every Java platform must
            // provide MD5 and UTF-8.
            throw new RuntimeException("Huh, MD5 should be supported?", e);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("Huh, UTF-8 should be supported?", e);
        }
        StringBuilder hex = new StringBuilder(2 * digest.length);
        for (byte b : digest) {
            int i = b & 0xFF;
            if (i < 16) {
                hex.append("0");
            }
            hex.append(Integer.toHexString(i));
        }
        return hex.toString();
    }

    public static boolean isNetConnected(Context context) {
        return NetworkUtils.isConnected(context);
    }

    /**
     * 打开网页
     * @param context
     * @param address
     */
    public static void toUri(Context context, String address) {
        // FLAG_ACTIVITY_NEW_TASK lets this start from a non-Activity context. If no app handles
        // the URI, startActivity throws ActivityNotFoundException, which is not caught here.
        Intent intent = new Intent();
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(address));
        context.startActivity(intent);
    }

    /**
     * Both readers use the private "sjoy_pref" file, so getGameKey returns "" and getIsNewLogin
     * returns false when their key is absent.
     */
    private static String getStringData(Context context, String key, String default_value) {
        final String SHARE_PRE = "sjoy_pref";
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARE_PRE, Context.MODE_PRIVATE);
        return sharedPreferences.getString(key, default_value);
    }

    public static boolean getBooleanData(Context context, String key, boolean defaultValue) {
        final String SHARE_PRE = "sjoy_pref";
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARE_PRE, Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean(key, defaultValue);

    }



    public static String getGameKey(Context context){
        return getStringData(context,"app_key","");
    }

    public static boolean getIsNewLogin(Context context){
        return getBooleanData(context,"isNewLogin",false);
    }

    /**
     * A null map is returned as is. Otherwise the caller's own map is filled in and signed, so the
     * caller sees the added entries even without using the return value.
     */
    public static HashMap<String, String> httpSignParamsCommon(Context context, HashMap<String, String> params) {
        HashMap<String, String> commonParams = params;
        if (commonParams == null) {
            return commonParams;
        }
        //添加公共参数
        commonParams.put("tm", "" + (System.currentTimeMillis() / 1000));
        commonParams.put("app_id", SJoyMSDK.getInstance().getAppConfig(context).getApp_id());
        commonParams.put("cch_id", SJoyMSDK.getInstance().getAppConfig(context).getCch_id());
        commonParams.put("md_id", SJoyMSDK.getInstance().getAppConfig(context).getMd_id());
        commonParams.put("device_id", SJoyMSDK.getInstance().getSdkDev(context));
        //添加签名参数

        int ver = Integer.parseInt(SJoyMSDK.getInstance().getAppConfig(context).getSdk_version().replaceAll("\\.",""));
        if(ver >= 610){
            commonParams = PlatformUtils.addSignParams(context,commonParams);
        }else{
            // 获取参数名
            Set<String> keySet = commonParams.keySet();
            int size = keySet.size();
            String[] key = new String[size];
            int index = 0;
            Iterator<String> iterator = keySet.iterator();
            while (iterator.hasNext()) {
                key[index++] = iterator.next();
            }

            // 根据字母表位置排序已经获取到的参数名
            Arrays.sort(key);

            // 拼接签名串，排除空值的参数
            StringBuilder logSignBuilder = new StringBuilder();
            for (int i = 0; i < size; i++) {
                String theKey = key[i];
                String value = commonParams.get(theKey);

                if (!TextUtils.isEmpty(value)) {
                    value.trim();
                    logSignBuilder.append(theKey + "=" + value + "&");
                }
            }
            // Unlike the QQ signature, the game key is appended bare, without a name. For example,
            // app_id=1 and tm=5 with key K sign "app_id=1&tm=5&K". The lowercase MD5 is stored as
            // "sign" after the string is built, so the sign value is not part of it.
            logSignBuilder.append(getGameKey(context));
            String sign = logSignBuilder.toString();
            String signatureMd5 = Utils.Md5(sign).toLowerCase();
            commonParams.put("sign",signatureMd5);
        }
        return commonParams;
    }


}
