package com.elrotro.mgarden.utils.platform;

/**
 * Told when the soft keyboard shows or hides; height is the bottom of the visible area in screen
 * pixels.
 */
public interface SoftKeyboardListener {
    void onKeyboardChanged(boolean visible, float height);
}
