/*
 * A tabbed settings stage. buildUi runs once: it adds the title bar, the content background and
 * the back button, then calls buildTabs. buildTabs stacks three tab images and a content area.
 * Releasing a tab swaps its image to the selected one, resets the other tabs and shows one panel.
 * Each panel is built lazily once, cached in a field and reused; each one sizes itself from
 * contentWidth, which buildTabs sets before the first panel is built. Checkbox and slider changes
 * are written out straight away; dispose frees the fonts the panels created.
 */
package com.elrotro.mgarden.account.ui;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.NinePatch;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.CheckBox;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Slider;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.elrotro.mgarden.popup.AppUpdater;
import com.elrotro.mgarden.game.MainGame;
import com.elrotro.mgarden.utils.classcache.AppPreferences;
import com.elrotro.mgarden.utils.storage.StorageManager;
import com.elrotro.mgarden.utils.widgets.AssetLoader;
import com.elrotro.mgarden.utils.widgets.BaseStage;
import com.elrotro.mgarden.utils.widgets.DisposableImage;
import com.elrotro.mgarden.utils.widgets.IconButton;
import com.elrotro.mgarden.utils.widgets.ScreenTransition;

import net.mwplay.nativefont.NativeFont;
import net.mwplay.nativefont.NativeLabel;

public class SettingsScreen extends BaseStage{

    /**
     * Set on the first buildUi call so that later calls add nothing, which stops the whole UI from
     * being stacked twice.
     */
    boolean loaded = false;

    /**
     * Created only when the about panel is first built; dispose frees it and nulls it.
     */
    NativeFont font;
    /**
     * Created with the general panel and shared through one style by both checkboxes; freed in
     * dispose.
     */
    BitmapFont checkBoxFont;
    /**
     * Each panel field stays null until its tab is first shown, then holds the same Group for the
     * life of the screen, so widget states persist across tab switches.
     */
    Group generalGroup;

    Group brightnessGroup;

    Group aboutGroup;

    /**
     * Width of the content background, set in buildTabs; panels built before that would be sized
     * from 0.
     */
    private float contentWidth;

