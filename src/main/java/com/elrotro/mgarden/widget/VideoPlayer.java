/*
 * Plays a video in a full-screen Dialog that holds a VideoView. Both completion and playback
 * errors call close, which dismisses the dialog unless it is already gone or the activity is
 * finishing.
 */
package com.elrotro.mgarden.widget;

import android.app.Activity;
import android.app.Dialog;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.VideoView;

/**
 * Plays one video (a content Uri) full screen over the activity and closes when it ends or
 * cannot be played.
 */
public class VideoPlayer {
    private final Activity activity;
    /**
     * The dialog of the most recent play call; each call replaces it.
     */
    private Dialog dialog;

    public VideoPlayer(Activity activity) {
        this.activity = activity;
    }

    public void play(Uri uri) {
        dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        // Not cancelable, so the back key does not close it; only close does.
        dialog.setCancelable(false);
        VideoView videoView = new VideoView(activity);
        FrameLayout frame = new FrameLayout(activity);
        frame.addView(videoView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, android.view.Gravity.CENTER));
        dialog.setContentView(frame);
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                close();
            }
        });
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                close();
                // Returning true marks the error as handled, so the completion listener is not
                // called as well.
                return true;
            }
        });
        // setVideoURI prepares the player in the background, and start asks it to play as soon as
        // it is ready.
        videoView.setVideoURI(uri);
        dialog.show();
        videoView.start();
    }

    void close() {
        // The guard makes extra calls do nothing, whether play was never called or the dialog is
        // already closed; it also skips the dismiss while the activity is finishing.
        if (dialog != null && dialog.isShowing() && !activity.isFinishing()) {
            dialog.dismiss();
        }
    }
}
