/*
 * Builds the sinology course map in the same way as the math stage: a seven-slice background, one
 * numbered lesson item for each entry of buttonPositions placed at unscaled coordinates, a
 * reminder animation on the current lesson, and a back control. The back control unloads the
 * sinology asset group and disposes the stage. The constructor queues the asset group and the
 * reminder animation file. buildUi then fetches the sinology atlas from the loaded assets before
 * it makes any actor.
 */
package com.elrotro.mgarden.video;

import com.badlogic.gdx.math.Vector2;
import com.elrotro.mgarden.R.R;
import com.elrotro.mgarden.utils.classcache.ClassManager;
import com.elrotro.mgarden.utils.classcache.ClassOrderManager;
import com.elrotro.mgarden.utils.widgets.AnimationActor;

public class SinologyLesson extends BaseClassStage {

    /**
     * Each of the 36 entries gives one lesson item's place, with y counted down from the top of
     * the stage. Unlike the math map, these coordinates are used as they are, with no scale
     * factor.
     */
    private Vector2[] buttonPositions = new Vector2[]{
            new Vector2(318f, 492f), new Vector2(542f, 463f), new Vector2(757f, 382f),
            new Vector2(1047f, 406f), new Vector2(1318f, 466f), new Vector2(1593f, 450f), new Vector2(1835f, 435f),
            new Vector2(2075f, 471f), new Vector2(2373f, 551f), new Vector2(2574f, 582f), new Vector2(2785f, 579f),
            new Vector2(3129f, 447f), new Vector2(3420f, 460f), new Vector2(3695f, 575f), new Vector2(3978f, 569f),
            new Vector2(4163f, 532f), new Vector2(4401f, 474f), new Vector2(4608f, 431f), new Vector2(4776f, 426f),
            new Vector2(4966f, 452f), new Vector2(5173f, 454f), new Vector2(5448f, 416f), new Vector2(5729f, 376f),
            new Vector2(5941f, 457f), new Vector2(6164f, 482f), new Vector2(6563f, 539f), new Vector2(6812f, 481f),
            new Vector2(7084f, 474f), new Vector2(7348f, 354f), new Vector2(7679f, 417f), new Vector2(7972f, 452f),
            new Vector2(8224f, 436f), new Vector2(8457f, 430f), new Vector2(8713f, 462f), new Vector2(8953f, 536f),
            new Vector2(9215f, 576f)};

    private Vector2[] cloudPositions = new Vector2[]{
            new Vector2(1717.0f, 62.0f), new Vector2(1549.0f, 99.0f), new Vector2(1080.0f, 295.0f),
            new Vector2(1158.0f, 343.0f), new Vector2(2783, 468), new Vector2(2209, 722),
            new Vector2(2146, 741),};
    private Vector2[] flowerPositions = new Vector2[]{
            new Vector2(1015, 317), new Vector2(979, 410), new Vector2(1393, 373), new Vector2(1497, 366),
            new Vector2(1691, 359), new Vector2(1780, 443), new Vector2(2037, 365), new Vector2(2044, 469),
            new Vector2(2278, 431), new Vector2(2264, 528), new Vector2(2521, 477), new Vector2(2614, 482),
            new Vector2(2894, 489), new Vector2(2925, 584),};
    private Vector2[] grassPositions = new Vector2[]{
            new Vector2(399, 631), new Vector2(439, 644), new Vector2(435, 668), new Vector2(464, 621),
            new Vector2(502, 639), new Vector2(539, 663), new Vector2(536, 618), new Vector2(568, 646),
            new Vector2(608, 621), new Vector2(613, 660), new Vector2(582, 693), new Vector2(623, 712),
            new Vector2(649, 672), new Vector2(703, 662), new Vector2(680, 697), new Vector2(725, 703),
            new Vector2(780, 666), new Vector2(782, 703),};
    private Vector2[] treePositions = new Vector2[]{
            new Vector2(9, 187), new Vector2(354, 110), new Vector2(609, 65), new Vector2(503, 185),
            new Vector2(859, 55), new Vector2(961, 119), new Vector2(1074, 88), new Vector2(9, 623),
            new Vector2(152, 489), new Vector2(419, 579), new Vector2(469, 559), new Vector2(830, 632),};

    private Vector2[] rockPositions = new Vector2[]{
            new Vector2(233, 300), new Vector2(281, 329), new Vector2(286, 280), new Vector2(330, 293),
            new Vector2(382, 308),
    };

    public SinologyLesson() {
        super(ClassManager.CourseCategory.RZ);
        assets.loadGroup(R.classes.sinology.class);
        assets.loadFile("classes/enlish/anims/hu.json");
    }

    /**
     * Delegates straight to the base implementation and passes the slice paths on unchanged.
     */
    @Override
    protected void setBackground(String... paths) {
        super.setBackground(paths);
    }


    @Override
    public void buildUi() {
        super.buildUi();

        // The atlas goes into the atlas field rather than a local variable. The same object is
        // later handed to addBack for the back control.
        atlas = assets.get("classes/sinology/imgs/sinology.atlas");
        setBackground("classes/sinology/imgs/rgb888_bg1_1.png", "classes/sinology/imgs/rgb888_bg1_2.png",
                "classes/sinology/imgs/rgb888_bg1_3.png", "classes/sinology/imgs/rgb888_bg1_4.png",
                "classes/sinology/imgs/rgb888_bg1_5.png", "classes/sinology/imgs/rgb888_bg1_6.png",
                "classes/sinology/imgs/rgb888_bg1_7.png");

        AnimationActor anniu;

        for (int i = 0; i < buttonPositions.length; i++) {
            anniu = new AnimationActor("classes/sinology/anims/anniu.json");
            // Items are numbered from 1, so index i of lessonItems holds item i+1. The "RZ" code
            // uses the same letters as the category given to the base stage.
            ClassItem item = new ClassItem(anniu, i+1, "RZ", "classes/sinology/imgs/sinology.atlas", -40.0f, 0f, 1.0f);
            // For example, the first entry (318, 492) puts item 1 at x 318 and y getHeight() -
            // 492.
            item.setPosition(buttonPositions[i].x, getHeight() - buttonPositions[i].y);
            item.setName(getLessonName(i+1));
            item.onSourceUpdated(subject);
            lessonItems.add(item);
            contentGroup.addActor(item);
        }


        // This must follow the loop, because the lesson index from ClassOrderManager is used
        // directly as a position in lessonItems. It therefore has to lie between 0 and 35.
        showRemind("classes/enlish/anims/hu.json", lessonItems.get(ClassOrderManager.getInstance().getLessonIndex(subject)));

        addBack(atlas, new Runnable() {
            @Override
            public void run() {
                // The back action undoes the constructor's group load before the stage disposes
                // itself.
                assets.unloadGroup(R.classes.sinology.class);
                dispose();
            }
        });
        showMenu();

    }

}
