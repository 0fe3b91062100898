/*
 * Reads the float settings from the plist once, in the constructor, into a map that every pooled
 * particle queries through get. Each new particle gets a reference to the pool itself. A missing
 * plist leaves the map empty, so particles run on the fallback values their own code supplies. All
 * particles share the one texture, and nothing here disposes it.
 */
package com.elrotro.mgarden.utils.particles;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.utils.ObjectMap;
import com.badlogic.gdx.utils.Pool;
import com.badlogic.gdx.utils.XmlReader;

/**
 * Pool of star particles. The particle settings come from a Particle Designer plist (lifespan,
 * speed, angle, gravity, size, rotation and alpha, each with its variance); a particle goes back
 * to the pool by itself when its life ends.
 */
public class StarParticlePool extends Pool<StarParticle> {
    final Texture texture;
    final ObjectMap<String, Float> settings = new ObjectMap<String, Float>();

    public StarParticlePool(int initialCapacity, int max, String plistPath, Texture texture) {
        // The libGDX Pool keeps at most max freed particles for reuse.
        super(initialCapacity, max);
        this.texture = texture;
        FileHandle file = Gdx.files.internal(plistPath);
        if (file.exists()) {
            XmlReader.Element dict = new XmlReader().parse(file).getChildByName("dict");
            // A plist dict is a flat list of <key> elements, each followed by its value.
            for (int i = 0; dict != null && i + 1 < dict.getChildCount(); i++) {
                // Only key elements start a pair; the loop bound keeps i + 1 inside the dict, so a
                // value element always follows the key.
                XmlReader.Element key = dict.getChild(i);
                if (!"key".equals(key.getName())) continue;
                XmlReader.Element value = dict.getChild(i + 1);
                // Only real and integer values are kept; strings, booleans and nested elements are
                // skipped.
                if ("real".equals(value.getName()) || "integer".equals(value.getName())) {
                    try {
                        // A value that is not a number is printed and skipped, so one bad entry
                        // leaves the rest loaded.
                        settings.put(key.getText(), Float.parseFloat(value.getText()));
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /** The plist value of key, or fallback when the plist has none. */
    float get(String key, float fallback) {
        Float value = settings.get(key);
        return value == null ? fallback : value;
    }

    @Override
    protected StarParticle newObject() {
        return new StarParticle(this);
    }
}
