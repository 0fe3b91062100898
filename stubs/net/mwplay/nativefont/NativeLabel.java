// Stand-in for gdx-nativefont (net.mwplay.nativefont), which no registry serves; see the class comment.
package net.mwplay.nativefont;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.ui.Label;

/**
 * Stand-in for gdx-nativefont's NativeLabel (not served by any registry): a Label drawn with a
 * NativeFont.
 */
public class NativeLabel extends Label {

    public NativeLabel(CharSequence text, NativeFont font) {
        this(text, font, font.getColor());
    }

    public NativeLabel(CharSequence text, NativeFont font, Color color) {
        super(text, new LabelStyle(font, new Color(color)));
        resetWidthAndHeight();
    }

    public NativeLabel(CharSequence text, LabelStyle style) {
        super(text, style);
        resetWidthAndHeight();
    }

    /** Sets the text; the real one also prepares the new glyphs first. */
    public void postText(CharSequence text) {
        setText(text);
    }

    /** Sizes the label to its text. */
    public void resetWidthAndHeight() {
        setSize(getPrefWidth(), getPrefHeight());
    }
}
