/*
 * Robolectric tests that start MainActivity and drive the CallDetection plugin through the
 * androidBridge message handler, the way the page's JavaScript does. send posts a JSON message
 * carrying a fresh callback id. answer runs the main looper and reads the WebView's last evaluated
 * script until a window.Capacitor.fromNative reply with that id appears. call chains the two for a
 * plain request. startApp resets the shared tracker and sets a WebView package before the activity
 * is built, so the bridge can load and every test starts with no active sources.
 */
package de.seldemex.calls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import de.seldemex.MainActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowWebView;

/** Start der App und die Plugin-Jobs, so wie die Seite sie über androidBridge aufruft. */
@RunWith(RobolectricTestRunner.class)
public class CallDetectionPluginTest {

    /**
     * Replies reach the page as this prefix, then a JSON object, then a closing parenthesis;
     * answer strips both ends to parse the JSON.
     */
    private static final String PREFIX = "window.Capacitor.fromNative(";

    private ActivityController<MainActivity> controller;
    /**
     * Source of callback ids, counting up per test; answer tells replies apart only by this id.
     */
    private int callbacks;

    @Before
    public void startApp() {
        // The tracker lives as long as its class, across tests.
        CallListenerService.tracker().reset();
        // Robolectric has no WebView provider; Capacitor checks the installed WebView version.
        final PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        // setup() carries the activity through its start-up lifecycle, so the bridge and its
        // WebView exist before any test sends a message.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** Sends a call as the page's JavaScript does; returns its callback id. */
    private String send(final String method, final String options) {
        final WebView webView = controller.get().getBridge().getWebView();
        // The first call in a test gets id "1", the next "2", and so on. The options text is
        // pasted into the message unquoted, so callers must pass a JSON object such as "{}".
        final String callbackId = String.valueOf(++callbacks);
        ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(
            "{\"callbackId\":\"" + callbackId + "\",\"pluginId\":\"CallDetection\",\"methodName\":\""
                + method + "\",\"options\":" + options + ",\"type\":\"message\"}");
        return callbackId;
    }

    private JSONObject call(final String method, final String options) throws Exception {
        return answer(send(method, options));
    }

    private JSONObject answer(final String callbackId) throws Exception {
        final WebView webView = controller.get().getBridge().getWebView();
        // The plugin answers off the main thread, so looper runs alternate with 10 ms sleeps: 500
        // rounds give it roughly five seconds before the test fails.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // Only the latest script is inspected; a reply carrying another callback id is skipped
            // and the wait goes on.
            final String script = shadowOf(webView).getLastEvaluatedJavascript();
            if (script != null && script.startsWith(PREFIX)) {
                final JSONObject result =
                    new JSONObject(script.substring(PREFIX.length(), script.length() - 1));
                if (callbackId.equals(result.getString("callbackId"))) {
                    return result;
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no answer for callback " + callbackId);
    }

    private static ShadowApplication application() {
        return shadowOf(RuntimeEnvironment.getApplication());
    }

    @Test
    public void startRegistersPluginLoadsPageAndClosesOnFinish() throws Exception {
        final MainActivity activity = controller.get();
        assertSame(CallDetectionPlugin.class,
            activity.getBridge().getPlugin("CallDetection").getInstance().getClass());
        assertEquals(activity.getBridge().getAppUrl(),
            shadowOf(activity.getBridge().getWebView()).getLastLoadedUrl());
        // Opening the asset throws if public/index.html is not packaged, which fails the test.
        activity.getAssets().open("public/index.html").close();
        assertTrue(AppState.isOpen());

        CallListenerService.tracker().onPosted("zoom", 1000L);
        // Recreating the activity, as on a configuration change, must not count as closing: the
        // app stays open and zoom stays active.
        controller.recreate();
        assertTrue(AppState.isOpen());
        assertTrue(CallListenerService.tracker().isActive("zoom"));

        // A real finish followed by destroy marks the app closed and clears every active source.
        controller.get().finish();
        controller.pause().stop().destroy();
        assertFalse(AppState.isOpen());
        assertTrue(CallListenerService.tracker().activeSources().isEmpty());
    }

    @Test
    public void getStatusReportsSupportGrantSwitchAndActiveSources() throws Exception {
        CallListenerService.tracker().onPosted("teams", 1000L);
        CallListenerService.tracker().onPosted("zoom", 2000L);
        // granted is false here because no listener has been enabled in the secure settings yet;
        // active lists both posted sources.
        assertEquals("{\"supported\":true,\"granted\":false,\"enabled\":true,"
            + "\"active\":[\"teams\",\"zoom\"],\"restrictedHint\":true}",
            call("getStatus", "{}").getJSONObject("data").toString());

        // Putting this component into enabled_notification_listeners is enough to turn granted
        // true.
        Settings.Secure.putString(controller.get().getContentResolver(),
            "enabled_notification_listeners", "de.seldemex/de.seldemex.calls.CallListenerService");
        assertTrue(call("getStatus", "{}").getJSONObject("data").getBoolean("granted"));
    }

    @Test
    public void setEnabledIsPersistedAndDefaultsToTrue() throws Exception {
        assertTrue(call("setEnabled", "{\"enabled\":false}").getBoolean("success"));
        assertFalse(new CallEventStore(controller.get()).isEnabled());
        assertFalse(call("getStatus", "{}").getJSONObject("data").getBoolean("enabled"));

        // Without an enabled option, setEnabled stores true, the default.
        call("setEnabled", "{}");
        assertTrue(new CallEventStore(controller.get()).isEnabled());
    }

    @Test
    public void consumeEventsReturnsStoredEventsOnce() throws Exception {
        final CallEventStore store = new CallEventStore(controller.get());
        store.add(new CallEvent("a", CallEvent.START, "zoom", 1000L));
        store.add(new CallEvent("b", CallEvent.END, "zoom", 7000L));
        assertEquals("[{\"id\":\"a\",\"type\":\"START\",\"source\":\"zoom\",\"at\":1000},"
            + "{\"id\":\"b\",\"type\":\"END\",\"source\":\"zoom\",\"at\":7000}]",
            call("consumeEvents", "{}").getJSONObject("data").getJSONArray("events").toString());
        // A second consume returns an empty list, because the first one removed the events.
        assertEquals("[]", call("consumeEvents", "{}").getJSONObject("data").getJSONArray("events").toString());
    }

    @Test
    public void detectedCallIsAnnouncedToThePage() throws Exception {
        final String listener = send("addListener", "{\"eventName\":\"callEvent\"}");
        // Calls run one after another on the plugin thread: once this answers, the listener is in.
        call("getStatus", "{}");
        // The notification goes to a service instance built apart from the activity, yet the page
        // listener still receives a reply under its addListener callback id.
        Robolectric.buildService(CallListenerService.class).create().get().onNotificationPosted(
            CallListenerServiceTest.notification("us.zoom.videomeetings", Notification.CATEGORY_CALL));
        assertTrue(answer(listener).getBoolean("success"));
    }

    @Test
    public void openSettingsShowsThisListenerOrRejectsWithoutIt() throws Exception {
        assertTrue(call("openSettings", "{}").getBoolean("success"));
        final Intent intent = application().getNextStartedActivity();
        assertEquals("android.settings.NOTIFICATION_LISTENER_DETAIL_SETTINGS", intent.getAction());
        assertEquals("de.seldemex/de.seldemex.calls.CallListenerService",
            intent.getStringExtra("android.provider.extra.NOTIFICATION_LISTENER_COMPONENT_NAME"));

        // With the listener service unregistered, openSettings rejects and starts no activity.
        shadowOf(controller.get().getPackageManager())
            .removeService(new ComponentName(controller.get(), CallListenerService.class));
        assertFalse(call("openSettings", "{}").getBoolean("success"));
        assertNull(application().getNextStartedActivity());
    }

    @Test
    public void openAppInfoShowsThisPackageOrRejects() throws Exception {
        assertTrue(call("openAppInfo", "{}").getBoolean("success"));
        final Intent intent = application().getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
        assertEquals("package:de.seldemex", intent.getDataString());

        // checkActivities(true) makes a start fail when no activity resolves the intent, so
        // openAppInfo rejects.
        application().checkActivities(true);
        assertFalse(call("openAppInfo", "{}").getBoolean("success"));
    }
}
