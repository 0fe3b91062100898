/*
 * A sharing chooser with two WeChat targets. A tap dismisses the dialog and passes the chosen
 * ShareSDK platform name to the listener. show() sets the width to 90% of the screen's shorter
 * side. Touching outside cancels without notifying the listener.
 */
package com.elrotro.mgarden.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.WindowManager;

import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.elrotro.appstore.lo.R;

public class ShareDialog extends Dialog implements View.OnClickListener {


    public ShareDialog(Context context) {
        super(context,R.style.loadingDialog);
        setContentView(R.layout.dialog_share);
        setCanceledOnTouchOutside(true);
        findViewById(R.id.wechat).setOnClickListener(this);
        findViewById(R.id.wechatmoments).setOnClickListener(this);
    }

    /**
     * Optional. When it is null, a tap only closes the dialog.
     */
    ShareListener listener;

    public void setListener(ShareListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        // Dismissal comes first, so the dialog closes even for ids the switch does not handle.
        dismiss();
        switch (v.getId()) {
            case R.id.wechat:
                if(listener != null) listener.onShare(Wechat.NAME);
                break;
            case R.id.wechatmoments:
                if(listener != null) listener.onShare(WechatMoments.NAME);
                break;
            default:
                break;
        }
    }

    @Override
    public void show() {
        WindowManager.LayoutParams params =
                getWindow().getAttributes();
        int minLimitSize = Math.min(getContext().getResources().getDisplayMetrics().widthPixels, getContext().getResources().getDisplayMetrics().heightPixels);
        // On a 1080x1920 screen this gives a width of 972 px, and the height is left to the
        // layout.
        params.width = (int) (minLimitSize * 0.9f);
        getWindow().setAttributes(params);
        super.show();
    }

    public interface ShareListener {
        void onShare(String platformName);
    }
}
