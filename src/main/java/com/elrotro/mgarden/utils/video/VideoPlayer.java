/*
 * An abstract actor contract that the platform implements; game code loads a file and drives
 * playback through these calls. As a Disposable, the player must be disposed by whoever holds it
 * once it is no longer needed.
 */
package com.elrotro.mgarden.utils.video;

import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.utils.Disposable;

/**
 * An in-game video: an actor that plays a video file into its own bounds. The platform creates it
 * (PlatformBridge.createVideoPlayer).
 */
public abstract class VideoPlayer extends Actor implements Disposable {

    public abstract void load(FileHandle fileHandle);

    public abstract void play();

    public abstract void pause();

    public abstract void stopPlayback();

    public abstract void onResume();

    /**
     * Takes its position in milliseconds.
     */
    public abstract void seekTo(int ms);

    public abstract int getPosition();

    public abstract int getDuration();

    public abstract boolean isPlaying();

    public abstract void setPreparedCallback(Runnable preparedCallback);

    public abstract void setCompletionCallback(Runnable completionCallback);
}
