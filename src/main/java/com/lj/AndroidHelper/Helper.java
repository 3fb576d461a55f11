/*
 * Wraps Android system services for a game engine's native side, which logs under the "Unity" tag.
 * init must run first, because every other method reads the activity, asset manager or activity
 * manager it stores in static fields. Asset sizes are cached in a shared table; the other methods
 * report memory, battery, storage and device identifiers. The storage check and the APK install
 * both post an AlertDialog to the main looper through a Handler, so they can be called from any
 * thread. Both return at once, without waiting for the user.
 */
package com.lj.AndroidHelper;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.os.StrictMode;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.FileReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.Reader;
import java.util.Hashtable;

/**
 * Only static methods and fields, so there is one shared state per process, set by init.
 */
public class Helper {
	static Activity _activity;
	/**
	 * Maps each asset path to its byte size, or to -1 if opening the asset failed.
	 */
	private static Hashtable<String, Integer> _fileSizeTable = new Hashtable<String, Integer>();
	private static AssetManager _assetManager;
	private static ActivityManager _activityManager;
	
	// 初始化一下之后要使用的对象
	public static void init(Object activity) {
		// The argument is cast unchecked, so anything that is not an Activity throws
		// ClassCastException here.
		_activity = (Activity)activity;
		_assetManager = _activity.getAssets();
		_activityManager = (ActivityManager)_activity.getSystemService(Context.ACTIVITY_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
			StrictMode.setVmPolicy(builder.build());
		}
	}
	
	public static int getAssetSize(String assetFilePath) {
		// Failures are cached as -1 too, so a missing asset is opened only once, and later calls
		// return -1 without retrying.
		if (!_fileSizeTable.containsKey(assetFilePath)) {
			try {
				InputStream is = _assetManager.open(assetFilePath);	
				// available() is taken as the size of the whole asset.
				_fileSizeTable.put(assetFilePath, is.available());
				is.close();
			} catch(Exception e) {
				_fileSizeTable.put(assetFilePath, -1);
			}
		}
		return _fileSizeTable.get(assetFilePath);
	}
	
	public static byte[] getAssetBytes(String assetFilePath) {
		// Stays null when the asset cannot be opened, so callers must check for null.
		byte[] buffer = null;
		try {
			InputStream is = _assetManager.open(assetFilePath);			
			buffer = new byte[is.available()];
		    is.read(buffer);
		    is.close();
		} catch (Exception e) {
			System.out.print(e);
		}
		return buffer;
	}
	
	
	public static long getCurrentAvailableMemorySize() {
		ActivityManager.MemoryInfo outInfo = new ActivityManager.MemoryInfo();
		_activityManager.getMemoryInfo(outInfo);
		return outInfo.availMem;
	}
	
	public static long getMemorySize() {
		ActivityManager.MemoryInfo outInfo = new ActivityManager.MemoryInfo();
		_activityManager.getMemoryInfo(outInfo);
		// Returns the larger of a third of total RAM and the RAM free now; for example, total 6 GB
		// and 1.5 GB free gives 2 GB.
		return Math.max(outInfo.totalMem / 3, outInfo.availMem);
	}
	
	public static float getCurrentBatteryLevel() {
    	// Passing a null receiver returns the last sticky battery broadcast without registering
    	// anything.
    	Intent batteryIntent = _activity.getApplicationContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    	int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
    	int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
    	// Gives a fraction, not a percent: level 45 on scale 100 yields 0.45.
    	return (float)level / scale;
	}
	
	public static boolean checkStorageTotalSize(String path, long checkSize) {
		StatFs statFs = new StatFs(path);
		long availableSize = 0;
		// Before API 18 there is no getAvailableBytes, so the free space is block size times the
		// number of available blocks.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
		    long blockSize = statFs.getBlockSize();
		    availableSize = blockSize * statFs.getAvailableBlocks();
		} else {
			availableSize = statFs.getAvailableBytes();
		}

