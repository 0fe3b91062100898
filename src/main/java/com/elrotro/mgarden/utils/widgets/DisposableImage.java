/*
 * Wraps a scene2d Image so that its texture can be freed along with it. Constructors accept a
 * texture, an atlas region, a region, a drawable, an asset name, or a size for a white fill, and
 * createColorDrawable builds the solid-colour texture that such fills use. dispose() detaches the
 * image from its parent, then frees the texture behind a region or nine-patch drawable if that
 * texture is unmanaged. Every setDrawable call also resizes the image.
 */
package com.elrotro.mgarden.utils.widgets;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.NinePatch;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Disposable;

public class DisposableImage extends Image implements Disposable {

    public DisposableImage() {
    }

    /**
     * Builds a solid white width x height texture, which dispose() later frees.
     */
    public DisposableImage(int width, int height) {
        super(createColorDrawable(Color.WHITE, width, height));
    }

    public DisposableImage(Texture texture) {
        super(texture);
    }

    public DisposableImage(TextureAtlas atlas, String regionName) {
        super(atlas.findRegion(regionName));
    }

    public DisposableImage(TextureRegion region) {
        super(region);
    }

    public DisposableImage(Drawable drawable) {
        super(drawable);
    }

    public DisposableImage(String textureName) {
        // The asset must already be loaded in AssetLoader under this name as a Texture; any other
        // asset type fails the cast.
        super((Texture) AssetLoader.getInstance().get(textureName));
    }

    public static final Drawable createColorDrawable(Color background, int w, int h) {
        Pixmap bgPixmap = new Pixmap(w, h, Pixmap.Format.RGBA8888);
        bgPixmap.setColor(background);
        bgPixmap.fill();
        Texture texture = new Texture(bgPixmap);
        // The pixmap can be freed once the texture has been uploaded from it; the texture stays
        // alive and belongs to whoever disposes the returned drawable.
        bgPixmap.dispose();
        return new TextureRegionDrawable(new TextureRegion(texture));
    }

    @Override
    public void dispose() {
        Drawable drawable = getDrawable();
        remove();
        if (null == drawable) {
            return;
        }

        if (drawable instanceof TextureRegionDrawable) {
            TextureRegion region = ((TextureRegionDrawable) drawable).getRegion();
            if (null != region) {
                Texture texture = region.getTexture();
                // Textures reporting isManaged() are skipped; a texture built from a pixmap, as in
                // createColorDrawable, is unmanaged and so is disposed here.
                if (null != texture && !texture.isManaged()) {
                    texture.dispose();
                }
            }
        } else if (drawable instanceof NinePatchDrawable) {
            NinePatch ninePatch = ((NinePatchDrawable) drawable).getPatch();
            if (null != ninePatch) {
                Texture texture = ninePatch.getTexture();
                if (null != texture && !texture.isManaged()) {
                    texture.dispose();
                }
            }
        }
    }

    @Override
    public void setDrawable(Drawable drawable) {
        super.setDrawable(drawable);
        // Each new drawable resizes the image to its preferred size, e.g. a 2 by 30 fill makes the
        // image 2 by 30.
        setSize(getPrefWidth(), getPrefHeight());
    }
}
