/*
 * Reaches the loaded sound effects through the shared AssetLoader.
 */
package com.elrotro.mgarden.utils.widgets;

import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.utils.Array;

/**
 * The game's loaded sound effects, which live in the AssetLoader.
 */
public class SoundCache {

    /** Stops every loaded sound effect, e.g. before the game releases its assets. */
    public static void release() {
        Array<Sound> sounds = AssetLoader.getInstance().getAll(Sound.class, new Array<Sound>());
        // Only stops playback; the sounds stay loaded.
        for (Sound sound : sounds) sound.stop();
    }
}
