/*
 * Modal loading dialog with a Wave spinner and a message line. The back key is swallowed so the
 * user cannot close it. If autoDismiss is set, each showMessage schedules a dismiss through a
 * main-thread runnable, and cancel and dismiss both remove that runnable.
 */
package com.elrotro.mgarden.ui.base;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.TextView;

import com.github.ybq.android.spinkit.SpinKitView;
import com.github.ybq.android.spinkit.style.Wave;
import com.elrotro.appstore.lo.R;

public class LoadingDialog extends Dialog {

    public LoadingDialog(Context context) {
        // The content view is set here so the views exist by the time onCreate looks them up.
        super(context, R.style.loadingDialog);

        setContentView(R.layout.loading);
    }

    static Handler mainHandler = new Handler(Looper.getMainLooper());

    Runnable dismissRunnable = new Runnable() {
        @Override
        public void run() {
            dismiss();
        }
    };

    boolean autoDismiss;

    private SpinKitView spinKitView;

    TextView messageView;

    public void showMessage(CharSequence message) {
        // show must come before setText, because messageView is only assigned in onCreate, which
        // runs on the first show.
        super.show();
        messageView.setText(message);
        mainHandler.removeCallbacks(dismissRunnable);
        if (autoDismiss) {
            // With autoDismiss set, the dialog closes 10 ms after each showMessage; any earlier
            // pending close is removed first.
            mainHandler.postDelayed(dismissRunnable, 10);
        }
    }

    @Override
    public void cancel()
    {
        super.cancel();
        // Removing the pending auto-dismiss stops it from firing after the dialog has been closed.
        mainHandler.removeCallbacks(dismissRunnable);
    }

    @Override
    public void dismiss()
    {
        super.dismiss();
        mainHandler.removeCallbacks(dismissRunnable);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        spinKitView = (SpinKitView) findViewById(R.id.spin_kit);
        // The Wave style is attached here rather than in the layout.
        Wave spinStyle = new Wave();
        spinKitView.setIndeterminateDrawable(spinStyle);
        messageView = (TextView)findViewById(R.id.msg);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true; // swallow this event
        }
        return super.onKeyDown(keyCode, event);
    }
}
