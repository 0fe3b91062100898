/*
 * Receives the permission and activity results that its activity forwards, and does nothing with
 * them. It keeps a reference to the activity from construction until onDestroy.
 */
package com.elrotro.mgarden.utils;

import android.app.Activity;
import android.content.Intent;

/**
 * BaseActivity's hook for permission and activity results. No screen asks it for a permission,
 * so it only holds its activity until onDestroy.
 */
public class PermissionDelegate {
    private Activity activity;

    public PermissionDelegate(Activity activity) {
        this.activity = activity;
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onDestroy() {
        // Drops the activity reference, so the delegate no longer keeps a destroyed activity
        // reachable.
        activity = null;
    }
}
