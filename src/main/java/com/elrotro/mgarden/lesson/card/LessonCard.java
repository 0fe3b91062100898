/*
 * Builds and drives one lesson's page: a scene background, one card per chapter, a title and a
 * content banner, and a progress bar for fetching the lesson's files. updateState works out a
 * DownloadState from the class info, the purchase list, the unlock limit and whether the lesson's
 * dex file is on disk, and applyState pushes that state to every card. Taps and long presses on a
 * card then branch on its state to open the lesson, download or update it, prompt a purchase, or
 * delete it. onEnter and onExit must be called in pairs: they load and unload voice assets, start
 * and stop the card cycle, and slide the banners in and out. Download and unzip callbacks change
 * fields that the UI also reads, and they post their visual updates back with
 * Gdx.app.postRunnable.
 */
package com.elrotro.mgarden.lesson.card;

import com.badlogic.gdx.ApplicationListener;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Window;
import com.badlogic.gdx.scenes.scene2d.utils.ActorGestureListener;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Disposable;
import com.elrotro.mgarden.app.AppContext;
import com.elrotro.mgarden.download.DownloadTask;
import com.elrotro.mgarden.ui.dataupdate.ChapterCard;
import com.elrotro.mgarden.ui.dataupdate.LessonStatus.DownloadState;
import com.elrotro.mgarden.dataupdate.StageHost;
import com.elrotro.mgarden.ui.dataupdate.widget.ProgressBar;
import com.elrotro.mgarden.ui.dialog.ConfirmDialog;
import com.elrotro.mgarden.ui.password.PasswordDialog;
import com.elrotro.mgarden.ui.video.VideoWidget;
import com.elrotro.mgarden.utils.data.EventLogger;
import com.elrotro.mgarden.utils.data.GamePrefs;
import com.elrotro.mgarden.utils.data.Language;
import com.elrotro.mgarden.utils.data.ZipExtractor;
import com.elrotro.mgarden.utils.gdx.Assets;
import com.elrotro.mgarden.utils.gdx.GardenStage;
import com.elrotro.mgarden.utils.gdx.ImageWidget;
import com.elrotro.mgarden.utils.gdx.Toast;
import com.elrotro.mgarden.utils.netutils.ClassResult;
import com.elrotro.mgarden.utils.netutils.NetClient;
import com.elrotro.mgarden.utils.platform.AppConfig;
import com.elrotro.mgarden.utils.platform.TimeUtils;

import java.io.File;
import java.util.List;
import java.util.Map;

import net.mwplay.nativefont.NativeFont;
import net.mwplay.nativefont.NativeLabel;

import static com.badlogic.gdx.scenes.scene2d.actions.Actions.delay;
import static com.badlogic.gdx.scenes.scene2d.actions.Actions.moveTo;
import static com.badlogic.gdx.scenes.scene2d.actions.Actions.repeat;
import static com.badlogic.gdx.scenes.scene2d.actions.Actions.rotateBy;
import static com.badlogic.gdx.scenes.scene2d.actions.Actions.run;
import static com.badlogic.gdx.scenes.scene2d.actions.Actions.sequence;

public class LessonCard extends Group implements Disposable {

    /**
     * Static, so it is shared by every LessonCard. The tap handler checks it against the stage's
     * playing musics, so a prompt started from any card blocks a new prompt from every card until
     * it finishes.
     */
    private static Music bgMusic;
    /**
     * Root folder for extracted lessons. Each lesson lives in a subfolder named after the card,
     * and its dex file is named after the card as well.
     */
    private static final String classesDir = AppConfig.getInstance().getPlatform().getDataDir() + "classes" + File.separator;
    public static Array<String> bgImagePaths = new Array<>();

    static {
        bgImagePaths.add("classes/enlish/imgs/rgb4444_bg_scene01.png");
        bgImagePaths.add("classes/enlish/imgs/rgb4444_bg_scene02.png");
        bgImagePaths.add("classes/enlish/imgs/rgb4444_bg_scene03.png");
        bgImagePaths.add("classes/enlish/imgs/rgb4444_bg_scene04.png");

        // Runs once when the class loads. After the shuffle, scene01 is swapped back to index 0,
        // so only the other three paths change order.
        bgImagePaths.shuffle();
        if (bgImagePaths.indexOf("classes/enlish/imgs/rgb4444_bg_scene01.png", true) != 0) {
            bgImagePaths.swap(0, bgImagePaths.indexOf("classes/enlish/imgs/rgb4444_bg_scene01.png", true));
        }
    }

