/*
 * Draws one lesson tile, made of a Spine skeleton, a number and a rating bar, whose look and tap
 * behaviour follow its ClassState. refresh works out the state from the lesson info in
 * ClassManager, the tags held by MainGame and a progress map, and setState applies the matching
 * animation, tint and visibility. A tap shakes the tile and plays a voice for locked or unbought
 * lessons, offers purchase behind an optional parent password, starts a ClassDownloadBar when the
 * lesson can be downloaded, or launches the lesson when it is up to date. A long press on a
 * downloaded lesson offers to delete it, and act() keeps the number following the skeleton's "num"
 * bone every frame.
 */
package com.elrotro.mgarden.video;

import com.badlogic.gdx.ApplicationListener;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Window;
import com.badlogic.gdx.scenes.scene2d.utils.ActorGestureListener;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Disposable;
import com.esotericsoftware.spine.Bone;
import com.elrotro.mgarden.game.MainGame;
import com.elrotro.mgarden.account.ui.PasswordDialog;
import com.elrotro.mgarden.screen.TipsDialog;
import com.elrotro.mgarden.utils.classcache.AppPreferences;
import com.elrotro.mgarden.utils.classcache.ClassManager;
import com.elrotro.mgarden.utils.classcache.ClassManager.CourseCategory;
import com.elrotro.mgarden.utils.classcache.ClassOrderManager;
import com.elrotro.mgarden.utils.classcache.FileUtils;
import com.elrotro.mgarden.utils.storage.StorageManager;
import com.elrotro.mgarden.utils.widgets.AssetLoader;
import com.elrotro.mgarden.utils.widgets.BaseStage;
import com.elrotro.mgarden.utils.widgets.RatingBar;
import com.elrotro.mgarden.utils.widgets.AnimationActor;
import com.elrotro.mgarden.utils.netutils.ClassResult;

import java.io.File;
import java.util.List;
import java.util.Map;

import net.mwplay.nativefont.NativeFont;

public class ClassItem extends Group implements Disposable {

	/**
	 * Shared by all tiles, so the contains-check before each play stops a second voice prompt
	 * while one from any tile is still in the stage's music list.
	 */
	private static Music voice;

	private static final String classesDir = StorageManager.getInstance().getPlatform().getClassPathBase() + "classes" + File.separator;
	private static final Color tintColor = new Color(0x9c9c9cff);

	private DigitDisplay number;
	/**
	 * Null when the skeleton has no "num" bone; the number then keeps the centred position set by
	 * the constructor and setNumber.
	 */
	private Bone numBone;
	private float offsetX;
	private float offsetY;
	private AnimationActor skeleton;

	RatingBar ratingBar;

	private CourseCategory dataSource;

	/**
	 * setState reads ratingBar, so the rating bar must be created before the closing
	 * setState(UNBUY). Note that offsetY comes before offsetX in the parameter list.
	 */
	public ClassItem(AnimationActor skeleton, int number, String textureRegionName, String atlas, float offsetY, float offsetX, float scale) {

		this.skeleton = skeleton;
		this.offsetY = offsetY;
		this.offsetX = offsetX;

		setSize(skeleton.getWidth(), skeleton.getHeight());

		this.number = new DigitDisplay(AssetLoader.getInstance().get(atlas), number, textureRegionName);
		this.number.setPosition((getWidth() - this.number.getWidth()) / 2, (getHeight() - this.number.getHeight()) / 2);

		numBone = skeleton.getSpine().getSkeleton().findBone("num");

		addActor(skeleton);
		addActor(this.number);

		setScale(scale);
		setOrigin(Align.center);

		initListeners();

		ratingBar = new RatingBar(AssetLoader.getInstance().get("main/imgs/rating_bar_null.png"), AssetLoader.getInstance().get("main/imgs/rating_bar_full.png"));
		ratingBar.setX((getWidth() - ratingBar.getWidth()) / 2);
		addActor(ratingBar);

		setState(ClassState.UNBUY);
	}

	/**
	 * When the preference is on (it defaults to true), the callback runs only through the
	 * PasswordDialog; otherwise it runs at once.
	 */
	private void runAfterParentCheck(final Runnable callback) {
		if (AppPreferences.getInstance().preferences.getBoolean("sp_parent_pwd_keyboard_enable", true)) {
			Window.WindowStyle windowStyle = new Window.WindowStyle();
			windowStyle.titleFont = new NativeFont();

			new PasswordDialog("", windowStyle, callback).show((BaseStage) getStage());
		} else {
			callback.run();
		}
	}

