// Stand-in for gdx-nativefont (net.mwplay.nativefont), which no registry serves; see the class comment.
package net.mwplay.nativefont;

import com.badlogic.gdx.graphics.Color;

/**
 * Stand-in for gdx-nativefont's NativeFontPaint (not served by any registry): the size, colour,
 * stroke and bold setting a NativeFont is made with.
 */
public class NativeFontPaint {
    private int size;
    private Color color;
    private int strokeWidth;
    private boolean fakeBoldText;

    public NativeFontPaint(int size, Color color) {
        this.size = size;
        this.color = new Color(color);
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public Color getColor() {
        return color;
    }

    public void setColor(Color color) {
        this.color = new Color(color);
    }

    public void setStrokeWidth(int strokeWidth) {
        this.strokeWidth = strokeWidth;
    }

    public void setFakeBoldText(boolean fakeBoldText) {
        this.fakeBoldText = fakeBoldText;
    }
}
