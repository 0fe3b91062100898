/*
 * Extends the web page screen so that links clicked in the page can start native actions. A URL
 * with scheme "intent" and host "com.elrotro.share" opens a share dialog built from its query
 * parameters. A URL with scheme "back" calls goBack. Every other URL, or any exception while
 * parsing, goes to the superclass client. The client is assigned in the constructor and attached
 * to webView in onCreate, after the superclass has set up the page.
 */
package com.elrotro.mgarden.ui;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;

import com.elrotro.mgarden.ui.web.WebViewActivity;
import com.elrotro.mgarden.utils.ToastUtils;
import com.elrotro.mgarden.widget.ShareDialog;

import java.util.HashMap;

public class ShareActivity extends WebViewActivity {

    public ShareActivity() {
        webViewClient = new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, final String url) {
                try {
                    if (!TextUtils.isEmpty(url)) {
                        final Uri uri = Uri.parse(url);
                        if (TextUtils.equals(uri.getScheme(), "intent")) {
                            String host = uri.getHost();
                            if (!TextUtils.isEmpty(host) && host.equals("com.elrotro.share")) {
                                final Platform.ShareParams sp = new Platform.ShareParams();
                                sp.setText(uri.getQueryParameter("content"));
                                sp.setImageUrl(uri.getQueryParameter("image"));
                                sp.setSiteUrl(uri.getQueryParameter("shareUrl"));
                                sp.setTitle(uri.getQueryParameter("title"));

                                // The share dialog is built and shown on the UI thread.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        share(uri.getQueryParameter("activityId"), uri.getQueryParameter("orderId"), sp);
                                    }
                                });

                                // Returning true stops the WebView from trying to load the intent
                                // URL itself.
                                return true;
                            }
                            // An "intent" URL with any other host returns false, so the WebView
                            // handles it rather than the superclass.
                            return false;
                        }else if (TextUtils.equals(uri.getScheme(), "back")) {
                            goBack();
                            return true;
                        }
                    }
                } catch (Exception e) {
                }

                // Reached by URLs that match neither scheme, and by any exception thrown above,
                // which is ignored.
                return super.shouldOverrideUrlLoading(webView, url);
            }
        };
    }

    /**
     * The dialog reports the name of the chosen platform, which ShareSDK resolves to a Platform. A
     * result listener is attached before share is called, so completion, error and cancel each
     * show a toast naming the platform.
     */
    void share(String activityId, String orderId, final Platform.ShareParams sp) {
        ShareDialog shareDialog = new ShareDialog(this);
        shareDialog.setListener(new ShareDialog.ShareListener() {
            @Override
            public void onShare(String platform) {
                Platform p = ShareSDK.getPlatform(platform);
                p.setPlatformActionListener(new PlatformActionListener() {
                    @Override
                    public void onComplete(Platform platform, int i, HashMap<String, Object> hashMap) {
                        ToastUtils.showToast(platform.getName() + "分享成功！");
                    }

                    @Override
                    public void onError(Platform platform, int i, Throwable throwable) {
                        // The toast appends the exception's message, which may read "null" if the
                        // throwable has none.
                        ToastUtils.showToast(platform.getName() + "分享失敗！" + throwable.getMessage());
                    }

                    @Override
                    public void onCancel(Platform platform, int i) {
                        ToastUtils.showToast(platform.getName() + "分享取消！");
                    }
                });

                p.share(sp);
            }
        });
        shareDialog.show();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate and sets the client built in the constructor on the page's
        // WebView.
        webView.setWebViewClient(webViewClient);
    }
}
