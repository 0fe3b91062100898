/*
 * Course grade picker shown as a full-stage overlay. The constructor only reads the saved grade
 * for the current course and user; the mask, panel and buttons are built when the group first
 * joins a stage, sized to that stage. Tapping a grade button moves the selected mark without
 * saving. The determine button writes the grade to preferences, flushes, runs onSwitched and
 * closes. close fades the group, removes it, frees the mask texture and runs onFinish.
 */
package com.elrotro.mgarden.popup;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.NinePatch;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Disposable;
import com.elrotro.mgarden.utils.classcache.AppPreferences;
import com.elrotro.mgarden.utils.classcache.ClassManager.CourseCategory;
import com.elrotro.mgarden.utils.netutils.UserInfo;
import com.elrotro.mgarden.utils.widgets.DisposableImage;
import com.elrotro.mgarden.utils.widgets.IconButton;

/**
 * The grade choice of a course (MA or LO): basic, improved or advanced, over a dim mask. The
 * determine button stores the chosen grade for the user under GRADE_KEY_PREFIX + course + uid and
 * runs onSwitched; a tap on the mask closes without a choice. Either way onFinish runs once the
 * panel has closed.
 */
public class SubjectSwitchPanel extends Group implements Disposable {
    /**
     * GRADE_IMAGES, GRADES and gradeButtons are matched by index, so the arrays must keep the same
     * length and order.
     */
    static final String[] GRADE_IMAGES = {"main/imgs/ic_jichu.png", "main/imgs/ic_tigao.png", "main/imgs/ic_jinjie.png"};
    static final int[] GRADES = {AppPreferences.GRADE_SMALL, AppPreferences.GRADE_MIDDLE, AppPreferences.GRADE_LARGE};
    static final float SPACE = 40;

    public final CourseCategory category;
    private Runnable onFinish;
    private Runnable onSwitched;
    private int grade;
    private Texture maskTexture;
    private final IconButton[] gradeButtons = new IconButton[GRADES.length];
    private DisposableImage selectedMark;
    private boolean closing;

    public SubjectSwitchPanel(CourseCategory category) {
        this.category = category;
        // Falls back to GRADE_SMALL when no value is stored under the key.
        grade = AppPreferences.getPreferences().getInteger(gradeKey(), AppPreferences.GRADE_SMALL);
    }

    public void setOnFinish(Runnable onFinish) {
        this.onFinish = onFinish;
    }

    public void setOnSwitched(Runnable onSwitched) {
        this.onSwitched = onSwitched;
    }

    public int getGrade() {
        return grade;
    }

    String gradeKey() {
        // With no UserInfo the key ends at the category name, so every signed-out session shares
        // one stored grade.
        return AppPreferences.GRADE_KEY_PREFIX + category.name() + (UserInfo.get() == null ? "" : UserInfo.get().getUid());
    }

    @Override
    protected void setStage(Stage stage) {
        super.setStage(stage);
        // Checking the child count keeps the panel from being built twice when the group is
        // removed and added again.
        if (stage != null && getChildren().size == 0) {
            build(stage);
        }
    }

