package ru.lanrizo.cabinet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import ru.rustore.sdk.pushclient.messaging.exception.RuStorePushClientException;

@RunWith(RobolectricTestRunner.class)
public class PushAndSetupTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences setup =
            app.getSharedPreferences("background_setup", Context.MODE_PRIVATE);

    @Before
    public void freshProcess() {
        Updater.background = command -> { };
        ReflectionHelpers.setStaticField(PushBridge.class, "token", null);
    }

    private static MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static String lastScript(MainActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf((WebView) activity.findViewById(R.id.web)).getLastEvaluatedJavascript();
    }

    @Test
    public void pushTokenReachesPage() {
        MainActivity activity = start();
        WebView web = activity.findViewById(R.id.web);
        PushBridge bridge = (PushBridge) shadowOf(web).getJavascriptInterface(PushBridge.NAME);
        String token = bridge.getPushToken();
        assertEquals(token, app.getSharedPreferences("push", Context.MODE_PRIVATE).getString("token", null));
        assertEquals(BuildConfig.VERSION_NAME, bridge.getAppVersion());

        // Handed on again after every finished page.
        shadowOf(web).getWebViewClient().onPageFinished(web, "https://cabinet.example/");
        assertEquals("window.mebelcrmPushToken && window.mebelcrmPushToken('" + token + "')",
                lastScript(activity));

        PushService service = Robolectric.setupService(PushService.class);
        service.onNewToken("a\\b'c");
        assertTrue(lastScript(activity).endsWith("('a\\\\b\\'c')"));
        service.onNewToken("");
        ReflectionHelpers.setStaticField(PushBridge.class, "token", null);
        assertEquals("a\\b'c", bridge.getPushToken());

        service.onError(List.of(new RuStorePushClientException("нет сети")));
        assertEquals("RuStore: RuStorePushClientException: нет сети",
                ShadowLog.getLogsForTag("MebelCRM").get(ShadowLog.getLogsForTag("MebelCRM").size() - 1).msg);
    }

    private AlertDialog dialog() {
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private void click(int button) {
        dialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void backgroundSetupChain() {
        MainActivity activity = start();
        assertTrue(dialog().isShowing());
        click(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(setup.contains("done"));
        assertNull(shadowOf(activity).getLastRequestedPermission());

        // "Later" brings the dialog back on the next start.
        ShadowDialog.reset();
        activity = start();
        click(DialogInterface.BUTTON_POSITIVE);
        assertTrue(setup.getBoolean("done", false));
        var asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, asked.requestedPermissions[0]);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});

        Intent battery = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, battery.getAction());
        assertEquals("package:ru.lanrizo.app", battery.getDataString());
        shadowOf(activity).receiveResult(battery, Activity.RESULT_CANCELED, null);

        // Without RuStore installed pushes are unavailable; the dialog's button resolves it.
        assertEquals(app.getString(R.string.push_reach_title),
                ((android.widget.TextView) dialog().findViewById(androidx.appcompat.R.id.alertTitle))
                        .getText().toString());
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Intent.ACTION_VIEW, shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void setupRecheckedAtMostEveryThreeDays() {
        setup.edit().putBoolean("done", true).putLong("checked_at", System.currentTimeMillis()).commit();
        MainActivity activity = start();
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(shadowOf(activity).getLastRequestedPermission());

        // Four days later the chain runs again without the explaining dialog; with RuStore
        // installed no push dialog follows.
        PackageInfo rustore = new PackageInfo();
        rustore.packageName = "ru.vk.store";
        shadowOf(app.getPackageManager()).installPackage(rustore);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        shadowOf(app.getSystemService(android.os.PowerManager.class))
                .setIgnoringBatteryOptimizations(app.getPackageName(), true);
        setup.edit().putLong("checked_at", System.currentTimeMillis() - 4 * 24 * 3600_000L).commit();
        start();
        assertNull(dialog());
        assertTrue(setup.getLong("checked_at", 0) > System.currentTimeMillis() - 60_000);
    }
}
