/*
 * Shows one subject's video courses as pages of six cells, with arrow buttons, page dots and fling
 * gestures to move between pages. buildUi builds the cells. Each cell is named by buildVideoId for
 * its slot and page, carries a VideoDownloadButton as its user object, and keeps its cover image
 * at child index 0. onClassInfoLoaded and the "update_class" branch of update reload the update
 * records on ClassManager.executor. Then, on the render thread, they recompute pageCount and
 * rebind every cell's button. onClassInfoLoaded also downloads or loads the covers. Covers are
 * decoded off the render thread, cached by video id in coverCache, and released in dispose
 * together with the buttons, the running downloads and the assets the constructor loaded.
 */
package com.elrotro.mgarden.video;

import cn.ayogame.algorithm.SqljetDatabaseOpenHelper;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.ButtonGroup;
import com.badlogic.gdx.scenes.scene2d.utils.ActorGestureListener;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.StringBuilder;
import com.elrotro.mgarden.R.R;
import com.elrotro.mgarden.download.DownloadTask;
import com.elrotro.mgarden.game.MainGame;
import com.elrotro.mgarden.screen.TipsDialog;
import com.elrotro.mgarden.utils.UrlUtils;
import com.elrotro.mgarden.utils.classcache.ClassManager;
import com.elrotro.mgarden.utils.classcache.ClassOrderManager;
import com.elrotro.mgarden.utils.classcache.FileUtils;
import com.elrotro.mgarden.utils.storage.StorageManager;
import com.elrotro.mgarden.utils.netutils.ClassResult;
import com.elrotro.mgarden.utils.netutils.NetClient;
import com.elrotro.mgarden.utils.netutils.UserInfo;
import com.elrotro.mgarden.utils.widgets.AssetLoader;
import com.elrotro.mgarden.utils.widgets.DisposableImage;
import com.elrotro.mgarden.utils.widgets.IconButton;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Observable;

public class ClassVideoScreen extends BaseClassStage {

    /**
     * Root of the local course store: a video lives at classDir + id + "/" + id + ".mp4" and its
     * cover under classDir + "cover/" + id + "/".
     */
    protected String classDir = StorageManager.getInstance().getPlatform().getClassPathBase() + "classes/";

    /**
     * The six visible slots, laid out three per row by buildUi; the array length sets both the
     * videos per page in buildVideoId and the divisor for pageCount.
     */
    private Group[] cells = new Group[6];

    /**
     * Same order as cells; each entry is also its cell's user object and child, and dispose
     * releases all of them.
     */
    private    VideoDownloadButton[] cellItems = new VideoDownloadButton[6];
    private DisposableImage background;
    /**
     * Placeholder cover for a cell whose id has video info; lockedCover is used when there is no
     * info or videoInfos is still null.
     */
    private TextureRegion defaultCover;
    private TextureRegion lockedCover;

    protected IconButton next;
    protected IconButton previous;

    private Button[] indexButtons;
    private ButtonGroup<Button> buttonGroup;

    /**
     * Number of pages and of page dots; after a load it is ceil(videos / 6) but never less than 6.
     */
    protected int pageCount = 6;
    /**
     * Zero-based page index; switchPage changes it before the cells fade, and it indexes
     * indexButtons.
     */
    protected int currentPage = 0;

    /**
     * Cover image per video id, reused when a page is shown again; loadCoverAsync replaces a
     * placeholder entry once the real cover is decoded.
     */
    private HashMap<String, DisposableImage> coverCache = new HashMap<String, DisposableImage>();

    /**
     * Held so a tap on a locked cell does not start the lock voice again while it is still in the
     * music list.
     */
    Music voiceMusic;

    /**
     * Cover downloads started in onClassInfoLoaded; dispose cancels those still running.
     */
    Array<DownloadTask> downTasks = new Array<DownloadTask>();

    /**
     * The page background buildUi shows for this subject; loaded with the screen, unloaded in
     * dispose.
     */
    private String backgroundPath;

