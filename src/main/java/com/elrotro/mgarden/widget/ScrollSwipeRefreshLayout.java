/*
 * A SwipeRefreshLayout that drops its own touch handling while an attached view is scrolled down,
 * so pull-to-refresh only starts at that view's top. With no view set through setViewGroup it
 * behaves like the base class.
 */
package com.elrotro.mgarden.widget;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.webkit.WebView;

public class ScrollSwipeRefreshLayout extends SwipeRefreshLayout {

    ViewGroup viewGroup;

    public ScrollSwipeRefreshLayout(Context context) {
        super(context);
    }

    public ScrollSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean result;
        if(viewGroup != null) {
            if(viewGroup instanceof WebView)
                ((WebView)viewGroup).computeScroll();
            // A scrollY of 0 or 1 counts as the top. Above that, the event is refused.
            if(viewGroup.getScrollY() > 1)
                result = false;
            else
                result = super.onTouchEvent(ev);

        }else
            result = super.onTouchEvent(ev);
        return result;
    }

    public void setViewGroup(ViewGroup viewGroup) {
        this.viewGroup = viewGroup;
    }
    public ViewGroup getViewGroup() {
        return  viewGroup;
    }
}
