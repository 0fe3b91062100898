/*
 * Keeps a fixed lookup set of Android permission names that need a runtime grant. Other code can
 * test a permission string against it with contains.
 */
package com.elrotro.mgarden.utils;

import java.util.HashSet;

public class DangerousPermissions {


    /**
     * A public, mutable HashSet filled once by the static block. Lookups need the full permission
     * string and are case-sensitive.
     */
    public static final HashSet<String> dangerousPermissions = new HashSet<String>();

    static {
        // The entries are grouped by Android runtime permission group: calendar, camera, contacts,
        // location, microphone, phone, sensors, SMS and storage.
        dangerousPermissions.add("android.permission.READ_CALENDAR");
        dangerousPermissions.add("android.permission.WRITE_CALENDAR");

        dangerousPermissions.add("android.permission.CAMERA");

        dangerousPermissions.add("android.permission.READ_CONTACTS");
        dangerousPermissions.add("android.permission.WRITE_CONTACTS");
        dangerousPermissions.add("android.permission.GET_ACCOUNTS");

        dangerousPermissions.add("android.permission.ACCESS_FINE_LOCATION");
        dangerousPermissions.add("android.permission.ACCESS_COARSE_LOCATION");

        dangerousPermissions.add("android.permission.RECORD_AUDIO");

        dangerousPermissions.add("android.permission.READ_PHONE_STATE");
        dangerousPermissions.add("android.permission.CALL_PHONE");
        dangerousPermissions.add("android.permission.READ_CALL_LOG");
        dangerousPermissions.add("android.permission.WRITE_CALL_LOG");
        // This entry uses the com.android.voicemail prefix rather than android.permission, so only
        // its full string will match.
        dangerousPermissions.add("com.android.voicemail.permission.ADD_VOICEMAIL");
        dangerousPermissions.add("android.permission.USE_SIP");
        dangerousPermissions.add("android.permission.PROCESS_OUTGOING_CALLS");

        dangerousPermissions.add("android.permission.BODY_SENSORS");

        dangerousPermissions.add("android.permission.RECEIVE_SMS");
        dangerousPermissions.add("android.permission.RECEIVE_WAP_PUSH");
        dangerousPermissions.add("android.permission.RECEIVE_MMS");
        dangerousPermissions.add("android.permission.READ_CELL_BROADCASTS");

        dangerousPermissions.add("android.permission.READ_EXTERNAL_STORAGE");
        dangerousPermissions.add("android.permission.WRITE_EXTERNAL_STORAGE");
    }


}
