// Stand-in for the RuStore SDK, which no registry here serves: only what the app calls.
package ru.rustore.sdk.core.tasks;

import android.os.Handler;
import android.os.Looper;

/** Уже завершённая задача: слушатели вызываются на главном потоке, как в SDK. */
public final class Task<T> {

    public interface OnSuccessListener<T> {
        void onSuccess(T result);
    }

    public interface OnFailureListener {
        void onFailure(Throwable throwable);
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private final T result;
    private final Throwable error;

    private Task(T result, Throwable error) {
        this.result = result;
        this.error = error;
    }

    public static <T> Task<T> success(T result) {
        return new Task<>(result, null);
    }

    public static <T> Task<T> failure(Throwable error) {
        return new Task<>(null, error);
    }

    public Task<T> addOnSuccessListener(OnSuccessListener<T> listener) {
        if (error == null) main.post(() -> listener.onSuccess(result));
        return this;
    }

    public Task<T> addOnFailureListener(OnFailureListener listener) {
        if (error != null) main.post(() -> listener.onFailure(error));
        return this;
    }
}
