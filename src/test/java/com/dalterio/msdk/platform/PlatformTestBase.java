/*
 * Base for the Robolectric platform tests. Before each test it clears the cached config, the
 * scripted answers and call log kept in YSDKApi's static fields, and the server's recorded
 * traffic, then builds an Activity and starts a fresh YSDK whose game callbacks go to a Recorder.
 * Tests drive ysdk, then poll with await or awaitTrue, which run the paused main looper between
 * short real sleeps so posted tasks and background HTTP work both progress. events is not cleared
 * between calls within a test, so tests clear it themselves before looking for a repeated
 * callback.
 */
package com.dalterio.msdk.platform;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;

import com.dalterio.msdk.AppConfig;
import com.dalterio.msdk.SJoyMSDK;
import com.dalterio.msdk.platform.api.PlatformCallBack;
import com.dalterio.msdk.platform.api.PlatformUtils;
import com.tencent.ysdk.api.YSDKApi;
import com.tencent.ysdk.module.immersiveicon.ImmersiveIconApi;
import com.tencent.ysdk.module.user.UserLoginRet;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.SdkServer;

/** A game's Activity driving a fresh YSDK against the stand-ins; the game's callbacks are recorded. */
@RunWith(RobolectricTestRunner.class)
public abstract class PlatformTestBase {

    /**
     * Static, so one server serves every test class in the run; it is created once and reset in
     * startGame.
     */
    protected static SdkServer server;

    protected Activity activity;
    protected YSDK ysdk;
    /** Each game callback as "name" or "name:argument". */
    protected final List<String> events = new ArrayList<>();
    /**
     * Bundle of the latest callback; null after a callback that carries none.
     */
    protected Bundle lastBundle;

    @Before
    public void startGame() throws Exception {
        // Nulls the singleton's cached config so a config edited by useConfig in an earlier test
        // is not kept.
        setConfig(null);
        YSDKApi.uiAccount = null;
        YSDKApi.signedIn = null;
        YSDKApi.payResult = null;
        YSDKApi.calls.clear();
        ImmersiveIconApi.getInstance().performed.clear();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The proxy properties route plain HTTP from this JVM to the server's port, so requests to
        // the configured server URL reach it.
        if (server == null) {
            server = SdkServer.atConfiguredUrl(SJoyMSDK.getInstance().getAppConfig(activity).getServer_url());
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        }
        server.setBalance(0);
        server.tlogBodies.clear();
        server.tlogQueries.clear();
        server.paths.clear();
        server.requests.clear();
        // The callback is set before mInit, so onInitSuccess is recorded as the first event.
        ysdk = new YSDK();
        ysdk.setPlatformCallBack(new Recorder());
        ysdk.mInit(activity);
    }

    /** Runs with the config asset as edited by edit, as if the app had shipped it so. */
    protected void useConfig(ConfigEdit edit) throws Exception {
        // Called only for its effect before the edited config replaces the cached one; the result
        // is dropped.
        SJoyMSDK.getInstance().getAppConfig(activity);
        JSONObject json = new JSONObject(PlatformUtils.readAll(activity.getAssets().open(SJoyMSDK.CONFIG_ASSET)));
        edit.apply(json);
        setConfig(new AppConfig(json));
    }

    /**
     * Writes SJoyMSDK's private appConfig field through reflection; null clears it.
     */
    private static void setConfig(AppConfig appConfig) throws Exception {
        Field config = SJoyMSDK.class.getDeclaredField("appConfig");
        config.setAccessible(true);
        config.set(SJoyMSDK.getInstance(), appConfig);
    }

    protected interface ConfigEdit {
        void apply(JSONObject json) throws Exception;
    }

    protected static UserLoginRet account(String openid, int platform) {
        UserLoginRet ret = new UserLoginRet();
        ret.open_id = openid;
        ret.platform = platform;
        ret.pf = "desktop_m_qq";
        ret.pf_key = "pfkey-" + openid;
        ret.accessToken = "access-" + openid;
        ret.payToken = "pay-" + openid;
        return ret;
    }

    /** Signs the user in as a QQ account and waits for the game's login result. */
    protected void login(String openid) {
        // Platform 1 is what the tests read back as loginType QQ.
        YSDKApi.uiAccount = account(openid, 1);
        ysdk.mUserLogin(activity);
        await("onLoginSuccess");
    }

    /** Runs the main looper until a callback whose name starts with prefix arrives; returns it. */
    protected String await(String prefix) {
        return await(prefix, 0);
    }

    /** As above, advancing the clock by stepMillis each turn, for delayed retries. */
    protected String await(String prefix, long stepMillis) {
        // Each turn runs due looper tasks, then scans events from the start, so an event recorded
        // before the call also matches; after 20 seconds of real time the test fails.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            // A step of 1000 moves the looper clock a second per turn, so a retry posted a second
            // later runs on the next turn.
            idleFor(stepMillis);
            for (String event : events) {
                if (event.startsWith(prefix)) {
                    return event;
                }
            }
            // Real time lets threads off the main looper, such as HTTP calls, finish.
            sleep();
        }
        fail("no " + prefix + " in " + events);
        return null;
    }

    /**
     * Checks the condition first, so one already true returns at once; otherwise idles the looper
     * and sleeps until it holds or 20 seconds pass.
     */
    protected void awaitTrue(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("condition not reached; events " + events);
            }
            idleFor(0);
            sleep();
        }
    }

    protected static void idleFor(long millis) {
        // Runs tasks due within millis on the paused looper clock; 0 runs only those already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static void sleep() {
        try {
            Thread.sleep(5);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Turns each callback into a string in events, with the message after a colon for failures, so
     * tests can compare whole lists.
     */
    private class Recorder implements PlatformCallBack {
        private void record(String event, Bundle bundle) {
            lastBundle = bundle;
            events.add(event);
        }

        @Override public void onInitSuccess() { record("onInitSuccess", null); }
        @Override public void onLoginSuccess(Bundle bundle) { record("onLoginSuccess", bundle); }
        @Override public void onLoginFail(String msg) { record("onLoginFail:" + msg, null); }
        @Override public void onLoginCancel() { record("onLoginCancel", null); }
        @Override public void onSwitchSuccess(Bundle bundle) { record("onSwitchSuccess", bundle); }
        @Override public void onSwitchFail(String msg) { record("onSwitchFail:" + msg, null); }
        @Override public void onLogoutSuccess() { record("onLogoutSuccess", null); }
        @Override public void onPaySuccess(Bundle bundle) { record("onPaySuccess", bundle); }
        @Override public void onPayFail(String msg) { record("onPayFail:" + msg, null); }
        @Override public void onExitGameSuccess() { record("onExitGameSuccess", null); }
    }
}
