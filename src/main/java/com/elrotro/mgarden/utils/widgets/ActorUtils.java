/*
 * Static scene2d helpers. showLoadingOn places one shared overlay group, which holds a
 * forever-spinning image, over an actor's bounds. createCharFilter drops characters from four
 * Unicode blocks, and addActorsTo adds actors in argument order. The overlay is built lazily and
 * reused by every call until resetLoading drops it.
 */
package com.elrotro.mgarden.utils.widgets;

import static com.badlogic.gdx.scenes.scene2d.actions.Actions.forever;
import static com.badlogic.gdx.scenes.scene2d.actions.Actions.rotateBy;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.utils.Align;

public class ActorUtils
{
    /**
     * Null until the first showLoadingOn, and null again after resetLoading.
     */
    private static Group loadingGroup;

    public static final Actor showLoadingOn(Actor actor)
    {
        if(actor == null)
            return null;
        if (loadingGroup == null)
        {
            loadingGroup = new Group();
            DisposableImage spinner = new DisposableImage("common/ic_loading.png");
            spinner.setOrigin(Align.center);
            spinner.addAction(forever(rotateBy(-90.0f, 1.0f)));
            loadingGroup.addActor(spinner);
        }
        // The group is sized to the actor and then centred on it; e.g. a 200x100 actor gives a
        // 200x100 group with the spinner at (100, 50).
        loadingGroup.setSize(actor.getWidth(), actor.getHeight());
        loadingGroup.setPosition(actor.getX(Align.center), actor.getY(Align.center), Align.center);
        loadingGroup.getChildren().get(0).setPosition(loadingGroup.getWidth() * 0.5f, loadingGroup.getHeight() * 0.5f, Align.center);
        // The returned group isn't added anywhere here; the actor's parent is kept as its user
        // object for the caller.
        loadingGroup.setUserObject(actor.getParent());
        return loadingGroup;
    }

    public static final TextField.TextFieldFilter createCharFilter()
    {
        return new TextField.TextFieldFilter()
        {
            @Override
            public boolean acceptChar(TextField textField, char c)
            {
                Character.UnicodeBlock id = Character.UnicodeBlock.of(c);
                return id != Character.UnicodeBlock.HIGH_SURROGATES && id != Character.UnicodeBlock.LOW_SURROGATES && id != Character.UnicodeBlock.MISCELLANEOUS_SYMBOLS && id != Character.UnicodeBlock.VARIATION_SELECTORS;
            }
        };
    }

    public static final void addActorsTo(Group holder, Actor... actors)
    {
        for (Actor actor : actors)
        {
            holder.addActor(actor);
        }
    }

    public static final void resetLoading()
    {
        loadingGroup = null;
    }
}
