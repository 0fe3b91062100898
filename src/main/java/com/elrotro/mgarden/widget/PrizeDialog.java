/*
 * Shows a prize image in a dialog and, when the image is tapped, closes and opens the prize's
 * link. The constructor inflates the layout and wires the close button. show() sizes the window
 * from the screen's shorter side, loads the image URL through Fresco with animations autoplaying,
 * and only then attaches the image click handler. That handler picks a target by open mode: modes
 * 0 and 2 open the URL inside the app, and any other mode hands it to the system with ACTION_VIEW.
 */
package com.elrotro.mgarden.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.WindowManager;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.view.SimpleDraweeView;
import com.elrotro.appstore.lo.R;
import com.elrotro.mgarden.data.PrizeBean;
import com.elrotro.mgarden.ui.CourseCenterActivity;
import com.elrotro.mgarden.ui.web.WebViewActivity;

public class PrizeDialog extends Dialog {
    private PrizeBean prize;
    private final SimpleDraweeView image;

    public PrizeDialog(Context context, PrizeBean prize) {
        super(context, R.style.loadingDialog);
        setContentView(R.layout.dialog_prize);
        this.prize = prize;
        image = (SimpleDraweeView) findViewById(R.id.bg);
        findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
    }


    @Override
    public void show() {
        WindowManager.LayoutParams windowParams = getWindow().getAttributes();

        int minLimitSize = Math.min(getContext().getResources().getDisplayMetrics().widthPixels, getContext().getResources().getDisplayMetrics().heightPixels);
        // Sizing from the shorter side keeps the same window in either orientation: on a 1080x1920
        // screen the minimum is 1080, giving an 864x648 window.
        windowParams.width = (int) (minLimitSize * 0.8f);
        windowParams.height = (int) (minLimitSize * 0.6f);

        // The changed attributes only take effect once written back to the window, and this
        // happens before super.show().
        getWindow().setAttributes(windowParams);

        PipelineDraweeControllerBuilder controller = Fresco.newDraweeControllerBuilder().setUri(prize.getImgUrl()).setAutoPlayAnimations(true);
        image.setController(controller.build());
        super.show();
        // The listener is set again on every show, replacing the previous one.
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
                // Dialog wraps its context in a ContextThemeWrapper for the theme; getBaseContext
                // unwraps it to reach the context the dialog was built with. Any other context
                // type makes the tap only dismiss.
                if(prize != null && getContext() instanceof ContextThemeWrapper){
                    Context context = ((ContextThemeWrapper) getContext()).getBaseContext();
                    if (prize.getOpenMode() == 0 || 2 == prize.getOpenMode()) {

                        if (context instanceof Activity) {

                            // When the host is already a WebViewActivity the URL loads in place
                            // instead of stacking another screen.
                            if (context instanceof WebViewActivity) {
                                ((WebViewActivity) context).loadUrl(prize.getUrl());
                            } else {
                                CourseCenterActivity.start((Activity) context, prize.getUrl(), CourseCenterActivity.class);
                            }
                        } else {
                            Intent intent = new Intent(context, CourseCenterActivity.class);
                            intent.putExtra("url", prize.getUrl());
                            // Starting an activity from a non-Activity context requires
                            // FLAG_ACTIVITY_NEW_TASK.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(intent);
                        }
                    } else {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(prize.getUrl()));

                        if(!(context instanceof Activity))
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        context.startActivity(intent);
                    }
                }
            }
        });
    }
}
