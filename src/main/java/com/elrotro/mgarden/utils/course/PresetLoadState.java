/*
 * One thread sets this flag and others poll it; volatile makes the write visible across threads.
 */
package com.elrotro.mgarden.utils.course;

/** Set once MGardenApplication.copyPresetAssets has finished (whether or not it succeeded). */
public class PresetLoadState {
    public static volatile boolean loaded;
}
