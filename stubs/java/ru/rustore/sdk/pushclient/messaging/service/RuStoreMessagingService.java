// Stand-in for the RuStore push SDK, which no registry here serves: only what the app calls.
// The RuStore app, which would deliver tokens and messages to this service, is not rebuilt here.
package ru.rustore.sdk.pushclient.messaging.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.List;

import ru.rustore.sdk.pushclient.messaging.exception.RuStorePushClientException;
import ru.rustore.sdk.pushclient.messaging.model.RemoteMessage;

/** Сервис, которому RuStore передаёт токены и сообщения; методы по умолчанию ничего не делают. */
public abstract class RuStoreMessagingService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onNewToken(String token) {
    }

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onDeletedMessages() {
    }

    public void onError(List<? extends RuStorePushClientException> errors) {
    }
}
