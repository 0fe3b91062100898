// Stand-in for Android-SpinKit (not served by any registry): the "Wave" indicator, five vertical bars.
// The stand-in draws the bars still.
package com.github.ybq.android.spinkit.style;

import android.graphics.Canvas;
import android.graphics.Rect;

import com.github.ybq.android.spinkit.sprite.Sprite;

public class Wave extends Sprite {
    private static final int BARS = 5;

    public Wave() {
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        float step = b.width() / (float) (BARS * 2 - 1);
        for (int i = 0; i < BARS; i++) {
            float left = b.left + i * 2 * step;
            canvas.drawRect(left, b.top, left + step, b.bottom, paint);
        }
    }
}