	private void initListeners() {
		this.addListener(new ActorGestureListener() {
			@Override
			public boolean longPress(Actor actor, float x, float y) {
				// Only the three downloaded states offer deletion and consume the long press by
				// returning true.
				if (state == ClassState.BUY_DOWNLOAD_UNLOCK_LATEST || state == ClassState.BUY_DOWNLOAD_LOCK
						|| state == ClassState.BUY_DOWNLOAD_UNLOCK_NOLATEST) {
					new TipsDialog().setMessage("是否删除该课程？").markCloseWhenDone().show((BaseStage) getStage(), new Runnable() {
						@Override
						public void run() {
							String localClassName = getName();
							// Nothing happens if the lesson folder is missing. After deletion,
							// unlocked states become BUY_UNDOWNLOAD_UNLOCK and BUY_DOWNLOAD_LOCK
							// becomes BUY_UNDOWNLOAD_LOCK. Both flags are set back to 1, so the
							// next download takes the full zip.
							File localClass = new File(classesDir + localClassName);
							if (localClass.exists() && localClass.isDirectory()) {
								FileUtils.delete(localClass);

								if (getState() == ClassState.BUY_DOWNLOAD_UNLOCK_LATEST || state == ClassState.BUY_DOWNLOAD_UNLOCK_NOLATEST) {
									setState(ClassState.BUY_UNDOWNLOAD_UNLOCK);
								} else {
									setState(ClassState.BUY_UNDOWNLOAD_LOCK);
								}

								ClassResult.ClassInfo lessonInfo = ClassManager.getInstance().getLessonInfos(dataSource).get(getName());
								lessonInfo.setDex_update(1);
								lessonInfo.setZip_update(1);
								ClassManager.getInstance().saveClassInfo(dataSource, getName());
							}
						}
					}, null);
					return true;
				} else {
					return false;
				}
			}

			@Override
			public void tap(InputEvent event, float x, float y, int count, int button) {
				final BaseStage stage = (BaseStage) getStage();
				// On a BaseClassStage, a failed checkCommon() blocks every tap action.
				if (stage != null && stage instanceof BaseClassStage && !((BaseClassStage) stage).checkCommon()) {
					return;
				}

				switch (state) {
				case NOT_CAN_DOWNLOAD:
					// The shake starts only while no action is running, so repeated taps do not
					// stack rotations. Each cycle turns -8, +16 and -8 degrees (net 0) over 0.12
					// s, and three cycles take 0.36 s.
					if (getActions().size < 1) {
						addAction(Actions.repeat(3, Actions.sequence(Actions.rotateBy(-8, 0.03f), Actions.rotateBy(16, 0.06f), Actions.rotateBy(-8, 0.03f))));
					}

					if (!stage.getMusicList().contains(voice, true)) {
						voice = stage.playMusic("music/voice/lvo_lock.mp3", false, 1, 0);
					}
					break;
				case BUY_UNDOWNLOAD_LOCK:
					if (getActions().size < 1) {
						addAction(Actions.repeat(3, Actions.sequence(Actions.rotateBy(-8, 0.03f), Actions.rotateBy(16, 0.06f), Actions.rotateBy(-8, 0.03f))));
					}

					if (!stage.getMusicList().contains(voice, true)) {
						voice = stage.playMusic("music/voice/lvo_lock_4.mp3", false, 1, 0);
					}
					break;
				case UNBUY:
					if (getActions().size < 1) {
						addAction(Actions.repeat(3, Actions.sequence(Actions.rotateBy(-8, 0.03f), Actions.rotateBy(16, 0.06f), Actions.rotateBy(-8, 0.03f))));
					}

					if (!stage.getMusicList().contains(voice, true)) {
						voice = stage.playMusic("music/voice/lvo_unpay.mp3", false, 1, 0);
					}

					// Confirming leads to the parent check, then opens the course centre and
					// pauses the stage.
					new TipsDialog().setMessage("是否购买课程？").markCloseWhenDone().show((BaseStage) getStage(), new Runnable() {
						@Override
						public void run() {
							runAfterParentCheck(new Runnable() {
								@Override
								public void run() {
									StorageManager.getInstance().getPlatform().openCourseCenter(Gdx.app, "1");
									stage.setPaused(true);
								}
							});
						}
					}, null);
					break;
				case BUY_UNDOWNLOAD_UNLOCK:
				case BUY_DOWNLOAD_UNLOCK_NOLATEST:
					// Below 100 MB free, the tile plays a voice, shows a dialog and shakes without
					// the running-action check. Otherwise the new bar attaches itself to this
					// tile's parent and starts.
					if (StorageManager.getInstance().getPlatform().getAvailableStorageMb() < 100) {
						if (!stage.getMusicList().contains(voice, true)) {
							voice = stage.playMusic("music/voice/lvo_space_lack.mp3", false, 1, 0);
						}
						new TipsDialog().setMessage("系统空间不足，建议您\n\n清理后再来下载").markCloseWhenDone().show((BaseStage) getStage(), new Runnable() {
							@Override
							public void run() {
							}
						}, null);
						addAction(Actions.repeat(3, Actions.sequence(Actions.rotateBy(-8, 0.03f), Actions.rotateBy(16, 0.06f), Actions.rotateBy(-8, 0.03f))));
					} else {
						new ClassDownloadBar(dataSource, ClassItem.this);
					}
					break;
				case BUY_DOWNLOAD_UNLOCK_LATEST:
					// Plays "idle" once, then stores this tile's index in the stage's lesson list
					// as the current one, switches to "idle3", pauses the stage and starts the
					// lesson by name.
					skeleton.setAnimation("idle", false, new Runnable() {
						@Override
						public void run() {
							int currIndex = ((BaseClassStage) getStage()).lessonItems.indexOf(ClassItem.this, true);
							ClassOrderManager.getInstance().setCurrentIndex(dataSource, currIndex);

							skeleton.setAnimation("idle3", false);
							stage.setPaused(true);

							StorageManager.getInstance().getPlatform().startGameActivity(getName());
						}
					});
					break;
				}
			}
		});
	}

