package com.elrotro.mgarden.popup;

import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Dialog;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Window;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.elrotro.mgarden.utils.classcache.AppPreferences;
import com.elrotro.mgarden.utils.widgets.AssetLoader;
import com.elrotro.mgarden.utils.widgets.BaseStage;
import com.elrotro.mgarden.utils.widgets.IconButton;

import java.net.URI;

public class AvatarSelectDialog extends Dialog {
    private final TextureAtlas atlas;
    /**
     * Set once the buttons exist, so later stagings skip the build.
     */
    private boolean built;

    public AvatarSelectDialog(String title, Window.WindowStyle windowStyle) {
        super(title, windowStyle);
        atlas = AssetLoader.getInstance().get("main/imgs/avatar.atlas");

        setBackground(new TextureRegionDrawable(atlas.findRegion("bg_select_head")));
    }

    @Override
    protected void setStage(Stage stage) {
        super.setStage(stage);
        // Buttons are built on the first staging, when the dialog's size is known, and kept with the
        // dialog's own tables and listeners when it leaves, so a re-shown dialog is whole and has
        // no duplicates.
        if(stage != null && !built) {
            built = true;
            // libGDX 1.9.x's show() packs only after adding the dialog, so it takes its
            // background's size here, before the buttons are placed from it.
            pack();
            final IconButton cameraButton = new IconButton(atlas.findRegion("ic_camera"));
            cameraButton.setPosition((getWidth() - cameraButton.getWidth()) / 2, 21);
            addActor(cameraButton);

            IconButton head01Button = new IconButton(atlas.findRegion("select_head01"));
            head01Button.setUserObject("select_head01");
            // The first row starts at x 116 and its top sits 106 below the dialog top; for
            // example, a dialog 500 high with heads 80 high gives y = 500 - 106 - 80 = 314.
            head01Button.setPosition(116, getHeight() - 106 - head01Button.getHeight());
            IconButton head02Button = new IconButton(atlas.findRegion("select_head02"));
            head02Button.setUserObject("select_head02");
            // Each button in a row starts 63 to the right of the previous button's right edge;
            // with 80-wide heads the x positions are 116, 259 and 402.
            head02Button.setPosition(head01Button.getX() + head01Button.getWidth() + 63, getHeight() - 106 - head01Button.getHeight());
            Image head03Button = new IconButton(atlas.findRegion("select_head03"));
            head03Button.setUserObject("select_head03");
            head03Button.setPosition(head02Button.getX() + head02Button.getWidth() + 63, getHeight() - 106 - head01Button.getHeight());
            Image head04Button = new IconButton(atlas.findRegion("select_head04"));
            head04Button.setUserObject("select_head04");
            // The second row sits 36 below the bottom of the first row, and its y values reuse the
            // heights of head01 and head04, so both rows expect heads of equal size.
            head04Button.setPosition(head01Button.getX(), head01Button.getY() - 36 - head04Button.getHeight());
            Image head05Button = new IconButton(atlas.findRegion("select_head05"));
            head05Button.setUserObject("select_head05");
            head05Button.setPosition(head04Button.getX() + head04Button.getWidth() + 63, head01Button.getY() - 36 - head04Button.getHeight());
            Image head06Button = new IconButton(atlas.findRegion("select_head06"));
            head06Button.setUserObject("select_head06");
            head06Button.setPosition(head05Button.getX() + head05Button.getWidth() + 63, head01Button.getY() - 36 - head04Button.getHeight());
            addActor(head01Button);
            addActor(head02Button);
            addActor(head03Button);
            addActor(head04Button);
            addActor(head05Button);
            addActor(head06Button);

            // The loop covers every child present at this point, including the camera button and
            // the dialog's own tables; only head buttons carry a user object, so any other child
            // just closes the dialog.
            for (final Actor child : getChildren()) {
                child.addListener(new ClickListener() {
                    @Override
                    public void clicked(InputEvent event, float x, float y) {
                        // With the default hide action the dialog fades out before it is removed,
                        // so getStage() below still returns the stage.
                        hide();
                        if(child.getUserObject() != null) {
                            AppPreferences.getInstance().preferences.putString("avatar", "assets://" + child.getUserObject());
                            AppPreferences.getInstance().preferences.flush();
                            if(getStage() instanceof BaseStage) {
                                ((BaseStage)getStage()).openUri(URI.create("assets://" + child.getUserObject()));
                            }
                        }
                    }
                });
            }

            // a click outside the dialog bounds closes it
            addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    // x and y are in the dialog's local coordinates, so any point outside the
                    // rectangle from (0,0) to (width,height), such as x = -5, counts as outside.
                    if(x < 0 || x > getWidth() ||
                            y < 0 || y > getHeight()) {
                        hide();
                    }
                }
            });
        }
    }
}
