/*
 * Builds and runs the home stage: a horizontally paged ScrollPane of PetScene pages over a painted
 * background with a drifting plane animation, plus an avatar button, a corner icon bar and
 * server-driven menu icons. The first enableTouch calls buildUi, which reads the page order,
 * builds the actors in a fixed order, starts the update check and menu fetch, offers the first-run
 * guide halos and registers this stage as an Observer. update turns notifications into popup ads,
 * coupons, prizes, menu reloads or a pending login switch, and posts actor changes to the render
 * thread. act(float) snaps the scroll to whole pages and keeps currentPage and the course category
 * in step, while onTap and onResult move between pages and into lessons.
 */
package com.elrotro.mgarden.popup;

import com.alibaba.fastjson.JSONObject;
import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.NinePatch;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.RepeatAction;
import com.badlogic.gdx.scenes.scene2d.ui.HorizontalGroup;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.Window;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Timer;
import com.elrotro.mgarden.R.R;
import com.elrotro.mgarden.game.MainGame;
import com.elrotro.mgarden.data.ActivityResponse;
import com.elrotro.mgarden.data.MenuResponse;
import com.elrotro.mgarden.data.PopupADResponse;
import com.elrotro.mgarden.data.PrizeBean;
import com.elrotro.mgarden.video.ClassVideoScreen;
import com.elrotro.mgarden.video.EnglishLesson;
import com.elrotro.mgarden.video.LogicLesson;
import com.elrotro.mgarden.video.MathLesson;
import com.elrotro.mgarden.video.SinologyLesson;
import com.elrotro.mgarden.account.ui.ParentsMenuScreen;
import com.elrotro.mgarden.account.ui.PasswordDialog;
import com.elrotro.mgarden.utils.PackageHandlerFactory;
import com.elrotro.mgarden.utils.classcache.ActionReporter;
import com.elrotro.mgarden.utils.classcache.AppPreferences;
import com.elrotro.mgarden.utils.classcache.AppServices;
import com.elrotro.mgarden.utils.classcache.ClassOrderManager;
import com.elrotro.mgarden.utils.classcache.ClassManager.CourseCategory;
import com.elrotro.mgarden.utils.classcache.ConfigHolder;
import com.elrotro.mgarden.utils.managers.MenuManager;
import com.elrotro.mgarden.utils.classcache.PrizePopupManager;
import com.elrotro.mgarden.utils.netutils.NetClient;
import com.elrotro.mgarden.utils.netutils.UserInfo;
import com.elrotro.mgarden.utils.netutils.UserResult;
import com.elrotro.mgarden.utils.particles.StarParticle;
import com.elrotro.mgarden.utils.particles.StarParticlePool;
import com.elrotro.mgarden.utils.storage.StorageManager;
import com.elrotro.mgarden.utils.widgets.AnimationActor;
import com.elrotro.mgarden.utils.widgets.BaseStage;
import com.elrotro.mgarden.utils.widgets.DisposableImage;
import com.elrotro.mgarden.utils.widgets.AssetLoader;
import com.elrotro.mgarden.utils.widgets.GuideHalo;
import com.elrotro.mgarden.utils.widgets.ScreenTransition;
import com.elrotro.mgarden.utils.widgets.Toast;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URI;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

import net.mwplay.nativefont.NativeFont;

import static com.badlogic.gdx.scenes.scene2d.actions.Actions.color;
import static com.badlogic.gdx.scenes.scene2d.actions.Actions.fadeIn;
import static com.badlogic.gdx.scenes.scene2d.actions.Actions.forever;
import static com.badlogic.gdx.scenes.scene2d.actions.Actions.parallel;
import static com.badlogic.gdx.scenes.scene2d.actions.Actions.repeat;
import static com.badlogic.gdx.scenes.scene2d.actions.Actions.rotateTo;
import static com.badlogic.gdx.scenes.scene2d.actions.Actions.scaleTo;
import static com.badlogic.gdx.scenes.scene2d.actions.Actions.sequence;

/**
 * Besides being a stage, it receives tap and result callbacks from every PetScene it creates, acts
 * as an Observer for AppServices, MenuManager, PrizePopupManager and SyncNotifier, and exposes
 * run() as a hook that shows ads once all three guide flags are stored.
 */
