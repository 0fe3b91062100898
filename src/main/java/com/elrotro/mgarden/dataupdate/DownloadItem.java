/*
 * Overlays a progress bar on a DownloadEntry while that entry's class package is fetched and
 * installed. The constructor builds two stretchable bars and a percent label, looks up the entry's
 * ClassInfo, and, if one exists, sizes itself over the entry and starts the download, asking for
 * confirmation first when Wi-Fi is unavailable. startNetworkDownload fetches either a dex file or
 * a zip; a zip is then passed to unzip. Success clears the update flags, marks the entry
 * downloaded, removes the overlay and advances the entry's state. remove cancels any running task
 * and disposes the textures, and the static activeTasks list lets cancelAll stop every item's
 * download at once.
 */
package com.elrotro.mgarden.dataupdate;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.NinePatch;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Array;
import com.elrotro.mgarden.ui.dialog.ConfirmDialog;
import com.elrotro.mgarden.utils.data.Language;
import com.elrotro.mgarden.utils.data.ZipExtractor;
import com.elrotro.mgarden.utils.scene.GardenStage;
import com.elrotro.mgarden.utils.scene.ImageWidget;
import com.elrotro.mgarden.utils.config.AppConfig;
import com.elrotro.mgarden.utils.netutils.ClassResult;
import com.elrotro.mgarden.utils.netutils.NetClient;

import java.io.File;

import com.elrotro.mgarden.download.DownloadTask;
import net.mwplay.nativefont.NativeFont;
import net.mwplay.nativefont.NativeLabel;

public class DownloadItem extends Group {

    /**
     * Each entry gets its own subfolder under this root, named after the entry; the zip is
     * extracted there and the dex file is written there too.
     */
    private String classesDir = AppConfig.getInstance().getStorage().getRootPath() + "classes" + File.separator;
    /**
     * Shared by all items. Tasks are added in startNetworkDownload and dropped only by cancelAll,
     * so finished tasks stay listed until then.
     */
    private static Array<DownloadTask> activeTasks = new Array<>();

    /**
     * Created lazily by the first constructor and reused by every later item; updateProgress
     * checks it for null before setting text.
     */
    public static NativeFont font;
    Texture backgroundTexture;
    private ImageWidget backgroundBar;
    Texture progressTexture;
    private ImageWidget progressBar;
    private NativeLabel percentLabel;
    private DownloadEntry entry;
    private Language.EntryPoint entryPoint;
    private ClassResult.ClassInfo info;
    /**
     * While true, updateProgress labels the percentage with the unzip prefix instead of the
     * download prefix; it is reset on both extract success and error.
     */
    private boolean unzipping;
    private String name;
    private File dexFile;
    private DownloadTask task;

    public DownloadItem(Language.EntryPoint entryPoint, DownloadEntry entry) {
        this.entryPoint = entryPoint;
        // A 3x3 pixmap with 1-pixel nine-patch borders lets each bar stretch to any width. Each
        // pixmap is disposed once its Texture has been created from it.
        Pixmap pixmap = new Pixmap(3, 3, Pixmap.Format.RGBA8888);

        pixmap.setColor(new Color(0xBFBFBFEE));
        pixmap.fill();
        this.backgroundBar = new ImageWidget(
                new NinePatchDrawable(new NinePatch(backgroundTexture = new Texture(pixmap), 1, 1, 1, 1)));
        backgroundBar.setHeight(6);
        pixmap.dispose();

        pixmap = new Pixmap(3, 3, Pixmap.Format.RGBA8888);
        pixmap.setColor(new Color(0x5BA7CAFF));
        pixmap.fill();

        progressBar = new ImageWidget(
                new NinePatchDrawable(new NinePatch(progressTexture = new Texture(pixmap), 1, 1, 1, 1)));
        progressBar.setHeight(6);
        pixmap.dispose();

        if (font == null) {
            font = new NativeFont();
            font.setSize(16);
            font.setStrokeWidth(2);
        }
        percentLabel = new NativeLabel("下载00%", font, Color.WHITE);

        addActor(backgroundBar);
        addActor(progressBar);
        addActor(percentLabel);

        this.entry = entry;

        this.name = entry.getName();
        // Null when the entry's name has no class info for this entry point; the item then removes
        // itself without ever being added to the scene.
        this.info = Language.getInstance().getClassInfos(entryPoint).get(name);

        if (info != null) {

            dexFile = new File(classesDir + name + "/" + name + ".dex");

            setSize(entry.getWidth(), entry.getHeight());
            setPosition(entry.getX(), entry.getY());

            backgroundBar.setWidth(getWidth() * 0.8f);
            // The background bar's top edge sits 8 above the middle. The progress bar is
            // left-aligned to the background bar's left edge and centred on it vertically, and the
            // label's bottom sits 10 above the middle, over the bars.
            backgroundBar.setPosition(getWidth() / 2, getHeight() * 0.5f + 8, Align.top);
            progressBar.setPosition(backgroundBar.getX(), backgroundBar.getY(Align.center), Align.left);
            percentLabel.setPosition(getWidth() * 0.5f, getHeight() * 0.5f + 10, Align.bottom);

            updateProgress(0);
            // The item is attached before checkNetworkAndDownload runs, so getStage() there
            // returns the stage the confirm dialog needs.
            entry.getParent().addActor(this);

            checkNetworkAndDownload();

            // A click cancels a running download. The task's onCancelled callback then routes to
            // onError, which removes the overlay.
            addListener(new ClickListener() {

                @Override
                public void clicked(InputEvent event, float x, float y) {
                    if (task != null && task.isRunning()) {
                        task.cancel();
                        task = null;
                    }
                }
            });
        } else {
            remove();
        }
    }

