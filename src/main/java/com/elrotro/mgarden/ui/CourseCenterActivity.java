/*
 * Shows course pages in the inherited WebView and turns custom URLs the page navigates to into
 * native actions. The WebViewClient built in the constructor inspects each URL. Intent-scheme
 * hosts start payment, the share dialog, an external viewer or an in-app intent action built from
 * the query parameters; back, tel and weixin schemes go back, dial or hand the link to the app
 * that handles weixin. The client is attached in onCreate, and a tel URI is kept in callUri so
 * onRequestPermissionsResult can place the call. A completed share ends in sendShareEvent, which
 * queues a ShareActivityJob.
 */
package com.elrotro.mgarden.ui;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;

import com.elrotro.mgarden.MGardenApplication;
import com.elrotro.mgarden.bean.GoodsBean;
import com.elrotro.mgarden.jobs.JobQueueManager;
import com.elrotro.mgarden.jobs.ShareActivityJob;
import com.elrotro.mgarden.pay.PaymentHelper;
import com.elrotro.mgarden.ui.web.WebViewActivity;
import com.elrotro.mgarden.utils.DeviceInfo;
import com.elrotro.mgarden.utils.PreferencesUtils;
import com.elrotro.mgarden.utils.ToastUtils;
import com.elrotro.mgarden.utils.classcache.ActionReporter;
import com.elrotro.mgarden.widget.ShareDialog;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

public class CourseCenterActivity extends WebViewActivity
{
    /**
     * Holds the last tel URI the client followed; it stays null until a tel link is seen, and
     * onRequestPermissionsResult reads it.
     */
    private Uri callUri;

