package ru.lanrizo.cabinet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.RoboCookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.content.FileProvider;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCookieManager;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /** What the page's file chooser received, one entry per answer. */
    private final List<Uri[]> answers = new ArrayList<>();

    @Before
    public void noUpdateChecks() {
        Updater.background = command -> { };
        // FileProvider keeps the paths of the first cache folder it saw; each test has its own.
        ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<>());
    }

    private static ActivityController<MainActivity> start(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    private static MainActivity start() {
        return start(null).get();
    }

    private static WebView web(Activity activity) {
        return activity.findViewById(R.id.web);
    }

    private static String loaded(Activity activity) {
        return shadowOf(web(activity)).getLastLoadedUrl();
    }

    private static WebViewClient client(Activity activity) {
        return shadowOf(web(activity)).getWebViewClient();
    }

    private static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    private Intent nextStarted() {
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void opensSiteRootInWebView() {
        MainActivity activity = start();
        assertEquals("https://cabinet.example", loaded(activity));
        assertEquals(View.GONE, activity.findViewById(R.id.offline).getVisibility());
    }

    @Test
    public void offlineScreenOnMainFrameErrorOnly() {
        MainActivity activity = start();
        View offline = activity.findViewById(R.id.offline);
        client(activity).onReceivedError(web(activity), request("https://cabinet.example/x.png", false), null);
        assertEquals(View.GONE, offline.getVisibility());

        client(activity).onReceivedError(web(activity), request("https://cabinet.example", true), null);
        assertEquals(View.VISIBLE, offline.getVisibility());
        activity.findViewById(R.id.retry).performClick();
        assertEquals(View.GONE, offline.getVisibility());
        assertEquals(1, shadowOf(web(activity)).getReloadInvocations());

        client(activity).onReceivedError(web(activity), request("https://cabinet.example", true), null);
        client(activity).onPageFinished(web(activity), "https://cabinet.example");
        assertEquals(View.GONE, offline.getVisibility());
    }

    @Test
    public void routesLinksByHost() {
        MainActivity activity = start();
        WebViewClient client = client(activity);
        WebView web = web(activity);

        assertFalse(client.shouldOverrideUrlLoading(web, request("https://CABINET.example/orders", true)));
        assertNull(nextStarted());

        // Another Yandex host leaves the WebView only while a login runs.
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://passport.yandex.ru/a", true)));
        assertFalse(nextStarted().hasExtra(CustomTabsIntent.EXTRA_SESSION));
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://oauth.yandex.ru/authorize", true)));
        assertTrue(nextStarted().hasExtra(CustomTabsIntent.EXTRA_SESSION));
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://passport.yandex.ru/a", true)));
        assertTrue(nextStarted().hasExtra(CustomTabsIntent.EXTRA_SESSION));
        // Not a Yandex subdomain.
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://notyandex.ru/", true)));
        assertFalse(nextStarted().hasExtra(CustomTabsIntent.EXTRA_SESSION));

        // Reaching our host ends the login.
        assertFalse(client.shouldOverrideUrlLoading(web, request("https://cabinet.example/", true)));
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://passport.yandex.ru/a", true)));
        Intent external = nextStarted();
        assertEquals(Intent.ACTION_VIEW, external.getAction());
        assertFalse(external.hasExtra(CustomTabsIntent.EXTRA_SESSION));

        shadowOf(app).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(web, request("tel:+70000000000", true)));
        assertEquals(app.getString(R.string.no_app_for_link), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void browserReturnOpensSitePage() {
        Intent back = new Intent(Intent.ACTION_VIEW, Uri.parse("ru.lanrizo.cabinet://orders/15?tab=2"));
        ActivityController<MainActivity> controller = start(back);
        assertEquals("https://cabinet.example/orders/15?tab=2", loaded(controller.get()));

        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://cabinet.example/pay?ok=1")));
        assertEquals("https://cabinet.example/pay?ok=1", loaded(controller.get()));
        // Our host under another scheme is not loaded.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("javascript://cabinet.example/%0aalert(1)")));
        assertEquals("https://cabinet.example/pay?ok=1", loaded(controller.get()));
    }

    @Test
    public void pushAddressOpensOnlyOwnHost() {
        assertEquals("https://cabinet.example",
                loaded(start(new Intent().putExtra("url", "https://evil.example/x")).get()));
        assertEquals("https://cabinet.example",
                loaded(start(new Intent().putExtra("url", "http://cabinet.example/x")).get()));

        ActivityController<MainActivity> controller =
                start(new Intent().putExtra("url", "https://cabinet.example/orders/7"));
        assertEquals("https://cabinet.example/orders/7", loaded(controller.get()));
        controller.newIntent(new Intent().putExtra("url", "https://cabinet.example/orders/8"));
        assertEquals("https://cabinet.example/orders/8", loaded(controller.get()));
    }

    @Test
    public void pageColoursTintSystemBarIcons() {
        MainActivity activity = start();
        PushBridge bridge = (PushBridge) shadowOf(web(activity)).getJavascriptInterface(PushBridge.NAME);
        WindowInsetsControllerCompat bars = WindowCompat.getInsetsController(activity.getWindow(), web(activity));

        bridge.setTopColor("#101820");
        bridge.setBottomColor("#fafafa");
        assertFalse(bars.isAppearanceLightStatusBars());
        assertTrue(bars.isAppearanceLightNavigationBars());

        bridge.setTopColor("#ffffff");
        bridge.setBottomColor("#000000");
        assertTrue(bars.isAppearanceLightStatusBars());
        assertFalse(bars.isAppearanceLightNavigationBars());

        bridge.setTopColor("not a colour");
        bridge.setBottomColor("");
        assertTrue(bars.isAppearanceLightStatusBars());
        assertFalse(bars.isAppearanceLightNavigationBars());
    }

    @Test
    public void systemBarInsetsReachPage() {
        MainActivity activity = start();
        View root = activity.findViewById(R.id.root);
        float density = activity.getResources().getDisplayMetrics().density;
        Insets bars = Insets.of(0, Math.round(30 * density), 0, Math.round(20 * density));

        ViewCompat.dispatchApplyWindowInsets(root, new WindowInsetsCompat.Builder()
                .setInsets(WindowInsetsCompat.Type.systemBars(), bars).build());
        String css = shadowOf(web(activity)).getLastEvaluatedJavascript();
        assertTrue(css, css.contains("'--safe-top','30px'") && css.contains("'--safe-bottom','20px'"));
        assertEquals(0, root.getPaddingBottom());

        ViewCompat.dispatchApplyWindowInsets(root, new WindowInsetsCompat.Builder()
                .setInsets(WindowInsetsCompat.Type.systemBars(), bars)
                .setInsets(WindowInsetsCompat.Type.ime(), Insets.of(0, 0, 0, 500))
                .setVisible(WindowInsetsCompat.Type.ime(), true).build());
        assertEquals(500, root.getPaddingBottom());
        assertTrue(shadowOf(web(activity)).getLastEvaluatedJavascript().contains("'--safe-bottom','0px'"));
    }

    private WebChromeClient.FileChooserParams params() {
        return new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN_MULTIPLE; }
            public String[] getAcceptTypes() { return new String[]{"image/*"}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
        };
    }

    /** Opens the page's file chooser and returns the chooser intent that the activity started. */
    private Intent choose(MainActivity activity) {
        assertTrue(shadowOf(web(activity)).getWebChromeClient()
                .onShowFileChooser(web(activity), answers::add, params()));
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    @Test
    public void fileChooserAnswersPageOnce() {
        MainActivity activity = start();

        // Without the camera permission it is asked for, and the chooser has the gallery alone.
        Intent chooser = choose(activity);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertFalse(chooser.hasExtra(Intent.EXTRA_INITIAL_INTENTS));
        assertEquals(Arrays.asList(Manifest.permission.CAMERA),
                Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        assertEquals(1, answers.size());
        assertNull(answers.get(0));

        // Several files arrive as ClipData.
        Uri a = Uri.parse("content://media/1"), b = Uri.parse("content://media/2");
        ClipData clip = ClipData.newRawUri(null, a);
        clip.addItem(new ClipData.Item(b));
        Intent several = new Intent();
        several.setClipData(clip);
        shadowOf(activity).receiveResult(choose(activity), Activity.RESULT_OK, several);
        assertEquals(Arrays.asList(a, b), Arrays.asList(answers.get(1)));

        shadowOf(activity).receiveResult(choose(activity), Activity.RESULT_OK, new Intent().setData(a));
        assertEquals(Arrays.asList(a), Arrays.asList(answers.get(2)));

        // With the permission, a camera and a camera app, the camera is offered and its photo answers.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        ComponentName camera = new ComponentName("com.example.camera", "Camera");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(camera);
        IntentFilter capture = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        capture.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(camera, capture);

        chooser = choose(activity);
        Intent cameraIntent = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        Uri photo = cameraIntent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("ru.lanrizo.app.files", photo.getAuthority());
        assertTrue(photo.getPath(), photo.getPath().startsWith("/camera/photo-"));
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, null);
        assertEquals(Arrays.asList(photo), Arrays.asList(answers.get(3)));
        assertEquals(4, answers.size());
    }

    @Test
    public void pageCameraRequestNeedsPermissionAndHardware() {
        MainActivity activity = start();
        boolean[] granted = new boolean[2];
        PermissionRequest request = new PermissionRequest() {
            public Uri getOrigin() { return Uri.parse("https://cabinet.example"); }
            public String[] getResources() { return new String[]{RESOURCE_VIDEO_CAPTURE}; }
            public void grant(String[] resources) { granted[0] = true; }
            public void deny() { granted[1] = true; }
        };
        WebChromeClient chrome = shadowOf(web(activity)).getWebChromeClient();

        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        chrome.onPermissionRequest(request);
        assertFalse(granted[0]);
        assertTrue(granted[1]);

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        chrome.onPermissionRequest(request);
        assertTrue(granted[0]);
    }

    @Test
    public void downloadsGoToDownloadManager() {
        MainActivity activity = start();
        CookieManager.getInstance().setCookie("https://cabinet.example", "sid=42");
        shadowOf(web(activity)).getDownloadListener().onDownloadStart(
                "https://cabinet.example/files/act.pdf", "Agent/1", "attachment; filename=act.pdf",
                "application/pdf", 10);

        ShadowDownloadManager manager = shadowOf((DownloadManager) app.getSystemService(Application.DOWNLOAD_SERVICE));
        assertEquals(1, manager.getRequestCount());
        String headers = shadowOf(manager.getRequest(0)).getRequestHeaders().toString();
        assertTrue(headers, headers.contains("Cookie sid=42") && headers.contains("User-Agent Agent/1"));
        assertEquals(app.getString(R.string.downloading, "act.pdf"), ShadowToast.getTextOfLatestToast());

        shadowOf(web(activity)).getDownloadListener().onDownloadStart(
                "blob:https://cabinet.example/1", "Agent/1", null, "text/csv", 1);
        assertEquals(app.getString(R.string.blob_download), ShadowToast.getTextOfLatestToast());
        shadowOf(web(activity)).getDownloadListener().onDownloadStart(
                "ftp://cabinet.example/a.pdf", "Agent/1", null, "application/pdf", 1);
        assertEquals(app.getString(R.string.download_failed), ShadowToast.getTextOfLatestToast());
        assertEquals(1, manager.getRequestCount());
    }

    @Test
    public void backGoesThroughHistoryThenCloses() {
        MainActivity activity = start();
        shadowOf(web(activity)).setCanGoBack(true);
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, shadowOf(web(activity)).getGoBackInvocations());
        assertFalse(activity.isFinishing());

        shadowOf(web(activity)).setCanGoBack(false);
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(activity.isFinishing());

        // Android 12+ keeps the activity; back goes through the history again.
        shadowOf(web(activity)).setCanGoBack(true);
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(2, shadowOf(web(activity)).getGoBackInvocations());
    }

    @Test
    public void sessionKeptAcrossPauseAndRecreation() {
        int[] flushes = new int[1];
        ReflectionHelpers.setStaticField(ShadowCookieManager.class, "cookieManager", new RoboCookieManager() {
            @Override
            public void flush() {
                flushes[0]++;
            }
        });
        ActivityController<MainActivity> controller = start(null);
        shadowOf(web(controller.get())).pushEntryToHistory("https://cabinet.example/orders");
        flushes[0] = 0;
        controller.pause();
        assertEquals(1, flushes[0]);

        controller.resume().recreate();
        assertEquals("https://cabinet.example/orders", web(controller.get()).getUrl());
    }
}