		Log.i("Unity", "checkStorageTotalSize checkSize = " + checkSize + ", availableSize = " + availableSize);
		// Integer division floors the shortfall to whole MB. Needing 300 MB with 250 MB free gives
		// 50; a shortfall under 1 MB gives 0 and passes.
		long needMbSize = (checkSize - availableSize) / 1024 / 1024;
		if (needMbSize <= 0) return true;
		final long showNeedMbSize = needMbSize;
		Handler handler = new Handler(_activity.getMainLooper(), new Handler.Callback()
        {
            public boolean handleMessage(Message msg)
            {
            	// Both buttons finish the activity and end the process, so the game cannot go on
            	// after a failed check.
            	new AlertDialog.Builder(_activity)
            		.setTitle("警告")
            		.setMessage("存储空间不足，要更新游戏"+showNeedMbSize+"MB。")
            		.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            			@Override
                    		public void onClick(DialogInterface dialog, int which) {
            				_activity.finish();
            				System.exit(0);
            		}})
            		.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            			@Override
                		public void onClick(DialogInterface dialog, int which) {
            				_activity.finish();
            				System.exit(0);
            		}})
            		.show();
                return false;
            }
        });
		handler.sendEmptyMessage(0);
		// Returns before the dialog is shown; false means the dialog is on its way.
		return false;
	}
        /**
         * Set while the permission dialog is pending, so repeated calls do not stack more dialogs;
         * only the settings button or cancelling the dialog clears it.
         */
        static boolean requestPermissionsing = false;

	public static boolean installApk(String path) {
	    if (requestPermissionsing) return false;	
		// 是否有安装位置来源的权限
	    	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !_activity.getPackageManager().canRequestPackageInstalls()) {
                // 没有权限，申请
		Handler handler = new Handler(_activity.getMainLooper(), new Handler.Callback()
		{
		    public boolean handleMessage(Message msg)
		    {
		    		PackageManager pm =_activity.getPackageManager();
                ApplicationInfo applicationInfo;
                try
                {
                    applicationInfo = pm.getApplicationInfo(_activity.getPackageName(), 0);
                }
                catch (PackageManager.NameNotFoundException e)
                {
                    e.printStackTrace();
                    // If the app's own package cannot be found, no dialog appears, and the flag
                    // set after posting stays true.
                    return false;
                }
                new AlertDialog.Builder(_activity)
                        .setTitle(applicationInfo.loadLabel(pm).toString())
                        .setIcon(applicationInfo.loadIcon(pm))
                        .setMessage("出于安全考虑，已禁止您的手机安装来自此来源的位置应用。")
                        .setPositiveButton("设置", new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                final Uri packageURI = Uri.parse("package:" + _activity.getPackageName());
                                final Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageURI);
                                _activity.startActivity(settingsIntent);
                                // The user may still deny the permission in settings, so the
                                // caller has to call installApk again afterwards.
                                requestPermissionsing = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                requestPermissionsing = false;
                            }
                        })
                .show();
		        return false;
		        }
		    });
			    handler.sendEmptyMessage(0);
			    // Set after posting, on the caller's thread, while the dialog itself is built
			    // later on the main thread.
			    requestPermissionsing = true;
			return false;
		} else {
          Intent i = new Intent(Intent.ACTION_VIEW);
          i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          // Opens the system installer on the raw file path; NEW_TASK starts it in its own task.
          i.setDataAndType(Uri.parse("file://" + path), "application/vnd.android.package-archive");
          _activity.startActivity(i);
	        	return true;
		}
	}
	
	public static String getExternalStoragePath() {
		// Falls back to the system root directory when external storage is not mounted.
		String path = Environment.getRootDirectory().getPath();	
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			path = Environment.getExternalStorageDirectory().getPath();
		}
		return path;
	}
	
     public static String getDeviceID() {
         return  Settings.Secure.getString(_activity.getContentResolver(), Settings.Secure.ANDROID_ID); 
     }
     
     public static String getIMEI() {
    	 TelephonyManager telephonyMgr = (TelephonyManager)_activity.getSystemService(Context.TELEPHONY_SERVICE);
 		return telephonyMgr.getDeviceId();
     }
     
     public static String getMac() {
    	 String mac = "";
    	 
    	 try{
    		String strCommand = "cat /sys/class/net/wlan0/address ";
    			
            Process p = Runtime.getRuntime().exec(strCommand);
            InputStreamReader ir = new InputStreamReader(p.getInputStream());
            LineNumberReader input = new LineNumberReader(ir);
                 
            String line = "";
            // Keeps only the first line that is not null, trimmed. Empty output leaves mac as "".
            while (line != null ) {
                line = input.readLine();
                if(line != null){
                	mac = line.trim();
               	 	break;
                }
            }
            input.close();
            p.destroy();
    	 }
    	 catch (Exception ex) {  
			ex.printStackTrace();
    	 }
    	
    	 if(mac == null || "".equals(mac)){
	    	//another method handles this, while wlan0 not exist
	    	String address = "/sys/class/net/eth0/address";
	    	try {
	    		// The first 17 characters match the colon-separated form of a six-byte address,
	    		// uppercased. A shorter file throws here, the exception is caught, and mac stays
	    		// empty.
	    		mac = loadFileAsString(address).toUpperCase().substring(0,17);
	    	} catch (Exception e) {
	    		e.printStackTrace();
	    	}
    	 }
    	 
    	 
    	 return mac;
    }


     /**
      * The file is closed only when reading succeeds, since an exception skips the close.
      */
     static String loadFileAsString(String address) throws Exception {
         FileReader fr = new FileReader(address);
         String str = loadReaderAsString(fr);
         fr.close();

         return str;
     }
     static String loadReaderAsString(Reader reader) throws Exception
     {
         StringBuilder str = new StringBuilder();
         char[] buf = new char[4096];
         int chars = reader.read(buf, 0, buf.length);
         // read returns -1 at the end of the stream, which ends the loop. Each pass appends only
         // the chars actually read, in chunks of up to 4096. The caller owns and closes the
         // reader.
         while (chars >= 0) {
           str.append(buf, 0, chars);
           chars = reader.read(buf, 0, buf.length);
         }
         return str.toString();
     }
}