    public CourseCenterActivity()
    {
        // Built in the constructor, before any view exists, and attached to webView only in
        // onCreate after super.onCreate has run.
        webViewClient = new WebViewClient()
        {
            // Set by a failed load and cleared when the next page starts; onPageFinished reads it
            // so a finished error page keeps the retry button visible.
            boolean loadErrorFlag = false;

            // Returning true stops the WebView from loading the URL, while the final super result,
            // false for the base WebViewClient, lets it load. Only intent, back, tel and weixin
            // URLs are handled here; every other scheme, such as http, falls through to the super
            // call.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                try
                {
                    if (!TextUtils.isEmpty(url))
                    {
                        // getScheme and getHost return null for a URL without them, and some
                        // equals calls below then throw; that case lands in the outer catch.
                        Uri uri = Uri.parse(url);
                        if (TextUtils.equals(uri.getScheme(), "intent"))
                        {
                            if (uri.getHost().equals("com.elrotro.pay"))
                            {
                                String isDisableHuaweiPay;
                                try
                                {
                                    // getQueryParameter throws UnsupportedOperationException for
                                    // an opaque URI. The lookup is guarded, so a failure counts
                                    // the same as an absent flag.
                                    isDisableHuaweiPay = uri.getQueryParameter("isDisableHuaweiPay");
                                } catch (Exception e)
                                {
                                    isDisableHuaweiPay = "";
                                }

                                // A missing flag becomes empty, so only the value true, in any
                                // letter case, sends the purchase to the activity branch. When
                                // huaweiPayHelper is null, the activity branch is taken whatever
                                // the flag says.
                                isDisableHuaweiPay = isDisableHuaweiPay == null ? "" : isDisableHuaweiPay;
                                if (!isDisableHuaweiPay.equalsIgnoreCase("true") && huaweiPayHelper != null)
                                {
                                    try
                                    {
                                        final HashMap<String, String> params = new HashMap<String, String>();
                                        // kernelId is copied from good_id first. The loop below
                                        // then adds every non-empty query parameter under its own
                                        // name, so good_id appears twice, and a query key named
                                        // kernelId or couponId overrides the value set here.
                                        params.put("kernelId", uri.getQueryParameter("good_id"));
                                        if (uri.getQueryParameter("couponId") != null)
                                        {
                                            params.put("couponId", uri.getQueryParameter("couponId"));
                                        }

                                        for (String key : uri.getQueryParameterNames())
                                        {
                                            String value = uri.getQueryParameter(key);
                                            if (TextUtils.isEmpty(value) == false)
                                            {
                                                params.put(key, value);
                                            }
                                        }

                                        Map<String, String> umengParams = new HashMap<>();
                                        umengParams.put("goodsID", params.get("kernelId"));
                                        umengParams.put("type", "huaweiPay");
                                        umengParams.put("channel", DeviceInfo.getUmengChannel(MGardenApplication.instance));
                                        // pay_begin is logged as soon as the link is handled;
                                        // user_click_pay is logged only inside the connected
                                        // callback, just before the order request.
                                        MobclickAgent.onEvent(CourseCenterActivity.this, "pay_begin", umengParams);

                                        huaweiPayHelper.setFailedCallback(new Runnable()
                                        {
                                            @Override
                                            public void run()
                                            {

                                            }
                                        });
                                        // The order is requested only when huaweiPayHelper runs
                                        // this callback, which reads the final params map built
                                        // above. The goods id is stored in preferences first, as
                                        // an empty string when good_id is absent.
                                        huaweiPayHelper.setConnectedCallback(new Runnable()
                                        {
                                            @Override
                                            public void run()
                                            {
                                                Map<String, String> umengParams = new HashMap<>();
                                                umengParams.put("goodsID", params.get("kernelId"));
                                                umengParams.put("type", "huaweiPay");
                                                umengParams.put("channel", DeviceInfo.getUmengChannel(MGardenApplication.instance));
                                                MobclickAgent.onEvent(CourseCenterActivity.this, "user_click_pay", umengParams);

                                                ActionReporter.reportAction(ActionReporter.actionType2 + "");
                                                PreferencesUtils.putString(MGardenApplication.instance, "SP_CURRENT_PAY_GOODS_ID", params.get("kernelId") == null ? "" : params.get("kernelId"));
                                                PaymentHelper.requestHuaweiOrder(CourseCenterActivity.this, params, huaweiPayHelper);
                                                payPending = false;
                                            }
                                        });
                                    } catch (Exception e)
                                    {
                                        ToastUtils.showToast("异常：" + e.getMessage());
                                    }
                                } else
                                {
                                    try
                                    {
                                        // Query parameters fill a GoodsBean. An intent limited to
                                        // this app's package, with the host com.elrotro.pay as its
                                        // action, is then started for result with request code
                                        // 2184.
                                        Intent intent = new Intent();
                                        GoodsBean goodsBean = new GoodsBean();
                                        goodsBean.setContent(uri.getQueryParameter("content"));
                                        goodsBean.setKernel_id(uri.getQueryParameter("good_id"));
                                        if (uri.getQueryParameter("couponId") != null)
                                        {
                                            goodsBean.setCouponId(uri.getQueryParameter("couponId"));
                                        }
                                        HashMap<String, String> params = new HashMap<String, String>();
                                        for (String key : uri.getQueryParameterNames())
                                        {
                                            String value = uri.getQueryParameter(key);
                                            if (TextUtils.isEmpty(value) == false)
                                            {
                                                params.put(key, value);
                                            }
                                        }
                                        goodsBean.setParams(params);
                                        goodsBean.setTitle(uri.getQueryParameter("title"));
                                        // Integer.parseInt throws NumberFormatException for a
                                        // missing or non-numeric price, for example price=9.9. The
                                        // catch below then shows the message, and neither the
                                        // activity start nor the action report happens.
                                        goodsBean.setPrice(Integer.parseInt(uri.getQueryParameter("price")));

                                        intent.putExtra("goods", goodsBean);
                                        intent.setPackage(getPackageName());
                                        intent.setAction(uri.getHost());
                                        startActivityForResult(intent, 2184);

                                        ActionReporter.reportAction(ActionReporter.actionType2 + "");
                                        payPending = false;
                                    } catch (Exception e)
                                    {
                                        ToastUtils.showToast("异常：" + e.getMessage());
                                    }

                                }

                                // Returned whether or not a payment flow started, so the WebView
                                // never loads a com.elrotro.pay link.
                                return true;
                            } else if (uri.getHost().equals("com.elrotro.share"))
                            {
                                // Share text, image, title and site URL come from the content,
                                // image, title and shareUrl query parameters; absent ones are
                                // passed on as null.
                                Platform.ShareParams shareParams = new Platform.ShareParams();
                                shareParams.setText(uri.getQueryParameter("content"));

                                shareParams.setImageUrl(uri.getQueryParameter("image"));
                                shareParams.setTitle(uri.getQueryParameter("title"));
                                shareParams.setSiteUrl(uri.getQueryParameter("shareUrl"));

                                HashMap<String, String> params = new HashMap<>();
                                try
                                {
                                    for (String key : uri.getQueryParameterNames())
                                    {
                                        String value = uri.getQueryParameter(key);
                                        if (TextUtils.isEmpty(value) == false)
                                        {
                                            params.put(key, value);
                                        }
                                    }
                                } catch (Exception e)
                                {
                                }

                                // The share completion handler reads uid and orderId from the
                                // shareUrl's own query. Both must be present in shareUrl for a
                                // finished share to be reported.
                                showShareDialog(uri.getQueryParameter("activityId"), uri.getQueryParameter("orderId"), shareParams, params);
                                return true;
                            } else if (uri.getHost().equalsIgnoreCase("webView"))
                            {
                                try
                                {
                                    Intent intent = new Intent();
                                    intent.setAction(Intent.ACTION_VIEW);
                                    intent.setData(Uri.parse(uri.getQueryParameter("url")));
                                    startActivity(intent);
                                    return true;
                                } catch (Exception e)
                                {
                                    // startActivity throws ActivityNotFoundException when no
                                    // installed app can view the URL. The URL is then loaded in
                                    // this WebView instead.
                                    view.loadUrl(uri.getQueryParameter("url"));
                                    return false;
                                }
                            }
                            // Any other host is started as an intent action of this app, query parameters become extras
                            try
                            {
                                Intent intent = new Intent();
                                intent.setPackage(getPackageName());
                                intent.setAction(uri.getHost());
                                try
                                {
                                    for (String key : uri.getQueryParameterNames())
                                    {
                                        String value = uri.getQueryParameter(key);
                                        if (TextUtils.isEmpty(value) == false)
                                        {
                                            intent.putExtra(key, value);
                                        }
                                    }
                                } catch (Exception e)
                                {

                                }
                                // Failures to resolve or start the intent are swallowed. No return
                                // follows this block, so these links end at the final super call.
                                startActivity(intent);
                            } catch (Exception e)
                            {

                            }

                        } else if (TextUtils.equals(uri.getScheme(), "back"))
                        {
                            // back links navigate back through goBack and are never loaded.
                            CourseCenterActivity.this.goBack();
                            return true;
                        } else if (uri.getScheme().equalsIgnoreCase("tel"))
                        {
                            // Saved before the dial attempt so onRequestPermissionsResult can
                            // reuse the number when request code 1 returns.
                            callUri = uri;
                            try
                            {
                                // ACTION_VIEW needs no CALL_PHONE permission. If no activity
                                // handles tel, the exception becomes a toast and the link is still
                                // consumed.
                                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                startActivity(intent);
                            } catch (Exception e)
                            {
                                ToastUtils.showToast("无法进行拨号");
                            }

                            return true;
                        } else if (uri.getScheme().equalsIgnoreCase("weixin"))
                        {
                            try
                            {
                                // The URL goes to whichever installed app handles the weixin
                                // scheme. When none does, a toast asks the user to install it and
                                // the link is still consumed.
                                Intent action = new Intent(Intent.ACTION_VIEW);
                                action.setData(uri);
                                startActivity(action);
                                return true;
                            } catch (Exception e)
                            {
                                ToastUtils.showToast("未安装微信，请先安装微信");
                                return true;
                            }
                        }
                    }
                } catch (Exception e)
                {
                    // Any exception from the branches above ends here. It is reported through
                    // MobclickAgent, printed and shown as a toast; a failure in reporting is only
                    // printed.
                    try
                    {
                        MobclickAgent.reportError(MGardenApplication.instance, e);
                    } catch (Exception e1)
                    {
                        e.printStackTrace();
                    }

                    e.printStackTrace();
                    ToastUtils.showToast("异常:" + e.getMessage());
                    try
                    {
                        // After the error, http and https URLs still fall through to the super
                        // call and load. Any other scheme, a missing scheme, or a URL that fails
                        // again while parsing returns true and is blocked. Example: a scheme-less
                        // URL gives a null scheme, equalsIgnoreCase throws, and the inner catch
                        // returns true.
                        Uri uri = Uri.parse(url);
                        if (uri.getScheme().equalsIgnoreCase("http"))
                        {

                        } else if (uri.getScheme().equalsIgnoreCase("https"))
                        {

                        } else
                        {
                            return true;
                        }
                    } catch (Exception e1)
                    {
                        return true;
                    }
                }

                return super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Each new page clears the error flag, so a failure from the previous load cannot
                // keep the retry button shown.
                loadErrorFlag = false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // A finished URL of data:text/html,chromewebdata is treated as an error page.
                // Otherwise the retry button is hidden only if no error was recorded since
                // onPageStarted.
                if (url.equalsIgnoreCase("data:text/html,chromewebdata")) {
                    loadErrorFlag = true;
                    retryButton.setVisibility(View.VISIBLE);
                }
                if (!loadErrorFlag) {
                    retryButton.setVisibility(View.GONE);
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // This overload, available from API level 23, also fires for failed subresources
                // such as images, not only the main page. One broken resource is therefore enough
                // to show the retry button.
                loadErrorFlag = true;
                retryButton.setVisibility(View.VISIBLE);
            }
        };
    }

