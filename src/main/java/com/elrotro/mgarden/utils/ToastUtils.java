/*
 * Shows one custom toast at a time. Each call cancels the previous toast held in the static field,
 * inflates layout_toast with the application context, puts the text in its content TextView, and
 * shows it for LENGTH_LONG.
 */
package com.elrotro.mgarden.utils;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.elrotro.appstore.lo.R;
import com.elrotro.mgarden.MGardenApplication;

public class ToastUtils {
    static Toast toast;

    public static void showToast(CharSequence toastText) {
        try {
            // Null or empty text shows nothing and leaves the current toast on screen. Any
            // exception during inflation or show is swallowed.
            if (!TextUtils.isEmpty(toastText)) {
                if (toast != null) {
                    toast.cancel();
                }
                LayoutInflater layoutInflater = LayoutInflater.from(MGardenApplication.instance);
                toast = new Toast(MGardenApplication.instance);
                View view = layoutInflater.inflate(R.layout.layout_toast, null);//获取布局
                TextView textView = view.findViewById(R.id.content);//获取文本
                textView.setText(toastText);//设置文本
                toast.setDuration(Toast.LENGTH_LONG);//设置显示事件的长短
                toast.setView(view);

                toast.show();
            }
        } catch (Exception e) {}
    }
}
