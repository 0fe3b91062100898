/*
 * Shows a modal panel that downloads updated common class data, reports progress on a bar, and
 * then closes itself. The constructor builds the widgets and calls show, which puts a dimming mask
 * and the panel on the host stage and starts the download. A finished download either completes at
 * once for a lone dex file or is handed to extractArchive, which unzips it and renames the dex.
 * Callback work that touches actors is posted to the render thread with Gdx.app.postRunnable. The
 * font field also marks whether the dialog is still alive: dispose nulls it, and posted callbacks
 * check it before touching the labels.
 */
package com.elrotro.mgarden.dataupdate;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.NinePatch;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Disposable;
import com.elrotro.mgarden.game.MainGame;
import com.elrotro.mgarden.utils.classcache.ClassManager;
import com.elrotro.mgarden.utils.classcache.FileUtils;
import com.elrotro.mgarden.utils.widgets.IconButton;
import com.elrotro.mgarden.utils.widgets.DisposableImage;
import com.elrotro.mgarden.utils.widgets.ScreenTransition;
import com.elrotro.mgarden.utils.widgets.ActorUtils;
import com.elrotro.mgarden.utils.storage.StorageManager;
import com.elrotro.mgarden.utils.widgets.BaseStage;
import com.elrotro.mgarden.download.DownloadTask;
import com.elrotro.mgarden.utils.netutils.ClassResult;
import com.elrotro.mgarden.utils.netutils.NetClient;

import java.io.File;

import net.mwplay.nativefont.NativeFont;
import net.mwplay.nativefont.NativeLabel;

public class UpdateDialog extends Group implements Disposable {
    /**
     * Root of the class folder; the common data lives under basePath plus "common/", which both
     * the dex target and the unzip destination use.
     */
    private final String basePath= StorageManager.getInstance().getPlatform().getClassPathBase()+"classes/";
    private BaseStage host;
    private DisposableImage mask;
    private NativeFont font;
    private DisposableImage background;
    private DisposableImage fill;

    private NativeLabel statusLabel;
    private Texture trackTexture;
    private Texture fillTexture;
    private DisposableImage track;
    private ProgressBadge percentBadge;
    private IconButton backButton;
    /**
     * Non-null only while a download is in flight; every path that ends or cancels it sets it back
     * to null, so the back button can tell a running download from an idle dialog.
     */
    private DownloadTask download;
    /**
     * True from a successful archive download until the unzip finishes or fails; it stops the back
     * button from dismissing and picks the status text in setProgress.
     */
    private boolean extracting;
    /**
     * Set once new data has been saved; dismiss reads it to decide whether to leave for the home
     * stage.
     */
    private boolean updated;

