/*
 * Connects Unity calls to the native scanner through shared static state and a singleton that
 * serves as the camera surface's holder callback. Init must run first, because it sets the
 * activity, camera view, overlay view and preferences that the other methods use. StartTracking
 * opens the camera, after an 8200 ms delay the first time or once PlayVideo ends. The next
 * surfaceChanged pauses and hides Unity and starts InitTimer's polling. The first code found plays
 * the success animation, then StopTracking restores Unity and the code goes to the receiver set by
 * SetCodeReceiver.
 */
package com.obsazo.VelvaroSDK;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.obsazo.Utils.VideoPlayer.VideoPlayerInterface;
import com.obsazo.Utils.ViewUtils;
import com.unity3d.player.UnityPlayer;
import com.velvaro.ZapcodeScan;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Bridges Unity to the Velvaro scanner. As the camera surface's callback, it starts result polling
 * once the surface is ready.
 */
public class AndroidBridge implements SurfaceHolder.Callback {
	
	/**
	 * Receives the scanned code string when a scan completes.
	 */
	public interface CallBack {
		void callBack(String result);
	}

	private static final String VIDEO_NAME = "MLPEGFPOScan";
	private static final String VIDEO_EXTENSION = "mp4";
	private static final String DID_PLAY_VIDEO_KEY = "DID_PLAY_VIDEO";

	static {
		// Runs when the class loads so that the native methods below resolve; if the library is
		// missing, loading the class fails.
		System.loadLibrary("JniLib");
	}

	public native static void init(int width, int height);
	public native static void step();
	/**
	 * Polled by InitTimer; a null or empty result counts as no code yet.
	 */
	public native static String GetTrackingResultCode();

