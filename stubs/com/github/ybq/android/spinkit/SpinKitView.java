// Stand-in for Android-SpinKit (not served by any registry): a ProgressBar that shows a Sprite as its
// indeterminate drawable. Built from the layout (the (Context, AttributeSet) constructor).
package com.github.ybq.android.spinkit;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import com.github.ybq.android.spinkit.sprite.Sprite;

public class SpinKitView extends ProgressBar {
    /**
     * Ignores the SpinKit_Style and SpinKit_Color attributes that the library's view reads.
     */
    public SpinKitView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setIndeterminateDrawable(Sprite sprite) {
        super.setIndeterminateDrawable(sprite);
    }
}
