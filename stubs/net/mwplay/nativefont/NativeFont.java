// Stand-in for gdx-nativefont (net.mwplay.nativefont), which no registry serves; see the class comment.
package net.mwplay.nativefont;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;

/**
 * Stand-in for gdx-nativefont's NativeFont (not served by any registry). The real one draws any
 * glyph, Chinese included, with the platform's own font on demand; this one is libGDX's built-in
 * 15 px bitmap font scaled to the requested size, so Latin letters and digits show and other
 * glyphs show as '?' (the text itself is kept by the labels).
 */
public class NativeFont extends BitmapFont {
    private static final float BASE_SIZE = 15f;
    private final NativeFontPaint paint;

    public NativeFont() {
        this(new NativeFontPaint(30, Color.WHITE));
    }

    public NativeFont(NativeFontPaint paint) {
        this.paint = paint;
        setUseIntegerPositions(false);
        // Glyphs the built-in font lacks (Chinese, for one) take the place and look of '?'.
        getData().missingGlyph = getData().getGlyph('?');
        setSize(paint.getSize());
        setColor(paint.getColor());
    }

    public void setSize(int size) {
        paint.setSize(size);
        getData().setScale(size / BASE_SIZE);
    }

    public void setTextColor(Color color) {
        paint.setColor(color);
        setColor(color);
    }

    public void setStrokeWidth(int width) {
        paint.setStrokeWidth(width);
    }

    public void setBold(boolean bold) {
        paint.setFakeBoldText(bold);
    }

    /** The real font renders these glyphs ahead of time; the built-in font has nothing to prepare. */
    public void appendText(String text) {
    }
}
