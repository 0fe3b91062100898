/*
 * Shows a temporary message label near the bottom of a stage. The font and background are built on
 * the first show, shared by every toast afterwards, and disposed by release.
 */
package com.elrotro.mgarden.utils.widgets;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;

import net.mwplay.nativefont.NativeFont;

/**
 * A short message at the bottom of a stage that fades out after two seconds.
 */
public class Toast {
    private static NativeFont font;
    private static TextureRegionDrawable background;

    public static void show(Stage stage, String message) {
        // A null stage shows nothing and creates no font.
        if (stage == null) return;
        if (font == null) {
            font = new NativeFont();
            font.setSize(30);
            // A 4-by-4 drawable of 70% black, stretched behind each label.
            background = (TextureRegionDrawable) DisposableImage.createColorDrawable(new Color(0, 0, 0, 0.7f), 4, 4);
        }
        Label.LabelStyle style = new Label.LabelStyle(font, Color.WHITE);
        style.background = background;
        Label label = new Label(message, style);
        // The name lets other code find a toast on the stage.
        label.setName("toast");
        label.setAlignment(Align.center);
        // Pads the text: a label whose text prefers 100 by 30 becomes 140 by 50, with the text
        // centred inside it.
        label.setSize(label.getPrefWidth() + 40, label.getPrefHeight() + 20);
        // Centres the label horizontally, at 15% of the stage's height from the bottom.
        label.setPosition(stage.getWidth() / 2, stage.getHeight() * 0.15f, Align.center);
        // Untouchable, so the toast never blocks taps on whatever lies under it.
        label.setTouchable(Touchable.disabled);
        // Stays for two seconds, fades out over 0.3 seconds, then removes itself.
        label.addAction(Actions.sequence(Actions.delay(2f), Actions.fadeOut(0.3f), Actions.removeActor()));
        stage.addActor(label);
    }

    public static void release() {
        if (font != null) {
            font.dispose();
            // Disposes the texture behind the shared background along with the font.
            background.getRegion().getTexture().dispose();
            // Clearing both fields makes the next show build them again.
            font = null;
            background = null;
        }
    }
}
