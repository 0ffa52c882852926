/*
 * Launches MainActivity under Robolectric with an intent assembled from system properties, then
 * prints what the launch produced: the URL the WebView last loaded, the title and message of each
 * shown dialog, every activity the app started, and the latest toast. The Updater fields are set
 * before the activity is built, so any update check made during startup goes to the chosen server
 * and runs on this thread.
 */
package ru.lanrizo.cabinet;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app the way Android does, with Robolectric as the host, and prints what it did:
 * mvn -B test -Dtest=Start [-Dstart.data=URI] [-Dstart.url=URL] [-Dstart.check_update=true]
 * [-Dstart.server=http://127.0.0.1:8000]
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() {
        // Without start.server the check goes to BuildConfig.CABINET_URL.
        Updater.server = System.getProperty("start.server", BuildConfig.CABINET_URL);
        // Each task handed to the updater runs at once on the calling thread, so its dialogs exist
        // before the output below is printed.
        Updater.background = Runnable::run;

        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(Intent.ACTION_MAIN).setClass(app, MainActivity.class);
        String data = System.getProperty("start.data", "");
        // A non-empty start.data turns the launch into ACTION_VIEW with that URI, as when a link
        // opens the app.
        if (!data.isEmpty()) intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse(data));
        String url = System.getProperty("start.url", "");
        if (!url.isEmpty()) intent.putExtra("url", url);
        // Boolean.getBoolean is true only when the property equals "true", ignoring case;
        // otherwise no extra is added.
        if (Boolean.getBoolean("start.check_update")) intent.putExtra("check_update", true);

        // setup() carries the activity through creation up to resumed and visible, so startup work
        // has run by the next line.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();

        System.out.println("loaded: " + shadowOf(activity.<android.webkit.WebView>findViewById(R.id.web))
                .getLastLoadedUrl());
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // The title is found by the AppCompat alert title id and the message by the platform
            // message id.
            TextView title = dialog.findViewById(androidx.appcompat.R.id.alertTitle);
            TextView message = dialog.findViewById(android.R.id.message);
            System.out.println("dialog: " + title.getText() + " / " + message.getText());
        }
        // Each call removes and returns the next recorded intent in start order, and null ends the
        // loop once the queue is empty.
        for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; ) {
            System.out.println("started: " + started);
        }
        // Only the most recent toast is printed; earlier ones are not listed.
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
    }
}
