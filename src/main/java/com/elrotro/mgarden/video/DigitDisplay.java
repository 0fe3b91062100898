/*
 * Shows a non-negative integer as a horizontal row of digit images cut from a texture atlas. Each
 * setNumber call rebuilds the row and its size, and setColor passes the group's color down to the
 * digit images.
 */
package com.elrotro.mgarden.video;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.HorizontalGroup;
import com.elrotro.mgarden.utils.widgets.DisposableImage;

public class DigitDisplay extends HorizontalGroup {

    private int number;
    private TextureAtlas atlas;
    private String regionName;

    /**
     * The atlas and region name are stored before setNumber runs, because setNumber reads both to
     * find the digit images.
     */
    public DigitDisplay(TextureAtlas atlas, int number, String regionName) {
        this.atlas = atlas;
        this.regionName = regionName;
        setNumber(number);
    }

    public void setNumber(int number) {
        clearChildren();
        // Size restarts at zero so the loop can grow it. For 305 the width becomes the sum of the
        // widths of regions 3, 0 and 5, and the height becomes the tallest of the three.
        setSize(0, 0);

        this.number = number;

        // Integer.toString of a negative value begins with a minus sign that parseInt cannot turn
        // into an index, so negatives leave the display empty.
        if (this.number < 0) {
            return;
        }

        String str = Integer.toString(this.number);

        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            // Each digit picks the region with the shared name and an index equal to that digit.
            TextureAtlas.AtlasRegion region = atlas.findRegion(regionName, Integer.parseInt("" + c));

            DisposableImage image = new DisposableImage(region);
            addActor(image);
            setSize(getWidth() + image.getWidth(), Math.max(getHeight(), image.getHeight()));
        }
    }

    @Override
    public void setColor(Color color) {
        super.setColor(color);
        for (Actor actor : getChildren()) {
            actor.setColor(color);
        }
    }
}
