/*
 * Drives the app's libGDX AndroidGraphics by hand under Robolectric, on one daemon executor thread
 * that serves as the render thread. surfaceReady and frame submit renderer callbacks through
 * onGlThread, which keeps idling the main Looper while it waits, because GL-side code may wait on
 * main-thread work. tap feeds touch events to the view for the next frame to deliver. withGlThread
 * covers the reverse case, a main-thread call blocked on the render thread, by answering it from a
 * short-lived helper thread.
 */
package com.elrotro.mgarden.host;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import com.badlogic.gdx.backends.android.AndroidApplication;
import com.badlogic.gdx.backends.android.AndroidGraphics;
import java.lang.reflect.Proxy;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import org.robolectric.shadows.ShadowLooper;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.LockSupport;
import javax.microedition.khronos.opengles.GL10;

/**
 * Plays the part of GLSurfaceView's GL thread. Under Robolectric the GLSurfaceView never gets a surface, so
 * its real GLThread waits forever and never calls the renderer; the host calls the Renderer callbacks of the
 * app's own AndroidGraphics instead, on one host GL thread, while the test (main) thread keeps the main
 * Looper running, as on a device (the app's GL code waits for work it posts to the main thread).
 */
public final class GdxRobolectric {
    private GdxRobolectric() {}

