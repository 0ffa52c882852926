package ru.lanrizo.cabinet;

import android.app.Application;

public class Cabinet extends Application {

    @Override
    public void onCreate() {
        // Runs on every process start, before any activity is created.
        super.onCreate();
        // Планирует фоновую проверку обновлений.
        UpdateCheckWorker.schedule(this);
    }
}
