/*
 * Makes the Unity player the activity's whole content and registers it with ViewUtils, forwards
 * permission answers to MiscUtils, and pauses any playing video whenever the activity itself
 * pauses.
 */
package com.eltelor.MLPegWorldENTERPRISE;

import android.app.Activity;
import android.os.Bundle;

import com.obsazo.Utils.MiscUtils;
import com.obsazo.Utils.VideoPlayer.VideoPlayerInterface;
import com.obsazo.Utils.ViewUtils;
import com.unity3d.player.UnityPlayer;

/**
 * The app's start: hosts the Unity player and hands the bridges what only an activity receives.
 */
public class MainActivity extends Activity {
	protected UnityPlayer mUnityPlayer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mUnityPlayer = new UnityPlayer(this);
		setContentView(mUnityPlayer);
		ViewUtils.SetViews(mUnityPlayer);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Answers reach Unity only through this forward: a request left unanswered here never
		// calls Unity back.
		MiscUtils.DidReceivePermissionResult(requestCode, permissions, grantResults);
	}

	@Override
	protected void onPause() {
		super.onPause();
		VideoPlayerInterface.Pause();
	}
}
