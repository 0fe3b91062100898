/*
 * A fixed set of permission name strings, filled once when the class loads, for contains checks on
 * exact names.
 */
package com.elrotro.mgarden.utils;

import java.util.HashSet;

public class Permissions {

    /**
     * Public and mutable: any caller's change is visible everywhere, and the set has no
     * synchronization.
     */
    public static final HashSet<String> DANGEROUS_PERMISSIONS = new HashSet<String>();
    static
    {
        // Grouped as calendar, camera, contacts, location, microphone, phone, sensors, SMS and
        // storage; blank lines separate the groups.
        DANGEROUS_PERMISSIONS.add("android.permission.READ_CALENDAR");
        DANGEROUS_PERMISSIONS.add("android.permission.WRITE_CALENDAR");

        DANGEROUS_PERMISSIONS.add("android.permission.CAMERA");

        DANGEROUS_PERMISSIONS.add("android.permission.READ_CONTACTS");
        DANGEROUS_PERMISSIONS.add("android.permission.WRITE_CONTACTS");
        DANGEROUS_PERMISSIONS.add("android.permission.GET_ACCOUNTS");

        DANGEROUS_PERMISSIONS.add("android.permission.ACCESS_FINE_LOCATION");
        DANGEROUS_PERMISSIONS.add("android.permission.ACCESS_COARSE_LOCATION");

        DANGEROUS_PERMISSIONS.add("android.permission.RECORD_AUDIO");

        DANGEROUS_PERMISSIONS.add("android.permission.READ_PHONE_STATE");
        DANGEROUS_PERMISSIONS.add("android.permission.CALL_PHONE");
        DANGEROUS_PERMISSIONS.add("android.permission.READ_CALL_LOG");
        DANGEROUS_PERMISSIONS.add("android.permission.WRITE_CALL_LOG");
        // This entry has a different prefix from the rest, so lookups must use the full exact
        // string.
        DANGEROUS_PERMISSIONS.add("com.android.voicemail.permission.ADD_VOICEMAIL");
        DANGEROUS_PERMISSIONS.add("android.permission.USE_SIP");
        DANGEROUS_PERMISSIONS.add("android.permission.PROCESS_OUTGOING_CALLS");

        DANGEROUS_PERMISSIONS.add("android.permission.BODY_SENSORS");

        DANGEROUS_PERMISSIONS.add("android.permission.RECEIVE_SMS");
        DANGEROUS_PERMISSIONS.add("android.permission.RECEIVE_WAP_PUSH");
        DANGEROUS_PERMISSIONS.add("android.permission.RECEIVE_MMS");
        DANGEROUS_PERMISSIONS.add("android.permission.READ_CELL_BROADCASTS");

        // Both storage permissions are listed, so a caller checking either name gets a match.
        DANGEROUS_PERMISSIONS.add("android.permission.READ_EXTERNAL_STORAGE");
        DANGEROUS_PERMISSIONS.add("android.permission.WRITE_EXTERNAL_STORAGE");

    }

}
