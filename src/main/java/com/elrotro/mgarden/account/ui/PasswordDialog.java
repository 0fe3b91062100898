/*
 * Shows a small arithmetic gate: a random sum such as "3+4=" above a keypad of digits 1 to 9. When
 * the digits typed after "=" match the stored sum, the dialog hides and runs onSolved. A wrong
 * digit plays an error sound and shakes in a new question. All content, including the font, is
 * built in setStage when the dialog is attached and torn down when it is detached. A click outside
 * the dialog's bounds hides it.
 */
package com.elrotro.mgarden.account.ui;

import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.NinePatch;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Dialog;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Disposable;
import com.elrotro.mgarden.utils.widgets.AssetLoader;
import com.elrotro.mgarden.utils.widgets.DisposableImage;

import java.util.Random;

import net.mwplay.nativefont.NativeFont;
import net.mwplay.nativefont.NativeFontPaint;

public class PasswordDialog extends Dialog implements Disposable {


    TextureAtlas atlas;
    Label inputLabel;
    NativeFont font;
    Image inputBox;
    Sound sound;
    /**
     * Called after a correct answer; may be null.
     */
    Runnable onSolved;
    boolean disposed, fontReleased;
    /**
     * Kept so the listener added on attach can be removed on detach.
     */
    ClickListener outsideClick;

    public PasswordDialog(String title, WindowStyle windowStyle, Runnable onSolved) {
        super(title, windowStyle);
        atlas = AssetLoader.getInstance().get("main/imgs/password.atlas");
        setSize(556, 770);
        setBackground(new NinePatchDrawable(new NinePatch(atlas.findRegion("bg_password01"), 20, 20, 20, 20)));
        this.onSolved = onSolved;
    }


    // Shakes the dialog after a previous question and shows a new addition question
    public void refreshQuestion(Label inputLabel) {
        if (!disposed) {
            // The label has no answer stored only before its first question, so the first question
            // appears without shaking. The shake is ten rounds of right 10, left 10 and a pause,
            // about 0.3 s with no net movement.
            if (inputLabel.getUserObject() != null) {
                addAction(Actions.repeat(10, Actions.sequence(
                        Actions.moveBy(10, 0, 0.01f), Actions.moveBy(-10, 0, .01f), Actions.moveBy(0, 0, .01f)

                )));
            }
            // a is 0 to 4 and b is 0 to 5, and b is redrawn while both are zero. The sum is
            // therefore always 1 to 9, a single keypad digit.
            int a = new Random().nextInt(5);
            int b = new Random().nextInt(6);
            while (b == 0 && a == 0) {
                b = new Random().nextInt(6);
            }
            inputLabel.setText(a + "+" + b + "=");
            // The sum is stored as the label's user object, which the keypad compares against the
            // text after "=".
            inputLabel.setUserObject(b + a);
            // The text width changes with each question, so the label is centred in inputBox
            // again; inputBox must exist before this runs.
            inputLabel.setPosition(inputBox.getX() + (inputBox.getWidth() - inputLabel.getPrefWidth()) / 2,
                    inputBox.getY() + (inputBox.getHeight() - inputLabel.getPrefHeight()) / 2);

        }
    }

    @Override
    public void dispose() {
        // Guarded because this runs both when the dialog leaves the stage and on direct calls.
        // After this, refreshQuestion does nothing until the dialog is added to a stage again.
        if (!disposed) {
            disposed = true;
            if (font != null) {
                // Any exception from the font's dispose is swallowed, and fontReleased is set
                // either way.
                try {
                    font.dispose();
                } catch (Exception e) {

                } finally {
                    fontReleased = true;
                }

            }
            if (sound != null) {
                // Stops whichever keypad sound was played last.
                sound.stop();
            }
        }

    }

    /**
     * libGDX 1.9.x's show() packs the dialog after adding it to the stage, which would shrink it to
     * its background and clip away the buttons; the dialog keeps the size setStage gives it.
     */
    @Override
    public void pack() {
    }

