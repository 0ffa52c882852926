/*
 * Checks the app's update flow against a local HTTP server. The server answers the mutable version
 * string for any path under /app/ and a fixed byte array for paths ending in .apk. Before each
 * test, setup points Updater at that server, makes background work synchronous, resets
 * FileProvider's path cache and marks background setup as done. The tests cover the offer dialog,
 * the download into the cache and the install intent, waiting for the unknown-apps permission,
 * silence when the version is equal or the answer cannot be read, the enqueued daily work, and the
 * worker's notification and its retry result.
 */
package ru.lanrizo.cabinet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class UpdaterTest {

    /**
     * This is the body served for every .apk path, and the download test compares the cached file
     * with these exact bytes.
     */
    private static final byte[] APK = {'P', 'K', 3, 4, 42};

    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    /** What the cabinet server answers for app/version.json. */
    private volatile String version = "{\"versionCode\": 165, \"versionName\": \"2.165\", \"url\": \"cabinet.apk\"}";

    @Before
    public void serveCabinet() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // One context serves both files: a path ending in .apk gets APK, and any other path under
        // /app/ gets the current version text.
        server.createContext("/app/", exchange -> {
            byte[] body = exchange.getRequestURI().getPath().endsWith(".apk")
                    ? APK : version.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // The actual bound port is used, so tests never collide on a fixed port.
        Updater.server = "http://127.0.0.1:" + server.getAddress().getPort();
        Updater.background = Runnable::run;
        // FileProvider keeps the paths of the first cache folder it saw; each test has its own.
        ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<>());
        // Setup is done, so only the updater shows dialogs.
        app.getSharedPreferences("background_setup", 0).edit()
                .putBoolean("done", true).putLong("checked_at", System.currentTimeMillis()).commit();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /**
     * Idles the main looper so posted callbacks run. Returns null when no dialog has been shown;
     * otherwise it asserts the dialog carries the update title.
     */
    private static AlertDialog offer() {
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        if (dialog == null) return null;
        assertEquals("Доступно обновление",
                ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        return dialog;
    }

    private Intent nextStarted() {
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void newerVersionIsOfferedDownloadedAndInstalled() throws Exception {
        // With install permission granted, accepting the offer should lead straight to the
        // installer.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        Robolectric.buildActivity(MainActivity.class).setup();
        TextView text = offer().findViewById(android.R.id.message);
        assertTrue(text.getText().toString().contains("2.165"));

        // offer() is called again to idle the looper and fetch the same dialog.
        offer().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent install = nextStarted();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The FileProvider URI maps to cache/update/cabinet.apk, the file checked on the next
        // lines.
        assertEquals("content://ru.lanrizo.app.files/update/cabinet.apk", install.getDataString());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertArrayEquals(APK, Files.readAllBytes(new File(app.getCacheDir(), "update/cabinet.apk").toPath()));
    }

    @Test
    public void installWaitsForUnknownAppsPermission() {
        // With the permission refused, the first intent must open this app's unknown-sources
        // settings instead of the installer.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        offer().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = nextStarted();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:ru.lanrizo.app", settings.getDataString());

        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        // The pause and resume cycle stands in for returning from settings; the activity is
        // expected to re-check the permission and then start the install.
        controller.pause().resume();
        assertEquals("application/vnd.android.package-archive", nextStarted().getType());
    }

    @Test
    public void noOfferForSameVersionOrUnreadableAnswer() {
        // Version code 164 is the code this test treats as the installed one, so no dialog may
        // appear.
        version = "{\"versionCode\": 164, \"versionName\": \"2.164\", \"url\": \"cabinet.apk\"}";
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        assertNull(offer());
        version = "<html>ошибка</html>";
        // A non-JSON body, fetched again through a check_update intent, must also produce no
        // dialog.
        controller.newIntent(new Intent().putExtra("check_update", true));
        assertNull(offer());
    }

    @Test
    public void startSchedulesDailyUpdateCheck() throws Exception {
        // No activity is built here, so the unique work has to be enqueued already when the test
        // application starts.
        List<WorkInfo> work = WorkManager.getInstance(app)
                .getWorkInfosForUniqueWork(UpdateCheckWorker.WORK).get();
        assertEquals(1, work.size());
        assertEquals(WorkInfo.State.ENQUEUED, work.get(0).getState());
    }

    private ListenableWorker.Result runWorker() {
        // The worker is built by hand with a synchronous executor, and doWork() is called directly
        // without going through WorkManager.
        return new UpdateCheckWorker(app, new WorkerParameters(UUID.randomUUID(), Data.EMPTY, List.of(),
                new WorkerParameters.RuntimeExtras(), 0, Runnable::run, null, null, null, null)).doWork();
    }

    @Test
    public void workerAnnouncesNewerVersionAndTapOffersIt() {
        version = "{\"versionCode\": 164, \"versionName\": \"2.164\", \"url\": \"cabinet.apk\"}";
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        assertEquals(ListenableWorker.Result.success(), runWorker());
        // An equal version succeeds without posting a notification.
        assertEquals(0, shadowOf(notifications).size());

        // This answer gives an absolute path as the url, where the others give a bare file name.
        version = "{\"versionCode\": 170, \"versionName\": \"2.170\", \"url\": \"/app/cabinet.apk\"}";
        assertEquals(ListenableWorker.Result.success(), runWorker());
        Notification notice = shadowOf(notifications).getAllNotifications().get(0);
        // The notification's tap intent must open MainActivity with check_update set.
        Intent tap = shadowOf(notice.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertTrue(tap.getBooleanExtra("check_update", false));

        // The worker run by itself shows no dialog; the offer appears only after the tap intent is
        // delivered.
        assertNull(offer());
        controller.newIntent(tap);
        assertTrue(((TextView) offer().findViewById(android.R.id.message)).getText().toString().contains("2.170"));

        // With the server stopped the fetch fails, and the worker asks WorkManager to retry
        // instead of reporting success.
        server.stop(0);
        assertEquals(ListenableWorker.Result.retry(), runWorker());
    }
}