    /**
     * Six chapter slots for lessons 1 to 12, in layout units where y is measured from the top
     * edge. addCards converts each y to libGDX's bottom-up axis.
     */
    static Array<Vector2> slotPositions = new Array<Vector2>(6);
    static Array<String> animPaths = new Array<>(6);
    /**
     * Only four entries, so lessons numbered 13 and up get four chapter cards instead of six.
     */
    static Array<String> animPathsLate = new Array<>(4);

    static {
        slotPositions.add(new Vector2(185, 412));
        slotPositions.add(new Vector2(357, 310));
        slotPositions.add(new Vector2(529, 412));
        slotPositions.add(new Vector2(701, 310));
        slotPositions.add(new Vector2(872, 412));
        slotPositions.add(new Vector2(1044, 310));
        animPaths.add("classes/enlish/anims/1_12_gushishu.json");
        animPaths.add("classes/enlish/anims/1_12_xuedanci.json");
        animPaths.add("classes/enlish/anims/1_12_jushi.json");
        animPaths.add("classes/enlish/anims/1_12_duihua.json");
        animPaths.add("classes/enlish/anims/1_12_fuxi.json");
        animPaths.add("classes/enlish/anims/1_12_changge.json");
        animPathsLate.add("classes/enlish/anims/13_36_tinggushidanci.json");
        animPathsLate.add("classes/enlish/anims/13_36_jushiduihua.json");
        animPathsLate.add("classes/enlish/anims/13_36_zimuduxie.json");
        animPathsLate.add("classes/enlish/anims/1_12_changge.json");
    }

    Sound titleVoice;
    /**
     * Counts up on every cycle tick and is never reset, so a card cycle started again by a later
     * onEnter carries on from the card after the last one played.
     */
    private int rotationIndex = 0;
    private Action repeatAction;

    private Array<ChapterCard> cards = new Array<>();
    private ActorGestureListener gestureListener;
    /**
     * Highest unlocked lesson as passed to updateState. The lesson numbered unlockLimit + 1 counts
     * as the current, just-unlocked lesson.
     */
    private int unlockLimit;
    private DownloadState downloadState = DownloadState.NOT_CAN_DOWNLOAD;
    private ProgressBar progressBar;
    private NativeLabel progressLabel;
    private boolean isUnzipping;
    private DownloadTask downloadTask;
    /**
     * Kept from the last updateState so that the download, unzip and delete callbacks can call
     * applyState again with the same chapter progress data.
     */
    private Map<String, List<Map<String, String>>> chapterData;
    private Actor titleImage, contentImage;
    /**
     * Scratch vector reused in every act call so that no new object is created per frame.
     */
    Vector2 tmpPos = new Vector2();
    /**
     * A 1x1 actor placed at the group's origin. act maps the stage origin into its coordinates to
     * measure how far the page is scrolled.
     */
    Actor anchor;
    private boolean isActive;
    private Language.EntryPoint chapterKey;
    private NativeFont font;

    /**
     * The name must end in three digits, because several methods parse those digits as the lesson
     * number. For example, a name ending in "007" gives lesson 7. Children are added in draw
     * order: background first, then cards, then the progress bar and its label.
     */
    public LessonCard(GardenStage stage, String name, Language.EntryPoint chapterKey, NativeFont font) {
        this.chapterKey = chapterKey;
        this.font = font;
        setSize(stage.getWidth(), stage.getHeight());
        setName(name);
        addBackground();
        addCards();
        addProgressBar();
        anchor = new Actor();
        anchor.setSize(1, 1);
        addActor(anchor);
    }

    private void addProgressBar() {
        // The anonymous subclass keeps the label in step with the bar. Showing or hiding the bar
        // does the same to the label, and every progress change rewrites the label's text and
        // re-centres it.
        progressBar = new ProgressBar(new TextureRegion((Texture) Assets.getInstance().get("classes/common/imgs/progress_bar_track.png")),
                new TextureRegion((Texture) Assets.getInstance().get("classes/common/imgs/progress_bar_scale.png"))) {
            @Override
            public void setVisible(boolean visible) {
                super.setVisible(visible);
                if (progressLabel != null)
                    progressLabel.setVisible(visible);
            }

            @Override
            public void setProgress(float v) {
                super.setProgress(v);
                if (progressLabel != null) {
                    // The label text switches prefix on isUnzipping, and the percentage is
                    // truncated: a progress of 0.537 shows 53.
                    progressLabel.setText((isUnzipping ? "解压..." : "下载...") + (int) (v * 100) + "%");
                    progressLabel.resetWidthAndHeight();
                    // After resizing, the label is centred horizontally on the bar, and vertically
                    // at the bar's middle raised by 6 px.
                    progressLabel.setPosition(progressBar.getX() + (progressBar.getWidth() - progressLabel.getWidth()) / 2, progressBar.getY() + progressBar.getHeight() / 2 - progressLabel.getHeight() / 2 + 6);
                }
            }
        };
        // 570 is measured from the top, so the bar's bottom-left corner sits 570 + its height
        // below the top edge.
        progressBar.setPosition(414, getHeight() - 570 - progressBar.getHeight());
        addActor(progressBar);
        progressLabel = new NativeLabel("下载...0%", font, Color.WHITE);
        progressLabel.resetWidthAndHeight();
        progressLabel.setPosition(progressBar.getX() + (progressBar.getWidth() - progressLabel.getWidth()) / 2, progressBar.getY() + progressBar.getHeight() / 2 - progressLabel.getHeight() / 2 + 6);
        addActor(progressLabel);
        // Hidden until a download starts. Because of the override this also hides the label, which
        // is why the label is created before this call.
        progressBar.setVisible(false);
    }

