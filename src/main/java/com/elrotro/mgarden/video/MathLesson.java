/*
 * Builds the math course map: a seven-slice background, two looping animations, and one numbered
 * lesson item for each entry of nodePositions. It then points a reminder animation at the current
 * lesson and adds a back control that unloads the math asset group and disposes the stage. The
 * constructor queues the asset loads, and buildUi later reads them with assets.get before making
 * its actors.
 */
package com.elrotro.mgarden.video;

import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.math.Vector2;
import com.elrotro.mgarden.R.R;
import com.elrotro.mgarden.utils.classcache.ClassManager;
import com.elrotro.mgarden.utils.classcache.ClassOrderManager;
import com.elrotro.mgarden.utils.widgets.AnimationActor;

public class MathLesson extends BaseClassStage {

    static Vector2[] slotPositions = new Vector2[]{
            new Vector2(154.0F, 144.0F), new Vector2(264.0F, 151.0F),
            new Vector2(163.0F, 232.0F), new Vector2(270.0F, 246.0F),
            new Vector2(207.0F, 297.0F), new Vector2(161.0F, 427.0F),
            new Vector2(216.0F, 465.0F), new Vector2(141.0F, 602.0F)};
    /**
     * The 36 node coordinates use a larger map space with y counted down from the top. buildUi
     * scales both x and y by 0.52 before placing the items.
     */
    static Vector2[] nodePositions = new Vector2[]{
            new Vector2(605, 1458), new Vector2(624, 921), new Vector2(909, 750), new Vector2(1522, 746),
            new Vector2(2241, 726), new Vector2(2262, 974), new Vector2(2929, 942), new Vector2(3535, 899),
            new Vector2(4315, 966), new Vector2(4809, 1066), new Vector2(5337, 1169), new Vector2(5776, 1200),
            new Vector2(6477, 1153), new Vector2(6935, 1071), new Vector2(7325, 963), new Vector2(7783, 1004),
            new Vector2(8304, 1093), new Vector2(8833, 1160), new Vector2(9669, 1152), new Vector2(9883, 689),
            new Vector2(10901.924f, 755.7693f), new Vector2(11018, 1443), new Vector2(11592.309f, 1140.3846f),
            new Vector2(11615.385f, 659.6154f), new Vector2(12107.692f, 405.76926f), new Vector2(12446.154f, 971.1539f),
            new Vector2(12832.692f, 1096.1539f), new Vector2(13698.077f, 1038.4615f), new Vector2(14226.924f, 1005.7693f),
            new Vector2(14719.231f, 965.38464f), new Vector2(15265.385f, 944.2308f), new Vector2(15815.385f, 890.38464f),
            new Vector2(16476.924f, 884.6154f), new Vector2(17086.54f, 907.6923f), new Vector2(17580.77f, 986.5385f),
            new Vector2(18155.77f, 1007.6923f),};

    static Vector2[] decorPositions = new Vector2[]{
            new Vector2(6222.0f, 171.0f), new Vector2(5667.0f, 194.0f),
            new Vector2(5980.0f, 433.0f), new Vector2(5694.0f, 593.0f),
            new Vector2(5844.0f, 630.0f)};


    public MathLesson() {
        super(ClassManager.CourseCategory.MA);
        assets.loadGroup(R.classes.math.class);
        assets.loadFile("classes/enlish/anims/hu.json");
    }

    @Override
    public void buildUi() {
        super.buildUi();
        TextureAtlas atlas = assets.get("classes/math/imgs/math.atlas");

        // draw bg
        setBackground("classes/math/imgs/rgb888_bg1_1.png", "classes/math/imgs/rgb888_bg1_2.png",
                "classes/math/imgs/rgb888_bg1_3.png", "classes/math/imgs/rgb888_bg1_4.png",
                "classes/math/imgs/rgb888_bg1_5.png", "classes/math/imgs/rgb888_bg1_6.png",
                "classes/math/imgs/rgb888_bg1_7.png");
        //qiche
        AnimationActor qiche = new AnimationActor("classes/math/anims/qiche1.json");
        // Offsets are subtracted from getHeight() so that distances measured from the top become
        // scene2d's bottom-up y.
        qiche.setPosition(652.16003f, getHeight() - 725f);
        qiche.setAnimation("idle", true);
        contentGroup.addActor(qiche);

        AnimationActor pao = new AnimationActor("classes/math/anims/pao.json");
        pao.setPosition(4732.16f, getHeight() - 313.0f);
        pao.setAnimation("pao", true);
        contentGroup.addActor(pao);

        for (int i = 0; i < nodePositions.length; i++) {
            AnimationActor node = new AnimationActor("classes/math/anims/anniu.json");
            // Items are numbered from 1, while lessonItems fills from index 0, so index i holds
            // item i+1.
            ClassItem item = new ClassItem(node, i+1, "MA", "classes/math/imgs/math.atlas", -50f, 0f, 1.0f);
            // For example, the first node (605, 1458) lands at x 314.6 and y getHeight() - 758.16.
            item.setPosition(nodePositions[i].x * 0.52f, getHeight() - nodePositions[i].y * 0.52f);
            item.setName(getLessonName(i+1));
            item.onSourceUpdated(subject);
            lessonItems.add(item);
            contentGroup.addActor(item);
        }

        // This must run after the loop, because the lesson index from ClassOrderManager is used
        // directly as a position in lessonItems. That index has to lie between 0 and 35.
        showRemind("classes/enlish/anims/hu.json", lessonItems.get(ClassOrderManager.getInstance().getLessonIndex(subject)));

        addBack(atlas, new Runnable() {
            @Override
            public void run() {
                // The back action undoes the constructor's group load first and only then disposes
                // the stage.
                assets.unloadGroup(R.classes.math.class);
                dispose();
            }
        });
        showMenu();

    }
}
