/*
 * The base class for video actors on top of VideoPlayer. It holds their prepared and paused flags
 * and the two callbacks. It also holds a LifecycleListener that sends app pause to the actor's
 * pause and app resume to onResume. Subclasses register that listener, and dispose takes it off
 * and removes the actor from its parent.
 */
package com.elrotro.mgarden.utils.base;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.LifecycleListener;
import com.elrotro.mgarden.utils.video.VideoPlayer;

/**
 * State shared by video actors: whether the video is prepared or paused, the callbacks, and a
 * lifecycle listener that pauses the video with the app and lets it rebind its texture on resume.
 */
public abstract class BaseActor extends VideoPlayer {
    protected boolean prepared;
    protected boolean paused;
    protected Runnable preparedCallback;
    protected Runnable completionCallback;
    /**
     * BaseActor.this is needed in pause, because a plain pause() would call the listener's own
     * method.
     */
    protected LifecycleListener lifecycleListener = new LifecycleListener() {
        @Override
        public void pause() {
            BaseActor.this.pause();
        }

        @Override
        public void resume() {
            onResume();
        }

        @Override
        public void dispose() {
        }
    };

    @Override
    public void dispose() {
        // Gdx.app may be null, for example when the actor is disposed after the application has
        // gone. The check skips removal then.
        if (Gdx.app != null) Gdx.app.removeLifecycleListener(lifecycleListener);
        // Actor.remove detaches the actor from its parent group.
        remove();
    }
}
