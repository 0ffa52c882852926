// Stand-in for the RuStore SDK, which no registry here serves: only what the app calls.
package ru.rustore.sdk.core.tasks;

import android.os.Handler;
import android.os.Looper;

/** Уже успешно завершённая задача: слушатели вызываются на главном потоке, как в SDK. */
public final class Task<T> {

    public interface OnSuccessListener<T> {
        void onSuccess(T result);
    }

    public interface OnFailureListener {
        void onFailure(Throwable throwable);
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private final T result;

    private Task(T result) {
        this.result = result;
    }

    public static <T> Task<T> success(T result) {
        return new Task<>(result);
    }

    public Task<T> addOnSuccessListener(OnSuccessListener<T> listener) {
        main.post(() -> listener.onSuccess(result));
        return this;
    }

    /** The stand-in's tasks always succeed, so a failure listener is never called. */
    public Task<T> addOnFailureListener(OnFailureListener listener) {
        return this;
    }
}
