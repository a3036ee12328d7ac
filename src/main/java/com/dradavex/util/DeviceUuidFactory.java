package com.dradavex.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.io.UnsupportedEncodingException;
import java.util.UUID;

/**
 * A UUID that stays the same for this install: made from the device's ANDROID_ID, unless that is
 * missing or the value many devices share, and then random; kept in preferences.
 */
public class DeviceUuidFactory {
	static final String PREFS_FILE = "device_id.xml";
	static final String PREFS_DEVICE_ID = "device_id";
	/** The ANDROID_ID that a whole series of devices reports. */
	static final String BROKEN_ANDROID_ID = "9774d56d682e549c";

	private static UUID sUuid;

	public DeviceUuidFactory(Context context) {
		synchronized (DeviceUuidFactory.class) {
			if (sUuid != null) return;
			SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
			String id = prefs.getString(PREFS_DEVICE_ID, null);
			if (id != null) {
				sUuid = UUID.fromString(id);
				return;
			}
			String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
			try {
				sUuid = androidId != null && !BROKEN_ANDROID_ID.equals(androidId)
						? UUID.nameUUIDFromBytes(androidId.getBytes("utf8")) : UUID.randomUUID();
			} catch (UnsupportedEncodingException e) {
				throw new RuntimeException(e);
			}
			prefs.edit().putString(PREFS_DEVICE_ID, sUuid.toString()).commit();
		}
	}

	public UUID getDeviceUuid() {
		return sUuid;
	}
}
