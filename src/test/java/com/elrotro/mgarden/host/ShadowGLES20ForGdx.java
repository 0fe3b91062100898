/*
 * Stands in for android.opengl.GLES20 under Robolectric so libGDX can initialise and draw with no
 * GPU. Shader and program creation and the four glGen* calls draw from one shared id counter.
 * Status queries always report a compiled shader, a linked program and a complete framebuffer.
 * Each draw call bumps a public counter that tests read. Robolectric's resetter clears both
 * counters between tests.
 */
package com.elrotro.mgarden.host;

import android.opengl.GLES20;
import java.nio.Buffer;
import java.nio.IntBuffer;
import java.util.concurrent.atomic.AtomicInteger;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * A GPU-less android.opengl.GLES20 for libGDX's AndroidGL20: hands out ids, reports every shader compiled and
 * every program linked, answers glGetString, counts draw calls. Every other GLES20 native stays a Robolectric
 * no-op. Replaces Robolectric's own ShadowGLES20, which answers only the int[] query overloads while
 * AndroidGL20 uses the IntBuffer ones (so SpriteBatch's shader never "compiles") and leaves glGetString null
 * (so Texture loading dies in AndroidGraphics.supportsExtension).
 */
@Implements(GLES20.class)
public class ShadowGLES20ForGdx {
    /**
     * Shared by glCreateShader, glCreateProgram and fill. incrementAndGet starts at 1 after a
     * reset, so no object ever gets GL's reserved id 0.
     */
    private static final AtomicInteger ids = new AtomicInteger();
    /** glDrawElements + glDrawArrays calls since the last reset: proof that something was drawn. */
    public static final AtomicInteger drawCalls = new AtomicInteger();

    /**
     * Without this reset the ids and the draw count would carry over from one test to the next.
     */
    @Resetter public static void reset() { ids.set(0); drawCalls.set(0); }

    @Implementation protected static String glGetString(int name) {
        // GL_EXTENSIONS gets an empty list rather than null, so an extension lookup finds nothing
        // instead of failing. Every other name gets the fixed text.
        return name == GLES20.GL_VERSION ? "OpenGL ES 2.0 (no GPU stand-in)" : name == GLES20.GL_EXTENSIONS ? "" : "stand-in";
    }
    /**
     * Shader and program ids come from the same counter, so they never collide with each other or
     * with texture or buffer ids.
     */
    @Implementation protected static int glCreateShader(int type) { return ids.incrementAndGet(); }
    @Implementation protected static int glCreateProgram() { return ids.incrementAndGet(); }
    @Implementation protected static void glGenTextures(int n, int[] out, int offset) { fill(n, out, offset); }
    @Implementation protected static void glGenBuffers(int n, int[] out, int offset) { fill(n, out, offset); }
    @Implementation protected static void glGenFramebuffers(int n, int[] out, int offset) { fill(n, out, offset); }
    @Implementation protected static void glGenRenderbuffers(int n, int[] out, int offset) { fill(n, out, offset); }
    @Implementation protected static void glGetShaderiv(int shader, int pname, IntBuffer params) {
        // The absolute put leaves the buffer's position unchanged. Any pname other than
        // GL_COMPILE_STATUS reads as 0.
        params.put(params.position(), pname == GLES20.GL_COMPILE_STATUS ? GLES20.GL_TRUE : 0);
    }
    @Implementation protected static void glGetProgramiv(int program, int pname, IntBuffer params) {
        params.put(params.position(), pname == GLES20.GL_LINK_STATUS ? GLES20.GL_TRUE : 0);
    }
    @Implementation protected static void glGetIntegerv(int pname, IntBuffer params) {
        // Only GL_MAX_TEXTURE_SIZE has a value (4096). Every other queried integer is 0.
        params.put(params.position(), pname == GLES20.GL_MAX_TEXTURE_SIZE ? 4096 : 0);
    }
    @Implementation protected static String glGetShaderInfoLog(int shader) { return ""; }
    @Implementation protected static String glGetProgramInfoLog(int program) { return ""; }
    @Implementation protected static int glCheckFramebufferStatus(int target) { return GLES20.GL_FRAMEBUFFER_COMPLETE; }
    @Implementation protected static void glDrawElements(int mode, int count, int type, int offset) { drawCalls.incrementAndGet(); }
    @Implementation protected static void glDrawElements(int mode, int count, int type, Buffer indices) { drawCalls.incrementAndGet(); }
    @Implementation protected static void glDrawArrays(int mode, int first, int count) { drawCalls.incrementAndGet(); }

    /**
     * Writes n fresh ids in a row starting at out[offset]. If the counter stands at 3, fill(2,
     * out, 0) writes 4 and 5. The array must hold offset + n slots.
     */
    private static void fill(int n, int[] out, int offset) { for (int i = 0; i < n; i++) out[offset + i] = ids.incrementAndGet(); }
}
