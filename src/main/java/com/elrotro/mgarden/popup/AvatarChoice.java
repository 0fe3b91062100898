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

public class AvatarChoice extends Group {
    Image avatarImage;
    boolean autoPosition = true;
    TextureAtlas atlas;

    public AvatarChoice() {
        atlas = AssetLoader.getInstance().get("login/img/login.atlas");

        avatarImage = new Image(atlas.findRegion("avatar_choice05"));
        setSize(avatarImage.getWidth(), avatarImage.getHeight());
        // A missing preference falls back to the first head; URI.create throws
        // IllegalArgumentException if the stored string is not a valid URI.
        setAvatar(URI.create(AppPreferences.getInstance().preferences.getString("avatar", "assets://select_head01")));
        addActor(avatarImage);
    }

    public AvatarChoice(boolean autoPosition) {
        this();
        // The flag is set after this() but is read only in setStage, which runs once the group is
        // added to a stage, so it still takes effect.
        this.autoPosition = autoPosition;
    }

    public void setAvatar(URI avatar) {
        // The URI must carry a scheme: getScheme() is null otherwise and toLowerCase throws.
        if (avatar.getScheme().toLowerCase().equals("assets")) {
            if ("select_head01".equals(avatar.getAuthority())) {
                avatarImage.setDrawable(new TextureRegionDrawable(atlas.findRegion("avatar_choice05")));
            } else if ("select_head02".equals(avatar.getAuthority())) {
                avatarImage.setDrawable(new TextureRegionDrawable(atlas.findRegion("avatar_choice01")));
            } else if ("select_head03".equals(avatar.getAuthority())) {
                avatarImage.setDrawable(new TextureRegionDrawable(atlas.findRegion("avatar_choice03")));
            } else if ("select_head04".equals(avatar.getAuthority())) {
                avatarImage.setDrawable(new TextureRegionDrawable(atlas.findRegion("avatar_choice06")));
            } else if ("select_head05".equals(avatar.getAuthority())) {
                avatarImage.setDrawable(new TextureRegionDrawable(atlas.findRegion("avatar_choice02")));
            } else if ("select_head06".equals(avatar.getAuthority())) {
                avatarImage.setDrawable(new TextureRegionDrawable(atlas.findRegion("avatar_choice04")));
            }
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
        if (stage != null && autoPosition) {
            if (stage instanceof BaseStage) {
                // Align.topLeft makes the point the group's top-left corner, so the group sits 10
                // units right of the left inset and 10 below the stage top.
                setPosition(((BaseStage) stage).getLeftInset() + 10, stage.getHeight() - 10, Align.topLeft);
            } else {
                // The x position equals the group's own width, and the group's top sits 50 below
                // the stage top.
                setPosition(getWidth(), stage.getHeight() - getHeight() - 50);
            }
        }
    }
}
