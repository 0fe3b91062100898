/*
 * Builds a parents' settings screen: a dark header with a back button and title, a sidebar of four
 * tab buttons, and a content area that shows one page at a time. Each tab Button carries its
 * prebuilt page Group as its user object, and the shared sidebarListener swaps that page into
 * contentGroup. The pages edit the cached UserInfo through UserApi.updateUserField and update it
 * only on success, persist two switches in preferences, start an app update check, and offer a
 * password reset dialog and sign-out. buildUi must create the fonts, dividerTexture and
 * contentGroup before the page builders run, because every builder reads them. Sign-out and a
 * successful reset both clear user preferences, reset UserInfo, load LoginScreen through
 * MainGame's loadingStage and dispose this screen.
 */
package com.elrotro.mgarden.account.ui;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.NinePatch;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.EventListener;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Dialog;
import com.badlogic.gdx.scenes.scene2d.ui.HorizontalGroup;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.ui.VerticalGroup;
import com.badlogic.gdx.scenes.scene2d.ui.Window;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.elrotro.mgarden.game.MainGame;
import com.elrotro.mgarden.login.LoginScreen;
import com.elrotro.mgarden.popup.AppUpdater;
import com.elrotro.mgarden.utils.classcache.AppPreferences;
import com.elrotro.mgarden.utils.storage.StorageManager;
import com.elrotro.mgarden.utils.netutils.NetClient;
import com.elrotro.mgarden.utils.netutils.NetResult;
import com.elrotro.mgarden.utils.netutils.UserApi;
import com.elrotro.mgarden.utils.netutils.UserInfo;
import com.elrotro.mgarden.utils.netutils.UserResult;
import com.elrotro.mgarden.utils.widgets.ActorUtils;
import com.elrotro.mgarden.utils.widgets.AssetLoader;
import com.elrotro.mgarden.utils.widgets.BaseStage;
import com.elrotro.mgarden.utils.widgets.DisposableImage;
import com.elrotro.mgarden.utils.widgets.IconButton;
import com.elrotro.mgarden.utils.widgets.ScreenTransition;
import com.elrotro.mgarden.utils.widgets.Toast;

import java.sql.Time;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import net.mwplay.nativefont.NativeFont;
import net.mwplay.nativefont.NativeLabel;
import net.mwplay.nativefont.NativeTextField;

/**
 * The screen's life cycle runs through buildUi, which creates everything, then handleBack or
 * sign-out, which start a transition and dispose this stage once it ends.
 */
public class ParentScreen extends BaseStage {

	/**
	 * Holds the tab Buttons in the order info, settings, version, account; sidebarListener walks
	 * these children to uncheck every tab except the one clicked.
	 */
	VerticalGroup sidebar;

	/**
	 * Area to the right of the sidebar image that shows one page at a time; its size is fixed in
	 * buildUi before any page is built, because each page sizes itself from it.
	 */
	Group contentGroup;

	/**
	 * Size-30 font used for row values and labels on the pages; created in buildUi and released in
	 * dispose.
	 */
	NativeFont largeFont;

	/**
	 * Size-20 font that becomes the title font of the password dialog, whose text fields and
	 * labels reuse it.
	 */
	NativeFont smallFont;

	/**
	 * Solid 3x3 texture built in buildUi and shared by every one-pixel divider nine-patch; it must
	 * exist before the create*Page methods run.
	 */
	Texture dividerTexture;

	/**
	 * Holds the result of ScreenTransition.start in handleBack; once it is true, later back
	 * presses do nothing, so a second transition cannot start.
	 */
	private boolean leaving;


	/**
	 * Shared by all four tabs. The Buttons' own click listeners are removed in buildUi, so a tab's
	 * checked state changes only here.
	 */
	ClickListener sidebarListener = new ClickListener() {
		@Override
		public void clicked(InputEvent event, float x, float y) {
			Actor actor = event.getListenerActor();
			// Clicking a tab that is already checked leaves the page as it is; only the unchecking
			// loop below runs.
			if (actor instanceof Button && !((Button) actor).isChecked()) {
				((Button) actor).setChecked(true);
				if (contentGroup != null && contentGroup.getChildren().size != 0) {
					// Removes the current page from view. The page Group is still held as a tab's
					// user object, so it can be shown again later with its listeners in place.
					contentGroup.clear();
				}
				// The cast relies on buildUi having stored a Group as each tab's user object.
				Group page = (Group) actor.getUserObject();
				// Centers the page in the content area. For example, a 1000x600 area and a 970x540
				// page give a position of (15, 30).
				page.setPosition((contentGroup.getWidth() - page.getWidth()) / 2, (contentGroup.getHeight() - page.getHeight()) / 2);
				contentGroup.addActor(page);
			}
			// Unchecks every other checked tab, so after a switch exactly one tab is shown as
			// selected.
			for (Actor child : sidebar.getChildren()) {
				if (actor != child && child instanceof Button && ((Button) child).isChecked()) {
					((Button) child).setChecked(false);
				}
			}
		}
	};