    /** The GL10 passed to the renderer callbacks: AndroidGraphics reads glGetString(GL_VERSION) and calls glViewport. */
    public static final GL10 GL10_STUB = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class},
            (proxy, m, a) -> {
                // hashCode and equals use identity, so the proxy acts as an ordinary object in
                // hash-based collections; other int and boolean methods return 0 and false.
                switch (m.getName()) {
                    // Only GL_VERSION gets a version string; any other name asked for gets an
                    // empty string.
                    case "glGetString": return (Integer) a[0] == GL10.GL_VERSION ? "OpenGL ES 2.0 (no GPU stand-in)" : "";
                    case "hashCode": return System.identityHashCode(proxy);
                    case "equals": return proxy == a[0];
                    case "toString": return "GL10 stand-in";
                    default: return m.getReturnType() == int.class ? (Object) 0 : m.getReturnType() == boolean.class ? (Object) false : null;
                }
            });

    public static AndroidGraphics graphics(AndroidApplication app) { return (AndroidGraphics) app.getGraphics(); }

    /** As GLThread does once a surface of the view's size exists: onSurfaceCreated, then onSurfaceChanged (create() the first time, then resize()). */
    public static void surfaceReady(AndroidApplication app) {
        View v = graphics(app).getView();
        surfaceReady(app, v.getWidth(), v.getHeight());
    }

    public static void surfaceReady(AndroidApplication app, int width, int height) {
        onGlThread(() -> {
            // Created, then changed, in the order a GLThread calls them, and on the executor
            // thread, so later frames run on the same thread as create.
            graphics(app).onSurfaceCreated(GL10_STUB, null);
            graphics(app).onSurfaceChanged(GL10_STUB, width, height);
        });
    }

    /**
     * One GL-thread frame: posted runnables, queued input events, render(); also delivers a pending resume.
     * The game's step is at most MAX_STEP_NS, so a slow or paused test JVM (GC, a busy CI machine) does not
     * play a whole animation or timer within the frame after a tap.
     */
    public static void frame(AndroidApplication app) {
        onGlThread(() -> {
            AndroidGraphics g = graphics(app);
            try {
                // Example: if the last frame was 2 s ago, lastFrameTime becomes now minus 100 ms,
                // so onDrawFrame sees a step of about 0.1 s. A frame under 100 ms ago keeps its
                // own time because of the max.
                LAST_FRAME_TIME.setLong(g, Math.max(LAST_FRAME_TIME.getLong(g), System.nanoTime() - MAX_STEP_NS));
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
            g.onDrawFrame(GL10_STUB);
        });
    }

    static final long MAX_STEP_NS = 100_000_000L;
    /**
     * Looked up once when the class loads; if AndroidGraphics has no such field, the class fails
     * to initialise and every use throws.
     */
    private static final java.lang.reflect.Field LAST_FRAME_TIME = lastFrameTime();

    private static java.lang.reflect.Field lastFrameTime() {
        try {
            java.lang.reflect.Field f = AndroidGraphics.class.getDeclaredField("lastFrameTime");
            f.setAccessible(true);
            return f;
        } catch (NoSuchFieldException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * One thread runs every renderer callback in submission order; as a daemon it does not keep
     * the JVM alive after the tests.
     */
    private static final ExecutorService GL = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "gdx host GL");
        t.setDaemon(true);
        return t;
    });

    /** Runs the call on the host GL thread; the main Looper keeps running until it returns. */
    public static void onGlThread(Runnable call) {
        Future<?> done = GL.submit(call);
        // Idling the main Looper every 0.5 ms lets main-thread work that the GL-side call waits
        // for run. Calling this from the executor thread itself queues behind the running task and
        // never returns.
        while (!done.isDone()) {
            ShadowLooper.idleMainLooper();
            LockSupport.parkNanos(500_000);
        }
        try {
            done.get();
        } catch (ExecutionException e) {
            Throwable cause = e.getCause();
            // The cause is rethrown unwrapped, so an AssertionError or RuntimeException from
            // GL-side code reaches the test as thrown; checked causes are wrapped.
            if (cause instanceof RuntimeException) throw (RuntimeException) cause;
            if (cause instanceof Error) throw (Error) cause;
            throw new RuntimeException(cause);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public static void frames(AndroidApplication app, int n) { for (int i = 0; i < n; i++) frame(app); }

    /** A finger tap on the GLSurfaceView, in view pixels; AndroidInput queues it and the next frame() delivers it. */
    public static void tap(AndroidApplication app, float x, float y) {
        View v = graphics(app).getView();
        long t = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0);
        MotionEvent up = MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0);
        // Down and up are dispatched back to back, with event times 50 ms apart.
        v.dispatchTouchEvent(down);
        v.dispatchTouchEvent(up);
        down.recycle();
        up.recycle();
    }

    /**
     * Runs a main-thread call that waits for the GL thread: AndroidGraphics.destroy() (an Activity finishing in
     * onPause, or the app calling destroy() itself) and pause() (waits for the GL thread in every 1.9.x; 1.9.14
     * also queues the pause onto the idle real GLThread, which then answers it). A stand-in GL thread answers
     * each wait with one onDrawFrame, which is where libGDX calls ApplicationListener.pause()/dispose();
     * it is joined before this returns. Without it such a call blocks the test forever.
     */
    public static void withGlThread(AndroidApplication app, Runnable mainThreadCall) {
        Thread main = Thread.currentThread();
        AtomicBoolean done = new AtomicBoolean();
        // The helper polls the main thread: when it is blocked inside AndroidGraphics.pause or
        // destroy, it renders one frame to release it; otherwise it parks 0.2 ms and looks again.
        Thread gl = new Thread(() -> {
            while (!done.get()) {
                if (waitingForGlThread(main)) graphics(app).onDrawFrame(GL10_STUB);
                else LockSupport.parkNanos(200_000);
            }
        }, "gdx-test GL thread");
        gl.setDaemon(true);
        gl.start();
        try {
            mainThreadCall.run();
        } finally {
            // done stops the helper whether the call returned or threw; the join is capped at 10
            // s, then the real GLThreads get time to settle.
            done.set(true);
            try { gl.join(10_000); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
            awaitIdleRealGlThreads();
        }
    }

    /** libGDX 1.9.14's pause() also queues onDrawFrame on the real (surface-less, idle) GLThread, which may be the one
     *  delivering ApplicationListener.pause(): wait until it is back to waiting, so the test sees the result. */
    private static void awaitIdleRealGlThreads() {
        // One 10 s deadline is shared by all matching threads, not 10 s each.
        long deadline = System.nanoTime() + 10_000_000_000L;
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (!t.getName().startsWith("GLThread ")) continue;
            while (t.isAlive() && t.getState() != Thread.State.WAITING && System.nanoTime() < deadline) LockSupport.parkNanos(200_000);
        }
    }

    private static boolean waitingForGlThread(Thread t) {
        Thread.State s = t.getState();
        // The cheap state check comes first; only a waiting thread has its stack read, for a pause
        // or destroy frame of AndroidGraphics anywhere on it.
        if (s != Thread.State.WAITING && s != Thread.State.TIMED_WAITING) return false;
        for (StackTraceElement e : t.getStackTrace()) {
            if (e.getClassName().equals(AndroidGraphics.class.getName())
                    && (e.getMethodName().equals("pause") || e.getMethodName().equals("destroy"))) return true;
        }
        return false;
    }
}