public class HomeScreen extends BaseStage
        implements PetScene.PetTapListener, PetScene.PetResultListener, Runnable, Observer {
    /**
     * Icons built by refreshMenus from the server menu list. Each refresh and dispose removes and
     * disposes the whole current set before anything else is added.
     */
    final Array<DisposableImage> menuIcons = new Array<>();
    /**
     * Starts with every PanelSize value in declaration order, but loadPageOrder clears and refills
     * it before buildPageItems. Its order is the page order, and its size drives the indicator,
     * the wrap targets in onTap and act(float), and the guide checks.
     */
    final Array<PanelSize> pages = new Array<>(PanelSize.values());
    /**
     * Works as a snap request: touchUp on the scroll pane, a guide click or a fling wrap sets it
     * false, and the next act(float) snaps to a page and sets it back to true. Starting true means
     * nothing snaps before the first touch.
     */
    public boolean userScrolling = true;
    ScrollPane pageScroll;
    HorizontalGroup iconBar;
    /**
     * Null until buildUi runs. enableTouch uses that null as its first-show test. Its children are
     * the PetScene pages in the order of pages.
     */
    Table pageTable;
    /**
     * Created from a one-colour pixmap in buildBackground and owned by this stage. dispose
     * releases it and grassTexture, and grassTexture stays null when no grass strip is built.
     */
    Texture bgTexture;
    Texture grassTexture;
    /**
     * The page snapped into view. It is set to the first child in buildPageItems and replaced in
     * act(float) after a snap that lands elsewhere. It drives the course category, the entrance
     * animation, the guide anchors and the indicator.
     */
    PetScene currentPage;
    AnimationActor planAnim;
    AvatarChoice topButton;
    PopupAdActor popupAd;
    PageIndicator pageIndicator;
    CouponPopup couponView;
    PrizeActor prizeView;
    GuideHalo guideView;
    DisposableImage syncIcon;
    /**
     * Set by a SyncNotifier login and consumed by the refresh task scheduled in enableTouch.
     */
    boolean pendingLoginSync;
    /**
     * Kept so that a later enableTouch or dispose can cancel the repeating task. Null until the
     * first show.
     */
    Timer.Task refreshTask;
    /**
     * The plane moves by minus this many units per act(float) frame: 1 moves it left and -1 moves
     * it right. It is flipped when the plane passes either turning point.
     */
    float planeDirection = 1;
    /**
     * Guards the entrance animation so it only plays on the first enableTouch.
     */
    boolean initialized = false;
    /**
     * Created on the first call to spawnStar, so the star texture must already be loaded by
     * AssetLoader by then.
     */
    private StarParticlePool starPool;

    /**
     * Queues the home assets before buildUi() runs. The voice paths come from the static fields of
     * R.music.voice; get(null) reads them, and an unreadable field is logged and skipped.
     */
    public HomeScreen() {

        // Only queues loads. The assets are read later by buildUi, showHouseGuide, showSlideGuide
        // and spawnStar, so the queue must finish before the stage is shown.
        AssetLoader.getInstance().loadGroup(R.main.anims.others.class);
        AssetLoader.getInstance().loadFile("main/anims/classes/house1c.json");
        AssetLoader.getInstance().loadFile("main/anims/classes/sgj052.json");
        AssetLoader.getInstance().loadFile("main/anims/classes/house2cc.json");
        AssetLoader.getInstance().loadFile("main/anims/classes/house3c052.json");
        AssetLoader.getInstance().loadFile("main/anims/classes/kxts052.json");

        AssetLoader.getInstance().loadGroup(R.main.imgs.class);
        for (Field field : R.music.voice.class.getDeclaredFields()) {
            try {
                field.setAccessible(true);
                AssetLoader.getInstance().loadFile(field.get(null) + "");
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }

        // The root is a RootStage linked back to this stage. showActivityGuide and showSlideGuide
        // check for this type before using its setOnReady hook.
        RootStage root = new RootStage();
        root.setStage(this);
        setRoot(root);
    }

    /**
     * One PetScene per entry in pages, in the same order, which is also the page index used by the
     * indicator and onTap. Each scene is given the next page; the last is given the first,
     * and a single page is given null.
     */
    private void buildPageItems() {
        pageTable = new Table();
        // Returning 0 from getMouseWheelX means wheel steps do not move the pane horizontally.
        // Only drags and the programmatic setScrollX calls change the page.
        pageScroll = new ScrollPane(pageTable) {

            @Override
            protected float getMouseWheelX() {
                return 0;
            }
        };
        // The pane fills the stage. The snap in act(float) and the targets in onTap treat each
        // page as getWidth() wide, so scrollX divided by the width is the page index.
        pageScroll.setSize(getWidth(), getHeight());

        // Guards against an empty list so that the page table always gets at least one child.
        // Otherwise get(0) below and the index maths would fail.
        if (pages.size == 0) {
            pages.addAll(PanelSize.values());
        }

        // With one page there is no next page, so the scene is given null, and no indicator is
        // built later because buildReportButton needs more than one page.
        if (1 == pages.size) {
            PetScene scene = new PetScene(pages.get(0), null);
            scene.setResultListener(this);
            scene.setTapListener(this);
            pageTable.add(scene);
        } else {
            //the last page links back to the first.
            for (int i = 0; i < pages.size; i++) {
                if (i < pages.size - 1) {
                    PetScene scene = new PetScene(pages.get(i), pages.get(i + 1));
                    scene.setResultListener(this);
                    scene.setTapListener(this);
                    pageTable.add(scene);
                } else {
                    PetScene scene = new PetScene(pages.get(i), pages.get(0));
                    scene.setResultListener(this);
                    scene.setTapListener(this);
                    pageTable.add(scene);
                }
            }
        }

        pageScroll.setOverscroll(false, false);//no bounce
        pageScroll.setSmoothScrolling(true);
        pageScroll.setFlingTime(0.0f);//no fling
        pageScroll.setClamp(true);
        addActor(pageScroll);

        // The first child becomes current before any scroll happens, so ConfigHolder holds that
        // page's category from the start.
        currentPage = (PetScene)pageTable.getChildren().get(0);
        if (currentPage != null) {
            applyCourseCategory(currentPage.petType);
        }

        // touchDown returns true so that this listener also receives the matching touchUp, even
        // when the finger is released outside the pane. scrolled and touchDown cancel a pending
        // snap.
        pageScroll.addListener(new ClickListener() {

            @Override
            public boolean scrolled(InputEvent event, float x, float y, float amountX, float amountY) {
                userScrolling = true;
                return true;
            }

            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                userScrolling = true;
                return true;
            }

            // Releasing the pane sets userScrolling false, which is the signal the next act(float)
            // waits for before it snaps to the nearest page.
            @Override
            public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                userScrolling = false;
            }
        });
    }

    /**
     * Adds actors bottom to top: the sky fill, the scrolling clouds, the plane and, on short
     * screens, a grass strip. Later actors draw over earlier ones.
     */
    private void buildBackground() {
        //set top part
        Pixmap pixmap = new Pixmap(3, 3, Pixmap.Format.RGB888);
        pixmap.setColor(new Color(0xfa / 255f, 0xf6 / 255f, 0xec / 255f, 1f));
        pixmap.fill();
        bgTexture = new Texture(pixmap);
        NinePatch patch = new NinePatch(bgTexture, 1, 1, 1, 1);
        pixmap.dispose();
        DisposableImage top = new DisposableImage(new NinePatchDrawable(patch));
        top.setSize(getWidth(), getHeight());
        addActor(top);

        //clouds
        addActor(new ScrollingBackground(new Texture("main/imgs/bg_yun.png")));

        //plane animation
        planAnim = new AnimationActor("main/anims/others/plan.json");
        // Starts at 400,600. act(float) then shifts it one unit per frame and turns it round
        // beyond either stage edge.
        planAnim.setPosition(400, 600);
        addActor(planAnim);
        planAnim.setScale(1.5f);
        // Plays the looping "idle" animation.
        planAnim.setAnimation("idle", true);

        //grass.
        if (getUsableRatio() < 0.8f) {
            //set green part
            Pixmap pixmap2 = new Pixmap(3, 3, Pixmap.Format.RGB888);
            pixmap2.setColor(new Color(0x8e / 255f, 0xc4 / 255f, 0x41 / 255f, 1f));
            pixmap2.fill();
            grassTexture = new Texture(pixmap2);
            patch = new NinePatch(grassTexture, 1, 1, 1, 1);
            pixmap2.dispose();
            DisposableImage grassStrip = new DisposableImage(new NinePatchDrawable(patch));
            // The grass strip is only added when getUsableRatio() < 0.8, with a height of 146 scaled
            // by the ratio: 0.75 gives 109.5.
            grassStrip.setSize(getWidth(), 146 * getUsableRatio());
            addActor(grassStrip);
        }
    }

    /**
     * The avatar button opens AvatarSelectDialog with an empty title and a NativeFont title style.
     * openUri later pushes a chosen URI into the same button.
     */
    private void buildTopButton() {
        topButton = new AvatarChoice();
        topButton.addListener(new ClickListener() {

            @Override
            public void clicked(InputEvent event, float x, float y) {
                soundManager.play("music/voice/sfx_button_in.mp3");
                Window.WindowStyle style = new Window.WindowStyle();
                style.titleFont = new NativeFont();
                new AvatarSelectDialog("", style).show(HomeScreen.this);
            }
        });
        // With the origin at the top-left, the scale applied on short screens shrinks the button
        // toward its top-left corner, so it keeps its place.
        topButton.setOrigin(Align.topLeft);
        addActor(topButton);
        if (getUsableRatio() < 0.8f) {
            topButton.setScale(getUsableRatio());
        }
    }

    /**
     * Builds four icons in a HorizontalGroup at the top right, plus an optional sync icon below
     * the avatar button. It reads topButton, so buildTopButton must run first.
     */
    private void buildIconBar() {
        iconBar = new HorizontalGroup();

        //activity icon
        DisposableImage activityIcon = new DisposableImage("main/imgs/ic_activity.png");
        iconBar.addActor(activityIcon);

        //curriculum icon
        DisposableImage curriculumIcon = new DisposableImage("main/imgs/ic_curriculum.png");
        iconBar.addActor(curriculumIcon);

        //parent center icon
        DisposableImage parentIcon = new DisposableImage("main/imgs/ic_parent.png");
        iconBar.addActor(parentIcon);

        //elrotro icon
        DisposableImage elrotroIcon = new DisposableImage("main/imgs/ic_elrotro.png");
        iconBar.addActor(elrotroIcon);

        //style icon bar
        iconBar.setSize(activityIcon.getWidth() + curriculumIcon.getWidth() + parentIcon.getWidth() + elrotroIcon.getWidth() + 60,
                Math.max(Math.max(Math.max(activityIcon.getHeight(), curriculumIcon.getHeight()), parentIcon.getHeight()), elrotroIcon.getHeight()));
        // The width is the four icons plus 60, which is the three gaps of 20 set by space(20). The
        // bar sits 10 units in from the right inset, flush with the top.
        iconBar.setPosition(getRightInset() - iconBar.getWidth() - 10, getHeight() - iconBar.getHeight());
        // The spacing is set after the manual setSize. The group lays out its children later, and
        // the 60 added to the width accounts for these gaps.
        iconBar.space(20);

        activityIcon.addListener(new ClickListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                // Pressing dims the red channel to 0.8 as feedback, and returning true makes
                // touchUp arrive. The action then runs in touchUp, when the press ends.
                event.getListenerActor().getColor().r = .8f;
                return true;
            }

            @Override
            public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                event.getListenerActor().getColor().r = 1.0f;
                openMessageCenter();
                soundManager.play("music/voice/sfx_button_in.mp3");
            }
        });
        
        activityIcon.setOrigin(Align.center);
        
        // The pulse is skipped only when the app runs on iOS and ClassOrderManager reports
        // restriction. Otherwise the icon loops forever: it scales between 1.05 and 0.95 over one
        // second each and tints to coral and back, centred because the origin was set just before.
        if (Gdx.app.getType() != Application.ApplicationType.iOS
        || !ClassOrderManager.getInstance().isRestricted()) {
            activityIcon.addAction(repeat(RepeatAction.FOREVER,
                    parallel(
                            sequence(scaleTo(1.05f, 1.05f, 1f), scaleTo(0.95f, 0.95f, 1f)),
                            sequence(color(Color.CORAL, 1f), color(Color.WHITE, 1f))
                    )
            ));
        }

        curriculumIcon.addListener(new ClickListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                event.getListenerActor().getColor().r = .8f;
                return true;
            }

            @Override
            public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                event.getListenerActor().getColor().r = 1.0f;
                openCourseCenter();
                soundManager.play("music/voice/sfx_button_in.mp3");
            }
        });

        parentIcon.addListener(new ClickListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                event.getListenerActor().getColor().r = .8f;
                return true;
            }

            @Override
            public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                event.getListenerActor().getColor().r = 1.0f;
                openParentsMenu();
                soundManager.play("music/voice/sfx_button_in.mp3");
            }
        });

        elrotroIcon.addListener(new ClickListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                event.getListenerActor().getColor().r = .8f;
                return true;
            }

            @Override
            public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                event.getListenerActor().getColor().r = 1.0f;
                openShop();
                soundManager.play("music/voice/sfx_button_in.mp3");
            }
        });

        // With the origin at the top-right, the scale applied on short screens shrinks the bar
        // into its corner, so it stays flush with the top and right edges.
        iconBar.setOrigin(Align.topRight);
        addActor(iconBar);
        if (getUsableRatio() < 0.8f) {
            iconBar.setScale(getUsableRatio());
        }

        // The sync icon is added only when needsPhoneBinding holds. Tapping it leads through the
        // parent check to the phone-binding page.
        if (needsPhoneBinding()) {
            syncIcon = new DisposableImage("main/imgs/ic_sync.png");
            addActor(syncIcon);
            // Centred horizontally under the avatar button and raised by 20 so that it overlaps
            // the bottom of the button. topButton.toFront then draws the button over that overlap.
            syncIcon.setPosition(topButton.getX() + topButton.getWidth() / 2f - syncIcon.getWidth() / 2f, topButton.getY() - syncIcon.getHeight() + 20);
            syncIcon.setOrigin(syncIcon.getWidth() / 2f, syncIcon.getHeight());
            topButton.toFront();
            // With the origin at the top centre, the rotation swings the icon like a pendulum
            // through +10, 0, -10 and 0 degrees, one second per step.
            syncIcon.addAction(forever(sequence(rotateTo(10, 1f), rotateTo(0, 1f), rotateTo(-10, 1f), rotateTo(0, 1f))));
            syncIcon.addListener(new ClickListener() {
                @Override
                public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                    event.getListenerActor().getColor().r = .8f;
                    return true;
                }

                @Override
                public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                    event.getListenerActor().getColor().r = 1.0f;
                    soundManager.play("music/voice/sfx_button_in.mp3");
                    bindPhone();
                }
            });
        }
    }

    private void openShop() {
        StorageManager.getInstance().getPlatform().openFavorable(Gdx.app);
        // setPaused(true) also drops the AppServices observer and tells every page it is hidden
        // while the platform screen is in front.
        setPaused(true);
    }

    /**
     * Leaves at once while a guide halo shows, on restricted iOS or Applet, or with no UserInfo.
     * Otherwise it registers for AppServices notifications and requests both a popup ad and a
     * coupon for the current uid.
     */
    private void showAds() {
        if (isGuideShowing()) {
            return;
        }
        if (isIosOrApplet()) {
            return;
        }
        if (UserInfo.get() == null) {
            return;
        }
        //check activity info
        AppServices.getInstance().addObserver(this);
        AppServices.getInstance().fetchPopupAd(new AppServices.PopupAdCallback() {
            @Override
            public void onPopupAd(final PopupADResponse.PopupADInfo adInfo) {
                // The callback may arrive off the render thread, so actor work is posted with
                // postRunnable. A null ad or one that is already showing is dropped inside the
                // posted code.
                Gdx.app.postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        if (adInfo == null) {
                            return;
                        }
                        if (isPopupShowing()) {
                            return;
                        }
                        try {
                            popupAd = new PopupAdActor(adInfo);
                            popupAd.addAction(sequence(fadeIn(0.5f), scaleTo(1f, 1f, 0.5f)));
                            addActor(popupAd);
                            // A coupon that is already on screen is kept above the new ad, so the
                            // two do not hide each other.
                            if (couponView != null) {
                                couponView.toFront();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }, UserInfo.get().getUid());
        // Same pattern as the ad fetch. The coupon is brought to the front at once, so it sits
        // above any popup ad.
        AppServices.getInstance().fetchCoupon(new AppServices.CouponCallback() {
            @Override
            public void onCoupon(final ActivityResponse.CouponBean coupon) {
                Gdx.app.postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        if (coupon == null) {
                            return;
                        }
                        if (isCouponShowing()) {
                            return;
                        }
                        try {
                            couponView = new CouponPopup(coupon);
                            couponView.addAction(sequence(fadeIn(0.5f), scaleTo(1f, 1f, 0.5f)));
                            addActor(couponView);
                            couponView.toFront();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }, UserInfo.get().getUid());

        // Any prize found comes back through update as a PrizePopupManager notification carrying a
        // PrizeBean.
        PrizePopupManager.getInstance().checkPopup();
    }

    /**
     * Called each frame while the screen is touched. Each call takes one particle from the pool
     * and places it above all other actors at the touch point. Any failure, such as a missing
     * texture, is printed and the star is skipped.
     */
    private void spawnStar(float x, float y) {
        try {
            if (starPool == null) {
                starPool = new StarParticlePool(16, 40, "main/imgs/star.plist",
                        AssetLoader.getInstance().get("main/imgs/star.png"));
            }
            StarParticle particle = starPool.obtain();
            particle.setActive(true);
            particle.setPosition(x, y);
            addActor(particle);
            particle.toFront();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Static, and called after every page change: from buildPageItems, act(float) and enableTouch.
     * It keeps ConfigHolder's course category matched to the visible page.
     */
    static void applyCourseCategory(PanelSize page) {
        if (page != null) {
            // VIDEO maps to CH and SONG to EGEN. STORY and any other value map to RZ. A null page
            // leaves the category unchanged.
            ConfigHolder.getInstance().setConfig(page == PanelSize.EN ? CourseCategory.EN : page == PanelSize.MA ? CourseCategory.MA : page == PanelSize.RZ ? CourseCategory.RZ :
                    page == PanelSize.LO ? CourseCategory.LO : page == PanelSize.VIDEO ? CourseCategory.CH : page == PanelSize.SONG ? CourseCategory.EGEN : CourseCategory.RZ);
        }
    }

    /**
     * Asks for the parent password before running next only when both stored flags ask for it.
     * "sp_parent_pwd_keyboard_enable" defaults to true and "PARENT_PASSWORD_STATUS" defaults to 1,
     * so on a fresh install the dialog appears. Otherwise next runs at once, on the caller's
     * thread.
     */
    private void runAfterParentCheck(final Runnable next) {
        if (AppPreferences.getInstance().prefs.getBoolean("sp_parent_pwd_keyboard_enable", true)
                && AppPreferences.getInstance().prefs.getInteger("PARENT_PASSWORD_STATUS", 1) == 1) {
            Window.WindowStyle style = new Window.WindowStyle();
            style.titleFont = new NativeFont();
            new PasswordDialog("", style, next).show(HomeScreen.this);
        } else {
            next.run();
        }
    }

    /**
     * Registers each voice path with soundManager, using the path as both the key and the file.
     * This is why play calls elsewhere pass full paths such as the button sound.
     */
    private void preloadVoices() {
        for (Field field : R.music.voice.class.getDeclaredFields()) {
            try {
                field.setAccessible(true);
                soundManager.load(field.get(null) + "", field.get(null) + "");
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Rebuilds pages from the comma-separated codes stored under the user's uid in the "subject"
     * preferences, then saves the expanded list under "pageInfo". Any exception while reading, for
     * example when there is no UserInfo, leaves lessons null and falls back to the package name.
     */
    private void loadPageOrder() {
        String[] lessons = null;
        try {
            String saved = Gdx.app.getPreferences("subject").getString(UserInfo.get().getUid(), null);
            lessons = saved != null ? saved.split(",") : null;
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Codes are matched without regard to case, and unknown codes are ignored. The five video
        // codes collapse into one VIDEO page and the two song codes into one SONG page. For
        // example "ma,CH,HI,egen" gives MA, VIDEO, SONG.
        if (lessons != null && lessons.length > 0) {
            pages.clear();
            for (String lesson : lessons) {
                if (lesson.equalsIgnoreCase("RZ")) {
                    pages.add(PanelSize.RZ);
                } else if (lesson.equalsIgnoreCase("MA")) {
                    pages.add(PanelSize.MA);
                } else if (lesson.equalsIgnoreCase("EN")) {
                    pages.add(PanelSize.EN);
                } else if (lesson.equalsIgnoreCase("LO")) {
                    pages.add(PanelSize.LO);
                } else if (lesson.equalsIgnoreCase("CH") || lesson.equalsIgnoreCase("LI")
                        || lesson.equalsIgnoreCase("SE") || lesson.equalsIgnoreCase("GE") || lesson.equalsIgnoreCase("HI")) {
                    if (!pages.contains(PanelSize.VIDEO, true)) {
                        pages.add(PanelSize.VIDEO);
                    }
                } else if (lesson.equalsIgnoreCase("EGZH") || lesson.equalsIgnoreCase("EGEN")) {
                    if (!pages.contains(PanelSize.SONG, true)) {
                        pages.add(PanelSize.SONG);
                    }
                } else if (lesson.equalsIgnoreCase("STORY")) {
                    if (!pages.contains(PanelSize.STORY, true)) {
                        pages.add(PanelSize.STORY);
                    }
                }
            }
        } else {
            // Without stored codes, the package name picks a single page by the first match of
            // ".ma", ".en" or ".lo" in lower case, checked in that order, and RZ otherwise. A
            // package containing ".en" gives just EN.
            String packageName = StorageManager.getInstance().getPlatform().getPackageName();
            if (packageName.toLowerCase().contains("." + PanelSize.MA.name().toLowerCase())) {
                pages.clear();
                pages.add(PanelSize.MA);
            } else if (packageName.toLowerCase().contains("." + PanelSize.EN.name().toLowerCase())) {
                pages.clear();
                pages.add(PanelSize.EN);
            } else if (packageName.toLowerCase().contains("." + PanelSize.LO.name().toLowerCase())) {
                pages.clear();
                pages.add(PanelSize.LO);
            } else {
                pages.clear();
                pages.add(PanelSize.RZ);
            }
        }

        //the app's own subject is always shown, first if it was missing.
        PanelSize ownPage = PanelSize.RZ;
        String packageName = StorageManager.getInstance().getPlatform().getPackageName();
        if (packageName.toLowerCase().contains("." + PanelSize.MA.name().toLowerCase())) {
            ownPage = PanelSize.MA;
        } else if (packageName.toLowerCase().contains("." + PanelSize.EN.name().toLowerCase())) {
            ownPage = PanelSize.EN;
        } else if (packageName.toLowerCase().contains("." + PanelSize.LO.name().toLowerCase())) {
            ownPage = PanelSize.LO;
        }

        if (pages.size > 0) {
            // indexOf returns -1 when the package's page is absent. For a package containing ".en"
            // with stored "MA", pages becomes EN, MA. If every stored code was unknown, pages is
            // empty and gets just the own page.
            if (-1 == pages.indexOf(ownPage, true)) {
                pages.insert(0, ownPage);
            }
        } else {
            pages.add(ownPage);
        }

        //save page info.
        try {
            // Each page is written back as its codes: VIDEO as the five video codes, SONG as the
            // two song codes, and others by name. Pages [RZ, SONG] store the URL-encoded JSON of
            // ["RZ","EGZH","EGEN"]. A failure is printed, and nothing is stored.
            Preferences preferences = Gdx.app.getPreferences("pageInfo");
            ArrayList<String> info = new ArrayList<>(pages.size);
            for (PanelSize size : pages) {
                if (PanelSize.VIDEO == size) {
                    info.add("CH");
                    info.add("LI");
                    info.add("SE");
                    info.add("GE");
                    info.add("HI");
                } else if (PanelSize.SONG == size) {
                    info.add("EGZH");
                    info.add("EGEN");
                } else {
                    info.add(size.name());
                }
            }

            preferences.putString(UserInfo.get().getUid(), URLEncoder.encode(JSONObject.toJSONString(info), "UTF-8"));
            preferences.flush();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces the server menu icons on the render thread. Old icons go first, so a null or empty
     * list simply removes every menu icon. Only entries with isShow 1 and a local icon path that
     * exists as a regular file are drawn.
     */
    void refreshMenus(final Array<MenuResponse.Menu> menus) {
        Gdx.app.postRunnable(new Runnable() {
            @Override
            public void run() {
                //clear old icons
                try {
                    for (DisposableImage icon : menuIcons) {
                        icon.remove();
                        icon.dispose();
                    }
                } catch (Exception e) {
                }
                menuIcons.clear();
                // Clearing happens before this check, so an empty response still removes icons
                // from an earlier fetch.
                if (menus == null || menus.size == 0) {
                    return;
                }
                for (final MenuResponse.Menu menu : menus) {
                    if (1 == menu.getIsShow()) {
                        String localIcon = menu.getIconSavePath();
                        if (localIcon == null || localIcon.length() == 0) {
                            continue;
                        }
                        if (!new File(localIcon).exists()) {
                            continue;
                        }
                        if (!new File(localIcon).isFile()) {
                            continue;
                        }
                        try {
                            // The texture is loaded from the absolute local path. If it fails,
                            // that one menu is printed and skipped while the rest are still built.
                            Texture texture = new Texture(Gdx.files.absolute(localIcon));
                            final DisposableImage icon = new DisposableImage(texture);
                            // Position types: 1 left edge + x; 2 right-aligned, x in from the
                            // right; 3 and 4 the same but vertically centred; 5 horizontally
                            // centred with y measured down from the top; 6 centred with y from the
                            // bottom. Any other type uses raw x and y. For type 2 with right inset
                            // 1280, width 100 and x 20, the icon sits at 1160.
                            if (1 == menu.getPositionType()) {
                                icon.setPosition(getLeftInset() + menu.getPositionX(), menu.getPositionY());
                            } else if (2 == menu.getPositionType()) {
                                icon.setPosition(getRightInset() - icon.getWidth() - menu.getPositionX(), menu.getPositionY());
                            } else if (3 == menu.getPositionType()) {
                                icon.setPosition(getLeftInset() + menu.getPositionX(), (getHeight() - icon.getHeight()) / 2);
                            } else if (4 == menu.getPositionType()) {
                                icon.setPosition(getRightInset() - icon.getWidth() - menu.getPositionX(), (getHeight() - icon.getHeight()) / 2);
                            } else if (5 == menu.getPositionType()) {
                                icon.setPosition(getLeftInset() + (getRightInset() - getLeftInset() - icon.getWidth()) / 2, getHeight() - icon.getHeight() - menu.getPositionY());
                            } else if (6 == menu.getPositionType()) {
                                icon.setPosition(getLeftInset() + (getRightInset() - getLeftInset() - icon.getWidth()) / 2, menu.getPositionY());
                            } else {
                                icon.setPosition(menu.getPositionX(), menu.getPositionY());
                            }
                            addActor(icon);
                            menuIcons.add(icon);
                            icon.addListener(new ClickListener() {
                                @Override
                                public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                                    event.getListenerActor().getColor().r = .8f;
                                    return true;
                                }

                                @Override
                                public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                                    event.getListenerActor().getColor().r = 1.0f;
                                    // Menus that ask for a parent check open their click URL only
                                    // after runAfterParentCheck lets them through. Both paths
                                    // pause this stage once the URL is handed to the platform.
                                    if (menu.isParentCheck()) {
                                        runAfterParentCheck(new Runnable() {
                                            @Override
                                            public void run() {
                                                StorageManager.getInstance().getPlatform().openUrl(Gdx.app, menu.getClickUrl());
                                                setPaused(true);
                                            }
                                        });
                                    } else {
                                        StorageManager.getInstance().getPlatform().openUrl(Gdx.app, menu.getClickUrl());
                                        setPaused(true);
                                    }
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });

    }

    /**
     * Tapping a page scrolls to the next one, and the last page scrolls back to offset 0. With
     * three pages 1280 wide, a tap on index 1 targets 2560 and a tap on index 2 targets 0.
     * Failures are ignored.
     */
    @Override
    public void onTap(PetScene petScene) {
        soundManager.play("music/voice/sfx_button_in.mp3");
        try {
            // Velocity is cleared first so that leftover fling speed does not carry the pane past
            // the chosen page.
            pageScroll.setVelocityX(0);

            // indexOf gives -1 for a scene that is not in the table. That lands on offset 0
            // through the else branch, since (-1 + 1) * width is 0.
            int idx = pageTable.getChildren().indexOf(petScene, true);
            if (idx == pages.size - 1) {
                //wrap around to the first page
                pageScroll.setScrollX(0);
            } else {
                pageScroll.setScrollX((idx + 1) * getWidth());
            }
        } catch (Exception e) {
        }
    }

    /**
     * Starts the content for the chosen page. The four lesson types and the shared video screen
     * are queued on loadingStage, with a transition to it. STORY hands off to an external app and
     * pauses this stage. The lesson branches print failures; the video branch is not wrapped.
     */
    @Override
    public void onResult(PanelSize panelSize, CourseCategory category) {
        switch (panelSize) {
            case RZ: {
                try {
                    SinologyLesson lesson = new SinologyLesson();
    
                    // Each lesson becomes loadingStage's next stage, and the transition goes to
                    // loadingStage.
                    MainGame.getInstance().loadingStage.load(lesson, new BaseStage[0]);
                    ScreenTransition.start(this, MainGame.getInstance().loadingStage,
                            null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            break;
            case MA: {
                try {
                    MathLesson lesson = new MathLesson();
    
                    MainGame.getInstance().loadingStage.load(lesson, new BaseStage[0]);
                    ScreenTransition.start(this, MainGame.getInstance().loadingStage,
                            null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            break;
            case EN: {
                try {
                    EnglishLesson lesson = new EnglishLesson();

                    MainGame.getInstance().loadingStage.load(lesson, new BaseStage[0]);
                    ScreenTransition.start(this, MainGame.getInstance().loadingStage,
                            null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            break;
            case LO: {
                try {
                    LogicLesson lesson = new LogicLesson();

                    MainGame.getInstance().loadingStage.load(lesson, new BaseStage[0]);
                    ScreenTransition.start(this, MainGame.getInstance().loadingStage,
                            null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            break;

            // SONG and VIDEO both open ClassVideoScreen. The category passed in by the page
            // selects which content it shows.
            case SONG:
            case VIDEO: {
                ClassVideoScreen screen = new ClassVideoScreen(category);
                MainGame.getInstance().loadingStage.load(screen, new BaseStage[0]);
                ScreenTransition.start(this, MainGame.getInstance().loadingStage, null);
            }
            break;
            // No stage switch happens here. The platform launches the story app, and
            // setPaused(true) hides the pages meanwhile.
            case STORY:
                StorageManager.getInstance().getPlatform().launchStoryApp(Gdx.app);
                setPaused(true);
                break;
            default:
                break;
        }
    }

    /**
     * Passes the chosen avatar URI straight to the top button.
     */
    @Override
    public void openUri(URI uri) {
        topButton.setAvatar(uri);
    }

    /**
     * Every pause or resume drops this stage from the AppServices observers, so ad and coupon
     * pushes stop until showAds registers it again. Each page is then told the new paused state.
     */
    @Override
    public void setPaused(boolean paused) {
        AppServices.getInstance().deleteObserver(this);
        super.setPaused(paused);
        // The check skips any child of the page table that is not a PetScene.
        for (Actor actor : pageTable.getChildren()) {
            if (actor instanceof PetScene) {
                ((PetScene)actor).onHideChanged(paused);
            }
        }
    }

    /**
     * Refreshes the page indicator and emits a star at the touch point each frame. Each part has
     * its own try, so a failure in one does not stop the other.
     */
    @Override
    public void act() {
        super.act();

        try {
            // The indicator exists only with more than one page, and only when buildReportButton
            // ran. The index is currentPage's position among the table's children.
            if (currentPage != null && pageIndicator != null && pages != null && 1 < pages.size) {
                pageIndicator.setCurrentPage(pageTable.getChildren().indexOf(currentPage, true));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        //draw stars while touched.
        try {
            if (Gdx.input.isTouched()) {
                // Screen coordinates have y pointing down. screenToStageCoordinates converts them
                // in place, so the star appears under the finger.
                final Vector2 touch = screenToStageCoordinates(new Vector2(Gdx.input.getX(), Gdx.input.getY()));
                spawnStar(touch.x, touch.y);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs the page snap and the plane movement before the normal stage update. Any exception in
     * either is swallowed, so super.act(delta) always runs.
     */
    @Override
    public void act(float delta) {
        try {
            //Snap to the nearest page once the user lets go
            if (!pageScroll.isPanning() && !pageScroll.isFlinging()) {
                if (!userScrolling) {
                    userScrolling = true;
                    // mod is the distance past the last page edge. With width 1280 and scrollX
                    // 1500, mod 220 is within 256 (20 percent), so the pane snaps back to 1280. At
                    // 1700, mod is 420: a positive velocity snaps back to 1280, and otherwise the
                    // pane moves on to 2560.
                    float scrollX = pageScroll.getScrollX();
                    float mod = scrollX % getWidth();
                    if (mod <= getWidth() * 0.2f) {
                        pageScroll.setScrollX(scrollX - mod);
                    } else {
                        if (pageScroll.getVelocityX() > 0) {
                            pageScroll.setScrollX(scrollX - mod);
                        } else {
                            pageScroll.setScrollX(scrollX + (getWidth() - mod));
                        }
                    }

                    // The page index is the snapped offset over the width. An offset of 2560 with
                    // width 1280 picks the third child.
                    PetScene scene = (PetScene)
                            pageTable.getChildren().get((int)(pageScroll.getScrollX() / getWidth()));
                    // On a real page change, the category follows the new page, every page's dogs
                    // are hidden and onSceneHidden is called, including on the new page. The new
                    // page's dog then enters from the side that matches the swipe direction.
                    if (currentPage != scene) {
                        currentPage = scene;
                        if (currentPage != null) {
                            applyCourseCategory(currentPage.petType);
                        }
                        //set others invisible if they were visible.
                        for(Actor actor : pageTable.getChildren()) {
                            if (((PetScene) actor).dog != null) {
                                //reset status.
                                ((PetScene) actor).dog.setVisible(false);
                            }

                            if (((PetScene) actor).dogSide != null) {
                                ((PetScene) actor).dogSide.setVisible(false);
                            }

                            ((PetScene) actor).onSceneHidden();
                        }

                        if (pageScroll.getVelocityX() > 0) {
                            scene.sendDogInFromRight();
                        } else {
                            scene.sendDogInFromLeft();
                        }
                        // Velocity is zeroed after a change, so the wrap check below only takes
                        // effect when the snap stayed on the same page.
                        pageScroll.setVelocityX(0);
                    }

                    //a fast fling past either end wraps around
                    if (Math.abs(pageScroll.getVelocityX()) > 2000f) {
                        // A fast leftward fling on the last page wraps to the first page. A fast
                        // rightward fling on the first page wraps to the last page, because
                        // onTap on the second-to-last child scrolls to the index after it.
                        if (pageScroll.getVelocityX() < 0) {
                            if (pages.size == pageTable.getChildren().indexOf(scene, true) + 1) {
                                userScrolling = false;
                                onTap(scene);
                            }
                        } else if (pageScroll.getVelocityX() > 0) {
                            if (pageTable.getChildren().indexOf(scene, true) == 0) {
                                userScrolling = false;
                                onTap((PetScene)pageTable.getChildren().get(pages.size - 2));
                            }
                        }
                    }
                }
            }

            //Move the plane, turning it round past either edge
            if (null != planAnim && planAnim.getX() <= -planAnim.getWidth() * 2) {
                // Past the left turning point, twice the plane width beyond the edge, the skeleton
                // is flipped and the direction becomes -1, so x grows again.
                planAnim.getSpine().getSkeleton().setFlipX(true);
                planeDirection = -1;
            } else if (null != planAnim && planAnim.getX() >= getWidth() + planAnim.getWidth() * 2) {
                planAnim.getSpine().getSkeleton().setFlipX(false);
                planeDirection = 1;
            }
            // Moves one unit per frame, with no use of delta, so the plane's speed follows the
            // frame rate. With a plane width of 100 it turns at -200 and at the stage width plus
            // 200.
            planAnim.setX(planAnim.getX() - planeDirection);
        } catch (Exception e) {
        }
        super.act(delta);
    }

    /**
     * Passes through the parent check, then opens the bind-phone page under NetClient.baseUrl and
     * pauses this stage.
     */
    void bindPhone() {
        runAfterParentCheck(new Runnable() {
            @Override
            public void run() {
                try {
                    StorageManager.getInstance().getPlatform().openUrl(Gdx.app, NetClient.baseUrl + "myt_market/h5LoginView/html/bind_phone.html");
                    setPaused(true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    boolean needsPhoneBinding() {
        Preferences preferences = Gdx.app.getPreferences("user");
        String phone = preferences.getString("phone", "");
        // Reads "phone" from the "user" preferences. A missing phone gives "", which does not
        // start with "4", so no sync icon is shown.
        if (phone.startsWith("4")) {
            return true;
        } else {
            return false;
        }
    }

    void showActivityGuide() {
        final Preferences prefs = AppPreferences.guidePrefs();
        // Shown once per install. It is skipped with one page, while another guide is showing, or
        // once KEY_GUIDEPOST_GUIDE is stored.
        if (pages.size <= 1 || isGuideShowing() || prefs.getBoolean(AppPreferences.KEY_GUIDEPOST_GUIDE, false)) {
            return;
        }
        // The halo points at the current page's bubble anchor, scaled by the usable ratio, and
        // falls back to 1030,400 when there is no current page.
        guideView = new GuideHalo(currentPage != null ?
                currentPage.getBubbleAnchor(getUsableRatio())
                : new Vector2(1030, 400), assets.get("main/imgs/halo_small.png"),
                GuideHalo.HaloType.GUIDEPOST, HomeScreen.this);
        addActor(guideView);
        guideView.setHaloListener(new GuideHalo.HaloListener() {
            @Override
            public void onClick(InputEvent event, float x, float y) {
                prefs.putBoolean(AppPreferences.KEY_GUIDEPOST_GUIDE, true);
                prefs.flush();
                // Clicking stores the flag and sets userScrolling false, so the next act(float)
                // snaps the pane. The click is then passed on to the mascot as if it had been
                // tapped directly.
                userScrolling = false;
                if (currentPage != null) {
                    currentPage.forwardMascotClick(event, x, y);
                }
            }
        });

        // After this guide, the slide guide is queued 0.3 s after the RootStage reports ready.
        // showSlideGuide clears that hook again once its own halo is added.
        if (getRoot() instanceof RootStage) {
            ((RootStage)getRoot()).setOnReady(new Runnable() {
                @Override
                public void run() {
                    Timer.schedule(new Timer.Task() {

                        @Override
                        public void run() {
                            showSlideGuide();
                        }
                    }, 0.3f);
                }
            });
        }
    }

    /**
     * Releases everything this stage created or registered: the textures, all four observer
     * registrations, the menu icons, the repeating refresh task and the indicator. Cancelling the
     * task keeps it from switching stages after disposal.
     */
    @Override
    public void dispose() {
        if (bgTexture != null) {
            bgTexture.dispose();
            bgTexture = null;
        }
        if (grassTexture != null) {
            grassTexture.dispose();
            grassTexture = null;
        }

        AppServices.getInstance().deleteObserver(this);
        MenuManager.getInstance().deleteObserver(this);
        PrizePopupManager.getInstance().deleteObserver(this);
        SyncNotifier.getInstance().deleteObserver(this);

        //删除所有Icon
        for (DisposableImage icon : menuIcons) {
            // Each icon has its own try, so a failure on one icon does not stop the rest from
            // being removed.
            try {
                icon.remove();
                icon.dispose();
            } catch (Exception e) {
            }
        }
        menuIcons.clear();

        if (refreshTask != null) {
            refreshTask.cancel();
        }

        if (pageIndicator != null) {
            pageIndicator.dispose();
        }

        super.dispose();
    }

    /**
     * Shown once, until KEY_HOUSE_GUIDE is stored, and not while another halo is up. Clicking the
     * halo stores the flag and passes the click to the current page.
     */
    void showHouseGuide() {
        Preferences prefs = AppPreferences.guidePrefs();
        if (isGuideShowing()) {
            return;
        }

        if (prefs.getBoolean(AppPreferences.KEY_HOUSE_GUIDE, false)) {
            return;
        }

        // x is 480 on iOS and 479 elsewhere. y is 159, or on short screens 159 times (2 minus the
        // ratio), truncated: a ratio of 0.75 gives 198.
        guideView = new GuideHalo(new Vector2(
                Gdx.app.getType() == Application.ApplicationType.iOS ? 480 : 479,
                getUsableRatio() < 0.8f ? (int)(159 * (2f - getUsableRatio())) : 159
        ), assets.get("main/imgs/halo_big.png"),
                GuideHalo.HaloType.HOUSE, this);
        addActor(guideView);
        guideView.setHaloListener(new GuideHalo.HaloListener() {
            @Override
            public void onClick(InputEvent event, float x, float y) {
                prefs.putBoolean(AppPreferences.KEY_HOUSE_GUIDE, true);
                prefs.flush();
                if (currentPage != null) {
                    currentPage.forwardSceneClick(event, x, y);
                }
            }
        });
    }

    /**
     * Shown once, until KEY_SLIDE_GUIDE is stored, and only with more than one page and no other
     * halo showing. Any touch release dismisses it through touchUp.
     */
    void showSlideGuide() {
        Preferences prefs = AppPreferences.guidePrefs();
        if (isGuideShowing()) {
            return;
        }

        if (pages.size <= 1) {
            return;
        }

        if (prefs.getBoolean(AppPreferences.KEY_SLIDE_GUIDE, false)) {
            return;
        }

        Texture slide = assets.get("main/imgs/slide_guide.png");
        //centre the guide image on the stage
        Vector2 pos = new Vector2();
        // A right shift by one halves the integer gap, which centres the image. On a 1280x720
        // stage, a 400x200 image is placed at 440,260.
        pos.y = (int)(getHeight() - slide.getHeight()) >> 1;
        pos.x = (int)(getWidth() - slide.getWidth()) >> 1;
        guideView = new GuideHalo(pos, slide, GuideHalo.HaloType.MAIN_SLIDE, this);
        guideView.setHaloListener(new GuideHalo.HaloListener() {
            @Override
            public void onClick(InputEvent event, float x, float y) {
                prefs.putBoolean(AppPreferences.KEY_SLIDE_GUIDE, true);
                prefs.flush();
            }
        });
        addActor(guideView);
        // Clears the RootStage ready hook set by showActivityGuide, so a slide guide added now is
        // not queued again later.
        if (getRoot() instanceof RootStage) {
            ((RootStage)getRoot()).setOnReady(null);
        }
    }

    /**
     * guideView is kept after a dismissal, so a halo counts as showing only while it is attached
     * to a stage.
     */
    boolean isGuideShowing() {
        return guideView != null && guideView.getStage() != null;
    }

    /**
     * Opening the parents menu is gated by the parent password check.
     */
    void openParentsMenu() {
        runAfterParentCheck(new Runnable() {
            @Override
            public void run() {
                // The ParentsMenuScreen is created once and cached in parentsScreen. Later calls
                // transition to it without load.
                if (MainGame.getInstance().parentsScreen == null) {
                    MainGame.getInstance().parentsScreen = new ParentsMenuScreen();
                    MainGame.getInstance().loadingStage.load(MainGame.getInstance().parentsScreen, new BaseStage[0]);
                    ScreenTransition.start(HomeScreen.this, MainGame.getInstance().loadingStage,
                            null);
                } else {
                    ScreenTransition.start(HomeScreen.this, MainGame.getInstance().parentsScreen,
                            null);
                }
            }
        });
    }

    /**
     * The order matters: pages must be loaded before the page table is built, and the avatar
     * button must exist before the icon bar positions the sync icon. The report button also builds
     * the page indicator, so restricted iOS or Applet builds have none.
     */
    @Override
    public void buildUi() {
        preloadVoices();
        loadPageOrder();
        buildBackground();
        buildPageItems();
        buildTopButton();

        if (!isIosOrApplet()) {
            buildIconBar();
            buildReportButton();
        }

        // Android builds on the "baidu" channel use the platform's own update check. All others go
        // through AppUpdater.
        if (Gdx.app.getType() == Application.ApplicationType.Android
                && StorageManager.getInstance().getPlatform().getChannel().equalsIgnoreCase("baidu")) {
            StorageManager.getInstance().getPlatform().checkAppUpdate(Gdx.app, false);
        } else {
            AppUpdater.check(this, false, null);
        }

        //fetch pop menu info
        Preferences user = Gdx.app.getPreferences("user");
        // The menu request uses the uid stored in the "user" preferences. A missing key reads as
        // the empty string.
        MenuManager.getInstance().fetchMenus(new MenuManager.MenuCallback() {
            @Override
            public void onMenus(Array<MenuResponse.Menu> menus) {
                refreshMenus(menus);
            }
        }, user.getString("uid"));

        ActionReporter.reportAction(ActionReporter.actionType4 + "");

        // All three guides are tried in turn, and each returns while another is showing, so at
        // most one halo appears here. The first one still due wins.
        showHouseGuide();
        showActivityGuide();
        showSlideGuide();

        // Observers are registered last, so no notification arrives before the actors it touches
        // exist.
        SyncNotifier.getInstance().addObserver(this);
        MenuManager.getInstance().addObserver(this);
        PrizePopupManager.getInstance().addObserver(this);
    }

    /**
     * Runs every time the home stage is shown. It builds the UI on the first show, restores the
     * current page, offers the remaining guides, plays the entrance once, starts music and ads,
     * and restarts the login refresh task.
     */
    @Override
    public void enableTouch() {
        super.enableTouch();
        // buildUi() only runs on the first show, while pageTable is still null.
        if (null == pageTable) {
            buildUi();
        }

        getRoot().setTouchable(Touchable.enabled);

        // Only the current page is told that its dog returns. The other pages stay hidden.
        for (Actor actor : pageTable.getChildren()) {
            if (actor instanceof PetScene) {
                if (currentPage == actor) {
                    ((PetScene)actor).onDogReturn();
                }
            }
        }

        showActivityGuide();
        showSlideGuide();

        if (!initialized) {
            initialized = true;
            // The entrance is told whether a halo is up and whether that halo is movable. On
            // screens with a usable ratio above 0.8, a fixed-position halo is adjusted afterwards.
            currentPage.playEntrance(isGuideShowing(), isGuideShowing() && !guideView.isFixedPosition());
            if (isGuideShowing() && guideView.isFixedPosition() && getUsableRatio() > 0.80) {
                guideView.adjustPosition();
            }
        }
        // Music plays unless "sp_bg_music_enable" is stored false. It is on by default.
        if (AppPreferences.getInstance().prefs.getBoolean("sp_bg_music_enable", true)) {
            playMusic("music/bgm/bgm.mp3", true, 0.5f, 1);
        }

        showAds();

        // Once home is shown, any login screen still held by MainGame is disposed and dropped.
        if (MainGame.getInstance().loginScreen != null) {
            MainGame.getInstance().loginScreen.dispose();
            MainGame.getInstance().loginScreen = null;
        }

        // Every 0.3 s after showing, a pending login with a stored token switches to the
        // PackageHandlerFactory stage while this home screen is on screen. The task of an earlier
        // showing is cancelled first. This home screen is disposed once the transition ends.
        if (refreshTask != null) {
            refreshTask.cancel();
        }
        refreshTask = Timer.schedule(new Timer.Task() {
            @Override
            public void run() {
                if (pendingLoginSync && MainGame.getInstance().getScreen() == HomeScreen.this
                        && Gdx.app.getPreferences("user").getString("token", null) != null) {
                    pendingLoginSync = false;
                    final BaseStage stage = PackageHandlerFactory.createHomeStage(StorageManager.getInstance().getPlatform().getPackageName());
                    MainGame.getInstance().loadingStage.load(stage, new BaseStage[0]);
                    ScreenTransition.start(HomeScreen.this, MainGame.getInstance().loadingStage,
                            new Runnable() {
                                @Override
                                public void run() {
                                    MainGame.getInstance().homeStage = stage;
                                    HomeScreen.this.dispose();
                                }
                            });
                }
            }
        }, 0.3f, 0.3f);

        super.enableTouch();
        // Touch is switched back on for the whole actor tree, not just the root.
        enableTouchRecursive(getRoot());

        // The category is re-applied on each show, in case another screen changed ConfigHolder
        // meanwhile.
        if (currentPage != null) {
            applyCourseCategory(currentPage.petType);
        }
    }

    /**
     * Behind the parent check, it reports actionType1, opens the course center with "1" and pauses
     * this stage.
     */
    void openCourseCenter() {
        runAfterParentCheck(new Runnable() {
            @Override
            public void run() {
                ActionReporter.reportAction(ActionReporter.actionType1 + "");
                StorageManager.getInstance().getPlatform().openCourseCenter(Gdx.app, "1");
                setPaused(true);
            }
        });
    }

    /**
     * Unlike the course center and parents menu, the message center opens without a parent check.
     */
    void openMessageCenter() {
        StorageManager.getInstance().getPlatform().openMessageCenter(Gdx.app);
        setPaused(true);
    }

    /**
     * Starts at 0, so the first back press always shows the toast instead of exiting.
     */
    private long lastBackPressTime;

    @Override
    public void handleBack() {
        // An open popup ad takes the back press. Only when none is showing does the
        // double-press-to-exit rule apply.
        if (isPopupShowing()) {
            popupAd.hide();
        } else {
            long now = System.currentTimeMillis();
            // A second press within 2500 ms exits. Presses at 0 and 1800 ms exit the app. A press
            // at 3000 ms after the last one only shows the toast again, because every press
            // updates lastBackPressTime.
            if (now - lastBackPressTime < 2500) {
                // The exit time is recorded before exiting.
                AppServices.exitTime = System.currentTimeMillis();
                Gdx.app.exit();
            } else {
                Toast.show(this, "再按一次返回键退出");
            }
            lastBackPressTime = now;
        }
    }

    /**
     * True only when the platform is iOS or Applet and ClassOrderManager reports restriction. It
     * hides the icon bar, the report button and the ads.
     */
    boolean isIosOrApplet() {
        return (Gdx.app.getType() == Application.ApplicationType.iOS || Gdx.app.getType() == Application.ApplicationType.Applet) && ClassOrderManager.getInstance().isRestricted();
    }

    /**
     * Like isGuideShowing, these three checks treat a view as showing only while it is attached to
     * a stage.
     */
    boolean isPopupShowing() {
        return popupAd != null && popupAd.getStage() != null;
    }

    boolean isCouponShowing() {
        return couponView != null && couponView.getStage() != null;
    }

    boolean isPrizeShowing() {
        return prizeView != null && prizeView.getStage() != null;
    }
    
    /**
     * Adds the learning-report icon at the left edge and, with more than one page, the page
     * indicator starting at page 0.
     */
    void buildReportButton() {
        DisposableImage reportIcon = new DisposableImage("main/imgs/ic_learn_report.png");
        // Placed one unit left of the left inset and vertically centred.
        reportIcon.setPosition(getLeftInset() - 1, (getHeight() - reportIcon.getHeight()) / 2);
        addActor(reportIcon);
        reportIcon.addListener(new ClickListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                // This icon plays its sound on touchDown, while the other icons play it on
                // touchUp.
                soundManager.play("music/voice/sfx_button_in.mp3");
                event.getListenerActor().getColor().r = .8f;
                return true;
            }

            @Override
            public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                event.getListenerActor().getColor().r = 1.0f;
                StorageManager.getInstance().getPlatform().openJournal(Gdx.app);
            }
        });

        try {
	        // A single page gets no indicator, so act() leaves pageIndicator null and skips it.
	        if (pages.size > 1) {
	            pageIndicator = new PageIndicator(pages.size, 0);
	            addActor(pageIndicator);
	        }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Once all three guide flags are stored, it clears PrizePopupManager's next popup time and
     * asks showAds to fetch ads. With any guide still pending, it does nothing.
     */
    @Override
    public void run() {
        Preferences prefs = AppPreferences.guidePrefs();
        if (prefs.getBoolean(AppPreferences.KEY_HOUSE_GUIDE, false) && prefs.getBoolean(AppPreferences.KEY_GUIDEPOST_GUIDE, false)
                && prefs.getBoolean(AppPreferences.KEY_SLIDE_GUIDE, false)) {
            //all guides done, popups may show now
            PrizePopupManager.nextPopupTime = 0L;
            showAds();
        }
    }

    /**
     * Any release while the slide guide shows dismisses that guide first. The touch still goes
     * through normal stage handling afterwards.
     */
    @Override
    public boolean touchUp(int x, int y, int pointer, int button) {
        if (isGuideShowing()) {
            if (guideView.getType() == GuideHalo.HaloType.MAIN_SLIDE) {
                guideView.dismiss();
            }
        }
        return super.touchUp(x, y, pointer, button);
    }

    /**
     * Dispatches on the sender and the argument type. AppServices pushes popup ads or coupons,
     * PrizePopupManager pushes prizes, SyncNotifier pushes login results, and MenuManager triggers
     * a menu reload. The ad, coupon and prize branches are skipped while a guide halo shows.
     */
    @Override
    public void update(Observable o, Object arg) {
        //弹框活动
        if (!isGuideShowing() && o instanceof AppServices && arg != null
                && arg instanceof PopupADResponse.PopupADInfo) {
            // An ad without a uid is dropped, and so is one arriving while no user is set.
            if (((PopupADResponse.PopupADInfo)arg).getUid() == null
                    || ((PopupADResponse.PopupADInfo)arg).getUid().length() == 0) {
                return;
            }
            if (UserInfo.get() == null) {
                return;
            }
            // The ad is shown only if none is showing, its uid exactly matches the current user,
            // and the cooldown in AppServices.nextAdTime has passed.
            if (!isPopupShowing() && ((PopupADResponse.PopupADInfo)arg).getUid().equals(UserInfo.get().getUid())
                    && AppServices.nextAdTime < System.currentTimeMillis()) {
                long time = System.currentTimeMillis();
                // The next allowed time is now plus the interval in minutes. An interval of 30
                // adds 1,800,000 ms, and the time is saved so the cooldown outlasts a restart.
                AppServices.nextAdTime = time
                        + ((PopupADResponse.PopupADInfo)arg).getInterval_time() * 60 * 1000;
                AppServices.saveAdTime();
                Gdx.app.postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (!isPopupShowing()) {
                                popupAd = new PopupAdActor(
                                        (PopupADResponse.PopupADInfo)arg);
                                popupAd.addAction(sequence(fadeIn(0.5f), scaleTo(1f, 1f, 0.5f)));
                                addActor(popupAd);
                                if (couponView != null) {
                                    couponView.toFront();
                                }
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }

        //弹券活动
        if (!isGuideShowing() && o instanceof AppServices && arg != null
                && arg instanceof ActivityResponse.CouponBean) {
            if (((ActivityResponse.CouponBean)arg).getUid() == null
                    || ((ActivityResponse.CouponBean)arg).getUid().length() == 0) {
                return;
            }
            if (UserInfo.get() == null) {
                return;
            }
            // Coupons match the uid without regard to case and have no cooldown. The showing check
            // is repeated inside the posted code, because another coupon may be added before it
            // runs.
            if (!isCouponShowing() && ((ActivityResponse.CouponBean)arg).getUid().equalsIgnoreCase(UserInfo.get().getUid())) {
                Gdx.app.postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (!isCouponShowing()) {
                                couponView = new CouponPopup((ActivityResponse.CouponBean)arg);
                                couponView.addAction(sequence(fadeIn(0.5f), scaleTo(1f, 1f, 0.5f)));
                                addActor(couponView);
                                couponView.toFront();
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }

        //prize popup
        if (!isGuideShowing() && o instanceof PrizePopupManager) {
            final Preferences sp = Gdx.app.getPreferences("user");
            // Arguments from PrizePopupManager that are not a PrizeBean are ignored.
            if (arg != null && arg instanceof PrizeBean) {
                final PrizeBean bean = (PrizeBean)arg;
                // Prizes are matched against the uid in the "user" preferences rather than
                // UserInfo. A missing stored uid reads as "", which matches no prize.
                if (bean.getUid() == null || !bean.getUid().equalsIgnoreCase(
                        sp.getString("uid", ""))) {
                    return;
                }
                Gdx.app.postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        if (!isPrizeShowing()) {
                            prizeView = new PrizeActor(bean);
                            addActor(prizeView);
                        }
                    }
                });
            }
        }

        if (o instanceof SyncNotifier && arg != null && arg instanceof UserResult.LoginResult) {
            // UserInfo is updated at once, while the platform login call is handed to
            // AppServices.executor. The screen switch itself waits for the refresh task scheduled
            // in enableTouch.
            UserInfo.init(((UserResult.LoginResult)arg).getInfo());
            // The platform call runs on AppServices.executor, off the render thread. The screen
            // does not wait for it before setting the flag.
            AppServices.executor.execute(new Runnable() {
                @Override
                public void run() {
                    //update login status.
                    StorageManager.getInstance().getPlatform().syncUpdateRecords(((UserResult.LoginResult)arg).getCh(), ((UserResult.LoginResult)arg).getCls());
                }
            });
            //picked up by the refresh task scheduled in enableTouch().
            pendingLoginSync = true;
        }

        //弹菜单
        if (o instanceof MenuManager) {
            //fetch pop menu info
            Preferences user = Gdx.app.getPreferences("user");
            // Any MenuManager notification refetches the menus for the stored uid, whatever its
            // argument. The result replaces the current icons through refreshMenus.
            MenuManager.getInstance().fetchMenus(new MenuManager.MenuCallback() {
                @Override
                public void onMenus(Array<MenuResponse.Menu> menus) {
                    refreshMenus(menus);
                }
            }, user.getString("uid"));
        }
    }
}
