/*
 * Runs one user through the whole hub in order: the reported visit and the music, the pages built
 * from the saved subjects, the moves between pages, the guidepost and slide guides, then the three
 * popups, the pages they open, their waits and the double-back exit. Each phase needs the one
 * before it: the popups come only once the house, guidepost and slide guides are all marked seen,
 * and the checks on waiting times need the popups to have been handled. A second test adds a
 * PrizeActor for a generated tall image and checks that it is fitted. The image helper finds an
 * actor by a path substring and fails with the screen dump.
 */
package com.elrotro.mgarden.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.PixmapIO;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.elrotro.mgarden.data.PrizeBean;
import com.elrotro.mgarden.host.AppHost;
import com.elrotro.mgarden.host.GdxRobolectric;
import com.elrotro.mgarden.popup.CouponPopup;
import com.elrotro.mgarden.popup.PopupAdActor;
import com.elrotro.mgarden.popup.PrizeActor;
import com.elrotro.mgarden.ui.web.WebViewActivity;
import com.elrotro.mgarden.utils.classcache.AppServices;

import java.io.File;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * JOBS D1, D2, D11, then D8, D9, D10, D13: the hub built (music, visit reported), its pages in the
 * user's order, the moves between pages (swipe, signpost, fling past an end), the guidepost and slide
 * guides; with the guides seen, the popup ad, the prize and the coupon the server has: the ad and the
 * prize open their pages, the coupon is claimed once; none comes back before its time; back twice exits.
 */
@RunWith(RobolectricTestRunner.class)
public class HubPagesTest {
    final AppHost host = new AppHost();

    @After
    public void stop() {
        host.stop();
    }

