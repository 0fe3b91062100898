/*
 * Runs the avatar flow for a host Activity, which must forward its permission and activity results
 * here. A granted camera permission starts the camera, which writes avatar.png to external
 * storage. A camera or picked-image result is cropped with UCrop into a square file in the cache
 * directory. The crop result is uploaded with the stored uid and token, and on success the
 * returned portrait URL is saved to preferences. A LoadingDialog is shown during the upload and
 * closed by both callbacks.
 */
package com.elrotro.mgarden.utils;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.elrotro.mgarden.MGardenApplication;
import com.elrotro.mgarden.bean.AvatarBean;
import com.elrotro.mgarden.bean.BResponceBean;
import com.elrotro.mgarden.account.ApiClient;
import com.elrotro.mgarden.account.BaseResponseCallback;
import com.elrotro.mgarden.ui.base.LoadingDialog;
import com.yalantis.ucrop.UCrop;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

public class AvatarPicker {
    Activity activity;

    public AvatarPicker(Activity activity) {
        this.activity = activity;
    }

    /**
     * Only REQUEST_OPEN_CAMERA is handled. When the first permission in the result is granted, the
     * camera is told to write to the same avatar.png path that the REQUEST_OPEN_CAM case reads
     * back. A denied or empty result does nothing.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_OPEN_CAMERA: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Intent intent = new Intent();
                    intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "avatar.png")));
                    activity.startActivityForResult(intent, REQUEST_OPEN_CAM);
                }
                break;
            }
        }
    }

    private static final int REQUEST_OPEN_CAM = 272;

    private static final int REQUEST_OPEN_PHONE = 273;

    /**
     * Uses UCrop's own request code, so the result of UCrop's start(activity) comes back to the
     * REQUEST_OPEN_CROP case.
     */
    private static final int REQUEST_OPEN_CROP = UCrop.REQUEST_CROP;
    public static final int REQUEST_OPEN_CAMERA = 0x111;

    /**
     * Created on the first crop result and reused on later uploads.
     */
    LoadingDialog loadingDialog;

    /**
     * Any resultCode other than RESULT_OK is ignored, including a cancelled capture or crop, and
     * no upload happens.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case REQUEST_OPEN_CAM: {
                    // Crops the captured photo to a 1:1 ratio of at most 500 by 500 pixels. The
                    // output file name includes an md5 of the current time in milliseconds, so
                    // each crop writes a new cache file.
                    UCrop.of(Uri.fromFile(new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "avatar.png")), Uri.fromFile(new File(MGardenApplication.instance.getCacheDir().getAbsolutePath() + File.separator + "avatar" + HashUtils.md5(System.currentTimeMillis() + "") + ".jpg"))).withAspectRatio(1f, 1f).withMaxResultSize(500, 500).start(activity);
                    break;
                }
                case REQUEST_OPEN_PHONE: {
                    // data.getData() is the picked image's URI. The crop settings and the
                    // cache-file naming match the camera path.
                    UCrop.of(data.getData(), Uri.fromFile(new File(MGardenApplication.instance.getCacheDir().getAbsolutePath() + File.separator + "avatar" + HashUtils.md5(System.currentTimeMillis() + "") + ".jpg"))).withAspectRatio(1f, 1f).withMaxResultSize(500, 500).start(activity);
                    break;
                }
                case REQUEST_OPEN_CROP: {
                    // The crop output is a file URI in the cache directory, which URI.create and
                    // new File turn back into a File for the upload.
                    Uri resultUri = UCrop.getOutput(data);
                    if (loadingDialog == null) {
                        loadingDialog = new LoadingDialog(activity);
                    }
                    loadingDialog.showMessage("保存头像···");
                    Map<String, String> params = new HashMap<>();
                    params.put("uid", PreferencesUtils.getString(MGardenApplication.instance, "SP_UID_KEY"));
                    params.put("token", PreferencesUtils.getString(MGardenApplication.instance, "SP_TOKEN_KEY"));
                    // BaseResponseCallback is given AvatarBean.class, which is why onSuccess can
                    // cast the bean it receives to AvatarBean.
                    ApiClient.uploadFile("http://files.example:80/app_file/portraitAction_updateMarketPortrait.do", new File(URI.create(resultUri.toString())), params, new BaseResponseCallback(AvatarBean.class) {
                        @Override
                        public void onSuccess(BResponceBean baseBean) {
                            if (loadingDialog != null) {
                                loadingDialog.dismiss();
                            }
                            AvatarBean avatarBean = (AvatarBean) baseBean;
                            // A result of 1 counts as success and stores the returned portrait URL
                            // under SP_AVATAR_URI_KEY. Any other value shows the server's
                            // description instead.
                            if (avatarBean.getResult() == 1) {
                                ToastUtils.showToast("头像保存成功 o((≧▽≦o");
                                PreferencesUtils.putString(MGardenApplication.instance, "SP_AVATAR_URI_KEY", avatarBean.getHeadPortraitUrl());
                            } else {
                                ToastUtils.showToast(baseBean.getDescription());
                            }
                        }

                        @Override
                        public void onNetworkError(IOException e) {
                            if (loadingDialog != null) {
                                loadingDialog.dismiss();
                            }
                            ToastUtils.showToast(e.getMessage());
                        }
                    });

                    break;
                }
            }
        }
    }

    /**
     * Clears the Activity reference. The permission and result handlers all start activities
     * through this field, so they rely on it being set.
     */
    public void detach() {
        activity = null;
    }
}
