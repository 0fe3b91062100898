/*
 * Builds the parents' hub stage from the parents atlas: a title strip, a content panel beneath it,
 * a back icon and a row of four tiles. The constructor loads the parents asset group and dispose
 * unloads it and clears MainGame's parentsScreen reference. Two tiles open platform pages and
 * pause the stage. The other two build a personal-info or settings stage and switch to it, keeping
 * their tile untouchable until the switch's completion runnable runs. Back switches to homeStage
 * and disposes this stage when that switch ends, and each enableTouch also runs ensureLoggedIn.
 */
package com.elrotro.mgarden.account.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.g2d.NinePatch;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;
import com.elrotro.mgarden.R.R;
import com.elrotro.mgarden.game.MainGame;
import com.elrotro.mgarden.utils.storage.StorageManager;
import com.elrotro.mgarden.utils.widgets.BaseStage;
import com.elrotro.mgarden.utils.widgets.DisposableImage;
import com.elrotro.mgarden.utils.widgets.ScreenTransition;

public class ParentCenterScreen extends BaseStage {


    /**
     * Loads the parents group that buildUi takes "parents/parent.atlas" from; dispose unloads the
     * same group.
     */
    public ParentCenterScreen() {
        assets.loadGroup(R.parents.class);
    }

    @Override
    public void dispose() {
        super.dispose();
        assets.unloadGroup(R.parents.class);
        MainGame.getInstance().parentsScreen = null;
    }

    /**
     * Set on the first buildUi, so later calls add nothing and the stage never gets a second copy
     * of its actors.
     */
    private boolean built;

