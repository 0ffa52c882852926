package ru.lanrizo.cabinet;

import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.lang.ref.WeakReference;

/** JS-мост, доступный странице как window.MebelcrmAndroid. */
public class PushBridge {

    public static final String NAME = "MebelcrmAndroid";

    private static final String PREFS = "push";
    private static final String KEY_TOKEN = "token";

    /** Токен в памяти; копия лежит в настройках на случай перезапуска процесса. */
    private static volatile String token;

    /** Последний WebView - чтобы передать странице токен, пришедший позже.
     *  Ссылка слабая, чтобы не удерживать WebView. */
    private static WeakReference<WebView> live = new WeakReference<>(null);

    private final Context context;

    public PushBridge(Context context, WebView view) {
        this.context = context;
        // Each new bridge replaces the target of replay, so the newest WebView wins.
        live = new WeakReference<>(view);
    }

    /** Текущий push-токен или null. */
    @JavascriptInterface
    public String getPushToken() {
        return current(context);
    }

    @JavascriptInterface
    public String getAppVersion() {
        // The same version as the user-agent suffix set in MainActivity.
        return BuildConfig.VERSION_NAME;
    }

    /** Страница сообщает цвет фона у верхнего края; по нему красим иконки
     *  строки состояния. */
    @JavascriptInterface
    public void setTopColor(String color) {
        if (context instanceof MainActivity && color != null) {
            ((MainActivity) context).applyTopColor(color);
        }
    }

    /** То же для нижней, навигационной полосы. */
    @JavascriptInterface
    public void setBottomColor(String color) {
        if (context instanceof MainActivity && color != null) {
            ((MainActivity) context).applyBottomColor(color);
        }
    }

    /** Запомнить токен и передать странице. */
    public static void remember(Context context, String value) {
        // Null or empty tokens are ignored, so a saved token is never cleared here.
        if (value == null || value.isEmpty()) return;
        token = value;
        prefs(context).edit().putString(KEY_TOKEN, value).apply();
        replay(live.get());
    }

    /** Передать токен странице. */
    public static void replay(WebView view) {
        if (view == null) return;

        String value = current(view.getContext());
        if (value == null) return;

        /* Экранируем обратную косую черту и кавычку для JS-строки. */
        String escaped = value.replace("\\", "\\\\").replace("'", "\\'");
        // evaluateJavascript must run on the WebView's thread, and remember may be called from a
        // service thread.
        view.post(() -> view.evaluateJavascript(
                "window.mebelcrmPushToken && window.mebelcrmPushToken('" + escaped + "')", null));
    }

    private static String current(Context context) {
        // After a process restart the token is read back from preferences once.
        if (token == null && context != null) {
            token = prefs(context).getString(KEY_TOKEN, null);
        }
        return token;
    }

    private static SharedPreferences prefs(Context context) {
        // Application context, so preferences never hold an Activity.
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
