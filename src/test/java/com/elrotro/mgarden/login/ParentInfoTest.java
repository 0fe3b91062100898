/*
 * Follows one user with a stored session through avatar choice, nickname, gender, birthday and the
 * parent-gate switch. The app is then restarted to check that every value is read back, and the
 * test ends with a password change by SMS code. Values are checked both on screen and in the user
 * and settings preferences. The restart in the middle proves they were kept, not only shown.
 */
package com.elrotro.mgarden.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.DatePicker;

import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.elrotro.mgarden.account.ui.ParentsMenuScreen;
import com.elrotro.mgarden.host.AppHost;
import com.elrotro.mgarden.popup.HomeScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Avatar choice and the parents' info and settings pages, kept over a restart and the password change (JOBS C1, C16, C18-C21). */
@RunWith(RobolectricTestRunner.class)
public class ParentInfoTest extends UserFlow {
    static final String PHONE = "13800138001";

    /**
     * The prince toggle is the first child of the group that holds its label.
     */
    boolean princeChecked() {
        return ((Button) host.find("小王子").getParent().getChildren().get(0)).isChecked();
    }

    /**
     * A stored session skips the login screen; an avatar is picked on home (the camera button picks
     * none); nickname, gender and birthday (answered in the native date dialog) are saved, the parent
     * gate is switched off and the settings' back button returns to the parents menu;
     * after a restart all of them are seen back and the parents menu opens without the gate; a
     * password change by SMS code (resend locked) returns to login, where the new password signs in.
     */
    @Test
    public void avatarAndPersonalInfoAreSeenBackAfterARestart() {
        // Registering before start stores a session, so the login screen never shows.
        host.signedIn(PHONE, "secret1");
        host.start();
        reach(HomeScreen.class, 40);
        host.tap("AvatarChoice");
        see("select_head03", 2);
        host.tap("select_head03");
        see("avatar_choice03", 2);
        assertEquals("assets://select_head03", prefs("settings").getString("avatar", null));
        host.play(0.6f);
        // the camera button only closes the dialog: no head is chosen under it
        host.tap("AvatarChoice");
        see("ic_camera", 2);
        host.tap("ic_camera");
        // The head list going away shows the dialog closed, and the saved avatar stays
        // select_head03.
        assertTrue(host.playUntil(() -> host.find("select_head01") == null, 2));
        assertEquals("assets://select_head03", prefs("settings").getString("avatar", null));
        host.play(0.6f);

        openParentScreen(true);
        host.tap("parents/txt_nickname.png");
        host.play(0.6f);
        fill("输入昵称", "Lily");
        host.tap("button_user_determine_identifying_code");
        assertTrue("editor closed", host.playUntil(() -> host.find("输入昵称") == null, 3));
        see("\"Lily\"", 5);
        assertFalse(princeChecked());
        host.tap("小王子");
        // Choosing the prince is saved as sex 1 in the user preferences.
        assertTrue(host.playUntil(() -> princeChecked() && prefs("user").getInt("sex", 0) == 1, 5));
        host.tap("parents/txt_birthday.png");
        assertTrue(host.playUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing(), 3));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // DatePicker counts months from zero, so month index 5 is shown as the sixth month.
        AppHost.viewOf(dialog.getWindow().getDecorView(), DatePicker.class).updateDate(2015, 5, 20);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the dialog's callback, so the picked date reaches the game.
        ShadowLooper.idleMainLooper();
        see("\"2015年6月20日\"", 5);
        tapTab("sidebar_set_unselected");
        Button gateSwitch = besides("parents/txt_password.png", Button.class);
        assertTrue(gateSwitch.isChecked());
        host.tap(gateSwitch);
        // The default of true means only a written false passes.
        assertFalse(prefs("settings").getBoolean("sp_parent_pwd_keyboard_enable", true));
        host.tap("parents/ic_back.png");
        reach(ParentsMenuScreen.class, 10);

        restart();
        reach(HomeScreen.class, 40);
        assertNotNull(host.find("avatar_choice03"));
        // With the gate switched off, the parents screen opens without the gate step.
        openParentScreen(false);
        assertNotNull(host.find("\"Lily\""));
        assertTrue(princeChecked());
        assertNotNull(host.find("\"2015年6月20日\""));

        // C20: the password change by SMS code returns to login, where the new password signs in.
        tapTab("sidebar_account_unselected");
        host.tap("parents/txt_password_modify.png");
        see("button_user_code", 3);
        host.play(0.5f);
        host.tap("button_user_code");
        assertTrue(host.playUntil(() -> host.server.lastCode(PHONE) != null, 5));
        // The code button turns disabled once a code is sent.
        see("button_user_code_disabled", 2);
        replied();
        fill("请输入验证码", host.server.lastCode(PHONE));
        fill("请输入密码", "secret9");
        fill("请确认密码", "secret8");
        host.tap("button_user_determine_identifying_code");
        // A confirmation that differs is refused first; the retry below uses matching passwords.
        see("两次密码输入不一致", 2);
        refill("请确认密码", "secret9");
        host.tap("button_user_determine_identifying_code");
        see("密码修改成功", 5);
        reach(LoginScreen.class, 20);
        // Signing in with the new password proves the change was saved.
        signIn(PHONE, "secret9");
    }
}
