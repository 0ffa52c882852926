/*
 * Receives RuStore push callbacks in a service. Each new token goes to PushBridge.remember,
 * message and deletion callbacks do nothing, and each reported error becomes one warning log line.
 */
package ru.lanrizo.cabinet;

import android.util.Log;

import java.util.List;

import ru.rustore.sdk.pushclient.messaging.exception.RuStorePushClientException;
import ru.rustore.sdk.pushclient.messaging.model.RemoteMessage;
import ru.rustore.sdk.pushclient.messaging.service.RuStoreMessagingService;

/**
 * Сервис RuStore push-уведомлений: сохраняет новый токен и пишет ошибки в лог.
 */
public class PushService extends RuStoreMessagingService {

    private static final String TAG = "MebelCRM";

    @Override
    public void onNewToken(String token) {
        Log.i(TAG, "RuStore: новый токен пушей");
        // The page gets the token at once only if a WebView is still referenced; otherwise it
        // waits in preferences for the next page load.
        PushBridge.remember(getApplicationContext(), token);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
    }

    @Override
    public void onDeletedMessages() {
    }

    @Override
    public void onError(List<? extends RuStorePushClientException> errors) {
        for (RuStorePushClientException error : errors) {
            Log.w(TAG, "RuStore: " + error.getClass().getSimpleName()
                    + ": " + error.getMessage());
        }
    }
}
