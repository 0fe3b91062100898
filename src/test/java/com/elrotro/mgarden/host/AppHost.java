/*
 * Runs one app session for a test. The constructor starts StandInServer and routes the JVM's HTTP
 * proxy to it, registered and signedIn prepare an account through that server, and start()
 * launches the activities and the game. Every interaction then goes through frame(): one GL frame,
 * FRAME_MS of main Looper time, then noteChanges logging stage switches, started activities,
 * dialogs and toasts. play and playUntil repeat frames against the wall clock, tap and find search
 * the current stage's actors through describe, and screen() prints them for assertion messages.
 * start() must run before anything that reads stage().
 */
package com.elrotro.mgarden.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.glutils.FileTextureData;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.EventListener;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.utils.ActorGestureListener;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.elrotro.mgarden.AndroidLauncher;
import com.elrotro.mgarden.Launcher;
import com.elrotro.mgarden.game.MainGame;
import com.elrotro.mgarden.utils.widgets.AnimationActor;
import com.elrotro.mgarden.utils.widgets.BaseStage;
import com.elrotro.mgarden.utils.widgets.SpineActor;
import com.elrotro.stubs.server.StandInServer;


import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/**
 * The Android host for the app under Robolectric: starts the server stand-in and points the JVM's HTTP
 * proxy at it, starts the app's Launcher, follows it to AndroidLauncher, plays the GL thread frame by
 * frame, and reads back what the app shows.
 */
public class AppHost {
    /** A 640×360 landscape window, as the manifest asks (Robolectric's default window is portrait). */
    public static final String LANDSCAPE = "w640dp-h360dp-land";
    /** Milliseconds of main-Looper time each frame (media players and posted work run on it). */
    static final long FRAME_MS = 16;

    public final StandInServer server;
    public ActivityController<AndroidLauncher> controller;
    public AndroidLauncher launcher;
    private final List<String> log = new ArrayList<>();
    private BaseStage lastStage;

