package com.elrotro.mgarden.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.util.UUID;

public class DeviceIdUtils {
	public static String deviceId = "";

	/**
	 * Fills the static deviceId once per process. The second check under the class lock stops two
	 * threads from computing it at the same time.
	 */
	public DeviceIdUtils(Context c) {
		if (TextUtils.isEmpty(deviceId)) {
			synchronized (DeviceIdUtils.class) {
				if (TextUtils.isEmpty(deviceId)) {
					final SharedPreferences prefs = c.getSharedPreferences(
							"device_id.xml", Context.MODE_PRIVATE);
					final String id = prefs.getString("device_id", null);

					if (id != null) {
						// Use the ids previously computed and stored in the
						// prefs file
						deviceId = UUID.fromString(id).toString();

					} else {

						final String androidId = Settings.Secure.getString(
								c.getContentResolver(), Settings.Secure.ANDROID_ID);

						// Use the Android ID unless it's broken, in which case
						// fallback on deviceId,
						// unless it's not available, then fallback on a random
						// number which we store
						// to a prefs file
						try {
							// The Android ID is hashed into a name-based UUID. Otherwise the
							// telephony ID is used, and failing both, a random UUID.
							if (androidId != null && !"9774d56d682e549c".equals(androidId)) {
								deviceId = UUID.nameUUIDFromBytes(
										androidId.getBytes("utf-8")).toString();
							} else {
								final String telephonyId = ((TelephonyManager) c
										.getSystemService(Context.TELEPHONY_SERVICE))
										.getDeviceId();
								deviceId = telephonyId != null ? UUID
										.nameUUIDFromBytes(
												telephonyId.getBytes("utf-8"))
										.toString() : UUID.randomUUID()
										.toString();
							}
						} catch (UnsupportedEncodingException e) {
							throw new RuntimeException(e);
						}

						// Write the value out to the prefs file
						prefs.edit()
								.putString("device_id", deviceId.toString())
								.commit();

					}
				}
			}
		}
	}
}