	/**
	 * Builds the profile page. The page is the content size minus 30*ratio in width and 60*ratio
	 * in height. Four rows are stacked from the bottom up: birthday at y=0, then a divider,
	 * gender, a divider, nickname, a divider and phone. Each row is (h-3)/4 high, so four rows and
	 * three 1-pixel dividers fill the height exactly. For example, h=540 gives rows of 134.25, and
	 * 4*134.25+3=540.
	 */
	Group createInfoPage() {
		Group group = new Group();
		group.setOrigin(Align.center);
		group.setSize(contentGroup.getWidth() - 30 * getUsableRatio(), contentGroup.getHeight() - 60 * getUsableRatio());
		// Page background as a nine-patch with 10-pixel corners that do not stretch.
		DisposableImage image = new DisposableImage(new NinePatchDrawable(new NinePatch((Texture) AssetLoader.getManager().get("parents/bg_content.png"), 10, 10, 10, 10)));
		image.setSize(group.getWidth(), group.getHeight());
		group.addActor(image);

		final Group birthdayGroup = new Group();
		birthdayGroup.setSize(group.getWidth(), (group.getHeight() - 3) / 4);
		group.addActor(birthdayGroup);
		DisposableImage text = new DisposableImage("parents/txt_birthday.png");
		// Row titles sit at 10% of the row width, and their bottom is at 38/146 of the row height;
		// a 146-high row puts them at y=38.
		text.setPosition(birthdayGroup.getWidth() * 0.1f, birthdayGroup.getHeight() * 38 / 146);
		birthdayGroup.addActor(text);
		// This text is shown when there is no cached user.
		String date = "2016年1月1日";
		if (UserInfo.get() != null) {
			long birthday = UserInfo.get().getBirthday();
			// A missing birthday (zero or negative) is shown as today's date.
			if (birthday <= 0) birthday = System.currentTimeMillis();
			if (birthday > 0) {
				Calendar calendar = Calendar.getInstance();
				calendar.setTime(new Time(birthday));
				// Calendar months start at zero, so one is added. For example, MONTH=2 on the 7th
				// of 2015 gives "2015年3月7日", with no zero padding.
				date = calendar.get(Calendar.YEAR) + "年" + (calendar.get(Calendar.MONTH) + 1) + "月" + calendar.get(Calendar.DAY_OF_MONTH) + "日";
			}
		}
		final NativeLabel dateLabel = new NativeLabel(date, largeFont, new Color(0x585858ff));
		// Right-aligns the value so its right edge sits at 90% of the row width, whatever the text
		// width.
		dateLabel.setPosition(birthdayGroup.getWidth() * 0.9f - dateLabel.getWidth(), birthdayGroup.getHeight() * 38 / 146);
		birthdayGroup.addActor(dateLabel);
		// The whole row is the touch target. Pressing drops the row's red channel to 0.8 as press
		// feedback, releasing restores it to 1, and a click opens the platform date picker.
		birthdayGroup.addListener(new ClickListener() {
			@Override
			public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
				birthdayGroup.getColor().r = 0.8f;
				return super.touchDown(event, x, y, pointer, button);
			}

			@Override
			public void clicked(InputEvent event, float x, float y) {
				// The picker starts from the label's current text, and its listener receives the
				// chosen date as a string.
				StorageManager.getInstance().getPlatform().showDatePicker("选择宝宝生日", dateLabel.getText().toString(), new Input.TextInputListener() {
					@Override
					public void input(final String s) {
						// When this pattern parses, numeric fields separated by literal characters
						// accept any digit count. That lets unpadded text such as "2015年3月7日"
						// parse as well as padded text.
						SimpleDateFormat format = new SimpleDateFormat("yyyy年MM月dd日");
						try {
							// Text that does not parse throws; the error is printed and no request
							// is sent.
							final Date d = format.parse(s);
							// Sends the date as epoch milliseconds in decimal text. The label and
							// the cached birthday change only in success, so a failed request
							// leaves the old value on screen.
							UserApi.updateUserField(UserInfo.get().getUid(), UserInfo.get().getToken(), "user.birthday", d
									.getTime() + "", new NetClient.NetCallback<UserResult.UpdateInfoResult>() {
								@Override
								public void success(UserResult.UpdateInfoResult result) {
									dateLabel.setText(s);
									UserInfo.get().setBirthday(d.getTime());
									// Passes the updated cached object back to UserInfo.init, as
									// every edit on this screen does after success.
									UserInfo.init(UserInfo.get());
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
				birthdayGroup.getColor().r = 1f;
				super.touchUp(event, x, y, pointer, button);

			}
		});

		// Each divider is 1 pixel high and 90% of the page width, centered, and placed on the top
		// edge of the row below it.
		image = new DisposableImage(new NinePatchDrawable(new NinePatch(dividerTexture, 1, 1, 1, 1)));
		image.setSize(group.getWidth() * 0.9f, 1);
		image.setPosition((group.getWidth() - image.getWidth()) / 2, birthdayGroup.getY() + birthdayGroup.getHeight());
		group.addActor(image);

		final Group genderGroup = new Group();
		genderGroup.setSize(group.getWidth(), (group.getHeight() - 3) / 4);
		genderGroup.setPosition(0, image.getY() + image.getHeight());
		group.addActor(genderGroup);
		text = new DisposableImage("parents/txt_gender.png");
		text.setPosition(genderGroup.getWidth() * 0.1f, genderGroup.getHeight() * 38 / 146);
		genderGroup.addActor(text);
		if (UserInfo.get() != null) {
			// One style is shared by both gender buttons: the unselected texture when unchecked,
			// the selected texture when checked.
			Button.ButtonStyle genderStyle = new Button.ButtonStyle();
			genderStyle.up = new TextureRegionDrawable(new TextureRegion((Texture) AssetLoader.getManager().get("parents/gender_unselected.png")));
			genderStyle.checked = new TextureRegionDrawable(new TextureRegion((Texture) AssetLoader.getManager().get("parents/gender_selected.png")));

			final HorizontalGroup princessBox = new HorizontalGroup();

			princessBox.setOrigin(Align.center);

			Button princessButton = new Button(genderStyle);
			// Disabled buttons ignore their own clicks, so they never toggle themselves. The tap
			// still reaches the box's listener, which sets both buttons' checked state.
			princessButton.setDisabled(true);
			princessBox.addActor(princessButton);
			NativeLabel princessLabel = new NativeLabel(" 小公主", largeFont, new Color(0x585858ff));
			princessBox.addActor(princessLabel);
			// The princess option's left edge is 125 left of the 90% mark, and the prince option
			// sits a further 155 to the left. A 970-wide row gives x=748 and x=593.
			princessBox.setPosition(genderGroup.getWidth() * 0.9f - 125, genderGroup.getHeight() * 38 / 146);
			genderGroup.addActor(princessBox);


			final HorizontalGroup princeBox = new HorizontalGroup();

			princeBox.setOrigin(Align.center);

			Button princeButton = new Button(genderStyle);
			princeButton.setDisabled(true);
			princeBox.addActor(princeButton);
			NativeLabel princeLabel = new NativeLabel(" 小王子", largeFont, new Color(0x585858ff));
			princeBox.addActor(princeLabel);
			princeBox.setPosition(princessBox.getX() - 125 - 30, genderGroup.getHeight() * 38 / 146);
			genderGroup.addActor(princeBox);

			// A sex value of 1 checks the prince option; any other value checks the princess
			// option.
			if (UserInfo.get() != null)
				((Button) princeBox.getChildren().get(0)).setChecked(UserInfo.get().getSex() == 1);
			if (UserInfo.get() != null)
				((Button) princessBox.getChildren().get(0)).setChecked(UserInfo.get().getSex() != 1);
			// Acts only when the prince option is not already selected. It switches both buttons
			// at once, before the request, shows a loading indicator on the gender row, and sends
			// "1". On failure the previous selection is restored; on success the cached user's sex
			// is updated.
			princeBox.addListener(new ClickListener() {
				@Override
				public void clicked(InputEvent event, float x, float y) {
					if (!((Button) princeBox.getChildren().get(0)).isChecked()) {
						((Button) princessBox.getChildren().get(0)).setChecked(false);
						((Button) princeBox.getChildren().get(0)).setChecked(true);
						UserApi.updateUserField(UserInfo.get().getUid(), UserInfo.get().getToken(), "user.sex", "1", new NetClient.NetCallback<UserResult.UpdateInfoResult>(ActorUtils.showLoadingOn(genderGroup)) {
							@Override
							public void success(UserResult.UpdateInfoResult result) {
								UserInfo.get().setSex(1);
								UserInfo.init(UserInfo.get());
							}

							@Override
							public void fail(NetResult netResult) {
								((Button) princeBox.getChildren().get(0)).setChecked(false);
								((Button) princessBox.getChildren().get(0)).setChecked(true);
							}
						});
					}
				}
			});

			// Mirror of the prince listener: it sends "0" and on failure puts the selection back
			// on the prince option.
			princessBox.addListener(new ClickListener() {
				@Override
				public void clicked(InputEvent event, float x, float y) {
					if (!((Button) princessBox.getChildren().get(0)).isChecked()) {
						((Button) princeBox.getChildren().get(0)).setChecked(false);
						((Button) princessBox.getChildren().get(0)).setChecked(true);
						UserApi.updateUserField(UserInfo.get().getUid(), UserInfo.get().getToken(), "user.sex", "0", new NetClient.NetCallback<UserResult.UpdateInfoResult>(ActorUtils.showLoadingOn(genderGroup)) {
							@Override
							public void success(UserResult.UpdateInfoResult result) {
								UserInfo.get().setSex(0);
								UserInfo.init(UserInfo.get());
							}

							@Override
							public void fail(NetResult netResult) {
								((Button) princeBox.getChildren().get(0)).setChecked(true);
								((Button) princessBox.getChildren().get(0)).setChecked(false);
							}
						});
					}
				}
			});
		}


		image = new DisposableImage(new NinePatchDrawable(new NinePatch(dividerTexture, 1, 1, 1, 1)));
		image.setSize(group.getWidth() * 0.9f, 1);
		image.setPosition((group.getWidth() - image.getWidth()) / 2, genderGroup.getY() + genderGroup.getHeight());
		group.addActor(image);

		final Group nickNameGroup = new Group();
		nickNameGroup.setSize(group.getWidth(), (group.getHeight() - 3) / 4);
		nickNameGroup.setPosition(0, image.getY() + image.getHeight());
		group.addActor(nickNameGroup);
		text = new DisposableImage("parents/txt_nickname.png");
		text.setPosition(nickNameGroup.getWidth() * 0.1f, nickNameGroup.getHeight() * 38 / 146);
		nickNameGroup.addActor(text);
		if (UserInfo.get() != null) {
			// The nickname label and its editor exist only when a user is cached; without one, the
			// row shows just its title image.
			final NativeLabel nickNameLabel = new NativeLabel(UserInfo.get().getAlias(), largeFont, new Color(0x585858ff));
			nickNameLabel.setPosition(nickNameGroup.getWidth() * 0.9f - nickNameLabel.getWidth(), nickNameGroup.getHeight() * 38 / 146);
			nickNameGroup.addActor(nickNameLabel);
			nickNameGroup.addListener(new ClickListener() {
				@Override
				public void clicked(InputEvent event, float x, float y) {
					// Opens the shared nickname editor prefilled with the current label text. On
					// confirm, the editor's user object holds the new name, which is read as a
					// string both for the request and for the cached user.
					final PersonalInfoScreen.NicknameEditor editor = new PersonalInfoScreen.NicknameEditor(ParentScreen.this, nickNameLabel.getText().toString(), null, largeFont);
					editor.setOnConfirm(new Runnable() {
						@Override
						public void run() {
							UserApi.updateUserField(UserInfo.get().getUid(), UserInfo.get().getToken(), "user.alias", editor.getUserObject() + "", new NetClient.NetCallback<UserResult.UpdateInfoResult>(ActorUtils.showLoadingOn(nickNameGroup)) {
								@Override
								public void success(UserResult.UpdateInfoResult result) {
									UserInfo.get().setAlias(editor.getUserObject() + "");
									nickNameLabel.setText(editor.getUserObject() + "");
									// The new name can have a different width, so the label is
									// resized first and then moved again to keep its right edge at
									// 90% of the row.
									nickNameLabel.resetWidthAndHeight();
									nickNameLabel.setPosition(nickNameGroup.getWidth() * 0.9f - nickNameLabel.getWidth(), nickNameGroup.getHeight() * 38 / 146);
									UserInfo.init(UserInfo.get());
								}
							});
						}

					});
				}
			});
		}

		image = new DisposableImage(new NinePatchDrawable(new NinePatch(dividerTexture, 1, 1, 1, 1)));
		image.setSize(group.getWidth() * 0.9f, 1);
		image.setPosition((group.getWidth() - image.getWidth()) / 2, nickNameGroup.getY() + nickNameGroup.getHeight());
		group.addActor(image);

		final Group phoneGroup = new Group();
		phoneGroup.setSize(group.getWidth(), (group.getHeight() - 3) / 4);
		phoneGroup.setPosition(0, image.getY() + image.getHeight());
		group.addActor(phoneGroup);
		text = new DisposableImage("parents/txt_user.png");
		text.setPosition(phoneGroup.getWidth() * 0.1f, phoneGroup.getHeight() * 38 / 146);
		phoneGroup.addActor(text);
		// The phone number is shown only when it is non-null and non-empty.
		if (UserInfo.get() != null && UserInfo.get().getPhone() != null && UserInfo.get().getPhone().length() != 0) {
			final NativeLabel phoneLabel = new NativeLabel(UserInfo.get().getPhone(), largeFont, new Color(0x585858ff));
			phoneLabel.setPosition(phoneGroup.getWidth() * 0.9f - phoneLabel.getWidth(), phoneGroup.getHeight() * 38 / 146);
			phoneGroup.addActor(phoneLabel);
		}
		return group;
	}

	/**
	 * Builds the settings page. Unlike the profile page, its rows are stacked from the top down.
	 * For h=540 and rows of 134.25: music at y=405.75, a divider at 404.75, the password switch at
	 * 270.5 and a divider at 269.5.
	 */
	Group createSettingsPage() {
		Group group = new Group();
		group.setOrigin(Align.center);
		group.setSize(contentGroup.getWidth() - 30 * getUsableRatio(), contentGroup.getHeight() - 60 * getUsableRatio());
		DisposableImage image = new DisposableImage(new NinePatchDrawable(new NinePatch((Texture) AssetLoader.getManager().get("parents/bg_content.png"), 10, 10, 10, 10)));
		image.setSize(group.getWidth(), group.getHeight());
		group.addActor(image);

		final Group musicGroup = new Group();
		musicGroup.setSize(group.getWidth(), (group.getHeight() - 3) / 4);
		musicGroup.setPosition(0, group.getHeight() - musicGroup.getHeight());
		final Preferences preferences = AppPreferences.getPreferences();
		// One switch style is shared by both toggles: the off texture when unchecked, the on
		// texture when checked.
		Button.ButtonStyle buttonStyle = new Button.ButtonStyle();
		buttonStyle.up = new TextureRegionDrawable(new TextureRegion((Texture) AssetLoader.getManager().get("parents/switch_off.png")));
		buttonStyle.checked = new TextureRegionDrawable(new TextureRegion((Texture) AssetLoader.getManager().get("parents/switch_on.png")));

		DisposableImage text = new DisposableImage("parents/txt_music.png");
		text.setPosition(musicGroup.getWidth() * 0.1f, musicGroup.getHeight() * 38 / 146);
		musicGroup.addActor(text);

		final Button musicButton = new Button(buttonStyle);
		musicButton.setPosition(musicGroup.getWidth() * 0.9f - musicButton.getWidth(), musicGroup.getHeight() * 38 / 146);
		// When the key is absent, the switch starts on. The checked state is set before the
		// ChangeListener is attached, so setting it does not write back to preferences.
		if (preferences.getBoolean("sp_bg_music_enable", true))
			musicButton.setChecked(true);
		// Each toggle writes the new checked state and flushes at once, so the value persists
		// without any further save step.
		musicButton.addListener(new ChangeListener() {
			@Override
			public void changed(ChangeEvent event, Actor actor) {
				preferences.putBoolean("sp_bg_music_enable", musicButton.isChecked());
				preferences.flush();
			}
		});
		musicGroup.addActor(musicButton);
		group.addActor(musicGroup);

		image = new DisposableImage(new NinePatchDrawable(new NinePatch(dividerTexture, 1, 1, 1, 1)));
		image.setSize(group.getWidth() * 0.9f, 1);
		image.setPosition((group.getWidth() - image.getWidth()) / 2, musicGroup.getY() - image.getHeight());
		group.addActor(image);

		final Group passwordGroup = new Group();
		passwordGroup.setSize(group.getWidth(), (group.getHeight() - 3) / 4);
		passwordGroup.setPosition(0, image.getY() - passwordGroup.getHeight());

		text = new DisposableImage("parents/txt_password.png");
		text.setPosition(passwordGroup.getWidth() * 0.1f, passwordGroup.getHeight() * 38 / 146);
		passwordGroup.addActor(text);

		final Button passwordButton = new Button(buttonStyle);
		passwordButton.setPosition(passwordGroup.getWidth() * 0.9f - passwordButton.getWidth(), passwordGroup.getHeight() * 38 / 146);
		// Same pattern as the music switch, stored under its own key and defaulting to on.
		if (preferences.getBoolean("sp_parent_pwd_keyboard_enable", true))
			passwordButton.setChecked(true);
		passwordButton.addListener(new ChangeListener() {
			@Override
			public void changed(ChangeEvent event, Actor actor) {
				preferences.putBoolean("sp_parent_pwd_keyboard_enable", passwordButton.isChecked());
				preferences.flush();
			}
		});
		passwordGroup.addActor(passwordButton);
		group.addActor(passwordGroup);

		image = new DisposableImage(new NinePatchDrawable(new NinePatch(dividerTexture, 1, 1, 1, 1)));
		image.setSize(group.getWidth() * 0.9f, 1);
		image.setPosition((group.getWidth() - image.getWidth()) / 2, passwordGroup.getY() - image.getHeight());
		group.addActor(image);

		// A stored status of 0 hides the password switch row and the divider below it; when the
		// key is absent it counts as 1 and both stay visible. Hidden rows keep their space, so
		// nothing moves up.
		if (preferences.getInteger("PARENT_PASSWORD_STATUS", 1) == 0) {
			passwordGroup.setVisible(false);
			image.setVisible(false);
		}
		return group;
	}

	/**
	 * Builds the version page: a top row with the version text and an update button, a divider,
	 * then the about image centered in the space that remains.
	 */
	Group createVersionPage() {
		Group group = new Group();
		group.setOrigin(Align.center);
		group.setSize(contentGroup.getWidth() - 30 * getUsableRatio(), contentGroup.getHeight() - 60 * getUsableRatio());
		DisposableImage image = new DisposableImage(new NinePatchDrawable(new NinePatch((Texture) AssetLoader.getManager().get("parents/bg_content.png"), 10, 10, 10, 10)));
		image.setSize(group.getWidth(), group.getHeight());
		group.addActor(image);

		Group versionGroup = new Group();
		versionGroup.setSize(group.getWidth(), (group.getHeight() - 3) / 4);
		versionGroup.setPosition(0, group.getHeight() - versionGroup.getHeight());
		NativeLabel version = new NativeLabel("当前版本：V" + StorageManager.getInstance().getPlatform().getVersionName(), largeFont, new Color(0x585858ff));
		version.setPosition(versionGroup.getWidth() * 0.1f, (versionGroup.getHeight() - version.getHeight()) / 2);
		versionGroup.addActor(version);
		final IconButton updateButton = new IconButton("parents/button_update.png");
		// Uses the page width for x, which equals the version row's width, so the button's right
		// edge sits at 90%.
		updateButton.setPosition(group.getWidth() * 0.9f - updateButton.getWidth(), (versionGroup.getHeight() - updateButton.getHeight()) / 2);
		versionGroup.addActor(updateButton);
		updateButton.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				// On Android, when the platform channel matches one specific name (case ignored),
				// the platform's own update check runs. Every other case uses AppUpdater with this
				// stage and the button.
				if (Gdx.app.getType() == Application.ApplicationType.Android && StorageManager.getInstance().getPlatform().getChannel().equalsIgnoreCase("baidu")) {
					StorageManager.getInstance().getPlatform().checkAppUpdate(Gdx.app, true);
				} else
					AppUpdater.check(ParentScreen.this, true, updateButton);
			}
		});
		group.addActor(versionGroup);

		DisposableImage divider = new DisposableImage(new NinePatchDrawable(new NinePatch(dividerTexture, 1, 1, 1, 1)));
		divider.setSize(group.getWidth() * 0.9f, 1);
		divider.setPosition((group.getWidth() - divider.getWidth()) / 2, versionGroup.getY() - divider.getHeight());
		group.addActor(divider);

		DisposableImage about = new DisposableImage("parents/txt_abut.png");
		group.addActor(about);
		// The about image is scaled only when the usable ratio is below 0.8; otherwise it keeps
		// its natural size.
		if (getUsableRatio() < 0.8f) {
			about.setScale(getUsableRatio());
		}
		// Centers the image using its scaled size, in the space below the version row and its
		// 1-pixel divider. For h=540, a row of 134.25 and an image 200 high at scale 1,
		// y=(540-134.25-1-200)/2=102.375.
		about.setPosition((group.getWidth() - about.getWidth() * about.getScaleX()) / 2, (group.getHeight() - versionGroup.getHeight() - 1 - about.getHeight() * about.getScaleY()) / 2);
		return group;
	}

	/**
	 * Releases the stage first, then each font in its own try block, so a failure on one font does
	 * not skip the other. The null checks cover a dispose that runs before buildUi has created the
	 * fonts.
	 */
	@Override
	public void dispose() {
		super.dispose();

		if (largeFont != null) {
			try {
				largeFont.dispose();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		if (smallFont != null) {
			try {
				smallFont.dispose();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Builds the account page from the top down: the password-change row with an arrow, a divider,
	 * a user row, a divider, and a sign-out button in the space below.
	 */
	Group createAccountPage() {
		Group group = new Group();
		group.setOrigin(Align.center);
		group.setSize(contentGroup.getWidth() - 30 * getUsableRatio(), contentGroup.getHeight() - 60 * getUsableRatio());
		DisposableImage image = new DisposableImage(new NinePatchDrawable(new NinePatch((Texture) AssetLoader.getManager().get("parents/bg_content.png"), 10, 10, 10, 10)));
		image.setSize(group.getWidth(), group.getHeight());
		group.addActor(image);

		final Group passwordGroup = new Group();
		passwordGroup.setSize(group.getWidth(), (group.getHeight() - 3) / 4);
		passwordGroup.setPosition(0, group.getHeight() - passwordGroup.getHeight());
		image = new DisposableImage("parents/txt_password_modify.png");
		// Row title and arrow are centered vertically in the row, unlike the 38/146 offset used on
		// the other pages.
		image.setPosition(passwordGroup.getWidth() * 0.1f, (passwordGroup.getHeight() - image.getHeight()) / 2);
		passwordGroup.addActor(image);

		image = new DisposableImage("parents/ic_enter.png");
		image.setPosition(passwordGroup.getWidth() * 0.9f - image.getWidth(), (passwordGroup.getHeight() - image.getHeight()) / 2);
		passwordGroup.addActor(image);

		group.addActor(passwordGroup);

		image = new DisposableImage(new NinePatchDrawable(new NinePatch(dividerTexture, 1, 1, 1, 1)));
		image.setSize(group.getWidth() * 0.9f, 1);
		image.setPosition((group.getWidth() - image.getWidth()) / 2, passwordGroup.getY() - image.getHeight());
		group.addActor(image);
		// guest accounts (phone starting with "4") cannot change the password
		if (UserInfo.get() != null && UserInfo.get().getPhone() != null && UserInfo.get().getPhone().startsWith("4")) {
			passwordGroup.setVisible(false);
			image.setVisible(false);
		}

		final Group userGroup = new Group();
		userGroup.setSize(group.getWidth(), (group.getHeight() - 3) / 4);
		userGroup.setPosition(0, image.getY() - userGroup.getHeight());
		image = new DisposableImage("parents/txt_user_modify.png");
		image.setPosition(userGroup.getWidth() * 0.1f, (userGroup.getHeight() - image.getHeight()) / 2);
		userGroup.addActor(image);

		image = new DisposableImage("parents/ic_enter.png");
		image.setPosition(userGroup.getWidth() * 0.9f - image.getWidth(), (userGroup.getHeight() - image.getHeight()) / 2);
		userGroup.addActor(image);
		group.addActor(userGroup);

		image = new DisposableImage(new NinePatchDrawable(new NinePatch(dividerTexture, 1, 1, 1, 1)));
		image.setSize(group.getWidth() * 0.9f, 1);
		image.setPosition((group.getWidth() - image.getWidth()) / 2, userGroup.getY() - image.getHeight());
		group.addActor(image);

		// image is now the last divider. The sign-out button is centered in the space under it
		// even though that divider and the user row are hidden.
		passwordGroup.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				// The click repeats the guest test and shows a toast that guests cannot change the
				// password, instead of opening the dialog.
				if (UserInfo.get() != null && UserInfo.get().getPhone() != null && UserInfo.get().getPhone().startsWith("4")) {
					Toast.show(ParentScreen.this, "游客不能修改密码");
					return;
				}
				// The window style supplies only the small font; the dialog draws its frame from
				// parent.atlas and its fields from user.atlas.
				Window.WindowStyle windowStyle = new Window.WindowStyle();
				windowStyle.titleFont = smallFont;
				PasswordResetDialog dialog = new PasswordResetDialog((TextureAtlas) AssetLoader.getManager().get("parents/parent.atlas"), windowStyle);
				dialog.show(ParentScreen.this);
			}
		});

		userGroup.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
			}
		});
		// The user row and the divider below it are always hidden, and the row's click listener
		// does nothing.
		userGroup.setVisible(false);
		image.setVisible(false);

		final IconButton signOutButton = new IconButton("parents/button_sign_out.png");
		// Centered horizontally, and vertically between the page bottom and the last divider. For
		// h=540 that divider is at 269.5, so the button's y is (269.5 - buttonHeight)/2.
		signOutButton.setPosition((group.getWidth() - signOutButton.getWidth()) / 2, (image.getY() - signOutButton.getHeight()) / 2);
		group.addActor(signOutButton);
		signOutButton.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				// Sign-out clears and flushes the "user" preferences, then replaces the cached
				// user with a new empty UserInfo instead of null.
				Preferences preferences = Gdx.app.getPreferences("user");
				preferences.clear();
				preferences.flush();
				UserInfo.get();
				UserInfo.init(new UserInfo());
				// LoginScreen is queued on the loading stage before the transition starts. When
				// the transition ends, the callback disposes MainGame's parents screen, if any,
				// and this screen.
				MainGame.getInstance().loadingStage.load(new LoginScreen(), new BaseStage[0]);
				ScreenTransition.start(ParentScreen.this, MainGame.getInstance().loadingStage, new Runnable() {
					@Override
					public void run() {
						if (MainGame.getInstance().parentsScreen != null) MainGame.getInstance().parentsScreen.dispose();
						ParentScreen.this.dispose();
					}
				});
			}
		});
		return group;
	}

	/**
	 * Creation order matters: fonts, header, back button and title, background, divider texture,
	 * sidebar image, then contentGroup sized from that image. Only after all of these can the tabs
	 * build their pages, because the builders read the fonts, dividerTexture and contentGroup's
	 * size.
	 */
	@Override
	public void buildUi() {
		largeFont = new NativeFont();
		largeFont.setColor(new Color(Color.BLACK));
		largeFont.setSize(30);
		largeFont.appendText("小王子公主");

		smallFont = new NativeFont();
		smallFont.setColor(new Color(Color.BLACK));
		smallFont.setSize(20);

		// Solid colors are made as 3x3 pixmaps turned into textures. A Texture uploads the pixel
		// data when it is created, so the pixmap can be disposed right after.
		Pixmap pixmap = new Pixmap(3, 3, Pixmap.Format.RGBA4444);
		pixmap.setColor(new Color(0x302f2fff));
		pixmap.fill();
		DisposableImage header = new DisposableImage(new NinePatchDrawable(new NinePatch(new Texture(pixmap), 1, 1, 1, 1)));
		pixmap.dispose();
		// The header spans the full width, is 102 high and sits against the top edge.
		header.setSize(getWidth(), 102);
		header.setPosition(0, getHeight() - header.getHeight());
		addActor(header);

		IconButton backButton = new IconButton("parents/ic_back.png");
		// The back button is 20 right of the left inset and centered vertically in the header.
		backButton.setPosition(getLeftInset() + 20, header.getY() + (header.getHeight() - backButton.getHeight()) / 2);
		addActor(backButton);
		backButton.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				handleBack();
			}
		});

		DisposableImage image = new DisposableImage("parents/title_setting.png");
		image.setPosition((getWidth() - image.getWidth()) / 2, header.getY() + (header.getHeight() - image.getHeight()) / 2);
		// Centering the origin makes the 1.2 scale below grow the title around its middle, so it
		// stays centered in the header.
		image.setOrigin(Align.center);
		addActor(image);
		image.setScale(1.2f);

		pixmap = new Pixmap(3, 3, Pixmap.Format.RGBA4444);
		pixmap.setColor(new Color(0xeeebd9ff));
		pixmap.fill();
		image = new DisposableImage(new NinePatchDrawable(new NinePatch(new Texture(pixmap), 1, 1, 1, 1)));
		pixmap.dispose();
		// Light background that fills everything below the header.
		image.setSize(getWidth(), getHeight() - header.getHeight());
		image.setPosition(0, 0);
		addActor(image);

		pixmap = new Pixmap(3, 3, Pixmap.Format.RGBA4444);
		pixmap.setColor(new Color(0xbbbbbbff));
		pixmap.fill();
		dividerTexture = new Texture(pixmap);
		pixmap.dispose();
		image = new DisposableImage("parents/bg_sidebar.png");
		image.setPosition(getLeftInset(), 0);
		addActor(image);

		contentGroup = new Group();
		// The content area fills the width left after the sidebar image and two left insets, and
		// starts where the image ends. For example, width 1280, an image 200 wide and an inset of
		// 40 give a 1000-wide area at x=240.
		contentGroup.setSize(getWidth() - (image.getWidth() + getLeftInset() * 2), getHeight() - header.getHeight());
		contentGroup.setPosition(image.getX() + image.getWidth(), 0);
		addActor(contentGroup);

		sidebar = new VerticalGroup();
		// The sidebar is 136 wide and is placed with its origin at the bottom edge of the header.
		sidebar.setWidth(136);


		Button.ButtonStyle buttonStyle = new Button.ButtonStyle();
		buttonStyle.up = new TextureRegionDrawable(new TextureRegion((Texture) AssetLoader.getManager().get("parents/sidebar_info_unselected.png")));
		buttonStyle.checked = new TextureRegionDrawable(new TextureRegion((Texture) AssetLoader.getManager().get("parents/sidebar_info_selected.png")));
		Button button = new Button(buttonStyle);
		sidebar.addActor(button);
		// Every page is built once here and stored on its tab, so switching tabs reuses the same
		// Group and its state.
		button.setUserObject(createInfoPage());

		buttonStyle = new Button.ButtonStyle();
		buttonStyle.up = new TextureRegionDrawable(new TextureRegion((Texture) AssetLoader.getManager().get("parents/sidebar_set_unselected.png")));
		buttonStyle.checked = new TextureRegionDrawable(new TextureRegion((Texture) AssetLoader.getManager().get("parents/sidebar_set_selected.png")));
		button = new Button(buttonStyle);
		sidebar.addActor(button);
		button.setUserObject(createSettingsPage());

		buttonStyle = new Button.ButtonStyle();
		buttonStyle.up = new TextureRegionDrawable(new TextureRegion((Texture) AssetLoader.getManager().get("parents/sidebar_version_unselected.png")));
		buttonStyle.checked = new TextureRegionDrawable(new TextureRegion((Texture) AssetLoader.getManager().get("parents/sidebar_version_selected.png")));
		button = new Button(buttonStyle);
		sidebar.addActor(button);
		button.setUserObject(createVersionPage());

		buttonStyle = new Button.ButtonStyle();
		buttonStyle.up = new TextureRegionDrawable(new TextureRegion((Texture) AssetLoader.getManager().get("parents/sidebar_account_unselected.png")));
		buttonStyle.checked = new TextureRegionDrawable(new TextureRegion((Texture) AssetLoader.getManager().get("parents/sidebar_account_selected.png")));
		button = new Button(buttonStyle);
		sidebar.addActor(button);
		button.setUserObject(createAccountPage());


		sidebar.setPosition(getLeftInset(), getHeight() - header.getHeight());
		addActor(sidebar);
		// attach the shared listener to every tab and select the first one
		for (int i = 0; i < sidebar.getChildren().size; i++) {
			Actor actor = sidebar.getChildren().get(i);
			// Removes the Button's built-in click handling, so only sidebarListener toggles tabs.
			actor.clearListeners();
			actor.addListener(sidebarListener);
			// Opens the first tab at start-up by calling sidebarListener directly with a synthetic
			// event whose listener actor is the tab, which shows the info page.
			if (i == 0) for (EventListener listener : actor.getListeners())
				if (listener instanceof ClickListener) {
					InputEvent event = new InputEvent();
					event.setListenerActor(actor);
					((ClickListener) listener).clicked(event, 0, 0);
				}
		}
	}

	@Override
	public void handleBack() {
		if (!leaving) {
			leaving = ScreenTransition.start(this, MainGame.getInstance().parentsScreen, new Runnable() {
				@Override
				public void run() {
					dispose();
				}
			});
		}
	}

	/**
	 * A fixed 487x487 dialog. The phone number is prefilled from the cached user and cannot be
	 * edited, so creating the dialog requires a cached user. The user can request a code, with a
	 * 60-second lock, then enter and confirm a new password; the inputs are checked locally before
	 * UserApi.getBackPwd is called.
	 */
	class PasswordResetDialog extends Dialog {
		/**
		 * The countdown starts before the request, so the send button is locked as soon as it is
		 * tapped. A loading indicator is shown on the button while the request runs.
		 */
		ClickListener resendListener = new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				startCountdown();
				UserApi.getVerificationCode(phoneField.getText(), new NetClient.NetCallback<NetResult>(ActorUtils.showLoadingOn(sendCodeButton)) {
					@Override
					public void success(NetResult result) {
						getWait().remove();
					}
				});
			}
		};
		/**
		 * Set to user.atlas in the constructor. The constructor's atlas parameter shadows it and
		 * is used only for the dialog frame, the close icon and the title.
		 */
		TextureAtlas atlas;
		NativeTextField phoneField;
		IconButton sendCodeButton;
		NativeLabel countdownLabel;
		NativeLabel messageLabel;

		public PasswordResetDialog(TextureAtlas atlas, WindowStyle windowStyle) {
			super("", windowStyle);
			setStyle(windowStyle);
			// Fixed size; the empty pack override stops show() from shrinking the dialog to its
			// content.
			setSize(487, 487);
			setBackground(new NinePatchDrawable(new NinePatch(atlas.findRegion("bg_popup"), 5, 5, 5, 5)));
			final IconButton exitButton = new IconButton(atlas.findRegion("ic_remove"));
			exitButton.setPosition(getWidth() - exitButton.getWidth() - 10, getHeight() - exitButton.getHeight() - 10);
			addActor(exitButton);
			exitButton.addListener(new ClickListener() {
				@Override
				public void clicked(InputEvent event, float x, float y) {
					// Hides any on-screen keyboard before closing, so it does not stay up over the
					// screen.
					Gdx.app.getInput().setOnscreenKeyboardVisible(false);
					hide();
				}
			});
			addListener(new ClickListener() {
				@Override
				public void clicked(InputEvent event, float x, float y) {
					if (x < 0 || y < 0 || x > getWidth() || y > getHeight()) {
					}
				}
			});
			Image image = new Image(atlas.findRegion("txt_password_modify"));
			// The title's top sits 62 below the dialog's top edge.
			image.setPosition((getWidth() - image.getWidth()) / 2, getHeight() - 62 - image.getHeight());
			addActor(image);

			this.atlas = (TextureAtlas) AssetLoader.getManager().get("parents/user.atlas");

			TextField.TextFieldStyle style = new TextField.TextFieldStyle();
			NinePatchDrawable background = new NinePatchDrawable(new NinePatch(this.atlas.findRegion("user_input_box"), 10, 10, 10, 10));
			background.setLeftWidth(10);
			background.setRightWidth(10);
			style.background = background;
			style.fontColor = new Color(0x7f5c1fff);
			style.messageFont = windowStyle.titleFont;
			style.font = windowStyle.titleFont;
			style.messageFontColor = new Color(0x7f5c1fff);
			phoneField = new NativeTextField("", style);
			phoneField.setTextFieldFilter(new TextField.TextFieldFilter.DigitsOnlyFilter());
			phoneField.setTouchable(Touchable.disabled);
			phoneField.setText(UserInfo.get().getPhone());
			phoneField.setWidth(292.2f);
			// Fields are 292.2 wide and centered, so on the 487-wide dialog they run from about
			// 97.4 to 389.6. The code field and the send button reuse 97.4 as their left and right
			// margins to line up with them.
			phoneField.setPosition((getWidth() - phoneField.getWidth()) / 2, image.getY() - 40 - phoneField.getHeight());
			phoneField.setMessageText("请输入手机号");
			addActor(phoneField);

			sendCodeButton = new IconButton(this.atlas.findRegion("button_user_code"));
			sendCodeButton.setUserObject(phoneField.getText());
			sendCodeButton.setPosition(getWidth() - 97.4f - sendCodeButton.getWidth(), phoneField.getY() - 12 - sendCodeButton.getHeight() - (phoneField.getHeight() - sendCodeButton.getHeight()) / 2);
			addActor(sendCodeButton);

			countdownLabel = new NativeLabel("发送验证码", (NativeFont) style.font, style.fontColor);
			countdownLabel.setScale(0.8f);

			// Text width is estimated as 22 per character and the label is centered on the button
			// with that estimate. Five characters give 110, so x = buttonX + (buttonWidth -
			// 110)/2; y is the button's vertical center (22-high text assumed) plus 17.
			countdownLabel.setPosition(sendCodeButton.getX() + (sendCodeButton.getWidth() - countdownLabel.getText().length() * 22) / 2, sendCodeButton.getY() + (sendCodeButton.getHeight() - 22) / 2f + 17);
			countdownLabel.setSize(0, 0);
			addActor(countdownLabel);

			messageLabel = new NativeLabel("", (NativeFont) style.font);
			addActor(messageLabel);

			sendCodeButton.addListener(resendListener);

			final NativeTextField codeField = new NativeTextField("", style);
			codeField.setTextFieldFilter(ActorUtils.createCharFilter());
			// The code field shares its row with the send button; it is narrower by the button
			// width plus a 10 gap.
			codeField.setWidth(292.2f - sendCodeButton.getWidth() - 10);
			codeField.setPosition(97.4f, phoneField.getY() - 12 - codeField.getHeight());
			codeField.setMessageText("请输入验证码");
			addActor(codeField);

			final NativeTextField passwordField = new NativeTextField("", style);
			passwordField.setWidth(292.2f);
			passwordField.setTextFieldFilter(ActorUtils.createCharFilter());
			passwordField.setPosition((getWidth() - passwordField.getWidth()) / 2, codeField.getY() - 12 - passwordField.getHeight());
			passwordField.setMessageText("请输入密码");
			passwordField.setPasswordCharacter("*");
			// Both password fields mask their input with '*'.
			passwordField.setPasswordMode(true);
			addActor(passwordField);

			final NativeTextField confirmPasswordField = new NativeTextField("", style);
			confirmPasswordField.setTextFieldFilter(ActorUtils.createCharFilter());
			confirmPasswordField.setWidth(292.2f);
			confirmPasswordField.setPosition((getWidth() - confirmPasswordField.getWidth()) / 2, passwordField.getY() - 12 - confirmPasswordField.getHeight());
			confirmPasswordField.setMessageText("请确认密码");
			confirmPasswordField.setPasswordCharacter("*");
			confirmPasswordField.setPasswordMode(true);
			addActor(confirmPasswordField);

			final IconButton confirmPasswordButton = new IconButton(this.atlas.findRegion("button_user_determine_identifying_code"));
			confirmPasswordButton.setPosition((getWidth() - confirmPasswordButton.getWidth()) / 2, 60);
			addActor(confirmPasswordButton);
			confirmPasswordButton.addListener(new ClickListener() {
				@Override
				public void clicked(InputEvent event, float x, float y) {
					// Checks run in order and stop at the first failure: phone of 11 or more
					// characters, code of 4 or more, password of 6 or more, then the two passwords
					// match. For example, an 11-digit phone with code "123" shows only the code
					// message.
					String phone = phoneField.getText(), code = codeField.getText(), password = passwordField.getText(), confirm = confirmPasswordField.getText();
					if (phone == null || phone.length() < 11) {
						showMessage("请输入正确的手机号码", Color.RED);
					} else if (code == null || code.length() < 4) {
						showMessage("请输入正确的验证码", Color.RED);
					} else if (password == null || password.length() < 6) {
						showMessage("密码成都太短，请重新输入", Color.RED);
					} else {
						if (!password.equals(confirm)) {
							showMessage("两次密码输入不一致，请重新输入", Color.RED);
						} else {
							// Clears any earlier error before sending the request.
							showMessage("", Color.WHITE);
							UserApi.getBackPwd(phone, password, code, new NetClient.NetCallback<NetResult>(ActorUtils.showLoadingOn(confirmPasswordButton)) {
								@Override
								public void fail(NetResult netResult) {
									showMessage("密码修改失败 " + netResult.getDescription(), Color.RED);
								}

								@Override
								public void success(NetResult result) {
									showMessage("密码修改成功，请重新登录", Color.RED);
									// Removes the input processor, so no input is handled during
									// the one-second pause before the dialog closes and the user
									// is logged out.
									Gdx.input.setInputProcessor(null);
									addAction(Actions.delay(1, Actions.run(new Runnable() {
										@Override
										public void run() {
											hide();
											// The logout after a reset clears the "user" preferences
											// and sets the cached user to null, then leaves for
											// the login screen the same way as sign-out.
											Preferences preferences = AppPreferences.getUserPrefs();
											preferences.clear();
											preferences.flush();
											UserInfo.init(null);
											MainGame.getInstance().loadingStage.load(new LoginScreen(), new BaseStage[0]);
											// hide() starts a fade that removes the dialog only
											// when it ends, so getStage still returns this screen
											// here.
											ScreenTransition.start((BaseStage) getStage(), MainGame.getInstance().loadingStage, new Runnable() {
												@Override
												public void run() {
													if (MainGame.getInstance().parentsScreen != null)
														MainGame.getInstance().parentsScreen.dispose();
													ParentScreen.this.dispose();
												}
											});
										}
									})));
								}
							});
						}
					}
				}
			});
		}

		@Override
		protected void setStage(Stage stage) {
			super.setStage(stage);
		}

		/** show() packs after adding to the stage (libGDX 1.9.x); the dialog keeps its own size. */
		@Override
		public void pack() {
		}


		/**
		 * Removes the resend listener so taps do nothing during the count, stores 60 as the
		 * label's user object and swaps in the disabled texture. Clearing the label's actions
		 * first stops any earlier countdown from running alongside this one.
		 */
		void startCountdown() {
			sendCodeButton.removeListener(resendListener);
			countdownLabel.setUserObject(60);
			sendCodeButton.setDrawable(new TextureRegionDrawable(atlas.findRegion("button_user_code_disabled")));
			countdownLabel.clearActions();
			countdownLabel.addAction(Actions.sequence(Actions.repeat(60, Actions.sequence(Actions.delay(1), Actions.run
					(new Runnable() {
						@Override
						public void run() {
							// Each one-second step lowers the stored count by one and shows it,
							// re-centered with 11 per character. For example, "59" is estimated at
							// 22 wide.
							countdownLabel.setUserObject((Integer) countdownLabel.getUserObject() - 1);
							countdownLabel.setText("" + countdownLabel.getUserObject());
							countdownLabel.setPosition(sendCodeButton.getX() + (sendCodeButton.getWidth() - countdownLabel
									.getText().length() * 11) / 2, sendCodeButton.getY() + (sendCodeButton.getHeight() - 22)
									/ 2f + 17);
							countdownLabel.setSize(0, 0);
						}
					}))), Actions.run(new Runnable() {
				@Override
				public void run() {
					sendCodeButton.addListener(resendListener);
					sendCodeButton.setDrawable(new TextureRegionDrawable(atlas.findRegion("button_user_code")));
					countdownLabel.setText("发送验证码");
					countdownLabel.setPosition(sendCodeButton.getX() + (sendCodeButton.getWidth() - countdownLabel.getText()
							.length() * 22) / 2, sendCodeButton.getY() + (sendCodeButton.getHeight() - 22) / 2f + 17);
					countdownLabel.setSize(0, 0);
				}
			})));
		}

		/**
		 * The label is sized to its preferred size and anchored by its bottom center at half the
		 * dialog width, 25 above the bottom, so messages of any length stay centered.
		 */
		void showMessage(String message, Color color) {
			messageLabel.setText(message);
			messageLabel.setColor(color);
			messageLabel.setSize(messageLabel.getPrefWidth(), messageLabel.getPrefHeight());
			messageLabel.setPosition(getWidth() * 0.5f, 25, Align.bottom);
		}
	}
}
