/*
 * Builds a horizontal row of five speaking characters, one per course category, and switches it
 * between hidden and shown. Each character's tap callback leads to choose, which cancels the timed
 * introductions and reports the course. show fades the row in and schedules one voice every
 * SPEAK_GAP seconds as actions on the group. stopAll clears those pending actions and silences
 * every character, which is why show, hide and choose all begin with it.
 */
package com.elrotro.mgarden.popup;

import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.elrotro.mgarden.utils.classcache.ClassManager.CourseCategory;

/**
 * The video page's row of TVs, one SpeakingCharacter per video course. show() brings the row in
 * and lets the characters introduce their courses one after another; a tap on a TV stops the
 * others, lets that character speak and reports its course to the choice listener.
 */
public class TeachingPanel extends Group {
    /**
     * Parallel to SPEAKERS: index i of each array belongs to the same character, so the two must
     * keep the same length and order.
     */
    static final CourseCategory[] CATEGORIES = {CourseCategory.CH, CourseCategory.HI, CourseCategory.GE, CourseCategory.LI, CourseCategory.SE};
    static final String[] SPEAKERS = {"main/anims/classes/house1c.json", "main/anims/classes/sgj052.json",
            "main/anims/classes/house2cc.json", "main/anims/classes/house3c052.json", "main/anims/classes/kxts052.json"};
    static final float SPACE = 20;
    /** Seconds between two characters' introductions. */
    static final float SPEAK_GAP = 3f;

    public interface ChoiceListener {
        void onChoice(CourseCategory category);
    }

    private final SpeakingCharacter[] characters = new SpeakingCharacter[CATEGORIES.length];
    private ChoiceListener choiceListener;

    public TeachingPanel() {
        float x = 0;
        float height = 0;
        for (int i = 0; i < CATEGORIES.length; i++) {
            final CourseCategory category = CATEGORIES[i];
            // These are final copies of the loop values so the anonymous Runnable can capture
            // them; each callback then reports its own category.
            final int index = i;
            characters[i] = new SpeakingCharacter(SPEAKERS[i], new Runnable() {
                @Override
                public void run() {
                    choose(index, category);
                }
            }, "idle", "speak", category.name().toLowerCase());
            characters[i].setName(category.name());
            characters[i].setUserObject(category);
            characters[i].setPosition(x, 0);
            // Each character starts SPACE pixels after the previous one ends. For example, three
            // characters 100 wide sit at x = 0, 120 and 240.
            x += characters[i].getWidth() + SPACE;
            height = Math.max(height, characters[i].getHeight());
            addActor(characters[i]);
        }
        // The width drops the gap added after the last character. With five characters 100 wide, x
        // ends at 600 and the row is 580 wide. The height is that of the tallest character.
        setSize(x - SPACE, height);
        // The row starts hidden and ignores touches until show is called.
        setVisible(false);
        setTouchable(Touchable.disabled);
    }

    /** The row keeps within its page: it is scaled down when wider than the page less its left margin on each side. */
    @Override
    protected void setStage(Stage stage) {
        super.setStage(stage);
        if (stage != null && getParent() != null) {
            // The room is the parent's width less the row's left offset, counted once on each
            // side. For example, a parent 1000 wide with x = 40 leaves 920. A row 1150 wide is
            // then scaled by 0.8, and a narrower row keeps scale 1. This only runs when the row
            // joins a stage while it already has a parent.
            float room = getParent().getWidth() - 2 * getX();
            setScale(getWidth() > room ? room / getWidth() : 1);
        }
    }

    public void setChoiceListener(ChoiceListener listener) {
        this.choiceListener = listener;
    }

    public void show() {
        stopAll();
        setVisible(true);
        setTouchable(Touchable.enabled);
        // The alpha is set to 0 first so fadeIn always starts from fully transparent, even when
        // show is called while the row is already showing.
        getColor().a = 0;
        addAction(Actions.fadeIn(0.3f));
        for (int i = 0; i < characters.length; i++) {
            final SpeakingCharacter character = characters[i];
            // Character i speaks after i * 3 seconds, so the five voices start at 0, 3, 6, 9 and
            // 12 seconds. They run as actions on the group, so clearActions in stopAll cancels
            // those not yet started.
            addAction(Actions.delay(i * SPEAK_GAP, Actions.run(new Runnable() {
                @Override
                public void run() {
                    character.playVoice();
                }
            })));
        }
    }

    public void hide() {
        stopAll();
        setVisible(false);
        setTouchable(Touchable.disabled);
    }

    private void stopAll() {
        // This removes the pending fade and voice actions as well, so a fade-in cut short by a tap
        // would leave the row part-transparent.
        clearActions();
        for (SpeakingCharacter character : characters) {
            character.stopVoice();
        }
    }

    void choose(int index, CourseCategory category) {
        stopAll();
        // The fade was cancelled by stopAll, so the alpha is forced to fully opaque here.
        getColor().a = 1;
        characters[index].playVoice();
        if (choiceListener != null) {
            choiceListener.onChoice(category);
        }
    }
}
