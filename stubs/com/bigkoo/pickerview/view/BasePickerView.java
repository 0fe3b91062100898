// Stand-in for Android-PickerView (com.bigkoo:pickerview, not served by any registry): the base of its
// picker dialogs. BaseActivity holds one only to close it on Back (isShowing, dismiss); the app never
// builds a picker, so no picker UI is written here.
package com.bigkoo.pickerview.view;

import android.content.Context;

public class BasePickerView {
    private boolean showing;

    public BasePickerView(Context context) {
    }

    /**
     * Nothing sets showing to true, so this is always false here; the library's picker reports
     * true while it is shown.
     */
    public boolean isShowing() {
        return showing;
    }

    public void dismiss() {
        showing = false;
    }
}
