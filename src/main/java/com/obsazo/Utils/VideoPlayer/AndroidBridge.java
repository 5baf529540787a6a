/*
 * Exposes static methods that forward each call to the VideoPlayerInterface singleton, passing
 * Unity's current activity when a video is played. Each Set*Callback method wraps a Unity object
 * name and method name in a Callback that relays the player's messages through
 * UnityPlayer.UnitySendMessage. DestroyVideoPlayer releases the player and drops the singleton, so
 * the next call builds a fresh one with default settings and no callbacks.
 */
package com.obsazo.Utils.VideoPlayer;

import com.unity3d.player.UnityPlayer;

public class AndroidBridge 
{
	public static void SetVideoPath(String pathVideo)
	{
		VideoPlayerInterface.getInstance().SetVideoPath(pathVideo);
	}
	
	/**
	 * A name containing "http" gets only "." plus the format appended, and any other name is
	 * prefixed with the path from SetVideoPath; with prepareOnly set, playback waits for
	 * PlayAfterPrepared.
	 */
	public static void PlayVideo(String videoName, String videoFormat, boolean isLooping, boolean fullscreenMode, boolean prepareOnly)
	{
		VideoPlayerInterface.getInstance().PlayVideo(UnityPlayer.currentActivity, videoName, videoFormat, isLooping, fullscreenMode, prepareOnly);
	}
    
    public static void StopVideo()
    {
    	VideoPlayerInterface.getInstance().StopVideo();
    }
    
	public static void PlayAfterPrepared()
	{
		VideoPlayerInterface.getInstance().PlayAfterPrepared();
	}
	
	public static void SetPlayerFrame(int originX, int originY, int width, int height)
	{
		VideoPlayerInterface.getInstance().SetPlayerFrame(originX, originY, width, height);
	}
    
	public static void SetBackgroundColor(byte r, byte g, byte b, byte a)
    {
		VideoPlayerInterface.getInstance().SetBackgroundColor(r, g, b, a);
    }
	

	/**
	 * The Unity method receives an empty string once preparation ends in prepare-only mode.
	 */
	public static void SetPrepareFinishedCallback(final String callbackObjectName, final String callbackMethodName)
	{
		VideoPlayerInterface.getInstance().SetPrepareFinishedCallback(new VideoPlayerInterface.Callback()
		{
			public void callBack(String message)
			{
				UnityPlayer.UnitySendMessage(callbackObjectName, callbackMethodName, message);
			}
		});
	}
	
	public static void SetVideoFinishedCallback(final String callbackObjectName, final String callbackMethodName)
	{
		VideoPlayerInterface.getInstance().SetVideoFinishedCallback(new VideoPlayerInterface.Callback()
		{
			public void callBack(String message)
			{
				UnityPlayer.UnitySendMessage(callbackObjectName, callbackMethodName, message);
			}
		});
	}
	
	public static void SetErrorCallback(final String callbackObjectName, final String callbackMethodName)
	{
		VideoPlayerInterface.getInstance().SetErrorCallback(new VideoPlayerInterface.Callback()
		{
			public void callBack(String message)
			{
				UnityPlayer.UnitySendMessage(callbackObjectName, callbackMethodName, message);
			}
		});
	}
	
	/**
	 * The message is the buffering percentage as text, for example "45".
	 */
	public static void SetStreamUpdateCallback(final String callbackObjectName, final String callbackMethodName)
	{
		VideoPlayerInterface.getInstance().SetStreamUpdateCallback(new VideoPlayerInterface.Callback()
		{
			public void callBack(String message)
			{
				UnityPlayer.UnitySendMessage(callbackObjectName, callbackMethodName, message);
			}
		});
	}

	/**
	 * Callbacks and settings registered before this are lost, because they belong to the destroyed
	 * instance.
	 */
	public static void DestroyVideoPlayer()
	{
		VideoPlayerInterface.DestroyInstance();
	}
}