	/**
	 * Written only by setState in this class.
	 */
	ClassState state;

	/**
	 * Re-centres the number after its width changes; act() overrides the position each frame when
	 * a num bone exists.
	 */
	public void setNumber(int number) {
		if (this.number != null) {
			this.number.setNumber(number);
			this.number.setPosition((getWidth() - this.number.getWidth()) / 2, (getHeight() - this.number.getHeight()) / 2);
		}
	}

	public ClassState getState() {
		return state;
	}

	/**
	 * Visuals are reset first (rating hidden, colours white, number hidden), so each case only
	 * sets what differs. BUY_DOWNLOAD_LOCK shows a tinted number and then falls through to share
	 * the "idle6" animation with BUY_UNDOWNLOAD_LOCK.
	 */
	public void setState(ClassState state) {
		this.state = state;
		ratingBar.setVisible(false);

		skeleton.getSpine().setColor(Color.WHITE);
		this.number.setColor(Color.WHITE);
		this.number.setVisible(false);

		switch (state) {
		case BUY_DOWNLOAD_LOCK:
			this.number.setColor(tintColor);
			this.number.setVisible(true);
		case BUY_UNDOWNLOAD_LOCK:
			skeleton.setAnimation("idle6", false);
			break;
		case BUY_DOWNLOAD_UNLOCK_LATEST:
			skeleton.setAnimation("idle3", false);
			this.number.setVisible(true);
			ratingBar.setVisible(true);
			break;
		case BUY_DOWNLOAD_UNLOCK_NOLATEST:
		case BUY_UNDOWNLOAD_UNLOCK:
			ratingBar.setVisible(true);
			skeleton.setAnimation("idle3", false);
			skeleton.getSpine().setColor(tintColor);
			this.number.setColor(tintColor);
			this.number.setVisible(true);
			break;
		case NOT_CAN_DOWNLOAD:
			skeleton.setAnimation("idle2", false);
			break;
		case UNBUY:
			skeleton.setAnimation("idle5", false);
			skeleton.getSpine().setColor(tintColor);
			break;
		}
	}

	public void onSourceUpdated(CourseCategory dataSource) {
	}