    /**
     * Shows a ShareDialog. When the user picks a platform name, that ShareSDK platform shares
     * params, and its listener reports the outcome. Each callback goes through runOnUiThread
     * before showing a toast, so toasts appear on the UI thread whatever thread the platform calls
     * back on.
     */
    void showShareDialog(String activityId, String orderId, final Platform.ShareParams params, final HashMap<String, String> extraParams)
    {
        ShareDialog shareDialog = new ShareDialog(this);
        shareDialog.setListener(new ShareDialog.ShareListener()
        {
            @Override
            public void onShare(String platform)
            {
                final Platform sharePlatform = ShareSDK.getPlatform(platform);

                // The share type and url are set just before sharing, from the site URL, so they
                // overwrite anything set on params earlier.
                params.setShareType(4);
                params.setUrl(params.getSiteUrl());
                sharePlatform.setPlatformActionListener(new PlatformActionListener()
                {
                    @Override
                    public void onComplete(Platform platform, int i, HashMap<String, Object> hashMap)
                    {
                        runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // params here is still the outer ShareParams; the local map named
                                // params is declared on the next line and shadows it only from
                                // there on.
                                Uri uri = Uri.parse(params.getSiteUrl());
                                HashMap<String, String> params = new HashMap<>();
                                // Merge order matters: extraParams from the original link go in
                                // first, then the shareUrl's own query parameters overwrite any
                                // keys they share.
                                if (extraParams != null && !extraParams.isEmpty())
                                {
                                    params.putAll(extraParams);
                                }
                                try
                                {
                                    for (String key : uri.getQueryParameterNames())
                                    {
                                        String value = uri.getQueryParameter(key);
                                        if (TextUtils.isEmpty(value) == false)
                                        {
                                            params.put(key, value);
                                        }
                                    }
                                } catch (Exception e)
                                {
                                }
                                // If uid or orderId is missing or empty in the shareUrl,
                                // sendShareEvent queues nothing, though the success toast is still
                                // shown.
                                sendShareEvent(uri.getQueryParameter("uid"), uri.getQueryParameter("orderId"), params);
                                ToastUtils.showToast("分享成功！");
                            }
                        });
                    }

                    @Override
                    public void onError(Platform platform, int i, final Throwable throwable)
                    {
                        runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                ToastUtils.showToast("分享失敗：" + throwable.getMessage());
                            }
                        });
                    }

