// Stand-in for gdx-nativefont (net.mwplay.nativefont), which no registry serves; see the class comment.
package net.mwplay.nativefont;

import com.badlogic.gdx.scenes.scene2d.ui.TextField;

/**
 * Stand-in for gdx-nativefont's NativeTextField (not served by any registry): a TextField whose
 * style font is a NativeFont.
 */
public class NativeTextField extends TextField {

    public NativeTextField(String text, TextFieldStyle style) {
        super(text, style);
    }

    public void setPasswordCharacter(String passwordCharacter) {
        setPasswordCharacter(passwordCharacter.charAt(0));
    }
}
