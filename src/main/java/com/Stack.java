package com;

import android.content.ContentResolver;
import android.provider.Settings;
import android.telephony.TelephonyManager;

public class Stack {
	// Settings.Secure 里的值，如 ANDROID_ID
	public static String secureGetString(ContentResolver resolver, String name) {
		return Settings.Secure.getString(resolver, name);
	}
	
	// 电话模块的设备号（IMEI）
	public static String getDeviceId(TelephonyManager telephonyMgr) {
		return telephonyMgr.getDeviceId();
	}
}
