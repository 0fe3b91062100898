/*
 * Drives the app's web pages from the test side, since a Robolectric WebView runs no page.
 * tapForActivity and callForActivity fire a game action, then play GL frames and the main Looper
 * until AppHost reports a started Intent. open builds the real activity from that Intent. follow,
 * js and lastScript then act through the shadow of the activity's R.id.can_content_view WebView:
 * its WebViewClient and its "nativeAndroid" bridge. toast and dialog read back what the app
 * showed. The class keeps no state of its own; everything lives in the Robolectric shadows and
 * AppHost.
 */
package com.elrotro.mgarden.web;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.elrotro.appstore.lo.R;
import com.elrotro.mgarden.host.AppHost;
import com.elrotro.mgarden.host.GdxRobolectric;

import java.lang.reflect.Method;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * The page's side of the H5 host under Robolectric (a WebView runs no page there): what a page would call
 * (its JS bridge, the WebViewClient's URL handling), and the activity the game starts.
 */
final class Pages {
    private Pages() {}

    /** Taps a game button as AppHost.tap does and returns the activity the app starts (AppHost's log would consume it). */
    static Intent tapForActivity(AppHost host, String what) {
        Actor actor = host.find(what);
        if (actor == null) throw new AssertionError("no '" + what + "' on\n" + host.screen());
        // Takes the actor's centre in its own coordinates and moves it to stage coordinates, then
        // (next line) to screen pixels, which GdxRobolectric.tap expects. stageToScreenCoordinates
        // writes into p itself, so p holds screen coordinates afterwards.
        Vector2 p = actor.localToStageCoordinates(new Vector2(actor.getWidth() / 2, actor.getHeight() / 2));
        host.stage().stageToScreenCoordinates(p);
        GdxRobolectric.tap(host.launcher, p.x, p.y);
        return nextActivity(host);
    }

    /** Runs a game call on the GL thread (as the game makes it) and returns the activity it starts. */
    static Intent callForActivity(AppHost host, Runnable gameCall) {
        GdxRobolectric.onGlThread(gameCall);
        return nextActivity(host);
    }

    private static Intent nextActivity(AppHost host) {
        // At most 60 rounds of one game frame plus 16 ms of main-Looper time, about one second at
        // 60 fps. The first started Intent is returned. If none appears, the assertion error
        // carries a dump of the screen.
        for (int i = 0; i < 60; i++) {
            GdxRobolectric.frame(host.launcher);
            // Lets work queued on the main Looper during the frame run before the started activity
            // is checked.
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
            Intent started = host.nextStartedActivity();
            if (started != null) return started;
        }
        throw new AssertionError("no activity started; on screen:\n" + host.screen());
    }

    /** Without a game: runs the main Looper (and real time, for the network) until the condition holds. */
    static boolean waitFor(java.util.function.BooleanSupplier condition, float seconds) {
        // Converts seconds to a wall-clock deadline, e.g. 2.5f gives now + 2500 ms. The condition
        // is tested before any idling, so one that already holds returns true at once. Real time
        // passes between polls because network replies come from real threads.
        long end = System.currentTimeMillis() + (long) (seconds * 1000);
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(16);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and keeps polling until the condition holds or the
                // deadline passes.
                Thread.currentThread().interrupt();
            }
        }
        return true;
    }

    static <T extends Activity> T open(Class<T> cls, Intent intent) {
        // setup() takes the activity through create, start, postCreate, resume and visible, so its
        // WebView is already configured when the helpers below read it.
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    static WebView webView(Activity page) {
        return (WebView) page.findViewById(R.id.can_content_view);
    }

    static WebViewClient client(Activity page) {
        return shadowOf(webView(page)).getWebViewClient();
    }

    /** A link the page follows: the WebViewClient's answer (true = the app handled it). */
    static boolean follow(Activity page, String url) {
        return client(page).shouldOverrideUrlLoading(webView(page), url);
    }

    /** Calls nativeAndroid.&lt;method&gt;(args) as the page's script would (only @JavascriptInterface methods). */
    static Object js(Activity page, String method, Object... args) {
        // The object the activity registered with addJavascriptInterface under the name
        // "nativeAndroid". If the activity registered none, getClass() below throws.
        Object bridge = shadowOf(webView(page)).getJavascriptInterface("nativeAndroid");
        for (Method m : bridge.getClass().getMethods()) {
            // Matches on name and argument count only, and the first match among getMethods()
            // wins. The arguments must already have the parameter types, e.g. a Boolean true for a
            // boolean parameter. Otherwise invoke throws IllegalArgumentException, which is not
            // caught here.
            if (m.getName().equals(method) && m.getParameterCount() == args.length && m.isAnnotationPresent(JavascriptInterface.class)) {
                try {
                    // Needed when the bridge's class itself is not public: its public methods
                    // still refuse a reflective call from this package without it.
                    m.setAccessible(true);
                    return m.invoke(bridge, args);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new AssertionError("nativeAndroid has no " + method);
    }

    static String lastScript(Activity page) {
        // The latest script the app ran through the WebView's shadow, e.g. "paySucceed()". It is
        // null if the app has run none.
        return shadowOf(webView(page)).getLastEvaluatedJavascript();
    }

    /** The text of the latest toast (ToastUtils shows its own view). */
    static String toast() {
        android.widget.Toast t = ShadowToast.getLatestToast();
        if (t == null) return null;
        // The app's own toast view keeps its text in a TextView with id R.id.content. A plain
        // toast has no such view, so its text comes from ShadowToast instead.
        TextView text = t.getView() == null ? null : (TextView) t.getView().findViewById(R.id.content);
        return text != null ? text.getText().toString() : ShadowToast.getTextOfLatestToast();
    }

    static Dialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Only the latest dialog counts, and only while it is showing. A dismissed dialog gives
        // null, so a poll such as dialog() instanceof ConfirmDialog waits for a new one to open.
        return d != null && d.isShowing() ? d : null;
    }
}