    /**
     * Removing this group from its stage passes null here, which cancels any running download and
     * stops the title voice.
     */
    @Override
    protected void setStage(Stage stage) {
        super.setStage(stage);
        if (stage == null)
            dispose();
    }

    public void addBackground() {
        addActor(new ImageWidget("classes/enlish/imgs/rgb4444_bg_prospect.png"));
        final ImageWidget road = new ImageWidget("classes/enlish/imgs/rgb888_bg_road.png");
        // Places the road so that its bottom edge is 370 px below the top of the page.
        road.setY(getHeight() - 370 - road.getHeight());
        addActor(road);
    }

    private void addCards() {
        String name = getName();
        // Lessons below 13 use the six fixed slots and the earlier animations. Lesson 13 and above
        // use four cards laid out in a row.
        int lessonNum = Integer.parseInt(name.substring(name.length() - 3));
        if (lessonNum < 13) {
            for (int i = 0; i < slotPositions.size; ++i) {
                ChapterCard card = new ChapterCard(animPaths.get(i), getName());
                // Card names are "ch1", "ch2" and so on. The tap handler parses the digits after
                // "ch" to choose which chapter to open.
                card.setName("ch" + (i+1));
                card.setPosition(slotPositions.get(i).x, getHeight() - slotPositions.get(i).y - card.getHeight());
                cards.add(card);
                addActor(card);
            }
        } else {
            for (int i = 0; i < 4; ++i) {
                ChapterCard card = new ChapterCard(animPathsLate.get(i), getName());
                card.setName("ch" + (i+1));
                // Cards are spaced by their own width plus 52 px. For a card 200 px wide, the x
                // positions are 244, 496, 748 and 1000.
                card.setPosition(244+(card.getWidth()+52)*i, getHeight() - 371 - card.getHeight());
                cards.add(card);
                addActor(card);
            }
        }
        // One listener instance is shared by all cards. Its handlers use event.getListenerActor or
        // the actor argument to tell the cards apart.
        createGestureListener();

        for (ChapterCard card : cards) {
            // At construction time every card starts in NOT_CAN_DOWNLOAD, and it keeps that state
            // until updateState is called.
            card.setState(downloadState);
            card.addListener(gestureListener);
        }
    }

    /**
     * Any earlier cycle is removed first, so calling onEnter again never stacks two cycles.
     */
    private void startCardCycle() {
        if (repeatAction != null) {
            removeAction(repeatAction);
        }
        // Repeats for ever: every 3 seconds the next card in turn plays its animation. With six
        // cards, the ticks play cards 0 to 5 and then wrap back to 0.
        repeatAction = repeat(-1, delay(3, run(new Runnable() {
            @Override
            public void run() {
                ChapterCard card = cards.get(rotationIndex++ % cards.size);
                card.playAnimation(new Runnable() {

                    @Override
                    public void run() {
                    }
                });
            }
        })));
        addAction(repeatAction);
    }

    /**
     * The title image is created once, on first entry, from the atlas region indexed by the lesson
     * number. Later entries only reset and replay its animation.
     */
    void showTitle() {
        if (titleImage == null) {
            String name = getName();
            int lessonNum = Integer.parseInt(name.substring(name.length() - 3));
            TextureAtlas atlas = Assets.getInstance().get("classes/enlish/imgs/title.atlas");
            titleImage = new ImageWidget(atlas.findRegion("title", lessonNum));
            addActor(titleImage);
        }
        titleImage.setVisible(true);
        titleImage.getColor().a = 1;
        titleImage.clearActions();
        // Starts just above the top edge. After 0.7 s a sound plays, the image slides down over
        // 0.4 s until its top meets the page's top edge, and then the title voice plays.
        titleImage.setPosition(266, getHeight() + titleImage.getHeight());
        titleImage.addAction(sequence(delay(.7f, run(new Runnable() {
            @Override
            public void run() {
                Sound sound = Assets.getInstance().get("classes/common/sound/sfx_paizidiaoxialai.mp3");
                sound.play();
            }
        })), moveTo(titleImage.getX(), getHeight() - titleImage.getHeight(), .4f), run(new Runnable() {
            @Override
            public void run() {
                // onEnter loads this voice before it calls showTitle, and the null check skips
                // playback when get returns nothing.
                titleVoice = Assets.getInstance().get("music/en/svo_title_" + getName().substring(getName().length() - 2) + ".mp3");
                if (titleVoice != null) {
                    titleVoice.play();
                }
            }
        })));
    }

