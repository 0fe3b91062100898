/*
 * Builds a libGDX scene2d stage for a personal-info screen: a title bar with a back button, two
 * stacked tabs on the left and a content panel on the right whose contents swap between a profile
 * group and an account group, each built once and then cached. Profile edits (nickname, gender,
 * birthday) go through UserApi.updateUserField and, on success, update the shared UserInfo
 * singleton and pass it back to UserInfo.init. The account group opens a password reset dialog
 * with a 60-second code countdown, and has a logout button. Logout and a successful reset both
 * clear the "user" preferences, queue LoginScreen on MainGame's loadingStage and dispose this
 * stage when the transition ends. buildUi must run first, because it creates the shared font and
 * calls buildLayout, which sets contentWidth for both tab builders.
 */
package com.elrotro.mgarden.account.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.NinePatch;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.CheckBox;
import com.badlogic.gdx.scenes.scene2d.ui.Dialog;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.ui.Window;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Disposable;
import com.elrotro.mgarden.login.LoginScreen;
import com.elrotro.mgarden.game.MainGame;
import com.elrotro.mgarden.utils.storage.StorageManager;
import com.elrotro.mgarden.utils.classcache.AppPreferences;
import com.elrotro.mgarden.utils.widgets.ActorUtils;
import com.elrotro.mgarden.utils.widgets.AssetLoader;
import com.elrotro.mgarden.utils.widgets.BaseStage;
import com.elrotro.mgarden.utils.widgets.DisposableImage;
import com.elrotro.mgarden.utils.widgets.IconButton;
import com.elrotro.mgarden.utils.widgets.ScreenTransition;
import com.elrotro.mgarden.utils.netutils.NetClient;
import com.elrotro.mgarden.utils.netutils.NetResult;
import com.elrotro.mgarden.utils.netutils.UserApi;
import com.elrotro.mgarden.utils.netutils.UserInfo;
import com.elrotro.mgarden.utils.netutils.UserResult;

import java.sql.Time;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import net.mwplay.nativefont.NativeFont;
import net.mwplay.nativefont.NativeLabel;
import net.mwplay.nativefont.NativeTextField;

/**
 * A BaseStage whose actors are created in one pass on the first buildUi call; the font and cursor
 * drawable it owns are shared by the tabs, the password dialog and the nickname editor, and are
 * freed in dispose.
 */
public class PersonalInfoScreen extends BaseStage {
    /**
     * Set on the first buildUi call so that later calls return without adding a second copy of
     * every actor.
     */
    private boolean initialized;
    /**
     * Created in buildUi at size 22 and used by every label, checkbox, dialog title and text field
     * on this screen; dispose frees it and sets it to null.
     */
    NativeFont font;
    /**
     * Null until the first PasswordResetDialog creates a 2x20 cursor texture; later dialogs reuse
     * it, and NicknameEditor receives it, so an editor opened after that point makes no texture of
     * its own.
     */
    TextureRegionDrawable cursorDrawable;
    /**
     * Profile tab content, created on the first buildInfoGroup call and reused afterwards, so
     * switching tabs keeps the same actors and their current values.
     */
    Group infoGroup;
    /**
     * Account tab content, created on the first buildPasswordGroup call and reused in the same way
     * as infoGroup.
     */
    Group passwordGroup;