    public UpdateDialog(BaseStage stage) {
        host=stage;
        font = new NativeFont();
        font.setSize(40);
        font.setColor(Color.WHITE);
        background = new DisposableImage("common/bg_tips_white.png");
        // The panel takes the white background image's size, and every later position is computed
        // from it.
        setSize(background.getWidth(), background.getHeight());
        DisposableImage labelBg = new DisposableImage("common/bg_tips_green.png");

        // A 3x3 solid pixmap with 1-pixel nine-patch borders stretches to any bar width. The
        // texture is held in a field so dispose can free it, and the pixmap is released once the
        // texture is built.
        Pixmap pixTrack = new Pixmap(3, 3, Pixmap.Format.RGBA8888);
        pixTrack.setColor(new Color(0xA0A0A0FF));
        pixTrack.fill();
        track = new DisposableImage(
                new NinePatchDrawable(new NinePatch(trackTexture =  new Texture(pixTrack), 1, 1, 1, 1)));
        track.setHeight(6);
        pixTrack.dispose();

        // Same construction as the track, in the fill colour; setProgress(0) below starts it at
        // zero width.
        Pixmap pixFill = new Pixmap(3, 3, Pixmap.Format.RGBA8888);
        pixFill.setColor(new Color(0xF8B551FF));
        pixFill.fill();
        fill = new DisposableImage(
                new NinePatchDrawable(new NinePatch(fillTexture =  new Texture(pixFill), 1, 1, 1, 1)));
        fill.setHeight(6);
        pixFill.dispose();

        backButton = new IconButton("common/ic_tips_back.png");

        background.setSize(getWidth(), getHeight());
        // The track is inset 40 px on each side and sits 133 px below the top. The fill is pinned
        // to its left end and vertical centre, so widening the fill grows the bar to the right.
        track.setWidth(getWidth() - 80);
        track.setPosition((getWidth() - track.getWidth()) / 2,
                getHeight() - 133);
        fill.setPosition(track.getX(), track.getY(Align.center), Align.left);
        backButton.setPosition(getWidth() - backButton.getWidth(), getHeight() - backButton.getHeight() - 12);

        statusLabel = new NativeLabel("正在更新数据...", font, Color.WHITE);
        statusLabel.resetWidthAndHeight();
        // Centred within the height of labelBg, which is added at the panel's origin, so the
        // status text sits on that strip.
        statusLabel.setPosition((getWidth() - statusLabel.getWidth()) / 2,
                (labelBg.getHeight() - statusLabel.getHeight()) / 2);

        Label.LabelStyle style = new Label.LabelStyle(font, Color.WHITE);
        NativeLabel label = new NativeLabel("0%", style);
        label.setFontScale(0.7f);
        label.setAlignment(Align.center);
        percentBadge = new ProgressBadge(label);
        // The badge starts centred over the track's left end; setProgress moves it along with the
        // fill's end.
        percentBadge.setPosition(track.getX() - percentBadge.getWidth() / 2, track.getY());

        // Gives the fill zero width and the badge 0% text before the first progress callback
        // arrives.
        setProgress(0);
        // Children are drawn in this order, so the badge and back button lie over the bar and
        // background.
        ActorUtils.addActorsTo(this, background, labelBg, track, fill, statusLabel, backButton, percentBadge);
        bindBackButton();
        // show starts the download, so constructing the dialog alone launches the whole update.
        show();

    }

