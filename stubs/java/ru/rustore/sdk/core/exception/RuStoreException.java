// Stand-in for the RuStore SDK, which no registry here serves: only what the app calls.
package ru.rustore.sdk.core.exception;

/** Ошибка SDK RuStore; сообщение называет причину. */
public class RuStoreException extends RuntimeException {

    public RuStoreException(String message) {
        super(message);
    }
}
