/*
 * Builds a profile badge from the avatar atlas: a frame region sets the group's size, the avatar
 * picture is stretched into the head-mask area, and a gender icon sits near the bottom-left. The
 * constructor reads the "avatar" and "sex" preferences. setAvatar and setGender can change the
 * pictures later. setStage pins the badge near the stage's top-left corner.
 */
package com.elrotro.mgarden.popup;

import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.elrotro.mgarden.utils.classcache.AppPreferences;
import com.elrotro.mgarden.utils.widgets.AssetLoader;
import com.elrotro.mgarden.utils.widgets.BaseStage;

import java.net.URI;

public class AvatarPreview extends Group {
    Image avatarImage;
    Image genderImage;
    TextureAtlas atlas;

    public AvatarPreview() {
        atlas = AssetLoader.getInstance().get("main/imgs/avatar.atlas");

        Image bgImg = new Image(atlas.findRegion("kk"));
        setSize(bgImg.getWidth(), bgImg.getHeight());
        Image headMask = new Image(atlas.findRegion("bg2"));
        // This reads getHeight(), so it needs the setSize call above; the mask's top sits 20 below
        // the group top and 15 from its left edge.
        headMask.setPosition(15, getHeight() - headMask.getHeight() - 20);
        addActor(headMask);
        avatarImage = new Image(atlas.findRegion("select_head01"));
        avatarImage.setSize(headMask.getWidth(), headMask.getHeight());
        avatarImage.setPosition(headMask.getX(), headMask.getY());
        setAvatar(URI.create(AppPreferences.getInstance().preferences.getString("avatar", "assets://select_head01")));
        // The avatar is added before the frame because children draw in the order they are added,
        // so the frame covers the avatar's edges.
        addActor(avatarImage);
        addActor(bgImg);

        genderImage = new Image(atlas.findRegion("female"));
        setGender(AppPreferences.getInstance().preferences.getInteger("sex", 0));
        genderImage.setPosition(20, 50);
        addActor(genderImage);
    }

    public void setGender(int gender) {
        // 0 selects the male icon and any other value selects female; the preference defaults to
        // 0.
        genderImage.setDrawable(new TextureRegionDrawable(gender == 0 ? atlas.findRegion("male") : atlas.findRegion("female")));
    }

    public void setAvatar(URI avatar) {
        if (avatar.getScheme().toLowerCase().equals("assets")) {
            avatarImage.setDrawable(new TextureRegionDrawable(atlas.findRegion(avatar.getAuthority())));
        } else if (avatar.getScheme().toLowerCase().equals("http") ||
                avatar.getScheme().toLowerCase().equals("https")) {
            // remote avatars are not shown
        } else if (avatar.getScheme().toLowerCase().equals("file")) {
            // local file avatars are not shown
        }
    }

    @Override
    protected void setStage(Stage stage) {
        super.setStage(stage);
        if(stage != null) {
            if(stage instanceof BaseStage) {
                // With a BaseStage the badge's top-left corner sits 20 right of the left inset and
                // 20 below the stage top; otherwise x equals the badge's width and its top sits 50
                // below the stage top.
                setPosition(((BaseStage)stage).getLeftInset() + 20, stage.getHeight() - 20, Align.topLeft);
            } else {
                setPosition(getWidth(), stage.getHeight() - getHeight() - 50);
            }
        }
    }
}
