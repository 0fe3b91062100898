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
import com.elrotro.mgarden.app.AppContext;
import com.elrotro.mgarden.utils.data.Language;
import com.elrotro.mgarden.utils.data.ZipExtractor;
import com.elrotro.mgarden.utils.widget.IconButton;
import com.elrotro.mgarden.utils.widget.ImageWidget;
import com.elrotro.mgarden.utils.widget.PopupHelper;
import com.elrotro.mgarden.utils.widget.UiLayoutHelper;
import com.elrotro.mgarden.utils.config.AppConfig;
import com.elrotro.mgarden.utils.netutils.ClassResult;
import com.elrotro.mgarden.utils.netutils.NetClient;

import java.io.File;

import net.mwplay.nativefont.NativeFont;
import net.mwplay.nativefont.NativeLabel;

public class UpdateDialog extends Group implements Disposable {
    private final String basePath= AppConfig.getInstance().getEnvironment().getDataDir()+"classes/";
    private StageHost host;
    private ImageWidget mask;
    private NativeFont font;
    private ImageWidget background;
    private ImageWidget fill;

    private NativeLabel statusLabel;
    private Texture trackTexture;
    private Texture fillTexture;
    private ImageWidget track;
    private ProgressBadge percentBadge;
    private IconButton backButton;
    private DownloadTask download;
    private boolean extracting;
    private boolean updated;

    public UpdateDialog(StageHost stage) {
        host=stage;
        font = new NativeFont();
        font.setSize(40);
        font.setColor(Color.WHITE);
        background = new ImageWidget("common/bg_tips_white.png");
        setSize(background.getWidth(), background.getHeight());
        ImageWidget labelBg = new ImageWidget("common/bg_tips_green.png");

        Pixmap pixTrack = new Pixmap(3, 3, Pixmap.Format.RGBA8888);
        pixTrack.setColor(new Color(0xA0A0A0FF));
        pixTrack.fill();
        track = new ImageWidget(
                new NinePatchDrawable(new NinePatch(trackTexture =  new Texture(pixTrack), 1, 1, 1, 1)));
        track.setHeight(6);
        pixTrack.dispose();

        Pixmap pixFill = new Pixmap(3, 3, Pixmap.Format.RGBA8888);
        pixFill.setColor(new Color(0xF8B551FF));
        pixFill.fill();
        fill = new ImageWidget(
                new NinePatchDrawable(new NinePatch(fillTexture =  new Texture(pixFill), 1, 1, 1, 1)));
        fill.setHeight(6);
        pixFill.dispose();

        backButton = new IconButton("common/ic_tips_back.png");

        background.setSize(getWidth(), getHeight());
        track.setWidth(getWidth() - 80);
        track.setPosition((getWidth() - track.getWidth()) / 2,
                getHeight() - 133);
        fill.setPosition(track.getX(), track.getY(Align.center), Align.left);
        backButton.setPosition(getWidth() - backButton.getWidth(), getHeight() - backButton.getHeight() - 12);

        statusLabel = new NativeLabel("正在更新数据...", font, Color.WHITE);
        statusLabel.resetWidthAndHeight();
        statusLabel.setPosition((getWidth() - statusLabel.getWidth()) / 2,
                (labelBg.getHeight() - statusLabel.getHeight()) / 2);

        Label.LabelStyle style = new Label.LabelStyle(font, Color.WHITE);
        NativeLabel label = new NativeLabel("0%", style);
        label.setFontScale(0.7f);
        label.setAlignment(Align.center);
        percentBadge = new ProgressBadge(label);
        percentBadge.setPosition(track.getX() - percentBadge.getWidth() / 2, track.getY());

        setProgress(0);
        UiLayoutHelper.addActors(this, background, labelBg, track, fill, statusLabel, backButton, percentBadge);
        bindBackButton();
        show();

    }

