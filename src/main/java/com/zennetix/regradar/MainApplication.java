/*
 * Holds the app-wide Context and instance in static fields set in onCreate, and gives static
 * helpers that depend on them: a device identifier computed once and cached, the version name and
 * code read from the package manager, and a lazily configured shared image loader. Every helper
 * reads instance or context, so they work only after onCreate has run.
 */
package com.zennetix.regradar;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.telephony.TelephonyManager;

import com.nostra13.universalimageloader.cache.disc.DiskCache;
import com.nostra13.universalimageloader.cache.disc.impl.ext.LruDiscCache;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.zennetix.regradar.controller.AccountManager;
import com.zennetix.regradar.utils.SecurityUtils;
import com.zennetix.regradar.utils.StringUtils;

import java.io.File;
import java.io.IOException;

public class MainApplication extends Application {

	private static Context context;

	private static MainApplication instance;

	@Override
	public void onCreate() {
		super.onCreate();
		// Set before AccountManager is initialized, so getContext and the helpers here already
		// return this application if that initialization reaches them.
		context = this;
		instance = this;
		AccountManager.getInstance().initialize();
	}

	public static Context getContext() {
		return context;
	}

	private static String did;
	/**
	 * Tries sources in order: IMEI, Build.SERIAL, an MD5 of the stored device_id preference, then
	 * an MD5 of the Wi-Fi MAC. Each later source is used only when the value so far fails
	 * StringUtils.verifyDeviceId. A non-null result is kept in did, and later calls return it
	 * without repeating the lookups.
	 */
	public static String getDeviceIdentifier() {
		if (did == null) {
			TelephonyManager tm=(TelephonyManager) instance.getSystemService(Context.TELEPHONY_SERVICE);//电话服务，获取取手机信息
			did = tm.getDeviceId();//IMEI
			if (!StringUtils.verifyDeviceId(did)) {
				//不合法
				did = Build.SERIAL;
			}
			if (!StringUtils.verifyDeviceId(did)) {
				//不合法
				SharedPreferences preferences = context.getSharedPreferences("device_id.xml", Context.MODE_PRIVATE);
				String uuid = preferences.getString("device_id", null);
				did = SecurityUtils.md5(uuid);
			}
			if (!StringUtils.verifyDeviceId(did)) {
				//还是不合法
				WifiManager wm = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
				String m_szWLANMAC = wm.getConnectionInfo().getMacAddress();
				did = SecurityUtils.md5(m_szWLANMAC);
			}
		}

		return did;
	}

	public static String getVersionName() {
		// Returned as "Unknown" when the package lookup throws.
		String versionName = "Unknown";
		try {
			PackageManager manager = instance.getPackageManager();
			PackageInfo info = manager.getPackageInfo(instance.getPackageName(), 0);
			versionName = info.versionName;
		} catch(Exception e) {
			e.printStackTrace();
		}
		return versionName;
	}

	public static int getVersionCode() {
		// Stays 1 if the package lookup throws.
		int versionCode = 1;
		try {
			PackageManager manager = instance.getPackageManager();
			PackageInfo info = manager.getPackageInfo(instance.getPackageName(), 0);
			versionCode = info.versionCode;
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		return versionCode;
	}
	
	private static ImageLoader imageLoader;
	/**
	 * 获取图片加载器（已经初始化）
	 * @return
	 */
	public static ImageLoader getImageLoader() {
		// Configured only on the first call; later calls return the same loader, already
		// initialized.
		if (imageLoader == null) {
			imageLoader = ImageLoader.getInstance();

			String path = Environment.getExternalStorageDirectory() + "/guahao";
			// A cache given here replaces the size setting below, so it keeps the 50 MB limit itself.
			// Left null when the folder can't be opened, the builder makes its own 50 MB cache.
			DiskCache diskCache = null;
			try {
				diskCache = new LruDiscCache(new File(path), new Md5FileNameGenerator(), 50 * 1024 * 1024);
			} catch (IOException e) {
				e.printStackTrace();
			}
			// LIFO runs the most recently queued load first, and denying multiple sizes keeps one
			// decoded size per image in the memory cache.
			ImageLoaderConfiguration imageLoaderConfiguration = new ImageLoaderConfiguration.Builder(context)
					.threadPriority(3)
					.denyCacheImageMultipleSizesInMemory()
					.diskCacheFileNameGenerator(new Md5FileNameGenerator())
					.diskCacheSize(50 * 1024 * 1024) // 50 MB
					.tasksProcessingOrder(QueueProcessingType.LIFO)
					.diskCache(diskCache)
					.build();

			imageLoader.init(imageLoaderConfiguration);
		}

		return imageLoader;
	}
}
