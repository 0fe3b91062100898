/*
 * Builds a parents menu from loose textures: a dark title bar, a light content area and a centred
 * group of three buttons. Info opens a page under NetClient's base URL and class centre opens the
 * platform course page, both pausing the stage. Setting switches to a ParentScreen, with the root
 * untouchable until the switch completes. Back starts at most one switch to homeStage and then
 * disposes the stage. Disposal unloads the parents asset group and clears MainGame's parentsScreen
 * reference.
 */
package com.elrotro.mgarden.account.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.NinePatch;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;
import com.badlogic.gdx.utils.Align;
import com.elrotro.mgarden.R.R;
import com.elrotro.mgarden.game.MainGame;
import com.elrotro.mgarden.utils.netutils.NetClient;
import com.elrotro.mgarden.utils.storage.StorageManager;
import com.elrotro.mgarden.utils.widgets.BaseStage;
import com.elrotro.mgarden.utils.widgets.DisposableImage;
import com.elrotro.mgarden.utils.widgets.IconButton;
import com.elrotro.mgarden.utils.widgets.ScreenTransition;

public class ParentsMenuScreen extends BaseStage {

    public ParentsMenuScreen() {
        assets.loadGroup(R.parents.class);
    }

    @Override
    public void dispose() {
        // Unlike ParentCenterScreen, the group is unloaded and the reference cleared before the
        // base dispose runs.
        assets.unloadGroup(R.parents.class);
        MainGame.getInstance().parentsScreen = null;
        super.dispose();
    }

    @Override
    public void buildUi() {
        // A 3x3 pixmap of one colour in a NinePatch with 1-pixel borders stretches to any size as
        // a flat fill. The pixmap is disposed once the Texture has been made from it.
        Pixmap tmp = new Pixmap(3, 3, Pixmap.Format.RGBA4444);
        tmp.setColor(new Color(0x30 / 255f, 0x2f / 255f, 0x2f / 255f, 1));
        tmp.fill();
        DisposableImage bg = new DisposableImage(new NinePatchDrawable(new NinePatch(new Texture(tmp), 1, 1, 1, 1)));
        tmp.dispose();
        bg.setSize(getWidth(), 102);
        bg.setPosition(0, getHeight() - bg.getHeight());
        addActor(bg);
        IconButton back = new IconButton("parents/ic_back.png");
        back.setPosition(20 + getLeftInset(), bg.getY() + (bg.getHeight() - back.getHeight()) / 2);
        addActor(back);
        DisposableImage title = new DisposableImage("parents/title_parent.png");
        title.setPosition((getWidth() - title.getWidth()) / 2, bg.getY() + (bg.getHeight() - title.getHeight()) / 2);
        // The origin is set before scaling, so the 1.2 scale grows the title around its centre
        // instead of its lower-left corner.
        title.setOrigin(Align.center);
        addActor(title);
        title.setScale(1.2f);

        tmp = new Pixmap(3, 3, Pixmap.Format.RGBA4444);
        tmp.setColor(new Color(0xee / 255f, 0xEB / 255f, 0xD9 / 255f, 1));
        tmp.fill();
        DisposableImage contentBg = new DisposableImage(new NinePatchDrawable(new NinePatch(new Texture(tmp), 1, 1, 1, 1)));
        tmp.dispose();
        contentBg.setSize(getWidth(), getHeight() - bg.getHeight());
        contentBg.setPosition(0, 0);
        addActor(contentBg);

        Group infoGroup = new Group();
        IconButton classCenter = new IconButton("parents/ic_class_centre.png");
        IconButton setting = new IconButton("parents/ic_setting.png");
        IconButton info = new IconButton("parents/ic_information.png");
        // The group is as tall as the tallest of the three buttons, and each button is centred
        // vertically within it.
        infoGroup.setHeight(Math.max(Math.max(classCenter.getHeight(), setting.getHeight()), info.getHeight()));
        // The extra 346 is the two 173-unit gaps placed between info, class centre and setting.
        infoGroup.setWidth(346 + classCenter.getWidth() + setting.getWidth() + info.getWidth());
        info.setPosition(0, (infoGroup.getHeight() - info.getHeight()) / 2);
        infoGroup.addActor(info);
        classCenter.setPosition(info.getX() + info.getWidth() + 173, (infoGroup.getHeight() - classCenter.getHeight()) / 2);
        infoGroup.addActor(classCenter);
        setting.setPosition(classCenter.getX() + classCenter.getWidth() + 173, (infoGroup.getHeight() - setting.getHeight()) / 2);
        infoGroup.addActor(setting);
        addActor(infoGroup);
        // Centred horizontally on the stage and vertically in the area below the title bar.
        infoGroup.setPosition((getWidth() - infoGroup.getWidth()) / 2, (getHeight() - bg.getHeight() - infoGroup.getHeight()) / 2);
        infoGroup.setOrigin(Align.center);
        // Shrinks the group only when the usable ratio drops below 0.8, and the centre origin
        // keeps it centred while it shrinks.
        if (getUsableRatio() < .8f) {
            infoGroup.setScale(getUsableRatio());
        }
        back.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                handleBack();
            }
        });
        setting.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // The whole root stops taking input during the switch, so no other button or a
                // second tap can start another action; the completion runnable restores it.
                getRoot().setTouchable(Touchable.disabled);
                ParentScreen parentScreen = new ParentScreen();
                parentScreen.buildUi();
                ScreenTransition.start(ParentsMenuScreen.this, parentScreen, new Runnable() {
                    @Override
                    public void run() {
                        getRoot().setTouchable(Touchable.enabled);
                    }
                });
            }
        });
        info.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // The base URL is refreshed before the info page address is built from it.
                NetClient.updateBaseUrl();
                StorageManager.getInstance().getPlatform().openUrl(Gdx.app, NetClient.baseUrl + "myt_market/mytInfo/index.html");
                setPaused(true);
            }
        });
        classCenter.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                StorageManager.getInstance().getPlatform().openCourseCenter(Gdx.app, "2");
                setPaused(true);
            }
        });
    }

    private boolean transitioning;

    @Override
    public void handleBack() {
        // Holds ScreenTransition.start's result, so extra back presses are ignored once a switch has started.
        // It is never cleared because the screen is disposed when the switch ends.
        if (!transitioning) {
            transitioning = ScreenTransition.start(this, MainGame.getInstance().homeStage, new Runnable() {
                @Override
                public void run() {
                    dispose();
                }
            });
        }
    }
}
