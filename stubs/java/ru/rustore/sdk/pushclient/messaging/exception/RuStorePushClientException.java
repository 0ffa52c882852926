// Stand-in for the RuStore push SDK, which no registry here serves: only what the app calls.
package ru.rustore.sdk.pushclient.messaging.exception;

import ru.rustore.sdk.core.exception.RuStoreException;

public class RuStorePushClientException extends RuStoreException {

    public RuStorePushClientException(String message) {
        super(message);
    }
}
