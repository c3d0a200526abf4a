/*
 * Robolectric tests drive a DXCaptchaView the way an app does. start() attaches the view to an
 * Activity, sets the app id and config, and calls startToLoad with the shared listener, which logs
 * each event as "NAME {data}" in received. Messages from the page are simulated by passing
 * JSBridge URLs to the view's own WebChromeClient through onJsPrompt. Calls from the view into the
 * page are seen by polling the last javascript: URL the shadow WebView loaded. Expected tokens are
 * recomputed through DXRisk.getToken with the same inputs, so a match means the view passed
 * exactly those params.
 */
package com.dx.mobile.captcha;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View.MeasureSpec;
import android.webkit.JsPromptResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.dx.mobile.risk.DXRisk;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Each job of the view as an app uses it: the page's prompts go in through the view's own
 * WebChromeClient, and the view's calls into the page are read from the javascript: URL it loads.
 */
@RunWith(RobolectricTestRunner.class)
public class DXCaptchaViewTest {

    /**
     * Base server. The tests expect page URLs to be built from it, such as API + "/mock.html" as
     * the base URL and API + "/dx-captcha/index.js" as the script.
     */
    private static final String API = "https://captcha.example.test";

    private Activity activity;
    /**
     * JUnit makes a new instance for each test, so this list starts empty in every test.
     */
    private final List<String> received = new ArrayList<>();
    /**
     * Logs the enum constant name and the data map's toString, for example "DXCAPTCHA_SUCCESS
     * {token=t-1}", so assertions compare plain strings.
     */
    private final DXCaptchaListener listener = new DXCaptchaListener() {
        @Override
        public void handleEvent(WebView view, DXCaptchaEvent event, Map<String, String> data) {
            received.add(event.name() + " " + data);
        }
    };

