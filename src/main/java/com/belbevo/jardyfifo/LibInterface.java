/*
 * Provides a lazily created singleton whose interface methods are bound to a native library loaded
 * at class initialisation, plus a start-up helper for an activity. startGameZoneIfNotRunning first
 * looks for a "FromGameZone" intent extra and does nothing when it is present. Otherwise it asks
 * the native existence check about SINGLE_INSTANCE_NAME, kills its own process when the answer is
 * 1, and else launches the other package's launcher activity, passing the caller's package name,
 * then kills its own process.
 */
package com.belbevo.jardyfifo;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.util.Log;

import java.util.List;

public class LibInterface implements IGameInterface {
	private static LibInterface _instance = null;

	/**
	 * The unlocked check serves later calls quickly; the re-check inside the lock keeps two racing
	 * first callers from each constructing an instance.
	 */
	public static LibInterface getInstance() {
		if (_instance != null) {
			return _instance;
		}
		synchronized (LibInterface.class) {
			if (_instance == null) {
				_instance = new LibInterface();
			}
		}
		return _instance;
	}

	private LibInterface() {
	}

	// JNI
	static {
		// Runs once when the class is first initialised, before any native method below can be
		// called; if the library can't be loaded, initialisation fails with an
		// UnsatisfiedLinkError.
		System.loadLibrary("dygameinterface");
	}

	private String TAG = "LibInterface";
	private String GAME_ZONE_PACKAGE_NAME = "com.belbevo.gamezone2";

	/**
	 * The instance name that startGameZoneIfNotRunning passes to the native existence check.
	 */
	public static String SINGLE_INSTANCE_NAME = "GAME_ZONE_SOCKET_SINGLE";

	public native int InterfaceFifoClnStart(String socketName);

	public native void InterfaceFifoStop(int sockfd);

	public native int InterfaceFifoStatus(int sockfd);

	public native String InterfaceFifoRead(int sockfd);

	public native int InterfaceFifoWrite(int sockfd, String msg);

	/**
	 * 等待消息
	 * 
	 * @param sockfd
	 * @param time
	 */
	public native int InterfaceFifoWaitMsg(int sockfd, long time);

	public native int GamezoneExistCheckStart(String InstanceName);

	public native void GamezoneExistCheckStop(int sockfd);

	public native int GamezoneCheckIsExist(String InstanceName);

	public void startGameZoneIfNotRunning(Activity act) {
		Log.e(TAG, "20140128_1");
		String sParam = GetParameter(act, "FromGameZone");
		// GetParameter maps a missing intent, missing extras or missing key to "", so any
		// non-empty value skips both the check and the launch.
		if (sParam.length() > 0) {
			return;
		}
		int iSingle = GamezoneCheckIsExist(LibInterface.SINGLE_INSTANCE_NAME);// ,该程序已经存在

		Log.i(TAG, "startGameZoneIfNotRunning, iSingle=" + iSingle);

		// Only exactly 1 counts as already running; 0, negatives or any other value fall through
		// to the launch.
		if (iSingle == 1) {
			Log.e(TAG, "startGameZoneIfNotRunning, GameZone is running(So File).");
			android.os.Process.killProcess(android.os.Process.myPid());
			return;
		}

		// If the launch fails, LaunchGameZone returns -1 before killing, so the current process
		// keeps running; that result is ignored here.
		LaunchGameZone(act, GAME_ZONE_PACKAGE_NAME, act.getPackageName());
	}

	/**
	 * Starts the launcher activity of sPackageName, passing the caller's package as the GameName
	 * extra, then kills the current process and returns 0; returns -1 when it can't be started.
	 */
	private int LaunchGameZone(Activity act, String sPackageName, String sGameName) {
		Log.i(TAG, "sPackageName = " + sPackageName + " , sGameName = " + sGameName);

		PackageManager pkgMgt = act.getPackageManager();
		boolean bFind = false;

		Intent query = new Intent(Intent.ACTION_MAIN);
		query.addCategory(Intent.CATEGORY_LAUNCHER);
		List<ResolveInfo> launchers = pkgMgt.queryIntentActivities(query, 0);

		// Fallback class used when no launcher activity of the target package is found.
		String sClassName = "com.belbevo.gamezone2.Logo";
		// Takes the first launcher activity whose owning application package equals sPackageName.
		for (int j = 0; j < launchers.size(); j++) {
			ResolveInfo ri = launchers.get(j);
			ActivityInfo ai = ri.activityInfo;
			String sCurPackageName = ai.applicationInfo.packageName;

			if (sPackageName.equals(sCurPackageName)) {
				sClassName = ai.name;
				bFind = true;
				break;
			}
		}

		// A miss is only logged; the launch is still tried with the fallback class name.
		if (!bFind) {
			Log.e(TAG, "not find PackageName:" + sPackageName);
		}

		Log.i(TAG, "Try launch GameZone, sPackageName = " + sPackageName + " , Class Name = " + sClassName);

		Intent intent = new Intent(Intent.ACTION_MAIN);
		// Needed so the activity can be started as a new task, apart from this process, which is
		// about to be killed.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setComponent(new ComponentName(sPackageName, sClassName));
		Bundle bundle = new Bundle();
		bundle.putString("GameName", sGameName);
		intent.putExtras(bundle);
		try {
			act.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			return -1;
		}
		android.os.Process.killProcess(android.os.Process.myPid());
		return 0;
	}

	private String GetParameter(Activity act, String sPara) {
		String sRtn = "";
		Log.i(TAG, "sPara = " + sPara);
		try {
			// If getExtras returns null, the getString call throws and the catch leaves sRtn as
			// "".
			Intent intent = act.getIntent();
			Bundle bundle = intent.getExtras();
			sRtn = bundle.getString(sPara);
		} catch (Exception e) {
			Log.i(TAG, " GetParameter : error");
		}

		// getString returns null for an absent key; normalising to "" lets callers test length()
		// without a null check.
		if (sRtn == null) {
			sRtn = "";
		}

		return sRtn;
	}

	/**
	 * Scans running processes for one named like GAME_ZONE_PACKAGE_NAME, ignoring case; a null
	 * process list counts as not running.
	 */
	@SuppressWarnings("deprecation")
	private boolean checkGameZoneRunning(Activity act) {

		ActivityManager am = (ActivityManager) act.getSystemService(Context.ACTIVITY_SERVICE);
		List<RunningAppProcessInfo> processList = am.getRunningAppProcesses();
		if (processList == null) {
			return false;
		}
		for (RunningAppProcessInfo process : processList) {
			if (GAME_ZONE_PACKAGE_NAME.equalsIgnoreCase(process.processName)) {
				return true;
			}
		}
		return false;
	}
}
