/*
 * Implementations that lay out in stage units must convert visibleBottom from screen pixels
 * themselves.
 */
package com.elrotro.mgarden.utils.platform;

/**
 * Told when the soft keyboard shows or hides; visibleBottom is the bottom of the visible area in
 * screen pixels, which is where the keyboard's top edge lies.
 */
public interface SoftKeyboardListener {
    void onKeyboardChanged(boolean visible, float visibleBottom);
}
