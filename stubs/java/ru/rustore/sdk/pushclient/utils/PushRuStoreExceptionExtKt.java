// Stand-in for the RuStore push SDK, which no registry here serves: only what the app calls.
package ru.rustore.sdk.pushclient.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import ru.rustore.sdk.core.exception.RuStoreException;

public final class PushRuStoreExceptionExtKt {

    private PushRuStoreExceptionExtKt() {
    }

    /** Открывает RuStore, чтобы пользователь устранил причину: установил, обновил или вошёл. */
    public static void resolveForPush(RuStoreException cause, Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=ru.vk.store"))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // Открыть нечем; причина остаётся.
        }
    }
}
