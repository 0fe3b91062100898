/*
 * Supplies the one EGL object code gets from getEGL in tests: a dynamic proxy for EGL10 that
 * answers each call by method name. Display, context and surface calls get new objects with handle
 * 1, and eglGetError reports EGL_SUCCESS. Config calls describe a single config. Any method not
 * named gets true, 0 or null according to its return type, so other EGL calls return without an
 * error.
 */
package javax.microedition.khronos.egl;

import java.lang.reflect.Proxy;
import javax.microedition.khronos.opengles.GL;

/**
 * Test-classpath replacement for android-all's EGLContext (test-classes come first on the class path).
 *
 * Why: Robolectric never loads javax.* classes in its sandbox, so EGLContext, EGL10 and the
 * com.google.android.gles_jni classes they create come from the plain android-all jar, uninstrumented,
 * and their natives throw UnsatisfiedLinkError (EGLImpl._nativeClassInit). Shadows cannot reach them.
 * getEGL() here hands out a pure-Java EGL10 that reports one ES2 config and succeeds at everything.
 */
public abstract class EGLContext {
    /**
     * Created once when the class loads; getEGL returns this same instance every time.
     */
    private static final EGL EGL_INSTANCE = (EGL) Proxy.newProxyInstance(EGLContext.class.getClassLoader(),
            new Class<?>[] {EGL10.class}, (proxy, m, a) -> {
        switch (m.getName()) {
            case "eglGetDisplay": case "eglGetCurrentDisplay": return new com.google.android.gles_jni.EGLDisplayImpl(1);
            case "eglCreateContext": case "eglGetCurrentContext": return new com.google.android.gles_jni.EGLContextImpl(1);
            case "eglCreateWindowSurface": case "eglCreatePbufferSurface": case "eglCreatePixmapSurface":
            case "eglGetCurrentSurface": return new com.google.android.gles_jni.EGLSurfaceImpl(1);
            case "eglGetError": return EGL10.EGL_SUCCESS;
            case "eglQueryString": return "";
            case "eglChooseConfig": {
                // For eglChooseConfig(display, attribs, configs, configSize, numConfig), the
                // config array is at index 2 and the count array at index 4. One config is
                // reported whatever the attributes ask for. A null config array, as in a
                // count-only query, only gets the count.
                int[] num = (int[]) a[4];
                EGLConfig[] configs = (EGLConfig[]) a[2];
                if (configs != null && configs.length > 0) configs[0] = new EGLConfig() {};
                if (num != null) num[0] = 1;
                return true;
            }
            case "eglGetConfigAttrib": {
                // For eglGetConfigAttrib(display, config, attribute, value), the answer goes into
                // value[0]. For example, EGL_GREEN_SIZE gives 6, EGL_DEPTH_SIZE gives 24,
                // EGL_STENCIL_SIZE gives 8, and any attribute not listed gives 0.
                int attr = (Integer) a[2];
                int[] v = (int[]) a[3];
                // RGB565 is the config libGDX's GdxEglConfigChooser always accepts as its fallback.
                v[0] = attr == EGL10.EGL_RED_SIZE ? 5 : attr == EGL10.EGL_GREEN_SIZE ? 6 : attr == EGL10.EGL_BLUE_SIZE ? 5
                        : attr == EGL10.EGL_DEPTH_SIZE ? 24 : attr == EGL10.EGL_STENCIL_SIZE ? 8 : 0;
                return true;
            }
            default:
                if (m.getReturnType() == boolean.class) return true;
                if (m.getReturnType() == int.class) return 0;
                return null;
        }
    });

    public static EGL getEGL() { return EGL_INSTANCE; }

    public abstract GL getGL();
}
