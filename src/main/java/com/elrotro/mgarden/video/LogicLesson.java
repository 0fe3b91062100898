/*
 * Builds the map of logic lessons. The constructor queues the R.classes.logic asset group, plus
 * the reminder animation that is stored in the English folder. buildUi takes the atlas and seven
 * background images by path and places one ClassItem per entry of buttonPositions on contentGroup.
 * It also marks the current lesson with the reminder and adds a back button that unloads the logic
 * group and disposes the stage. lessonItems holds the items in lesson order, so its index matches
 * the lesson index the reminder looks up.
 */
package com.elrotro.mgarden.video;

import com.badlogic.gdx.math.Vector2;
import com.elrotro.mgarden.R.R;
import com.elrotro.mgarden.utils.classcache.ClassManager;
import com.elrotro.mgarden.utils.classcache.ClassOrderManager;
import com.elrotro.mgarden.utils.widgets.AnimationActor;

/**
 * Lesson map for the LO category: 36 lesson buttons on a seven-part scrolling background.
 */
public class LogicLesson extends BaseClassStage {

    /**
     * Button coordinates are stage pixels with y measured down from the top. Their order sets the
     * lesson numbers, and their count sets how many lessons exist.
     */
    private Vector2[] buttonPositions = new Vector2[]{
            new Vector2(347f, 325f), new Vector2(603f, 282f), new Vector2(859f, 265f), new Vector2(1115f, 284f), new Vector2(1371f, 329f), new Vector2(1627f, 370f),
            new Vector2(1883f, 385f), new Vector2(2139f, 363f), new Vector2(2395f, 318f), new Vector2(2651f, 277f), new Vector2(2907f, 266f), new Vector2(3163f, 290f),
            new Vector2(3419f, 335f), new Vector2(3675f, 375f), new Vector2(3931f, 384f), new Vector2(4187f, 357f), new Vector2(4443f, 311f), new Vector2(4699f, 273f),
            new Vector2(4955f, 267f), new Vector2(5211f, 296f), new Vector2(5467f, 342f), new Vector2(5723f, 378f), new Vector2(5979f, 382f), new Vector2(6235f, 351f),
            new Vector2(6491f, 304f), new Vector2(6747f, 270f), new Vector2(7003f, 269f), new Vector2(7259f, 302f), new Vector2(7515f, 349f), new Vector2(7771f, 381f),
            new Vector2(8027f, 379f), new Vector2(8283f, 345f), new Vector2(8539f, 298f), new Vector2(8795f, 268f), new Vector2(9051f, 272f), new Vector2(9307f, 309f)};

    /**
     * The assets loaded here must be ready before buildUi reads the atlas by path. The back
     * handler unloads them.
     */
    public LogicLesson() {
        super(ClassManager.CourseCategory.LO);
        assets.loadGroup(R.classes.logic.class);
        // The reminder animation belongs to the English folder, so it is queued on its own; as a
        // .json it loads as SkeletonData, with the .atlas beside it as a dependency.
        assets.loadFile("classes/enlish/anims/hu.json");
    }

    @Override
    public void buildUi() {
        super.buildUi();

        // The atlas is kept in the inherited field and is passed to the back button below.
        atlas = assets.get("classes/logic/imgs/logic.atlas");
        setBackground("classes/logic/imgs/rgb888_bg1_1.png", "classes/logic/imgs/rgb888_bg1_2.png",
                "classes/logic/imgs/rgb888_bg1_3.png", "classes/logic/imgs/rgb888_bg1_4.png",
                "classes/logic/imgs/rgb888_bg1_5.png", "classes/logic/imgs/rgb888_bg1_6.png",
                "classes/logic/imgs/rgb888_bg1_7.png");

        // The loop runs once per entry, 36 times; x steps by 256 per button, from 347 to 9307,
        // across the wide background.
        for (int i = 0; i < buttonPositions.length; i++) {
            // Each button gets its own animation actor, built from the logic group's anniu.json
            // skeleton.
            AnimationActor anniu = new AnimationActor("classes/logic/anims/anniu.json");
            // Lessons are numbered from 1, so index i is lesson i+1.
            ClassItem item = new ClassItem(anniu, i + 1, "LO", "classes/logic/imgs/logic.atlas", -40.0f, 0f, 1.0f);
            // Flips y from top-down to the stage's bottom-up axis: on a stage 720 high, the first
            // button at y 325 sits at 395.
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
                // Unloads the logic group before the stage is disposed, so its assets are released
                // once the user leaves the map.
                assets.unloadGroup(R.classes.logic.class);
                dispose();
            }
        });
        showMenu();
    }
}
