package com.elrotro.mgarden.screen;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.elrotro.mgarden.game.MainGame;
import com.elrotro.mgarden.utils.storage.StorageManager;
import com.elrotro.mgarden.utils.widgets.BaseStage;
import com.elrotro.mgarden.utils.video.VideoPlayer;
import com.elrotro.mgarden.utils.widgets.ScreenTransition;

/**
 * Full-screen PDF preview with a control bar that toggles on tap and appears by itself when the
 * document finishes.
 */
public class PreviewScreen extends BaseStage {

    protected VideoPlayer pdfView;
    private FileHandle sourceFile;
    protected VideoControlBar menu;
    boolean finished;


    /**
     * Creates the platform PDF view and sizes it. Only openFile calls this, and only while no view
     * exists, so the listeners are attached once per view.
     */
    private void buildView() {
        pdfView = StorageManager.getInstance().getPlatform().createVideoPlayer();
        pdfView.setCompletionCallback(new Runnable() {
            @Override
            public void run() {
                finished = true;
                menu.show();
            }
        });
        // shrink the view when the side insets take up more than a fifth of the width
        float ratio = (getWidth() - getLeftInset() * 2) / getWidth();
        // Example: width 1000 with left inset 150 gives ratio 0.7, so the view is 700 wide, 0.7 of
        // the height, and centered.
        if (ratio < .8f) {
            pdfView.setSize(getWidth() * ratio, getHeight() * ratio);
            pdfView.setPosition((getWidth() - pdfView.getWidth()) / 2, (getHeight() - pdfView.getHeight()) / 2);
        } else {
            pdfView.setSize(getWidth(), getHeight());
            pdfView.setPosition(0, 0);
        }

        pdfView.addListener(new ClickListener() {

            @Override
            public void clicked(InputEvent event, float x, float y) {
                // The bar has no parent while it is hidden, so each tap flips it between shown and
                // hidden.
                if (menu.getParent() == null) {
                    menu.show();
                } else {
                    menu.hide();
                }
            }
        });
    }


    @Override
    public void buildUi() {
    }

    @Override
    public void enableTouch() {
        super.enableTouch();
        pdfView.play();
        // The second refresh runs only once the view reports ready. The first refresh covers a
        // view that is already ready.
        pdfView.setPreparedCallback(new Runnable() {
            @Override
            public void run() {
                pdfView.play();
            }
        });
    }

    @Override
    public void stopAllMusic() {
        super.stopAllMusic();
        // The view is null after releaseView or dispose.
        if (pdfView != null) {
            pdfView.pause();
        }
    }

    @Override
    public void handleBack() {
        ScreenTransition.start(this, nextStage, new Runnable() {
            @Override
            public void run() {
                releaseView();
            }
        });
    }

    public void reset() {
        finished = false;
        pdfView.seekTo(0);
        pdfView.play();
    }

    public void releaseView() {
        if (pdfView != null) {
            pdfView.stopPlayback();

            pdfView.dispose();
            pdfView.remove();
            pdfView = null;
        }
    }

    /**
     * A new control bar replaces the old one on every call. The view is reused until releaseView
     * clears it. Back returns to whatever screen was current when this was called.
     */
    public void openFile(String filePath) {
        if (menu != null) {
            menu.remove();
            menu = null;
        }
        menu = new VideoControlBar(this);
        finished = false;
        nextStage = MainGame.getInstance().getScreen();
        if (pdfView == null) {
            buildView();
        }

        sourceFile = Gdx.files.absolute(filePath);
        pdfView.load(sourceFile);
        // Attached after open, so the bar works on the newly opened file.
        menu.setPlayer(pdfView);
        addActors(pdfView);
        ScreenTransition.start(nextStage, this, null);
    }

    @Override
    public void dispose() {
        super.dispose();
        if (pdfView != null) {
            pdfView.dispose();
            pdfView.remove();
            pdfView = null;
        }
    }
}
