/*
 * Keeps named Sound assets from AssetLoader, each with its own volume, and plays, pauses or stops
 * them.
 */
package com.elrotro.mgarden.utils.widgets;

import com.badlogic.gdx.audio.Sound;

import java.util.HashMap;

public class SoundPlayer {
    private HashMap<String, Sound> sounds = new HashMap<String, Sound>();
    private HashMap<String, Float> volumes = new HashMap<String, Float>();

    public long play(String name) {
        // A name never passed to load makes both lookups return null, and the call throws
        // NullPointerException.
        return sounds.get(name).play(volumes.get(name));
    }

    public void pauseAll() {
        for(Sound s : sounds.values()){
            try {
                // Errors from one sound are swallowed so the rest still pause; stopAll has no such
                // guard.
                s.pause();
            } catch (Exception e) {
                // ignore
            }
        }
    }

    public void load(String name, String src) {
        load(name, src, 1.0f);
    }

    public void load(String name, String src, float volume) {
        sounds.put(name, AssetLoader.getInstance().get(src));
        volumes.put(name, volume);
    }

    public void stopAll() {
        for(Sound s : sounds.values()) s.stop();
    }
}
