/*
 * Guides the user through a chain of background-work prompts: notification permission, then
 * exemption from battery optimization, then a RuStore push availability check. Each step's
 * callback starts the next one, so the chain reaches askRuStore whether a step is granted,
 * refused, already satisfied or unavailable. Shared preferences hold a "done" flag and the last
 * check time, and start uses them to choose between the intro dialog, a silent rerun of the chain,
 * or nothing. The constructor registers activity result launchers, which AndroidX allows only
 * before the activity reaches STARTED.
 */
package ru.lanrizo.cabinet;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.util.concurrent.TimeUnit;

import ru.rustore.sdk.core.exception.RuStoreException;
import ru.rustore.sdk.core.feature.model.FeatureAvailabilityResult;
import ru.rustore.sdk.pushclient.RuStorePushClient;
import ru.rustore.sdk.pushclient.utils.PushRuStoreExceptionExtKt;

/**
 * Настройка фоновой работы.
 *
 * 1) Разрешение на уведомления.
 * 2) Исключение из оптимизации батареи.
 * 3) Проверка доступности пушей RuStore.
 */
final class BackgroundSetup {

    private static final String TAG = "MebelCRM";
    /** Интервал повторной проверки — три дня. */
    private static final long RECHECK_EVERY = TimeUnit.DAYS.toMillis(3);

    private final AppCompatActivity activity;
    /**
     * Private preferences file holding the "done" flag and the "checked_at" timestamp used by
     * start.
     */
    private final SharedPreferences prefs;

    private final ActivityResultLauncher<String> notifications;
    private final ActivityResultLauncher<Intent> battery;

    BackgroundSetup(AppCompatActivity activity) {
        this.activity = activity;
        prefs = activity.getSharedPreferences("background_setup", Context.MODE_PRIVATE);

        // Both callbacks ignore the outcome, so a refusal still moves the chain on to the next
        // step.
        notifications = activity.registerForActivityResult(
                new ActivityResultContracts.RequestPermission(), granted -> askBattery());
        battery = activity.registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(), result -> askRuStore());
    }

    void start() {
        boolean done = prefs.getBoolean("done", false);
        long now = System.currentTimeMillis();

        // Уже пройдено — перепроверяем не чаще раза в три дня.
        if (done && now - prefs.getLong("checked_at", 0) < RECHECK_EVERY) return;
        // The time is stored before any prompt appears, so a dismissed prompt still counts as a
        // check. For example, with done set, a check two days ago returns early, while one four
        // days ago reaches this line.
        prefs.edit().putLong("checked_at", now).apply();

        // On a rerun the intro dialog is skipped, and each step passes itself by when its grant is
        // already in place.
        if (done) {
            askNotifications();
            return;
        }

        // Если всё уже разрешено — диалог не нужен.
        if (!notificationsMissing() && !batteryMissing()) {
            // Marks setup finished without asking, so later starts take the three-day path.
            prefs.edit().putBoolean("done", true).apply();
            askRuStore();
            return;
        }

        new AlertDialog.Builder(activity)
                .setTitle(R.string.setup_title)
                .setMessage(R.string.setup_text)
                .setPositiveButton(R.string.setup_go, (d, w) -> {
                    // "done" is set only on the positive button; "later" leaves it false, so the
                    // first check never returns early and the dialog shows again on the next
                    // start.
                    prefs.edit().putBoolean("done", true).apply();
                    askNotifications();
                })
                .setNegativeButton(R.string.update_later, null)
                .show();
    }

    private boolean notificationsMissing() {
        // Below API 33 the permission does not exist, so it is never reported missing there.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED;
    }

    private boolean batteryMissing() {
        PowerManager pm = activity.getSystemService(PowerManager.class);
        // A null PowerManager counts as not missing, so the chain skips the settings screen.
        return pm != null && !pm.isIgnoringBatteryOptimizations(activity.getPackageName());
    }

    private void askNotifications() {
        if (notificationsMissing()) {
            notifications.launch(Manifest.permission.POST_NOTIFICATIONS);
        } else {
            askBattery();
        }
    }

    private void askBattery() {
        // A finishing activity skips the settings screen but still continues to the RuStore check.
        if (!batteryMissing() || activity.isFinishing()) {
            askRuStore();
            return;
        }
        try {
            battery.launch(new Intent(
                    Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                    Uri.parse("package:" + activity.getPackageName())));
        } catch (ActivityNotFoundException ignored) {
            // Экрана настроек нет — сразу переходим к проверке RuStore.
            askRuStore();
        }
    }

    private void askRuStore() {
        RuStorePushClient.INSTANCE.checkPushAvailability(activity)
            .addOnSuccessListener(result -> {
                // Only an Unavailable result leads to a dialog, and none is shown for a finishing
                // activity.
                if (!(result instanceof FeatureAvailabilityResult.Unavailable) || activity.isFinishing()) return;

                RuStoreException cause = ((FeatureAvailabilityResult.Unavailable) result).getCause();
                Log.w(TAG, "RuStore: пуши не доходят вовремя: " + cause.getClass().getSimpleName());

                new AlertDialog.Builder(activity)
                        .setTitle(R.string.push_reach_title)
                        .setMessage(R.string.push_reach_text)
                        .setPositiveButton(R.string.push_reach_open,
                                (d, w) -> PushRuStoreExceptionExtKt.resolveForPush(cause, activity))
                        .setNegativeButton(R.string.update_later, null)
                        .show();
            })
            // Ошибка проверки только пишется в лог.
            .addOnFailureListener(e -> Log.w(TAG, "RuStore: доступность пушей не проверить: " + e.getMessage()));
    }
}
