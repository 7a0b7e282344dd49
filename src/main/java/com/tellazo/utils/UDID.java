/*
 * Gives a per-install device identifier that is created once, stored in a file in the app's files
 * directory, and cached in memory. On first creation it hashes ANDROID_ID into a name-based UUID.
 * If that value is unusable, it hashes the telephony device ID instead, and otherwise it uses a
 * random UUID. Each ID is tagged with a prefix that names its source.
 */
package com.tellazo.utils;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.tellazo.shoppoints.SPApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.UUID;

public class UDID {
	private static final String INSTALLATION = "INSTALLATION";
	private static String sID = null;

	/**
	 * Synchronized, so the file is written and read at most once per process; later calls return
	 * the cached value.
	 */
	public synchronized static String id() {
		if (sID == null) {
			File installation = new File(SPApplication.getInstance().getFilesDir(), INSTALLATION);
			try {
				if (!installation.exists())
					writeInstallationFile(installation);
				sID = readInstallationFile(installation);
			} catch (Exception e) {
				// Any I/O failure is thrown again unchecked, so callers get no null ID.
				throw new RuntimeException(e);
			}
		}
		return sID;
	}

	private static String readInstallationFile(File installation) throws IOException {
		RandomAccessFile f = new RandomAccessFile(installation, "r");
		byte[] bytes = new byte[(int) f.length()];
		f.readFully(bytes);
		f.close();
		// Decoded with the platform default charset, matching the getBytes() used when the file
		// was written.
		return new String(bytes);
	}

	private static void writeInstallationFile(File installation) throws IOException {
		String id = null;
		try {
			String android_id = Settings.Secure.getString(SPApplication.getInstance().getContentResolver(),
					Settings.Secure.ANDROID_ID);

			// An empty ANDROID_ID and one fixed value are treated as unusable and fall through to
			// the device ID.
			if (!TextUtils.isEmpty(android_id) && !"9774d56d682e549c".equals(android_id)) {
				id = "androidid|" + UUID.nameUUIDFromBytes(android_id.getBytes("utf8")).toString();
			} else {
				// Any exception here, including a missing permission, is swallowed and leaves id
				// null.
				final String deviceId = ((TelephonyManager) SPApplication.getInstance().getSystemService(
						Context.TELEPHONY_SERVICE)).getDeviceId();
				if (deviceId != null) {
					id = "androidimei|" + UUID.nameUUIDFromBytes(deviceId.getBytes("utf8")).toString();
				}
			}
		} catch (Exception e) {
		}

		// This is the fallback when neither hardware ID was available, so a random UUID is used
		// instead.
		if (id == null) {
			id = "androidguid|" + UUID.randomUUID().toString();
		}

		Log.d("UDID", "Device udid is " + id);

		// This overwrites any existing file with the new ID.
		FileOutputStream out = new FileOutputStream(installation);
		try {
			out.write(id.getBytes());
		} finally {
			out.close();
		}
	}
}
