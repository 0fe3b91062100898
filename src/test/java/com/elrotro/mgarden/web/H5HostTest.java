/*
 * Tests the activities that host web pages without running the game. Each test opens an activity
 * with a url extra through Pages.open and calls its WebView client, chrome client and views
 * directly. The first test covers retry after load errors, pull to refresh and back. The second
 * feeds links to the page's link handling through Pages.follow and checks the started intents. The
 * third rebuilds a WebViewActivity from a saved state that holds a prize.
 */
package com.elrotro.mgarden.web;

import static com.elrotro.mgarden.web.Pages.client;
import static com.elrotro.mgarden.web.Pages.follow;
import static com.elrotro.mgarden.web.Pages.open;
import static com.elrotro.mgarden.web.Pages.webView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.elrotro.appstore.lo.R;
import com.elrotro.mgarden.data.PrizeBean;
import com.elrotro.mgarden.host.AppHost;
import com.elrotro.mgarden.ui.CourseCenterActivity;
import com.elrotro.mgarden.ui.web.WebViewActivity;
import com.elrotro.mgarden.widget.PrizeDialog;

import java.util.Collections;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The H5 host (JOBS G1, G4, G5): back, retry on a page error, pull to refresh, the store page's links, the kept prize. */
@RunWith(RobolectricTestRunner.class)
public class H5HostTest {
    static final String PAGE = "http://www.kidgarden.example/market/CourseCenter/CourseHome.html";
    AppHost host = new AppHost();

    @After
    public void stop() {
        host.stop();
    }

    /**
     * Builds the intent every host activity reads its page from: the target class plus the url
     * extra.
     */
    static Intent page(Class<?> cls, String url) {
        return new Intent(RuntimeEnvironment.getApplication(), cls).putExtra("url", url);
    }