    private void checkNetworkAndDownload() {
        // With Wi-Fi the download starts at once. Otherwise confirming the dialog starts it, and
        // declining removes the overlay.
        if (AppConfig.getInstance().getStorage().isWifiAvailable()) {
            startNetworkDownload();
        } else {
            new ConfirmDialog().setMessage("当前Wifi不可用，继续下载将消耗流量").build().show((GardenStage) getStage(), new Runnable() {
                        @Override
                        public void run() {
                            startNetworkDownload();
                        }
                    },
                    new Runnable() {
                        @Override
                        public void run() {
                            remove();
                        }
                    });
        }
    }

    private void updateProgress(float progress) {
        // Progress is a 0..1 fraction. For example, 0.42 on a 200-wide background gives an 84-wide
        // bar and a label ending in "42%"; the int cast truncates, so 0.999 shows 99.
        progressBar.setWidth(backgroundBar.getWidth() * progress);
        if (font != null) {
            percentLabel.setText((unzipping ? "解压" : "下载") + (int) (progress * 100) + "%");
        }
    }

    private void startNetworkDownload() {
        boolean useDex = false;
        // A dex file is chosen only when the zip flag is not 1 and the dex flag is 1. For example,
        // zip=0 and dex=1 downloads the dex file; zip=1 always means the zip, whatever the dex
        // flag; with both at 0 the zip is used.
        if (info.getZip_update() != 1 && info.getDex_update() == 1) {
            useDex = true;
        }
        String url = useDex ? info.getDex_url() : info.getZip_url();
        // A dex file is written straight to its final path, while a zip goes to the temp folder
        // and is extracted afterwards.
        final File target = useDex ? dexFile : new File(AppConfig.getInstance().getStorage().getTempPath() + name + ".zip");

        final boolean isDex = useDex;
        task = NetClient.download(url, target, new NetClient.DownloadCallback() {
            @Override
            public void onSuccess(File file) {
                // Clearing task first means a later remove() does not try to cancel a finished
                // download.
                task = null;
                if (!isDex) {
                    unzip(file, name);
                } else {
                    // update succeeded
                    info.setDex_update(0);
                    Language.getInstance().markDownloaded(entryPoint, name);
                    Gdx.app.postRunnable(new Runnable() {
                        @Override
                        public void run() {
                            remove();
                            // The dex path always sets the latest-unlocked state, unlike the zip
                            // path, which maps from the entry's current state.
                            entry.setState(DownloadEntry.BuyState.BUY_DOWNLOAD_UNLOCK_LATEST);
                        }
                    });
                }
            }

            @Override
            public void onError(String message) {
                task = null;
                Gdx.app.postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        remove();
                    }
                });
            }

            @Override
            public void onCancelled() {
                // A cancellation is handled exactly like an error, so the overlay is removed.
                onError(null);
            }

            @Override
            public void onProgress(final float progress) {
                Gdx.app.postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        updateProgress(progress);
                    }
                });
            }
        });
        // Registering the task lets cancelAll reach it even after this item is gone.
        activeTasks.add(task);
    }

    private void unzip(final File zipFile, final String entryName) {
        unzipping = true;
        ZipExtractor.extract(zipFile, new File(classesDir + entryName), true, new ZipExtractor.ExtractListener() {
            @Override
            public void onSuccess() {
                // update succeeded
                info.setZip_update(0);
                info.setDex_update(0);
                Language.getInstance().markDownloaded(entryPoint, entryName);
                unzipping = false;
                Gdx.app.postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        remove();
                        // An unlocked entry that was undownloaded or not latest becomes
                        // downloaded-latest, and a locked undownloaded entry becomes
                        // downloaded-locked. Any other state is left unchanged.
                        if (entry.getState() == DownloadEntry.BuyState.BUY_UNDOWNLOAD_UNLOCK || entry
                                .getState() == DownloadEntry.BuyState.BUY_DOWNLOAD_UNLOCK_NOLATEST) {
                            entry.setState(DownloadEntry.BuyState.BUY_DOWNLOAD_UNLOCK_LATEST);
                        } else if (entry.getState() == DownloadEntry.BuyState.BUY_UNDOWNLOAD_LOCK) {
                            entry.setState(DownloadEntry.BuyState.BUY_DOWNLOAD_LOCK);
                        }
                    }
                });
                try {
                    // The temporary zip is deleted only after a successful extraction; on error it
                    // stays in the temp folder.
                    zipFile.delete();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onProgress(final float progress) {
                Gdx.app.postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        updateProgress(progress);
                    }
                });
            }

            @Override
            public void onError(String message) {
                unzipping = false;
                Gdx.app.postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        remove();
                    }
                });
            }
        });
    }

    @Override
    public boolean remove() {
        // Stops a running download before the actor leaves the scene. Nulling each texture after
        // disposal keeps repeated remove() calls from disposing it twice.
        if (task != null && task.isRunning()) {
            task.cancel();
            task = null;
        }
        if (backgroundTexture != null) {
            backgroundTexture.dispose();
            backgroundTexture = null;
        }
        if (progressTexture != null) {
            progressTexture.dispose();
            progressTexture = null;
        }
        return super.remove();
    }

    /**
     * Cancels every running registered task across all items and empties the list. It does not
     * remove the overlays itself; each task's own cancel callback does that.
     */
    public static final void cancelAll() {
        for (DownloadTask item : activeTasks) {
            if (item != null && item.isRunning()) {
                item.cancel();
            }
        }
        activeTasks.clear();
    }
}
