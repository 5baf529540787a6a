package com.unity3d.player;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Stand-in for the Unity engine's player, not the engine itself: a FrameLayout whose first child
 * stands for Unity's own view. Messages to Unity and pause/resume are printed, one line each.
 */
public class UnityPlayer extends FrameLayout {
	public static Activity currentActivity;

	public UnityPlayer(Activity activity) {
		super(activity);
		currentActivity = activity;
		addView(new View(activity));
	}

	public static void UnitySendMessage(String object, String method, String message) {
		System.out.println("UnitySendMessage " + object + "." + method + "(\"" + message + "\")");
	}

	public void pause() {
		System.out.println("UnityPlayer paused");
	}

	public void resume() {
		System.out.println("UnityPlayer resumed");
	}
}