    /**
     * Like the title, the content image is built once. Its first position in the draw order puts
     * it behind the children that were added earlier.
     */
    void showContent() {
        if (contentImage == null) {
            String name = getName();
            int lessonNum = Integer.parseInt(name.substring(name.length() - 3));
            TextureAtlas atlas = Assets.getInstance().get("classes/enlish/imgs/content.atlas");
            contentImage = new ImageWidget(atlas.findRegion("content", lessonNum));
            contentImage.setVisible(false);
            addActor(contentImage);
            contentImage.toBack();
        }
        contentImage.getColor().a = 1;
        contentImage.clearActions();
        // Starts past the right edge and hidden. After 1 s it becomes visible and slides left to x
        // = 754 over 0.4 s, keeping its y.
        contentImage.setPosition(getWidth() + contentImage.getWidth(), getHeight() - 4 - contentImage.getHeight());
        contentImage.addAction(sequence(delay(1, run(new Runnable() {
            @Override
            public void run() {
                contentImage.setVisible(true);
            }
        })), moveTo(754, contentImage.getY(), .4f)));
    }

    /**
     * While the page is active, the banners and cards fade as the page moves away from the stage
     * origin.
     */
    @Override
    public void act(float delta) {
        super.act(delta);
        if (isActive) {
            // fade out the further this card is scrolled away from the stage origin
            tmpPos.setZero();
            // Measures how far the page is offset from the stage origin. The alpha below is (1423
            // - 1.3 * |x|) / 1423, clamped at 0. For example, an offset of 500 gives 773 / 1423,
            // about 0.54, and any offset of about 1095 or more gives 0.
            anchor.stageToLocalCoordinates(tmpPos);
            if (titleImage != null) {
                titleImage.getColor().a = Math.max(1423 - Math.abs(tmpPos.x) * 1.3f, 0) / 1423;
            }
            if (contentImage != null) {
                contentImage.getColor().a = Math.max(1423 - Math.abs(tmpPos.x) * 1.3f, 0) / 1423;
            }
            for (ChapterCard card : cards) {
                card.getColor().a = Math.max(1423 - Math.abs(tmpPos.x) * 1.3f, 0) / 1423;
            }
        }
    }

    /**
     * Loads the title voice and, for lessons above 12, a letter voice numbered from 1. For
     * example, lesson 15 loads svo_letter_3. It then starts the card cycle and both banner
     * animations.
     */
    public void onEnter() {
        isActive = true;
        Assets.getInstance().loadAsset("music/en/svo_title_" + getName().substring(getName().length() - 2) + ".mp3");
        {
            int i = Integer.parseInt(getName().substring(getName().length() - 3));
            if (i > 12)
                Assets.getInstance().loadAsset("music/en/svo_letter_" + (i-12) + ".mp3");
        }
        startCardCycle();
        showTitle();
        showContent();
    }

    /**
     * Undoes onEnter: the same assets are unloaded, the cycle action is removed, the title voice
     * is stopped, and the banners are hidden and moved off screen.
     */
    public void onExit() {
        // Card alpha is put back to 1 after 0.2 s. isActive is cleared below, so act stops fading
        // the cards and this reset is not overwritten.
        addAction(delay(.2f, run(new Runnable() {
            @Override
            public void run() {
                for (ChapterCard card : cards) {
                    card.getColor().a = 1;
                }
            }
        })));
        isActive = false;
        Assets.getInstance().unload("music/en/svo_title_" + getName().substring(getName().length() - 2) + ".mp3");
        {
            int i = Integer.parseInt(getName().substring(getName().length() - 3));
            if (i > 12)
                Assets.getInstance().unload("music/en/svo_letter_" + (i-12) + ".mp3");
        }
        if (titleVoice != null) {
            titleVoice.stop();
            titleVoice = null;
        }
        if (repeatAction != null) {
            removeAction(repeatAction);
        }
        if (titleImage != null) {
            titleImage.clearActions();
            titleImage.setVisible(false);
            titleImage.setPosition((getWidth() - titleImage.getWidth()) / 2, getHeight() + titleImage.getHeight());
        }
        if (contentImage != null) {
            contentImage.clearActions();
            contentImage.setVisible(false);
            contentImage.setPosition(-contentImage.getWidth(), getHeight() - 34 - contentImage.getHeight());
        }
        for (ChapterCard card : cards) {
            card.reset();
        }
    }

