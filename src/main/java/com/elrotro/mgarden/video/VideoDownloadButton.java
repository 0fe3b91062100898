/*
 * Draws a libGDX scene2d overlay on a video cell that shows that video's download status. bind
 * takes a cell actor, its video info, its local file and the study records, and picks one
 * VideoState from payment, lesson progress, whether the file exists and the update flag. It then
 * posts the matching label text and visibility to the render thread. A click acts on that state:
 * it plays a voice prompt, opens the file, offers a purchase, or starts or cancels a download
 * through checkNetworkAndDownload and downloadVideo. The download callbacks write back into state,
 * the label and the progress indicator, but only while the button is still bound to the same actor
 * name.
 */
package com.elrotro.mgarden.video;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Window;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Disposable;
import com.elrotro.mgarden.game.MainGame;
import com.elrotro.mgarden.account.ui.PasswordDialog;
import com.elrotro.mgarden.screen.TipsDialog;
import com.elrotro.mgarden.utils.classcache.AppPreferences;
import com.elrotro.mgarden.utils.classcache.ClassManager;
import com.elrotro.mgarden.utils.storage.StorageManager;
import com.elrotro.mgarden.utils.netutils.ClassResult;
import com.elrotro.mgarden.utils.netutils.NetClient;
import com.elrotro.mgarden.utils.widgets.ActorUtils;
import com.elrotro.mgarden.utils.widgets.AssetLoader;
import com.elrotro.mgarden.utils.widgets.BaseStage;
import com.elrotro.mgarden.utils.widgets.DisposableImage;

import com.elrotro.mgarden.download.DownloadTask;

import java.io.File;
import java.util.List;
import java.util.Map;

import net.mwplay.nativefont.NativeFont;

public class VideoDownloadButton extends Group implements Disposable {
    private DisposableImage background;
    private Label titleLabel;
    private ClassManager.CourseCategory category;
    /**
     * Name of the bound cell actor. Its last three characters give the video index, and the
     * download callbacks compare against it to tell whether the button has since been rebound.
     */
    private String actorName;
    File videoFile;
    private ClassResult.VideoInfo videoInfo;
    /**
     * The download in flight, or null. It is cleared when a download is cancelled here and by
     * every callback except onProgress.
     */
    private DownloadTask download;
    /**
     * Stays null until the first bind. The click handler switches on it, so bind must run before
     * any click can be handled.
     */
    VideoState state;
    private Actor progressIndicator;

