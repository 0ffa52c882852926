/*
 * Wraps the cabinet web site in one WebView and links it to Android. The start page comes from a
 * returned browser link, then a push "url" extra, then the default address. Links on our host stay
 * in the view, Yandex OAuth goes to a Custom Tab, and anything else goes to an external app. On
 * the way back, onNewIntent loads the returned address and clears oauthInProgress. System bar
 * insets go to the page as CSS variables, and injected JS reports page colours through PushBridge
 * to tint the bar icons. The file-chooser fields tie onShowFileChooser, openPicker, cameraIntent,
 * onActivityResult and finishPick together.
 */
package ru.lanrizo.cabinet;

import android.Manifest;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.browser.customtabs.CustomTabColorSchemeParams;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.graphics.ColorUtils;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import ru.rustore.sdk.pushclient.RuStorePushClient;

public class MainActivity extends AppCompatActivity {

    /**
     * Compared case-insensitively in returned; links with this scheme are rewritten onto
     * CABINET_URL.
     */
    private static final String SCHEME = "ru.lanrizo.cabinet";

    /**
     * Request code for the chooser; onActivityResult ignores results with any other code.
     */
    private static final int PICK_FILE = 1;
    private static final int ASK_CAMERA = 2;
    /**
     * The script reads the background colour at the horizontal centre, one pixel below the top and
     * two above the bottom. It walks up the parents until a nearly opaque colour (alpha of at
     * least 250) turns up, and normalises it through a 1x1 canvas to #rrggbb. Failing that, it
     * uses the body background, then the --surface variable. It calls the bridge only when a
     * colour changes. The window flag keeps the observer and the 800 ms timer from being added
     * twice when the script is injected again into the same document.
     */
    private static final String COLOR_WATCH =
            "(function(){"
                    + "function hex(c){try{var x=document.createElement('canvas');x.width=x.height=1;"
                    + "var g=x.getContext('2d');g.fillStyle='rgba(0,0,0,0)';g.fillStyle=c;"
                    + "g.fillRect(0,0,1,1);var d=g.getImageData(0,0,1,1).data;"
                    + "if(d[3]<250)return null;return '#'+((1<<24)+(d[0]<<16)+(d[1]<<8)+d[2]).toString(16).slice(1);}"
                    + "catch(e){return null}}"
                    + "function at(y){var el=document.elementFromPoint(innerWidth/2,y);"
                    + "while(el&&el.nodeType===1){var h=hex(getComputedStyle(el).backgroundColor);"
                    + "if(h)return h;el=el.parentElement}"
                    + "return hex(getComputedStyle(document.body).backgroundColor)"
                    + "||hex(getComputedStyle(document.documentElement).getPropertyValue('--surface').trim())}"
                    + "var top=null,bottom=null;"
                    + "function send(){var b=window.MebelcrmAndroid;if(!b)return;"
                    + "var t=at(1),w=at(innerHeight-2);"
                    + "if(t&&t!==top){top=t;b.setTopColor(t)}"
                    + "if(w&&w!==bottom&&b.setBottomColor){bottom=w;b.setBottomColor(w)}}"
                    + "if(!window.__mebelcrmColorWatch){window.__mebelcrmColorWatch=true;"
                    + "new MutationObserver(send).observe(document.documentElement,"
                    + "{attributes:true,attributeFilter:['data-theme','class','style']});"
                    + "try{matchMedia('(prefers-color-scheme: dark)').addEventListener('change',send)}catch(e){}"
                    + "setInterval(send,800)}"
                    + "send()}"
                    + ")()";

    private WebView web;
    private View offline;
    private Updater updater;
    private BackgroundSetup setup;

    /**
     * Raw pixel insets written by the insets listener and turned into CSS pixels by pushSafeArea.
     */
    private int safeTop;
    private int safeBottom;

    /**
     * Set by every tintStatusIcons call, starting with the surface colour in onCreate; used as the
     * Custom Tab toolbar colour.
     */
    private int lastTopColor;

    /**
     * Set when a Custom Tab opens, and cleared when navigation reaches our host or a return intent
     * arrives. While it is set, isYandexAuth accepts every Yandex host.
     */
    private boolean oauthInProgress;

    /**
     * The WebView's open chooser callback. It is answered once, either by finishPick or with null
     * when a newer chooser replaces it.
     */
    private ValueCallback<Uri[]> pendingFiles;
    /**
     * Output URI handed to the camera app; it is used as the result when the picker returns no
     * data.
     */
    private Uri pendingPhoto;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        web = findViewById(R.id.web);
        offline = findViewById(R.id.offline);
        updater = new Updater(this);
        setup = new BackgroundSetup(this);