    /**
     * Stores the progress data and the unlock limit, then picks exactly one DownloadState from the
     * checks below, tested in order.
     */
    public void updateState(Language.EntryPoint chapterKey, Map<String, List<Map<String, String>>> data, int unlockLimit) {
        this.chapterData = data;
        this.unlockLimit = unlockLimit;

        ClassResult.ClassInfo classInfo = Language.getInstance().getClassInfos(chapterKey).get(getName());
        if (classInfo != null) {
            try {
                if (1 != classInfo.getIs_pay()) {
                    if (Gdx.app != null) {
                        ApplicationListener applicationListener = Gdx.app.getApplicationListener();
                        if (applicationListener != null && applicationListener instanceof AppContext) {
                            // A class whose name, upper-cased, appears in the app's purchased
                            // classes is marked as paid on the cached info object before the paid
                            // check below. Any exception leaves is_pay as it was.
                            if (((AppContext) applicationListener).getPurchasedClasses().contains(("" + getName()).toUpperCase()))
                                classInfo.setIs_pay(1);
                        }
                    }
                }
            } catch (Exception e) {
            }
        }

        if (classInfo == null || classInfo.getZip_url() == null || classInfo.getZip_url().length() == 0) {// 找不到网络资源，不可下载
            applyState(DownloadState.NOT_CAN_DOWNLOAD, data, unlockLimit);
        } else if (1 != classInfo.getIs_pay()) { // 没有购买课程，不可下载
            applyState(DownloadState.UNBUY, data, unlockLimit);
        } else if (Integer.parseInt(getName().substring(getName().length() - 3)) <= unlockLimit + 1) {// 已购买，当前课程已解锁
            if (new File(classesDir + getName() + File.separator + getName() + ".dex").exists()) {// 查看本地资源包是否存在
                if (classInfo.getZip_update() == 0 && classInfo.getDex_update() == 0) {// 查看是版本过期
                    applyState(DownloadState.BUY_DOWNLOAD_UNLOCK_LATEST, data, unlockLimit);// 版本新，可进入课程
                } else {
                    applyState(DownloadState.BUY_DOWNLOAD_UNLOCK_NOLATEST, data, unlockLimit);// 版本过期，可更新，可删除
                }
            } else {
                applyState(DownloadState.BUY_UNDOWNLOAD_UNLOCK, data, unlockLimit);// 不存在，可更新但不可删除
            }
        } else {
            applyState(DownloadState.BUY_UNDOWNLOAD_LOCK, data, unlockLimit); // 已购买，待解锁，不可下载
        }
    }

    /**
     * Records the state, reports it to the stage when the stage is the data-update type, and
     * applies it to every card.
     */
    private void applyState(DownloadState state, Map<String, List<Map<String, String>>> data, int unlockLimit) {
        downloadState = state;
        if (getStage() != null && getStage() instanceof DataUpdateStage) {
            ((DataUpdateStage) getStage()).setDownloadState(getName(), state);
        }

        if (state == DownloadState.NOT_CAN_DOWNLOAD || state == DownloadState.UNBUY || state == DownloadState.BUY_UNDOWNLOAD_LOCK) {
            for (ChapterCard card : cards) {
                card.setState(state);
            }
        } else if (unlockLimit + 1 == Integer.parseInt(getName().substring(getName().length() - 3))) {
            int limit = 0;
            if (data != null) {
                List<Map<String, String>> chapters = data.get("chs");
                if (chapters != null) {
                    for (Map<String, String> chapter : chapters) {
                        // Scans this lesson's chapters that are marked complete, and takes the
                        // number after the first two characters of u_ch_id: "ch4" gives 4. When
                        // several chapters match, the last one in list order wins.
                        if (("" + chapter.get("u_cls_id")).equalsIgnoreCase(getName()) && "1".equalsIgnoreCase("" + chapter.get("u_ch_is_comp"))) {
                            limit = Integer.parseInt(chapter.get("u_ch_id").substring(2));
                        }
                    }
                }
            }
            for (ChapterCard card : cards) {
                card.setStateWithProgress(state, limit);
            }
        } else {
            for (ChapterCard card : cards) {
                card.setState(state);
            }
        }
    }