    /**
     * bind assigns every constant except BUY_DOWNLOAD_LOCK. That one is set only by onSuccess,
     * when a download finishes while the state is neither of the two unlocked download states.
     */
    public enum VideoState{
        NOT_CAN_DOWNLOAD, BUY_DOWNLOAD_UNLOCK_LATEST, BUY_UNDOWNLOAD_UNLOCK, BUY_UNDOWNLOAD_LOCK, BUY_DOWNLOAD_LOCK, UNBUY ,BUY_DOWNLOAD_UNLOCK_NOLATEST
    }
    public VideoDownloadButton(final ClassVideoScreen screen) {
        category = screen.subject;
        TextureAtlas atlas = AssetLoader.getAssetManager().get("classes/videos/video.atlas");
        background = new DisposableImage(atlas, "video_default");
        // Tints the background image black at 65% opacity so the label stays readable over the
        // cell.
        background.setColor(new Color(0, 0, 0, 0.65f));
        Label.LabelStyle labelStyle = new Label.LabelStyle();
        labelStyle.font = AssetLoader.getAssetManager().get("classes/videos/bitmapfont.fnt");
        // Overrides setText so the label re-centres itself on every text change. For example, a
        // 300-wide button and a 100-wide text give x = 100, and y is always 28% of the button
        // height.
        titleLabel = new Label("\u83b7\u53d6\u89c6\u9891\u4fe1\u606f", labelStyle) {
            @Override
            public void setText(CharSequence newText) {
                super.setText(newText);
                titleLabel.setPosition((VideoDownloadButton.this.getWidth() - getPrefWidth()) / 2, VideoDownloadButton.this.getHeight() * 0.28f);
            }
        };

        // The indicator is created here but is attached only by downloadVideo, and each finishing
        // callback detaches it again.
        progressIndicator = ActorUtils.showLoadingOn(titleLabel);
        addActor(background);
        addActor(titleLabel);
        addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                switch (state) {
                    case NOT_CAN_DOWNLOAD:
                        // A voice prompt starts only when the screen's current voiceMusic is
                        // absent from its music list, so repeated clicks do not stack prompts. The
                        // same guard is used in the other cases.
                        if (!screen.getMusicList().contains(screen.voiceMusic, true))
                            screen.voiceMusic = screen.playMusic("music/voice/lvo_lock.mp3", false, 1.0f, 0.0f);
                        break;
                    case BUY_DOWNLOAD_UNLOCK_LATEST:
                        MainGame.getInstance().classroomScreen.openFile(videoFile.getAbsolutePath());
                        break;
                    case BUY_DOWNLOAD_UNLOCK_NOLATEST:
                    // Both states start a download, so a click while a task is running cancels
                    // that task instead.
                    case BUY_UNDOWNLOAD_UNLOCK:
                        if (download != null && download.isRunning()) {
                            download.cancel();
                            download = null;
                        } else {
                            if (StorageManager.getInstance().getPlatform().getAvailableStorageMb() < 100) { //剩余空间小于100M
                                if (!screen.getMusicList().contains(screen.voiceMusic, true))
                                    screen.voiceMusic = screen.playMusic("music/voice/lvo_space_lack.mp3", false, 1.0f, 0.0f);
                                // The confirm action is empty, so the dialog only informs the user
                                // and no download starts.
                                new TipsDialog().setMessage("\u7cfb\u7edf\u7a7a\u95f4\u4e0d\u8db3\uff0c\u5efa\u8bae\u60a8\n\n\u6e05\u7406\u540e\u518d\u6765\u4e0b\u8f7d").markCloseWhenDone().show((BaseStage) getStage(), new Runnable() {
                                    @Override
                                    public void run() {

                                    }
                                }, null);
                            } else {
                                checkNetworkAndDownload(); //系统空间足够
                            }
                        }
                        break;
                    case BUY_UNDOWNLOAD_LOCK:
                        if (!screen.getMusicList().contains(screen.voiceMusic, true))
                            screen.voiceMusic = screen.playMusic("music/voice/lvo_lock_4.mp3", false, 1.0f, 0.0f);
                        break;
                    case UNBUY:
                        if (!screen.getMusicList().contains(screen.voiceMusic, true))
                            screen.voiceMusic = screen.playMusic("music/voice/lvo_unpay.mp3", false, 1.0f, 0.0f);
                        // Purchase flow: confirming the dialog leads to the parent password check,
                        // then the course center is opened and a BaseStage is paused.
                        new TipsDialog().setMessage("\u662f\u5426\u8d2d\u4e70\u89c6\u9891\uff1f").markCloseWhenDone().show((BaseStage) getStage(), new Runnable() {
                            @Override
                            public void run() {
                                runAfterPasswordCheck(new Runnable() { //验证家长密码
                                    @Override
                                    public void run() {
                                        StorageManager.getInstance().getPlatform().openCourseCenter(Gdx.app, "1");
                                        if (getStage() != null && getStage() instanceof BaseStage) {
                                            ((BaseStage) getStage()).setPaused(true);
                                        }
                                    }
                                });
                            }
                        }, null);
                        break;
                    default:
                }
            }
        });
    }

    /**
     * Runs the runnable straight away unless two preferences both ask for the parent password.
     * Those are the keyboard flag (default true) and the password status (default 1). Otherwise
     * the runnable goes to a PasswordDialog shown on the current stage.
     */
    private void runAfterPasswordCheck(Runnable runnable) {
        boolean keyboardEnable = AppPreferences.getInstance().preferences.getBoolean("sp_parent_pwd_keyboard_enable", true);
        boolean passwordEnable = AppPreferences.getInstance().preferences.getInteger("PARENT_PASSWORD_STATUS", 1) == 1;
        if (keyboardEnable && passwordEnable) {
            Window.WindowStyle passwordDialogStyle = new Window.WindowStyle();
            passwordDialogStyle.titleFont = new NativeFont();
            PasswordDialog passwordDialog = new PasswordDialog("", passwordDialogStyle, runnable);
            // The cast requires the button to be on a ClassVideoScreen stage when the password
            // path is taken.
            passwordDialog.show((ClassVideoScreen) getStage());
        } else {
            runnable.run();
        }
    }

    /**
     * On Wi-Fi the download starts at once. Otherwise a tips dialog warns about mobile data, and
     * downloadVideo runs only from its confirm action.
     */
    private void checkNetworkAndDownload() {
        if (StorageManager.getInstance().getPlatform().isWifiConnected()) {
            downloadVideo();
        } else {
            new TipsDialog().markCloseWhenDone().setMessage("\u5f53\u524dwifi\u4e0d\u53ef\u7528\uff0c\u7ee7\u7eed\u4e0b\u8f7d\u5c06\u6d88\u8017\u6d41\u91cf").show((BaseStage) getStage(), new Runnable() {
                @Override
                public void run() {
                    downloadVideo();
                }
            }, null);
        }
    }

    private void downloadVideo() {
        // Places the indicator 10 units above the top edge of the label, aligned at its
        // bottom-left corner.
        progressIndicator.setPosition(titleLabel.getX(), titleLabel.getY(Align.top) + 10, Align.bottomLeft);
        addActor(progressIndicator);
        titleLabel.setText("\u4e0b\u8f7d\u4e2d...0%");
        // Copies the bound name, category and info into locals, so the callbacks keep working on
        // the video this download was started for even if bind later replaces the fields.
        final String name = actorName;
        final ClassManager.CourseCategory cat = category;
        final ClassResult.VideoInfo info = videoInfo;
        download = new DownloadTask(videoInfo.getUrl(), videoFile, new NetClient.DownloadCallback() {
            @Override
            public void onSuccess(File data) {
                download = null;
                // Runs whether or not the button was rebound: it clears the update flag and saves
                // class info for the category and name captured when the download started.
                info.setUpdate(0);
                ClassManager.getInstance().saveClassInfo(cat, name);
                // The button may have been bound to another video meanwhile; only update it if not.
                if (name == actorName) {
                    Gdx.app.postRunnable(new Runnable() {
                        @Override
                        public void run() {
                            progressIndicator.remove();
                            // An unlocked video becomes the up-to-date state and the overlay
                            // hides, which leaves the cell clickable for playback. Any other state
                            // is marked as downloaded but locked.
                            if (state == VideoState.BUY_UNDOWNLOAD_UNLOCK || state == VideoState.BUY_DOWNLOAD_UNLOCK_NOLATEST) {
                                state = VideoState.BUY_DOWNLOAD_UNLOCK_LATEST;
                                setVisible(false);
                            } else {
                                state = VideoState.BUY_DOWNLOAD_LOCK;
                                Gdx.app.postRunnable(new Runnable() {
                                    @Override
                                    public void run() {
                                        titleLabel.setText("\u89c6\u9891\u672a\u89e3\u9501");
                                        setVisible(true);
                                    }
                                });
                            }
                        }
                    });
                }
            }

            @Override
            public void onCancelled() {
                download = null;
                // Restores the label text that bind would show for the current state. States not
                // listed here keep whatever text is showing.
                if (name == actorName) {
                    Gdx.app.postRunnable(new Runnable() {
                        @Override
                        public void run() {
                            progressIndicator.remove();
                            if (state == VideoState.BUY_UNDOWNLOAD_UNLOCK) {
                                titleLabel.setText("\u70b9\u51fb\u4e0b\u8f7d\u89c6\u9891");
                            } else if (state == VideoState.BUY_DOWNLOAD_UNLOCK_NOLATEST) {
                                titleLabel.setText("\u70b9\u51fb\u66f4\u65b0\u89c6\u9891");
                            } else if (state == VideoState.BUY_UNDOWNLOAD_LOCK) {
                                titleLabel.setText("\u89c6\u9891\u672a\u4e0b\u8f7d\u672a\u89e3\u9501");
                                state = VideoState.BUY_UNDOWNLOAD_LOCK;
                            }
                        }
                    });
                }
            }

            @Override
            public void onProgress(final float progress) {
                if (name == actorName) {
                    Gdx.app.postRunnable(new Runnable() {
                        @Override
                        public void run() {
                            // Progress is a fraction. For example, 0.456 shows as 45%, because
                            // (int)(45.6) truncates. A value of 0 or below shows the text without
                            // a percentage.
                            if (progress > 0) {
                                titleLabel.setText("\u4e0b\u8f7d\u4e2d..." + (int) (progress * 100) + "%");
                            } else {
                                titleLabel.setText("\u4e0b\u8f7d\u4e2d......");
                            }
                        }
                    });
                }
            }

            @Override
            public void onError(String error) {
                download = null;
                Gdx.app.log("downloadVideoFailed", error);
                if (name == actorName) {
                    Gdx.app.postRunnable(new Runnable() {
                        @Override
                        public void run() {
                            progressIndicator.remove();
                            if (state == VideoState.BUY_UNDOWNLOAD_UNLOCK) {
                                titleLabel.setText("\u4e0b\u8f7d\u5931\u8d25,\u8bf7\u91cd\u8bd5");
                            } else if (state == VideoState.BUY_DOWNLOAD_UNLOCK_NOLATEST) {
                                titleLabel.setText("\u70b9\u51fb\u66f4\u65b0\u89c6\u9891");
                            } else if (state == VideoState.BUY_UNDOWNLOAD_LOCK) {
                                titleLabel.setText("\u89c6\u9891\u672a\u4e0b\u8f7d\u672a\u89e3\u9501");
                                state = VideoState.BUY_UNDOWNLOAD_LOCK;
                            }
                        }
                    });
                }
            }
        });
    }


    /**
     * Needs a prior bind; with actorName still null, toUpperCase would throw.
     */
    public String getActorName() {
        return actorName.toUpperCase();
    }

    /**
     * Recomputes the whole state for a cell and must be called again whenever the cell, its info,
     * its file or the study records change.
     */
    public void bind(Actor actor, ClassResult.VideoInfo videoInfo, File videoFile, Map<String, List<Map<String, String>>> studyInfo) {
        try {
            // An unpaid video counts as paid when the running MainGame's tags contain the actor
            // name in upper case. Any exception in this check is printed and ignored, so bind
            // carries on.
            if (videoInfo != null
                    && videoInfo.getIs_pay() != 1
                    && Gdx.app != null
                    && Gdx.app.getApplicationListener() != null
                    && Gdx.app.getApplicationListener() instanceof MainGame) {
                System.out.println(((MainGame)Gdx.app.getApplicationListener()).getTags());
                if (((MainGame)Gdx.app.getApplicationListener()).getTags().contains((actor.getName() + "").toUpperCase())) {
                    videoInfo.setIs_pay(1);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Highest completed lesson number of this category decides which videos are unlocked
        int lastCompleted = 0;
        // Each entry in study records under "cls" is expected to carry both u_cls_id and
        // u_cls_is_comp; a missing key would throw here.
        if (studyInfo != null && category != ClassManager.CourseCategory.EGEN && category != ClassManager.CourseCategory.EGZH) {
            List<Map<String, String>> courseList = studyInfo.get("cls");
            if (courseList != null) {
                for (Map<String, String> course : courseList) {
                    // Only completed entries whose id contains this category's name count. The
                    // lesson number is read from character 5 onward: an id with a five-character
                    // prefix followed by "12" yields 12. Ids that do not parse are printed and
                    // skipped.
                    if (course.get("u_cls_id").toUpperCase().contains((category.name().toUpperCase()))) {
                        if (course.get("u_cls_is_comp").equalsIgnoreCase("1")) {
                            try {
                                int lessonNumber = Integer.parseInt(course.get("u_cls_id").substring(5));
                                if (lessonNumber > lastCompleted) {
                                    lastCompleted = lessonNumber;
                                }
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        }
        if (category == ClassManager.CourseCategory.EGEN || category == ClassManager.CourseCategory.EGZH) {
            // Every video in these two categories is unlocked. MAX_VALUE - 1 is used because the
            // unlock test below pre-increments it, reaching MAX_VALUE without overflowing.
            lastCompleted = Integer.MAX_VALUE - 1;
        }

        // A rebind of the same cell while its download runs (a cover arriving) leaves it running.
        if (download != null && download.isRunning() && actor.getName().equals(actorName)) return;
        if (download != null && download.isRunning()) {
            download.cancel();
            download = null;
        }
        // Any earlier download has been cancelled by this point, so the indicator is detached
        // before the new binding starts.
        progressIndicator.remove();
        this.videoInfo = videoInfo;
        this.videoFile = videoFile;
        actorName = actor.getName();
        background.setSize(actor.getWidth(), actor.getHeight());
        setSize(background.getWidth(), background.getHeight());
        // Centres the label within the new size. This is needed because setText is posted later,
        // and the LATEST state never calls it.
        titleLabel.setPosition((getWidth() - titleLabel.getPrefWidth()) * 0.5f, getHeight() * 0.28f);
        if (videoInfo == null || videoInfo.getUrl() == null || videoInfo.getUrl().length() == 0) {  //视频还不能下载
            state = VideoState.NOT_CAN_DOWNLOAD;
            Gdx.app.postRunnable(new Runnable() {
                @Override
                public void run() {
                    titleLabel.setText("\u89c6\u9891\u8fd8\u4e0d\u80fd\u4e0b\u8f7d");
                    setVisible(true);
                }
            });
        } else {
            // The last three characters of the actor name must be digits. For example, a name
            // ending in "007" gives index 7.
            int index = Integer.parseInt(actorName.substring(actorName.length() - 3));
            if (1 == videoInfo.getIs_pay()) { //已经购买
                // Unlock rule: with no completed lessons only index 1 opens. Otherwise every index
                // up to one past the highest completed lesson opens. For example, lastCompleted =
                // 3 unlocks indexes 1 to 4.
                if ((lastCompleted == 0 && 1 == index) || index <= ++lastCompleted) { //新解锁
                    if (videoFile.exists()) { //该视频已下载完成
                        // A non-zero update flag means the local copy is outdated. onSuccess
                        // resets the flag to 0 after a fresh download.
                        if (videoInfo.getUpdate() != 0) { //视频更新
                            state = VideoState.BUY_DOWNLOAD_UNLOCK_NOLATEST;
                            Gdx.app.postRunnable(new Runnable() {
                                @Override
                                public void run() {
                                    titleLabel.setText("\u70b9\u51fb\u66f4\u65b0\u89c6\u9891");
                                    setVisible(true);
                                }
                            });
                        } else {
                            state = VideoState.BUY_DOWNLOAD_UNLOCK_LATEST;
                            Gdx.app.postRunnable(new Runnable() {
                                @Override
                                public void run() {
                                    // The overlay hides for a playable, up-to-date video. The
                                    // LATEST click case handles a click if the button is shown
                                    // again.
                                    setVisible(false);
                                }
                            });
                        }
                    } else {
                        state = VideoState.BUY_UNDOWNLOAD_UNLOCK;
                        Gdx.app.postRunnable(new Runnable() {
                            @Override
                            public void run() {
                                titleLabel.setText("\u70b9\u51fb\u4e0b\u8f7d\u89c6\u9891");
                                setVisible(true);
                            }
                        });
                    }
                } else {
                    state = VideoState.BUY_UNDOWNLOAD_LOCK;
                    Gdx.app.postRunnable(new Runnable() {
                        @Override
                        public void run() {
                            titleLabel.setText("\u89c6\u9891\u672a\u89e3\u9501");
                            setVisible(true);
                        }
                    });
                }
            } else {
                state = VideoState.UNBUY;
                Gdx.app.postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        titleLabel.setText("\u672a\u8d2d\u4e70");
                        setVisible(true);
                    }
                });
            }
        }
    }

    @Override
    public void dispose() {
        if(download != null)
            download.cancel();
        download = null;
    }
}