	/**
	 * dataSource is stored first because the tap, long-press and download paths all look up lesson
	 * info with it.
	 */
	public void refresh(CourseCategory dataSource, Map<String, List<Map<String, String>>> result, int maxEnabledLessonId) {
		this.dataSource = dataSource;
		ClassResult.ClassInfo lessonInfo = ClassManager.getInstance().getLessonInfos(dataSource).get(getName());
		if (null != lessonInfo) {
			try {
				// An unpaid lesson whose upper-cased name is among MainGame's tags is marked paid
				// in memory; nothing is saved here. Any exception is printed and ignored.
				if (1 != lessonInfo.getIs_pay() && Gdx.app != null) {
					ApplicationListener applicationListener = Gdx.app.getApplicationListener();
					if (null != applicationListener && applicationListener instanceof MainGame) {
						 if (((MainGame) applicationListener).getTags().contains((""+getName()).toUpperCase()) ) {
							 lessonInfo.setIs_pay(1);
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (result != null) {
			// Uses the first entry whose id matches the name, ignoring case, and scales its
			// experience by 3200, so 1600 gives a rating of 0.5.
			List<Map<String, String>> cls = result.get("cls");
			if (cls != null) {
				for (Map<String, String> classLearn : cls) {
					if (classLearn.get("u_cls_id").equalsIgnoreCase(getName())) {
						if (classLearn.get("u_cls_current_total_exp") != null) {
							ratingBar.setRating(Integer.parseInt(classLearn.get("u_cls_current_total_exp")) / 3200f);
						}
						break;
					}
				}
			}
		}
		// A lesson without info or without a zip URL cannot be downloaded.
		if (lessonInfo == null || lessonInfo.getZip_url() == null || lessonInfo.getZip_url().length() == 0) {
			setState(ClassState.NOT_CAN_DOWNLOAD);
		} else {
			File localClass = new File(classesDir + getName() + "/" + getName() + ".dex");
			// the class number follows a five-character prefix in the name
			int lessonNumber = Integer.parseInt(getName().substring(5));
			if (1 == lessonInfo.getIs_pay()) {
				// && binds before ||, so this reads (max == 0 && n == 1) || n <= max + 1. With max
				// 3, lessons 1 to 4 are unlocked and lesson 5 is locked.
				if (0 == maxEnabledLessonId && 1 == lessonNumber || lessonNumber <= maxEnabledLessonId + 1) {
					if (localClass.exists()) {
						// Any nonzero update flag marks a downloaded lesson as not latest, which
						// lets a tap download it again.
						if (lessonInfo.getZip_update() != 0 || lessonInfo.getDex_update() != 0) {
							setState(ClassState.BUY_DOWNLOAD_UNLOCK_NOLATEST);
						} else {
							setState(ClassState.BUY_DOWNLOAD_UNLOCK_LATEST);
						}
					} else {
						setState(ClassState.BUY_UNDOWNLOAD_UNLOCK);
					}
				} else {
					// Locked lessons map here even when their files exist, so refresh itself never
					// yields BUY_DOWNLOAD_LOCK.
					setState(ClassState.BUY_UNDOWNLOAD_LOCK);
				}
			} else {
				setState(ClassState.UNBUY);
			}
		}
	}

	public enum ClassState {
		NOT_CAN_DOWNLOAD, BUY_DOWNLOAD_UNLOCK_LATEST, BUY_UNDOWNLOAD_UNLOCK, BUY_UNDOWNLOAD_LOCK, BUY_DOWNLOAD_LOCK, UNBUY, BUY_DOWNLOAD_UNLOCK_NOLATEST;
	}

	@Override
	public void act(float delta) {
		// Each frame the number copies the bone's scale and rotation. Its x is the bone's x plus
		// the tile's half width plus offsetX, and its y is the bone's y plus offsetY.
		super.act(delta);

		if (numBone != null) {
			number.setScale(numBone.getScaleX(), numBone.getScaleY());
			number.setRotation(numBone.getRotation());
			number.setPosition(numBone.getX() + getWidth() / 2 + offsetX, numBone.getY() + offsetY, Align.center);
		}
	}

	@Override
	public void dispose() {
		// Group.clear() removes the children, actions and listeners; it does not dispose the
		// skeleton.
		clear();
	}
}