    @Override
    public void buildUi() {
        if (!built) {
            built = true;
            TextureAtlas atlas = assets.get("parents/parent.atlas");
            // The patch keeps 20-pixel left, right and bottom edges and a 1-pixel top edge, and
            // stretches the middle to the 111-unit strip.
            DisposableImage titleBg = new DisposableImage(new NinePatchDrawable(new NinePatch(atlas.findRegion("bg_title"), 20, 20, 1, 20)));
            // The left inset is subtracted twice, giving the same margin on both sides.
            titleBg.setSize(getWidth() - 2 * getLeftInset(), 111);
            titleBg.setPosition(getLeftInset(), getHeight() - titleBg.getHeight());
            addActor(titleBg);
            DisposableImage contentBg = new DisposableImage(new NinePatchDrawable(new NinePatch(atlas.findRegion("bg_content"), 30, 30, 30, 30)));
            // The panel fills the space under the title strip less a 5-unit gap: on a 720-high
            // stage the strip starts at 609 and the panel ends at 604.
            contentBg.setSize(getWidth() - 2 * getLeftInset(), getHeight() - 111 - 5);
            contentBg.setPosition(getLeftInset(), 0);
            addActor(contentBg);
            DisposableImage back = new DisposableImage(atlas.findRegion("ic_back"));
            // The back icon sits 30 units in from the inset, with its bottom 92 units below the
            // stage's top.
            back.setPosition(getLeftInset() + 30, getHeight() - 92);
            addActor(back);
            back.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    handleBack();
                }

            });
            DisposableImage title = new DisposableImage(atlas.findRegion("ic_parent_assistant"));
            title.setPosition(titleBg.getX() + (titleBg.getWidth() - title.getWidth()) / 2, titleBg.getY() + (titleBg.getHeight() - title.getHeight()) / 2);
            addActor(title);
            DisposableImage classCenter = new DisposableImage(atlas.findRegion("ic_class_center"));
            // The gap between tiles is the width left after four tile widths and a 200-unit margin
            // on each side, split three ways: a 1280-wide stage with 180-wide tiles gives (1280 -
            // 720 - 400) / 3 ≈ 53.3. All four tiles are spaced with classCenter's width.
            float offset = (getWidth() - classCenter.getWidth() * 4 - 200 * 2) / 3;
            // Centred vertically in contentBg, which starts at y = 0; the other tiles copy this y.
            classCenter.setPosition(200, (contentBg.getHeight() - classCenter.getHeight()) / 2);
            classCenter.addListener(new ClickListener() {
                @Override
                public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                    // Dims the red channel as press feedback; returning true makes the listener
                    // receive the matching touchUp.
                    classCenter.getColor().r = 0.8f;
                    return true;
                }

                @Override
                public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                    classCenter.getColor().r = 1;
                    // The action runs in touchUp, so any release after a press on the tile opens
                    // the page and the colour is restored first.
                    StorageManager.getInstance().getPlatform().openCourseCenter(Gdx.app, "2");
                    // Pauses the stage while the platform page is in front.
                    setPaused(true);
                }
            });
            DisposableImage messageCenter = new DisposableImage(atlas.findRegion("ic_message_center"));
            messageCenter.setPosition(classCenter.getX() + messageCenter.getWidth() + offset, classCenter.getY());
            messageCenter.addListener(new ClickListener() {
                @Override
                public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                    messageCenter.getColor().r = 0.8f;
                    return true;
                }

                @Override
                public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                    messageCenter.getColor().r = 1;
                    StorageManager.getInstance().getPlatform().openMessageCenter(Gdx.app);
                    setPaused(true);
                }
            });
            DisposableImage personalCenter = new DisposableImage(atlas.findRegion("ic_personal_center"));
            personalCenter.setPosition(messageCenter.getX() + personalCenter.getWidth() + offset, classCenter.getY());
            personalCenter.addListener(new ClickListener() {
                @Override
                public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                    personalCenter.getColor().r = 0.8f;
                    return true;
                }

                @Override
                public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                    personalCenter.getColor().r = 1;
                    // Blocks further taps so a second transition cannot start; the completion
                    // runnable below makes the tile touchable again.
                    personalCenter.setTouchable(Touchable.disabled);
                    PersonalInfoScreen personalInfoScreen = new PersonalInfoScreen();
                    // The target stage builds its actors before it is passed to ScreenTransition.
                    personalInfoScreen.buildUi();
                    ScreenTransition.start(ParentCenterScreen.this, personalInfoScreen, new Runnable() {
                        @Override
                        public void run() {
                            personalCenter.setTouchable(Touchable.enabled);
                        }
                    });
                }

                @Override
                public void clicked(InputEvent event, float x, float y) {
                }

            });
            DisposableImage setting = new DisposableImage(atlas.findRegion("ic_setting_center"));
            setting.setPosition(personalCenter.getX() + setting.getWidth() + offset, classCenter.getY());

            setting.addListener(new ClickListener() {
                @Override
                public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                    setting.getColor().r = 0.8f;
                    return true;
                }

                @Override
                public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                    setting.getColor().r = 1;
                    setting.setTouchable(Touchable.disabled);
                    SettingsScreen settingsScreen = new SettingsScreen();
                    settingsScreen.buildUi();
                    ScreenTransition.start(ParentCenterScreen.this, settingsScreen, new Runnable() {
                        @Override
                        public void run() {
                            setting.setTouchable(Touchable.enabled);
                        }
                    });
                }
            });


            // The tiles are added after contentBg, so they draw above the panel.
            addActor(classCenter);
            addActor(messageCenter);
            addActor(setting);
            addActor(personalCenter);


        }
    }

    @Override
    public void enableTouch() {
        super.enableTouch();
        // Runs after the base class has enabled touch, each time this stage becomes touchable.
        ensureLoggedIn();
    }

    @Override
    public void handleBack() {
        // The completion runnable disposes this stage, which unloads the parents group and clears
        // MainGame's reference to it.
        ScreenTransition.start(this, MainGame.getInstance().homeStage, new Runnable() {
            @Override
            public void run() {
                dispose();
            }
        });
    }
}
