package com.obsazo.Utils;

import com.unity3d.player.UnityPlayer;

public class AndroidBridge {
	public interface Callback{
		public void callBack(String result);
	}
	
	/*
	 * Request Permission, called by C# scripts in Unity
	 * @param permission - The permission(s) requested separated by forward slash
	 * @param callbackObjectName - The unity object in the current scene to receive the callback. We only support callbacks on the current scene to prevent null pointer issues when transitioning between scenes.
	 * @param callbackMethodName - Method name of the method that will receive the callback
	 * */
	public static void RequestPermission(String permissions, final String callbackObjectName, final String callbackMethodName) {
		// Splits on '/', so "a/b" requests two permissions. The result is passed as the message
		// argument to the named Unity object and method, as "true" or "false".
		MiscUtils.RequestPermission(UnityPlayer.currentActivity, permissions.split("/"), new Callback() {
			@Override
			public void callBack(String result) {
				UnityPlayer.UnitySendMessage(callbackObjectName, callbackMethodName, result);
			}
		});
	}
	
}
