/*
 * Checks the dialog that Utils.openSuperQQMemberWeb opens for the QQ member page, under
 * Robolectric. Each test opens the page on a resumed activity and reads the dialog's private
 * WebView by reflection. It then calls the WebViewClient, chrome client and download listener
 * callbacks by hand, since no page really loads here. Delayed work such as load timeouts, retries
 * and delayed closes is run by moving the main looper's clock forward with idleFor. Between steps
 * the tests read the per-URL load count that WebviewUtils keeps for the activity, along with the
 * latest dialog and toast.
 */
package com.dalterio.msdk.platform.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.dalterio.msdk.platform.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSslErrorHandler;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;

/** The web dialog as the QQ member page opens it. */
@RunWith(RobolectricTestRunner.class)
public class WebViewDialogTest {

    /**
     * The exact text whose Utils.Md5 must appear as the signature value. It holds the appkey "gk"
     * last, and its fields do not follow the argument order of openMemberPage: roleid "r1" comes
     * before partition "7".
     */
    private static final String SIGN_INPUT = "appid=1450012345&openid=o1&openkey=k1&partition=7&roleid=r1&appkey=gk";

    private Activity activity;

    @Before
    public void openGame() {
        // setup() takes the activity to resumed, so a dialog can be shown on it.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * The cast fails if the latest dialog Robolectric saw is not a WebViewDialog.
     */
    private WebViewDialog openMemberPage() {
        Utils.openSuperQQMemberWeb(activity, "1450012345", "o1", "k1", "r1", "7", "gk");
        return (WebViewDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Reads the private field named "webView" by reflection, so renaming that field breaks every
     * test here.
     */
    private static WebView webView(WebViewDialog dialog) throws Exception {
        Field field = WebViewDialog.class.getDeclaredField("webView");
        field.setAccessible(true);
        return (WebView) field.get(dialog);
    }

    /**
     * Moves the paused main looper's clock forward and runs the tasks that fall due within that
     * time, so timeouts take no real waiting.
     */
    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Looks the view up by its resource name with type "id", the same way the dialog's layout ids
     * are resolved.
     */
    private View titleView(WebViewDialog dialog, String name) {
        return dialog.findViewById(Utils.getResourcesID(name, "id", activity));
    }

    @Test
    public void memberPageLoadsTheSignedUrlUnderItsTitleBar() throws Exception {
        WebViewDialog dialog = openMemberPage();
        // Gives the tasks the dialog posted on opening a short time to run before the loaded URL
        // is read.
        idleFor(100);
        String url = shadowOf(webView(dialog)).getLastLoadedUrl();
        assertTrue(url.startsWith("https://mq.vip.qq.com/m/game/embed?"));
        assertTrue(url.contains("signature=" + Utils.Md5(SIGN_INPUT)));
        // Only the signature made from the appkey may appear in the URL, never the appkey itself.
        assertFalse(url.contains("gk"));
        // Calls the chrome client directly, since no real page sends a title under Robolectric.
        shadowOf(webView(dialog)).getWebChromeClient().onReceivedTitle(webView(dialog), "QQ会员");
        assertEquals("QQ会员", ((TextView) titleView(dialog, "web_title")).getText().toString());
        titleView(dialog, "web_close").performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void missingValueOpensNothing() {
        Utils.openSuperQQMemberWeb(activity, "1450012345", "o1", "", "r1", "7", "gk");
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void backClosesWithoutHistoryAndKeyBackToo() throws Exception {
        WebViewDialog dialog = openMemberPage();
        // Nothing has loaded, so the WebView has no history, and back closes the dialog instead of
        // going back.
        titleView(dialog, "web_back").performClick();
        assertFalse(dialog.isShowing());
        dialog = openMemberPage();
        // True means the dialog handled the key.
        assertTrue(dialog.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void timeoutsRetryThreeTimesThenClose() throws Exception {
        WebViewDialog dialog = openMemberPage();
        idleFor(100);
        WebView webView = webView(dialog);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        String url = "https://mq.vip.qq.com/m/game/embed?a=1";
        // A 5000 ms timeout follows each started load. After retry n the count for the URL is n,
        // for example 3 after the third. The dialog is still showing 500 ms later because it
        // reloads instead of closing.
        for (int retry = 1; retry <= 3; retry++) {
            client.onPageStarted(webView, url, null);
            idleFor(5000); // the load times out
            assertEquals(retry, WebviewUtils.getUrlLoadCount(activity, url));
            idleFor(500);
            assertTrue(dialog.isShowing());
        }
        // On the fourth timeout the count is already 3, so the dialog shows the no-network toast
        // instead of retrying. It closes about 1000 ms later, and the URL's count is reset to 0.
        client.onPageStarted(webView, url, null);
        // The extra 200 ms leaves room past the timeout for the toast to appear.
        idleFor(5000 + 200);
        assertEquals("当前无网络连接，即将关闭..", ShadowToast.getTextOfLatestToast());
        idleFor(1000);
        assertFalse(dialog.isShowing());
        assertEquals(0, WebviewUtils.getUrlLoadCount(activity, url));

        // A close by the user must cancel the pending timeout, so no retry is counted 5500 ms
        // later.
        dialog = openMemberPage(); // closed by the user while loading: no retry follows
        idleFor(100);
        webView = webView(dialog);
        shadowOf(webView).getWebViewClient().onPageStarted(webView, url, null);
        titleView(dialog, "web_close").performClick();
        idleFor(5000 + 500);
        assertEquals(0, WebviewUtils.getUrlLoadCount(activity, url));
    }

    @Test
    public void finishedPageShowsAndOtherErrorsClose() throws Exception {
        WebViewDialog dialog = openMemberPage();
        idleFor(100);
        WebView webView = webView(dialog);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        client.onPageStarted(webView, "https://a/", null);
        client.onPageFinished(webView, "https://a/");
        // 6000 ms is past the 5000 ms timeout, so a timer left running would have fired.
        idleFor(6000); // no timeout once finished
        assertEquals(View.VISIBLE, webView.getVisibility());
        // One started load of the URL leaves its count at 1.
        assertEquals(1, WebviewUtils.getUrlLoadCount(activity, "https://a/"));
        // A host lookup error closes the dialog within 1200 ms, with no retry.
        client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "host", "https://a/");
        idleFor(1200);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void offlineCloses() {
        ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes Utils.isNetConnected false before the page opens.
        shadowOf(manager).setActiveNetworkInfo(null);
        assertFalse(Utils.isNetConnected(activity));
        WebViewDialog dialog = openMemberPage();
        idleFor(100);
        assertEquals("当前无网络连接，即将关闭..", ShadowToast.getTextOfLatestToast());
        idleFor(1000);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void sslErrorsCancelAndLinksAreHandedOffOrLoaded() throws Exception {
        WebViewDialog dialog = openMemberPage();
        WebView webView = webView(dialog);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // SslErrorHandler has no public constructor, so the Robolectric shadow makes the instance.
        SslErrorHandler handler = Shadow.newInstanceOf(SslErrorHandler.class);
        // The SslError is null, so the client has to cancel without reading the error.
        client.onReceivedSslError(webView, handler, null);
        assertTrue(((ShadowSslErrorHandler) Shadow.extract(handler)).wasCancelCalled());

        // The weixin and mqqapi schemes are handed to an ACTION_VIEW intent carrying the same
        // link, and the WebView does not load them.
        for (String link : new String[]{"weixin://wap/pay?prepay_id=1", "mqqapi://forward/url?src=1"}) {
            assertTrue(client.shouldOverrideUrlLoading(webView, link));
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals(link, intent.getDataString());
        }
        // An ordinary https link returns false, so the WebView loads it itself and no activity is
        // started.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://other.example/"));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // A download is handed off as an ACTION_VIEW intent with FLAG_ACTIVITY_NEW_TASK set.
        shadowOf(webView).getDownloadListener().onDownloadStart("https://dl.example/a.apk", "", "", "", 1);
        Intent download = shadowOf(activity).getNextStartedActivity();
        assertEquals("https://dl.example/a.apk", download.getDataString());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, download.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
        // With checking on, starting an intent that no activity resolves throws. The true result
        // after it shows the dialog catches that failure and still takes the link.
        shadowOf(activity.getApplication()).checkActivities(true); // no app takes the pay link
        assertTrue(client.shouldOverrideUrlLoading(webView, "weixin://wap/pay?prepay_id=2"));
    }
}
