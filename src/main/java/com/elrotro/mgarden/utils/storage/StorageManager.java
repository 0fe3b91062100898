/*
 * A process-wide singleton holding references that the host sets and game code reads. Each field
 * is volatile, so a value written on one thread is visible on another. The platform bridge stays
 * null until setPlatformBridge runs. MenuManager.iconFile dereferences it, so the host must set it
 * before any menu fetch completes.
 */
package com.elrotro.mgarden.utils.storage;

import com.elrotro.mgarden.utils.bridge.PlatformBridge;
import com.elrotro.mgarden.utils.platform.SoftKeyboardListener;

/**
 * Holds what the game shares with its host: the platform bridge the host sets at start-up and the
 * listener that follows the soft keyboard.
 */
public class StorageManager {
    private static final StorageManager instance = new StorageManager();
    private volatile PlatformBridge platform;
    private volatile SoftKeyboardListener softKeyboardListener;
    private volatile boolean videoPlaying;

    public static StorageManager getInstance() {
        return instance;
    }

    /**
     * Static so the host can set the bridge without calling getInstance; it writes into the same
     * singleton.
     */
    public static void setPlatformBridge(PlatformBridge bridge) {
        instance.platform = bridge;
    }

    public PlatformBridge getPlatform() {
        return platform;
    }

    public void setSoftKeyboardListener(SoftKeyboardListener listener) {
        softKeyboardListener = listener;
    }

    public SoftKeyboardListener getSoftKeyboardListener() {
        return softKeyboardListener;
    }

    /** Set while an in-game video plays. */
    public void setVideoPlaying(boolean playing) {
        videoPlaying = playing;
    }

    /** Whether every package gets the garden home stage; no platform turns it on. */
    public boolean useGardenStage() {
        return false;
    }
}