    @Override
    protected void setStage(Stage stage) {
        super.setStage(stage);
        // The font and children are created again each time the dialog is added to a stage.
        // Leaving the stage removes those children and disposes the dialog.
        if (stage != null) {
            // Clearing disposed lets refreshQuestion work again after the dialog is re-attached.
            disposed = fontReleased = false;
            NativeFontPaint paint = new NativeFontPaint(28, Color.WHITE);
            paint.setFakeBoldText(true);
            font = new NativeFont(paint);
            font.setSize(50);
            font.appendText("0123456789+-=答案错误输入正确");
            setSize(556, 770);
            Label.LabelStyle style = new Label.LabelStyle();
            style.font = font;
            Label title = new Label("输入正确答案", style);
            title.setColor(Color.WHITE);
            title.setFontScale(.8f);
            // Centred horizontally, with its bottom 77 units below the dialog's top.
            title.setPosition((getWidth() - title.getPrefWidth()) / 2, getHeight() - 27 - 50);
            addActor(title);
            DisposableImage patch = new DisposableImage(new NinePatchDrawable(new NinePatch(atlas.findRegion("bg_password"), 20, 20, 20, 20)));

            // The inner panel has a 20-unit margin and ends 218 units below the top: on the 556 x
            // 770 dialog it is 516 x 532.
            patch.setSize(getWidth() - 40, getHeight() - 218 - 20);
            patch.setPosition(20, 20);
            addActor(patch);

            inputBox = new Image(atlas.findRegion("input_password"));
            inputBox.setPosition((getWidth() - inputBox.getWidth()) / 2, getHeight() - 106 - inputBox.getHeight());
            addActor(inputBox);
            inputLabel = new Label("", style);
            inputLabel.setColor(new Color(0, 170 / 255f, 231 / 255f, 1));
            // Needs inputBox, created just above, because the question is centred on it.
            refreshQuestion(inputLabel);
            addActor(inputLabel);
            for (int i = 0; i < 9; i++) {
                final ImageButton button = new ImageButton(new TextureRegionDrawable(atlas.findRegion("button_number" + (i + 1) + "_normal")),
                        new TextureRegionDrawable(atlas.findRegion("button_number" + (i + 1) + "_press")));
                button.setUserObject(i + 1);
                // Button i goes in column i % 3 and row i / 3: x = 50 + (w + 54) * col and y = 496
                // - 20 * row - h * (row + 1). Digit 5 (i = 4) lands at x = 104 + w, y = 476 - 2h.
                button.setPosition(50 + (button.getWidth() + 54) * (i % 3), 496 - (i / 3) * 20 - button.getHeight() * (1 + i / 3));
                button.addListener(new ClickListener() {
                    @Override
                    public void clicked(InputEvent event, float x, float y) {
                        sound = AssetLoader.getInstance().get("music/voice/sfx_jisuanqi_shuzianjian.mp3");
                        sound.play(0.3f);
                        String text = "";
                        // A digit is appended only while the text is at most 10 characters long.
                        if (inputLabel.getText().length() <= 10) {
                            text = inputLabel.getText() + "";
                            text += button.getUserObject();
                            inputLabel.setText(text);
                        }
                        // Fewer than two parts means nothing follows "=", and a new question is
                        // shown.
                        if (inputLabel.getText().toString().split("=").length < 2) {
                            refreshQuestion(inputLabel);
                        } else if ((inputLabel.getUserObject() + "").equals(inputLabel.getText().toString().split("=")[1])) {
                            // hide() fades the dialog out; its removal from the stage then runs
                            // setStage(null), which tears the content down.
                            hide();
                            sound = AssetLoader.getInstance().get("music/voice/sfx_jisuanqi_zhengque.mp3");
                            sound.play();
                            if (onSolved != null) {
                                onSolved.run();
                            }
                        } else {
                            refreshQuestion(inputLabel);
                            sound = AssetLoader.getInstance().get("music/voice/sfx_jisuanqi_cuowu.mp3");
                            sound.play();
                        }
                    }
                });
                addActor(button);
            }

            // a click outside the dialog closes it
            addListener(outsideClick = new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    if (x < 0 || y < 0 || x > getWidth() || y > getHeight()) {
                        hide();
                    }
                }
            });
        } else {
            // Every child after the dialog's own title, content and button tables was added above.
            while (getChildren().size > 3) {
                // peek() returns the last child, so children are removed from the end until only
                // the dialog's three tables remain.
                getChildren().peek().remove();
            }
            removeListener(outsideClick);
            // Disposes only after the listener and the extra children have been removed.
            dispose();
        }
    }

}
