/*
 * Draws the scrollable course map for one subject and keeps its lesson items in step with stored
 * progress. setBackground builds the scroll panel and content group, and the other steps depend on
 * it. enableTouch registers the stage as an observer, asks ClassManager for the class or video
 * list and lays out the grade level. onClassInfoLoaded reads the update records on
 * ClassManager.executor, then posts back to the render thread to refresh every ClassItem and move
 * the reminder. Observer updates repeat that refresh, and dispose unloads the subject's assets and
 * removes the observer registrations.
 */
package com.elrotro.mgarden.video;

import cn.ayogame.algorithm.SqljetDatabaseOpenHelper;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.EventListener;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.HorizontalGroup;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.Window;
import com.badlogic.gdx.scenes.scene2d.utils.ActorGestureListener;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.SnapshotArray;
import com.elrotro.mgarden.R.R;
import com.elrotro.mgarden.utils.widgets.AnimationActor;
import com.elrotro.mgarden.utils.widgets.BaseStage;
import com.elrotro.mgarden.utils.widgets.DisposableImage;
import com.elrotro.mgarden.utils.widgets.GuideHalo;
import com.elrotro.mgarden.utils.widgets.IconButton;
import com.elrotro.mgarden.utils.widgets.ScreenTransition;
import com.elrotro.mgarden.utils.classcache.AppPreferences;
import com.elrotro.mgarden.utils.classcache.ActionReporter;
import com.elrotro.mgarden.utils.classcache.ClassManager;
import com.elrotro.mgarden.utils.classcache.ClassManager.ContentType;
import com.elrotro.mgarden.utils.classcache.ClassManager.CourseCategory;
import com.elrotro.mgarden.utils.classcache.ClassOrderManager;
import com.elrotro.mgarden.utils.classcache.ConfigHolder;
import com.elrotro.mgarden.utils.storage.StorageManager;
import com.elrotro.mgarden.ui.ScrollPanel;
import com.elrotro.mgarden.game.MainGame;
import com.elrotro.mgarden.screen.TipsDialog;
import com.elrotro.mgarden.account.ui.ParentCenterScreen;
import com.elrotro.mgarden.dataupdate.UpdateDialog;
import com.elrotro.mgarden.account.ui.PasswordDialog;
import com.elrotro.mgarden.popup.AvatarPreview;
import com.elrotro.mgarden.popup.AvatarSelectDialog;
import com.elrotro.mgarden.popup.SubjectSwitchPanel;
import com.elrotro.mgarden.utils.netutils.ClassResult;
import com.elrotro.mgarden.utils.netutils.UserInfo;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import net.mwplay.nativefont.NativeFont;

/**
 * The subject passed to the constructor decides the assets that are unloaded, the guide position,
 * the title image and whether grade levels apply. Subclasses are expected to fill lessonItems with
 * ClassItem actors named as getLessonName builds them.
 */
public class BaseClassStage extends BaseStage implements Observer {
    /**
     * Stage positions for the first-lesson guide halo, picked by subject in addClassClickGuide.
     * For MA and LO at a middle or large grade, the x and y values are replaced there.
     */
    static Vector2 defaultGuidePos = new Vector2(219f, 258f);
    static Vector2 englishGuidePos = new Vector2(200f, 353f);
    static Vector2 logicGuidePos = new Vector2(219f, 95f); //逻辑是95，数学是528
    static Vector2 mathGuidePos = new Vector2(186f, 528f);
    /**
     * Set only by classInfoLoadedCallback. enableTouch fetches the list only while this is false,
     * so a reshown stage does not refetch. A ClassObservable update refetches either way.
     */
    protected boolean classInfoLoaded;
    protected Group contentGroup;
    protected ScrollPanel scrollPanel;
    protected TextureAtlas atlas;
    protected HashMap<String, ClassResult.VideoInfo> videoInfos;
    protected ClassResult.CommonInfo commonInfo;
    /**
     * Written on the executor thread in onClassInfoLoaded and update, and read later inside the
     * posted runnables. If no user is present, it keeps its previous value.
     */
    protected Map<String, List<Map<String, String>>> classInfo;
    /**
     * Iterated on each refresh and cleared in dispose. Nothing in this class adds to it.
     */
    protected SnapshotArray<ClassItem> lessonItems = new SnapshotArray<ClassItem>();
    SubjectSwitchPanel subjectSwitchPanel;
    /**
     * Makes enableTouch run updateLevel only on the first display. Later grade changes arrive
     * through the subject switch panel's onSwitched callback.
     */
    boolean levelInitialized;
    /**
     * Passed to both fetchClassList and fetchVideoList. The flag is set before onClassInfoLoaded
     * runs, so a later enableTouch skips the fetch.
     */
    Runnable classInfoLoadedCallback = new Runnable() {
        @Override
        public void run() {
            Gdx.app.log("BaseClassStage", "run");
            classInfoLoaded = true;
            onClassInfoLoaded();

        }
    };
    protected CourseCategory subject;
    private GuideHalo guideHalo;
    private HorizontalGroup menuGroup;
    private UpdateDialog downloadDialog;
    /**
     * Time of the previous back press in standalone mode. handleBack compares it with the current
     * time to detect a second press within 2500 ms.
     */
    private long lastBackTime;


    public BaseClassStage(CourseCategory subject) {
        this.subject = subject;
    }

