/*
 * Launch ad stage. buildUi runs from the constructor: it loads the ad image from its local file
 * path, stretches it over the stage, and places a countdown in the top right that starts from the
 * ad's show time. Tapping the image opens the ad URL through the platform, in the app or in the
 * browser depending on open_mode. When the countdown ends it calls whatever onFinish is set at
 * that moment, so setOnFinish may be called after construction.
 */
package com.elrotro.mgarden.popup;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.elrotro.mgarden.data.LaunchADResponse;
import com.elrotro.mgarden.utils.storage.StorageManager;
import com.elrotro.mgarden.utils.widgets.BaseStage;
import com.elrotro.mgarden.utils.widgets.CountdownWidget;
import com.elrotro.mgarden.utils.widgets.DisposableImage;

/**
 * The launch ad: the ad image over the whole stage with a countdown in the corner. When the
 * countdown ends the finish action runs; tapping the image opens the ad's page.
 */
public class GameStage extends BaseStage {
    private final LaunchADResponse.LaunchADInfo info;
    private final CountdownWidget countdown = new CountdownWidget();
    private Runnable onFinish;

    public GameStage(LaunchADResponse.LaunchADInfo info) {
        this.info = info;
        buildUi();
    }

    public void setOnFinish(Runnable onFinish) {
        this.onFinish = onFinish;
    }

    @Override
    public void buildUi() {
        // The texture is read from an absolute path, so the ad file must already be on the device
        // before this stage is built.
        DisposableImage image = new DisposableImage(new Texture(Gdx.files.absolute(info.getLocalPath())));
        image.setName("launchAd");
        image.setSize(getWidth(), getHeight());
        image.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                if (info.getAd_url() == null || info.getAd_url().length() == 0) return;
                // open_mode 0 opens the page through the platform's openUrl with Gdx.app; any
                // other value goes to openUrlInBrowser.
                if (info.getOpen_mode() == 0) {
                    StorageManager.getInstance().getPlatform().openUrl(Gdx.app, info.getAd_url());
                } else {
                    StorageManager.getInstance().getPlatform().openUrlInBrowser(info.getAd_url());
                }
            }
        });
        countdown.setName("countdown");
        countdown.setStartCount(info.getShow_time());
        countdown.setOnFinish(new Runnable() {
            @Override
            public void run() {
                if (onFinish != null) onFinish.run();
            }
        });
        // The countdown's top-right corner sits 20 units below the top, and 20 plus getLeftInset()
        // in from the right edge.
        countdown.setPosition(getWidth() - getLeftInset() - 20, getHeight() - 20, Align.topRight);
        addActors(image, countdown);
    }
}
