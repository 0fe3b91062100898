/*
 * Builds the map of English lessons. The constructor queues the R.classes.enlish asset group.
 * buildUi then takes the atlas and seven background images by path and places one ClassItem per
 * entry of buttonPositions on contentGroup. It also marks the current lesson with a reminder
 * animation and adds a back button that unloads the group and disposes the stage. lessonItems
 * holds the items in lesson order, so its index matches the lesson index the reminder looks up.
 */
package com.elrotro.mgarden.video;

import com.badlogic.gdx.math.Vector2;
import com.elrotro.mgarden.R.R;
import com.elrotro.mgarden.utils.classcache.ClassManager;
import com.elrotro.mgarden.utils.classcache.ClassOrderManager;
import com.elrotro.mgarden.utils.widgets.AnimationActor;

/**
 * Lesson map for the EN category: 36 lesson buttons on a seven-part scrolling background.
 */
public class EnglishLesson extends BaseClassStage {

    /**
     * Button coordinates are stage pixels with y measured down from the top. Their order sets the
     * lesson numbers, and their count sets how many lessons exist.
     */
    private Vector2[] buttonPositions = new Vector2[]{
            new Vector2(328f, 583f), new Vector2(584f, 540f), new Vector2(840f, 523f), new Vector2(1096f, 542f), new Vector2(1352f, 587f), new Vector2(1608f, 628f),
            new Vector2(1864f, 643f), new Vector2(2120f, 621f), new Vector2(2376f, 576f), new Vector2(2632f, 535f), new Vector2(2888f, 524f), new Vector2(3144f, 548f),
            new Vector2(3400f, 593f), new Vector2(3656f, 633f), new Vector2(3912f, 642f), new Vector2(4168f, 615f), new Vector2(4424f, 569f), new Vector2(4680f, 531f),
            new Vector2(4936f, 525f), new Vector2(5192f, 554f), new Vector2(5448f, 600f), new Vector2(5704f, 636f), new Vector2(5960f, 640f), new Vector2(6216f, 609f),
            new Vector2(6472f, 562f), new Vector2(6728f, 528f), new Vector2(6984f, 527f), new Vector2(7240f, 560f), new Vector2(7496f, 607f), new Vector2(7752f, 639f),
            new Vector2(8008f, 637f), new Vector2(8264f, 603f), new Vector2(8520f, 556f), new Vector2(8776f, 526f), new Vector2(9032f, 530f), new Vector2(9288f, 567f)};

    /**
     * The assets loaded here must be ready before buildUi reads the atlas by path. The back
     * handler unloads them.
     */
    public EnglishLesson() {
        super(ClassManager.CourseCategory.EN);
        // loadGroup only queues the files; the AssetManager loads them as it is updated.
        assets.loadGroup(R.classes.enlish.class);
    }

    @Override
    public void buildUi() {
        super.buildUi();

        // The atlas is kept in the inherited field and is passed to the back button below.
        atlas = assets.get("classes/enlish/english.atlas");
        setBackground("classes/enlish/rgb888_bg1_1.png", "classes/enlish/rgb888_bg1_2.png",
                "classes/enlish/rgb888_bg1_3.png", "classes/enlish/rgb888_bg1_4.png",
                "classes/enlish/rgb888_bg1_5.png", "classes/enlish/rgb888_bg1_6.png",
                "classes/enlish/rgb888_bg1_7.png");

        // The loop runs once per entry, 36 times; x steps by 256 per button, from 328 to 9288,
        // across the wide background.
        for (int i = 0; i < buttonPositions.length; i++) {
            // Each button gets its own animation actor, built from the group's anniu.json
            // skeleton.
            AnimationActor anniu = new AnimationActor("classes/enlish/anims/anniu.json");
            // Lessons are numbered from 1, so index i is lesson i+1.
            ClassItem item = new ClassItem(anniu, i + 1, "EN", "classes/enlish/english.atlas", -40.0f, 0f, 1.0f);
            // Flips y from top-down to the stage's bottom-up axis: on a stage 720 high, the first
            // button at y 583 sits at 137.
            item.setPosition(buttonPositions[i].x, getHeight() - buttonPositions[i].y);
            item.setName(getLessonName(i + 1));
            item.onSourceUpdated(subject);
            // lessonItems is filled in loop order, so item k belongs to lesson k+1.
            lessonItems.add(item);
            contentGroup.addActor(item);
        }

        // The reminder marks the item at the subject's current lesson index.
        showRemind("classes/enlish/anims/hu.json", lessonItems.get(ClassOrderManager.getInstance().getLessonIndex(subject)));

        addBack(atlas, new Runnable() {
            @Override
            public void run() {
                // The group is unloaded before the stage is disposed, so its assets are released
                // once the user leaves the map.
                assets.unloadGroup(R.classes.enlish.class);
                dispose();
            }
        });
        showMenu();
    }
}