    /**
     * Lays out the tab column, three connector lines and the content panel, then wires the two
     * tabs so that releasing one shows its selected image, resets the other to its unselected
     * image and swaps the cached content group into the panel. It ends in the profile tab state.
     * Runs from buildUi after the font exists, because buildInfoGroup uses it.
     */
    public void buildLayout(final TextureAtlas atlas) {
        final Group tabGroup = new Group();
        TextureAtlas.AtlasRegion infoSelected = atlas.findRegion("tab_aby_information_selected");
        TextureAtlas.AtlasRegion infoUnselected = atlas.findRegion("tab_aby_information_unselected");
        // The column is as wide as the wider of the two profile-tab images, so both tabs can be
        // right-aligned on the same edge whichever image is showing.
        tabGroup.setWidth(Math.max(infoSelected.getRegionWidth(), infoUnselected.getRegionWidth()));

        final Image accountManagement = new Image(atlas.findRegion("tab_account_management_unselected"));
        accountManagement.setPosition(tabGroup.getWidth() - accountManagement.getWidth(), 0);
        // The user object stores the unselected region name; the click handlers look this name up
        // again to restore a tab's unselected image.
        accountManagement.setUserObject("tab_account_management_unselected");

        final Image information = new Image(infoUnselected);
        information.setUserObject("tab_aby_information_unselected");
        // The profile tab sits above the account tab at 0.9 of its own height, so the two overlap
        // by a tenth of a tab; whichever is brought to front covers the shared strip.
        information.setPosition(tabGroup.getWidth() - information.getWidth(), accountManagement.getY() + information.getHeight() * 0.9f);

        tabGroup.addActor(accountManagement);
        tabGroup.addActor(information);

        tabGroup.setHeight(297);
        // The column has a fixed height of 297 and its top edge sits 145 below the top of the
        // stage.
        tabGroup.setPosition(getLeftInset(), getHeight() - 145 - tabGroup.getHeight());
        addActor(tabGroup);

        Image bgContentUpper = new Image(new NinePatchDrawable(new NinePatch(atlas.findRegion("bg_content_upper"), 30, 30, 30, 30)));
        // Panel width is the stage width minus both side insets, the tab column and 30 more; for
        // example a 1280-wide stage with no inset and a 200-wide column gives 1050.
        bgContentUpper.setSize(getWidth() - 2 * getLeftInset() - tabGroup.getWidth() - 30, 603);
        // Both tab builders size their groups from contentWidth, so neither may run before this
        // line.
        contentWidth = bgContentUpper.getWidth();
        // The panel starts 10 right of the tab column; with height 603 and y at height minus 745,
        // its top edge is 142 below the top of the stage.
        bgContentUpper.setPosition(tabGroup.getX() + tabGroup.getWidth() + 10, getHeight() - 745);
        addActor(bgContentUpper);

        Image lineConnect = new Image(new TextureRegionDrawable(atlas.findRegion("line_connect")));
        // The first connector is centered on the tab column's right edge plus 10, so it bridges
        // the gap between the tabs and the panel.
        lineConnect.setPosition(tabGroup.getX() + tabGroup.getWidth() - lineConnect.getWidth() / 2 + 10, getHeight() - 225);
        addActor(lineConnect);

        Image lineConnect2 = new Image(new TextureRegionDrawable(atlas.findRegion("line_connect")));
        // Each further connector is placed 85 below the one before it.
        lineConnect2.setPosition(lineConnect.getX(), lineConnect.getY() - 85);
        addActor(lineConnect2);

        Image lineConnect3 = new Image(new TextureRegionDrawable(atlas.findRegion("line_connect")));
        lineConnect3.setPosition(lineConnect.getX(), lineConnect2.getY() - 85);
        addActor(lineConnect3);

        final Group contentGroup = new Group();
        contentGroup.setSize(bgContentUpper.getWidth() - 40, bgContentUpper.getHeight() - 40);
        // The content group is inset 20 on every side of the panel, so it is 40 smaller in each
        // direction.
        contentGroup.setPosition(bgContentUpper.getX() + 20, bgContentUpper.getY() + 20);

        addActor(contentGroup);

        // Pressing tints the tab by lowering its red channel to 0.8; touchDown returns true so
        // that this listener receives the matching touchUp.
        accountManagement.addListener(new ClickListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                accountManagement.getColor().r = 0.8f;
                return true;
            }

            @Override
            public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                accountManagement.getColor().r = 1f;
                // Bringing the tab to front makes it cover the overlapping strip of the other tab.
                accountManagement.toFront();
                accountManagement.setDrawable(new TextureRegionDrawable(atlas.findRegion("tab_account_management_selected")));

                for (Actor actor : tabGroup.getChildren()) {
                    if (actor != accountManagement) {
                        Image image = (Image) actor;
                        // The other tab gets its unselected image back by looking up the region
                        // name stored in its user object; concatenating with "" turns the object
                        // into that name.
                        image.setDrawable(new TextureRegionDrawable(atlas.findRegion("" + actor.getUserObject())));
                    }
                }
                // clear only detaches the current content from the panel; the cached group itself
                // stays in its field and keeps its state for the next switch.
                contentGroup.clear();
                contentGroup.addActor(buildPasswordGroup(atlas));
            }
        });

        // Mirrors the account tab listener but selects the profile tab and shows the profile
        // content.
        information.addListener(new ClickListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                information.getColor().r = 0.8f;
                return true;
            }

            @Override
            public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                information.getColor().r = 1f;
                information.toFront();
                information.setDrawable(new TextureRegionDrawable(atlas.findRegion("tab_aby_information_selected")));

                for (Actor actor : tabGroup.getChildren()) {
                    if (actor != information) {
                        Image image = (Image) actor;
                        image.setDrawable(new TextureRegionDrawable(atlas.findRegion("" + actor.getUserObject())));
                    }
                }
                contentGroup.clear();
                contentGroup.addActor(buildInfoGroup(atlas));
            }
        });

        // Sets up the same state a release on the profile tab would, without the press tint.
        information.toFront();
        information.setDrawable(new TextureRegionDrawable(atlas.findRegion("tab_aby_information_selected")));

        for (Actor actor : tabGroup.getChildren()) {
            if (actor != information) {
                Image image = (Image) actor;
                image.setDrawable(new TextureRegionDrawable(atlas.findRegion("" + actor.getUserObject())));
            }
        }

        contentGroup.clear();
        contentGroup.addActor(buildInfoGroup(atlas));
    }

    /**
     * Set in buildLayout and read by both tab builders; it stays 0 until buildLayout has run.
     */
    private float contentWidth;

    /**
     * Builds, on the first call only, four 120-high rows inside a 563-high group, each 15 below
     * the one above: the first row's y is 563 - 15 - 120 = 428, then 293, 158 and 23. Each row has
     * a bg_setting_list nine-patch, an icon at x 50 centered vertically and a value at three
     * quarters of the row width. Later calls return the cached group unchanged.
     */
    Group buildInfoGroup(final TextureAtlas atlas) {
        if (infoGroup == null) {
            infoGroup = new Group();
            infoGroup.setSize(contentWidth, 563);

            final Group phoneGroup = new Group();
            phoneGroup.setSize(contentWidth - 100, 120);

            Image item = new Image(new NinePatchDrawable(new NinePatch(atlas.findRegion("bg_setting_list"), 10, 10, 10, 10)));
            item.setSize(contentWidth - 100, 120);
            phoneGroup.addActor(item);

            phoneGroup.setPosition(50, infoGroup.getHeight() - 15 - phoneGroup.getHeight());

            Image icon = new Image(atlas.findRegion("txt_user"));
            icon.setPosition(50, (phoneGroup.getHeight() - icon.getHeight()) / 2);
            phoneGroup.addActor(icon);

            // The phone number is read from UserInfo once, at build time; (120 - 22) / 2 = 49
            // centers a 22-high line of text in the row.
            NativeLabel label = new NativeLabel(UserInfo.get().getPhone(), font, Color.BLACK);
            label.setPosition(phoneGroup.getWidth() * 3 / 4, (phoneGroup.getHeight() - 22) / 2);
            phoneGroup.addActor(label);
            infoGroup.addActor(phoneGroup);

            final Group nicknameGroup = new Group();
            nicknameGroup.setSize(contentWidth - 100, 120);
            item = new Image(new NinePatchDrawable(new NinePatch(atlas.findRegion("bg_setting_list"), 10, 10, 10, 10)));
            item.setSize(contentWidth - 100, 120);
            nicknameGroup.addActor(item);

            nicknameGroup.setPosition(50, phoneGroup.getY() - 15 - nicknameGroup.getHeight());

            icon = new Image(atlas.findRegion("txt_nickname"));
            icon.setPosition(50, (nicknameGroup.getHeight() - icon.getHeight()) / 2);
            nicknameGroup.addActor(icon);

            final NativeLabel nicknameLabel = new NativeLabel(UserInfo.get().getAlias(), font, Color.BLACK);
            // Uses phoneGroup's size for placement, which matches this row because every row is
            // contentWidth - 100 by 120.
            nicknameLabel.setPosition(phoneGroup.getWidth() * 3 / 4, (phoneGroup.getHeight() - 22) / 2);
            nicknameGroup.addActor(nicknameLabel);

            // Releasing the nickname row opens a NicknameEditor prefilled with the label's current
            // text; the editor adds itself and its overlay to this stage.
            nicknameGroup.addListener(new ClickListener() {
                @Override
                public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                    nicknameGroup.getColor().r = 0.8f;
                    return true;
                }

                @Override
                public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                    nicknameGroup.getColor().r = 1;
                    final NicknameEditor editor = new NicknameEditor(PersonalInfoScreen.this, nicknameLabel.getText().toString(), cursorDrawable, font);
                    // NicknameEditor runs this only after its close animation, and only when the
                    // entered name differs from the original and is not blank; it leaves that name
                    // in its user object.
                    editor.setOnConfirm(new Runnable() {
                        @Override
                        public void run() {

                            // Shows a loading indicator on the nickname row while the request
                            // runs; the label and UserInfo change only when the server reports
                            // success.
                            UserApi.updateUserField(UserInfo.get().getUid(), UserInfo.get().getToken(), "user.alias", "" + editor.getUserObject(), new NetClient.NetCallback<UserResult.UpdateInfoResult>(ActorUtils.showLoadingOn(nicknameGroup)) {
                                // A plain helper, not an override; success below forwards to it.
                                public void onUpdateSuccess(UserResult.UpdateInfoResult result) {
                                    nicknameLabel.setText("" + editor.getUserObject());
                                    UserInfo.get().setAlias("" + editor.getUserObject());
                                    UserInfo.init(UserInfo.get());
                                }

                                @Override
                                public void success(UserResult.UpdateInfoResult result) {
                                    onUpdateSuccess((UserResult.UpdateInfoResult) result);
                                }
                            });
                        }
                    });
                }
            });
            infoGroup.addActor(nicknameGroup);

            final Group genderGroup = new Group();
            genderGroup.setSize(contentWidth - 100, 120);
            item = new Image(new NinePatchDrawable(new NinePatch(atlas.findRegion("bg_setting_list"), 10, 10, 10, 10)));
            item.setSize(contentWidth - 100, 120);
            genderGroup.addActor(item);

            genderGroup.setPosition(50, nicknameGroup.getY() - 15 - genderGroup.getHeight());

            icon = new Image(atlas.findRegion("txt_gender"));
            // The icon is positioned here but added to the row only after both checkboxes, so it
            // is drawn above them.
            icon.setPosition(50, (genderGroup.getHeight() - icon.getHeight()) / 2);


            // One style is shared by both checkboxes, so changing it changes both.
            CheckBox.CheckBoxStyle checkBoxStyle = new CheckBox.CheckBoxStyle();
            checkBoxStyle.checkboxOff = new TextureRegionDrawable(atlas.findRegion("ic_unselected"));
            checkBoxStyle.checkboxOn = new TextureRegionDrawable(atlas.findRegion("ic_selected"));
            checkBoxStyle.font = font;
            checkBoxStyle.fontColor = Color.BLACK;


            final CheckBox princeBox = new CheckBox("小王子", checkBoxStyle);
            princeBox.setOrigin(Align.center);
            princeBox.setPosition(nicknameLabel.getX(), (genderGroup.getHeight() - princeBox.getHeight()) / 2);
            genderGroup.addActor(princeBox);

            final CheckBox princessBox = new CheckBox("小公主", checkBoxStyle);
            princessBox.setOrigin(Align.center);
            // The second checkbox sits 57 to the right of the first, at the same vertical center.
            princessBox.setPosition(princeBox.getX() + princeBox.getWidth() + 57, (genderGroup.getHeight() - princeBox.getHeight()) / 2);
            genderGroup.addActor(princessBox);

            // A sex value of 1 checks the first box; any other value, 0 included, checks the
            // second, so exactly one box starts checked.
            boolean isPrince = UserInfo.get().getSex() == 1;
            princeBox.setChecked(isPrince);
            princessBox.setChecked(!isPrince);

            // Button's own listener was added in its constructor, before this one, so the box has
            // already toggled when clicked runs. A click on an already checked box unchecks it,
            // and the first branch re-checks it without sending anything; a click on an unchecked
            // box leaves it checked, so the other box is cleared and "1" is sent.
            princeBox.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    if (!princeBox.isChecked()) {
                        princeBox.setChecked(true);
                    } else {
                        princessBox.setChecked(false);

                        UserApi.updateUserField(UserInfo.get().getUid(), UserInfo.get().getToken(), "user.sex", "1", new NetClient.NetCallback<UserResult.UpdateInfoResult>(ActorUtils.showLoadingOn(genderGroup)) {
                            public void onUpdateSuccess(UserResult.UpdateInfoResult result) {
                                UserInfo.get().setSex(1);
                                UserInfo.init(UserInfo.get());
                            }

                            // If the request fails, both boxes go back to the state they had
                            // before the click.
                            @Override
                            public void fail(NetResult result) {
                                princeBox.setChecked(false);
                                princessBox.setChecked(true);
                            }

                            @Override
                            public void success(UserResult.UpdateInfoResult result) {
                                onUpdateSuccess((UserResult.UpdateInfoResult) result);
                            }
                        });
                    }
                }
            });

            // Mirrors the first checkbox's listener, sending "0" and restoring the opposite state
            // on failure.
            princessBox.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    if (!princessBox.isChecked()) {
                        princessBox.setChecked(true);
                    } else {
                        princeBox.setChecked(false);

                        UserApi.updateUserField(UserInfo.get().getUid(), UserInfo.get().getToken(), "user.sex", "0", new NetClient.NetCallback<UserResult.UpdateInfoResult>(ActorUtils.showLoadingOn(genderGroup)) {
                            public void onUpdateSuccess(UserResult.UpdateInfoResult result) {
                                UserInfo.get().setSex(0);
                                UserInfo.init(UserInfo.get());
                            }

                            @Override
                            public void fail(NetResult result) {
                                princeBox.setChecked(true);
                                princessBox.setChecked(false);
                            }

                            @Override
                            public void success(UserResult.UpdateInfoResult result) {
                                onUpdateSuccess((UserResult.UpdateInfoResult) result);
                            }
                        });
                    }
                }
            });
            genderGroup.addActor(icon);
            infoGroup.addActor(genderGroup);

            final Group birthdayGroup = new Group();
            birthdayGroup.setSize(contentWidth - 100, 120);
            item = new Image(new NinePatchDrawable(new NinePatch(atlas.findRegion("bg_setting_list"), 10, 10, 10, 10)));
            item.setSize(contentWidth - 100, 120);
            birthdayGroup.addActor(item);

            birthdayGroup.setPosition(50, genderGroup.getY() - 15 - birthdayGroup.getHeight());

            icon = new Image(atlas.findRegion("txt_birthday"));
            icon.setPosition(50, (birthdayGroup.getHeight() - icon.getHeight()) / 2);
            birthdayGroup.addActor(icon);
            // Used when the stored birthday is 0 or negative.
            String date = "2016年1月1日";
            long time = UserInfo.get().getBirthday();
            if (time > 0) {
                Calendar calendar = Calendar.getInstance();
                // Calendar months count from 0, hence the + 1: a timestamp in January yields "1月".
                calendar.setTime(new Time(time));
                date = calendar.get(Calendar.YEAR) + "年" + (calendar.get(Calendar.MONTH) + 1) + "月" + calendar.get(Calendar.DAY_OF_MONTH)+"日";
            }

            final NativeLabel birthdayLabel = new NativeLabel(date, font, Color.BLACK);
            birthdayLabel.setPosition(birthdayGroup.getWidth() * 3 / 4, (phoneGroup.getHeight() - 22) / 2);
            birthdayGroup.addActor(birthdayLabel);

            infoGroup.addActor(birthdayGroup);


            // touchDown tints the row and calls super so ClickListener can track the press;
            // clicked then fires only when the pointer is released over the row.
            birthdayGroup.addListener(new ClickListener() {
                @Override
                public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                    birthdayGroup.getColor().r = 0.8f;

                    return super.touchDown(event, x, y, pointer, button);
                }

                @Override
                public void clicked(InputEvent event, float x, float y) {
                    // Asks the platform layer for a date picker, passing a title and the label's
                    // current text; the chosen text comes back through input.
                    StorageManager.getInstance().getPlatform().showDatePicker("选择宝宝生日", birthdayLabel.getText().toString(), new Input.TextInputListener() {
                        @Override
                        public void input(final String text) {
                            // Not lenient, so an out-of-range month or day does not roll into
                            // another date; a single-digit month and day still parse, so the label's
                            // own form, such as "2016年1月1日", parses back. Text that does not parse
                            // throws and lands in the catch below, so nothing is sent and the label
                            // stays as it was.
                            SimpleDateFormat format = new SimpleDateFormat("yyyy年MM月dd日");
                            format.setLenient(false);
                            try {
                                final Date date = format.parse(text);
                                // This request uses the callback's no-argument constructor, so no
                                // loading indicator is shown; the date goes to the server as
                                // milliseconds written as a decimal string.
                                UserApi.updateUserField(UserInfo.get().getUid(), UserInfo.get().getToken(), "user.birthday", date.getTime() + "", new NetClient.NetCallback<UserResult.UpdateInfoResult>() {
                                    public void onUpdateSuccess(UserResult.UpdateInfoResult result) {
                                        // The label shows the picker's text exactly as it was
                                        // returned, not reformatted from the parsed date.
                                        birthdayLabel.setText(text);
                                        UserInfo.get().setBirthday(date.getTime());
                                        UserInfo.init(UserInfo.get());
                                    }

                                    @Override
                                    public void success(UserResult.UpdateInfoResult result) {
                                        onUpdateSuccess((UserResult.UpdateInfoResult) result);
                                    }
                                });
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void canceled() {

                        }
                    });
                }

                @Override
                public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                    birthdayGroup.getColor().r = 1;
                    super.touchUp(event, x, y, pointer, button);
                }
            });
        }

        return infoGroup;
    }

    /**
     * Builds, on the first call only, the account tab: a password-change row at the top, a second
     * row created invisible, and a logout button centered near the bottom. Later calls return the
     * cached group.
     */
    Group buildPasswordGroup(final TextureAtlas atlas) {
        if (passwordGroup == null) {
            passwordGroup = new Group();
            passwordGroup.setSize(contentWidth, 563);

            final Group phoneGroup = new Group();
            phoneGroup.setSize(contentWidth - 100, 120);

            Image item = new Image(new NinePatchDrawable(new NinePatch(atlas.findRegion("bg_setting_list"), 10, 10, 10, 10)));
            item.setSize(contentWidth - 100, 120);
            phoneGroup.addActor(item);

            // Same placement as the first profile row: y = 563 - 15 - 120 = 428.
            phoneGroup.setPosition(50, passwordGroup.getHeight() - 15 - phoneGroup.getHeight());

            Image icon = new Image(atlas.findRegion("txt_password_modify"));
            icon.setPosition(50, (phoneGroup.getHeight() - icon.getHeight()) / 2);
            phoneGroup.addActor(icon);

            Image arrow = new Image(atlas.findRegion("ic_enter"));
            // The arrow is right-aligned 50 in from the row's right edge and centered vertically.
            arrow.setPosition(phoneGroup.getWidth() - arrow.getWidth() - 50, (phoneGroup.getHeight() - arrow.getHeight()) / 2);
            phoneGroup.addActor(arrow);


            final Group nicknameGroup = new Group();
            nicknameGroup.setVisible(false);
            nicknameGroup.setSize(contentWidth - 100, 120);
            item = new Image(new NinePatchDrawable(new NinePatch(atlas.findRegion("bg_setting_list"), 10, 10, 10, 10)));
            item.setSize(contentWidth - 100, 120);
            nicknameGroup.addActor(item);

            nicknameGroup.setPosition(50, phoneGroup.getY() - 15 - nicknameGroup.getHeight());

            arrow = new Image(atlas.findRegion("ic_enter"));
            arrow.setPosition(nicknameGroup.getWidth() - arrow.getWidth() - 50, (nicknameGroup.getHeight() - arrow.getHeight()) / 2);
            nicknameGroup.addActor(arrow);

            icon = new Image(atlas.findRegion("txt_user_modify"));
            icon.setPosition(50, (nicknameGroup.getHeight() - icon.getHeight()) / 2);
            nicknameGroup.addActor(icon);


            // Only the stored "phone" preference decides whether the password row is added; it
            // defaults to "", which does not start with "4", so the row is added when no phone is
            // stored.
            if (!Gdx.app.getPreferences("user").getString("phone", "").startsWith("4"))
                passwordGroup.addActor(phoneGroup);
            passwordGroup.addActor(nicknameGroup);

            phoneGroup.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    // The click handler checks UserInfo's phone instead of the preference; a null
                    // phone also lets the dialog open.
                    if (UserInfo.get().getPhone() == null || !UserInfo.get().getPhone().startsWith("4")) {
                        // A new WindowStyle and a new dialog are made on every click; show adds
                        // the dialog to this stage.
                        Window.WindowStyle windowStyle = new Window.WindowStyle();
                        windowStyle.titleFont = font;
                        PasswordResetDialog dialog = new PasswordResetDialog(atlas, windowStyle);
                        dialog.show(PersonalInfoScreen.this);
                    }
                }
            });

            nicknameGroup.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                }
            });

            final Image backButton = new Image(atlas.findRegion("button_user_back"));
            // The logout button is centered horizontally in the tab group, 100 above its bottom
            // edge.
            backButton.setPosition((passwordGroup.getWidth() - backButton.getWidth()) / 2, 100);
            passwordGroup.addActor(backButton);

            backButton.addListener(new ClickListener() {

                @Override
                public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                    backButton.getColor().r = 0.8f;
                    return true;
                }

                @Override
                public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                    backButton.getColor().r = 1;
                    // Logs out by clearing stored user data and the in-memory UserInfo. The login
                    // screen is set on loadingStage before the transition so it is in place when the
                    // transition runs. This stage is disposed only once the transition has
                    // finished.
                    Preferences sharedPreferences = Gdx.app.getPreferences("user");
                    sharedPreferences.clear();
                    sharedPreferences.flush();
                    UserInfo.get();
                    UserInfo.init(null);
                    MainGame.getInstance().loadingStage.load(new LoginScreen(), new BaseStage[0]);

                    // Moves from this stage to MainGame's loadingStage and disposes this stage in
                    // the completion callback.
                    ScreenTransition.start(PersonalInfoScreen.this, MainGame.getInstance().loadingStage, new Runnable() {
                        @Override
                        public void run() {
                            PersonalInfoScreen.this.dispose();
                        }
                    });
                }
            });
        }

        return passwordGroup;
    }

    @Override
    public void dispose() {
        // Frees the font and the cursor texture made by PasswordResetDialog, then drops MainGame's
        // item repository reference.
        super.dispose();
        // Setting the field to null after freeing it means a second dispose call does not free the
        // font again.
        if (font != null) {
            font.dispose();
            font = null;
        }

        if (cursorDrawable != null) {
            // Frees the texture behind the shared cursor drawable, which was created by the first
            // PasswordResetDialog and may also have been used by a NicknameEditor.
            cursorDrawable.getRegion().getTexture().dispose();
        }

        // Runs after super.dispose and after the font and cursor texture have been freed.
        MainGame.getInstance().personalInfoScreen = null;
    }

    /**
     * Builds the whole screen on the first call and does nothing on later calls.
     */
    @Override
    public void buildUi() {
        if (!initialized) {
            initialized = true;
            font = new NativeFont();
            font.setSize(22);
            // Preloads the glyphs for the digits, the dot and the fixed characters used in labels.
            font.appendText("1234567890.王小帅小王子公主");
            final TextureAtlas atlas = AssetLoader.getInstance().get("parents/parent.atlas", TextureAtlas.class);
            // Title bar.
            DisposableImage titleBg = new DisposableImage(new NinePatchDrawable(new NinePatch(atlas.findRegion("bg_title"), 20, 20, 1, 20)));
            // The title bar spans the width between the two side insets and is 111 high, flush
            // with the top of the stage.
            titleBg.setSize(getWidth() - getLeftInset() * 2, 111);
            titleBg.setPosition(getLeftInset(), getHeight() - titleBg.getHeight());
            addActor(titleBg);
            // Content bar.
            DisposableImage contentBg = new DisposableImage(new NinePatchDrawable(new NinePatch(atlas.findRegion("bg_content"), 30, 30, 30, 30)));
            // The content background runs from y 0 up to 5 below the title bar.
            contentBg.setSize(getWidth() - getLeftInset() * 2, getHeight() - titleBg.getHeight() - 5);
            contentBg.setPosition(getLeftInset(), 0);
            addActor(contentBg);
            // Back button.
            final DisposableImage backButton = new DisposableImage(atlas.findRegion("ic_back"));
            // The back button sits 30 in from the left inset and 92 below the top, inside the
            // title bar.
            backButton.setPosition(getLeftInset() + 30, getHeight() - 92);
            addActor(backButton);

            backButton.addListener(new ClickListener() {

                @Override
                public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                    backButton.getColor().r = 0.8f;
                    return true;
                }

                @Override
                public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                    backButton.getColor().r = 1;
                    // Uses the same exit path as the platform back action.
                    handleBack();
                }
            });

            DisposableImage title = new DisposableImage(atlas.findRegion("ic_personal_title"));
            // Centers the title image both ways inside the title bar.
            title.setPosition(titleBg.getX() + (titleBg.getWidth() - title.getWidth()) / 2, titleBg.getY() + (titleBg.getHeight() - title.getHeight()) / 2);
            addActor(title);
            // Called last, so the tabs and content are added after the backgrounds and drawn above
            // them.
            buildLayout(atlas);
        }
    }

    /**
     * Builds nothing itself; all actors are created in buildUi.
     */
    public PersonalInfoScreen() {
    }

    /**
     * Moves back to MainGame's parentsScreen and disposes this stage once the transition finishes.
     */
    @Override
    public void handleBack() {
        ScreenTransition.start(PersonalInfoScreen.this, MainGame.getInstance().parentsScreen, new Runnable() {
            @Override
            public void run() {
                PersonalInfoScreen.this.dispose();
            }
        });
    }

    /**
     * A fixed 487x487 dialog with a read-only phone field, a send-code button that counts down, a
     * code field, two password fields and a confirm button. Confirm checks the input locally,
     * calls UserApi.getBackPwd and, on success, clears the stored user data and returns to the
     * login screen.
     */
    class PasswordResetDialog extends Dialog {
        /**
         * Set to parents/user.atlas in the constructor; the constructor's atlas parameter hides
         * this field, so the background and title image come from the screen's atlas, while the
         * input boxes, buttons and countdown images come from this one.
         */
        TextureAtlas atlas;
        NativeTextField phoneTextField;
        IconButton button;
        NativeLabel countdownLabel;
        NativeLabel messageLabel;

        /**
         * Kept in a field so that startCountdown can detach it while counting and attach it again
         * at the end. The countdown starts before the request is sent; on success the loading
         * indicator on the button is removed.
         */
        ClickListener sendCodeListener = new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                startCountdown();
                UserApi.getVerificationCode(phoneTextField.getText(), new NetClient.NetCallback<NetResult>(ActorUtils.showLoadingOn(button)) {
                    @Override
                    public void success(NetResult result) {
                        getWait().remove();
                    }
                });
            }
        };

        public PasswordResetDialog(TextureAtlas atlas, Window.WindowStyle style) {
            // The window is built with an empty title and the given style, and the style is
            // applied again before the size is fixed.
            super("", style);

            setStyle(style);
            // The no-op pack override below keeps this size when show is called.
            setSize(487, 487);
            setBackground(new NinePatchDrawable(new NinePatch(atlas.findRegion("bg_popup"), 5, 5, 5, 5)));

            IconButton closeButton = new IconButton(atlas.findRegion("ic_remove"));
            // The close button sits 10 in from the top-right corner.
            closeButton.setPosition(getWidth() - closeButton.getWidth() - 10, getHeight() - closeButton.getHeight() - 10);
            addActor(closeButton);

            closeButton.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    // Hides the on-screen keyboard before the dialog closes, since one of its
                    // fields may have focus.
                    Gdx.app.getInput().setOnscreenKeyboardVisible(false);
                    hide();
                }
            });

            addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    if (!(x < 0) && !(y < 0) && !(x > getWidth()) && y > getHeight()) {
                    }
                }
            });

            Image image = new Image(atlas.findRegion("txt_password_modify"));
            image.setPosition((getWidth() - image.getWidth()) / 2, getHeight() - 62 - image.getHeight());
            addActor(image);

            this.atlas = AssetLoader.getInstance().get("parents/user.atlas");

            TextField.TextFieldStyle textFieldStyle = new TextField.TextFieldStyle();
            NinePatchDrawable drawable = new NinePatchDrawable(new NinePatch(this.atlas.findRegion("user_input_box"), 10, 10, 10, 10));
            drawable.setLeftWidth(10f);
            drawable.setRightWidth(10f);
            textFieldStyle.background = drawable;
            // Text and hint colors use the same RGB value, written as 0x7f, 0x5c, 0x1f over 255.
            textFieldStyle.fontColor = new Color(0x7f / 255f, 0x5c / 255f, 0x1f / 255f, 1);
            // Only the first dialog creates the cursor texture and stores it in the screen's
            // field; the pixmap is freed right away because the Texture keeps its own copy of the
            // pixel data, and the screen's dispose frees the texture.
            if (cursorDrawable == null) {
                Pixmap pixmap = new Pixmap(2, 20, Pixmap.Format.RGBA8888);
                pixmap.setColor(Color.argb8888(0, 183 / 255f, 238 / 255f, 1));
                pixmap.fill();
                cursorDrawable = new TextureRegionDrawable(new TextureRegion(new Texture(pixmap)));
                pixmap.dispose();
            }
            textFieldStyle.cursor = cursorDrawable;

            textFieldStyle.messageFont = style.titleFont;
            // Both fonts come from the screen's NativeFont via the window style; the NativeFont
            // casts below depend on that.
            textFieldStyle.font = style.titleFont;

            textFieldStyle.messageFontColor = new Color(0x7f / 255f, 0x5c / 255f, 0x1f / 255f, 1);

            phoneTextField = new NativeTextField("", textFieldStyle);
            phoneTextField.setTextFieldFilter(new TextField.TextFieldFilter.DigitsOnlyFilter());
            // The phone is prefilled from UserInfo; with touch disabled, the field cannot be
            // focused by tapping, so the number cannot be changed here.
            phoneTextField.setTouchable(Touchable.disabled);
            phoneTextField.setText(UserInfo.get().getPhone());
            phoneTextField.setWidth(292.2f);
            // (487 - 292.2) / 2 = 97.4, so the phone field spans x 97.4 to 389.6.
            phoneTextField.setPosition((getWidth() - phoneTextField.getWidth()) / 2, image.getY() - 40 - phoneTextField.getHeight());

            phoneTextField.setMessageText("请输入手机号");

            addActor(phoneTextField);

            button = new IconButton(this.atlas.findRegion("button_user_code"));
            button.setUserObject(phoneTextField.getText());
            // The button's right edge is 97.4 in from the dialog's right edge, so it ends where
            // the phone field ends; it is vertically centered on the code field's row.
            button.setPosition(getWidth() - 97.4f - button.getWidth(), phoneTextField.getY() - 12 - button.getHeight() - (phoneTextField.getHeight() - button.getHeight()) / 2);
            addActor(button);

            countdownLabel = new NativeLabel("发送验证码", (NativeFont) textFieldStyle.font, Color.WHITE);
            countdownLabel.setScale(0.8f);
            // Centers the label on the button, assuming 22 per character: the 5-character caption
            // measures 110.
            countdownLabel.setPosition(button.getX() + (button.getWidth() - countdownLabel.getText().length() * 22) / 2, button.getY() + (button.getHeight() - 22) / 2 + 17);
            countdownLabel.setSize(0, 0);
            addActor(countdownLabel);

            // Empty until showMessage sets its text, color, size and position.
            messageLabel = new NativeLabel("", (NativeFont) textFieldStyle.font);
            addActor(messageLabel);

            button.addListener(sendCodeListener);

            final NativeTextField codeField = new NativeTextField("", textFieldStyle);
            codeField.setTextFieldFilter(ActorUtils.createCharFilter());
            // The code field starts at x 97.4 and is narrower by the button width plus 10, so the
            // field, a 10 gap and the button fill the same 292.2 column.
            codeField.setWidth(292.2f - button.getWidth() - 10);
            codeField.setPosition(97.4f, phoneTextField.getY() - 12 - codeField.getHeight());
            codeField.setMessageText("请输入验证码");
            addActor(codeField);

            final NativeTextField passwordField = new NativeTextField("", textFieldStyle);
            passwordField.setWidth(292.2f);
            passwordField.setTextFieldFilter(ActorUtils.createCharFilter());
            passwordField.setPosition((getWidth() - passwordField.getWidth()) / 2, codeField.getY() - 12 - passwordField.getHeight());
            passwordField.setMessageText("请输入密码");
            passwordField.setPasswordCharacter("*");
            passwordField.setPasswordMode(true);
            addActor(passwordField);

            final NativeTextField confirmPasswordField = new NativeTextField("", textFieldStyle);
            confirmPasswordField.setTextFieldFilter(ActorUtils.createCharFilter());
            confirmPasswordField.setWidth(292.2f);
            confirmPasswordField.setPosition((getWidth() - confirmPasswordField.getWidth()) / 2, passwordField.getY() - 12 - confirmPasswordField.getHeight());
            confirmPasswordField.setMessageText("请确认密码");
            confirmPasswordField.setPasswordCharacter("*");
            confirmPasswordField.setPasswordMode(true);
            addActor(confirmPasswordField);

            final IconButton confirmButton = new IconButton(this.atlas.findRegion("button_user_determine_identifying_code"));
            confirmButton.setPosition((getWidth() - confirmButton.getWidth()) / 2, 60);
            addActor(confirmButton);

            confirmButton.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    String phone = phoneTextField.getText();
                    String code = codeField.getText();
                    String password = passwordField.getText();
                    String passwordConfirm = confirmPasswordField.getText();

                    // Checks run in order and only the first failure is shown: a phone under 11
                    // characters, then a code under 4, then a password under 6, then a
                    // confirmation that does not match. For example, an 11-digit phone with code
                    // "123" shows only the code message.
                    if (phone == null || phone.length() < 11) {
                        showMessage("请输入正确的手机号码", Color.RED);
                    } else if (code == null || code.length() < 4) {
                        showMessage("请输入正确的验证码", Color.RED);
                    } else if (password == null || password.length() < 6) {
                        showMessage("密码成都太短，请重新输入", Color.RED);
                    } else if (!password.equals(passwordConfirm)) {
                        showMessage("两次密码输入不一致，请重新输入", Color.RED);
                    } else {
                        // Clears any earlier error before the request is sent.
                        showMessage("", Color.WHITE);
                        UserApi.getBackPwd(phone, password, code, new NetClient.NetCallback<NetResult>(ActorUtils.showLoadingOn(confirmButton)) {
                            @Override
                            public void success(NetResult result) {
                                showMessage("密码修改成功，请重新登录", Color.RED);
                                // With the input processor set to null, the stage receives no
                                // input during the one-second pause before the screen is left.
                                Gdx.input.setInputProcessor(null);
                                // Waits 1 second so the success message can be seen, then hides
                                // the dialog and logs out.
                                PasswordResetDialog.this.addAction(Actions.delay(1, Actions.run(new Runnable() {
                                    @Override
                                    public void run() {
                                        hide();
                                        // This clears the "user" preferences, as the logout button in
                                        // buildPasswordGroup does through
                                        // Gdx.app.
                                        Preferences sharedPreferences = AppPreferences.getUserPrefs();
                                        sharedPreferences.clear();
                                        sharedPreferences.flush();
                                        UserInfo.init(null);
                                        MainGame.getInstance().loadingStage.load(new LoginScreen(), new BaseStage[0]);
                                        // getStage() is read right after hide(); the cast to
                                        // BaseStage relies on the dialog still being attached to
                                        // this screen at that moment.
                                        ScreenTransition.start((BaseStage) getStage(), MainGame.getInstance().loadingStage, new Runnable() {
                                            @Override
                                            public void run() {
                                                PersonalInfoScreen.this.dispose();
                                            }
                                        });
                                    }
                                })));
                            }

                            @Override
                            public void fail(NetResult result) {
                                // The server's description is appended to the failure text.
                                showMessage("密码修改失败 " + result.getDescription(), Color.RED);
                            }
                        });
                    }
                }
            });
        }

        /**
         * Detaches the send listener so taps do nothing during the countdown, swaps in the
         * disabled button image, then runs 60 steps of a one-second delay followed by a decrement,
         * so the label shows 59 down to 0. After the last step it reattaches the listener and
         * restores the image and caption. clearActions first stops any countdown already running.
         */
        void startCountdown() {
            button.removeListener(sendCodeListener);
            // The remaining seconds are kept as an Integer in the label's user object, starting at
            // 60.
            countdownLabel.setUserObject(60);

            button.setDrawable(new TextureRegionDrawable(atlas.findRegion("button_user_code_disabled")));
            countdownLabel.clearActions();
            countdownLabel.addAction(Actions.sequence(Actions.repeat(60, Actions.sequence(Actions.delay(1), Actions.run(new Runnable() {
                @Override
                public void run() {
                    countdownLabel.setUserObject(((Integer) countdownLabel.getUserObject()) - 1);
                    countdownLabel.setText("" + countdownLabel.getUserObject());
                    // Numbers are centered assuming 11 per character, so "59" is treated as 22
                    // wide.
                    countdownLabel.setPosition(button.getX() + (button.getWidth() - countdownLabel.getText().length() * 11) / 2, button.getY() + (button.getHeight() - 22) / 2 + 17);
                    countdownLabel.setSize(0, 0);
                }
            }))), Actions.run(new Runnable() {
                @Override
                public void run() {
                    button.addListener(sendCodeListener);
                    button.setDrawable(new TextureRegionDrawable(atlas.findRegion("button_user_code")));
                    countdownLabel.setText("发送验证码");
                    countdownLabel.setPosition(button.getX() + (button.getWidth() - countdownLabel.getText().length() * 22) / 2, button.getY() + (button.getHeight() - 22) / 2 + 17);
                    countdownLabel.setSize(0, 0);
                }
            })));
        }

        /**
         * Sizes the label to its preferred size, then places its bottom center at half the dialog
         * width, 25 above the bottom.
         */
        void showMessage(String text, Color color) {
            messageLabel.setText(text);
            messageLabel.setColor(color);
            messageLabel.setSize(messageLabel.getPrefWidth(), messageLabel.getPrefHeight());
            messageLabel.setPosition(getWidth() * 0.5f, 25, Align.bottom);
        }

        /**
         * Delegates to Dialog without adding anything.
         */
        @Override
        protected void setStage(Stage stage) {
            super.setStage(stage);
        }

        /** show() packs after adding to the stage (libGDX 1.9.x); the dialog keeps its own size. */
        @Override
        public void pack() {
        }
    }

    /**
     * A 430x200 modal group that appears with a half-transparent black overlay covering the whole
     * stage and slides from the top of the stage to its center over 0.5 seconds. close slides it
     * back up, reports a changed nickname through the confirm Runnable and removes it; removal
     * calls setStage(null), which disposes the overlay and any cursor texture it created.
     */
    static class NicknameEditor extends Group implements Disposable {
        /**
         * close compares the entered text against this to decide whether anything changed.
         */
        String originalNickname;
        TextureAtlas atlas;
        DisposableImage overlay;
        /**
         * Non-null only when this editor created its own cursor texture, because no shared
         * drawable was passed in; dispose frees it.
         */
        Texture cursorTexture;

        public NicknameEditor(BaseStage stage, String nickname, TextureRegionDrawable cursorDrawable, BitmapFont font) {
            this.originalNickname = nickname;
            atlas = AssetLoader.getInstance().get("parents/user.atlas");

            setSize(stage.getWidth(), stage.getHeight());

            DisposableImage bg = new DisposableImage(new NinePatchDrawable(new NinePatch(atlas.findRegion("bg_user"), 30, 30, 30, 30)));
            bg.setSize(430, 200);
            setSize(bg.getWidth(), bg.getHeight());

            Image close = new Image(atlas.findRegion("ic_remove"));
            // The close icon sits in the top-right corner with no margin.
            close.setPosition(getWidth() - close.getWidth(), getHeight() - close.getHeight());
            close.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    Gdx.app.getInput().setOnscreenKeyboardVisible(false);
                    close(false);
                }
            });

            // Starts centered horizontally with its top edge on the stage's top; the move below
            // takes it to the center, for example from y 520 to 260 on a 720-high stage.
            setPosition((stage.getWidth() - getWidth()) / 2, stage.getHeight() - getHeight());
            addActor(bg);
            addActor(close);

            if (overlay == null) {
                overlay = new DisposableImage(1, 1);
                // Color.CLEAR is black with alpha 0, so the alpha action below fades the overlay
                // to a 50% black dim over 0.5 seconds.
                overlay.setColor(Color.CLEAR);
                overlay.setSize(stage.getWidth(), stage.getHeight());
            }
            overlay.addAction(Actions.alpha(0.5f, 0.5f));
            addAction(Actions.sequence(Actions.moveTo((stage.getWidth() - getWidth()) / 2, (stage.getHeight() - getHeight()) / 2, 0.5f)));
            addAction(Actions.fadeIn(0.5f));

            // Swallows clicks on the dimmed background.
            overlay.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                }
            });

            // The overlay is added first so it covers the stage beneath the editor while the
            // editor is drawn above it and receives its own touches.
            stage.addActor(overlay);
            stage.addActor(this);

            // Here cursorDrawable is the constructor parameter, so a texture made in this branch
            // goes only into this editor's style, not the screen's field; the editor frees it.
            if (cursorDrawable == null) {
                Pixmap pixmap = new Pixmap(2, 20, Pixmap.Format.RGBA8888);
                pixmap.setColor(Color.argb8888(0, 183 / 255f, 238 / 255f, 1));
                pixmap.fill();
                cursorDrawable = new TextureRegionDrawable(new TextureRegion(cursorTexture = new Texture(pixmap)));
                pixmap.dispose();
            }

            TextField.TextFieldStyle textFieldStyle = new TextField.TextFieldStyle();
            // Uses the cursor passed in, or the one made just above.
            textFieldStyle.cursor = cursorDrawable;
            textFieldStyle.font = font;
            NinePatchDrawable drawable = new NinePatchDrawable(new NinePatch(atlas.findRegion("user_input_box"), 10, 10, 10, 10));
            drawable.setLeftWidth(10f);
            drawable.setRightWidth(10f);
            textFieldStyle.background = drawable;
            textFieldStyle.fontColor = new Color(0x7f / 255f, 0x5c / 255f, 0x1f / 255f, 1);
            textFieldStyle.messageFontColor = new Color(0x7f / 255f, 0x5c / 255f, 0x1f / 255f, 1);
            nameField = new NativeTextField(nickname, textFieldStyle);
            nameField.setTextFieldFilter(ActorUtils.createCharFilter());
            nameField.setMessageText("输入昵称");
            nameField.setWidth(getWidth() - 150);
            // The field is 150 narrower than the editor, centered, with its top 50 below the
            // editor's top.
            nameField.setPosition((getWidth() - nameField.getWidth()) / 2, getHeight() - nameField.getHeight() - 50);
            // Tapping the field empties it, so the user types the new nickname from scratch.
            nameField.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    nameField.setText("");
                }
            });
            addActor(nameField);

            IconButton button = new IconButton(atlas.findRegion("button_user_determine_identifying_code"));
            // The confirm button is centered 30 below the field.
            button.setPosition((getWidth() - button.getWidth()) / 2, nameField.getY() - 30 - button.getHeight());
            button.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    close(true);
                }
            });
            addActor(button);
        }

        /**
         * Set by setOnConfirm; close runs it only when a changed, nonblank name was confirmed.
         */
        Runnable confirmAction;

        public void setOnConfirm(Runnable action) {
            confirmAction = action;
        }

        private final NativeTextField nameField;

        /**
         * Fades out the overlay and the editor, disables touch so a second tap cannot start
         * another close, and slides back to the top. When the slide ends, the overlay is removed,
         * the name is checked and the editor removes itself. For example, with an original name
         * "A", entering "A" or "  " runs nothing, while entering "B" stores "B" in the user object
         * and runs confirmAction.
         */
        void close(final boolean confirm) {
            overlay.addAction(Actions.alpha(0, 0.5f));
            addAction(Actions.fadeOut(0.5f));
            setTouchable(Touchable.disabled);
            // The target position is computed from getStage() when close is called, while the
            // editor is still on the stage.
            addAction(Actions.sequence(Actions.moveTo((getStage().getWidth() - getWidth()) / 2, getStage().getHeight() - getHeight(), 0.5f), Actions.run(new Runnable() {
                @Override
                public void run() {
                    // The overlay is taken off the stage here, before remove() triggers dispose,
                    // which frees it.
                    overlay.remove();
                    if (confirm) {
                        if (!originalNickname.equals(nameField.getText()) && nameField.getText().trim().length() != 0) {
                            NicknameEditor.this.setUserObject(nameField.getText());
                            if (confirmAction != null) confirmAction.run();
                        }
                    }
                    remove();
                }
            })));
        }

        /**
         * Frees the overlay and any cursor texture this editor created, and sets both to null, so
         * a second call does nothing.
         */
        @Override
        public void dispose() {
            if (overlay != null) {
                overlay.dispose();
                overlay = null;
            }
            if (cursorTexture != null) {
                cursorTexture.dispose();
                cursorTexture = null;
            }
        }

        /**
         * Removal from the stage passes null here and disposes the editor; being added to a stage
         * re-enables touch.
         */
        @Override
        protected void setStage(Stage stage) {
            super.setStage(stage);
            if (stage == null) {
                dispose();
            } else {
                setTouchable(Touchable.enabled);
            }
        }
    }
}
