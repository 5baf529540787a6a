/*
 * Wraps one FroyoCamera in static calls: init builds it for an activity and preview view and
 * starts the native side, and a started flag lets pause and resume reopen the camera only after
 * startCamera.
 */
package com.velvaro;

import android.app.Activity;
import android.view.SurfaceView;

public class ZapcodeScan {
	
	// jni calls
	private static native void nativeInit();
    public static native int addTarget(String name);

    // global members
    private static boolean mCameraStarted = false;
    private static FroyoCamera mCamera;
    
    public static void init(Activity act, SurfaceView cameraView){
    	//camera
    	mCamera = new FroyoCamera(act, cameraView);
    	nativeInit();
    }
    
    public static void startCamera(){
    	if (!mCameraStarted){
    		mCamera.open();
    		mCameraStarted = true;
    		// Selects a back camera on the UI thread, closing and reopening what open just
    		// started.
    		mCamera.useCamera(false);
    	}
    }
    
    public static void stopCamera(){
    	if (mCameraStarted){
    		mCamera.close();
    		mCameraStarted = false;
    	}
    }
    
    public static void onPause(){
    	if (mCameraStarted){
    		mCamera.close();
    	}
    }
    
    public static void onResume(){
    	if (mCameraStarted){
    		mCamera.open();
    	}
    }
}
