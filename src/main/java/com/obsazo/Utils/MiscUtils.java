package com.obsazo.Utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import com.obsazo.Utils.AndroidBridge.Callback;

import java.util.ArrayList;

public class MiscUtils {
	/**
	 * Pending callbacks. Each request code is the list size right after adding, so code n maps to
	 * index n-1. An answered entry is set to null, so the others keep their index.
	 */
	private static ArrayList<Callback> requests = new ArrayList<Callback>();

	@SuppressLint("NewApi")
	public static void RequestPermission(Activity currentActivity, String[] permissions, Callback callback ) {		
		// Before Android M, permissions are granted at install, so success is reported at once.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
			callback.callBack("true");
		}else{
			ArrayList<String> newPermissions = new ArrayList<String>();
			//check which permission is not yet granted, if its granted it sends true to the callback, if not add it to array
			for(int i = 0; i<permissions.length; i++){
				if(currentActivity.checkSelfPermission(permissions[i]) != PackageManager.PERMISSION_GRANTED){
					newPermissions.add(permissions[i]);
				}
			}

			// When everything is already granted, no system dialog is shown and the callback fires
			// before this method returns.
			if(newPermissions.size() == 0){
				callback.callBack("true");
			}else{
				//all permissions that are not yet granted
				requests.add(callback);
				currentActivity.requestPermissions(newPermissions.toArray(new String[newPermissions.size()]), requests.size());
			}


		}		  
	}

	public static void DidReceivePermissionResult(int requestCode, String[] permissions, int[] grantResults) {
		// Request codes start at 1, hence the minus one.
		Callback callback = requests.set(requestCode-1, null);

		// an interrupted request delivers empty arrays
		if(permissions.length == 0){
			callback.callBack("false");
			return;
		}

		for(int i = 0; i<permissions.length; i++){
			if(permissions.length == 0 || permissions[i].equals("") || permissions[i] == null || grantResults[i] == PackageManager.PERMISSION_DENIED)
			{
				callback.callBack("false");
				return;
			}

		}

		// Reached only when every returned permission was granted.
		callback.callBack("true");
	}

}
