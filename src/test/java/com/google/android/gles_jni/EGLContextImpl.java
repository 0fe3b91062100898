/*
 * Makes EGL context objects plain Java values: a context is a long handle, and two contexts are
 * equal exactly when their handles match. The hashCode follows the same handle, so EGL_NO_CONTEXT
 * and the contexts the EGL proxy creates compare and hash by handle alone, with no native code.
 * getGL always returns null.
 */
package com.google.android.gles_jni;

import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL;

/**
 * Test-classpath replacement for android-all's EGLContextImpl, whose constructor builds a GLImpl; GLImpl's
 * static initializer is native, so merely touching EGL10's constants (EGL10.EGL_NO_CONTEXT is an
 * EGLContextImpl) would throw UnsatisfiedLinkError. No GL comes out of this context: the tests hand
 * AndroidGraphics their own GL10 (see GdxRobolectric).
 */
public class EGLContextImpl extends EGLContext {
    long mEGLContext;

    public EGLContextImpl(long ctx) { mEGLContext = ctx; }

    @Override public GL getGL() { return null; }

    @Override public boolean equals(Object o) { return o instanceof EGLContextImpl && ((EGLContextImpl) o).mEGLContext == mEGLContext; }

    @Override public int hashCode() { return Long.hashCode(mEGLContext); }
}
