// Stand-in for cn.ayogame.utils.Resource, the lesson games' asset holder inside each lesson's dex
// (outside code that cannot be had). utils/GameActivity reaches getResource() by reflection and sets
// its error listener; the stand-in lesson (com.elrotro.market.AndroidLauncher) loads through it.
package cn.ayogame.utils;

import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.assets.loaders.resolvers.AbsoluteFileHandleResolver;

public final class Resource {
    private static AssetManager resource;

    private Resource() {
    }

    /** The lesson's one AssetManager (absolute file paths), made on first use. */
    public static synchronized AssetManager getResource() {
        if (resource == null) resource = new AssetManager(new AbsoluteFileHandleResolver());
        return resource;
    }
}
