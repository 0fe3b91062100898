/*
 * A 64x64 grey circle with a centred white number that counts down once a second and then runs a
 * callback. Being added to a stage shows the current count and starts the countdown actions; being
 * removed clears them. count is decremented by the action itself and never restored, so re-adding
 * the widget resumes from what is left.
 */
package com.elrotro.mgarden.utils.widgets;

import static com.badlogic.gdx.scenes.scene2d.actions.Actions.delay;
import static com.badlogic.gdx.scenes.scene2d.actions.Actions.repeat;
import static com.badlogic.gdx.scenes.scene2d.actions.Actions.run;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.utils.Disposable;

import net.mwplay.nativefont.NativeFont;
import net.mwplay.nativefont.NativeLabel;

public class CountdownWidget extends Group implements Disposable
{
    int count = 3;

    Texture circleTexture;

    NativeFont font;

    NativeLabel countLabel;

    private Runnable onFinish;

    public CountdownWidget()
    {
        Pixmap pixmap = new Pixmap(64, 64, Pixmap.Format.RGBA8888);
        pixmap.setColor(new Color(0xbfbfbfff));
        pixmap.fillCircle(32, 32, 32);
        setSize(64, 64);
        circleTexture = new Texture(pixmap);
        pixmap.dispose();
        Image background = new Image(circleTexture);
        background.setSize(getWidth(), getHeight());
        addActor(background);
        font = new NativeFont();
        font.setTextColor(Color.WHITE);
        font.setSize(32);
        font.setBold(true);
        font.appendText("0123");
        Label.LabelStyle style = new Label.LabelStyle();
        style.fontColor = new Color(0xfffffffe);
        style.font=font;
        countLabel = new NativeLabel("3", style);
        // Centred in the circle and lowered by 5 units; the same placement is redone after each
        // text change.
        countLabel.setPosition((getWidth() - countLabel.getWidth()) / 2, (getHeight() - countLabel.getHeight()) / 2 - 5);
        addActor(countLabel);
    }

    void startCountdown()
    {
        // Clears any earlier run first, so only one countdown runs at a time.
        stopCountdown();
        // Runs count + 1 ticks a second apart; with count 3, at 1 s it shows 3 and count becomes
        // 2, at 2 s it shows 2, at 3 s it shows 1 and count reaches 0, and at 4 s it shows 0 and
        // runs onFinish.
        addAction(repeat(count + 1, delay(1f, run(new Runnable() {
            @Override
            public void run()
            {
                countLabel.setText((count <= 0 ? 0 : count) + "");
                countLabel.setPosition((getWidth() - countLabel.getWidth()) / 2, (getHeight() - countLabel.getHeight()) / 2 - 5);
                if (count <= 0)
                {
                    if (onFinish != null) onFinish.run();
                }
                else
                {
                    count--;
                }
            }
        }))));
    }

    public void setStartCount(int count)
    {
        // Values below 3 become 3, e.g. 1 gives 3; the new count shows on the next stage add.
        this.count = count < 3 ? 3 : count;
    }

    public void setOnFinish(Runnable onFinish)
    {
        this.onFinish = onFinish;
    }

    public void stopCountdown()
    {
        // clearActions removes every action on this group, not only the countdown.
        clearActions();
    }

    @Override
    public void dispose()
    {
        if (circleTexture != null)
        {
            try
            {
                circleTexture.dispose();
            }
            catch (Exception e)
            {
            }
        }
        if (font != null)
        {
            try
            {
                font.dispose();
            }
            catch (Exception e)
            {
            }
        }
    }

    @Override
    protected void setStage(Stage stage)
    {
        super.setStage(stage);
        if (stage != null)
        {
            countLabel.setText(count + "");
            countLabel.setPosition((getWidth() - countLabel.getWidth()) / 2, (getHeight() - countLabel.getHeight()) / 2 - 5);
            startCountdown();
        }
        else
        {
            stopCountdown();
        }
    }
}