    @Test
    public void pageErrorShowsRetryAndBackAndPullToRefreshWork() {
        CourseCenterActivity store = open(CourseCenterActivity.class, page(CourseCenterActivity.class, PAGE));
        WebView web = webView(store);
        View retry = store.findViewById(R.id.online_error_btn_retry);
        assertEquals(View.GONE, retry.getVisibility());

        // A host lookup failure on the main-frame request is what makes the hidden retry button
        // visible.
        client(store).onReceivedError(web, request(PAGE), new WebResourceError() {
            @Override
            public int getErrorCode() {
                return android.webkit.WebViewClient.ERROR_HOST_LOOKUP;
            }

            @Override
            public CharSequence getDescription() {
                return "net::ERR_NAME_NOT_RESOLVED";
            }
        });
        assertEquals(View.VISIBLE, retry.getVisibility());
        retry.performClick();
        assertEquals(1, shadowOf(web).getReloadInvocations());
        // A page that starts and finishes hides retry again. A finish reported on the
        // data:text/html,chromewebdata URL counts as an error and shows it.
        client(store).onPageStarted(web, PAGE, null);
        client(store).onPageFinished(web, PAGE);
        assertEquals(View.GONE, retry.getVisibility());
        client(store).onPageFinished(web, "data:text/html,chromewebdata");
        assertEquals(View.VISIBLE, retry.getVisibility());

        // pull to refresh reloads the page; the page's progress ends the spinner
        SwipeRefreshLayout refresh = (SwipeRefreshLayout) store.findViewById(R.id.refresh);
        assertTrue(refresh.isEnabled());
        // The spinner is set running first so the later check shows that progress 100 stops it.
        // Reloads reach 2 because retry already reloaded once.
        refresh.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) store).onRefresh();
        assertEquals(2, shadowOf(web).getReloadInvocations());
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
        assertFalse(refresh.isRefreshing());

        // back goes back in the page's history, then leaves
        shadowOf(web).pushEntryToHistory(PAGE);
        shadowOf(web).pushEntryToHistory(PAGE + "#detail");
        store.findViewById(R.id.back).performClick();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(store.isFinishing());
        store.findViewById(R.id.back).performClick();
        assertTrue(store.isFinishing());

        // a page opened with startWithRefresh(..., false) cannot be pulled
        WebViewActivity.startWithRefresh(store, PAGE, WebViewActivity.class, false);
        WebViewActivity report = open(WebViewActivity.class, shadowOf(store).getNextStartedActivity());
        assertFalse(report.findViewById(R.id.refresh).isEnabled());
    }

    @Test
    public void storeLinksOpenDialerWeChatActionsAndGoBack() {
        CourseCenterActivity store = open(CourseCenterActivity.class, page(CourseCenterActivity.class, PAGE));
        // The page takes a tel: link and starts ACTION_VIEW with the number as data.
        assertTrue(follow(store, "tel:4008001234"));
        Intent dial = shadowOf(store).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, dial.getAction());
        assertEquals("tel:4008001234", dial.getDataString());

        assertTrue(follow(store, "weixin://dl/officialaccounts"));
        assertEquals("weixin://dl/officialaccounts", shadowOf(store).getNextStartedActivity().getDataString());

        assertTrue(follow(store, "intent://webView?url=" + Uri.encode("http://www.elsewhere.example/a.html")));
        Intent browser = shadowOf(store).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://www.elsewhere.example/a.html", browser.getDataString());

        follow(store, "intent://com.elrotro.open.lesson?classId=l00ma003&empty=");
        Intent action = shadowOf(store).getNextStartedActivity();
        assertEquals("com.elrotro.open.lesson", action.getAction());
        assertEquals("l00ma003", action.getStringExtra("classId"));
        assertFalse(action.hasExtra("empty"));

        assertFalse("plain pages load in the page", follow(store, "http://www.kidgarden.example/market/next.html"));
        assertTrue(follow(store, "back://"));
        assertTrue(store.isFinishing());
    }

    @Test
    public void aPrizeKeptOverARestartShowsOnceNotOnEveryResume() {
        // The prize has result 1 and openMode 1. With these, a tap on it opens its url in a
        // browser, as checked below.
        PrizeBean prize = new PrizeBean();
        prize.setResult(1);
        prize.setOpenMode(1);
        prize.setUrl("http://www.kidgarden.example/market/activity/prize_4.html");
        prize.setImgUrl("http://www.kidgarden.example/files/prizes/prize_4.png");
        Bundle saved = new Bundle();
        saved.putString("url", PAGE);
        saved.putParcelable("mPrizeBean", prize);
        // The same bundle goes to create, restoreInstanceState and postCreate, as when Android
        // recreates the activity.
        ActivityController<WebViewActivity> page = Robolectric.buildActivity(WebViewActivity.class, page(WebViewActivity.class, PAGE))
                .create(saved).start().restoreInstanceState(saved).postCreate(saved).resume().visible();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        PrizeDialog shown = (PrizeDialog) ShadowDialog.getLatestDialog();
        assertTrue(shown.isShowing());
        // Tapping the prize's background opens its url as ACTION_VIEW and closes the dialog.
        shown.findViewById(R.id.bg).performClick();
        Intent browser = shadowOf(page.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(prize.getUrl(), browser.getDataString());
        assertFalse(shown.isShowing());
        // A further pause and resume leaves the shown count at one, and the prize is no longer
        // written to the saved state.
        page.pause().resume();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        Bundle out = new Bundle();
        page.saveInstanceState(out);
        assertFalse(out.containsKey("mPrizeBean"));
    }

    /**
     * Only getUrl carries data. The rest describes a main-frame GET with no redirect, gesture or
     * headers.
     */
    static WebResourceRequest request(final String url) {
        return new WebResourceRequest() {
            public Uri getUrl() {
                return Uri.parse(url);
            }

            public boolean isForMainFrame() {
                return true;
            }

            public boolean isRedirect() {
                return false;
            }

            public boolean hasGesture() {
                return false;
            }

            public String getMethod() {
                return "GET";
            }

            public Map<String, String> getRequestHeaders() {
                return Collections.emptyMap();
            }
        };
    }
}
