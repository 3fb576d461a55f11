/*
 * Checks each Helper call against state planted through Robolectric shadows. Before every test a
 * fresh activity is built and passed to Helper.init, so the shadows a test sets belong to the
 * context Helper reads. Dialogs and started activities are inspected only after the main looper is
 * idled, because they show up only once queued work runs. Helper's static asset-size cache is
 * reached by reflection and cleared, so no cached entry carries over between tests.
 */
package com.lj.AndroidHelper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class HelperTest {
	private Activity activity;

	@Before
	public void startGame() {
		// A new activity per test means shadow state such as memory info and permissions starts
		// empty in every test.
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		Helper.init(activity);
	}

	@Test
	public void assetSizeAndBytes() throws Exception {
		// The cache is static, since get(null) reads it, so it outlives each test. Both names are
		// removed in finally, even when an assertion fails.
		Field cache = Helper.class.getDeclaredField("_fileSizeTable");
		cache.setAccessible(true);
		try {
			// The asset holds "level=1" plus a newline, which is 8 bytes. A missing asset gives -1
			// for its size and null for its bytes.
			assertEquals(8, Helper.getAssetSize("config.txt"));
			assertArrayEquals("level=1\n".getBytes(StandardCharsets.UTF_8), Helper.getAssetBytes("config.txt"));
			assertEquals(-1, Helper.getAssetSize("missing.txt"));
			assertNull(Helper.getAssetBytes("missing.txt"));
		} finally {
			Map<?, ?> sizes = (Map<?, ?>)cache.get(null);
			sizes.remove("config.txt");
			sizes.remove("missing.txt");
		}
	}

	@Test
	public void memory() {
		// With 9000 total and 1000 free, the size expected is a third of the total, 3000. Once
		// free memory reaches 5000, which is above that third, the free figure is expected
		// instead.
		setMemory(9000L, 1000L);
		assertEquals(1000L, Helper.getCurrentAvailableMemorySize());
		assertEquals(3000L, Helper.getMemorySize());
		setMemory(9000L, 5000L);
		assertEquals(5000L, Helper.getMemorySize());
	}

	private void setMemory(long total, long available) {
		ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
		info.totalMem = total;
		info.availMem = available;
		shadowOf((ActivityManager)activity.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(info);
	}

	@Test
	public void batteryLevel() {
		activity.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
			.putExtra(BatteryManager.EXTRA_LEVEL, 30).putExtra(BatteryManager.EXTRA_SCALE, 200));
		// The level is scaled by the extra scale: 30 / 200 = 0.15.
		assertEquals(0.15f, Helper.getCurrentBatteryLevel(), 0.0001f);
	}

	@Test
	public void storageCheck() {
		ShadowStatFs.registerStats("/data", 1000, 512, 512); // 512 blocks of 4096 bytes = 2 MB free
		// The free space, 512 * 4096 = 2,097,152 bytes, equals 2 << 20 exactly, so a request of
		// exactly the free size passes and shows no dialog.
		assertTrue(Helper.checkStorageTotalSize("/data", 2L << 20));
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// 7 MiB is more than the 2 MiB free, so the check fails and queues a warning.
		assertFalse(Helper.checkStorageTotalSize("/data", 7L << 20));
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(warning.isShowing());
		// The 5 in the message is 7 MB needed minus 2 MB free.
		assertEquals("存储空间不足，要更新游戏5MB。", shadowOf(warning).getMessage().toString());
	}

	@Test
	public void installWithPermission() {
		shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
		assertTrue(Helper.installApk("/sdcard/game.apk"));
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		// The path is sent as a file URI with the package-archive MIME type, and the new-task flag
		// is set.
		assertEquals("file:///sdcard/game.apk", intent.getDataString());
		assertEquals("application/vnd.android.package-archive", intent.getType());
		assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
	}

	@Test
	public void installWithoutPermissionAsksForIt() {
		shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(false);
		// The second call while the first dialog is still up adds no dialog, so only one is shown
		// after idling.
		assertFalse(Helper.installApk("/sdcard/game.apk"));
		assertFalse(Helper.installApk("/sdcard/game.apk"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, ShadowDialog.getShownDialogs().size());
		// Cancelling closes the dialog without opening settings, and a later call may show the
		// dialog again.
		ShadowAlertDialog.getLatestAlertDialog().cancel(); // back or a touch outside
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(Helper.installApk("/sdcard/game.apk"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, ShadowDialog.getShownDialogs().size());
		// The positive button opens the unknown-sources settings screen for this package.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent settings = shadowOf(activity).getNextStartedActivity();
		assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
		assertEquals("package:" + activity.getPackageName(), settings.getDataString());

		// Once the permission is granted, the same call starts the install and returns true.
		shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
		assertTrue(Helper.installApk("/sdcard/game.apk"));
	}

	@Test
	public void externalStoragePath() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// A mounted card gives the external directory; a removed one falls back to the root
		// directory.
		assertEquals(Environment.getExternalStorageDirectory().getPath(), Helper.getExternalStoragePath());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		assertEquals(Environment.getRootDirectory().getPath(), Helper.getExternalStoragePath());
	}

	@Test
	public void deviceIds() throws Exception {
		Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
		assertEquals("a1b2c3d4e5f60718", Helper.getDeviceID());
		shadowOf((TelephonyManager)activity.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("490154203237518");
		assertEquals("490154203237518", Helper.getIMEI());

		// The expected MAC is read from the same files on the machine running the test, so the
		// assertion holds whichever interface exists. It is empty when neither file exists.
		String mac = "";
		if (new File("/sys/class/net/wlan0/address").exists()) {
			mac = new String(Files.readAllBytes(Paths.get("/sys/class/net/wlan0/address"))).trim();
		} else if (new File("/sys/class/net/eth0/address").exists()) {
			// The eth0 value is uppercased and cut to 17 characters, six hex pairs and five
			// colons, which drops its trailing newline.
			mac = new String(Files.readAllBytes(Paths.get("/sys/class/net/eth0/address"))).toUpperCase().substring(0, 17);
		}
		assertEquals(mac, Helper.getMac());
	}
}