    /**
     * EGEN and EGZH share the "EG" background, and every other subject uses its enum name: a
     * subject named X loads "classes/videos/rgb888_bg_X.png". buildUi later reads the atlas and
     * this background from assets.
     */
    public ClassVideoScreen(ClassManager.CourseCategory subject) {
        super(subject);
        backgroundPath = "classes/videos/rgb888_bg_" + (subject == ClassManager.CourseCategory.EGEN || subject == ClassManager.CourseCategory.EGZH ? "EG" : subject.name()) + ".png";
        AssetLoader.getInstance().loadFile(backgroundPath);
        AssetLoader.getInstance().loadGroup(R.window.class);
        AssetLoader.getInstance().loadFile("classes/videos/bitmapfont.fnt");

    }

    /**
     * Long press on a downloaded video offers to delete it; tap plays an unlocked latest video or
     * voices the lock. Press and release tint the cover, which loadCell keeps at child 0.
     */
    private void bindCellListeners(final Group cell) {
        cell.addListener(new ActorGestureListener() {

            private final Color pressedColor = new Color(0xccccccff);

            @Override
            public boolean longPress(final Actor actor, float x, float y) {
                // The gesture actor is the cell itself, whose user object is its
                // VideoDownloadButton.
                final VideoDownloadButton button = (VideoDownloadButton) actor.getUserObject();
                if (button.state == VideoDownloadButton.VideoState.BUY_DOWNLOAD_UNLOCK_LATEST ||
                        button.state == VideoDownloadButton.VideoState.BUY_DOWNLOAD_UNLOCK_NOLATEST ||
                        button.state == VideoDownloadButton.VideoState.BUY_DOWNLOAD_LOCK) {
                    // The file is captured now so the confirm action deletes only if the cell
                    // still shows the same video; a page switch while the dialog is open rebinds
                    // the button to another file.
                    final File cur = button.videoFile;
                    new TipsDialog().setMessage("是否删除该课程？").markCloseWhenDone().show(ClassVideoScreen.this, new Runnable() {
                        @Override
                        public void run() {
                            if (button.videoFile == cur) {
                                if (button.videoFile.delete()) {
                                    // Rebinding after the delete recomputes the button state from
                                    // the now-missing file; the info is then flagged for update
                                    // and saved for this subject and id.
                                    button.bind(actor, videoInfos.get(actor.getName()), button.videoFile, classInfo);
                                    videoInfos.get(actor.getName()).setUpdate(1);// 强制更新一次
                                    ClassManager.getInstance().saveClassInfo(subject, actor.getName());
                                }
                            }
                        }
                    }, null);
                    // Returning true consumes the long press only for the three downloaded states;
                    // other states let the gesture pass on.
                    return true;
                }
                return false;
            }

            @Override
            public void tap(InputEvent event, float x, float y, int count, int button) {
                VideoDownloadButton btn = (VideoDownloadButton) cell.getUserObject();
                if (btn.state == VideoDownloadButton.VideoState.BUY_DOWNLOAD_UNLOCK_LATEST) {
                    // The classroom screen gets the user id and the cell name as class id before
                    // the file opens, so those values are set when playback starts.
                    MainGame.getInstance().classroomScreen.setUserId(UserInfo.get().getUid());
                    MainGame.getInstance().classroomScreen.setClassId(btn.getActorName());
                    MainGame.getInstance().classroomScreen.openFile(btn.videoFile.getAbsolutePath());
                } else if(btn.state == VideoDownloadButton.VideoState.NOT_CAN_DOWNLOAD) {
                    // Starts the lock voice only when the previous one is no longer in
                    // getMusicList, so repeated taps do not overlap.
                    if (!getMusicList().contains(voiceMusic, true)) {
                        voiceMusic = ClassVideoScreen.this.playMusic("music/voice/lvo_lock.mp3", false, 1, 0);
                    }
                }

            }

            @Override
            public void touchDown(InputEvent event, float x, float y, int pointer, int button) {
                cell.getChildren().get(0).setColor(pressedColor);
            }

            @Override
            public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                cell.getChildren().get(0).setColor(Color.WHITE);
            }

        });
    }

    /**
     * A hidden or disabled arrow makes the call a no-op, which also covers flings at the first or
     * last page. The arrow used is disabled until updatePageButtons runs after the 0.3 s fade, so
     * rapid flings cannot skip pages.
     */
    private void switchPage(boolean forward) {
        if (forward) {
            if (!next.isVisible() || next.getTouchable() == Touchable.disabled) {
                return;
            }
            currentPage++;
            next.setTouchable(Touchable.disabled);
        } else {
            if (!previous.isVisible() || previous.getTouchable() == Touchable.disabled) {
                return;
            }
            currentPage--;
            previous.setTouchable(Touchable.disabled);
        }
        background.addAction(Actions.delay(0.3f, Actions.run(updatePageButtons())));// 忽略连续的翻页操作
        for (int i = 0; i < cells.length; i++) {
            final Group cell = cells[i];
            final int finalI = i;
            // Each cell fades out for 0.3 s, is renamed for the new page and reloaded while
            // invisible, then fades back in.
            cell.addAction(
                    Actions.sequence(
                            Actions.fadeOut(0.3f),
                            Actions.run(new Runnable() {
                                @Override
                                public void run() {
                                    // The name is built when the fade ends, so it uses currentPage
                                    // as it is then; slot 2 on page 1 becomes video number 6 * 1 +
                                    // 2 + 1 = 9.
                                    cell.setName(buildVideoId(finalI, currentPage));
                                    cell.addAction(Actions.fadeIn(0.3f));
                                    loadCell(cell);
                                }
                            })
                    ));
        }
    }

    /**
     * Returns a fresh Runnable so it can run at once after a load or later from the switchPage
     * delay action.
     */
    private Runnable updatePageButtons() {
        return new Runnable() {

            @Override
            public void run() {
                // Returns without change if the arrows have not been created yet by setBackground.
                if (previous == null || next == null) {
                    return;
                }
                previous.setTouchable(Touchable.enabled);
                next.setTouchable(Touchable.enabled);
                // The previous arrow is hidden on the first page and the next arrow on the last
                // one, which is pageCount - 1.
                if (currentPage <= 0) {
                    previous.setVisible(false);
                } else {
                    previous.setVisible(true);
                }
                if (currentPage >= pageCount - 1) {
                    next.setVisible(false);
                } else {
                    next.setVisible(true);
                }
                // The dots grow before one is checked, because indexButtons[currentPage] needs
                // currentPage < pageCount; checking it through the ButtonGroup unchecks the
                // previous dot.
                if (indexButtons.length < pageCount) addIndexButtons();
                indexButtons[currentPage].setChecked(true);
            }
        };
    }

    /**
     * Adds the dots for the pages past those buildUi made, when a loaded list holds more pages.
     */
    private void addIndexButtons() {
        // Old dots are copied and new ones share the first dot's style and row; going from 6 to 8
        // pages adds dots at x 764 and 791.
        Button[] buttons = new Button[pageCount];
        System.arraycopy(indexButtons, 0, buttons, 0, indexButtons.length);
        for (int i = indexButtons.length; i < buttons.length; i++) {
            buttons[i] = new Button(indexButtons[0].getStyle());
            buttons[i].setPosition(602 + i * 27, 129);
            buttons[i].setDisabled(true);
            // New dots always join the group, so only one stays checked, but they are put on the
            // stage only when paging is enabled, as buildUi does.
            if (!ClassOrderManager.getInstance().isPagingDisabled()) {
                addActor(buttons[i]);
            }
            buttonGroup.add(buttons[i]);
        }
        indexButtons = buttons;
    }

    /**
     * Numbers videos from 1 across pages as page * 6 + slot + 1 and pads them to three digits;
     * numbers of 100 or more are appended unpadded.
     */
    protected String buildVideoId(int i, int page) {
        String coursePrefix = "00";
        if (subject == ClassManager.CourseCategory.EGZH || subject == ClassManager.CourseCategory.EGEN) {
            // EGEN slot 0 on page 0 gives "s01soen001", and EGZH slot 3 on page 2 gives
            // "s01sozh016".
            StringBuilder str = new StringBuilder("s01so");
            if (subject == ClassManager.CourseCategory.EGEN) {
                str.append("en");
            } else {
                str.append("zh");
            }
            i = cells.length * page + i + 1;
            if (i < 10) {
                str.append("00");
            } else if (i < 100) {
                str.append("0");
            }
            str.append(i);
            return str.toString().toLowerCase();
        } else {
            // Other subjects give "l00" + subject name + number, lowercased as a whole.
            StringBuilder str = new StringBuilder("l");
            str.append(coursePrefix);
            str.append(subject.name());
            i = cells.length * page + i + 1;
            if (i < 10) {
                str.append("00");
            } else if (i < 100) {
                str.append("0");
            }
            str.append(i);
            return str.toString().toLowerCase();
        }
    }

    /**
     * 载入封面
     */
    protected void loadCell(Group cell) {
        // The cover is looked up by the cell's current name, so a page switch shows that page's
        // cached cover.
        DisposableImage cover = coverCache.get(cell.getName());
        // A cell holds its button, plus a cover at index 0 after the first load; the old cover
        // goes only when both are there.
        if (cell.getChildren().size > 1) {
            cell.getChildren().get(0).remove();
        }
        if (cover == null) {
            // The first sight of an id caches a placeholder: locked with no info, default
            // otherwise. A later loadCoverAsync replaces it with the real cover.
            cover = new DisposableImage(videoInfos == null || videoInfos.get(cell.getName()) == null ? lockedCover : defaultCover);
            coverCache.put(cell.getName(), cover);
        } else {
            // A cover shown again starts at 0.6 alpha and fades in over 0.3 s, alongside the
            // cell's own fade.
            cover.getColor().a = 0.6f;
            cover.addAction(Actions.fadeIn(0.3f));
        }
        cover.setSize(cell.getWidth(), cell.getHeight());
        cell.addActorAt(0, cover);
        VideoDownloadButton button = (VideoDownloadButton) cell.getUserObject();
        // The button is bound to the expected mp4 path, and its state comes from whether that file
        // and the video info exist.
        button.bind(cell, videoInfos == null ? null : videoInfos.get(cell.getName()), new File(classDir + cell.getName() + File.separator + cell.getName() + ".mp4"), classInfo);
    }

    /**
     * 加载封面
     */
    protected void loadCoverAsync(final String videoId, final File coverFile) {
        // The image is decoded on the executor, but the Texture is created in postRunnable because
        // libGDX needs the render thread and its GL context for that.
        ClassManager.executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final Pixmap pixmap = new Pixmap(Gdx.files.absolute(coverFile.getAbsolutePath()));
                    Gdx.app.postRunnable(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Texture texture = new Texture(pixmap);
                                pixmap.dispose();
                                DisposableImage img = new DisposableImage(texture);
                                // The image is cached first, so a video not on the current page
                                // gets its cover when loadCell next shows it.
                                coverCache.put(videoId, img);
                                for (Group cell : cells) {
                                    if (cell == null || cell.getName() == null) {
                                        continue;
                                    }
                                    // Only the first cell with this name is reloaded, then the
                                    // loop ends.
                                    if (cell.getName().equals(videoId)) {
                                        loadCell(cell);
                                        return;
                                    }
                                }
                            } catch (Exception e) {
                                // A cover that fails to decode or upload is deleted; the next
                                // onClassInfoLoaded finds it missing and downloads it again.
                                try {
                                    if (coverFile != null) {
                                        coverFile.delete();
                                    }
                                } catch (Exception ee) {
                                    ee.printStackTrace();
                                }
                            }
                        }
                    });
                } catch (Exception e) {
                    try {
                        if (coverFile != null) {
                            coverFile.delete();
                        }
                    } catch (Exception ee) {
                        ee.printStackTrace();
                    }
                }
            }
        });
    }

    @Override
    protected void setBackground(String... background) {
        // Only the first path is used; atlas must already be set, since the arrows come from it.
        this.background = new DisposableImage(background[0]);
        addActor(this.background);
        next = new IconButton(atlas.findRegion("button_next"));
        // The arrows are placed relative to stage height and both route to switchPage, which
        // applies the page guards.
        next.setPosition(1148, getHeight() - 474);
        next.addListener(new ClickListener() {

            @Override
            public void clicked(InputEvent event, float x, float y) {
                switchPage(true);
            }
        });
        addActor(next);
        previous = new IconButton(atlas.findRegion("button_preview"));
        previous.setPosition(199, getHeight() - 475);
        addActor(previous);
        previous.addListener(new ClickListener() {

            @Override
            public void clicked(InputEvent event, float x, float y) {
                switchPage(false);
            }
        });
    }

    @Override
    protected synchronized void onClassInfoLoaded() {
        // The update records are read on the executor, and videoInfos and the actors are touched
        // only on the render thread.
        super.onClassInfoLoaded();
        ClassManager.executor.execute(new Runnable() {
            @Override
            public void run() {
                if (UserInfo.get() != null) {
                    classInfo = StorageManager.getInstance().getPlatform().loadUpdateRecords(UserInfo.get().getUid());
                }
                Gdx.app.postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        videoInfos = ClassManager.getInstance().getVideoInfos(subject);
                        // For example, 40 videos give ceil(40 / 6) = 7 pages, while 20 give 4,
                        // which is raised to 6.
                        pageCount = (int) Math.ceil(((float) videoInfos.size()) / cells.length);
                        pageCount = pageCount > 6 ? pageCount : 6;
                        updatePageButtons().run();
                        // The visible cells are rebound first so their states reflect the new info
                        // and records before any cover arrives.
                        for (Group cell : cells) {
                            VideoDownloadButton button = (VideoDownloadButton) cell.getUserObject();
                            button.bind(cell, videoInfos == null ? null : videoInfos.get(cell.getName()), new File(classDir + cell.getName() + File.separator + cell.getName() + ".mp4"), classInfo);
                        }
                        for (final String videoId : videoInfos.keySet()) {
                            final ClassResult.VideoInfo info = videoInfos.get(videoId);
                            // The cover path includes the file name from the cover URL, so a new
                            // URL gives a new path that does not exist yet.
                            File coverFile = new File(classDir + "cover" + File.separator + videoId + File.separator + UrlUtils.getFileName(info.getClass_cover()));
                            if (!coverFile.exists()) {// 需要下载文件
                                try {
                                    // That video's cover folder is cleared before the download,
                                    // removing the file stored under any earlier name.
                                    FileUtils.deleteRecursively(coverFile.getParentFile());
                                } catch (Exception e) {
                                    // ignore
                                }
                                // A successful download goes through the same loadCoverAsync path
                                // as a cover already on disk.
                                downTasks.add(new DownloadTask(info.getClass_cover(), coverFile, new NetClient.DownloadCallback() {
                                    @Override
                                    public void onSuccess(File file) {
                                        loadCoverAsync(videoId, file);
                                    }
                                }));
                            } else {
                                loadCoverAsync(videoId, coverFile);
                            }
                        }
                    }
                });
            }
        });
    }

    @Override
    public void dispose() {
        super.dispose();
        // Cover textures are disposed and the cache is emptied, so later loads cannot reuse
        // released images.
        for (DisposableImage coverImage : coverCache.values()) {
            coverImage.dispose();
        }
        coverCache.clear();
        for (VideoDownloadButton button : cellItems) {
            button.dispose();
        }
        // Null tasks are skipped and cancel failures are only printed, so the asset unloading
        // below still runs.
        for (DownloadTask request : downTasks) {
            if (request == null) {
                continue;
            }
            try {
                if (request.isRunning()) {
                    request.cancel();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        try {
            AssetLoader.getInstance().unloadGroup(R.window.class);
            AssetLoader.getInstance().unload("classes/videos/bitmapfont.fnt");
            AssetLoader.getInstance().unload(backgroundPath);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void buildUi() {
        // The atlas is read first because setBackground, the cover placeholders and the page dots
        // all take regions from it.
        atlas = assets.get("classes/videos/video.atlas");
        if (subject == ClassManager.CourseCategory.EGEN || subject == ClassManager.CourseCategory.EGZH) {
            setBackground("classes/videos/rgb888_bg_EG.png");
        } else {
            setBackground("classes/videos/rgb888_bg_CH.png".replace("bg_CH", "bg_" + subject.name()));
        }
        defaultCover = new TextureRegion(atlas.findRegion("video_default"));
        lockedCover = new TextureRegion(atlas.findRegion("video_lock"));
        super.buildUi();
        for (int i = 0; i < cells.length; i++) {
            cells[i] = new Group();
            cells[i].setSize(227f, 182f);
            // Columns are 273 px apart from x 327, with rows at y 407 and 168; slot 4 sits at
            // (600, 168).
            cells[i].setPosition(327 + (i % 3) * 273, i / 3 == 0 ? 407f : 168f);
            cells[i].setName(buildVideoId(i, 0));
            this.bindCellListeners(cells[i]);
            // The button is both the cell's user object and its child, so loadCell inserts the
            // cover below it at index 0.
            cellItems[i] = new VideoDownloadButton(this);
            cells[i].setUserObject(cellItems[i]);
            cells[i].addActor(cellItems[i]);
            loadCell(cells[i]);
            addActor(cells[i]);
        }
        // 翻页控件
        buttonGroup = new ButtonGroup<Button>();
        // One dot is created per page; addIndexButtons adds more if pageCount grows later. The dots
        // are disabled, so they only display the current page.
        indexButtons = new Button[pageCount];
        // The ButtonStyle's up and down drawables are the unselected dot and its checked drawable
        // is the selected dot.
        TextureRegionDrawable down = new TextureRegionDrawable(atlas.findRegion("ic_page_breaks_unselected"));
        TextureRegionDrawable checked = new TextureRegionDrawable(atlas.findRegion("ic_page_breaks_selected"));
        Button.ButtonStyle btnStyle = new Button.ButtonStyle(down, down, checked);
        for (int i = 0; i < indexButtons.length; i++) {
            indexButtons[i] = new Button(btnStyle);
            indexButtons[i].setPosition(602 + i * 27, 129);
            indexButtons[i].setDisabled(true);
            addActor(indexButtons[i]);
            buttonGroup.add(indexButtons[i]);
        }
        // This page's dot is checked right away; updatePageButtons then sets the arrows'
        // visibility and touchability.
        indexButtons[currentPage].setChecked(true);
        updatePageButtons().run();
        // Leaving through the back button disposes this screen.
        addBack(atlas, new Runnable() {

            @Override
            public void run() {
                dispose();
            }
        });
        // With paging disabled the arrows and dots are removed and no fling listener is added, so
        // only the first page is shown.
        if (ClassOrderManager.getInstance().isPagingDisabled()) {
            next.remove();
            previous.remove();
            for (Button b : indexButtons) {
                b.remove();
            }
        } else {
            addListener(new ActorGestureListener() {
                @Override
                public void fling(InputEvent event, float velocityX, float velocityY, int button) {
                    // A rightward fling faster than 30 goes back a page and a leftward one goes
                    // forward; slower flings are ignored.
                    if (velocityX > 30) {
                        //上一页
                        switchPage(false);
                    } else if (velocityX < -30) {
                        //下一页
                        switchPage(true);
                    }

                }
            });
        }
    }

    @Override
    public void update(Observable observable, Object data) {
        // Only an "update_class" notification from the database helper refreshes the grid; every
        // other notification goes to the superclass.
        if (observable instanceof SqljetDatabaseOpenHelper && data != null
                && (data instanceof String) && ((String) data).equalsIgnoreCase("update_class")) {
            // The class lock covers only the task submission; the reload itself runs later on the
            // executor and render thread.
            synchronized (SqljetDatabaseOpenHelper.class) {
                ClassManager.executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        if (UserInfo.get() != null) {
                            classInfo = StorageManager.getInstance().getPlatform().loadUpdateRecords(UserInfo.get().getUid());
                        }
                        Gdx.app.postRunnable(new Runnable() {
                            @Override
                            public void run() {
                                // Same refresh as onClassInfoLoaded except that covers are not
                                // fetched and buttons not yet set are skipped.
                                videoInfos = ClassManager.getInstance().getVideoInfos(subject);
                                pageCount = (int) Math.ceil(((float) videoInfos.size()) / cells.length);
                                pageCount = pageCount > 6 ? pageCount : 6;
                                updatePageButtons().run();
                                for (Group cell : cells) {
                                    VideoDownloadButton button = (VideoDownloadButton) cell.getUserObject();
                                    if (button != null) {
                                        button.bind(cell, videoInfos == null ? null : videoInfos.get(cell.getName()), new File(classDir + cell.getName() + File.separator + cell.getName() + ".mp4"), classInfo);
                                    }
                                }
                            }
                        });
                    }
                });
            }
        } else {
            super.update(observable, data);
        }
    }
}
