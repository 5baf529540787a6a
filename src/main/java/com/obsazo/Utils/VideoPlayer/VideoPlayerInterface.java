/*
 * Drives one Android MediaPlayer that draws into a SurfaceView added over the activity's content
 * layout. PlayVideo releases any earlier player, builds a new one with this object as its
 * listener, sets the source and prepares asynchronously. onPrepared then either shows the surface
 * at once or, in prepare-only mode, reports to the prepare callback and waits for
 * PlayAfterPrepared. Playback starts in surfaceCreated, which pauses and hides Unity and marks the
 * player active, and onCompletion undoes that. The frame layout, colour, path and callbacks live
 * on the singleton and carry over from one video to the next.
 */
package com.obsazo.Utils.VideoPlayer;

import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.FrameLayout;

import com.obsazo.Utils.ViewUtils;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class VideoPlayerInterface implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, 
    SurfaceHolder.Callback, MediaPlayer.OnErrorListener, MediaPlayer.OnBufferingUpdateListener
{
	public interface Callback
	{
		public void callBack(String message);
	}
	
	private static VideoPlayerInterface instance = null;
	private boolean fullscreenMode = false;
	private boolean prepareOnly = false;
	private String videoPath = "";
	/**
	 * Applied only to a SurfaceView built later by PlayAfterPrepared.
	 */
	private int playerColor = Color.BLACK;
	private boolean handleUnity = true;

    /**
     * Shared by SetPlayerFrame and SetFullscreen, and read by PlayAfterPrepared.
     */
    private FrameLayout.LayoutParams layoutParams;
    public SurfaceView videoView;
    /**
     * Static so IsActive and Pause can read it without an instance; it is set in surfaceCreated
     * and cleared on completion or destroy.
     */
    private static boolean active = false;

    private MediaPlayer mediaPlayer;
    /**
     * Holds a downloaded network video so DestroyMediaPlayer can delete it.
     */
    private File tempFile;
    // Unity's activity until PlayVideo sets one: SetPlayerFrame may come first.
    private Activity myActivity = UnityPlayer.currentActivity;

    private Callback prepareFinishedCallback;
    private Callback videoFinishedCallback;
    private Callback errorCallback;
    private Callback streamUpdateCallback;

    /**
     * Created on first use, with a second null check under the class lock so that two racing
     * callers do not each construct one.
     */
    public static VideoPlayerInterface getInstance() 
    {
    	if (instance == null) 
    	{
    		synchronized (VideoPlayerInterface.class) 
    		{
    			if (instance == null)
    				instance = new VideoPlayerInterface();
    		}
    	}
    	return instance;
    }
    
    public static void DestroyInstance()
    {
    	instance.DestroyMediaPlayer();
    	instance = null;
    }
    
    public static boolean IsActive()
    {
    	return active;
    }
    
    /**
     * This acts only once surfaceCreated has started playback.
     */
    public static void Pause()
    {
    	if(active)
    		instance.mediaPlayer.pause();
    }
    
	public void SetVideoPath(String pathVideo)
	{
		videoPath = pathVideo;
	}
    
    public void PlayVideo(Activity activity, String videoName, String videoFormat, boolean isLooping, boolean _fullscreenMode, boolean _prepareOnly)
    {
        myActivity = activity;
		fullscreenMode = _fullscreenMode;
		prepareOnly = _prepareOnly;
        try 
        {
            // This releases any earlier player, deletes its temp file and clears active before the
            // new one is built.
            DestroyMediaPlayer();
            mediaPlayer = new MediaPlayer();
            // instance is the singleton, which is this object when reached through getInstance.
            mediaPlayer.setOnPreparedListener(instance);
            mediaPlayer.setOnCompletionListener(instance);
            mediaPlayer.setOnErrorListener(instance);
            mediaPlayer.setOnBufferingUpdateListener(instance);
            mediaPlayer.reset(); 
            mediaPlayer.setLooping(isLooping);
            if (videoName.contains("http")) 
            {
            	setDataSource(videoName + "." + videoFormat);
            } 
            else 
            {
            	// For example, path "videos/", name "intro" and format "mp4" give the asset path
            	// "videos/intro.mp4".
            	setDataSource(videoPath + videoName + "." + videoFormat);
            }
            // Returns at once, and onPrepared or onError follows. Exceptions thrown above are
            // logged and reach the error callback.
            mediaPlayer.prepareAsync();
        } 
        catch (Exception e) 
        {
            e.printStackTrace();
            Log.d("UnityVideoWrapper:", String.valueOf(e.getMessage()));
            if(errorCallback != null)
                errorCallback.callBack("");
        }
    }

	// Network sources are downloaded to a temp file first; other paths are read from the assets
	private void setDataSource(String path) throws IOException
	{
	   	// A name that contains "http" but is not a network URL still comes here and falls through
	   	// to the asset branch.
	   	if (URLUtil.isNetworkUrl(path)) 
	   	{
	   	    URL url = new URL(path);
	   	    URLConnection cn = url.openConnection();
	   	    cn.connect();
	   	    // The whole file is downloaded synchronously on the calling thread before prepareAsync
	   	    // runs.
	   	    InputStream stream = cn.getInputStream();
	   	    if (stream == null) 
	   	    {
	   	    	throw new RuntimeException("stream is null");
	   	    }
	   	    File temp = File.createTempFile("mediaplayertmp", "dat");
	   	    // Recorded before copying, so a partly written file is still deleted by
	   	    // DestroyMediaPlayer.
	   	    tempFile = temp;
	   	    String tempPath = temp.getAbsolutePath();
	   	    FileOutputStream out = new FileOutputStream(temp);
	   	    byte buf[] = new byte[128];
	   	    do 
	   	    {
	   	    	int numread = stream.read(buf);
	   	    	// read returns -1 at end of stream, which ends the copy.
	   	    	if (numread <= 0) 
	   	    	{
	   	    		break;
	   	    	}
	   	    	out.write(buf, 0, numread);
	   	    } 
	   	    while (true);
	   	    out.close();
	   	    mediaPlayer.setDataSource(tempPath);
	   	    try 
	   	    {
	   	    	stream.close();
	   	    } 
	   	    catch (IOException ex) 
	   	    {
	   	    	Log.e("UnityVideoWrapper", "error: " + ex.getMessage(), ex);
	   	    }
	   	} 
	   	else 
	   	{
		    // The path is relative to the assets root, and openFd works only for assets stored
		    // uncompressed.
		    AssetFileDescriptor afd = myActivity.getAssets().openFd(path);
		    // The offset and length select the asset's bytes inside the package file.
		    mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
		    afd.close();
	   	}
	}
	
	public void DestroyMediaPlayer()
	{
		if(mediaPlayer != null)
		{
			// stop is called only while playing; reset and release run in either case.
			if(mediaPlayer.isPlaying())
				mediaPlayer.stop();
			
			mediaPlayer.reset();
			mediaPlayer.release();
			mediaPlayer = null;
		}
		// The downloaded copy of a network video goes with its player.
		if(tempFile != null)
		{
			tempFile.delete();
			tempFile = null;
		}
		
		active = false;
	}
	
	public void StopVideo()
	{
		DestroyMediaPlayer();
		
		// The removal is posted to the UI thread.
		ViewUtils.HideView(myActivity, videoView);
	}
	
	public void PlayAfterPrepared() 
	{
        // A new surface is made on each call; playback begins only when its surface is created
        // after ShowView attaches it.
        videoView = new SurfaceView(myActivity.getApplicationContext());
        videoView.getHolder().addCallback(this);
	    videoView.setBackgroundColor(playerColor);
        videoView.invalidate();
        
        // Fullscreen replaces any frame set earlier by SetPlayerFrame.
        if(fullscreenMode)
        	SetFullscreen();
        
        // layoutParams is assigned by SetFullscreen, or on the UI thread by SetPlayerFrame.
        videoView.setLayoutParams(layoutParams);

		ViewUtils.ShowView(myActivity, videoView);
	}

	/**
	 * Margins are the gaps to each screen edge. On a 1920x1080 display, origin (100,50) and size
	 * 800x450 give left 100, top 50, right 1920-800-100=1020 and bottom 1080-450-50=580.
	 */
	public void SetPlayerFrame(final int originX, final int originY, final int width, final int height)
	{
		Point size = new Point();
	    myActivity.getWindowManager().getDefaultDisplay().getSize(size);
	    final int totalWidth = size.x;
	    final int totalHeight = size.y;
	    
	    // runOnUiThread only calls the Thread's run, which runs the inner Runnable; no new thread
	    // is started.
	    myActivity.runOnUiThread(new Thread(new Runnable()
	    {
	    	public void run()
	    	{
	        	layoutParams = new FrameLayout.LayoutParams(new ViewGroup.MarginLayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
	        	       FrameLayout.LayoutParams.WRAP_CONTENT));
	        	layoutParams.setMargins(originX, originY, (totalWidth - width) - originX, (totalHeight - height) - originY);
	    	}
	    }));
	}
    
	public void SetBackgroundColor(byte r, byte g, byte b, byte a)
    {
		// Java bytes are signed: each channel counts as 0 to 255.
		playerColor = Color.argb(a & 0xFF, r & 0xFF, g & 0xFF, b & 0xFF);
    }
	
	public void onPrepared(MediaPlayer mp) 
	{
		// In prepare-only mode the video stays prepared and hidden until PlayAfterPrepared is
		// called.
		if(!prepareOnly)
			PlayAfterPrepared();
		else
			if(prepareFinishedCallback != null)
				prepareFinishedCallback.callBack("");
	}
	
	public void onCompletion(MediaPlayer mp) 
	{
		// With a finish callback, the view and player are left in place for the receiver to
		// handle. Without one, StopVideo removes the view and releases the player.
		if(videoFinishedCallback != null)
		{
			videoFinishedCallback.callBack("");
			if(handleUnity)
				ViewUtils.ShowUnity(true);
		}
		else
		{
			if(handleUnity)
				ViewUtils.ShowUnity(true);

			StopVideo();
		}
		
		if(handleUnity)
			ViewUtils.PauseUnity(false);

		active = false;
	}
	
	private void SetFullscreen()
	{
        // Assigned here, on the caller's thread, so PlayAfterPrepared applies it at once.
        layoutParams = new FrameLayout.LayoutParams(new ViewGroup.MarginLayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
               FrameLayout.LayoutParams.MATCH_PARENT));
	}
	
	/**
	 * Only onCompletion checks this; surfaceCreated pauses and hides Unity regardless.
	 */
	public void EnableUnityHandling(boolean state)
	{
		handleUnity = state;
	}
	
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) 
	{
	}

	/**
	 * If the surface is recreated while a video is already active, Unity is neither paused nor
	 * hidden again.
	 */
	public void surfaceCreated(SurfaceHolder holder) 
	{
		if(!active)
			ViewUtils.PauseUnity(true);

		videoView.bringToFront();
		// The display must be attached before start so frames have a surface to draw on.
		mediaPlayer.setDisplay(holder);
		if(!active)
			ViewUtils.ShowUnity(false);

		active = true;
		
		mediaPlayer.start();
	}

	public void surfaceDestroyed(SurfaceHolder holder) 
	{
	}

	public boolean onError(MediaPlayer mp, int what, int extra) 
	{
		if(errorCallback != null)
			errorCallback.callBack("");
		
		// Returning false makes MediaPlayer call onCompletion too, so the finish handling also
		// runs after an error.
		return false;
	}

	/**
	 * percent runs from 0 to 100.
	 */
	public void onBufferingUpdate(MediaPlayer mp, int percent) 
	{
		if(streamUpdateCallback != null)
			streamUpdateCallback.callBack(String.valueOf(percent));
	}
	
	public void SetPrepareFinishedCallback(Callback callback)
	{
		prepareFinishedCallback = callback;
	}

	public void SetVideoFinishedCallback(Callback callback)
	{
		videoFinishedCallback = callback;
	}

	public void SetErrorCallback(Callback callback)
	{
		errorCallback = callback;
	}

	public void SetStreamUpdateCallback(Callback callback)
	{
		streamUpdateCallback = callback;
	}
}
