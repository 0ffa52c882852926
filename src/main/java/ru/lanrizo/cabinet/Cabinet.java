package ru.lanrizo.cabinet;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.work.Configuration;

/** WorkManager starts on demand with this configuration, as no library manifest is merged. */
public class Cabinet extends Application implements Configuration.Provider {

    @Override
    public void onCreate() {
        // Runs on every process start, before any activity is created.
        super.onCreate();
        // Планирует фоновую проверку обновлений.
        UpdateCheckWorker.schedule(this);
    }

    @NonNull
    @Override
    public Configuration getWorkManagerConfiguration() {
        return new Configuration.Builder().build();
    }
}
