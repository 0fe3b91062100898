/*
 * Loads the game's textures, atlases, Spine skeletons, fonts, music and sounds through one shared
 * libGDX AssetManager. Callers queue single paths with loadFile, or a whole group class with
 * loadGroup. paths() walks a group and its nested classes by reflection, and typeOf maps each path
 * to an asset type, skipping files whose type it does not know. A .json path becomes SkeletonData,
 * whose loader makes the .atlas of the same base name a dependency, so the manager loads the atlas
 * first. dispose clears the singleton, so the next getInstance builds a fresh manager.
 */
package com.elrotro.mgarden.utils.widgets;

import com.badlogic.gdx.assets.AssetDescriptor;
import com.badlogic.gdx.assets.AssetLoaderParameters;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.assets.loaders.FileHandleResolver;
import com.badlogic.gdx.assets.loaders.SynchronousAssetLoader;
import com.badlogic.gdx.assets.loaders.resolvers.InternalFileHandleResolver;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.GdxRuntimeException;
import com.esotericsoftware.spine.SkeletonData;
import com.esotericsoftware.spine.SkeletonJson;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * The game's one asset manager. Besides the libGDX AssetManager API it loads whole groups of the
 * asset-path index (R.java nested classes, whose String constants are paths) and picks each
 * asset's type from its extension; a Spine .json loads as SkeletonData over the .atlas beside it.
 */
public class AssetLoader extends AssetManager {
    /**
     * The shared manager; null until the first getInstance call, and null again after dispose.
     */
    private static AssetLoader instance;

    public static synchronized AssetLoader getInstance() {
        if (instance == null) instance = new AssetLoader();
        return instance;
    }

    /**
     * Returns the same instance as getInstance; getAssets and getAssetManager below are further
     * aliases.
     */
    public static AssetLoader getManager() {
        return getInstance();
    }

    public static AssetLoader getAssets() {
        return getInstance();
    }

    public static AssetLoader getAssetManager() {
        return getInstance();
    }

    private AssetLoader() {
        super(new InternalFileHandleResolver());
        // Registered in the constructor so that every .json queued later finds a loader for
        // SkeletonData; the loader uses the manager's own internal-file resolver.
        setLoader(SkeletonData.class, new SkeletonDataLoader(getFileHandleResolver()));
    }

    /** Queues every path in the group and its nested groups. */
    public void loadGroup(Class<?> group) {
        // A fresh Array collects the paths on each call, and each path goes through loadFile, so
        // only paths with a known type are queued.
        for (String path : paths(group, new Array<String>())) loadFile(path);
    }

    public void unloadGroup(Class<?> group) {
        // Every path in the group is handed to unload, including ones typeOf never queued; unload
        // passes over those.
        for (String path : paths(group, new Array<String>())) unload(path);
    }

    /** Queues one file with the type its extension names; other files (videos, plists) are read directly. */
    public synchronized void loadFile(String path) {
        Class<?> type = typeOf(path);
        // A null type (an unknown extension) queues nothing and raises no error; the caller reads
        // such a file itself through resolve.
        if (type != null) load(path, type);
    }

    /** Unloads a loaded or queued file; a path that is neither is ignored. */
    @Override
    public synchronized void unload(String path) {
        try {
            // libGDX throws a GdxRuntimeException for a path it does not know, and catching it
            // lets a group unload walk past paths that were never loaded.
            super.unload(path);
        } catch (GdxRuntimeException ignored) {
        }
    }

    public FileHandle resolve(String path) {
        return getFileHandleResolver().resolve(path);
    }

    @Override
    public synchronized void dispose() {
        super.dispose();
        // Locks the same monitor as the synchronized static getInstance, so clearing the field
        // cannot interleave with building a new instance; the field is cleared only if it still
        // holds this manager.
        synchronized (AssetLoader.class) {
            if (instance == this) instance = null;
        }
    }

    static Class<?> typeOf(String path) {
        // Matching ignores case, so "A.PNG" is a Texture. The checks run in order and the first
        // match wins: "music/bgm/theme.mp3" is Music rather than Sound because the folder check
        // comes before the audio extensions, while "music/bgm/x.json" is still SkeletonData.
        String p = path.toLowerCase();
        if (p.endsWith(".png") || p.endsWith(".jpg") || p.endsWith(".jpeg")) return Texture.class;
        if (p.endsWith(".atlas")) return TextureAtlas.class;
        if (p.endsWith(".json")) return SkeletonData.class;
        if (p.endsWith(".fnt")) return BitmapFont.class;
        if (p.startsWith("music/bgm/")) return Music.class;
        if (p.endsWith(".mp3") || p.endsWith(".wav") || p.endsWith(".ogg")) return Sound.class;
        return null;
    }

    private static Array<String> paths(Class<?> group, Array<String> out) {
        for (Field field : group.getDeclaredFields()) {
            // Only static String fields count, final or not; instance fields and fields of other
            // types in the group class are skipped.
            if (Modifier.isStatic(field.getModifiers()) && field.getType() == String.class) {
                try {
                    // setAccessible lets private constants be read as well; get(null) works
                    // because the field is static.
                    field.setAccessible(true);
                    out.add((String) field.get(null));
                } catch (IllegalAccessException ignored) {
                }
            }
        }
        // A group's own paths come before those of its nested groups, and a path declared twice is
        // collected twice.
        for (Class<?> nested : group.getDeclaredClasses()) paths(nested, out);
        return out;
    }

    /** Loads a Spine skeleton .json with the atlas of the same name beside it. */
    static class SkeletonDataLoader extends SynchronousAssetLoader<SkeletonData, SkeletonDataLoader.Parameters> {
        static class Parameters extends AssetLoaderParameters<SkeletonData> {
        }

        SkeletonDataLoader(FileHandleResolver resolver) {
            super(resolver);
        }

        /**
         * Replaces the last five characters with .atlas, so "anims/hu.json" gives
         * "anims/hu.atlas". This assumes the name ends in .json, which typeOf guarantees for
         * SkeletonData.
         */
        static String atlasOf(String fileName) {
            return fileName.substring(0, fileName.length() - ".json".length()) + ".atlas";
        }

        @Override
        public SkeletonData load(AssetManager manager, String fileName, FileHandle file, Parameters parameter) {
            // The atlas is already loaded at this point because getDependencies declared it, and
            // the manager finishes dependencies before it calls load.
            TextureAtlas atlas = manager.get(atlasOf(fileName), TextureAtlas.class);
            return new SkeletonJson(atlas).readSkeletonData(file);
        }

        @Override
        @SuppressWarnings({"rawtypes", "unchecked"})
        public Array<AssetDescriptor> getDependencies(String fileName, FileHandle file, Parameters parameter) {
            Array<AssetDescriptor> deps = new Array<AssetDescriptor>();
            // Declaring the atlas here makes the manager load it before the skeleton that reads
            // it.
            deps.add(new AssetDescriptor(atlasOf(fileName), TextureAtlas.class));
            return deps;
        }
    }
}