    @Before
    public void setUp() {
        // setup() takes the activity through create, start and resume, so setContentView attaches
        // views to a live window.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Takes alternating keys and values. An odd count fails on keysAndValues[i + 1], a non-String
     * key fails the cast, and no arguments give an empty map.
     */
    private static HashMap<String, Object> config(Object... keysAndValues) {
        HashMap<String, Object> config = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            config.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return config;
    }

    /**
     * Calls run in the order a host app uses: attach, init, initConfig, startToLoad. extraEvents
     * are handed to startToLoad and later show up in the page's _SDKEvents.
     */
    private DXCaptchaView start(DXCaptchaView view, HashMap<String, Object> config, String... extraEvents) {
        activity.setContentView(view);
        view.init("app-1");
        view.initConfig(config);
        view.startToLoad(listener, extraEvents);
        return view;
    }

    private static void prompt(WebChromeClient client, WebView view, String text) {
        // The result's receiver does nothing and onJsPrompt's return value is ignored; only what
        // the view does with the text is checked.
        client.onJsPrompt(view, "", text, "", new JsPromptResult(result -> { }));
    }

    private static String bridgeUrl(String event, String args) {
        return "JSBridge://bridge/handleEvent?{\"event\":\"" + event + "\",\"args\":" + args + "}";
    }

    private static void bridge(DXCaptchaView view, String event) {
        prompt(shadowOf(view).getWebChromeClient(), view, bridgeUrl(event, "{}"));
    }

    /** Waits for the view to call function in the page; returns its argument as JavaScript reads it. */
    private static Object awaitCall(DXCaptchaView view, String function) throws Exception {
        // Polls at most 500 times, sleeping 10 ms each time, and idles the main looper first so
        // posted loads run. Only the latest URL is read, so a call that a later load replaces
        // before the poll is missed.
        String prefix = "javascript:" + function + "(";
        for (int i = 0; i < 500; i++) {
            shadowOf(getMainLooper()).idle();
            String url = shadowOf(view).getLastLoadedUrl();
            if (url != null && url.startsWith(prefix)) {
                // Drops the prefix and the closing parenthesis and parses what is left as a JSON
                // array. "failed()" becomes [] and opt(0) is null; "showCaptcha(null)" gives
                // JSONObject.NULL; a quoted argument comes back as its decoded String.
                return new JSONArray("[" + url.substring(prefix.length(), url.length() - 1) + "]").opt(0);
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no call to " + function + "; last: " + shadowOf(view).getLastLoadedUrl());
    }

    /**
     * Rebuilds the params the view is expected to give getToken: the key URL plus a delay of
     * "2000". The result is URL-encoded as UTF-8, the form fetchToken and showCaptcha are expected
     * to use.
     */
    private static String expectedToken(String keyUrl) throws Exception {
        HashMap<String, String> params = new HashMap<>();
        params.put("KEY_URL", keyUrl);
        params.put("KEY_DELAY_MS_TIME", "2000");
        return URLEncoder.encode(DXRisk.getToken("app-1", params), "UTF-8");
    }

    private static void measure(DXCaptchaView view, int width, int height, int mode) {
        // Both dimensions get the same size and mode.
        view.measure(MeasureSpec.makeMeasureSpec(width, mode), MeasureSpec.makeMeasureSpec(height, mode));
    }

    @Test
    public void embedSetsUpTheWebView() {
        // Uses the four-argument constructor with null attributes, so no XML attributes apply.
        DXCaptchaView view = new DXCaptchaView(activity, null, 0, 0);
        WebSettings settings = view.getSettings();
        assertEquals(2, view.getSDKUIVersion());
        assertTrue(settings.getJavaScriptEnabled());
        assertFalse(settings.getAllowFileAccess());
        assertFalse(view.isVerticalScrollBarEnabled() || view.isHorizontalScrollBarEnabled());
        // The view must ignore scrolling, so both offsets stay at 0.
        view.scrollTo(40, 30);
        assertEquals(0, view.getScrollX() + view.getScrollY());
    }

    @Test
    public void v5HasItsOwnVersionSizeAndScript() throws Exception {
        DXCaptchaView v5 = start(new DXCaptchaViewV5(activity), config());
        assertEquals(5, v5.getSDKUIVersion());
        // Scale is half the measured width: 724 gives 362. The height of 670 is V5's own size, not
        // V2's 2:3 ratio.
        measure(v5, 724, 1000, MeasureSpec.AT_MOST);
        assertEquals(670, v5.getMeasuredHeight());
        assertEquals(362, v5.scale, 0);

        DXCaptchaView v2 = start(new DXCaptchaView(activity), config());
        bridge(v5, "initCaptchaData");
        bridge(v2, "initCaptchaData");
        // Both views use the default server, so the test only requires two different https script
        // URLs.
        String script5 = new JSONObject((String) awaitCall(v5, "startToLoad")).getString("captchaJS");
        String script2 = new JSONObject((String) awaitCall(v2, "startToLoad")).getString("captchaJS");
        assertTrue(script5.startsWith("https://") && script2.startsWith("https://"));
        assertNotEquals(script2, script5);
    }

    @Test
    public void configIsCopiedAndChecked() throws Exception {
        DXCaptchaView view = new DXCaptchaView(activity);
        // A null app id gives the view's own exception; a null config may fail with any
        // RuntimeException.
        assertThrows(DXCaptchaErrorException.class, () -> view.init(null));
        assertThrows(RuntimeException.class, () -> view.initConfig(null));

        HashMap<String, Object> config = config("apiServer", API);
        view.initConfig(config);
        // Changing the caller's map after initConfig must not reach the view; the base URL below
        // still uses API.
        config.put("apiServer", "https://other.example.test");
        HashMap<String, String> tokenConfig = new HashMap<>();
        tokenConfig.put("KEY_URL", "https://key.example.test");
        view.initTokenConfig(tokenConfig);
        // The later change to the map and the null call must both leave the copied key URL in
        // place, as the token assertion below shows.
        tokenConfig.put("KEY_URL", "https://changed.example.test");
        view.initTokenConfig(null);

        view.init("app-1");
        view.startToLoad(listener);
        assertEquals(API + "/mock.html", shadowOf(view).getLastLoadDataWithBaseURL().baseUrl);
        assertEquals(expectedToken("https://key.example.test"), view.fetchToken());
    }

    @Test
    public void startToLoadLoadsTheAssetPage() throws Exception {
        DXCaptchaView view = start(new DXCaptchaView(activity), config("apiServer", API));
        ByteArrayOutputStream asset = new ByteArrayOutputStream();
        // The asset is read byte by byte and decoded as UTF-8, so the loaded page must match the
        // file exactly.
        try (InputStream in = activity.getAssets().open("captcha.html")) {
            int b;
            while ((b = in.read()) != -1) {
                asset.write(b);
            }
        }
        assertEquals(API + "/mock.html", shadowOf(view).getLastLoadDataWithBaseURL().baseUrl);
        assertEquals(asset.toString("UTF-8"), shadowOf(view).getLastLoadDataWithBaseURL().data);

        // Calling initConfig again replaces the config, and corsBaseURL then replaces the
        // API-derived base URL on the next load.
        view.initConfig(config("apiServer", API, "corsBaseURL", "https://cors.example.test/page.html"));
        view.startToLoad(listener);
        assertEquals("https://cors.example.test/page.html", shadowOf(view).getLastLoadDataWithBaseURL().baseUrl);
    }

    @Test
    public void initCaptchaDataSendsTheConfigToThePage() throws Exception {
        DXCaptchaView view = start(new DXCaptchaView(activity), config("apiServer", API, "keyURL", API + "/key"), "myEvent");
        // At width 600 the scale is 300, and the page gets that scale as its width, not the 600
        // pixels.
        measure(view, 600, 1000, MeasureSpec.AT_MOST);
        bridge(view, "initCaptchaData");
        JSONObject sent = new JSONObject((String) awaitCall(view, "startToLoad"));
        assertEquals("app-1", sent.getString("appId"));
        assertEquals(300, sent.getInt("width"));
        assertEquals(API + "/dx-captcha/index.js", sent.getString("captchaJS"));
        assertEquals("android", sent.getString("_platform"));
        // keyURL goes into the config but must not be sent on to the page.
        assertFalse(sent.has("keyURL"));
        JSONArray events = sent.getJSONArray("_SDKEvents");
        // 46 names in all, including the added "myEvent".
        assertEquals(46, events.length());
        assertTrue(events.toString().contains("\"myEvent\""));
        // initCaptchaData is handled inside the view and is never passed to the listener.
        assertTrue(received.isEmpty());

        // A non-string captchaJS makes the view call failed() with no argument instead of
        // startToLoad.
        DXCaptchaView broken = start(new DXCaptchaView(activity), config("captchaJS", 5));
        bridge(broken, "initCaptchaData");
        assertNull(awaitCall(broken, "failed"));
    }

    @Test
    public void onCaptchaJsLoadedShowsTheCaptchaWithTheToken() throws Exception {
        DXCaptchaView view = start(new DXCaptchaView(activity), config("apiServer", API));
        bridge(view, "onCaptchaJsLoaded");
        // With no keyURL set, the token's key URL is expected to be API + "/udid/m1".
        assertEquals(expectedToken(API + "/udid/m1"), awaitCall(view, "showCaptcha"));

        // With risk turned off, showCaptcha gets the literal null.
        DXCaptchaView off = start(new DXCaptchaView(activity), config("DXKeyRiskEnable", false));
        bridge(off, "onCaptchaJsLoaded");
        assertEquals(JSONObject.NULL, awaitCall(off, "showCaptcha"));
    }

    @Test
    public void bridgeEventsReachTheListener() {
        DXCaptchaView view = start(new DXCaptchaView(activity), config("apiServer", API));
        WebChromeClient client = shadowOf(view).getWebChromeClient();
        prompt(client, view, bridgeUrl("success", "{\"token\":\"t-1\"}"));
        // Only a known event in a bridge URL reaches the listener; an unknown name and plain text
        // are dropped.
        prompt(client, view, bridgeUrl("noSuchEvent", "{}"));
        prompt(client, view, "hello");
        assertEquals(Collections.singletonList("DXCAPTCHA_SUCCESS {token=t-1}"), received);
    }

    @Test
    public void eventNamesMatchExactly() {
        // fromString matches the page's event name exactly, not the enum constant name, and null
        // gives null.
        assertEquals(DXCaptchaEvent.DXCAPTCHA_DRAGSTART, DXCaptchaEvent.fromString("dragStart"));
        assertEquals("load_data", DXCaptchaEvent.DXCAPTCHA_LOAD_DATA.toString());
        assertNull(DXCaptchaEvent.fromString("DXCAPTCHA_DRAGSTART"));
        assertNull(DXCaptchaEvent.fromString(null));
    }

    @Test
    public void measureScalesFromTheBaseSize() {
        DXCaptchaView view = new DXCaptchaView(activity);
        // AT_MOST 600×1000 gives 600×400 (a 2:3 ratio) with scale 300.
        measure(view, 600, 1000, MeasureSpec.AT_MOST);
        assertEquals(600, view.getMeasuredWidth());
        assertEquals(400, view.getMeasuredHeight());
        assertEquals(300, view.scale, 0);
        // Once both modes were AT_MOST, later passes keep scaling from the width.
        measure(view, 900, 400, MeasureSpec.EXACTLY);
        // 900 wide at the same ratio gives 600, although EXACTLY asked for 400.
        assertEquals(600, view.getMeasuredHeight());

        DXCaptchaView exact = new DXCaptchaView(activity);
        // On a new view, EXACTLY keeps the given 400 height, and the scale is still half the
        // width: 450.
        measure(exact, 900, 400, MeasureSpec.EXACTLY);
        assertEquals(400, exact.getMeasuredHeight());
        assertEquals(450, exact.scale, 0);
    }

    @Test
    public void destroyStopsCallsAndReleasesTheView() {
        DXCaptchaView view = start(new DXCaptchaView(activity), config("apiServer", API));
        WebChromeClient client = shadowOf(view).getWebChromeClient();
        view.destroy();
        // After destroy, showCaptchaWhenReady loads nothing at all, so there is no last URL.
        view.showCaptchaWhenReady();
        shadowOf(getMainLooper()).idle();
        assertNull(shadowOf(view).getLastLoadedUrl());

        // Removal from the parent and WebView.destroy happen only after a delay, so the clock is
        // moved forward 100 ms.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        assertNull(view.getParent());
        assertTrue(shadowOf(view).wasDestroyCalled());
        // The client held from before destroy no longer reaches the listener.
        prompt(client, view, bridgeUrl("success", "{}"));
        assertTrue(received.isEmpty());

        DXCaptchaView again = start(new DXCaptchaView(activity), config("apiServer", API));
        again.destroy();
        // Calling startToLoad after destroy makes the view usable again, so showCaptchaWhenReady
        // loads showCaptcha.
        again.startToLoad(listener);
        again.showCaptchaWhenReady();
        shadowOf(getMainLooper()).idle();
        assertTrue(shadowOf(again).getLastLoadedUrl().startsWith("javascript:showCaptcha("));
    }

    @Test
    public void privacyListReachesTheRiskSdk() {
        DXCaptchaView view = start(new DXCaptchaView(activity), config("apiServer", API));
        String before = view.fetchToken();
        // A static setting, so it stays for the rest of the JVM. Token assertions in other tests
        // still hold because expectedToken reads the same shared value the view does.
        DXCaptchaView.setAllowPrivacyList(7);
        assertNotEquals(before, view.fetchToken());
    }

    @Test
    public void thePageGetsBackTheExactText() throws Exception {
        // Quotes, a backslash, control characters, non-ASCII text, U+2028 and a closing script tag
        // must all survive being written into the javascript: URL.
        String title = "say \"hi\" \\ \n\t\u00e9 \u4e2d \u2028 </script>";
        DXCaptchaView view = start(new DXCaptchaView(activity), config("apiServer", API, "title", title));
        bridge(view, "initCaptchaData");
        assertEquals(title, new JSONObject((String) awaitCall(view, "startToLoad")).getString("title"));
    }
}