                    @Override
                    public void onCancel(Platform platform, int i)
                    {
                        runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                ToastUtils.showToast("取消分享！");
                            }
                        });
                    }
                });
                sharePlatform.share(params);
            }
        });
        shareDialog.show();
    }

    /**
     * Queues a ShareActivityJob on the background job queue only when both uid and orderId are
     * non-empty; otherwise nothing is reported and no message says so.
     */
    void sendShareEvent(String uid, String orderId, HashMap<String, String> params)
    {
        if (!TextUtils.isEmpty(uid) && !TextUtils.isEmpty(orderId))
        {
            JobQueueManager.getInstance(getApplicationContext()).addJobInBackground(new ShareActivityJob(uid, orderId, params));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Replaces the WebView's client with the one built in the constructor; until this runs, no
        // custom URL is intercepted.
        webView.setWebViewClient(webViewClient);
    }

    /**
     * Handles request code 1 only. A grant of CALL_PHONE as the first permission places the call
     * directly with ACTION_CALL on callUri. A denial, or an empty result as when the request is
     * cancelled, falls back to opening callUri with ACTION_VIEW.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (1 == requestCode)
        {
            if (grantResults.length > 0 && permissions[0].equalsIgnoreCase(Manifest.permission.CALL_PHONE) && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                // The call is skipped while callUri is null. The permission is checked again
                // before ACTION_CALL because that action requires it.
                if (callUri != null)
                {
                    Intent intent = new Intent(Intent.ACTION_CALL, callUri);
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED)
                    {
                        startActivity(intent);
                    }
                }
            } else
            {
                try
                {
                    // If nothing handles this intent, startActivity throws and the toast is shown
                    // instead.
                    Intent intent = new Intent(Intent.ACTION_VIEW, callUri);
                    startActivity(intent);
                } catch (Exception e)
                {
                    ToastUtils.showToast("未打开拨号权限");
                }
            }
        }
    }
}
