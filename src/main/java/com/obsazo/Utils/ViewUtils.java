/*
 * Static helpers around Unity's player view and the activity's content layout. SetViews must run
 * before PauseUnity, ShowUnity or HideView, since those use the stored player and its first child.
 * Adding and removing views is posted to the UI thread, and the resource helpers turn names into
 * ids in the app's own package.
 */
package com.obsazo.Utils;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.unity3d.player.UnityPlayer;

public class ViewUtils 
{
	/**
	 * Constant names are passed to getIdentifier as resource type strings through toString.
	 */
	public enum ResourceType
	{
		layout,
		drawable,
		string,
		anim,
		raw,
		id
	}

	private static UnityPlayer unityPlayer;
	private static View unityView;
	/**
	 * Records the last state applied, so repeated calls with the same value do not pause or resume
	 * twice.
	 */
	private static boolean unityPaused = false;

	public static void SetViews(UnityPlayer _unityPlayer)
	{
		unityPlayer = _unityPlayer;
		// The player's first child is the view that ShowUnity hides and HideView redraws.
		unityView = _unityPlayer.getChildAt(0);
	}

    public static FrameLayout GetCurrentMainLayout(Activity activity)
    {
    	// android.R.id.content is the frame that holds the activity's content views.
    	return activity.getWindow().getDecorView().findViewById(android.R.id.content);
    }
    
    public static void ShowView(final Activity activity, final View view)
    {
    	activity.runOnUiThread(new Thread(new Runnable()
    	{
			public void run()
			{
	        	GetCurrentMainLayout(activity).addView(view);
			}
    	}));
    }
    
    public static void ShowView(final Activity activity, final View view, final ViewGroup.LayoutParams layout)
    {
    	activity.runOnUiThread(new Thread(new Runnable()
    	{
			public void run() 
			{
				// This skips the add when the view already has a parent, which avoids adding it
				// twice.
				if(view.getParent() == null)
		        	GetCurrentMainLayout(activity).addView(view, layout);
			}
    	}));
    }

    public static void HideView(final Activity activity, final View view)
    {
    	activity.runOnUiThread(new Thread(new Runnable()
    	{
			public void run()
			{
				GetCurrentMainLayout(activity).removeView(view);
		    	// The Unity view is redrawn to fill the area the removed view occupied.
		    	unityView.invalidate();
			}
    	}));
    }

    public static int GetResourceId(Activity activity, String resourceName, ResourceType resourceType)
    {
    	// getIdentifier returns 0 when no resource matches.
    	return activity.getResources().getIdentifier(resourceName, resourceType.toString(), activity.getPackageName());
    }

    public static String GetString(Activity activity, String stringName)
    {
    	// A name that does not resolve gives id 0, and getString throws
    	// Resources.NotFoundException.
    	return activity.getApplicationContext().getString(GetResourceId(activity, stringName, ResourceType.string));
    }

    public static View ViewFromLayout(Activity activity, String layoutName)
    {
    	return activity.getLayoutInflater().inflate(GetResourceId(activity, layoutName, ResourceType.layout), null);
    }

    public static int GetChildViewIdFromLayout(Activity activity, String layoutName, String childViewName)
    {
    	View view = ViewFromLayout(activity, layoutName);
    	// The id is looked up by name among the package's id resources; the inflated view only
    	// supplies Resources.
    	return view.getResources().getIdentifier(childViewName, ResourceType.id.toString(), activity.getPackageName());
    }
    
    public static boolean IsUnityPaused()
    {
    	return unityPaused;
    }

	public static void PauseUnity(boolean pause) 
	{
		if(unityPaused != pause)
		{
			if(pause)
				unityPlayer.pause();
			else
				unityPlayer.resume();
			
			unityPaused = pause;
		}
	}

	public static void ShowUnity(boolean show)
	{
        // INVISIBLE hides the Unity view but keeps its place in the layout.
        unityView.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
	}
}