    public AppHost() {
        try {
            // start is given 0 and the port is read back with getPort() below rather than fixed;
            // an IOException fails the test before anything else runs.
            server = StandInServer.start(0);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        // Requests that use the JVM's default proxy settings, such as OkHttpClient's in post(),
        // reach the server on localhost whatever host their URL names.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        // The media shadows know no real files: every source is a 3 s clip that prepares at once.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(3000, 0));
    }

    /** Registers a user on the server stand-in (code, register, login, as the app's forms would); returns the login reply. */
    public JSONObject registered(String phone, String password) {
        // The calls must run in this order, because registering needs the verification code the
        // server recorded for the phone in the first call, read back with lastCode.
        post("myt_market/verificationAction_getVerificationCode.do", "phone", phone);
        post("myt_market/userAction_register.do", "user.phone", phone, "user.password", password,
                "user.verificationCode", server.lastCode(phone));
        return post("myt_market/userAction_login.do", "user.phone", phone, "user.password", password);
    }

    /**
     * Registers a user (see registered) and stores the session where the app keeps it, as after an
     * earlier sign-in; call before start(). Returns the server's login reply.
     */
    public JSONObject signedIn(String phone, String password) {
        JSONObject login = registered(phone, password);
        JSONObject info = login.getJSONObject("info");
        // commit() writes synchronously, so the session is in the "user" preferences before
        // start() creates the activities.
        RuntimeEnvironment.getApplication().getSharedPreferences("user", Context.MODE_PRIVATE).edit()
                .putString("uid", info.getString("uid")).putString("token", info.getString("token"))
                .putString("phone", phone).commit();
        return login;
    }

    /** A form POST to the server stand-in, as the app's NetClient sends it; returns the reply. */
    public static JSONObject post(String node, String... keyValues) {
        FormBody.Builder form = new FormBody.Builder();
        // keyValues are read in pairs, key then value; an odd count throws
        // ArrayIndexOutOfBoundsException on the last key.
        for (int i = 0; i < keyValues.length; i += 2) form.add(keyValues[i], keyValues[i + 1]);
        // try-with-resources closes the response once its body is parsed; an IOException becomes
        // IllegalStateException, so callers need not declare it.
        try (Response r = new OkHttpClient().newCall(new Request.Builder()
                .url("http://www.kidgarden.example/" + node).post(form.build()).build()).execute()) {
            return JSON.parseObject(r.body().string());
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Starts Launcher as the system would, then the activity it starts, and creates the game. */
    public AppHost start() {
        // setup() takes the Launcher through create, start and resume; the intent it starts is
        // read from its shadow and used to build AndroidLauncher, so the second activity gets
        // exactly what the first one sent.
        Activity first = Robolectric.buildActivity(Launcher.class).setup().get();
        Intent next = shadowOf(first).getNextStartedActivity();
        record("activity " + first.getClass().getSimpleName() + " -> " + (next == null ? null : next.getComponent().getShortClassName()));
        controller = Robolectric.buildActivity(AndroidLauncher.class, next).setup();
        launcher = controller.get();
        // AppStatics loads AppServices before any Gdx exists, so its Gdx.net field is set here, as the
        // app's first use of the class would set it on a device.
        com.elrotro.mgarden.utils.classcache.AppServices.net = com.badlogic.gdx.Gdx.net;
        // The surface is reported only after the activity is set up, so the game is created at the
        // view's size; the frame after it renders the first screen.
        GdxRobolectric.surfaceReady(launcher);
        frame();
        return this;
    }

    public MainGame game() {
        return MainGame.getInstance();
    }

    public BaseStage stage() {
        return game().getScreen();
    }

    /** One frame on the GL thread, then FRAME_MS of main-Looper time. */
    public void frame() {
        GdxRobolectric.frame(launcher);
        // Advancing the Looper 16 ms per frame keeps main-thread time in step with frames, so
        // posted work and media players move on as frames pass.
        ShadowLooper.idleMainLooper(FRAME_MS, java.util.concurrent.TimeUnit.MILLISECONDS);
        noteChanges();
    }

    public void frames(int n) {
        for (int i = 0; i < n; i++) frame();
    }

    /** Plays frames (and real time, for the network and the game's timers) for the given seconds. */
    public void play(float seconds) {
        // Time is wall-clock time: play(0.6f) stops after about 600 ms whatever the frame count,
        // and with a 16 ms sleep per loop at most about 37 frames run.
        long end = System.currentTimeMillis() + (long) (seconds * 1000);
        while (System.currentTimeMillis() < end) {
            frame();
            sleep(FRAME_MS);
        }
    }

    /** Plays until the condition holds; false after the time-out. */
    public boolean playUntil(BooleanSupplier condition, float seconds) {
        long end = System.currentTimeMillis() + (long) (seconds * 1000);
        while (System.currentTimeMillis() < end) {
            // The condition is checked before each frame and once more after the time-out, so a
            // condition met by the last frame still counts. One that is already true returns
            // without playing a frame.
            if (condition.getAsBoolean()) return true;
            frame();
            sleep(FRAME_MS);
        }
        return condition.getAsBoolean();
    }

    /** Plays until a stage of the class is shown and takes touches. */
    public boolean playUntilStage(Class<?> stageClass, float seconds) {
        return playUntil(() -> stageClass.isInstance(stage()) && shown(), seconds);
    }

    /** As playUntilStage; a grade choice on the way (a first MA or LO visit) is confirmed, however late it comes. */
    public boolean playUntilStagePastGrade(Class<?> stageClass, float seconds) {
        // The first wait ends on the grade prompt or the target stage, whichever shows first; if
        // the prompt shows it is tapped, and the second wait gets the full time again, so the
        // total can reach twice seconds.
        playUntil(() -> find("#determine") != null || stageClass.isInstance(stage()) && shown(), seconds);
        if (find("#determine") != null) tap("#determine");
        return playUntilStage(stageClass, seconds);
    }

    /** Whether the current stage is fully shown and takes touches (a switch has ended). */
    public boolean shown() {
        // While a stage is switching, its root alpha is below 1 or its touches are disabled, so a
        // tap sent then would be lost.
        return stage() != null && stage().getRoot().getColor().a >= 1f && stage().getRoot().getTouchable() == Touchable.enabled;
    }

    /** A finger tap at the actor's centre, through the GLSurfaceView as a user's tap would come. */
    public void tap(Actor actor) {
        // Example: a 100×40 actor gives the local point (50, 20). It is converted to stage
        // coordinates, then to the screen pixels the touch event needs.
        Vector2 p = actor.localToStageCoordinates(new Vector2(actor.getWidth() / 2, actor.getHeight() / 2));
        stage().stageToScreenCoordinates(p);
        record("tap " + describe(actor));
        // GdxRobolectric.tap only queues the touch; the frame() after it delivers it to the stage.
        GdxRobolectric.tap(launcher, p.x, p.y);
        frame();
    }

    /** Taps the first visible touchable actor whose description contains the text. */
    public Actor tap(String what) {
        Actor actor = find(what);
        if (actor == null) throw new AssertionError("nothing on " + stageName() + " shows '" + what + "':\n" + screen());
        tap(actor);
        return actor;
    }

    /** The top-most visible actor on the current stage whose description contains the text; buttons first. */
    public Actor find(String what) {
        List<Actor> found = new ArrayList<>();
        // collect lists visible actors depth first, parents before children, so later entries are
        // drawn over earlier ones, and walking from the end finds the top-most match. Pass 0
        // accepts only buttons and pass 1 any actor, so a button wins over a plain image with a
        // matching description.
        collect(stage().getRoot(), found);
        for (int pass = 0; pass < 2; pass++) {
            for (int i = found.size() - 1; i >= 0; i--) {
                Actor a = found.get(i);
                if ((pass == 1 || isButton(a)) && describe(a).contains(what)) return a;
            }
        }
        return null;
    }

    /** The sum the parent gate on screen asks for ("a+b="), or null when none shows. */
    public Integer gateSum() {
        // Matches a label described as "a+b=" with single digits; e.g. "3+4=" gives 7. A two-digit
        // operand does not match, and the result is null.
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("\"(\\d)\\+(\\d)=\"").matcher(screen());
        return m.find() ? Integer.parseInt(m.group(1)) + Integer.parseInt(m.group(2)) : null;
    }

    /** Waits for the parent gate and taps the right answer. */
    public void passGate(float seconds) {
        // The gate is recognised by its digit-9 button; the sum is read only after it shows.
        if (!playUntil(() -> find("button_number9_normal") != null, seconds)) throw new AssertionError("no parent gate:\n" + screen());
        Integer sum = gateSum();
        if (sum == null) throw new AssertionError("no sum on the gate:\n" + screen());
        tap("button_number" + sum + "_normal");
    }

    /** Types text into the stage's focused field, one key at a time. */
    public void type(String text) {
        // Key events go to the stage on the GL thread, where libGDX handles input, and the frame
        // after lets the field redraw.
        GdxRobolectric.onGlThread(() -> {
            for (char c : text.toCharArray()) stage().keyTyped(c);
        });
        frame();
    }

    public void back() {
        record("back");
        // handleBack runs on the GL thread like every other stage call; the frame after lets the
        // resulting screen switch begin.
        GdxRobolectric.onGlThread(() -> stage().handleBack());
        frame();
    }

    public String stageName() {
        return stage() == null ? "(none)" : stage().getClass().getSimpleName();
    }

    /** The current stage's visible texts and buttons, one per line. */
    public String screen() {
        StringBuilder sb = new StringBuilder("stage " + stageName() + "\n");
        if (stage() == null) return sb.toString();
        List<Actor> found = new ArrayList<>();
        collect(stage().getRoot(), found);
        for (Actor actor : found) {
            String d = describe(actor);
            if (!d.isEmpty()) sb.append("  ").append(d).append('\n');
        }
        return sb.toString();
    }

    /** Android-side events seen so far (activities started, dialogs, toasts) and stage changes. */
    public List<String> log() {
        return log;
    }

    /** The last activity of the class the app started, or null. */
    public Intent startedLast(Class<?> activity) {
        // Searches newest first, so of several launches of one activity the latest is returned;
        // intents without a component, such as implicit ones, are skipped.
        for (int i = startedActivities.size() - 1; i >= 0; i--) {
            Intent intent = startedActivities.get(i);
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(activity.getName())) return intent;
        }
        return null;
    }

    /** The activity the app started last, if any; it is consumed. */
    public Intent nextStartedActivity() {
        // Robolectric hands out each started intent only once, and noteChanges drains them every
        // frame, so a test should read startedActivities instead of this.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    static boolean visible(Actor actor) {
        // An actor counts as visible only if it and every one of its ancestors are visible.
        for (Actor a = actor; a != null; a = a.getParent()) if (!a.isVisible()) return false;
        return true;
    }

    private static void collect(Actor actor, List<Actor> out) {
        // A hidden actor's whole subtree is skipped, so nothing under a hidden group can be found,
        // tapped or shown in screen().
        if (!actor.isVisible()) return;
        out.add(actor);
        if (actor instanceof Group) for (Actor child : ((Group) actor).getChildren()) collect(child, out);
    }

    static boolean isButton(Actor actor) {
        // Listeners count only while touches are enabled; a disabled or childrenOnly actor is
        // never treated as a button, even with a ClickListener.
        if (actor.getTouchable() != Touchable.enabled) return false;
        for (EventListener l : actor.getListeners()) {
            if (l instanceof ClickListener || l instanceof ActorGestureListener || l instanceof InputListener) return true;
        }
        return false;
    }

    /** A short description: texts as "text", buttons as [button ...], with the asset they show. */
    public static String describe(Actor actor) {
        String what = null;
        if (actor instanceof Label) what = "\"" + ((Label) actor).getText() + "\"";
        else if (actor instanceof TextField) {
            TextField f = (TextField) actor;
            what = "field \"" + f.getText() + "\" (" + f.getMessageText() + ")";
        } else if (actor instanceof Image) what = drawable(((Image) actor).getDrawable());
        else if (actor instanceof Button) what = drawable(((Button) actor).getStyle().up);
        else if (actor instanceof AnimationActor) what = "anim " + ((AnimationActor) actor).getSpine().getSkeleton().getData().getName();
        else if (actor instanceof SpineActor) what = "anim " + ((SpineActor) actor).getSkeleton().getData().getName();
        // The name comes last. For example, a touchable image of atlas region "x" named "LI" reads
        // "[button image x #LI]", which is how tests find actors by "#name".
        if (actor.getName() != null) what = (what == null ? "" : what + " ") + "#" + actor.getName();
        // A button with nothing else to show is described by its class name, so it still appears
        // in screen(); a non-button with nothing to show gives the empty string, which screen()
        // leaves out.
        if (isButton(actor)) return "[button " + (what == null ? actor.getClass().getSimpleName() : what) + "]";
        return what == null ? "" : what;
    }

    static String drawable(Drawable d) {
        TextureRegion region = null;
        if (d instanceof TextureRegionDrawable) region = ((TextureRegionDrawable) d).getRegion();
        else if (d instanceof NinePatchDrawable) return "image " + texture(((NinePatchDrawable) d).getPatch().getTexture());
        // Atlas regions are described by their region name, other regions by the file their
        // texture was loaded from.
        if (region instanceof TextureAtlas.AtlasRegion) return "image " + ((TextureAtlas.AtlasRegion) region).name;
        return region == null ? null : "image " + texture(region.getTexture());
    }

    static String texture(Texture t) {
        if (t != null && t.getTextureData() instanceof FileTextureData) {
            return ((FileTextureData) t.getTextureData()).getFileHandle().path();
        }
        // Textures not loaded from a file, such as those built from pixmaps, have no path to show.
        return "(drawn)";
    }

    private void noteChanges() {
        // Stages are compared by identity, so a new stage of the same class is still logged.
        if (stage() != lastStage) {
            lastStage = stage();
            record("shows " + screen().trim());
        }
        Intent started;
        // Drains every intent started since the last frame into startedActivities, in order; once
        // taken, Robolectric no longer returns them.
        while ((started = nextStartedActivity()) != null) {
            startedActivities.add(started);
            record("activity started " + (started.getComponent() == null ? "" : started.getComponent().getClassName()) + " action=" + started.getAction() + " data=" + started.getDataString() + " extras=" + (started.getExtras() == null ? "{}" : started.getExtras()));
        }
        // Only the latest dialog is checked, and each dialog object is logged once, on the first
        // frame it is showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing() && !dialogs.contains(dialog)) {
            dialogs.add(dialog);
            record("dialog " + texts(dialog.getWindow().getDecorView()));
        }
        // Toasts are compared by identity with the last one logged; a custom view is read for its
        // texts, otherwise the plain toast text is used.
        if (ShadowToast.getLatestToast() != null && ShadowToast.getLatestToast() != lastToast) {
            lastToast = ShadowToast.getLatestToast();
            View v = lastToast.getView();
            record("toast " + (v != null ? texts(v) : ShadowToast.getTextOfLatestToast()));
        }
    }

    private final List<Dialog> dialogs = new ArrayList<>();
    /** Every activity the app started, in order (read them here: they are taken from Robolectric as they come). */
    public final List<Intent> startedActivities = new ArrayList<>();
    private android.widget.Toast lastToast;

    /** The first view of the type in the tree under root (depth first), or null. */
    public static <T extends View> T viewOf(View root, Class<T> type) {
        // Pre-order depth first: root first, then each child's subtree in child order.
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
            T found = viewOf(((ViewGroup) root).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    static String texts(View v) {
        StringBuilder sb = new StringBuilder();
        // Empty TextViews are skipped; each non-empty text is quoted and followed by a space, in
        // tree order.
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) sb.append('"').append(((TextView) v).getText()).append("\" ");
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(texts(((ViewGroup) v).getChildAt(i)));
        return sb.toString();
    }

    void record(String line) {
        log.add(line);
        // Setting the system property app.echo to true also prints each line as it is recorded.
        if (Boolean.getBoolean("app.echo")) System.out.println(line);
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // The interrupt flag is restored so a caller's loop can still see it.
            Thread.currentThread().interrupt();
        }
    }

    public void stop() {
        server.stop();
    }
}