	private static SurfaceView cameraView;
	private static FrameLayout.LayoutParams glViewLayout = new FrameLayout.LayoutParams(
			new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	private static FrameLayout.LayoutParams uiViewLayout = new FrameLayout.LayoutParams(
			new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	private static FrameLayout.LayoutParams cameraViewLayout = new FrameLayout.LayoutParams(1,1);
	private static CameraAnimView cameraUIView;

	private static AndroidBridge instance;

	private static SharedPreferences prefs;

	/**
	 * Lazily creates the one instance that Init registers as the camera surface's callback.
	 */
	public static AndroidBridge getInstance() {
		if (instance == null) {
			synchronized (AndroidBridge.class) {
				if (instance == null) {
					instance = new AndroidBridge();
				}
			}
		}
		return instance;
	}

	private static Activity myActivity;
	private static boolean active = false;
	private static CallBack codeReceiver;
	/**
	 * Set by ResumeTracking while tracking, so the next surfaceChanged skips setup and keeps the
	 * running timer; every surfaceChanged clears it.
	 */
	private static boolean hasResumed = false;
	/**
	 * Once true, StartTracking opens the camera without the first-run delay.
	 */
	private static boolean didPlayVideoOnce = false;

	public static void Init(){
		myActivity = UnityPlayer.currentActivity;
		
		// The surface is built on the application context; ZapcodeScan renders the camera into it.
		cameraView = new SurfaceView(myActivity.getApplicationContext());
		cameraView.getHolder().addCallback(getInstance()); // callback required as surface needs to be initialized before activation
		ZapcodeScan.init(myActivity, cameraView);
		cameraUIView = new CameraAnimView(myActivity);

		prefs = myActivity.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
	}
	
	/**
	 * Replaces any earlier receiver; each result is forwarded by UnitySendMessage to the named
	 * GameObject and method.
	 */
	public static void SetCodeReceiver(final String objectName, final String objectMethod){
		codeReceiver = new CallBack () {
			public void callBack(String result){
				UnityPlayer.UnitySendMessage(objectName, objectMethod, result);
			}
		};
	}
	
	public static String GetLoadPath(){
		return myActivity.getFilesDir().getPath() + "/Buckets";
	}
	
	public static void AddTarget(String targetPath){
		File baseDir = myActivity.getFilesDir();		
		// A return of 1 counts as success; any other value is logged as an error.
		if (ZapcodeScan.addTarget(baseDir + "/Buckets/" + targetPath) == 1){
			Log.d("VelvaroSDK", "Successfuly added target - " + targetPath);
		}
		else{
			Log.e("VelvaroSDK", "Error adding target - " + targetPath);
		}
	}
	
	public static void ClearTargets(){
		//nothing yet
	}
	
	public static void StartTracking(){
		active = true;
		if (didPlayVideoOnce) {
			StartCamera();
		} else {
			// The Thread is only used as a Runnable, so its run executes on the UI thread and the
			// Handler binds to the main looper.
			myActivity.runOnUiThread(new Thread(new Runnable() {
				@Override
				public void run() {
					new Handler().postDelayed(new Runnable() {
						public void run() {
							didPlayVideoOnce = true;
							// A StopTracking during the delay leaves the camera closed.
							if (active) StartCamera();
						}
					}, 8200);
				}
			}));
		}
	}

	/**
	 * The error and finish callbacks both lead to EndVideo, so the camera starts whether or not
	 * playback succeeds.
	 */
	public static void PlayVideo() {
		VideoPlayerInterface.getInstance().SetVideoPath("Videos/");
		VideoPlayerInterface.getInstance().SetErrorCallback(new VideoPlayerInterface.Callback() {
			@Override
			public void callBack(String result) {
				Log.e("Scan Video Error", result);
				EndVideo();
			}
		});
		VideoPlayerInterface.getInstance().SetVideoFinishedCallback(new VideoPlayerInterface.Callback() {
			@Override
			public void callBack(String result) {
				EndVideo();
			}
		});
		VideoPlayerInterface.getInstance().EnableUnityHandling(false);
		VideoPlayerInterface.getInstance().PlayVideo(myActivity, VIDEO_NAME, VIDEO_EXTENSION, false, true, false);
	}

	/**
	 * Gives control back to Unity's video handling and marks the first run done before opening the
	 * camera.
	 */
	private static void EndVideo() {
		VideoPlayerInterface.getInstance().StopVideo();
		VideoPlayerInterface.getInstance().EnableUnityHandling(true);
		didPlayVideoOnce = true;
		StartCamera();
	}

	/**
	 * Clearing isEndingSequence lets the polling timer accept a new code, and the overlay's frame
	 * animation goes back to its first frame.
	 */
	private static void StartCamera() {
		isEndingSequence = false;
		ZapcodeScan.startCamera();
		ViewUtils.ShowView(myActivity, cameraView, glViewLayout);
		ViewUtils.ShowView(myActivity, cameraUIView, uiViewLayout);
		cameraUIView.resetAnimation();
	}

	/**
	 * The view changes and the reset of active run later on the UI thread, but the timer is
	 * cancelled at once on the calling thread.
	 */
	public static void StopTracking(){
		if (active){
			UnityPlayer.currentActivity.runOnUiThread(new Thread(new Runnable(){
				@Override
				public void run(){
					ViewUtils.ShowUnity(true);
					ZapcodeScan.stopCamera();
					ViewUtils.HideView(myActivity, cameraView);
					ViewUtils.HideView(myActivity, cameraUIView);
					ViewUtils.PauseUnity(false);
					active = false;
				}
			}));
			// No timer runs before the first surfaceChanged.
			if (timer != null) {
				timer.cancel();
				timer.purge();
			}
		}
	}

	public static boolean IsActive(){
		return active;
	}

	public static void PauseTracking(){
		ZapcodeScan.onPause();
	}

	public static void ResumeTracking(){
		ZapcodeScan.onResume();
		// Only a resume during tracking skips the next surfaceChanged setup.
		if (active) hasResumed = true;
	}
	
	private static String lastCode;
	private static Timer timer;
	/**
	 * Holds the code that EndScanAnime delivers, after StopTracking has run.
	 */
	private static String scannedCode;
	public static boolean isEndingSequence = false;
	/**
	 * Polls the native result every 300 ms, after a 300 ms delay, on the Timer thread, in place of
	 * any earlier timer. The first non-empty code latches isEndingSequence, and later codes are
	 * ignored until StartCamera clears it. The success animation starts on the UI thread, and after
	 * 1250 ms for it the scan ends there.
	 */
	private static void InitTimer (){
		if (timer != null) timer.cancel();
		timer = new Timer();
		timer.scheduleAtFixedRate(new TimerTask(){
			@Override
			public void run() {
				lastCode = GetTrackingResultCode();
				if (lastCode != null && !lastCode.equals("") && isEndingSequence == false){
					isEndingSequence = true;
					scannedCode = lastCode;
					myActivity.runOnUiThread(new Thread(new Runnable(){
						@Override
						public void run() {
							cameraUIView.successScan();
						    new Handler().postDelayed(new Runnable() {
						      public void run() {
						    	  EndScanAnime();
						      }
						    }, 1250);
						}		
					}));
				}
			}
		}, 300, 300);
	}
	
	private static void EndScanAnime(){
		StopTracking();
		// Runs on the UI thread from the Handler posted in InitTimer.
		codeReceiver.callBack(scannedCode);
	}
	
	/**
	 * Example: on the first surface change after StartCamera, hasResumed is false, so Unity is
	 * paused and hidden, both views are raised and polling starts. After ResumeTracking while
	 * active, one change is skipped.
	 */
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		if (!hasResumed){
			ViewUtils.PauseUnity(true);
			ViewUtils.ShowUnity(false);
			cameraView.bringToFront();
			cameraUIView.bringToFront();
			InitTimer();
		}
		hasResumed = false;
	}

	public void surfaceCreated(SurfaceHolder holder) {

	}

	public void surfaceDestroyed(SurfaceHolder holder) {

	}

}
