/*
 * Runs the app by hand as a JUnit test. It builds an AppHost, optionally registers a stored user,
 * starts the app, then reads the app.script property as steps separated by ";" and maps each step
 * onto a host call. Steps run strictly in order, and most steps that act on the UI play half a
 * second after acting. The host is stopped at the end.
 */
package com.elrotro.mgarden.host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The start command (see README): starts the app under Robolectric with the server stand-in, prints
 * each screen as it comes and what the Android side does, and runs the user's steps given in the
 * system property app.script, e.g. -Dapp.script="wait 8; tap login; wait 1; show". Steps:
 * wait SECONDS | tap TEXT | type TEXT | back | show | until STAGECLASS SECONDS | code PHONE (types the SMS
 * code the server stand-in last sent to PHONE) | gate (answers the parent gate's addition on screen).
 * Without a script it plays until the login screen shows. -Dapp.user=PHONE:PASSWORD starts as a user who
 * signed up and in earlier (registered on the server stand-in, session stored on the device).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = AppHost.LANDSCAPE)
public class StartApp {

    @Test
    public void run() {
        // Set before AppHost is built, so the property is already in place when the host is
        // constructed and started.
        System.setProperty("app.echo", "true");
        AppHost host = new AppHost();
        System.out.println("server stand-in on 127.0.0.1:" + host.server.getPort());
        String user = System.getProperty("app.user");
        // Expects PHONE:PASSWORD. A value without a colon throws ArrayIndexOutOfBoundsException at
        // [1].
        if (user != null) host.signedIn(user.split(":")[0], user.split(":")[1]);
        host.start();
        String script = System.getProperty("app.script", "until LoginScreen 40; show");
        for (String step : script.split(";")) {
            // Only the first space splits. "until LoginScreen 40" gives the step "until" with the
            // argument "LoginScreen 40".
            String[] p = step.trim().split(" ", 2);
            String arg = p.length > 1 ? p[1].trim() : "";
            switch (p[0]) {
                case "wait": host.play(Float.parseFloat(arg)); break;
                case "tap": host.tap(arg); host.play(0.5f); break;
                case "type": host.type(arg); break;
                case "code": host.type(host.server.lastCode(arg)); break;
                case "gate": {
                    Integer sum = host.gateSum();
                    // With no sum on screen nothing is tapped, but the half second is still
                    // played.
                    if (sum != null) host.tap("button_number" + sum + "_normal");
                    host.play(0.5f);
                    break;
                }
                case "back": host.back(); host.play(0.5f); break;
                case "show": System.out.println(host.screen()); break;
                case "until": {
                    String[] a = arg.split(" ");
                    // Succeeds only when the stage's simple class name matches and the stage is
                    // shown. The time limit defaults to 30 seconds when none is given.
                    boolean ok = host.playUntil(() -> host.stage() != null && host.stage().getClass().getSimpleName().equals(a[0])
                            && host.shown(), a.length > 1 ? Float.parseFloat(a[1]) : 30);
                    System.out.println(ok ? "reached " + a[0] : "still on " + host.stageName());
                    break;
                }
                // A trailing or doubled ";" yields an empty step name, which is skipped silently.
                default: if (!p[0].isEmpty()) System.out.println("unknown step " + step);
            }
        }
        host.stop();
    }
}
