/*
 * An AnimationActor built from the given skeleton JSON path, adding nothing of its own.
 */
package com.elrotro.mgarden.ui;

import com.elrotro.mgarden.utils.widgets.AnimationActor;

public class SongSceneActor extends AnimationActor {

    public SongSceneActor(String skeletonJson) {
        super(skeletonJson);
    }
}
