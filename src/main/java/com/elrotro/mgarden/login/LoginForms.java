/*
 * Builds the common parts of the login panels so they look alike. frame sizes a panel to 720 by
 * 480 and adds background, title and close button; fieldStyle, field and phoneRow make input rows;
 * link and textPage add text. Panels call frame first, because the other helpers and callers lay
 * out against its size. All images come from parents/user.atlas through AssetLoader, which must
 * already hold that atlas.
 */
package com.elrotro.mgarden.login;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.NinePatch;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;
import com.badlogic.gdx.utils.Align;
import com.elrotro.mgarden.utils.widgets.ActorUtils;
import com.elrotro.mgarden.utils.widgets.AssetLoader;
import com.elrotro.mgarden.utils.widgets.DisposableImage;
import com.elrotro.mgarden.utils.widgets.IconButton;
import com.elrotro.mgarden.utils.widgets.PhoneCodeGroup;
import com.elrotro.mgarden.utils.widgets.Toast;

import net.mwplay.nativefont.NativeFont;
import net.mwplay.nativefont.NativeLabel;
import net.mwplay.nativefont.NativeTextField;

/**
 * The pieces the login panels share: background, title and close button, input fields and text
 * links, drawn from the user atlas the parent screens use for the same kind of form.
 */
final class LoginForms {
    /**
     * A packed RGBA8888 int, as libGDX's Color(int) reads it; the panels' fonts are made in this
     * colour.
     */
    static final Color TEXT_COLOR = new Color(0x7f5c1fff);
    static final float WIDTH = 720, HEIGHT = 480;
    /** Left edge and width of every input row. */
    static final float ROW_X = 60, ROW_WIDTH = 600, ROW_HEIGHT = 60;

    private LoginForms() {
    }

    static TextureAtlas atlas() {
        return AssetLoader.getInstance().get("parents/user.atlas");
    }

    /**
     * Sizes the panel and adds its background, the title at the top and a close button at the
     * top right that runs onClose.
     */
    static void frame(Group panel, NativeFont font, String title, ClickListener onClose) {
        panel.setSize(WIDTH, HEIGHT);
        // Borders of 20 on every side keep the corners of bg_user unstretched while the middle
        // stretches to 720 by 480.
        DisposableImage bg = new DisposableImage(new NinePatchDrawable(new NinePatch(atlas().findRegion("bg_user"), 20, 20, 20, 20)));
        bg.setSize(WIDTH, HEIGHT);
        panel.addActor(bg);
        NativeLabel titleLabel = new NativeLabel(title, font);
        titleLabel.setPosition(WIDTH / 2, HEIGHT - 30, Align.top);
        panel.addActor(titleLabel);
        IconButton close = new IconButton(atlas().findRegion("ic_remove"));
        // With Align.topRight the button's top-right corner is at (710, 470), 10 in from the
        // panel's corner.
        close.setPosition(WIDTH - 10, HEIGHT - 10, Align.topRight);
        close.addListener(onClose);
        panel.addActor(close);
    }

    static TextField.TextFieldStyle fieldStyle(NativeFont font) {
        TextField.TextFieldStyle style = new TextField.TextFieldStyle();
        NinePatchDrawable background = new NinePatchDrawable(new NinePatch(atlas().findRegion("user_input_box"), 10, 10, 10, 10));
        // The 20-wide left and right insets keep the text and the hint off the box's edges.
        background.setLeftWidth(20);
        background.setRightWidth(20);
        style.background = background;
        style.font = font;
        style.fontColor = TEXT_COLOR;
        // The hint shown in an empty field uses the same font but in gray, so it reads apart from
        // typed text.
        style.messageFont = font;
        style.messageFontColor = Color.GRAY;
        return style;
    }

    /**
     * Adds an input row with its bottom at y. Password rows hide their text.
     */
    static NativeTextField field(Group panel, TextField.TextFieldStyle style, String hint, float y, boolean password) {
        NativeTextField field = new NativeTextField("", style);
        field.setMessageText(hint);
        // Non-password rows take digits only; password rows use the filter from ActorUtils.
        field.setTextFieldFilter(password ? ActorUtils.createCharFilter() : new TextField.TextFieldFilter.DigitsOnlyFilter());
        if (password) {
            field.setPasswordCharacter("*");
            field.setPasswordMode(true);
        }
        // Rows run from x 60 to 660 on the 720-wide panel; for example, a row at y 320 fills 320
        // to 380.
        field.setBounds(ROW_X, y, ROW_WIDTH, ROW_HEIGHT);
        panel.addActor(field);
        return field;
    }

    /**
     * Adds the phone row with its send-code button at y, holding the given phone.
     */
    static PhoneCodeGroup phoneRow(Group panel, TextField.TextFieldStyle style, String phone, float y) {
        final PhoneCodeGroup phoneGroup = new PhoneCodeGroup(atlas().findRegion("user_input_box"), style, phone);
        // Besides being passed to the constructor, the phone is set on the field directly so the
        // field shows it at once.
        phoneGroup.phoneField.setText(phone);
        phoneGroup.phoneField.setMessageText("请输入手机号");
        phoneGroup.phoneField.setTextFieldFilter(new TextField.TextFieldFilter.DigitsOnlyFilter());
        phoneGroup.phoneField.setMaxLength(11);
        // The send button checks the phone kept in the group, so it is taken from the field first.
        phoneGroup.setCallback(new Runnable() {
            @Override
            public void run() {
                phoneGroup.setPhone(phoneGroup.phoneField.getText());
            }
        });
        // Placed at x 40, 20 left of the other rows' left edge at 60.
        phoneGroup.setPosition(ROW_X - 20, y);
        panel.addActor(phoneGroup);
        return phoneGroup;
    }

    /**
     * Whether phone, code and password are long enough to send; if not, says which is not.
     */
    static boolean filledIn(Stage screen, String phone, String code, String password) {
        // Checks run in order and only the first failure is shown: a 10-digit phone gets the phone
        // message even if the code is empty as well.
        if (phone == null || phone.length() < 11) {
            Toast.show(screen, "请输入正确的手机号码");
        } else if (code == null || code.length() < 4) {
            Toast.show(screen, "请输入正确的验证码");
        } else if (password == null || password.length() < 6) {
            Toast.show(screen, "密码太短，请重新输入");
        } else {
            return true;
        }
        return false;
    }

    /**
     * Adds a page of wrapped text below the title.
     */
    static void textPage(Group panel, NativeFont font, String text) {
        NativeLabel label = new NativeLabel(text, font, Color.DARK_GRAY);
        label.setWrap(true);
        label.setAlignment(Align.topLeft);
        // For a 480-high panel the text spans y 40 to 400, leaving the top 80 for the title.
        label.setBounds(ROW_X, 40, ROW_WIDTH, panel.getHeight() - 120);
        panel.addActor(label);
    }

    /**
     * Adds a tappable line of text centred on x with its bottom at y.
     */
    static NativeLabel link(Group panel, NativeFont font, String text, float x, float y, ClickListener listener) {
        NativeLabel label = new NativeLabel(text, font, Color.ROYAL);
        // A roomy tap area, whatever the text measures.
        label.setAlignment(Align.center);
        // Example: a label whose text measures 120 by 36 gets 240 by 50; only longer text widens
        // it.
        label.setSize(Math.max(label.getPrefWidth(), 240), Math.max(label.getPrefHeight(), 50));
        // x is the label's centre, since Align.bottom puts the bottom middle point at (x, y).
        label.setPosition(x, y, Align.bottom);
        label.addListener(listener);
        panel.addActor(label);
        return label;
    }
}
