package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;

import java.io.File;

/**
 * Small replacement for the Play expansion downloader's client side (not served by any registry):
 * starts the download service while the app's main expansion file is missing.
 */
public class DownloaderClientMarshaller {

	/**
	 * Starts serviceClass when main.&lt;versionCode&gt;.&lt;package&gt;.obb is missing from the
	 * app's OBB folder, Android/obb/&lt;package&gt; on shared storage. Returns true when the service
	 * was started.
	 */
	@SuppressWarnings("deprecation")
	public static boolean startDownloadServiceIfRequired(Context context, Intent intent, Class<?> serviceClass)
			throws PackageManager.NameNotFoundException {
		String packageName = context.getPackageName();
		int versionCode = context.getPackageManager().getPackageInfo(packageName, 0).versionCode;
		File obbDir = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + packageName);
		File mainFile = new File(obbDir, "main." + versionCode + "." + packageName + ".obb");
		if (mainFile.exists()) {
			return false;
		}
		Intent service = new Intent(context, serviceClass);
		if (intent.getExtras() != null) {
			service.putExtras(intent.getExtras());
		}
		context.startService(service);
		return true;
	}
}
