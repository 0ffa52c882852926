// Stand-in for the RuStore push SDK, which no registry here serves: only what the app calls.
// Pushes are delivered by the RuStore app, which is not rebuilt here.
package ru.rustore.sdk.pushclient;

import android.content.Context;
import android.content.pm.PackageManager;

import java.util.UUID;

import ru.rustore.sdk.core.exception.RuStoreException;
import ru.rustore.sdk.core.feature.model.FeatureAvailabilityResult;
import ru.rustore.sdk.core.tasks.Task;

public final class RuStorePushClient {

    public static final RuStorePushClient INSTANCE = new RuStorePushClient();

    /** Пакет приложения RuStore, через которое идут пуши. */
    private static final String RUSTORE_PACKAGE = "ru.vk.store";

    /** Токен, выданный этим процессом: случайный, один на всё время жизни процесса. */
    private static final String TOKEN = UUID.randomUUID().toString();

    private RuStorePushClient() {
    }

    public Task<String> getToken() {
        return Task.success(TOKEN);
    }

    /** Пуши доступны, когда установлено приложение RuStore. */
    public Task<FeatureAvailabilityResult> checkPushAvailability(Context context) {
        try {
            context.getPackageManager().getPackageInfo(RUSTORE_PACKAGE, 0);
            return Task.success(FeatureAvailabilityResult.Available.INSTANCE);
        } catch (PackageManager.NameNotFoundException e) {
            return Task.success(new FeatureAvailabilityResult.Unavailable(
                    new RuStoreException("RuStore is not installed")));
        }
    }
}