    private void createGestureListener() {
        if (gestureListener == null) {
            gestureListener = new ActorGestureListener() {
                @Override
                public boolean longPress(Actor actor, float x, float y) {
                    if (actor != null && actor instanceof ChapterCard) {
                        final DownloadState state = ((ChapterCard) actor).getState();
                        if (DownloadState.BUY_DOWNLOAD_UNLOCK_LATEST == state
                                || DownloadState.BUY_DOWNLOAD_LOCK == state || DownloadState.BUY_DOWNLOAD_UNLOCK_NOLATEST == state) {
                            ConfirmDialog confirmDialog = new ConfirmDialog();
                            confirmDialog.setMessage("是否删除该课程？").build().show((GardenStage) getStage(), new Runnable() {
                                @Override
                                public void run() {
                                    File lessonDir = new File(classesDir + getName());
                                    if (lessonDir.exists() && lessonDir.isDirectory()) {
                                        ZipExtractor.deleteDir(lessonDir);
                                        // After deletion, unlocked lessons go back to
                                        // BUY_UNDOWNLOAD_UNLOCK, and the locked-but-downloaded
                                        // state goes to BUY_UNDOWNLOAD_LOCK.
                                        if (state == DownloadState.BUY_DOWNLOAD_UNLOCK_LATEST || state == DownloadState.BUY_DOWNLOAD_UNLOCK_NOLATEST) {
                                            applyState(DownloadState.BUY_UNDOWNLOAD_UNLOCK, chapterData, unlockLimit);
                                        } else {
                                            applyState(DownloadState.BUY_UNDOWNLOAD_LOCK, chapterData, unlockLimit);
                                        }
                                        ClassResult.ClassInfo info = Language.getInstance().getClassInfos(chapterKey).get(getName());
                                        // Both update flags are set to 1 and saved, so the next
                                        // startDownload fetches the full zip rather than a dex
                                        // patch.
                                        info.setDex_update(1);
                                        info.setZip_update(1);
                                        Language.getInstance().saveClassInfo(chapterKey, getName());
                                    }
                                }
                            }, null);
                            return true;
                        }
                    }
                    return super.longPress(actor, x, y);
                }

                @Override
                public void tap(InputEvent event, float x, float y, int count, int button) {
                    Actor actor = event.getListenerActor();
                    if (actor != null && actor instanceof ChapterCard) {
                        final DownloadState state = ((ChapterCard) actor).getState();
                        if (state == DownloadState.BUY_UNDOWNLOAD_UNLOCK || state == DownloadState.BUY_DOWNLOAD_UNLOCK_NOLATEST
                                || state == DownloadState.BUY_DOWNLOAD_UNLOCK_LATEST) {
                            // Tap actions run only when the stage is not a StageHost, or when it
                            // reports that it is interactive.
                            if (!(getStage() instanceof StageHost) || ((StageHost) getStage()).isInteractive()) {
                                if (state == DownloadState.BUY_DOWNLOAD_UNLOCK_LATEST) {
                                    // Opening the lesson needs TimeUtils to allow play time.
                                    // Otherwise a video widget is added to the stage instead.
                                    if (TimeUtils.getInstance(Gdx.app).isTimeAllowed()) {
                                        if (getStage() instanceof StageHost) {
                                            ((StageHost) getStage()).setLeaving(true);
                                        }
                                        try {
                                            com.badlogic.gdx.utils.StringBuilder sb = new com.badlogic.gdx.utils.StringBuilder();
                                            // Builds the event code as "01", the chapter key id
                                            // zero-padded to three digits, the lesson's last three
                                            // characters, and then "13". For example, id 7 and a
                                            // name ending "005" give "0100700513".
                                            sb.append("01").append(chapterKey.id < 10 ? "00" : (chapterKey.id < 100 ? "0" : "")).append(chapterKey.id)
                                                    .append(getName().substring(getName().length() - 3))
                                                    .append(13);
                                            EventLogger.log(sb.toString());
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        // The chapter index is zero-based and taken from the card
                                        // name: "ch3" opens index 2.
                                        AppConfig.getInstance().getPlatform().openLesson(getName(), Integer.parseInt(actor.getName().substring(2)) - 1);
                                    } else {
                                        getStage().addActor(new VideoWidget(false, "videos/time_not_ok.mp4"));
                                    }
                                } else {
                                    // For lessons that are not yet downloaded or are out of date,
                                    // a tap toggles the download. A tap during a download cancels
                                    // it, and taps are ignored while unzipping.
                                    if (downloadTask != null) {
                                        cancelDownload();
                                    } else if (!isUnzipping) {
                                        confirmDownload();
                                    }
                                }
                            }
                        } else if (state == DownloadState.UNBUY) {
                            // The wobble turns -8, +16, then -8 degrees, so each pass ends at the
                            // starting angle. Three passes take 0.36 s. The empty-actions check
                            // keeps repeated taps from stacking wobbles.
                            if (actor.getActions().size < 1) {
                                Action repeat = Actions.repeat(3, Actions.sequence(Actions.rotateBy(-8, .03f), Actions.rotateBy(8 + 8, .06f), Actions.rotateBy(-8, .03f)));
                                actor.addAction(repeat);
                            }
                            if (!((GardenStage) getStage()).getPlayingMusics().contains(bgMusic, true)) {
                                bgMusic = ((GardenStage) getStage()).playMusic("music/voice/lvo_unpay.mp3", false, 1, 0);
                            }
                            final ConfirmDialog confirmDialog = new ConfirmDialog();
                            confirmDialog.setMessage("是否购买课程？").build().show((GardenStage) getStage(), new Runnable() {
                                @Override
                                public void run() {
                                    // Confirming the purchase dialog still goes through the parent
                                    // gate before the stage is marked as exiting and the purchase
                                    // screen opens.
                                    runWithParentGate(new Runnable() {
                                        @Override
                                        public void run() {
                                            ((GardenStage) getStage()).setExiting(true);
                                            AppConfig.getInstance().getPlatform().openPurchase(Gdx.app, "1");
                                        }
                                    });
                                }
                            }, null);
                        } else if (state == DownloadState.NOT_CAN_DOWNLOAD) {
                            if (actor.getActions().size < 1) {
                                Action repeat = repeat(3, sequence(rotateBy(-8, .03f), rotateBy(8 + 8, .06f), rotateBy(-8, .03f)));
                                actor.addAction(repeat);
                            }
                            if (!((GardenStage) getStage()).getPlayingMusics().contains(bgMusic, true)) {
                                bgMusic = ((GardenStage) getStage()).playMusic("music/voice/lvo_lock.mp3", false, 1, 0);
                            }
                        } else if (state == DownloadState.BUY_UNDOWNLOAD_LOCK) {
                            if (actor.getActions().size < 1) {
                                Action repeat = repeat(3, sequence(rotateBy(-8, .03f), rotateBy(8 + 8, .06f), rotateBy(-8, .03f)));
                                actor.addAction(repeat);
                            }
                            if (!((GardenStage) getStage()).getPlayingMusics().contains(bgMusic, true)) {
                                bgMusic = ((GardenStage) getStage()).playMusic("music/voice/lvo_lock_4.mp3", false, 1, 0);
                            }
                        }
                    }
                }
            };
        }
    }

    /**
     * Both preferences default to enabled, so the password dialog is shown unless one of them has
     * been changed. Otherwise the runnable runs at once.
     */
    private void runWithParentGate(final Runnable runnable) {
        if (GamePrefs.getInstance().prefs.getBoolean("sp_parent_pwd_keyboard_enable", true) &&
                1 == GamePrefs.getInstance().prefs.getInteger("PARENT_PASSWORD_STATUS", 1)) {
            Window.WindowStyle style = new Window.WindowStyle();
            style.titleFont = new NativeFont();
            new PasswordDialog("", style, runnable).show(getStage());
        } else {
            runnable.run();
        }
    }

    /**
     * Called when the group leaves its stage. It clears the shared music reference, cancels any
     * running download and stops the title voice.
     */
    @Override
    public void dispose() {
        if (bgMusic != null) {
            bgMusic = null;
        }
        cancelDownload();
        if (titleVoice != null) {
            titleVoice.stop();
        }
    }

    void confirmDownload() {
        // On Wi-Fi the download starts at once. Otherwise a dialog warns about mobile data, and
        // its cancel button only removes the dialog.
        if (AppConfig.getInstance().getPlatform().isWifiConnected()) {
            startDownload(Language.getInstance().getClassInfos(chapterKey).get(getName()));
        } else {
            final ConfirmDialog dialog = new ConfirmDialog();
            dialog.setMessage("当前Wifi不可用，继续下载将消耗流量").build().show((GardenStage) getStage(), new Runnable() {
                @Override
                public void run() {
                    startDownload(Language.getInstance().getClassInfos(chapterKey).get(getName()));
                }
            }, new Runnable() {
                @Override
                public void run() {
                    dialog.remove();
                }
            });
        }
    }

    /**
     * Clearing downloadTask here is what lets the next tap start a new download instead of
     * cancelling again.
     */
    public void cancelDownload() {
        if (downloadTask != null) {
            downloadTask.cancel();
            downloadTask = null;
        }
    }

    /**
     * Any running download is cancelled first, so only one task per card is ever held in
     * downloadTask.
     */
    private void startDownload(final ClassResult.ClassInfo classInfo) {
        cancelDownload();
        isUnzipping = false;
        progressBar.setProgress(0);
        progressBar.setVisible(true);

        // When only the dex needs an update (zip_update not 1 and dex_update 1), just the dex file
        // is fetched, straight into the lesson folder. Any other case fetches the whole zip into
        // the download folder and unzips it.
        final boolean dexPatch = classInfo.getZip_update() != 1 && classInfo.getDex_update() == 1;
        String downloadUrl = dexPatch ? classInfo.getDex_url() : classInfo.getZip_url();
        final File file = dexPatch ? new File(classesDir + getName() + File.separator + getName() + ".dex") : new File(AppConfig.getInstance().getPlatform().getDownloadDir() + getName() + ".zip");
        downloadTask = NetClient.download(downloadUrl, file, new NetClient.DownloadCallback() {

            @Override
            public void onSuccess(File f) {
                // downloadTask is cleared before the unzip begins, so a tap during the unzip falls
                // through to the isUnzipping check instead of cancelling.
                downloadTask = null;
                if (!dexPatch) {
                    unzipLesson(f, getName());
                } else {
                    // A finished dex patch only clears dex_update and saves the class info. The
                    // card then becomes BUY_DOWNLOAD_UNLOCK_LATEST on the render thread.
                    classInfo.setDex_update(0);
                    Language.getInstance().saveClassInfo(chapterKey, classInfo.getClass_id());
                    Gdx.app.postRunnable(new Runnable() {

                        @Override
                        public void run() {
                            progressBar.setVisible(false);
                            applyState(DownloadState.BUY_DOWNLOAD_UNLOCK_LATEST, chapterData, unlockLimit);
                        }
                    });
                }
            }

            @Override
            public void onError(final String p) {
                downloadTask = null;
                Gdx.app.postRunnable(new Runnable() {

                    @Override
                    public void run() {
                        progressBar.setVisible(false);
                        // A message containing "Socket Closed" shows the cancel toast. Any other
                        // error shows the network toast. The card's state is left unchanged either
                        // way.
                        Toast.show(getStage(), p != null && p.contains("Socket Closed") ? "取消下载" : "网络异常");
                    }
                });
            }

            @Override
            public void onCancelled() {
                // A cancellation is reported through onError with that message, so it gets the
                // cancel toast.
                onError("Socket Closed");
            }

            @Override
            public void onProgress(final float p) {
                Gdx.app.postRunnable(new Runnable() {

                    @Override
                    public void run() {
                        updateDownloadProgress(p);
                    }
                });
            }
        });
    }

    /**
     * Both the download and unzip callbacks post here. Setting visibility each time also keeps the
     * label visible, through the bar's override.
     */
    void updateDownloadProgress(final float p) {
        progressBar.setVisible(true);
        progressBar.setProgress(p);
    }

    private void unzipLesson(final File zip, final String lessonName) {
        // Set before the extract starts, so the progress label switches to its unzip prefix and
        // taps do not start a second download.
        isUnzipping = true;
        ZipExtractor.unzip(zip, new File(classesDir + lessonName), true, new ZipExtractor.ExtractListener() {

            @Override
            public void onSuccess() {
                // After a good extract, both update flags are cleared and saved, which lets a
                // later updateState find the dex and choose BUY_DOWNLOAD_UNLOCK_LATEST.
                ClassResult.ClassInfo info = Language.getInstance().getClassInfos(chapterKey).get(lessonName);
                info.setZip_update(0);
                info.setDex_update(0);
                Language.getInstance().saveClassInfo(chapterKey, lessonName);
                isUnzipping = false;
                Gdx.app.postRunnable(new Runnable() {

                    @Override
                    public void run() {
                        progressBar.setVisible(false);
                        applyState(DownloadState.BUY_DOWNLOAD_UNLOCK_LATEST, chapterData, unlockLimit);
                    }
                });
                try {
                    // The zip is deleted only after a successful extract. The UI update above is
                    // already posted to the render thread.
                    zip.delete();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onProgress(final float p) {
                Gdx.app.postRunnable(new Runnable() {

                    @Override
                    public void run() {
                        updateDownloadProgress(p);
                    }
                });
            }

            @Override
            public void onError(String p) {
                // On failure only the bar is hidden. The state stays as it was, so the card can be
                // tapped again to retry.
                isUnzipping = false;
                Gdx.app.postRunnable(new Runnable() {

                    @Override
                    public void run() {
                        progressBar.setVisible(false);
                    }
                });
            }
        });
    }
}