    @Test
    public void pagesMoveInTheUsersOrderThenGuidesThenPopupsThenBackTwiceExits() throws Exception {
        String uid = Hub.signIn(host, "13900000061");
        // the subjects this user chose (a subject may come twice); the house guide was seen before
        Hub.prefs("subject").edit().putString(uid, "EN,MA,EGEN,MA").commit();
        Hub.guidesSeen("house");
        Hub.start(host);
        Hub.home(host);

        // D1: the visit is reported as user action 4, the home music plays
        assertTrue(host.playUntil(() -> host.server.actions().stream()
                .anyMatch(a -> uid.equals(a.get("uid")) && "4".equals(a.get("actionId"))), 10));
        // Exactly one music track is on the stage, and it is playing.
        assertEquals(1, host.stage().getMusicList().size);
        assertTrue(host.stage().getMusicList().get(0).isPlaying());

        // D2: the app's own subject (LO) first, then the user's; the list the web pages read
        assertEquals(Arrays.asList("siwei", "yingyu", "shuxue", "erge", "shuxue"), Hub.pages(host));
        // pageInfo holds the URL-encoded JSON list: LO is put first, and EGZH is added before the
        // chosen EGEN. That gives six codes for the five pages, with the single erge page standing
        // where the two EG codes sit.
        assertEquals("[\"LO\",\"EN\",\"MA\",\"EGZH\",\"EGEN\",\"MA\"]",
                URLDecoder.decode(Hub.prefs("pageInfo").getString(uid, ""), "UTF-8"));
        assertEquals(0, Hub.page(host));

        // the guidepost halo shows (no popups while a guide is showing)
        assertTrue(host.playUntil(() -> host.find("main/imgs/halo_small.png") != null, 10));
        Hub.settled(host);

        // a swipe (finger right to left) shows the next page; the signpost leads on, through the
        // second MA page, and from the last page back to the first
        Hub.swipe(host, true, 10);
        Hub.reaches(host, 1);
        // The signpost taps go from page 1 to 2, 3 and 4, then wrap back to 0.
        for (int next : new int[] {2, 3, 4, 0}) {
            host.tap(Hub.onPage(host, "anim lubiao"));
            Hub.reaches(host, next);
        }
        // a fast fling back past the first page wraps to the last
        Hub.swipe(host, false, 2);
        Hub.reaches(host, 4);
        // The popup ad has not come, because the guidepost and slide guides are still unseen.
        assertEquals(-1, Hub.popup(host, PopupAdActor.class));

        // D11: the guidepost halo works the signpost; then the slide guide, which a swipe ends
        host.tap("GuideHalo");
        // The halo works like the signpost, from page 4 to page 0, and marks the guidepost guide
        // as seen.
        Hub.reaches(host, 0);
        assertTrue(Hub.prefs("settings").getBoolean("guide_guidepost", false));
        assertTrue(host.playUntil(() -> host.find("main/imgs/slide_guide.png") != null, 5));
        View view = GdxRobolectric.graphics(host.launcher).getView();
        // A swipe from the view's centre to 10% of its width ends the slide guide.
        Hub.swipe(host, view.getWidth() * 0.5f, view.getHeight() * 0.5f, view.getWidth() * 0.1f, view.getHeight() * 0.5f, 10);
        host.play(0.5f);
        assertNull(host.find("GuideHalo"));
        assertTrue(Hub.prefs("settings").getBoolean("guide_slide", false));
        // with every guide seen, the popups the server has come: ad (D9), prize (D10), coupon (D8)
        assertTrue(host.playUntil(() -> Hub.allPopupsShown(host), 15));
        host.play(1.2f);

        // the user takes the top-most popup each time
        for (int i = 0; i < 3; i++) {
            int before = host.startedActivities.size();
            // A popup that is not shown has index -1; with the ad at 7, the coupon at 8 and the
            // prize at 9, the prize is taken first.
            int ad = Hub.popup(host, PopupAdActor.class), coupon = Hub.popup(host, CouponPopup.class), prize = Hub.popup(host, PrizeActor.class);
            // Collections.max over the three indices picks the top-most; -1 cannot win while
            // another popup is shown.
            int top = Collections.max(Arrays.asList(ad, coupon, prize));
            if (top == prize) {
                // D10: the prize opens its page (open mode 1: in the browser)
                host.tap(image("/prize/"));
                Intent page = Hub.started(host, before);
                assertEquals(Intent.ACTION_VIEW, page.getAction());
                assertEquals("http://www.kidgarden.example/market/activity/prize_4.html", page.getDataString());
            } else if (top == ad) {
                // D9: the ad opens its ad_url (open mode 1: in the browser)
                host.tap(image("/ad/"));
                Intent page = Hub.started(host, before);
                assertEquals(Intent.ACTION_VIEW, page.getAction());
                assertEquals("http://www.kidgarden.example/market/activity/popup.html", page.getDataString());
            } else {
                // D8: the coupon is claimed at the server; its result opens the user's coupons
                host.tap(image("/coupon/"));
                // The server records coupon 501 as claimed for this uid.
                assertTrue(host.playUntil(() -> host.server.claimedCoupons(uid).contains("501"), 10));
                assertTrue(host.playUntil(() -> host.find("main/imgs/ic_receive_success.png") != null, 5));
                host.play(0.5f);
                host.tap("#receiveResult");
                Intent page = Hub.started(host, before);
                assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
                assertTrue(page.getStringExtra("url").contains("/market/CourseCenter/html/coupon.html"));
            }
            // One second of play after each popup before the next top-most one is looked up.
            host.play(1);
        }
        // The coupon was claimed exactly once over the three rounds.
        assertEquals(Collections.singletonList("501"), host.server.claimedCoupons(uid));

        // back from those pages: the ad waits its interval (30 min from the server), the prize its
        // 10 minutes, and the claimed coupon is not offered again
        long now = System.currentTimeMillis();
        Hub.comeBack(host);
        host.play(4);
        assertEquals(-1, Hub.popup(host, PopupAdActor.class));
        assertEquals(-1, Hub.popup(host, PrizeActor.class));
        assertEquals(-1, Hub.popup(host, CouponPopup.class));
        long next = Hub.prefs("settings").getLong("next_ad_time_" + uid, 0);
        // The next ad time must be between 29 and 31 minutes from now, one minute either side of
        // 30 × 60_000 = 1,800,000 ms.
        assertTrue(next > now + 29 * 60_000 && next < now + 31 * 60_000);

        // D13: back once warns, back again within 2.5 s leaves the app (and notes when)
        host.back();
        // The first back only shows the warning text, and the activity keeps running.
        assertNotNull(host.find("再按一次返回键退出"));
        assertFalse(host.launcher.isFinishing());
        host.back();
        // Two frames let the second back be handled before isFinishing is checked.
        host.frames(2);
        assertTrue(host.launcher.isFinishing());
        assertTrue(AppServices.exitTime >= now);
    }

    /** D10: a prize image narrower than the screen but taller than it is fitted to the screen's height. */
    @Test
    public void aTallPrizeFitsTheScreen() {
        Hub.signIn(host, "13900000062");
        Hub.guidesSeen("house", "guidepost", "slide");
        Hub.start(host);
        Hub.home(host);
        // The image is written to the app's cache directory.
        File tall = new File(RuntimeEnvironment.getApplication().getCacheDir(), "tall_prize.png");
        PrizeBean prize = new PrizeBean();
        prize.setSaveImgPath(tall.getAbsolutePath());
        // The Pixmap, the PNG and the actor are made on the GL thread, and the PNG is written
        // before the PrizeActor is built from its path.
        GdxRobolectric.onGlThread(() -> {
            // At 100 × 2000 px the image is narrower than the screen but taller than it.
            Pixmap pixmap = new Pixmap(100, 2000, Pixmap.Format.RGBA8888);
            PixmapIO.writePNG(Gdx.files.absolute(tall.getAbsolutePath()), pixmap);
            pixmap.dispose();
            host.stage().addActor(new PrizeActor(prize));
        });
        host.frame();
        // The image actor is found by its absolute path, and its fitted height must be below the
        // stage's height.
        assertTrue(image(tall.getAbsolutePath()).getHeight() < host.stage().getHeight());
    }

    Actor image(String path) {
        Actor a = host.find(path);
        assertNotNull(path + "\n" + host.screen(), a);
        return a;
    }
}