        drawEdgeToEdge();
        // Icons follow the app surface colour until the page reports its own colours.
        int surface = ContextCompat.getColor(this, R.color.surface);
        tintStatusIcons(surface);
        tintNavigationIcons(surface);

        // Only hides the error view and reloads; a main-frame failure shows it again through
        // onReceivedError.
        findViewById(R.id.retry).setOnClickListener(v -> {
            offline.setVisibility(View.GONE);
            web.reload();
        });

        // Clients and the bridge must be in place before the first load or restoreState, or the
        // first page would run without them.
        setUpWebView();

        if (savedInstanceState != null) {
            // On recreation the saved history wins, and the intent's address is not loaded again.
            web.restoreState(savedInstanceState);
        } else {
            // A returned browser link takes priority over a push address when an intent carries
            // both.
            Uri start = returned(getIntent());
            if (start == null) start = fromPush(getIntent());
            web.loadUrl(start != null
                    ? start.toString()
                    : BuildConfig.CABINET_URL);
        }

        // Запрашиваем текущий push-токен RuStore.
        requestPushToken();

        // Both run on every creation, including recreation after a configuration change.
        setup.start();
        updater.check();

        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (web.canGoBack()) {
                    web.goBack();
                } else {
                    // Disabling this callback lets the dispatcher fall through to default
                    // handling, which closes the activity; calling it while still enabled would
                    // loop back here. Android 12+ only moves the task back, so it is re-enabled.
                    setEnabled(false);
                    getOnBackPressedDispatcher().onBackPressed();
                    setEnabled(true);
                }
            }
        });
    }

    /** Новый интент для уже открытой активности: возврат из браузера,
     *  адрес из уведомления или просьба проверить обновление. */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent in step with the latest intent.
        setIntent(intent);
        Uri back = returned(intent);
        if (back != null) {
            // The login round trip has ended, so ordinary Yandex links are no longer sent to a
            // tab.
            oauthInProgress = false;
            web.loadUrl(back.toString());
            return;
        }
        Uri push = fromPush(intent);
        if (push != null) web.loadUrl(push.toString());
        // Not exclusive with the push address: one intent can both load a page and trigger a
        // check.
        if (intent.getBooleanExtra("check_update", false)) updater.check();
    }

    /** Адрес страницы из экстры "url" уведомления. Адреса с чужим хостом
     *  или не по https отбрасываем. */
    private Uri fromPush(Intent intent) {
        String url = intent == null ? null : intent.getStringExtra("url");
        if (url == null) return null;
        Uri uri = Uri.parse(url);
        return isOurPage(uri) ? uri : null;
    }

    /** Запрос текущего push-токена RuStore. */
    private void requestPushToken() {
        // On success the token is stored and replayed into the current page; on failure it is only
        // logged.
        RuStorePushClient.INSTANCE.getToken()
                .addOnSuccessListener(token -> PushBridge.remember(this, token))
                .addOnFailureListener(e ->
                        Log.w("MebelCRM", "RuStore: токен не получен: " + e.getMessage()));
    }

    /** Адрес, с которым нас вернули из браузера. Адрес на нашем хосте по https
     *  берём как есть, а адрес со схемой приложения `ru.lanrizo.cabinet://<host>/<путь>`
     *  переводим на https-адрес сайта: хост становится первым сегментом пути. */
    private Uri returned(Intent intent) {
        Uri uri = intent == null ? null : intent.getData();
        if (uri == null) return null;
        if (isOurPage(uri)) return uri;
        // Any other foreign scheme or host gives null, so nothing is loaded.
        if (!SCHEME.equalsIgnoreCase(uri.getScheme())) return null;

        String path = (uri.getHost() == null ? "" : "/" + uri.getHost())
                + (uri.getPath() == null ? "" : uri.getPath());
        String query = uri.getQuery();
        return Uri.parse(BuildConfig.CABINET_URL + path
                + (query == null ? "" : "?" + query));
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        web.saveState(outState);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Writes session cookies to storage so a login survives if the process is killed while
        // paused.
        CookieManager.getInstance().flush();
    }

    @Override
    protected void onResume() {
        super.onResume();
        updater.resume();
    }

    @Override
    protected void onDestroy() {
        updater.release();
        super.onDestroy();
    }

    private void setUpWebView() {
        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        // Lets page media and camera streams start without a tap.
        s.setMediaPlaybackRequiresUserGesture(false);
        // With multiple windows off, window.open and target=_blank requests do not get a new
        // window.
        s.setSupportMultipleWindows(false);
        s.setBuiltInZoomControls(true);
        s.setDisplayZoomControls(false);
        s.setUseWideViewPort(true);
        s.setLoadWithOverviewMode(true);

        // The suffix lets the site recognise the app; PushBridge.getAppVersion gives the same
        // version.
        s.setUserAgentString(s.getUserAgentString() + " MebelCRM/" + BuildConfig.VERSION_NAME);

        CookieManager.getInstance().setAcceptCookie(true);
        // Only first-party cookies are kept for this view.
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, false);

        // Added before any page loads, so every page sees the bridge under its NAME.
        web.addJavascriptInterface(new PushBridge(this, web), PushBridge.NAME);

        web.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Uri target = request.getUrl();
                // Our host in any scheme stays in the WebView; returning false lets the view load
                // it.
                if (isOurs(target)) {
                    oauthInProgress = false;
                    return false;
                }
                // If no browser can show the tab, false is returned and the WebView loads the page
                // itself.
                if (isYandexAuth(target)) return openInBrowser(target);
                try {
                    // Returning true below cancels the load in the view, whether or not an app
                    // opened the link.
                    startActivity(new Intent(Intent.ACTION_VIEW, target));
                } catch (ActivityNotFoundException e) {
                    toast(getString(R.string.no_app_for_link));
                }
                return true;
            }

            @Override
            public void onPageCommitVisible(WebView view, String url) {
                // Each new document drops the inline variables, so they are pushed again as soon
                // as it first paints.
                pushSafeArea();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                pushSafeArea();
                offline.setVisibility(View.GONE);
                CookieManager.getInstance().flush();
                // The new page defines its own token handler, so the token is sent again after
                // each load.
                PushBridge.replay(web);
                // Re-injected after every load; the window flag keeps a repeat on the same
                // document from stacking observers.
                followPageColor();
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request,
                                        WebResourceError error) {
                // Subresource failures are ignored; only a failed main page shows the offline
                // view.
                if (request.isForMainFrame()) offline.setVisibility(View.VISIBLE);
            }
        });

        web.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback,
                                             FileChooserParams params) {
                // A chooser that is still open is answered with null, so the WebView's earlier
                // request is cancelled.
                if (pendingFiles != null) pendingFiles.onReceiveValue(null);
                pendingFiles = callback;
                // A false result tells the WebView no chooser is showing.
                return openPicker(params);
            }

            @Override
            public void onPermissionRequest(PermissionRequest request) {
                runOnUiThread(() -> {
                    // Grants every requested resource, not only video, when camera permission and
                    // hardware are present.
                    if (hasCamera()) request.grant(request.getResources());
                    else request.deny();
                });
            }
        });

        web.setDownloadListener((url, userAgent, disposition, mime, length) -> {
            // DownloadManager fetches only http(s) addresses, so blob: content cannot be handed to
            // it.
            if (url.startsWith("blob:")) {
                toast(getString(R.string.blob_download));
                return;
            }
            try {
                DownloadManager.Request req = new DownloadManager.Request(Uri.parse(url));
                String name = URLUtil.guessFileName(url, disposition, mime);
                // Passing the WebView's cookies and user agent lets downloads behind the login
                // succeed.
                req.addRequestHeader("Cookie", CookieManager.getInstance().getCookie(url));
                req.addRequestHeader("User-Agent", userAgent);
                req.setMimeType(mime);
                req.setNotificationVisibility(
                        DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                req.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name);
                ((DownloadManager) getSystemService(DOWNLOAD_SERVICE)).enqueue(req);
                toast(getString(R.string.downloading, name));
            } catch (Exception e) {
                toast(getString(R.string.download_failed));
            }
        });
    }

    private boolean isOurs(Uri uri) {
        // A URI without a host, such as mailto:, is never ours and goes to an external app.
        return uri.getHost() != null
                && uri.getHost().equalsIgnoreCase(Uri.parse(BuildConfig.CABINET_URL).getHost());
    }

    /** An address from an intent opens only on our host over https, since isOurs takes any scheme. */
    private boolean isOurPage(Uri uri) {
        return isOurs(uri) && "https".equalsIgnoreCase(uri.getScheme());
    }

    /** Следим за цветом фона страницы у верхнего и нижнего края и по нему
     *  красим иконки системных полос. */
    private void followPageColor() {
        web.evaluateJavascript(COLOR_WATCH, null);
    }

    /**
     * Bridge methods run off the main thread, so the tint is posted to the UI thread; an
     * unparsable colour is ignored.
     */
    void applyTopColor(String cssColor) {
        runOnUiThread(() -> {
            Integer color = parse(cssColor);
            if (color != null) tintStatusIcons(color);
        });
    }

    void applyBottomColor(String cssColor) {
        runOnUiThread(() -> {
            Integer color = parse(cssColor);
            if (color != null) tintNavigationIcons(color);
        });
    }

    private void drawEdgeToEdge() {
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        // Bars stay transparent, and with contrast enforcement off from Android 10 no scrim covers
        // the page.
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        getWindow().setNavigationBarColor(Color.TRANSPARENT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            getWindow().setStatusBarContrastEnforced(false);
            getWindow().setNavigationBarContrastEnforced(false);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams attrs = getWindow().getAttributes();
            // From Android 9 the window also draws into the cutout on the short edges, and that
            // inset reaches the page.
            attrs.layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(attrs);
        }

        View root = findViewById(R.id.root);
        // 24 dp in pixels; at density 2.75 this is 66 px.
        int gap = Math.round(24 * getResources().getDisplayMetrics().density);
        ViewCompat.setOnApplyWindowInsetsListener(root, (v, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars()
                    | WindowInsetsCompat.Type.displayCutout());
            boolean keyboard = insets.isVisible(WindowInsetsCompat.Type.ime());
            int lift = insets.getInsets(WindowInsetsCompat.Type.ime()).bottom;
            // The top is not padded, so the page draws under the status bar and offsets itself
            // with --safe-top. The bottom padding is the keyboard height while it is shown.
            v.setPadding(bars.left, 0, bars.right, keyboard ? lift : 0);
            offline.setPadding(gap, bars.top + gap, gap, bars.bottom + gap);
            safeTop = bars.top;
            // While the keyboard is up, the root padding already lifts content above it, so the
            // page gets no bottom inset.
            safeBottom = keyboard ? 0 : bars.bottom;
            pushSafeArea();
            // Consuming stops child views from applying the same insets a second time.
            return WindowInsetsCompat.CONSUMED;
        });
    }

    /** Передаём странице отступы системных полос в CSS-пикселях
     *  через переменные --safe-top и --safe-bottom. */
    private void pushSafeArea() {
        // Example: safeTop 88 px at density 2.75 becomes Math.round(32.0), which gives "32px".
        float dp = getResources().getDisplayMetrics().density;
        web.evaluateJavascript(
                "(function(s){s.setProperty('--safe-top','" + Math.round(safeTop / dp) + "px');"
                        + "s.setProperty('--safe-bottom','" + Math.round(safeBottom / dp) + "px')})"
                        + "(document.documentElement.style)", null);
    }

    /* Неразборчивый или пустой цвет даёт null. */
    private static Integer parse(String cssColor) {
        try {
            // Accepts the #rrggbb form the script sends. Null, empty or unknown input throws one
            // of the caught exceptions, and the method returns null.
            return Color.parseColor(cssColor.trim());
        } catch (IllegalArgumentException | StringIndexOutOfBoundsException | NullPointerException e) {
            return null;
        }
    }

    private void tintStatusIcons(int color) {
        // Luminance above 0.5 selects dark icons: white (1.0) gives dark icons, and #202020 (about
        // 0.014) gives light ones.
        WindowCompat.getInsetsController(getWindow(), web)
                .setAppearanceLightStatusBars(ColorUtils.calculateLuminance(color) > 0.5);
        lastTopColor = color;
    }

    private void tintNavigationIcons(int color) {
        WindowCompat.getInsetsController(getWindow(), web)
                .setAppearanceLightNavigationBars(ColorUtils.calculateLuminance(color) > 0.5);
    }

    /** Открываем адрес во вкладке Custom Tabs и отмечаем, что идёт вход. */
    private boolean openInBrowser(Uri url) {
        oauthInProgress = true;
        try {
            new CustomTabsIntent.Builder()
                    .setShowTitle(true)
                    .setDefaultColorSchemeParams(new CustomTabColorSchemeParams.Builder()
                            .setToolbarColor(lastTopColor)
                            .build())
                    .build()
                    .launchUrl(this, url);
            return true;
        } catch (ActivityNotFoundException e) {
            // No browser for Custom Tabs: false lets the WebView load the page itself, while
            // oauthInProgress stays set.
            return false;
        }
    }

    /* OAuth-хосты Яндекса уходят во вкладку всегда, прочие хосты Яндекса -
     * только пока идёт вход. */
    private boolean isYandexAuth(Uri uri) {
        String host = uri.getHost();
        if (host == null) return false;
        host = host.toLowerCase(Locale.ROOT);

        if (host.equals("oauth.yandex.ru") || host.equals("oauth.yandex.com")) return true;
        // A login may pass through other Yandex hosts, which go to the tab only while the flag is
        // set; any subdomain counts.
        return oauthInProgress && (host.endsWith(".yandex.ru") || host.endsWith(".yandex.com")
                || host.equals("yandex.ru") || host.equals("yandex.com"));
    }

    private boolean openPicker(WebChromeClient.FileChooserParams params) {
        // createIntent carries the page's accepted types and multiple-selection flag;
        // CATEGORY_OPENABLE limits it to openable content.
        Intent gallery = params.createIntent();
        gallery.addCategory(Intent.CATEGORY_OPENABLE);
        Intent camera = hasCamera() ? cameraIntent() : null;

        Intent picker = new Intent(Intent.ACTION_CHOOSER);
        picker.putExtra(Intent.EXTRA_INTENT, gallery);
        picker.putExtra(Intent.EXTRA_TITLE, getString(R.string.pick_photo));
        // The camera joins the chooser as an extra option next to the file picker.
        if (camera != null) picker.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{camera});
        else if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            // Без разрешения камеры просим его; этот выбор откроется без камеры.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CAMERA}, ASK_CAMERA);
        }

        try {
            startActivityForResult(picker, PICK_FILE);
            return true;
        } catch (ActivityNotFoundException e) {
            // No activity can pick files, so the callback gets null and the page is not left
            // waiting.
            finishPick(null);
            return false;
        }
    }

    /** Интент камеры, который сохраняет снимок в кэш через FileProvider;
     *  null, если камеру открыть нечем. */
    private Intent cameraIntent() {
        try {
            File dir = new File(getCacheDir(), "camera");
            if (!dir.exists() && !dir.mkdirs()) return null;

            // Names have one-second resolution, so two shots in the same second share a file.
            String name = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(new Date());
            File photo = new File(dir, "photo-" + name + ".jpg");
            // If no FileProvider with this authority covers the cache directory, this throws and
            // the catch returns null.
            pendingPhoto = FileProvider.getUriForFile(this, getPackageName() + ".files", photo);

            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, pendingPhoto);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            // Without an app to take the photo, null is returned and the chooser offers files
            // only.
            return intent.resolveActivity(getPackageManager()) != null ? intent : null;
        } catch (Exception e) {
            pendingPhoto = null;
            return null;
        }
    }

    @Override
    protected void onActivityResult(int code, int result, Intent data) {
        super.onActivityResult(code, result, data);
        if (code != PICK_FILE) return;

        if (result != RESULT_OK) {
            finishPick(null);
            return;
        }

        /* Без файлов в ответе берём снимок камеры из pendingPhoto. */
        if (data == null || (data.getData() == null && data.getClipData() == null)) {
            // Example: a camera shot usually comes back with empty data, so the file written to
            // pendingPhoto is returned. A cancelled pick returns null.
            finishPick(pendingPhoto != null ? new Uri[]{pendingPhoto} : null);
        } else if (data.getClipData() != null) {
            // Several selected files come back in ClipData, one URI per item.
            Uri[] picked = new Uri[data.getClipData().getItemCount()];
            for (int i = 0; i < picked.length; i++) {
                picked[i] = data.getClipData().getItemAt(i).getUri();
            }
            finishPick(picked);
        } else {
            finishPick(new Uri[]{data.getData()});
        }
    }

    private void finishPick(Uri[] uris) {
        if (pendingFiles != null) {
            pendingFiles.onReceiveValue(uris);
            pendingFiles = null;
        }
        // Cleared on every finish, so a later empty result cannot reuse an old photo.
        pendingPhoto = null;
    }

    private boolean hasCamera() {
        // Needs both the runtime permission and some camera hardware.
        return ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED
                && getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
    }

    private void toast(String text) {
        // Posted to the UI thread because the download listener may call it from elsewhere.
        runOnUiThread(() -> Toast.makeText(this, text, Toast.LENGTH_LONG).show());
    }
}