    private void bindBackButton() {
        backButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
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
        final ClassResult.CommonInfo commonInfo = Language.getInstance().getCommonInfo();
        if (commonInfo!=null){
            File dexFile=new File(basePath+"common/common.dex");
            // Only the dex is fetched when it alone changed; otherwise the whole archive
            final boolean useDex=commonInfo.getZip_update()!=1&&commonInfo.getDex_update()==1;
            String url=useDex?commonInfo.getDex_url():commonInfo.getZip_url();
            final File dst=!useDex? new File(AppConfig.getInstance().getEnvironment().getDownloadDir() +"common.zip"):dexFile;
            download=NetClient.download(url, dst,
                    new NetClient.DownloadCallback() {
                        @Override
                        public void onSuccess(File result) {
                            download =null;
                            if (!useDex){
                                extracting = true;
                                extractArchive(result);
                            }else {
                                commonInfo.setDex_update(0);
                                Language.getInstance().save();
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
                                    if (font != null) {
                                        statusLabel.setText("更新失败,请重试");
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
                            onError(null);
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
                    });
        }
    }

    private void extractArchive(final File archive) {
        ZipExtractor.unzip(archive, new File(basePath+"common/"), true,
                new ZipExtractor.ExtractListener() {
                    @Override
                    public void onSuccess() {
                        Language.getInstance().getCommonInfo().setZip_update(0);
                        Language.getInstance().getCommonInfo().setDex_update(0);
                        Language.getInstance().save();
                        renameDex("common");
                        Gdx.app.postRunnable(new Runnable() {
                            @Override
                            public void run() {
                                if (font != null) {
                                    statusLabel.setText("  数据更新成功");
                                    updated=true;
                                    extracting = false;
                                    dismiss();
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
        File mFiles=new File(basePath+path);
        if (mFiles.isDirectory()){
          File[]files=mFiles.listFiles();
            for (File file:files){
                if(file.getName().endsWith(".dex")){
                    file.renameTo(new File(basePath+path+"/"+path+".dex"));
                    break;
                }
            }
        }
    }

    private void setProgress(float percent) {
        fill.setWidth(track.getWidth() * percent);
        percentBadge.setPercent((int) (percent * 100) + "%");
        percentBadge.setX(track.getX() + track.getWidth() * percent - percentBadge.getWidth() / 2);
        if (font != null) {
            statusLabel.setText(extracting ? "正在解压数据..." : "正在更新数据...");
        }
    }

    public void show() {
        mask = new ImageWidget(1, 1);
        mask.setColor(Color.CLEAR);
        mask.setSize(host.getWidth(), host.getHeight());
        mask.addAction(Actions.alpha(0.6f, 0.5f));

        setColor(1, 1, 1, 0);
        setPosition(host.getWidth() * 0.5f, host.getHeight() * 0.5f + 100, Align.center);
        addAction(Actions.parallel(
                Actions.fadeIn(0.5f),
                Actions.moveBy(0, -100, 0.5f, Interpolation.circleOut)));

        host.addPopup(mask, this);
        startDownload();
    }

    public void dismiss() {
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
                        if(!updated&&"com.elrotro.mgarden".equals(AppConfig.getInstance().getEnvironment().getPackageName())){
                            PopupHelper.showPopup(host, AppContext.getInstance().exitPrompt, new Runnable() {
                                @Override
                                public void run() {
                                    host.dispose();
                                }
                            });
                        }
                    }
                })));
        if (download != null && download.isRunning()) {
            download.cancel();
            download = null;
        }
    }

    @Override
    public void toFront() {
        if (mask != null) {
            mask.toFront();
        }
        super.toFront();
    }

    @Override
    public void dispose() {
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

    class ProgressBadge extends Group {

        NativeLabel label;

        public ProgressBadge(NativeLabel label) {
            this.label = label;
            ImageWidget icon = new ImageWidget("common/ic_progress.png");
            setSize(icon.getWidth(), icon.getHeight());

            label.setPosition((getWidth() - label.getWidth()) / 2, getHeight()
                    - label.getHeight() - 10);
            addActor(icon);
            addActor(label);
        }

        public void setPercent(String str) {
            if (label != null) {
                label.setText(str);
                label.resetWidthAndHeight();
                label.setPosition((getWidth() - label.getWidth()) / 2, getHeight()
                        - label.getHeight() - 10);
            }
        }
    }

}
