/*
 * Base activity that keeps the system bars hidden, reports page start and end plus resume and
 * pause to MobclickAgent, and hands permission and activity results to a PermissionDelegate
 * created in onCreate. It also owns one reusable LoadingDialog. The timed showLoading schedules
 * dismissRunnable on the shared main-thread handler, and dismissLoading and the dialog's dismiss
 * listener both remove it, so an old timeout cannot close a dialog shown later. onDestroy
 * dismisses the dialog, releases the delegate and cancels every okhttp Call held in disposables.
 */
package com.elrotro.mgarden.ui.base;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;

import okhttp3.Call;

import com.bigkoo.pickerview.view.BasePickerView;
import com.elrotro.mgarden.utils.PermissionDelegate;
import com.umeng.analytics.MobclickAgent;

import java.util.LinkedList;

public class BaseActivity extends AppCompatActivity {

    /**
     * Static, so all activities share one handler; everything posted to it runs on the main
     * thread.
     */
    static Handler mainHandler = new Handler(Looper.getMainLooper());

    LoadingDialog loadingDialog;

    PermissionDelegate permissionDelegate;

    /**
     * Each Call added here is cancelled in onDestroy, and then the list is cleared.
     */
    LinkedList<Call> disposables = new LinkedList<Call>();

    @Override
    protected void onResume() {
        super.onResume();

        // Applied again on each resume; the listener set in onCreate handles changes while the
        // activity is visible.
        hideSystemUi(getWindow());

        MobclickAgent.onPageStart(getClass().getSimpleName());
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();

        MobclickAgent.onPageEnd(getClass().getSimpleName());
        MobclickAgent.onPause(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // The whole result goes to the delegate and super is not called.
        permissionDelegate.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    public void hideSystemUi(Window window) {
        // One flag set is used from KITKAT onward and another on older versions; the values are
        // used as they stand.
        int uiOption = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? 5894 : 1799;
        window.getDecorView().setSystemUiVisibility(uiOption);
    }

    Runnable dismissRunnable = new Runnable() {
        @Override
        public void run() {
            dismissLoading();
        }
    };

    public void showLoading(CharSequence message) {
        // The dialog is created once and then reused, and the dismiss listener is set again on
        // each call; any exception from creating or showing it is printed and swallowed.
        try {
            if (loadingDialog == null)
                loadingDialog = new LoadingDialog(this);
            loadingDialog.showMessage(message);
            loadingDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    mainHandler.removeCallbacks(dismissRunnable);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * @param timeout : msec to dismiss
     */
    public void showLoading(CharSequence message, int timeout) {
        mainHandler.removeCallbacks(dismissRunnable);
        // The timeout has a floor of 3000 ms, so 500 becomes 3000 and 5000 stays 5000. Any pending
        // callback is removed first, so only the latest timeout counts.
        mainHandler.postDelayed(dismissRunnable, timeout < 3000 ? 3000 : timeout);
        showLoading(message);
    }

    public void dismissLoading() {
        try {
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
        } catch (Exception e) {

            e.printStackTrace();

        }
        // This also runs when the dialog was not showing, so a pending timed dismiss never
        // outlives this call.
        mainHandler.removeCallbacks(dismissRunnable);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        permissionDelegate.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Hiding is applied again whenever the system UI visibility changes.
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                hideSystemUi(getWindow());
            }
        });

        permissionDelegate = new PermissionDelegate(this);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        dismissLoading();

        if (permissionDelegate != null) {
            permissionDelegate.onDestroy();
        }
        for (Call d : disposables) {
            // Each cancel failure is ignored so the remaining calls are still cancelled.
            try {
                d.cancel();
            } catch (Exception e) {
            }
        }
        disposables.clear();
    }


    BasePickerView pickerDialog;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean consumed = false;

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back is consumed only when a picker is showing; in every other case default key
            // handling applies.
            if (pickerDialog != null && pickerDialog.isShowing()) {
                pickerDialog.dismiss();
                consumed = true;
            }
        }

        return consumed ? true : super.onKeyDown(keyCode, event);
    }


}