    /**
     * Lazily builds two rows, the music toggle and the parent-password toggle, each bound to a
     * boolean preference; later calls return the cached group.
     */
    private Group buildGeneralGroup(final TextureAtlas atlas){
        if(generalGroup == null) {
            generalGroup = new Group();
            generalGroup.setSize(contentWidth, 563f);
            Image bgBar = new Image(new NinePatchDrawable(new NinePatch(atlas.findRegion("bg_setting_list"), 10, 10, 10, 10)));
            bgBar.setSize(contentWidth - 100f, 131f);
            // Rows are laid out from the top of a 563-high group: y = 563 - 20 - 131 = 412.
            bgBar.setPosition(50,generalGroup.getHeight() - 20 - bgBar.getHeight());
            generalGroup.addActor(bgBar);

            CheckBox.CheckBoxStyle checkBoxStyle = new CheckBox.CheckBoxStyle();
            // The chained assignment also keeps the font in the field so dispose can release it.
            checkBoxStyle.font = checkBoxFont = new BitmapFont();
            checkBoxStyle.checkboxOff =new TextureRegionDrawable(atlas.findRegion("button_off"));
            checkBoxStyle.checkboxOn =new TextureRegionDrawable(atlas.findRegion("button_on"));

            final CheckBox musicCheckBox = new CheckBox("", checkBoxStyle);
            // With Align.right, x is the checkbox's right edge, 150 in from the bar's right edge,
            // and y is its vertical centre.
            musicCheckBox.setPosition(bgBar.getRight() - 150 , bgBar.getY(Align.center), Align.right);
            musicCheckBox.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    // The Button's own click listener, added in its constructor, runs before this
                    // one and has already toggled the state, so isChecked is the new value.
                    AppPreferences.getInstance().prefs.putBoolean("sp_bg_music_enable",musicCheckBox.isChecked());
                    // Flushing on every click stores the change at once instead of waiting for a
                    // later save.
                    AppPreferences.getInstance().prefs.flush();
                }
            });
            Image txtMusic = new Image(atlas.findRegion("txt_music"));
            txtMusic.setPosition(bgBar.getX() + 50 , bgBar.getY() + (bgBar.getHeight() - txtMusic.getHeight()) /2f);
            generalGroup.addActor(txtMusic);
            generalGroup.addActor(musicCheckBox);

            Image bgParentPwd = new Image(new NinePatchDrawable(new NinePatch(atlas.findRegion("bg_setting_list"), 10, 10, 10, 10)));
            bgParentPwd.setSize(contentWidth - 100f, 131f);
            // Second row sits 20 below the first: y = 412 - 20 - 131 = 261.
            bgParentPwd.setPosition(50 ,bgBar.getY()  - 20 - bgParentPwd.getHeight());
            generalGroup.addActor(bgParentPwd);

            final CheckBox parentPwdCheckBox = new CheckBox("", checkBoxStyle);
            parentPwdCheckBox.setPosition(bgParentPwd.getRight() - 150 , bgParentPwd.getY(Align.center), Align.right);
            generalGroup.addActor(parentPwdCheckBox);

            Image txtParentPwd = new Image(atlas.findRegion("txt_password"));
            txtParentPwd.setPosition(bgParentPwd.getX() + 50 , bgParentPwd.getY() + (bgParentPwd.getHeight() - txtParentPwd.getHeight()) /2f);
            generalGroup.addActor(txtParentPwd);
            parentPwdCheckBox.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    AppPreferences.getInstance().prefs.putBoolean("sp_parent_pwd_keyboard_enable",parentPwdCheckBox.isChecked());
                    AppPreferences.getInstance().prefs.flush();
                }
            });

            // Initial states are loaded after the listeners are attached. setChecked does not
            // produce a click, so loading does not write the preferences back. A missing key
            // defaults to enabled.
            parentPwdCheckBox.setChecked(AppPreferences.getInstance().prefs.getBoolean("sp_parent_pwd_keyboard_enable",true));
            musicCheckBox.setChecked(AppPreferences.getInstance().prefs.getBoolean("sp_bg_music_enable",true));
        }
        return generalGroup;
    }


    /**
     * Builds the tab column and the content area beside it, records contentWidth, then opens on
     * the eye tab with the brightness panel. Each tab handler swaps images and replaces the
     * content group's single child.
     */
    public void buildTabs(final TextureAtlas atlas){
        final Group tabs = new Group();

        final TextureAtlas.AtlasRegion eye_selected_top = atlas.findRegion("tab_eye_setting_selected");
        final TextureAtlas.AtlasRegion eye_unselected_top = atlas.findRegion("tab_eye_setting_unselected");
        // Tab group width is the wider of the two eye-tab regions; every tab is placed at width
        // minus its own width, so all are right-aligned to one edge.
        float tabWidth = Math.max(eye_selected_top.getRegionWidth(),eye_unselected_top.getRegionWidth());
        tabs.setWidth(tabWidth);

        final Image abutTab = new Image(atlas.findRegion("tab_abut_unselected"));
        abutTab.setPosition(tabs.getWidth() - abutTab.getWidth(),0);
        // The user object holds the unselected region name; tab handlers read it to put every
        // other tab back to its unselected image.
        abutTab.setUserObject("tab_abut_unselected");

        final Image perTab = new Image(atlas.findRegion("tab_personality_setting_unselected"));
        // Each tab rises by 90% of its own height, so neighbouring tabs overlap by 10%; toFront on
        // selection draws the chosen tab over its neighbours.
        perTab.setPosition(tabs.getWidth() - perTab.getWidth(),abutTab.getY() + perTab.getHeight() * 0.9f);
        perTab.setUserObject("tab_personality_setting_unselected");


        final Image eyeTab = new Image(eye_unselected_top);
        eyeTab.setUserObject("tab_eye_setting_unselected");

        eyeTab.setPosition(tabs.getWidth() - eyeTab.getWidth(),perTab.getY() + eyeTab.getHeight() * 0.9f);

        tabs.addActor(abutTab);
        tabs.addActor(perTab);
        tabs.addActor(eyeTab);

        // A fixed height, not taken from the children; it places the tab group 145 below the stage
        // top.
        tabs.setHeight(445.5f);

        tabs.setPosition(getLeftInset(),getHeight() - 145 - tabs.getHeight());
        addActor(tabs);


        Image contentBgImage = new Image(new NinePatchDrawable(new NinePatch(atlas.findRegion("bg_content_upper"), 30, 30, 30, 30)));
        // Width = stage width minus both insets, tab width and 30. E.g. stage 1280, inset 0, tabs
        // 200 gives 1050; placed at x 210, it leaves 20 on the right.
        contentBgImage.setSize(getWidth() - (getLeftInset() * 2) - tabs.getWidth() - 30 , 603);
        contentWidth = contentBgImage.getWidth();
        // y = height - 745, so the 603-high background ends 142 below the top.
        contentBgImage.setPosition(tabs.getX() + tabs.getWidth() + 10 , getHeight() - 587  - 158);
        addActor(contentBgImage);
        Image lineImage1 =  new Image(new TextureRegionDrawable(atlas.findRegion("line_connect")));
        // The connector is centred at tabs right + 10, the content background's left edge; the
        // next three sit 85 lower each.
        lineImage1.setPosition(tabs.getX() + tabs.getWidth()  - lineImage1.getWidth() / 2f  + 10, getHeight() - 225);
        addActor(lineImage1);
        Image lineImage2 =  new Image(new TextureRegionDrawable(atlas.findRegion("line_connect")));
        lineImage2.setPosition(lineImage1.getX(), lineImage1.getY() - 85);
        addActor(lineImage2);
        Image lineImage3 =  new Image(new TextureRegionDrawable(atlas.findRegion("line_connect")));
        lineImage3.setPosition(lineImage1.getX(), lineImage2.getY() - 85);
        addActor(lineImage3);
        Image lineImage4 =  new Image(new TextureRegionDrawable(atlas.findRegion("line_connect")));
        lineImage4.setPosition(lineImage1.getX(), lineImage3.getY() - 85);
        addActor(lineImage4);


        final Group contentGroup = new Group();
        // The content area is inset 20 on every side of its background.
        contentGroup.setSize(contentBgImage.getWidth() - 40, contentBgImage.getHeight() - 40);
        contentGroup.setPosition(contentBgImage.getX() + 20, contentBgImage.getY() + 20);
        addActor(contentGroup);

        eyeTab.addListener(new ClickListener(){
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                // Dimming the red channel marks the press; returning true makes the listener
                // receive the matching touchUp, which restores it.
                eyeTab.getColor().r = 0.8f;
                return true;
            }

            @Override
            public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                eyeTab.getColor().r = 1f;
                eyeTab.toFront();

                eyeTab.setDrawable(new TextureRegionDrawable(atlas.findRegion("tab_eye_setting_selected")));
                // Every other child is reset from its stored region name; the cast holds because
                // only the three Images are added to tabs.
                for(Actor image:tabs.getChildren()){
                    if(image != eyeTab ) {
                        ((Image)image).setDrawable(new TextureRegionDrawable(atlas.findRegion("" + image.getUserObject())));
                    }
                }
                // clear only detaches the previous panel; the cached Group keeps its widgets and
                // can be re-added later.
                contentGroup.clear();
                contentGroup.addActor(buildBrightnessGroup(atlas));
            }
        });
        // Repeats the eye tab's release steps without the colour change so the screen opens on the
        // brightness panel; contentWidth is already set above.
        eyeTab.toFront();

        eyeTab.setDrawable(new TextureRegionDrawable(atlas.findRegion("tab_eye_setting_selected")));
        for(Actor image:tabs.getChildren()){
            if(image != eyeTab ) {
                ((Image)image).setDrawable(new TextureRegionDrawable(atlas.findRegion("" + image.getUserObject())));
            }
        }
        contentGroup.clear();
        contentGroup.addActor(buildBrightnessGroup(atlas));



        // Same press and release pattern as the eye tab; this tab shows the about panel.
        abutTab.addListener(new ClickListener(){
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                abutTab.getColor().r = 0.8f;
                return true;
            }

            @Override
            public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                abutTab.getColor().r = 1f;
                abutTab.toFront();
                abutTab.setDrawable(new TextureRegionDrawable(atlas.findRegion("tab_abut_selected")));
                for(Actor image:tabs.getChildren()){
                    if(image != abutTab ) {
                        ((Image)image).setDrawable(new TextureRegionDrawable(atlas.findRegion("" + image.getUserObject())));
                    }
                }
                contentGroup.clear();
                contentGroup.addActor(buildAboutGroup(atlas));
            }
        });

        // Same pattern again; this tab shows the general panel with the two toggles.
        perTab.addListener(new ClickListener(){
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                perTab.getColor().r = 0.8f;
                return true;
            }

            @Override
            public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                perTab.getColor().r = 1f;
                perTab.toFront();
                perTab.setDrawable(new TextureRegionDrawable(atlas.findRegion("tab_personality_setting_selected")));
                for(Actor image:tabs.getChildren()){
                    if(image != perTab ) {
                        ((Image)image).setDrawable(new TextureRegionDrawable(atlas.findRegion("" + image.getUserObject())));
                    }
                }
                contentGroup.clear();
                contentGroup.addActor(buildGeneralGroup(atlas));
            }
        });

    }

    /**
     * Lazily builds one row with a label, an icon and a brightness slider seeded from the
     * platform's current brightness.
     */
    Group buildBrightnessGroup(TextureAtlas atlas){
        if(brightnessGroup == null) {
            brightnessGroup = new Group();
            brightnessGroup.setSize(contentWidth, 563f);

            Image bgBar = new Image(new NinePatchDrawable(new NinePatch(atlas.findRegion("bg_setting_list"), 10, 10, 10, 10)));
            bgBar.setSize(contentWidth - 100f, 131f);
            bgBar.setPosition(50,brightnessGroup.getHeight() - 20 - bgBar.getHeight());
            brightnessGroup.addActor(bgBar);

            Image txtPercent = new Image(atlas.findRegion("txt_lighteness"));
            txtPercent.setPosition(bgBar.getX() + 50 , bgBar.getY() + (bgBar.getHeight() - txtPercent.getHeight()) /2f);
            brightnessGroup.addActor(txtPercent);
            Image icBright = new Image(atlas.findRegion("ic_setting_lighteness"));
            icBright.setPosition(txtPercent.getX() + txtPercent.getWidth() + 100, bgBar.getY() + (bgBar.getHeight() - icBright.getHeight()) /2f);
            brightnessGroup.addActor(icBright);

            Slider.SliderStyle style = new Slider.SliderStyle(new NinePatchDrawable(new NinePatch(atlas.findRegion("ic_setting_lighteness_adjust_track"), 2, 2, 2, 2)),
                    new TextureRegionDrawable(atlas.findRegion("ic_setting_lighteness_adjust_sliding")));
            // Range 0 to 255 in steps of 1; the stored value is applied after the range is set, so
            // it lands inside it.
            final Slider slider = new Slider(0f,255f,1f,false,style);
            slider.setValue(StorageManager.getInstance().getPlatform().getScreenBrightness(Gdx.app));
            // Two thirds of the bar width, e.g. bar 950 gives about 633.3.
            slider.setWidth(bgBar.getWidth() / 3f * 2f);
            slider.setPosition(icBright.getX() + icBright.getWidth() * 3f /2f, bgBar.getY() + (bgBar.getHeight() - slider.getHeight()) /2f);
            brightnessGroup.addActor(slider);

            // Scene2d delivers the touch to every listener on the slider, so dragging still moves
            // the knob, but brightness is applied only on release, as an int.
            slider.addListener(new ClickListener() {
                @Override
                public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                    slider.getColor().r = 0.8f;
                    return true;
                }

                @Override
                public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                    slider.getColor().r = 1;
                    StorageManager.getInstance().getPlatform().setScreenBrightness(Gdx.app, (int) slider.getValue());
                }
            });
        }

        return brightnessGroup;





    }

    /**
     * Lazily builds an update row with a button, a caption and a version label, and an about box
     * below it filling the rest of the panel.
     */
    Group buildAboutGroup(final TextureAtlas atlas){
        if(aboutGroup == null) {
            aboutGroup = new Group();
            aboutGroup.setSize(contentWidth, 563f);


            Image bgBar = new Image(new NinePatchDrawable(new NinePatch(atlas.findRegion("bg_setting_list"), 10, 10, 10, 10)));
            bgBar.setSize(contentWidth - 100f, 131f);
            bgBar.setPosition(50,aboutGroup.getHeight() - 20 - bgBar.getHeight());
            aboutGroup.addActor(bgBar);


            final IconButton updateButton = new IconButton(atlas.findRegion("button_update"));
            updateButton.addListener(new ClickListener(){
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    // On Android with a particular channel name (case-insensitive) the platform
                    // handles the update check; everywhere else AppUpdater does, given this stage
                    // and the button.
                    if(Gdx.app.getType() == Application.ApplicationType.Android &&
                            StorageManager.getInstance().getPlatform().getChannel().equalsIgnoreCase("baidu")){
                        StorageManager.getInstance().getPlatform().checkAppUpdate(Gdx.app,true);
                    }else {
                        AppUpdater.check(SettingsScreen.this, true,updateButton);
                    }
                }
            });
            updateButton.setPosition(bgBar.getX() + bgBar.getWidth() - updateButton.getWidth() - 50, bgBar.getY() + bgBar.getHeight() /5);
            aboutGroup.addActor(updateButton);

            Image updateTxt = new Image(atlas.findRegion("txt_update"));
            updateTxt.setPosition(bgBar.getX() + 50, bgBar.getY() + bgBar.getHeight() - updateTxt.getHeight() - 30);
            aboutGroup.addActor(updateTxt);

            font = new NativeFont();
            font.setColor(Color.BLACK);
            font.setStrokeWidth(5);
            font.setSize(18);
            // Label text is a fixed prefix followed by the platform's version name, drawn with the
            // native font set up just above.
            NativeLabel nativeLabel = new NativeLabel("当前系统版本：v " + StorageManager.getInstance().getPlatform().getVersionName(), font, Color.BLACK);

            nativeLabel.setPosition(updateTxt.getX(),updateTxt.getY() - 40);

            aboutGroup.addActor(nativeLabel);

            Image abutBgBar = new Image(new NinePatchDrawable(new NinePatch(atlas.findRegion("bg_setting_list"), 10, 10, 10, 10)));
            // About box height = 563 - 30 - 20 - 131 = 382; placed 20 below the update row, its
            // bottom is at 412 - 20 - 382 = 10.
            abutBgBar.setSize(contentWidth - 100f, aboutGroup.getHeight() - 30 - 20 - bgBar.getHeight());
            abutBgBar.setPosition(50,bgBar.getY() - 20 -  abutBgBar.getHeight());
            aboutGroup.addActor(abutBgBar);

            Image abutTitle = new Image(atlas.findRegion("txt_abut"));
            abutTitle.setPosition(abutBgBar.getX() + (abutBgBar.getWidth() - abutTitle.getWidth()) /2f ,abutBgBar.getY() + 30);
            aboutGroup.addActor(abutTitle);

            Image abutContent = new Image(atlas.findRegion("pic_abut_content_title"));
            // Scene2d's y axis points up, so the title sits 30 above the box bottom and the
            // content image 20 above the title.
            abutContent.setPosition(abutBgBar.getX() + (abutBgBar.getWidth() - abutContent.getWidth()) /2f ,abutTitle.getY() + abutTitle.getHeight() + 20);
            aboutGroup.addActor(abutContent);
        }
        return aboutGroup;
    }

    /**
     * Frees the two fonts this screen made, then clears the game's reference to this screen.
     */
    @Override
    public void dispose() {
        super.dispose();
        // Nulling after dispose makes a second dispose call skip the fonts instead of freeing them
        // twice.
        if(font != null){font.dispose();font = null;}
        if(checkBoxFont != null){checkBoxFont.dispose();checkBoxFont = null;}

        // Clears the app's accountSettingsScreen reference when this screen is torn down.
        MainGame.getInstance().accountSettingsScreen = null;
    }

    @Override
    public void buildUi() {
        // buildUi may be called more than once; only the first call builds anything.
        if(!loaded){
            loaded = true;
            // The atlas must already be loaded in AssetLoader; every region name below is looked
            // up in it.
            final TextureAtlas atlas = AssetLoader.getInstance().get("parents/parent.atlas",TextureAtlas.class);


            // Split sizes are left 20, right 20, top 1, bottom 20, so only the middle band
            // stretches when resized.
            DisposableImage title = new DisposableImage(new NinePatchDrawable(new NinePatch(atlas.findRegion("bg_title"), 20, 20, 1, 20)));
            title.setSize(getWidth()-(getLeftInset() * 2), 111);
            title.setPosition(getLeftInset(), getHeight()-title.getHeight());
            addActor(title);

            DisposableImage content = new DisposableImage(new NinePatchDrawable(new NinePatch(atlas.findRegion("bg_content"), 30, 30, 30, 30)));
            content.setPosition(getLeftInset(), 0);
            // The content panel runs from the stage bottom to 5 below the title bar.
            content.setSize(getWidth()-(getLeftInset() * 2), getHeight()-title.getHeight() - 5);
            addActor(content);


            final DisposableImage back = new DisposableImage(atlas.findRegion("ic_back"));
            // Back button sits 30 in from the left inset and 92 below the top.
            back.setPosition(getLeftInset() + 30, getHeight() - 92);
            addActor(back);

            back.addListener(new ClickListener(){
                @Override
                public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                    back.getColor().r = 0.8f;
                    return true;
                }

                @Override
                public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                    back.getColor().r = 1f;
                    handleBack();
                }
            });


            DisposableImage settingTitle = new DisposableImage(atlas.findRegion("ic_setting_title"));

            settingTitle.setPosition(title.getX() + (title.getWidth() - settingTitle.getWidth())/2f, title.getY() + (title.getHeight() - settingTitle.getHeight())/2f);
            addActor(settingTitle);
            buildTabs(atlas);
        }
    }

    @Override
    public void handleBack() {
        // dispose runs in the completion callback, so this stage stays alive while the transition
        // still draws it.
        ScreenTransition.start(this, MainGame.getInstance().parentsScreen, new Runnable() {
            @Override
            public void run() {
                dispose();
            }
        });

    }
}