    private void bindBackButton() {
        backButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // While a download runs, a click cancels it instead of closing; the task's
                // onCancelled callback is routed to onError, which offers a retry. During an unzip
                // the click does nothing, so extraction cannot be cut short.
                if (download != null && download.isRunning()) {
                    download.cancel();
                    download = null;
                } else {
                    if (!extracting) {
                        dismiss();
                    }
                }
            }
        });
    }

    private void startDownload() {
        final ClassResult.CommonInfo commonInfo = ClassManager.getInstance().getCommonInfo();
        // With no common info nothing starts and the dialog keeps its initial text; the back
        // button can still dismiss it.
        if (commonInfo!=null){
            File dexFile=new File(basePath+"common/common.dex");
            // Only the dex is fetched when it alone changed; otherwise the whole archive
            final boolean useDex=commonInfo.getZip_update()!=1&&commonInfo.getDex_update()==1;
            String url=useDex?commonInfo.getDex_url():commonInfo.getZip_url();
            // For example, zip_update 0 with dex_update 1 writes the dex straight to
            // common/common.dex, while zip_update 1, or both flags 0, fetches common.zip into the
            // cache folder for extraction.
            final File dst=!useDex? new File(StorageManager.getInstance().getPlatform().getCachePathBase() +"common.zip"):dexFile;
            download=new DownloadTask(url, dst,
                    new NetClient.DownloadCallback() {
                        @Override
                        public void onSuccess(File result) {
                            // Cleared first so the back button and dismiss no longer treat the
                            // finished task as cancellable.
                            download =null;
                            if (!useDex){
                                // extracting is set before the unzip starts, called directly from
                                // this callback rather than posted, so the back button cannot
                                // dismiss mid-extraction.
                                extracting = true;
                                extractArchive(result);
                            }else {
                                // Only the dex flag is cleared and saved, so the next check does
                                // not fetch it again; dismiss is posted so the scene graph is
                                // changed on the render thread.
                                commonInfo.setDex_update(0);
                                ClassManager.getInstance().saveCommonInfo();
                                updated=true;
                                Gdx.app.postRunnable(new Runnable() {
                                    @Override
                                    public void run() {
                                        dismiss();
                                    }
                                });
                            }

                        }
                        @Override
                        public void onError(String msg) {
                            download =null;
                            Gdx.app.postRunnable(new Runnable() {
                                @Override
                                public void run() {
                                    // dispose nulls font, so a failure that arrives after the
                                    // dialog closed changes nothing.
                                    if (font != null) {
                                        statusLabel.setText("更新失败,请重试");
                                                // Tapping the status text retries. The listener
                                                // removes itself first, so one tap starts one
                                                // download and repeated failures do not stack
                                                // listeners.
                                                statusLabel.addListener(new ClickListener() {
                                                    @Override
                                                    public void clicked(InputEvent event, float x, float y) {
                                                        statusLabel.removeListener(this );
                                                        startDownload();
                                                    }
                                                });
                                    }
                                }
                            });
                        }
                        @Override
                        public void onCancelled() {
                            // A cancellation is shown exactly like a failure, with the same retry.
                            onError(null);
                        }
                        @Override
                        public void onProgress(final float percent) {
                            // percent is used as a fraction from 0 to 1, since setProgress
                            // multiplies it by the track width and by 100.
                            Gdx.app.postRunnable(new Runnable() {
                                @Override
                                public void run() {
                                    setProgress(percent);
                                }
                            });
                        }
                    });
        }
    }

    private void extractArchive(final File archive) {
        // Unzips into the common folder. Both update flags are cleared and saved only in onFinish,
        // so a failed unzip leaves them set and the next run downloads the archive again.
        FileUtils.unzip(archive, new File(basePath+"common/"), true,
                new FileUtils.UnzipListener() {
                    @Override
                    public void onFinish() {
                        ClassManager.getInstance().getCommonInfo().setZip_update(0);
                        ClassManager.getInstance().getCommonInfo().setDex_update(0);
                        ClassManager.getInstance().saveCommonInfo();
                        // Runs after the flags are saved and gives the extracted dex the same
                        // common/common.dex name that a dex-only update writes.
                        renameDex("common");
                        Gdx.app.postRunnable(new Runnable() {
                            @Override
                            public void run() {
                                // Guarded like the error path; updated is set before dismiss so
                                // that dismiss does not switch to the home stage.
                                if (font != null) {
                                    statusLabel.setText("  数据更新成功");
                                    updated=true;
                                    extracting = false;
                                    dismiss();
                                }
                            }
                        });
                        // The downloaded zip is removed whether the unzip succeeds or fails; the
                        // result of delete is ignored.
                        try {
                            if (archive != null) {
                                archive.delete();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    @Override
                    public void onProgress(final float percent) {
                        Gdx.app.postRunnable(new Runnable() {
                            @Override
                            public void run() {
                                setProgress(percent);
                            }
                        });
                    }
                    @Override
                    public void onError(String reason) {
                        // Cleared at once so the back button can close the dialog; unlike a
                        // download error, no retry listener is added.
                        extracting = false;
                        Gdx.app.postRunnable(new Runnable() {
                            @Override
                            public void run() {
                                if (font != null) {
                                    statusLabel.setText("  数据解压失败");
                                }
                            }
                        });
                        try {
                            if (archive != null) {
                                archive.delete();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
    }

    // Renames the first .dex found in the directory to "<path>/<path>.dex"
    private void renameDex(String path){
        // If the folder is missing nothing happens; the result of renameTo is not checked.
        File dir=new File(basePath+path);
        if (dir.isDirectory()){
          File[]files=dir.listFiles();
            for (File file:files){
                if(file.getName().endsWith(".dex")){
                    file.renameTo(new File(basePath+path+"/"+path+".dex"));
                    break;
                }
            }
        }
    }

    private void setProgress(float percent) {
        // With a 600 px track and percent 0.25, the fill is 150 px wide, the badge reads 25% and
        // is centred 150 px right of the track's start. The int cast truncates, so 0.999 shows
        // 99%.
        fill.setWidth(track.getWidth() * percent);
        percentBadge.setPercent((int) (percent * 100) + "%");
        percentBadge.setX(track.getX() + track.getWidth() * percent - percentBadge.getWidth() / 2);
        // Skipped after dispose; the text follows extracting, so it switches as soon as an archive
        // starts unzipping.
        if (font != null) {
            statusLabel.setText(extracting ? "正在解压数据..." : "正在更新数据...");
        }
    }

    public void show() {
        // A 1x1 image stretched over the whole host starts clear and fades to 0.6 alpha, dimming
        // the scene behind the panel.
        mask = new DisposableImage(1, 1);
        mask.setColor(Color.CLEAR);
        mask.setSize(host.getWidth(), host.getHeight());
        mask.addAction(Actions.alpha(0.6f, 0.5f));

        setColor(1, 1, 1, 0);
        // The panel starts transparent and 100 px above its centred place, then slides down while
        // fading in over half a second.
        setPosition(host.getWidth() * 0.5f, host.getHeight() * 0.5f + 100, Align.center);
        addAction(Actions.parallel(
                Actions.fadeIn(0.5f),
                Actions.moveBy(0, -100, 0.5f, Interpolation.circleOut)));

        // The mask is added before the panel so the panel is drawn on top of it.
        host.addActors(mask, this);
        startDownload();
    }

    public void dismiss() {
        // The panel fades out and slides back up 100 px. Only when that animation ends is it
        // removed and disposed, so its textures stay valid while it is still drawn.
        mask.addAction(Actions.sequence(Actions.fadeOut(0.5f), Actions.removeActor()));
        addAction(Actions.sequence(
                Actions.parallel(
                        Actions.fadeOut(0.5f),
                        Actions.moveBy(0, 100, 0.5f, Interpolation.circleOut)),
                Actions.run(new Runnable() {
                    @Override
                    public void run() {
                        remove();
                        dispose();
                        // When no update was saved and the platform's package name equals this
                        // fixed string, the host stage is left for the home stage and disposed
                        // once the transition finishes.
                        if(!updated&&"com.elrotro.mgarden".equals(StorageManager.getInstance().getPlatform().getPackageName())){
                            ScreenTransition.start(host, MainGame.getInstance().homeStage, new Runnable() {
                                @Override
                                public void run() {
                                    host.dispose();
                                }
                            });
                        }
                    }
                })));
        // This cancel runs at once, before the animation ends; dispose checks the download again
        // later.
        if (download != null && download.isRunning()) {
            download.cancel();
            download = null;
        }
    }

    @Override
    public void toFront() {
        // Raising the mask first and then the panel keeps the mask directly beneath the panel.
        if (mask != null) {
            mask.toFront();
        }
        super.toFront();
    }

    @Override
    public void dispose() {
        // Frees what this class created itself: both nine-patch textures, the font and the mask.
        // Nulling font is what the posted callbacks test.
        if (download != null && download.isRunning()) {
            download.cancel();
            download = null;
        }
        if (trackTexture != null) {
            trackTexture.dispose();
            trackTexture = null;
        }
        if (fillTexture != null) {
            fillTexture.dispose();
            fillTexture = null;
        }
        if (font != null) {
            font.dispose();
        }
        if (mask != null) {
            mask.dispose();
        }
        font = null;
        mask = null;
        download = null;
    }

    /**
     * A badge image with a percentage label, sized to the image so setProgress can centre it on
     * the fill's end by subtracting half its width.
     */
    class ProgressBadge extends Group {

        NativeLabel label;

        public ProgressBadge(NativeLabel label) {
            this.label = label;
            DisposableImage icon = new DisposableImage("common/ic_progress.png");
            setSize(icon.getWidth(), icon.getHeight());

            label.setPosition((getWidth() - label.getWidth()) / 2, getHeight()
                    - label.getHeight() - 10);
            addActor(icon);
            addActor(label);
        }

        public void setPercent(String str) {
            if (label != null) {
                label.setText(str);
                // The label is resized to its new text and re-centred horizontally, 10 px below
                // the badge's top edge, so text of any length stays centred.
                label.resetWidthAndHeight();
                label.setPosition((getWidth() - label.getWidth()) / 2, getHeight()
                        - label.getHeight() - 10);
            }
        }
    }

}