    private void build(Stage stage) {
        setSize(stage.getWidth(), stage.getHeight());
        Pixmap pixmap = new Pixmap(3, 3, Pixmap.Format.RGBA4444);
        pixmap.setColor(new Color(0x88));
        pixmap.fill();
        maskTexture = new Texture(pixmap);
        pixmap.dispose();
        DisposableImage mask = new DisposableImage(new NinePatchDrawable(new NinePatch(maskTexture, 1, 1, 1, 1)));
        mask.setSize(getWidth(), getHeight());
        mask.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                close();
            }
        });
        addActor(mask);

        Group panel = new Group();
        // Starting at -SPACE cancels the gap added after the last button. With three buttons 200
        // wide, -40 + 3 * 240 = 680, which is three widths plus two gaps.
        float buttonsWidth = -SPACE;
        float buttonsHeight = 0;
        for (int i = 0; i < GRADES.length; i++) {
            gradeButtons[i] = new IconButton(GRADE_IMAGES[i]);
            gradeButtons[i].setName("grade" + GRADES[i]);
            buttonsWidth += gradeButtons[i].getWidth() + SPACE;
            buttonsHeight = Math.max(buttonsHeight, gradeButtons[i].getHeight());
        }
        IconButton determine = new IconButton("main/imgs/ic_determine.png");
        determine.setName("determine");
        DisposableImage background = new DisposableImage("common/bg_tips_white.png");
        // The background keeps its image size unless the buttons need more room: the row needs
        // SPACE on each side, and the height needs SPACE below the determine button, between it
        // and the row, and above the row.
        background.setSize(Math.max(background.getWidth(), buttonsWidth + 2 * SPACE),
                Math.max(background.getHeight(), buttonsHeight + determine.getHeight() + 3 * SPACE));
        panel.setSize(background.getWidth(), background.getHeight());
        panel.addActor(background);
        // swallows taps on the panel so they do not reach the mask
        background.addListener(new ClickListener());

        // x starts so that the row is centred in the panel; y puts the row one SPACE above the
        // determine button, which sits SPACE above the bottom.
        float x = (panel.getWidth() - buttonsWidth) / 2;
        float y = determine.getHeight() + 2 * SPACE;
        for (int i = 0; i < GRADES.length; i++) {
            // value is copied into a final local, so each listener keeps its own grade rather than
            // reading the loop index.
            final int value = GRADES[i];
            gradeButtons[i].setPosition(x, y);
            x += gradeButtons[i].getWidth() + SPACE;
            gradeButtons[i].addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    grade = value;
                    markSelected();
                }
            });
            panel.addActor(gradeButtons[i]);
        }
        selectedMark = new DisposableImage("main/imgs/ic_selected.png");
        // The mark is not touchable, so a tap that lands on it still reaches the grade button
        // underneath.
        selectedMark.setTouchable(Touchable.disabled);
        panel.addActor(selectedMark);
        // Called once here so the grade loaded from preferences is marked before any tap.
        markSelected();

        determine.setPosition(panel.getWidth() / 2, SPACE, Align.bottom);
        determine.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // Only this button stores the grade. Closing through the mask leaves the stored
                // value as it was, although a grade tapped earlier stays in the grade field and
                // getGrade returns it.
                AppPreferences.getPreferences().putInteger(gradeKey(), grade);
                AppPreferences.getPreferences().flush();
                if (onSwitched != null) onSwitched.run();
                close();
            }
        });
        panel.addActor(determine);

        panel.setPosition(getWidth() / 2, getHeight() / 2, Align.center);
        // A centre origin makes the 0.3 s scale from 0 grow out from the panel's middle.
        panel.setOrigin(Align.center);
        panel.setScale(0);
        panel.addAction(Actions.scaleTo(1, 1, 0.3f));
        addActor(panel);
    }

    /** Puts the mark on the top-right corner of the chosen grade's button. */
    private void markSelected() {
        for (int i = 0; i < GRADES.length; i++) {
            if (GRADES[i] == grade) {
                // If no entry in GRADES matches, such as a stored value outside GRADES, the mark
                // stays where it was, which on first build is the panel's origin.
                selectedMark.setPosition(gradeButtons[i].getRight(), gradeButtons[i].getTop(), Align.center);
            }
        }
    }

    /** Fades out and removes itself, then runs onFinish; later calls do nothing. */
    public void close() {
        if (closing) return;
        closing = true;
        addAction(Actions.sequence(Actions.fadeOut(0.3f), Actions.run(new Runnable() {
            @Override
            public void run() {
                remove();
                dispose();
                if (onFinish != null) onFinish.run();
            }
        })));
    }

    @Override
    public void dispose() {
        if (maskTexture != null) {
            // Nulling the texture makes a second dispose call do nothing.
            maskTexture.dispose();
            maskTexture = null;
        }
    }
}