    /**
     * For MA and LO, the starting value comes from the stored grade: 0 for small, 12 for middle
     * and 24 for large. The method then scans the record list and keeps the largest number parsed
     * from an entry value after its fifth character, counting only entries that name the subject
     * and carry the flag "1". For example, with a middle grade and parsed values 8 and 15, the
     * result is 15. With only 8, it stays 12. Other subjects start at 0.
     */
    static int getUnlockPosition(Map<String, List<Map<String, String>>> ci, CourseCategory subject) {
        Gdx.app.log("BaseClassStage", "调用getUnlockPosition");
        int unlockPosition = 0;
        if (subject == CourseCategory.MA || subject == CourseCategory.LO) {
            int t = AppPreferences.getPreferences().getInteger(AppPreferences.GRADE_KEY_PREFIX + subject.name() + UserInfo.get().getUid(), AppPreferences.GRADE_SMALL);
            if (AppPreferences.GRADE_MIDDLE == t)
                unlockPosition = 12;

            else if (AppPreferences.GRADE_LARGE == t)
                unlockPosition = 24;

        }

        // With no records, the grade-based value is returned as it is.
        if (ci != null) {
            List<Map<String, String>> list = ci.get("");
            if (list != null) {
                for (Map<String, String> e : list) {
                    if (e.get("").toUpperCase().contains(subject.name().toUpperCase())
                            && e.get("").equalsIgnoreCase("1")) {
                        // A value whose tail is not numeric is logged and skipped, so one bad
                        // record does not stop the scan.
                        try {
                            int l = Integer.parseInt(e.get("").substring(5));
                            if (l > unlockPosition) {
                                unlockPosition = l;
                            }
                        } catch (NumberFormatException ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            }
        }
        return unlockPosition;
    }

    /**
     * The password dialog appears only when both the keyboard setting (default true) and the
     * password status (default 1) allow it. The callback is handed to the dialog in that case.
     * Otherwise the callback runs at once, with no prompt.
     */
    private void showPwdKeyboard(final Runnable onLoginSuccess) {
        Gdx.app.log("BaseClassStage", "showPwdKeyboard");
        if (AppPreferences.getInstance().settings.getBoolean("sp_parent_pwd_keyboard_enable", true) && AppPreferences.getInstance().settings.getInteger("PARENT_PASSWORD_STATUS", 1) == 1) {
            Window.WindowStyle ws = new Window.WindowStyle();
            ws.titleFont = new NativeFont();
            new PasswordDialog("", ws, onLoginSuccess).show(this);
        } else {
            onLoginSuccess.run();
        }
    }

    /**
     * Among the items in state BUY_DOWNLOAD_UNLOCK_LATEST, this keeps the one whose name has the
     * largest number after the fifth character. For example, tails 7 and 12 give the item with 12.
     * If a name fails to parse, the current pick is kept. When no item matches, null is passed,
     * and moveRemindTo then does nothing.
     */
    private void updateRemind() {
        Gdx.app.log("BaseClassStage", "updateRemind");
        ClassItem i = null;
        for (ClassItem item : lessonItems) {
            if (item.getState() == ClassItem.ClassState.BUY_DOWNLOAD_UNLOCK_LATEST) {
                if (i == null) {
                    i = item;
                } else {
                    try {
                        int a = Integer.parseInt(item.getName().substring(5));
                        int b = Integer.parseInt(i.getName().substring(5));
                        if (a > b) {
                            i = item;
                        }
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
            }
        }// 最大的一个未解锁的显示提醒
        moveRemindTo(i);
    }

    /**
     * The guide shows once per install flag, only for lesson subjects, and never while another
     * halo is on the stage. For middle and large grades, it is placed from the stage positions of
     * lessons 12 and 13 (or 24 and 25). The x value is half their horizontal gap minus 120 plus
     * the left inset. For example, lesson x values 400 and 640 give 120 − 120 = 0 plus the inset.
     * The y value is the stage height minus the later lesson's y minus 220.
     */
    private void addClassClickGuide() {
        Gdx.app.log("BaseClassStage", "调用addClassClickGuide");
        final Preferences p = AppPreferences.getPreferences();

        if (!isGuideShowing() && subject.contentType == ContentType.lesson && !p.getBoolean(AppPreferences.KEY_CLASS_GUIDE_SHOWN, false)) {
            Vector2 guidePos;
            if (subject == CourseCategory.EN) {
                guidePos = englishGuidePos;
            } else if (subject == CourseCategory.MA) {
                guidePos = mathGuidePos;
            } else if (subject == CourseCategory.LO) {
                guidePos = logicGuidePos;
            } else {
                guidePos = defaultGuidePos;
            }

            if (subject == CourseCategory.MA || subject == CourseCategory.LO) {
                if (UserInfo.get() != null) {
                    int t = AppPreferences.getPreferences().getInteger(AppPreferences.GRADE_KEY_PREFIX + subject.name() + UserInfo.get().getUid(),
                            AppPreferences.GRADE_SMALL);
                    if (AppPreferences.GRADE_MIDDLE == t) {
                        Actor start = getRoot().findActor("" + subject.name().toLowerCase() + "012");
                        Actor end = getRoot().findActor("" + subject.name().toLowerCase() + "013");
                        guidePos.x = (int) ((end.localToStageCoordinates(new Vector2(0, 0)).x - start.localToStageCoordinates(new Vector2(0, 0)).x) / 2.0F - 120f + getLeftInset());
                        guidePos.y = (int) getHeight() - (int) end.localToStageCoordinates(new Vector2(0, 0)).y - 220;
                    } else if (AppPreferences.GRADE_LARGE == t) {
                        Actor start = getRoot().findActor("" + subject.name().toLowerCase() + "024");
                        Actor end = getRoot().findActor("" + subject.name().toLowerCase() + "025");
                        guidePos.x = (int) ((end.localToStageCoordinates(new Vector2(0, 0)).x - start.localToStageCoordinates(new Vector2(0, 0)).x) / 2.0F - 120f + getLeftInset());
                        guidePos.y = (int) getHeight() - (int) end.localToStageCoordinates(new Vector2(0, 0)).y - 220;
                    }
                }
            }
            guideHalo = new GuideHalo(guidePos, assets.get("main/imgs/halo_small.png"), GuideHalo.HaloType.CLASS, null);
            addActor(guideHalo);
            // The flag is saved and flushed first, so the guide will not return even if the lookup
            // finds nothing. The lesson actor is then chosen by subject and grade. The tap is
            // forwarded to each ActorGestureListener on that actor, so touching the halo acts like
            // tapping the lesson.
            guideHalo.setHaloListener(new GuideHalo.HaloListener() {
                @Override
                public void onClick(InputEvent event, float x, float y) {
                    p.putBoolean(AppPreferences.KEY_CLASS_GUIDE_SHOWN, true);
                    p.flush();
                    int t = AppPreferences.getPreferences().getInteger(AppPreferences.GRADE_KEY_PREFIX + subject.name() + UserInfo.get().getUid(), AppPreferences.GRADE_SMALL);
                    Actor c = getRoot().findActor(subject == CourseCategory.MA ? t == AppPreferences.GRADE_SMALL ? "" : t == AppPreferences.GRADE_MIDDLE ? "" : "" : subject == CourseCategory.EN ? "" : subject == CourseCategory.LO ? t == AppPreferences.GRADE_SMALL ? "" : t == AppPreferences.GRADE_MIDDLE ? "" : "" : "");
                    if (c != null) {
                        for (EventListener e : c.getListeners()) {
                            if (e instanceof ActorGestureListener) {
                                ((ActorGestureListener) e).tap(event, x, y, 0, 0);
                            }
                        }
                    }
                }
            });

        }
    }

    /**
     * Builds the top-right icon row used in embedded mode. The change icon exists only for LO and
     * MA. The group width is the icon widths plus 45 per gap, matching space(45). For example, two
     * 100-wide icons give 245.
     */
    private void addMenu() {

        Gdx.app.log("BaseClassStage", "addMenu");
        menuGroup = new HorizontalGroup();
        final DisposableImage activityIcon = new DisposableImage("main/imgs/ic_activity.png");
        DisposableImage curriculumIcon = new DisposableImage("main/imgs/ic_curriculum.png");
        if (subject == CourseCategory.LO || subject == CourseCategory.MA) {
            final DisposableImage changeIcon = new DisposableImage("main/imgs/ic_change.png");
            menuGroup.addActor(changeIcon);
            menuGroup.addActor(activityIcon);
            menuGroup.addActor(curriculumIcon);
            // The two extra 45s cover the gaps between three icons. The height is the tallest of
            // the three.
            menuGroup.setSize(activityIcon.getWidth() + curriculumIcon.getWidth() + 45 + changeIcon.getWidth() + 45,
                    Math.max(Math.max(activityIcon.getHeight(), curriculumIcon.getHeight()), changeIcon.getHeight()));
            changeIcon.addListener(new ClickListener() {
                @Override
                public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                    // Dims the red channel while pressed. touchDown returns true, which makes this
                    // listener receive the matching touchUp.
                    event.getListenerActor().getColor().r = 0.8f;
                    return true;
                }

                @Override
                public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                    // touchUp is overridden without calling the ClickListener base, so navigation
                    // happens on any release, wherever the pointer ends.
                    event.getListenerActor().getColor().r = 1;
                    gotoChange();
                }
            });
        } else {
            menuGroup.addActor(activityIcon);
            menuGroup.addActor(curriculumIcon);
            menuGroup.setSize(activityIcon.getWidth() + curriculumIcon.getWidth() + 45, Math.max(activityIcon.getHeight(), curriculumIcon
                    .getHeight()));
        }
        addActor(menuGroup);
        // Right edge sits 30 inside the right inset, top edge at the stage top.
        menuGroup.setPosition(getRightInset() - menuGroup.getWidth() - 30,
                getHeight() - menuGroup.getHeight());
        // A top-right origin makes the scaling below shrink the row toward the corner instead of
        // away from it.
        menuGroup.setOrigin(Align.topRight);
        menuGroup.space(45f);

        // Scales down only on screens whose usable ratio is under 0.8. For example, 0.7 draws the
        // row at 70%.
        if (getUsableRatio() < 0.8f) {
            menuGroup.setScale(getUsableRatio());
        }

        activityIcon.addListener(new ClickListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                event.getListenerActor().getColor().r = 0.8f;
                return true;
            }

            @Override
            public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                event.getListenerActor().getColor().r = 1;
                gotoActivityCenter();
            }
        });
        activityIcon.setOrigin(Align.center);
        // A repeat count of −1 loops forever. Each two-second cycle swells to 1.05 and shrinks to
        // 0.95 while tinting coral and back to white.
        activityIcon.addAction(Actions.repeat(-1, Actions.parallel(
                Actions.sequence(Actions.scaleTo(1.05f, 1.05f, 1), Actions.scaleTo(.95f, .95f, 1)),
                Actions.sequence(Actions.color(Color.CORAL, 1f), Actions.color(Color.WHITE, 1f)))));
        curriculumIcon.addListener(new ClickListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                event.getListenerActor().getColor().r = 0.8f;
                return true;
            }

            @Override
            public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                event.getListenerActor().getColor().r = 1;
                gotoCourseCenter();
            }
        });
    }

    /**
     * Lowercase subject name plus the number padded to three digits. For example, 5 gives "ma005"
     * and 12 gives "ma012", while 100 and above get no padding. updateLevel and addClassClickGuide
     * build the same names inline to find the lesson actors.
     */
    protected final String getLessonName(int i) {
        Gdx.app.log("BaseClassStage", "");
        com.badlogic.gdx.utils.StringBuilder sb = new com.badlogic.gdx.utils.StringBuilder("");
        sb.append(subject.name().toLowerCase());
        if (i < 10) {
            sb.append("00");
        } else if (i < 100) {
            sb.append("0");
        }
        sb.append(i);
        return sb.toString();
    }

    /**
     * A back button is added only inside the host package or on an embedded platform. The name
     * "backButton" is what addBackGuide looks up, so the back guide only appears when this button
     * exists.
     */
    protected void addBack(TextureAtlas atlas, final Runnable onBack) {
        Gdx.app.log("BaseClassStage", "addBack");
        if ("com.elrotro.mgarden".equals(StorageManager.getInstance().getPlatform().getPackageName()) || StorageManager.getInstance().getPlatform().isEmbedded()) {
            IconButton back = new IconButton(atlas.findRegion("ic_back"));
            back.setName("backButton");
            back.setOrigin(Align.center);

            // Video screens keep the full-size button, and all other stages use 60%.
            if (!(this instanceof ClassVideoScreen)) {
                back.setScale(0.6f);
            }
            back.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    // If the top actor is a TipsDialog, the first press only closes it. Otherwise
                    // downloads are cancelled before leaving for the home stage.
                    Actor a = getActors().peek();
                    if (a instanceof TipsDialog) {
                        ((TipsDialog) a).close();
                    } else {
                        ClassDownloadBar.cancelAll();//取消所有的下载任务

                        ScreenTransition.start(BaseClassStage.this, MainGame.getInstance().homeStage, onBack);
                    }
                }
            });
            // Anchored by its top-left corner, 20 in from the left inset and 20 below the top.
            back.setPosition(getLeftInset() + 20, getHeight() - 20, Align.topLeft);
            addActor(back);
        }
    }

    /**
     * Glides the existing "remind" actor over 0.5 s with circleOut easing. The x value is the
     * target's centre minus the reminder's full width, and the y value is the target's vertical
     * middle. For example, a target at x 100, width 200, scale 1 with a 60-wide reminder gives x
     * 140.
     */
    protected void moveRemindTo(Actor target) {
        Gdx.app.log("BaseClassStage", "moveRemindTo");
        Actor old = getRoot().findActor("remind");
        if (old != null && target != null) {
            old.clearActions();
            old.addAction(Actions.moveTo(
                    target.getX() + target.getWidth() * target.getScaleX() / 2 - old.getWidth(),
                    target.getY() + target.getHeight() * target.getScaleY() * 0.5f, 0.5f,
                    Interpolation.circleOut));
        }
    }

    /**
     * Reuses the named reminder if one exists, and otherwise creates one with its looping idle
     * animation. contentGroup must already exist, so setBackground has to run first. Inside the
     * content group, the reminder scrolls with the lessons.
     */
    protected void showRemind(String resId, Actor target) {
        Gdx.app.log("BaseClassStage", "remind");
        AnimationActor remind = (AnimationActor) getRoot().findActor("remind");
        if (remind == null) {
            remind = new AnimationActor(resId);
            remind.setName("remind");
            remind.setAnimation("idle", true);
        }
        remind.setPosition(
                target.getX() + target.getWidth() * target.getScaleX() / 2 - remind.getWidth(),
                target.getY() + target.getHeight() * target.getScaleY() * 0.5f);
        // Touches pass through to the lesson underneath.
        remind.setTouchable(Touchable.disabled);
        contentGroup.addActor(remind);
    }

    /**
     * Downloads are cancelled when the stage resumes (pause false), not when it is paused.
     */
    @Override
    public void setPaused(boolean pause) {
        super.setPaused(pause);
        if (!pause) {
            ClassDownloadBar.cancelAll();// 取消所有的下载任务
        }
    }

    /**
     * Each path becomes an image cell placed side by side in one table. That table is the
     * contentGroup that showRemind uses. The scroll panel fills the whole stage.
     */
    protected void setBackground(String... front) {
        Gdx.app.log("BaseClassStage", "setBackground");
        Table background = new Table();
        background.defaults().expandX();
        for (String s : front) {
            background.add(new DisposableImage(s));
        }
        contentGroup = background;
        scrollPanel = new ScrollPanel(background);
        scrollPanel.setOrientation(1);
        scrollPanel.setPadding(getLeftInset(), 30.0F, 200.0f);
        scrollPanel.setSize(getWidth(), getHeight());
        addActor(scrollPanel);

        // In restricted mode, the panel's listeners are removed, so the user cannot scroll it.
        if (ClassOrderManager.getInstance().isRestricted()) {
            scrollPanel.clearListeners();
        }

        // Reaching the scroll edge opens the subject switch panel, the same as the change icon.
        scrollPanel.setOnEdgeReached(new Runnable() {
            @Override
            public void run() {
                gotoChange();
            }
        });
    }

    /**
     * Does nothing for video subjects. For lessons, the records are loaded on the executor thread,
     * then postRunnable returns to the render thread, where actors may be changed. There the
     * unlock position is computed, each item refreshed, the reminder moved and the common package
     * checked. The synchronized modifier covers only the scheduling, not the posted work.
     */
    protected synchronized void onClassInfoLoaded() {
        Gdx.app.log("BaseClassStage", "调用onClassInfoLoaded");
        try {
            if (subject.contentType == ContentType.lesson) {
                ClassManager.executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        if (UserInfo.get() != null) {
                            classInfo = StorageManager.getInstance().getPlatform().loadUpdateRecords(UserInfo.get().getUid());
                        }
                        Gdx.app.postRunnable(new Runnable() {
                            @Override
                            public void run() {
                                int unlockPosition = getUnlockPosition(classInfo, subject);
                                for (ClassItem item : lessonItems) {
                                    item.refresh(subject, classInfo, unlockPosition);
                                }
                                updateRemind();
                                //检查通用包

                                checkCommon();

                            }
                        });
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns false and shows an update dialog in two cases: the common dex file is missing, or
     * the zip or dex update flag is 1. If the earlier dialog is still on a stage, it is only
     * brought to the front, so repeated checks do not stack dialogs. With no common info, it
     * returns true without checking files.
     */
    public boolean checkCommon() {


        boolean b = true;

        Gdx.app.log("BaseClassStage", "checkCommon");
        commonInfo = ClassManager.getInstance().getCommonInfo();
        if (commonInfo != null) {
            File file = new File(StorageManager.getInstance().getPlatform().getClassPathBase() + "classes/common/common.dex");
            if (file.exists() == false || commonInfo.getZip_update() == 1 || commonInfo.getDex_update() == 1) {
                if (downloadDialog != null && downloadDialog.getStage() != null) {
                    downloadDialog.toFront();
                } else {
                    downloadDialog = new UpdateDialog(this);
                }

                b = false;
            }
        }

        return b;

    }

    /**
     * The icon set in the first branch is built only outside the host package and off embedded
     * platforms. The class-center icon's right edge sits 20 left of the parent-assistant icon's
     * left edge, and the more icon sits the same way beside it.
     */
    protected void showMenu() {
        Gdx.app.log("BaseClassStage", "showMenu");
        if (!"com.elrotro.mgarden".equals(StorageManager.getInstance().getPlatform().getPackageName()) && !StorageManager.getInstance().getPlatform().isEmbedded()) {
            TextureAtlas atlas = assets.get("main/imgs/main.atlas");
            TextureAtlas largeIcon = assets.get("main/imgs/homeicon.atlas");
            DisposableImage rankIcon = new DisposableImage(atlas, "ui_rank");
            DisposableImage bottomRightIcon = new DisposableImage(atlas, "");
            DisposableImage classCenterIcon = new DisposableImage(largeIcon, "ic_class_center");
            DisposableImage messageCenterIcon = new DisposableImage(largeIcon, "ic_message_center");
            DisposableImage parentAssistantIcon = new DisposableImage(largeIcon, "ic_parent_assistant");
            DisposableImage moreIcon = new DisposableImage("main/imgs/ic_more.png");
            rankIcon.setPosition(getLeftInset() - 18, 2);

            bottomRightIcon.setPosition(getRightInset() - 20, 20, Align.bottomRight);
            parentAssistantIcon.setPosition(getRightInset() - 30, getHeight() - 13, Align.topRight);
            classCenterIcon.setPosition(parentAssistantIcon.getX() - 20, parentAssistantIcon.getY(), Align.bottomRight);
            moreIcon.setPosition(classCenterIcon.getX() - 20, classCenterIcon.getY(), Align.bottomRight);

            moreIcon.setOrigin(Align.center);
            // In restricted mode, these icons are never added, though listeners are still
            // attached.
            if (!ClassOrderManager.getInstance().isRestricted()) {
                addActors(parentAssistantIcon, classCenterIcon, moreIcon);
                // The icon pulses twice to 1.2 over 0.3 s steps, then rests one second, repeating
                // forever.
                moreIcon.addAction(Actions.forever(Actions.sequence(
                        Actions.scaleTo(1.2f, 1.2f, 0.3f, Interpolation.sineIn),
                        Actions.scaleTo(1.0f, 1.0f, 0.3f),
                        Actions.scaleTo(1.2f, 1.2f, 0.3f, Interpolation.sineIn),
                        Actions.scaleTo(1.0f, 1.0f, 0.3f), Actions.delay(1))));
            }
            parentAssistantIcon.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    showPwdKeyboard(new Runnable() {
                        @Override
                        public void run() {
                            // The parent screen is created once and sent through the loading
                            // stage. After that, the stored instance is shown directly.
                            if (MainGame.getInstance().parentsScreen == null) {
                                MainGame.getInstance().parentsScreen = new ParentCenterScreen();
                                MainGame.getInstance().loadingStage.load(MainGame.getInstance().parentsScreen);
                                ScreenTransition.start(BaseClassStage.this, MainGame.getInstance().loadingStage, null);
                            } else {
                                ScreenTransition.start(BaseClassStage.this, MainGame.getInstance().parentsScreen, null);
                            }
                        }
                    });
                }
            });

            messageCenterIcon.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    showPwdKeyboard(new Runnable() {
                        @Override
                        public void run() {
                            StorageManager.getInstance().getPlatform().openMessageCenter(Gdx.app);
                            setPaused(true);
                        }
                    });
                }
            });
            classCenterIcon.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    showPwdKeyboard(new Runnable() {
                        @Override
                        public void run() {
                            StorageManager.getInstance().getPlatform().openCourseCenter(Gdx.app, "1");
                            setPaused(true);
                        }
                    });
                }
            });

            moreIcon.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    StorageManager.getInstance().getPlatform().openMessageCenter(Gdx.app);
                    setPaused(true);
                }
            });

            avatarPreview = new AvatarPreview();
            addActor(avatarPreview);
            avatarPreview.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    Window.WindowStyle ws = new Window.WindowStyle();
                    ws.titleFont = new NativeFont();
                    new AvatarSelectDialog("", ws).show(BaseClassStage.this);
                }
            });
        }

        // The compact menu appears only on embedded platforms that are not restricted ones.
        if (StorageManager.getInstance().getPlatform().isEmbedded() && !isRestrictedPlatform()) {
            addMenu();
        }
        // Lesson subjects get a centred title at the top. Any subject other than EN, MA or LO
        // falls back to the last image.
        if (subject.contentType == ContentType.lesson) {
            DisposableImage t = new DisposableImage(subject == CourseCategory.EN ? "classes/enlish/rgb4444_title_english.png" :
                    subject == CourseCategory.MA ? "classes/math/imgs/rgb4444_title_math.png" :
                            subject == CourseCategory.LO ? "classes/logic/imgs/rgb4444_title_logic.png" :
                                    "classes/sinology/imgs/rgb4444_title_renzi.png");
            t.setName("title");
            t.setPosition((getWidth() - t.getWidth()) / 2.0F, getHeight() - t.getHeight());
            addActor(t);
        }
    }

    @Override
    public void dispose() {
        Gdx.app.log("BaseClassStage", "dispose");
        // Unloads the asset group for the subject. A subject outside these four cases unloads
        // nothing here.
        switch (subject) {
            case EN:
                assets.unloadGroup(R.classes.enlish.class);
                break;
            case MA:
                assets.unloadGroup(R.classes.math.class);
                break;
            case LO:
                assets.unloadGroup(R.classes.logic.class);
                break;
            case RZ:
                assets.unloadGroup(R.classes.sinology.class);
                break;
        }

        if (downloadDialog != null) {
            downloadDialog.dispose();
        }
        super.dispose();
        // Removes the registrations made in enableTouch, so a disposed stage stops receiving
        // refresh notifications.
        ClassObservable.getInstance().deleteObserver(this);
        SqljetDatabaseOpenHelper.getInstance().deleteObserver(this);
        lessonItems.clear();

    }

    boolean isRestrictedPlatform() {
        // True only for the iOS or Applet application type when class orders are restricted.
        return (Gdx.app.getType() == Application.ApplicationType.iOS || Gdx.app.getType() == Application.ApplicationType.Applet ) && ClassOrderManager.getInstance().isRestricted();
    }

    /**
     * The action is reported only after the password gate passes. The stage is then paused while
     * the native course center is open.
     */
    void gotoCourseCenter() {
        Gdx.app.log("BaseClassStage", "gotoCourseCenter");
        showPwdKeyboard(new Runnable() {
            @Override
            public void run() {
                ActionReporter.reportAction("" + ActionReporter.actionType1);//上报个人课程中心
                StorageManager.getInstance().getPlatform().openCourseCenter(Gdx.app, "1");
                setPaused(true);
            }
        });
    }

    /**
     * addClassClickGuide and addBackGuide both store their halo here. A halo still attached to a
     * stage blocks the other guide.
     */
    boolean isGuideShowing() {
        Gdx.app.log("BaseClassStage", "调用isGuideGroupShow");
        return guideHalo != null && guideHalo.getStage() != null;
    }

    /**
     * A new panel is made only if none exists or the last one was removed from the stage. Repeated
     * taps or edge hits therefore add a single panel. A switch then reruns updateLevel.
     */
    void gotoChange() {
        Gdx.app.log("BaseClassStage", "gotoChange");
        if (subjectSwitchPanel == null || subjectSwitchPanel.getStage() == null) {
            subjectSwitchPanel = new SubjectSwitchPanel(subject);
            subjectSwitchPanel.setOnSwitched(new Runnable() {
                @Override
                public void run() {
                    updateLevel();
                }
            });
            addActor(subjectSwitchPanel);
        }
    }

    void gotoActivityCenter() {
        Gdx.app.log("BaseClassStage", "gotoActivityCenter");
        StorageManager.getInstance().getPlatform().openMessageCenter(Gdx.app);
        setPaused(true);
    }

    @Override
    public void buildUi() {
        Gdx.app.log("BaseClassStage", "onLoadFinish");
        ActionReporter.reportAction("" + ActionReporter.actionType4);
    }

    /**
     * java.util.Observable ignores an observer that is already registered, so reshowing the stage
     * does not duplicate notifications.
     */
    @Override
    public void enableTouch() {
        Gdx.app.log("BaseClassStage", "");
        super.enableTouch();
        if (subject.contentType == ContentType.lesson &&
                AppPreferences.getInstance().settings.getBoolean("sp_bg_music_enable", true))
            playMusic("", true, 1, 1);

        ClassObservable.getInstance().addObserver(this);//把当前类设置为ClassObservable的观察者

        SqljetDatabaseOpenHelper.getInstance().addObserver(this);// 把当前类设置为SqljetDatabaseOpenHelper的观察者


        // Only the first display, or one after no callback has yet arrived, triggers a fetch,
        // chosen by content type.
        if (!classInfoLoaded) {
            Gdx.app.log("BaseClassStage", "classInfoLoaded不为nil");
            if (subject.contentType == ContentType.lesson) {

                ClassManager.getInstance().fetchClassList(subject, classInfoLoadedCallback);
            } else if (subject.contentType == ContentType.video) {
                Gdx.app.log("BaseClassStage", "getClassVideoList");

                ClassManager.getInstance().fetchVideoList(subject, classInfoLoadedCallback);
            }

        }

        ensureLoggedIn();
        // ensureLoggedIn runs before updateLevel, which reads the user id.
        if (!levelInitialized) {
            levelInitialized = true;
            updateLevel();
        }
        // The class guide is tried before the back guide. While its halo is on the stage,
        // isGuideShowing stops the back guide from also appearing.
        addClassClickGuide();
        addBackGuide();
        ConfigHolder.getInstance().setConfig(subject);

    }

    /**
     * Applies only to MA and LO and needs scrollPanel from setBackground. A middle grade scrolls
     * to the midpoint between lessons 12 and 13 and renumbers 13–36 as 1–24. A large grade uses 24
     * and 25 and renumbers 25–36 as 1–12. A small grade scrolls to 0 and numbers 1–36. For
     * example, lessons at x 3000 and 3300 give 3150 minus the left inset. The reminder is then
     * moved to the new highest unlockable item.
     */
    void updateLevel() {
        Gdx.app.log("BaseClassStage", "updateLevel");
        if (subject == CourseCategory.MA || subject == CourseCategory.LO) {
            final int t = AppPreferences.getPreferences().getInteger(AppPreferences.GRADE_KEY_PREFIX + subject.name() + UserInfo.get().getUid(), AppPreferences.GRADE_SMALL);
            int unlockPosition = getUnlockPosition(classInfo, subject);
            if (AppPreferences.GRADE_MIDDLE == t) {
                Actor start = getRoot().findActor("" + subject.name().toLowerCase() + "012");
                Actor end = getRoot().findActor("" + subject.name().toLowerCase() + "013");
                if (start != null && end != null) {

                    // The scroll target and the visual scroll are both set to the same midpoint.
                    scrollPanel.setScrollX((end.localToParentCoordinates(new Vector2(0, 0)).x + start.localToParentCoordinates(new Vector2(0, 0)).x) / 2.0F - getLeftInset());
                    scrollPanel.setVisualScrollX((end.localToParentCoordinates(new Vector2(0, 0)).x + start.localToParentCoordinates(new Vector2(0, 0)).x) / 2.0F - getLeftInset());
                }

                // "0" plus a two-digit number gives names like "ma013", matching getLessonName for
                // 10–99.
                for (int i = 13; i <= 36; i++) {
                    Actor v = getRoot().findActor("" + subject.name().toLowerCase()
                            + "0" + i);
                    if (v != null && v instanceof ClassItem) {
                        ((ClassItem) v).setNumber(i - 12);
                        ((ClassItem) v).refresh(subject, classInfo, unlockPosition);
                    }
                }
            } else if (AppPreferences.GRADE_LARGE == t) {

                Actor start = getRoot().findActor("" + subject.name().toLowerCase() + "024");
                Actor end = getRoot().findActor("" + subject.name().toLowerCase() + "025");
                if (start != null && end != null) {
                    scrollPanel.setScrollX((start.localToParentCoordinates(new Vector2(0, 0)).x + end.localToParentCoordinates(new Vector2(0, 0)).x) / 2.0F - getLeftInset());
                    scrollPanel.setVisualScrollX((start.localToParentCoordinates(new Vector2(0, 0)).x + end.localToParentCoordinates(new Vector2(0, 0)).x) / 2.0F - getLeftInset());
                }
                for (int i = 25; i <= 36; i++) {
                    Actor v = getRoot().findActor("" + subject.name().toLowerCase()
                            + "0" + i);
                    if (v != null && v instanceof ClassItem) {
                        ((ClassItem) v).setNumber(i - 24);
                        ((ClassItem) v).refresh(subject, classInfo, unlockPosition);
                    }
                }
            } else {
                scrollPanel.setScrollX(0);
                scrollPanel.setVisualScrollX(0);
                for (int i = 1; i <= 36; i++) {
                    Actor v = getRoot().findActor("" + subject.name().toLowerCase()
                            + (i < 10 ? "00" : "0") + i);
                    if (v != null && v instanceof ClassItem) {
                        ((ClassItem) v).setNumber(i);
                        ((ClassItem) v).refresh(subject, classInfo, unlockPosition);
                    }
                }
            }
            updateRemind();
        }
    }

    /**
     * Shown once per install flag, only for lesson subjects, with no other halo showing, and only
     * when addBack created the button. The halo sits 130 left of the button's stage x at y −70.
     */
    void addBackGuide() {
        Gdx.app.log("BaseClassStage", "调用addBackGuide");
        final Preferences p = AppPreferences.getPreferences();


        if (!isGuideShowing() && subject.contentType == ContentType.lesson && !p.getBoolean(AppPreferences.KEY_BACK_GUIDE_SHOWN, false)) {
            final Actor a = getRoot().findActor("backButton");
            if (a != null) {
                Vector2 pos = a.localToStageCoordinates(new Vector2(0, 0));
                Vector2 guidePos;
                guidePos = new Vector2((int) (pos.x - 130), -70);
                guideHalo = new GuideHalo(guidePos, assets.get("main/imgs/halo_small.png"), GuideHalo.HaloType.BACK, null);
                addActor(guideHalo);
                guideHalo.setHaloListener(new GuideHalo.HaloListener() {
                    @Override
                    public void onClick(InputEvent event, float x, float y) {
                        p.putBoolean(AppPreferences.KEY_BACK_GUIDE_SHOWN, true);
                        p.flush();

                        // Each ClickListener on the back button receives the event, with the
                        // button set as the listener actor. A halo tap then runs the same
                        // close-dialog-or-go-home logic as a real press.
                        for (EventListener e : a.getListeners()) {
                            if (e instanceof ClickListener) {

                                event.setListenerActor(a);
                                ((ClickListener) e).clicked(event, x, y);
                            }
                        }
                    }
                });
            }
        }

    }

    /**
     * In host or embedded mode, a back press first cancels downloads. It then either closes a top
     * TipsDialog and stops, or goes home and disposes this stage after the transition. In
     * standalone mode, a second press within 2500 ms exits. For example, presses at 10000 and
     * 11200 ms exit. Presses at 10000 and 13000 ms only record the new time.
     */
    @Override
    public void handleBack() {
        Gdx.app.log("BaseClassStage", "onBack");
        if ("com.elrotro.mgarden".equals(StorageManager.getInstance().getPlatform().getPackageName()) || StorageManager.getInstance().getPlatform().isEmbedded()) {

            ClassDownloadBar.cancelAll();//取消所有的下载任务
            if (getActors().size > 0) {
                Actor a = getActors().peek();
                if (a instanceof TipsDialog) {
                    ((TipsDialog) a).close();
                    return;
                }
            }
            ScreenTransition.start(BaseClassStage.this, MainGame.getInstance().homeStage, new Runnable() {
                @Override
                public void run() {
                    dispose();
                }
            });
        } else {
            long t = System.currentTimeMillis();
            if (t - lastBackTime < 2500) {
                ClassDownloadBar.cancelAll();//取消所有的下载任务
                Gdx.app.exit();
            }
            lastBackTime = t;
        }

    }

    /**
     * A ClassObservable notice refetches the list or video data, which ends in onClassInfoLoaded.
     * A database notice refreshes items only when its argument is the string "update_class".
     * Records load off the render thread, then the items are refreshed after posting back.
     */
    @Override
    public void update(Observable o, Object arg) {
        Gdx.app.log("BaseClassStage", "update");
        if (o instanceof ClassObservable) {
            if (subject.contentType == ContentType.lesson) {
                ClassManager.getInstance().fetchClassList(subject, classInfoLoadedCallback);
            } else if (subject.contentType == ContentType.video) {
                ClassManager.getInstance().fetchVideoList(subject, classInfoLoadedCallback);
            }

        } else if (o instanceof SqljetDatabaseOpenHelper) {
            // The class lock covers only the check and scheduling. The load itself runs later on
            // the executor.
            synchronized (SqljetDatabaseOpenHelper.class) {
                //观察者收到数据库更新时返回的的消息
                if (arg != null && arg instanceof String && ((String) arg).equalsIgnoreCase("update_class")) {
                    ClassManager.executor.execute(new Runnable() {
                        @Override
                        public void run() {
                            //执行子线程方法
                            if (UserInfo.get() != null) {

                                classInfo = StorageManager.getInstance().getPlatform().loadUpdateRecords(UserInfo.get().getUid());
                            }
                            Gdx.app.postRunnable(new Runnable() {
                                @Override
                                public void run() {
                                    //上传到主线程方法
                                    int unlockPosition = getUnlockPosition(classInfo, subject);
                                    // 找到对应的课程按钮进行设置状态
                                    if (lessonItems != null && lessonItems.size != 0) {
                                        for (ClassItem item : lessonItems) {
                                            item.refresh(subject, classInfo, unlockPosition);
                                        }
                                        updateRemind();
                                    }
                                }
                            });
                        }
                    });
                }
            }
        }
    }

}
