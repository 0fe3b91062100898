/*
 * Draws one white dot per page from a single circle texture made at construction, and centres
 * itself at the bottom whenever it joins a stage. Each frame every dot is drawn with a tinted
 * batch: full alpha for currentPage and 0.4 for the rest, both scaled by the actor's alpha and the
 * parent's alpha. It ignores touches and owns the texture until dispose.
 */
package com.elrotro.mgarden.popup;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.utils.Disposable;

/**
 * A row of dots at the bottom centre of the stage, one per page; the current page's dot is
 * opaque, the others faint.
 */
public class PageIndicator extends Actor implements Disposable {
    static final int DOT_SIZE = 16;
    static final int DOT_SPACE = 14;
    static final float BOTTOM = 16;
    private final int pageCount;
    private int currentPage;
    private Texture dotTexture;

    public PageIndicator(int pageCount, int current) {
        this.pageCount = pageCount;
        this.currentPage = current;
        // The circle has radius DOT_SIZE / 2 - 1 = 7 on a 16 px pixmap, which leaves a one-pixel
        // margin; the pixmap is freed once it has been uploaded into the texture.
        Pixmap pixmap = new Pixmap(DOT_SIZE, DOT_SIZE, Pixmap.Format.RGBA8888);
        pixmap.setColor(Color.WHITE);
        pixmap.fillCircle(DOT_SIZE / 2, DOT_SIZE / 2, DOT_SIZE / 2 - 1);
        dotTexture = new Texture(pixmap);
        pixmap.dispose();
        // Width covers the dots plus the gaps between them: for 3 pages, 3 * 16 + 2 * 14 = 76.
        setSize(pageCount * DOT_SIZE + (pageCount - 1) * DOT_SPACE, DOT_SIZE);
        setTouchable(Touchable.disabled);
    }

    /** An index outside the pages lights no dot. */
    public void setCurrentPage(int page) {
        currentPage = page;
    }

    public int getCurrentPage() {
        return currentPage;
    }

    @Override
    protected void setStage(Stage stage) {
        super.setStage(stage);
        if (stage != null) {
            // Position is set only when the actor is added, so a later change in stage size does
            // not move it.
            setPosition((stage.getWidth() - getWidth()) / 2, BOTTOM);
        }
    }

    @Override
    public void draw(Batch batch, float parentAlpha) {
        if (dotTexture == null) return;
        // The batch colour is copied and then restored, so the per-dot tint does not leak into
        // actors drawn later.
        Color old = batch.getColor().cpy();
        for (int i = 0; i < pageCount; i++) {
            batch.setColor(1, 1, 1, (i == currentPage ? 1f : 0.4f) * getColor().a * parentAlpha);
            batch.draw(dotTexture, getX() + i * (DOT_SIZE + DOT_SPACE), getY(), DOT_SIZE, DOT_SIZE);
        }
        batch.setColor(old);
    }

    @Override
    public void dispose() {
        if (dotTexture != null) {
            dotTexture.dispose();
            dotTexture = null;
        }
    }
}
