/*
 * Tests the static hcGameEngine helpers and Game.getActivity() against a Robolectric-built Game.
 * The tests cover system properties read from the package manager and the telephony service,
 * opening a URL through a view intent, and a repeating timer whose ticks EngineShadow counts.
 * Activity checking is on, so starting an intent that nothing resolves fails instead of being
 * recorded.
 */
package com.jalrorel.hcsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = EngineShadow.class)
public class HcGameEngineTest {
	private Game game;

	@Before
	public void startGame() {
		game = Robolectric.buildActivity(Game.class).setup().get();
		shadowOf(game.getApplication()).checkActivities(true);
	}

	@Test
	public void startingTheGameMakesItTheRunningActivity() {
		assertSame(game, Game.getActivity());
	}

	@Test
	public void systemPropertiesComeFromTheDevice() throws Exception {
		// The game's own package is reinstalled with this ApplicationInfo, so the package manager
		// reports the chosen sourceDir.
		ApplicationInfo info = game.getPackageManager().getApplicationInfo(game.getPackageName(), 0);
		info.sourceDir = "/data/app/com.jalrorel/base.apk";
		shadowOf(game.getPackageManager()).installPackage(packageWith(info));
		TelephonyManager tm = (TelephonyManager) game.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setDeviceId("355000000000001");
		shadowOf(tm).setSimOperator("26201");
		assertTrue(hcGameEngine.setSystemProperties());
		assertEquals(game.getFilesDir().getPath(), System.getProperty("game.working_directory"));
		assertEquals("/data/app/com.jalrorel/base.apk", System.getProperty("game.apk_full_path"));
		// From /data/app/com.jalrorel/base.apk, the name is the part after the last slash and the
		// directory is the part before it.
		assertEquals("base.apk", System.getProperty("game.apk_name"));
		assertEquals("/data/app/com.jalrorel", System.getProperty("game.apk_directory_path"));
		assertEquals("355000000000001", System.getProperty("game.device.id"));
		// The SMSC property is expected to hold the SIM operator code set above, 26201.
		assertEquals("26201", System.getProperty("wireless.messaging.sms.smsc"));
		assertEquals(Environment.getExternalStorageDirectory().getAbsolutePath(),
				System.getProperty("hardware.sdcard.path"));
	}

	@Test
	public void systemPropertiesFailWithoutAnApkPath() throws Exception {
		ApplicationInfo info = game.getPackageManager().getApplicationInfo(game.getPackageName(), 0);
		// With no sourceDir there is no APK path, so setSystemProperties must report false.
		info.sourceDir = null;
		shadowOf(game.getPackageManager()).installPackage(packageWith(info));
		assertFalse(hcGameEngine.setSystemProperties());
	}

	/**
	 * Keeps the game's package name, so installPackage targets the game's own entry.
	 */
	private static android.content.pm.PackageInfo packageWith(ApplicationInfo info) {
		android.content.pm.PackageInfo p = new android.content.pm.PackageInfo();
		p.packageName = info.packageName;
		p.applicationInfo = info;
		return p;
	}

	@Test
	public void openUrlStartsAViewIntent() {
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("http://localhost/page"));
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new android.content.pm.ActivityInfo();
		browser.activityInfo.packageName = "browser";
		browser.activityInfo.name = "Browser";
		// Registers a handler for exactly this intent; without it the activity check makes openUrl
		// fail, as the next test shows.
		shadowOf(game.getPackageManager()).addResolveInfoForIntent(view, browser);
		assertTrue(hcGameEngine.openUrl("http://localhost/page"));
		Intent started = shadowOf(game).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals("http://localhost/page", started.getDataString());
	}

	@Test
	public void openUrlIsFalseWhenNothingHandlesIt() {
		assertFalse(hcGameEngine.openUrl("http://localhost/page"));
	}

	@Test
	public void aTimerTicksUntilItIsStopped() throws Exception {
		EngineShadow.ticks.clear();
		hcGameEngine.startTimer(7, 5);
		// Ticks come from another thread while this one sleeps; waits at most 1000 rounds of 5 ms,
		// about 5 s, for two ticks.
		for (int i = 0; i < 1000 && EngineShadow.ticks.size() < 2; i++) {
			Thread.sleep(5);
		}
		hcGameEngine.stopTimer(7);
		int stoppedAt = EngineShadow.ticks.size();
		assertTrue(stoppedAt >= 2);
		// No tick may arrive once stopTimer has returned, and every tick must carry id 7.
		Thread.sleep(50);
		assertEquals(stoppedAt, EngineShadow.ticks.size());
		assertEquals(Collections.nCopies(stoppedAt, 7), EngineShadow.ticks);
	}
}
