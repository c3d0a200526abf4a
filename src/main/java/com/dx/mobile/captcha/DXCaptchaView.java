/*
 * Embeds a captcha page in a WebView and drives it through a small JavaScript bridge. startToLoad
 * optionally starts a background risk-token fetch and loads the bundled HTML under a base URL
 * taken from the configured script host. The page calls back through prompt() messages that are
 * parsed as bridge URLs. On initCaptchaData the worker thread builds the config JSON and calls the
 * page's startToLoad. On onCaptchaJsLoaded it waits for the token and calls showCaptcha, and the
 * listener also receives that event and all others. init and initConfig must run before
 * startToLoad; every page call is posted to the main thread, and destroy defers teardown by 100
 * ms.
 */
package com.dx.mobile.captcha;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Base64;
import android.util.Log;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.JsPromptResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dx.mobile.risk.DXRisk;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.zip.GZIPInputStream;

import org.apache.commons.text.StringEscapeUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class DXCaptchaView extends WebView {

    /**
     * Measure modes from the previous pass; once both are AT_MOST they are reused on later passes,
     * so the width-driven sizing sticks.
     */
    protected int widthMode = MeasureSpec.UNSPECIFIED;
    protected int heightMode = MeasureSpec.UNSPECIFIED;
    /**
     * Design size of the captcha content, set through configure; measureWebView divides the
     * measured size by it to get the zoom.
     */
    protected double baseWidth, baseHeight;
    /**
     * Measured width expressed in base units (width divided by zoom); sent to the page as width,
     * and 0 until a measure pass has run.
     */
    protected double scale;

    protected int uiVersion;
    /**
     * Set by setupRisk and awaited on the worker in showCaptchaWhenReady; stays null when risk
     * setup never ran, which sends a null token.
     */
    private Future<String> tokenFuture;
    /**
     * Started once in initWebView; bridge work runs here so waiting on the token does not block
     * the UI thread.
     */
    private HandlerThread workerThread = new HandlerThread("DXCaptchaThread");
    private Handler workerHandler;
    private DXCaptchaListener listener;
    /**
     * Set by destroy and cleared by startToLoad; while set, callJs drops every call.
     */
    private boolean destroyed;
    private List<String> extraEvents;
    private String appId = null;
    /**
     * Never null: it is initialised here and initConfig rejects null, so reads elsewhere need no
     * null check.
     */
    private HashMap<String, Object> config = new HashMap<String, Object>();
    private HashMap<String, String> tokenConfig = new HashMap<String, String>();

    public static final String TAG = "DXCaptcha";

    /**
     * Builds a call expression. For example, ("showCaptcha", "a\"b", 3) gives
     * showCaptcha("a\"b",3). Strings are ECMAScript-escaped and quoted, a JSONObject is inserted
     * as its JSON text, an Integer as a number, and null as null. Any other argument type throws.
     */
    private static String buildJsCall(String func, Object... args) {
        StringBuilder sb = new StringBuilder();
        sb.append(func).append("(");

        for (int i = 0; i < args.length; i++) {
            Object arg = args[i];

            if (arg == null) {
                sb.append("null");
            } else if (arg instanceof String) {
                sb.append("\"").append(StringEscapeUtils.escapeEcmaScript((String) arg)).append("\"");
            } else if (arg instanceof JSONObject) {
                sb.append(arg.toString());
            } else if (arg instanceof Integer) {
                sb.append(arg);
            } else {
                throw new RuntimeException("not support arg " + arg);
            }

            if (i < args.length - 1) {
                sb.append(",");
            }
        }

        sb.append(")");
        return sb.toString();
    }

    private static JSONObject parseBridgeUrl(String url) throws JSONException {
        if (TextUtils.isEmpty(url) || !url.startsWith("JSBridge")) return null;

        int index = url.indexOf('?');
        if (index <= 0) return null;

        Uri uri = Uri.parse(url.substring(0, index));
        String method = uri.getPath().replace("/", "");
        if (!"bridge".equals(uri.getHost()) || !"handleEvent".equals(method)) return null;

        String queryString = url.substring(index + 1);
        if (queryString.isEmpty()) return new JSONObject();

        return new JSONObject(queryString);
    }

    /**
     * Routes one page message. initCaptchaData is handed to the worker and goes no further.
     * onCaptchaJsLoaded is handed to the worker and then, like every other event, reaches the
     * listener with its args flattened to strings.
     */
    private static void dispatchBridgeEvent(final DXCaptchaView view, String url) {
        if (view == null) return;

        try {
            JSONObject json = parseBridgeUrl(url);
            if (json == null) return;

            final String event = json.optString("event");
            switch (event) {
                case "initCaptchaData":
                    view.workerHandler.post(() -> view.sendLoadConfig());
                    return;
                case "onCaptchaJsLoaded":
                    view.workerHandler.post(() -> view.showCaptchaWhenReady());
                    break;
                default:
                    break;
            }

            Map<String, String> args = jsonToMap(json.optJSONObject("args"));
            DXCaptchaListener listener = view.listener;
            if (listener == null) return;
            // If the string overload is absent at run time (NoSuchMethodError), the name is
            // converted with DXCaptchaEvent.fromString. Only a non-null result is delivered
            // through the enum overload; other events are dropped.
            try {
                listener.handleEvent(view, event, args);
            } catch (NoSuchMethodError error) {
                DXCaptchaEvent e = DXCaptchaEvent.fromString(event);
                if (e != null) {
                    listener.handleEvent(view, e, args);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Flattens one level of a JSON object into string values read with getString. Null input gives
     * an empty map. A JSONException is rethrown as RuntimeException, which dispatchBridgeEvent
     * then catches.
     */
    private static Map<String, String> jsonToMap(JSONObject jsonObject) {
        Map<String, String> map = new HashMap<>();
        if (jsonObject == null) return map;
        try {
            Iterator<String> iterator = jsonObject.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                String value = jsonObject.getString(key);
                if (value != null) {
                    map.put(key, value);
                }
            }
            return map;

        } catch (JSONException e) {
            throw new RuntimeException("DXCaptcha Exception: js data parsing failed \r\n"
                    + e.getMessage());
        }
    }

    /**
     * Runs on the worker thread when the page asks for data, and needs appId from init. Starting
     * from a copy of config, it adds SDK fields, picks the script URL and strips native-only keys.
     * It then posts the page call to the main thread.
     */
    private void sendLoadConfig() {
        if (appId == null) {
            throw new RuntimeException("DXCaptcha Exception: Please write the correct appId");
        }

        HashMap<String, Object> map = new HashMap<>(config);

        try {
            ApplicationInfo appInfo =
                    getContext().getApplicationInfo();
            // develop mode is flagged only for debuggable apps; a failure reading app info is
            // ignored so loading continues.
            int debuggable = appInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE;
            if (debuggable != 0) {
                map.put("appDevelopMode", true);
            }

        } catch (Exception e) {
            //can't get applicationInfo
        }

        try {
            String apiServer = (String) config.get("apiServer");
            String captchaJS = null;
            String apiProject = "dx-captcha";
            map.put("nativeParams", new JSONObject());
            map.put("appId", appId);
            map.put("inSDK", true);
            map.put("width", (int)scale);
            map.put("style", "embed");
            map.put("_SDKUIVersion", uiVersion);
            map.put("needFlash", Build.FINGERPRINT.contains("samsung") && Build.FINGERPRINT.contains("5.0.1"));

            String[] BUILT_IN_EVENTS = new String[] {
                    "render",
                    "loadFail",
                    "dragStart",
                    "dragEnd",
                    "verify",
                    "verifyDone",
                    "verifyFail",
                    "passByServer",
                    "loadTooMuch",
                    "loadData",
                    "ready",
                    "renderLoading",
                    "twoStepEnd",
                    "twoStepStart",
                    "verifySuccess"
            };
            // Each built-in event is registered plain and with before_ and after_ prefixes, so 15
            // names give 45 entries. The TreeSet sorts them and drops any duplicates added through
            // extraEvents.
            Set<String> events = new TreeSet<>();
            for (String name : BUILT_IN_EVENTS) {
                events.add(name);
                events.add("before_" + name);
                events.add("after_" + name);
            }
            if (extraEvents != null) {
                events.addAll(extraEvents);
            }
            map.put("_SDKEvents", events);

            String customJS = (String) config.get("captchaJS");

            // Script precedence: a non-empty captchaJS, else a non-empty apiServer plus
            // /dx-captcha/index.js, else the built-in default for uiVersion. An apiServer of X
            // gives X/dx-captcha/index.js.
            if (customJS != null && customJS.length() != 0) {
                captchaJS = customJS;
            } else {
                if (apiServer != null && apiServer.length() != 0) {
                    captchaJS = apiServer + "/" + apiProject + "/index.js";
                } else {
                    captchaJS = getDefJs();
                }
            }

            // Any non-null apiServer supplies a default ua_js under the same project path, unless
            // config already holds one.
            if (apiServer != null) {
                //自定义ua-js
                if (config.get("ua_js") == null) {
                    String libJs = apiServer + "/" + apiProject + "/libs/greenseer.js";
                    map.put("ua_js", libJs);
                }
            }

            map.put("apiProject", apiProject);
            map.put("captchaJS", captchaJS);
            map.put("_platform", "android");
            // protocol is filled in only when the caller supplied none.
            if (!map.containsKey("protocol")) {
                map.put("protocol", "https:");
            }

            // Removed before serialising. fetchToken reads keyURL and keyBackup, and startToLoad
            // reads cacheStorage.
            map.remove("success");
            map.remove("fail");
            map.remove("keyURL");
            map.remove("keyBackup");
            map.remove("cacheStorage");
            map.remove("constID_js");
            map.remove("constIDServer");
            map.remove("constID_options");

            // Serialised here, so buildJsCall passes the page a quoted, escaped JSON string, not
            // an object literal.
            final String data = new JSONObject(map).toString();

            mUIHandler.post(new Runnable() {
                @Override
                public void run() {
                    callJs("startToLoad", data);
                }
            });
        } catch (Exception e) {
            // Any failure while building the data calls the page's failed() with no arguments.
            mUIHandler.post(() -> callJs("failed"));
            e.printStackTrace();
        }
    }

    /**
     * Decodes standard Base64 and reads the bytes as UTF-8; the charset is always present, so the
     * catch only satisfies the checked exception.
     */
    private static String decodeBase64(String s) {
        try {
            return new String(Base64.decode(s, Base64.DEFAULT), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Picks between two built-in script locations: one for uiVersion 5, the other for every other
     * version.
     */
    private String getDefJs() {
        String v5_url = decodeBase64("aHR0cHM6Ly9jZG4uZGluZ3hpYW5nLWluYy5jb20vY3R1LWdyb3VwL2NhcHRjaGEtdWkvdjUvaW5kZXguanM=");
        String none_v5_url = decodeBase64("aHR0cHM6Ly9jZG4uZGluZ3hpYW5nLWluYy5jb20vY3R1LWdyb3VwL2NhcHRjaGEtdWkvaW5kZXguanM=");
        String url = v5_url;
        if (uiVersion != 5) {
            url = none_v5_url;
        }
        return url;
    }

    public DXCaptchaView(Context context) {
        this(context, null);
        configure();
    }

    /**
     * configure runs before initWebView, so uiVersion and the base size are set first. Because it
     * runs inside a constructor, subclass overrides must not rely on their own fields, which are
     * not yet initialised.
     */
    public DXCaptchaView(Context context, AttributeSet attrs) {
        super(wrapContext(context), attrs);
        configure();
        initWebView();
    }

    public DXCaptchaView(Context context, AttributeSet attrs, int defStyle) {
        super(wrapContext(context), attrs, defStyle);
        configure();
        initWebView();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public DXCaptchaView(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(wrapContext(context), attrs, defStyle, defStyleRes);
        configure();
        initWebView();
    }

    /**
     * On API 21 and 22 only, the view is built on a configuration context created from an empty
     * Configuration instead of the caller's context.
     */
    private static Context wrapContext(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                && Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return context.createConfigurationContext(new Configuration());
        }

        return context;
    }

    /**
     * Prefers the gzip asset captcha.enc and falls back to plain captcha.html if opening it fails.
     * GZIPInputStream reads the header in its constructor, so a non-gzip file also falls back. An
     * IOException from the fallback or the copy becomes a RuntimeException.
     */
    private String readCaptchaHtml(Context context) {
        InputStream inputStream = null;
        try {
            try {
                inputStream = new GZIPInputStream(context.getAssets().open("captcha.enc"));
            } catch (Exception e) {
                inputStream = context.getAssets().open("captcha.html");
            }

            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            copyStream(inputStream, byteArrayOutputStream);
            return byteArrayOutputStream.toString("utf-8");
        } catch (IOException e) {
            throw new RuntimeException("fail to found captcha.enc", e);
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    // ignored
                }
            }
        }
    }

    /**
     * Copies in 512-byte chunks until read reports no more bytes.
     */
    private static void copyStream(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[512];
        int n = 0;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
    }

    /**
     * Starts the worker thread and binds its Handler; a HandlerThread can only be started once, so
     * this must run once per view. The view starts with a software layer, and startToLoad switches
     * it to hardware.
     */
    private void initWebView() {
        workerThread.start();
        workerHandler = new Handler(workerThread.getLooper());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
        }

        final WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setUseWideViewPort(false);
        setHorizontalScrollBarEnabled(false);
        setVerticalScrollBarEnabled(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            setOverScrollMode(OVER_SCROLL_NEVER);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Removes these named interfaces so page script cannot reach them.
            removeJavascriptInterface("searchBoxJavaBridge_");
            removeJavascriptInterface("accessibility");
            removeJavascriptInterface("accessibilityTraversal");
        }
        // File access is turned off; the page HTML is loaded as data, not from file URLs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.CUPCAKE) {
            settings.setAllowFileAccess(false);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
            settings.setAllowFileAccessFromFileURLs(false);
            settings.setAllowUniversalAccessFromFileURLs(false);
        }
        // The page talks to native code through prompt(). The prompt is answered immediately with
        // confirm(null), so the script gets null back. The message text is dispatched as a bridge
        // URL, and returning true suppresses the default dialog.
        setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
                result.confirm(null);

                dispatchBridgeEvent((DXCaptchaView) view, message);
                return true;
            }
        });
    }

    /**
     * Static pass-through to DXRisk.setAllowPrivacyList; no view instance is needed.
     */
    public static void setAllowPrivacyList(long allowPrivacyList) {
        DXRisk.setAllowPrivacyList(allowPrivacyList);
    }

    /**
     * DXRisk.setup runs synchronously on the caller's thread and its time is logged. The token is
     * then fetched on a single-thread executor so showCaptchaWhenReady can wait on the Future.
     * shutdown lets the submitted task finish and then ends that thread.
     */
    private void setupRisk() {
        long now = System.currentTimeMillis();
        DXRisk.setup(getContext());
        long cost = System.currentTimeMillis() - now;
        Log.i(TAG, "Risk.setup() takes " + cost + "ms");

        ExecutorService executor = Executors.newFixedThreadPool(1);
        tokenFuture = executor.submit(() -> {
            long tokenStart = System.currentTimeMillis();
            try {
                return fetchToken();
            } finally {
                long tokenCost = System.currentTimeMillis() - tokenStart;
                Log.i(TAG, "Risk.getToken() takes " + tokenCost + "ms");
            }
        });
        executor.shutdown();
    }

    /**
     * Each callJs made from the worker is posted through this handler, because WebView methods
     * have to be called on the UI thread.
     */
    public Handler mUIHandler = new Handler(Looper.getMainLooper());

    /**
     * 调用captchaJsBrige 中方法 xx(arg…)
     *
     * @param fn js方法名称
     * @param args js参数列表
     */
    private void callJs(final String fn, final Object... args) {
        // Once destroy has run, calls are dropped so no script reaches a view being torn down.
        if (destroyed) return;

        String call = buildJsCall(fn, args);
        loadUrl("javascript:" + call);
    }

    /**
     * Runs from destroy's delayed main-thread task. resumeTimers comes before the thread check, so
     * it runs even when the rest is skipped off the main thread. The rest drops the listener,
     * pending callbacks on every handler and the token future, quits the worker looper, and
     * detaches the view from its parent.
     */
    private void release() {
        resumeTimers();
        if (Looper.myLooper() != Looper.getMainLooper()) {
            return;
        }

        listener = null;
        mUIHandler.removeCallbacksAndMessages(null);
        workerHandler.removeCallbacksAndMessages(null);
        if (workerThread.getLooper() != null) {
            workerThread.getLooper().quit();
        }

        Handler handler = getHandler();
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        removeAllViews();

        ViewParent parent = getParent();
        if (null != parent) {
            ((ViewGroup) parent).removeView(this);
        }
        getSettings().setJavaScriptEnabled(false);
        setWebChromeClient(null);
        setWebViewClient(null);
        setTag(null);
        clearHistory();
        tokenFuture = null;
    }

    public int getSDKUIVersion() {
        return uiVersion;
    }

    /**
     * Hook run from the constructors. The default gives UI version 2 and a 300 by 200 base size,
     * and subclasses override both.
     */
    protected void configure() {
        uiVersion = 2;
        setBaseSize(300, 200);
    }

    protected final void setBaseSize(double width, double height) {
        baseWidth = width;
        baseHeight = height;
    }

    /**
     * Sets the app id.
     * @param appId the app id of your app.
     */
    public void init(String appId) {
        // appId must be non-null; without it sendLoadConfig throws when the page asks for data.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            throw new DXCaptchaErrorException("SDK version mustn't smaller the " + Build.VERSION_CODES.ICE_CREAM_SANDWICH);
        }

        if (appId != null) {
            this.appId = appId;
        } else {
            throw new DXCaptchaErrorException("Please write the correct appId");
        }
    }

    /**
     *
     * 开始加载Captcha
     *
     * @param listener 监听器
     * @see DXCaptchaListener
     */
    public void startToLoad(DXCaptchaListener listener) {
        // Same as the varargs overload with no extra events, which leaves the event list empty.
        startToLoad(listener, new String[0]);
    }

    /**
     *
     * 开始加载Captcha
     *
     * @param listener 监听器
     * @see DXCaptchaListener
     */
    public void startToLoad(DXCaptchaListener listener, String... extraEvents) {
        // Clearing destroyed lets callJs run again for this load.
        destroyed = false;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            throw new DXCaptchaErrorException("SDK version mustn't smaller the " + Build.VERSION_CODES.ICE_CREAM_SANDWICH);
        }

        // Risk setup runs unless config holds DXKeyRiskEnable as Boolean false; a missing key or a
        // non-Boolean value both enable it. When it is skipped, tokenFuture keeps its previous
        // value, which is null on a first load.
        if (config != null && config.containsKey("DXKeyRiskEnable")
                && config.get("DXKeyRiskEnable") instanceof Boolean) {
            boolean enable = (Boolean) config.get("DXKeyRiskEnable");
            if (enable) {
                setupRisk();
            } else {
                Log.w(TAG, "DXKeyRiskEnable is false");
            }
        } else {
            setupRisk();
        }

        boolean cacheStorage = true;
        // DOM storage is enabled unless cacheStorage is Boolean false; a false value does not turn
        // off storage enabled by an earlier call.
        if (config != null && config.get("cacheStorage") instanceof Boolean) {
            cacheStorage = (Boolean) config.get("cacheStorage");
        }
        if (cacheStorage && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR_MR1) {
            getSettings().setDomStorageEnabled(true);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            setLayerType(WebView.LAYER_TYPE_HARDWARE, null); // 加载webview加速渲染
        }

        setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                super.onReceivedSslError(view, handler, error);
            }
        });
        // WebView timers are shared by every WebView in the process, so timers paused elsewhere
        // are resumed before loading.
        resumeTimers();
        this.listener = listener;

        // Keeps a fixed-size list backed by the array; a null array leaves the previous list in
        // place.
        if (extraEvents != null) {
            this.extraEvents = Arrays.asList(extraEvents);

        }

        String baseURL = null;
        if (config != null && config.get("corsBaseURL") != null) {
            baseURL = (String) config.get("corsBaseURL");
        } else try {
            String customJS = (String) config.get("captchaJS");
            URL url = null;
            if (customJS != null && customJS.length() != 0) {
                url = new URL(customJS);
            } else {
                String apiServer = (String) config.get("apiServer");
                if (apiServer != null && apiServer.length() != 0) {
                    url = new URL(apiServer);
                } else {
                    url = new URL(getDefJs());
                }
            }
            baseURL = "https://" + url.getHost() + "/mock.html";
        } catch (Exception e) {
            //This url is invalid.
        }
        // The bundled HTML is loaded as data, so relative URLs and the page origin resolve against
        // baseURL.
        String htmlData = readCaptchaHtml(getContext());

        loadDataWithBaseURL(baseURL, htmlData, "text/html", "UTF-8", null);
    }

    /**
     * Skips the default over-scroll handling by not calling super; with scrollTo pinned to the
     * origin, the content cannot be scrolled.
     */
    @Override
    public boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
        return false;
    }

    @Override
    public void scrollTo(int x, int y) {
        super.scrollTo(0, 0);
    }

    /**
     * With both modes AT_MOST, zoom is width / baseWidth and height is capped at zoom *
     * baseHeight, so scale equals baseWidth. With base 300x200 and width 600, zoom is 2, the cap
     * 400, scale 300 and the initial scale 200. Other modes use zoom = height / baseHeight and
     * keep the given specs. At exactly 600x300 that gives zoom 1.5, scale 400 and initial scale
     * 150.
     */
    protected void measureWebView(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        int realWidth = width;
        int realHeight = height;

        if (this.heightMode == MeasureSpec.AT_MOST &&
                this.widthMode == MeasureSpec.AT_MOST) {
            widthMode = this.widthMode;
            heightMode = this.heightMode;
        }

        double zoom;

        if (widthMode == MeasureSpec.AT_MOST &&
                heightMode == MeasureSpec.AT_MOST) {
            zoom = width / baseWidth;
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST);
            heightMeasureSpec = MeasureSpec.makeMeasureSpec((int) (zoom * baseHeight), MeasureSpec.AT_MOST);

            scale = width / zoom;
            setInitialScale((int) (zoom * 100));
        } else {
            zoom = realHeight / baseHeight;

            scale = realWidth / zoom;
            setInitialScale((int) (zoom * 100));
        }

        this.widthMode = widthMode;
        this.heightMode = heightMode;
        setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * super measures first, then measureWebView replaces the measured dimension and updates the
     * zoom.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        measureWebView(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Stores a copy; null keeps the previous map. Entries go to DXRisk.getToken through
     * fetchToken.
     */
    public void initTokenConfig(HashMap<String, String> tokenConfig) {
        if (tokenConfig != null) {
            this.tokenConfig = new HashMap<>(tokenConfig);
        }
    }

    /**
     * Stores a shallow copy, so later changes to the caller's map are not seen; it must be called
     * before startToLoad.
     */
    public void initConfig(HashMap<String, Object> config) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            throw new DXCaptchaErrorException("SDK version mustn't smaller the " + Build.VERSION_CODES.ICE_CREAM_SANDWICH);
        }
        if (config != null) {
            this.config = new HashMap<>(config);
        } else {
            throw new RuntimeException("DXCaptcha Exception: CustomConfigMap is null");
        }
    }

    /**
     * Runs on setupRisk's executor. Caller token entries override the derived KEY_URL and the
     * default KEY_DELAY_MS_TIME. A keyBackup of true always sets KEY_BACKUP.
     */
    String fetchToken() {
        HashMap<String, String> param = new HashMap<String, String>(tokenConfig);
        String apiServer = (String) config.get("apiServer");
        String keyURL = null;
        // keyURL precedence: an explicit keyURL, else apiServer plus /udid/m1, else none.
        if (config.get("keyURL") != null) {
            keyURL = (String) config.get("keyURL");
        } else if (apiServer != null) {
            keyURL = apiServer + "/udid/m1";
        }
        if (keyURL != null && tokenConfig.get("KEY_URL") == null) {
            param.put("KEY_URL", keyURL);
        }
        Object backup = config.get("keyBackup");
        if (backup != null && ((Boolean) backup).booleanValue()) {
            param.put("KEY_BACKUP", "VALUE_ENABLE_BACKUP");
        }
        if (!param.containsKey("KEY_DELAY_MS_TIME")) {
            param.put("KEY_DELAY_MS_TIME", "2000");
        }

        Object headers = config.get("extraHeaders");
        // extraHeaders are forwarded only when the value is a Map.
        if (headers instanceof Map) {
            DXRisk.setExtraHeaders((Map) headers);
        }

        String token = DXRisk.getToken(appId, param);
        if (token != null) {
            // Tokens longer than 40 characters are URL-encoded as UTF-8; shorter ones are sent
            // unchanged.
            if (token.length() > 40) {
                try {
                    token = URLEncoder.encode(token, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        }
        return token;
    }

    /**
     * Runs on the worker after the page reports its script loaded and blocks there until the token
     * fetch ends. A failed, interrupted or absent fetch sends showCaptcha(null).
     */
    void showCaptchaWhenReady() {
        String token = null;
        if (tokenFuture != null) {
            try {
                token = tokenFuture.get();
            } catch (ExecutionException | InterruptedException e) {
                Log.w(TAG, "fail to get token", e);
            }
        }
        String param = token;
        mUIHandler.post(() -> callJs("showCaptcha", param));
    }

    /**
     * Repeated calls return at once until startToLoad clears the flag. Setting destroyed first
     * stops queued callJs work. release and WebView.destroy then run together on the main thread
     * 100 ms later.
     */
    @Override
    public void destroy() {
        if (destroyed) return;
        destroyed = true;

        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            release();
            DXCaptchaView.super.destroy();
        }, 100);
    }

}
