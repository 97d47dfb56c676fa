/*
 * Bridges native game code to Android. It publishes app paths, a device id, the SIM operator and
 * the external storage path as Java system properties, and it opens URLs in an external viewer. It
 * also runs repeating timers whose ticks call back into native code through handleTimer.
 * setSystemProperties and openUrl both depend on Game.getActivity() returning a live activity. All
 * timers share one static Timer thread and a list that stopTimer searches by id.
 */
package com.jalrorel.hcsdk;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class hcGameEngine {

	/**
	 * Implemented in native code and called once per tick for the given id; the returned value is
	 * ignored.
	 */
	public static native boolean handleTimer(int id);

	private static ArrayList<GameTimerTask> timerTasks = new ArrayList<GameTimerTask>();

	private static Timer gameTimer = new Timer();

	// Returns the first available id: IMEI, then Wi-Fi MAC, then ANDROID_ID, else "".
	private static String getUniqueDeviceId(final Context context)
	{
		ArrayList<String> deviceIds = new ArrayList<String>(4);

		WifiManager wm = (WifiManager) context.getSystemService( Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wm != null ? wm.getConnectionInfo() : null;

		TelephonyManager mobileInfo = ((TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE));
		deviceIds.add(mobileInfo != null ? mobileInfo.getDeviceId() : null);
		deviceIds.add(wifiInfo != null ? wifiInfo.getMacAddress() : null);
		deviceIds.add(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
		deviceIds.add("");

		String deviceId = "";

		for(int i=0; i < deviceIds.size(); i++)
			if(deviceIds.get(i) != null)
			{
				deviceId = deviceIds.get(i);
				break;
			}

		return deviceId;
	}

	public static boolean openUrl(String url)
	{
		try
		{
		Intent i = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(url));
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		Game.getActivity().startActivity(i);
		}
		catch (ActivityNotFoundException e)
		{
			Log.e(hcGameEngine.class.getSimpleName(), "openURL error!!!! URL = " + url);
			// Only ActivityNotFoundException is turned into false; any other exception from
			// parsing or starting the activity propagates to the caller.
			return false;
		}

		return true;
	}

	public static boolean setSystemProperties()
	{
		Context ctx = Game.getActivity();
		try
		{
			System.setProperty("game.working_directory", ctx.getFilesDir().getPath());

			String apk_path = ctx.getPackageManager().getApplicationInfo(ctx.getPackageName(), 0).sourceDir;
			System.setProperty("game.apk_full_path", apk_path);

			// For sourceDir "/data/app/x/base.apk" the last slash is at 11, so pos is 12: the name
			// becomes "base.apk" and the directory "/data/app/x".
			int pos = apk_path.lastIndexOf('/') + 1;

			System.setProperty("game.apk_name", apk_path.substring(pos));
			System.setProperty("game.apk_directory_path", apk_path.substring(0, pos - 1));
		}
		catch(Exception e)
		{
			e.printStackTrace();
			// Failure here returns false before the device, SIM and storage properties are set,
			// whereas the later sections fall back to "" and still return true.
			return false;
		}

		try
		{
			System.setProperty("game.device.id", getUniqueDeviceId(ctx));
		}
		catch (Exception e)
		{
			e.printStackTrace();
			System.setProperty("game.device.id", "");
		}

		try
		{
			TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
			System.setProperty("wireless.messaging.sms.smsc", tm.getSimOperator());
		}
		catch(Exception e)
		{
			e.printStackTrace();
			System.setProperty("wireless.messaging.sms.smsc", "");
		}

		try
		{
			File sdcard = Environment.getExternalStorageDirectory();
			System.setProperty("hardware.sdcard.path", sdcard.getAbsolutePath());
		}
		catch(Exception e)
		{
			e.printStackTrace();
			System.setProperty("hardware.sdcard.path", "");
		}		

		return true;
	}

	public static boolean startTimer(int timerManagedIndex, long millis)
	{
		GameTimerTask task = new GameTimerTask(timerManagedIndex);
		timerTasks.add(task);
		// The same value is used for delay and period, so ticks come after millis and then every
		// millis; Timer rejects a negative delay or a non-positive period with
		// IllegalArgumentException.
		gameTimer.schedule(task, millis, millis);

		return true;
	}

	public static void stopTimer(int timerManagedIndex)
	{
		// Only the first task with a matching id is cancelled, so an id started twice needs two
		// stops; an unknown id does nothing.
		for(int i = 0; i < timerTasks.size(); ++i)
		{
			GameTimerTask task = timerTasks.get(i);

			if(task.timerId == timerManagedIndex)
			{
				task.cancel();
				timerTasks.remove(i);
				break;
			}
		}
	}

	private static class GameTimerTask extends TimerTask
	{
		public final int timerId;

		public GameTimerTask(int timerId)
		{
			this.timerId = timerId;
		}

		@Override
		public void run()
		{			
			// Runs on the Timer's background thread, not the UI thread.
			hcGameEngine.handleTimer(timerId);
		}
	}
}
