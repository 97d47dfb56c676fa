/*
 * Checks the device-information bridge against Robolectric's shadowed screen, storage, package,
 * telephony and network services. Each test starts a Game first and sets the shadow state before
 * asking the bridge.
 */
package com.jalrorel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.telephony.TelephonyManager;

import com.jalrorel.hcsdk.Game;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest {
	private Game game;
	private final s4eDeviceInfo info = new s4eDeviceInfo();

	@Before
	public void startGame() {
		game = Robolectric.buildActivity(Game.class).setup().get();
	}

	@Test
	@Config(qualifiers = "w480dp-h800dp-port")
	public void screenSizeIsTheDisplaysInPortraitOrder() {
		// The qualifiers give a 480 by 800 dp portrait screen, so the reported width must be the
		// smaller side.
		int w = info.s4eDeviceGetRealWidth();
		int h = info.s4eDeviceGetRealHeight();
		assertEquals(game.getWindowManager().getDefaultDisplay().getWidth(), w);
		assertEquals(game.getWindowManager().getDefaultDisplay().getHeight(), h);
		assertTrue(w < h);
	}

	@Test
	public void storageGivesPathAndAvailableBytes() {
		String sd = Environment.getExternalStorageDirectory().getPath();
		// registerStats takes total, free and available block counts; the assertions expect free
		// space from the available count, 30 blocks for the card.
		ShadowStatFs.registerStats(sd, 100, 40, 30);
		ShadowStatFs.registerStats(Environment.getDataDirectory().getPath(), 2000000, 1500000, 1200000);
		assertEquals(sd, info.s4eDeviceGetSdCardPath());
		assertEquals(30L * new StatFs(sd).getBlockSize(), info.s4eDeviceGetFreeSpace(true));
		// 1,200,000 blocks of 4096 bytes are past the int range
		assertEquals(1200000L * 4096, info.s4eDeviceGetFreeSpace(false));
		assertEquals(info.s4eDeviceGetFreeSpace(false), info.getInternalFreeSpace());
	}

	@Test
	public void checksumPacksSignatureAndClassesDexCrc() throws Exception {
		// The package's sourceDir is pointed at this one-entry zip so the checksum reads its
		// classes.dex.
		File apk = new File(game.getCacheDir(), "game.apk");
		byte[] dex = "dex\n035".getBytes("UTF-8");
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk));
		zip.putNextEntry(new ZipEntry("classes.dex"));
		zip.write(dex);
		zip.close();
		PackageInfo p = game.getPackageManager().getPackageInfo(game.getPackageName(), 0);
		p.applicationInfo.sourceDir = apk.getPath();
		byte[] cert = { 1, 2, 3, 4 };
		p.signatures = new Signature[] { new Signature(cert) };
		shadowOf(game.getPackageManager()).installPackage(p);

		CRC32 dexCrc = new CRC32();
		dexCrc.update(dex);
		CRC32 certCrc = new CRC32();
		certCrc.update(cert);
		// Signature CRC goes in the high 32 bits and classes.dex CRC in the low 32; getValue()
		// never exceeds 32 bits, so the OR cannot overlap.
		assertEquals(certCrc.getValue() << 32 | dexCrc.getValue(), info.s4eDeviceGetCRC());

		// Rewriting the same path without classes.dex must make the checksum 0, whatever the
		// signature.
		zip = new ZipOutputStream(new FileOutputStream(apk));
		zip.putNextEntry(new ZipEntry("other"));
		zip.close();
		assertEquals(0, info.s4eDeviceGetCRC());
	}

	@Test
	public void identityComesFromTheDevice() {
		TelephonyManager tm = (TelephonyManager) game.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setDeviceId("355000000000001");
		shadowOf(tm).setSimOperator("26201");
		// The SMSC accessor is expected to return the SIM operator code set on the telephony
		// shadow.
		assertEquals("355000000000001", info.s4eDeviceGetID());
		assertEquals("26201", info.s4eDeviceGetSMSC());
		assertEquals("com.jalrorel", info.s4eDeviceGetPackageName());
		assertEquals(Build.MANUFACTURER + " " + Build.MODEL, info.s4eDeviceGetSysId());
	}

	@Test
	public void internetNeedsAConnectedActiveNetwork() {
		ConnectivityManager cm = (ConnectivityManager) game.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Only an active network in the CONNECTED state counts; a disconnected one and no active
		// network both give false.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		assertTrue(info.s4eDeviceCheckInternetConnection());
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
		assertFalse(info.s4eDeviceCheckInternetConnection());
		shadowOf(cm).setActiveNetworkInfo(null);
		assertFalse(info.s4eDeviceCheckInternetConnection());
	}
}
