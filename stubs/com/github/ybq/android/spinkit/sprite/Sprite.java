// Stand-in for Android-SpinKit (com.github.ybq:Android-SpinKit, not served by any registry): the base
// drawable of the loading indicators. It keeps a colour and alpha; subclasses draw the shape.
package com.github.ybq.android.spinkit.sprite;

import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

/**
 * Has no animator, unlike the library's Sprite, which is Animatable and runs its own animation.
 */
public abstract class Sprite extends Drawable {
    protected final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    protected Sprite() {
        paint.setColor(Color.WHITE);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
