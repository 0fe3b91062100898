/*
 * Confirmation dialog with a message over a background image. The cancel button stays hidden until
 * setCancelText gets non-empty text. Either button dismisses the dialog and then forwards the
 * click to the listener passed to showWithImage, which also sets the window width and loads the
 * image before showing. Touching outside cancels the dialog.
 */
package com.elrotro.mgarden.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.elrotro.appstore.lo.R;

public class ConfirmDialog extends Dialog implements View.OnClickListener {

    TextView messageView;
    SimpleDraweeView bgImage;

    View.OnClickListener clickListener;
    boolean blockBack;

    public ConfirmDialog(Context context) {
        super(context, R.style.loadingDialog);
        setContentView(R.layout.dialog_del);

        findViewById(R.id.buttonOk).setOnClickListener(this);
        findViewById(R.id.buttonCancel).setOnClickListener(this);

        // Hidden by default; only setCancelText makes it visible.
        findViewById(R.id.buttonCancel).setVisibility(View.GONE);

        bgImage = (SimpleDraweeView) findViewById(R.id.bg);
        setCanceledOnTouchOutside(true);

        messageView = (TextView) findViewById(R.id.msg);
    }


    public void setOkText(String text) {
        ((Button) findViewById(R.id.buttonOk)).setText(text);
    }

    public void showWithImage(String message, View.OnClickListener listener, int image) {
        this.clickListener = listener;
        messageView.setText(message);
        WindowManager.LayoutParams params = getWindow().getAttributes();
        // The width is 90% of the shorter screen side, so 1080x1920 gives 972 px in both
        // orientations.
        int min = Math.min(getContext().getResources().getDisplayMetrics().widthPixels, getContext().getResources().getDisplayMetrics().heightPixels);
        params.width = (int) (min * 0.9f);
        getWindow().setAttributes(params);


        // The image is a resource id. It is also set as the placeholder, so it shows while the
        // controller loads, and the old controller is reused through setOldController.
        ImageRequest request = ImageRequestBuilder.newBuilderWithResourceId(image).setAutoRotateEnabled(true).build();
        DraweeController draweeController = Fresco.newDraweeControllerBuilder().setImageRequest(request).setOldController(bgImage.getController()).build();
        bgImage.getHierarchy().setPlaceholderImage(image);
        bgImage.setController(draweeController);

        super.show();
    }

    public void setCancelText(String text) {

        // Null or empty text hides the button; any other text shows it.
        findViewById(R.id.buttonCancel).setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
        ((Button) findViewById(R.id.buttonCancel)).setText(text);
    }

    @Override
    public void onClick(View v) {
        // The dialog closes before the listener runs; the listener gets the clicked view and can
        // tell the buttons apart by its id.
        dismiss();
        if (clickListener != null)
            clickListener.onClick(v);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // When blockBack is true this returns true for every key, not just back.
        return blockBack || super.onKeyDown(keyCode, event);
    }
}
