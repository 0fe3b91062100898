/*
 * Extends the scene2d ScrollPane with a scroll direction switch, overscroll setup and a callback
 * fired when a drag hits the right end. act checks the scroll position every frame while panning.
 * edgeReported makes the callback fire at most once per drag.
 */
package com.elrotro.mgarden.ui;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;

/**
 * A scroll pane for the lesson maps: it scrolls its content one way, lets it be pulled a little past
 * its ends, and tells when the user pulls it to the far end.
 */
public class ScrollPanel extends ScrollPane {
    private Runnable onEdgeReached;
    /**
     * Set once the edge has been reported during the current drag, and cleared whenever no drag is
     * in progress.
     */
    private boolean edgeReported;

    public ScrollPanel(Actor content) {
        super(content);
    }

    /** 1 scrolls across, any other value scrolls up and down. */
    public void setOrientation(int orientation) {
        // With 1, horizontal scrolling stays on and vertical is off. Any other value turns
        // horizontal off and leaves vertical on.
        setScrollingDisabled(orientation != 1, orientation == 1);
    }

    /**
     * How far the content may be pulled past an end, and the slowest and fastest speed at which it
     * springs back.
     */
    public void setPadding(float overscrollDistance, float springSpeedMin, float springSpeedMax) {
        setupOverscroll(overscrollDistance, springSpeedMin, springSpeedMax);
    }

    /** Runs once each time a drag reaches the far (right) end of the content. */
    public void setOnEdgeReached(Runnable onEdgeReached) {
        this.onEdgeReached = onEdgeReached;
    }

    /** Lays the content out first, so the target is not clamped against a size not yet known. */
    @Override
    public void setScrollX(float pixels) {
        validate();
        super.setScrollX(pixels);
    }

    /** Shows the scroll position at once instead of gliding to it. */
    public void setVisualScrollX(float pixels) {
        visualScrollX(pixels);
    }

    @Override
    public void act(float delta) {
        super.act(delta);
        if (isPanning()) {
            // The check for getMaxX above 0 keeps content that fits in the pane from counting as
            // being at its end.
            if (!edgeReported && getMaxX() > 0 && getScrollX() >= getMaxX()) {
                edgeReported = true;
                if (onEdgeReached != null) onEdgeReached.run();
            }
        } else {
            // Clearing the flag once the drag ends lets the next drag report the edge again.
            edgeReported = false;
        }
    }
}
