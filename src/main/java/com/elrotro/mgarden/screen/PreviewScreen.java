/*
 * openFile is the entry point. It swaps in a new control bar, records the current screen as
 * nextStage, creates the player if none exists, loads the file by absolute path and switches from
 * that screen to this one. enableTouch starts playback, and a prepared callback plays again.
 * Completion marks the video finished and shows the bar. Back returns to nextStage and then
 * releases the player, so the next openFile builds a new one.
 */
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
 * Full-screen video player with a control bar that toggles on tap and appears by itself when the
 * document finishes.
 */
public class PreviewScreen extends BaseStage {

    protected VideoPlayer videoPlayer;
    private FileHandle sourceFile;
    protected VideoControlBar menu;
    /**
     * Set by the completion callback and cleared by reset and openFile.
     */
    boolean finished;


    /**
     * Creates the platform video player and sizes it. Only openFile calls this, and only while no view
     * exists, so the listeners are attached once per view.
     */
    private void buildView() {
        videoPlayer = StorageManager.getInstance().getPlatform().createVideoPlayer();
        videoPlayer.setCompletionCallback(new Runnable() {
            @Override
            public void run() {
                finished = true;
                menu.show();
            }
        });
        // shrink the view when the side insets take up more than a fifth of the width
        float ratio = (getWidth() - getLeftInset() * 2) / getWidth();
        if (ratio < .8f) {
            videoPlayer.setSize(getWidth() * ratio, getHeight() * ratio);
            videoPlayer.setPosition((getWidth() - videoPlayer.getWidth()) / 2, (getHeight() - videoPlayer.getHeight()) / 2);
        } else {
            videoPlayer.setSize(getWidth(), getHeight());
            videoPlayer.setPosition(0, 0);
        }

        videoPlayer.addListener(new ClickListener() {

            @Override
            public void clicked(InputEvent event, float x, float y) {
                // The bar has no parent while hidden, so a tap toggles it.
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
        // Plays at once and again from the prepared callback, so playback starts whether or not
        // the player was ready when touch was enabled.
        videoPlayer.play();
        videoPlayer.setPreparedCallback(new Runnable() {
            @Override
            public void run() {
                videoPlayer.play();
            }
        });
    }

    @Override
    public void stopAllMusic() {
        super.stopAllMusic();
        // The player is null after releaseView or dispose.
        if (videoPlayer != null) {
            videoPlayer.pause();
        }
    }

    @Override
    public void handleBack() {
        // nextStage is the screen that openFile recorded.
        ScreenTransition.start(this, nextStage, new Runnable() {
            @Override
            public void run() {
                releaseView();
            }
        });
    }

    public void reset() {
        finished = false;
        videoPlayer.seekTo(0);
        videoPlayer.play();
    }

    public void releaseView() {
        if (videoPlayer != null) {
            // Playback is stopped before the player is disposed. Clearing the field makes the next
            // openFile create a new view.
            videoPlayer.stopPlayback();

            videoPlayer.dispose();
            videoPlayer.remove();
            videoPlayer = null;
        }
    }

    public void openFile(String filePath) {
        // Any previous control bar is taken off the stage before a new one replaces it.
        if (menu != null) {
            menu.remove();
            menu = null;
        }
        menu = new VideoControlBar(this);
        finished = false;
        // Records the screen being left so that back returns to it.
        nextStage = MainGame.getInstance().getScreen();
        if (videoPlayer == null) {
            buildView();
        }

        sourceFile = Gdx.files.absolute(filePath);
        videoPlayer.load(sourceFile);
        menu.setPlayer(videoPlayer);
        addActors(videoPlayer);
        // No completion runnable is given for the switch to this screen.
        ScreenTransition.start(nextStage, this, null);
    }

    @Override
    public void dispose() {
        super.dispose();
        // Unlike releaseView, this teardown does not call stopPlayback first.
        if (videoPlayer != null) {
            videoPlayer.dispose();
            videoPlayer.remove();
            videoPlayer = null;
        }
    }
}
