/*
 * Keeps app flags (first app launch, first radar use, whether device info was reported) in the
 * private SharedPreferences file "pyp", opened through MainApplication's context on every call, so
 * it needs MainApplication.onCreate to have run. It also holds screen size fields and fixed paths
 * for a downloaded upgrade package.
 */
package com.zennetix.regradar.controller;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import com.zennetix.regradar.MainApplication;

/**
 * 配置文件
 *
 */
public class Config {
    
    private static final String KEY_FIRST_OPEN_APP = "firstOpen";
    private static final String KEY_FIRST_OPEN_RADAR = "firstOpenRadar";
    private static final String KEY_HASREPORT_DEVICE_INFO = "hasReportDevice";

    /**
     * Start at 0; they are not stored in preferences, so they reset with each process.
     */
    public static int SCREEN_WIDTH = 0;
    public static int SCREEN_HEIGHT = 0;

    //安装包名字
    public static final String APK_NAME = "pyp.apk";

    //下载保存目录
    public static final String UPGRADE_DOWNLOAD_PATH = Environment.getExternalStorageDirectory() + "/zennetix/download/";
    
    private Config() {
    }
    
    /**
     * <p>用户是否第一次打开应用程序</p>
     * 
     * @return
     */
    public static boolean isFirstOpenApp() {
        // Defaults to true until setIsFirstOpenApp stores a value.
        return getSharedPreferences().getBoolean(KEY_FIRST_OPEN_APP, true);
    }

    /**
     * <p>表明已经成功上报设备信息</p>
     *
     * @param flag
     */
    public static void setReportDeviceInfo(boolean flag) {
    	// commit writes synchronously, and its boolean result is dropped, so a failed write is not
    	// reported to the caller.
    	getSharedPreferences().edit().putBoolean(KEY_HASREPORT_DEVICE_INFO, flag).commit();
    }

    /**
     * <p>用户设备信息是否已经上报至服务器</p>
     *
     * @return
     */
    public static boolean isReportDeviceInfo() {
    	// Defaults to false, the opposite of the first-open flags.
    	return getSharedPreferences().getBoolean(KEY_HASREPORT_DEVICE_INFO, false);
    }

    /**
     * 设置是否第一次打开应用
     *
     * @param isFirst 是否第一次打开应用
     */
    public static void setIsFirstOpenApp(boolean isFirst) {
    	getSharedPreferences().edit().putBoolean(KEY_FIRST_OPEN_APP, isFirst).commit();
    }

    /**
     * 设置是否第一次使用雷达
     *
     * @param isFirst 是否第一次使用雷达
     */
    public static void setIsFirstOpenRadar(boolean isFirst) {
    	getSharedPreferences().edit().putBoolean(KEY_FIRST_OPEN_RADAR, isFirst).commit();
    }

    /**
     * <p>是否是第一次使用雷达</p>
     *
     * @return
     */
    public static boolean isFirstOpenRader() {
    	return getSharedPreferences().getBoolean(KEY_FIRST_OPEN_RADAR, true);
    }

    private static SharedPreferences getSharedPreferences() {
        return MainApplication.getContext().getSharedPreferences("pyp", Context.MODE_PRIVATE);
    }
}
