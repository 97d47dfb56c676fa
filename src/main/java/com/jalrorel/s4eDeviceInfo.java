/*
 * Answers device and app queries: screen size, storage path and free bytes, network state,
 * identifiers, and a checksum of the installed package. Most queries reach the platform through
 * Game.getActivity(), so that activity must be available before they are called. Both screen-size
 * getters share getScreenSize, and both free-space paths end in getSpaceForFile. The class keeps
 * no fields, so each call reads fresh values.
 */
package com.jalrorel;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.StatFs;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Display;

import com.jalrorel.hcsdk.Game;

import java.lang.reflect.Method;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

class s4eDeviceInfo {
	@SuppressLint("NewApi")
	public int s4eDeviceGetRealWidth() {
		// Recomputed on every call, so the result follows the orientation at call time.
		Point screenSize = getScreenSize();
		return screenSize.x;
	}

	@SuppressLint("NewApi")
	public int s4eDeviceGetRealHeight() {
		Point screenSize = getScreenSize();
		return screenSize.y;
	}

	public String s4eDeviceGetSdCardPath() {
		return Environment.getExternalStorageDirectory().getPath();
	}

	public long s4eDeviceGetCRC() {

		// Zero doubles as the failure result: any exception resets it. A missing classes.dex entry
		// gives a null entry, and the NullPointerException it causes is caught the same way.
		long ans = 0;
		try {

			String packageName = Game.getActivity().getPackageName();
			PackageManager pm = Game.getActivity().getPackageManager();
			String apkDir = pm.getApplicationInfo(packageName, 0).sourceDir;

			ZipFile apkFile = new ZipFile(apkDir);
			ZipEntry classesEntry = apkFile.getEntry("classes.dex");
			ans = classesEntry.getCrc();
			apkFile.close();

			PackageInfo pInfo = pm.getPackageInfo(packageName,
					PackageManager.GET_SIGNATURES);
			// Only the first signing certificate is hashed.
			byte[] data = pInfo.signatures[0].toByteArray();
			CRC32 crcObj = new CRC32();
			// CRC32.getValue() fits in 32 bits, so shifting it left by 32 and OR-ing a known dex
			// CRC keeps both. For example, signature CRC 0x1 and dex CRC 0x2 give 0x100000002.
			crcObj.update(data, 0, data.length);
			// signature CRC in the high 32 bits, classes.dex CRC in the low 32 bits
			ans = ((long) crcObj.getValue()) << 32 | ans;

		} catch (Exception e) {
			e.printStackTrace();
			ans = 0;
		}
		return ans;
	}

	public String s4eDeviceGetID() {
		TelephonyManager tm = (TelephonyManager) Game.getActivity()
				.getSystemService(Context.TELEPHONY_SERVICE);
		// Unlike the SIM query below, exceptions here are not caught and reach the caller.
		return tm.getDeviceId();
	}

	public String s4eDeviceGetSMSC() {
		String SMSC = null;
		try {
			TelephonyManager tm = (TelephonyManager) Game.getActivity()
					.getSystemService(Context.TELEPHONY_SERVICE);
			// Stores the SIM operator code. If the lookup throws, null is returned.
			SMSC = tm.getSimOperator();
			Log.e("SMSC TEST", "SMSC: " + SMSC);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return SMSC;
	}

	public String s4eDeviceGetPackageName() {
		return Game.getActivity().getPackageName();
	}

	public String s4eDeviceGetSysId() {
		// Manufacturer and model joined by a single space.
		return android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL;
	}

	public boolean s4eDeviceCheckInternetConnection() {
		ConnectivityManager cm = (ConnectivityManager) Game.getActivity()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		// No active network counts as not connected.
		if (ni != null)
			return ni.isConnected();
		else
			return false;
	}

	public long s4eDeviceGetFreeSpace(boolean isExternal) {
		long ans;
		// True reads the external storage directory and false reads the data directory. The result
		// is in bytes.
		if (isExternal) {
			Log.v("GET FREE SPACE", "External Free Space:");
			ans = getExternalFreeSpace();
		} else {
			Log.v("GET FREE SPACE", "Internal Free Space:");
			ans = getInternalFreeSpace();
		}
		return ans;
	}

	@SuppressLint("NewApi")
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private Point getScreenSize() {
		Log.e("RESOLUTION TEST", "RESOLUTION START");
		Activity activity = Game.getActivity();
		Display display = activity.getWindowManager().getDefaultDisplay();
		int screenWidth = 0, screenHeight = 0;

		try {
			// The methods are looked up by name at runtime. If either is absent, the catch block
			// uses getWidth/getHeight, and the orientation adjustment is skipped.
			Method mGetRawW = Display.class.getMethod("getRawWidth");
			Method mGetRawH = Display.class.getMethod("getRawHeight");
			// raw sizes are put in order by the orientation check below
			screenWidth = (Integer) mGetRawH.invoke(display);
			screenHeight = (Integer) mGetRawW.invoke(display);
			int orientation = activity.getResources().getConfiguration().orientation;
			// For example, in portrait with 1920 and 1080 read, width 1920 exceeds height 1080, so
			// the values are swapped to 1080x1920. Any other orientation value leaves them as
			// read.
			switch (orientation) {
			case Configuration.ORIENTATION_PORTRAIT: {
				if (screenWidth > screenHeight) {
					int t = screenWidth;
					screenWidth = screenHeight;
					screenHeight = t;
				}
				break;
			}
			case Configuration.ORIENTATION_LANDSCAPE: {
				if (screenWidth < screenHeight) {
					int t = screenWidth;
					screenWidth = screenHeight;
					screenHeight = t;
				}
				break;
			}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			screenWidth = display.getWidth();
			screenHeight = display.getHeight();
		}
		Log.e("RESOLUTION TEST", "RESOLUTION END: SIZE: " + screenWidth + " "
				+ screenHeight);
		return new Point(screenWidth, screenHeight);
	}

	private long getExternalFreeSpace() {
		return getSpaceForFile(Environment.getExternalStorageDirectory()
				.getPath());
	}

	public long getInternalFreeSpace() {
		return getSpaceForFile(Environment.getDataDirectory().getPath());
	}

	@SuppressWarnings("deprecation")
	private long getSpaceForFile(String pathName) {
		long ans = 0;
		StatFs stat = new StatFs(pathName);
		int availableBlocks = stat.getAvailableBlocks();
		// Casting before multiplying keeps the product from overflowing int. For example,
		// 1,000,000 blocks of 4096 bytes is 4,096,000,000, which is beyond the int range.
		ans = (long) availableBlocks * stat.getBlockSize();
		Log.v("GET FREE SPACE", "freeSpace = " + ans);
		return ans;
	}
}
