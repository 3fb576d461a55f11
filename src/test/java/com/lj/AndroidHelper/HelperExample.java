/*
 * Runs Helper's calls once, the way a game would, and prints each result instead of asserting it.
 * The activity is built first, and then battery, memory, storage, device ids and install
 * permission are set on it. Only after that does Helper.init receive the activity, so every later
 * call reads the prepared state. The storage warning is read only after the main looper is idled.
 */
package com.lj.AndroidHelper;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

// Unity's part, played under Robolectric: the game's activity starts, the phone has its state, a game script calls Helper.
@RunWith(RobolectricTestRunner.class)
public class HelperExample {
	@Test
	public void run() {
		// setup() takes the activity through create, start and resume, so Helper is handed a live
		// activity.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

		// the phone's state that Robolectric leaves empty
		activity.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
			.putExtra(BatteryManager.EXTRA_LEVEL, 42).putExtra(BatteryManager.EXTRA_SCALE, 100));
		// This gives 6 GiB total (6 << 30) and 1 GiB free (1 << 30). By the rule HelperTest
		// checks, getMemorySize should print a third of the total, 2 GiB, because that exceeds the
		// free 1 GiB.
		ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
		memoryInfo.totalMem = 6L << 30;
		memoryInfo.availMem = 1L << 30;
		shadowOf((ActivityManager)activity.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memoryInfo);
		// The path gets 50000 free blocks. At the 4096-byte block size HelperTest assumes, that is
		// 204,800,000 bytes, so the 100 MB check passes and the 1 GB check fails and raises the
		// warning dialog.
		ShadowStatFs.registerStats("/data", 100000, 50000, 50000);
		Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
		shadowOf((TelephonyManager)activity.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Without this, installApk returns false and asks for the permission instead of starting
		// the install.
		shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);

		// the game script
		Helper.init(activity);
		System.out.println("getAssetSize = " + Helper.getAssetSize("config.txt"));
		System.out.println("getAssetBytes = " + new String(Helper.getAssetBytes("config.txt")).trim());
		System.out.println("getCurrentAvailableMemorySize = " + Helper.getCurrentAvailableMemorySize());
		System.out.println("getMemorySize = " + Helper.getMemorySize());
		System.out.println("getCurrentBatteryLevel = " + Helper.getCurrentBatteryLevel());
		System.out.println("checkStorageTotalSize(/data, 100 MB) = " + Helper.checkStorageTotalSize("/data", 100L << 20));
		System.out.println("checkStorageTotalSize(/data, 1 GB) = " + Helper.checkStorageTotalSize("/data", 1L << 30));
		// The warning dialog is found only after the queued main-looper work has run.
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("storage warning = " + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		System.out.println("installApk = " + Helper.installApk("/sdcard/game.apk"));
		// installApk starts the installer through the activity, and the recorded intent shows the
		// file URI and package MIME type it used.
		Intent install = shadowOf(activity).getNextStartedActivity();
		System.out.println("install intent = " + install.getData() + " " + install.getType());
		System.out.println("getExternalStoragePath = " + Helper.getExternalStoragePath());
		System.out.println("getDeviceID = " + Helper.getDeviceID());
		System.out.println("getIMEI = " + Helper.getIMEI());
		// getMac reads the host's network files, so this line differs from machine to machine.
		System.out.println("getMac = " + Helper.getMac());
	}
}
