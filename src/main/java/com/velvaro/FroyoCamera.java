package com.velvaro;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.Camera.AutoFocusCallback;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.PreviewCallback;
import android.hardware.Camera.Size;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("deprecation") class FroyoCamera implements
		SurfaceHolder.Callback, PreviewCallback, AutoFocusCallback {

	// Member variables
	private Camera mCamera = null;
	private Parameters mParameters = null;
	private Activity mActivity = null;
	SurfaceView mCameraPreview;
	boolean mSurfaceCreated = false;
	boolean mCameraOpen = false;
	int mCurrentCamera = 0;
	boolean mFrontFacing = false;
	int mCurrentCameraRotation = 0;
	int mMeteringAreas = 0;
	boolean mCanFocus = false;
	boolean mIsFocussing = false;
	boolean mCanVideoFocus = false;
	boolean mCanSetFocusArea = false;
	boolean mIntensiveFocus = false;
	boolean mFlashSupported = false;
	boolean mFlashOn = false;
	String mIntensiveFocusMode;
	
	byte mBuffer[][];

	// number of preview buffers, used to double buffer the preview image
	private static final int BUFFER_NUM = 2;

	// static init
	static {
		// Runs once, when the class is first initialised, before any instance calls the other
		// natives.
		FroyoCamera.nativeInit();
	}

	// natives
	private static native void nativeInit();

	private native void nativeOpen();

	private native void nativeClose();

	private native void processData(byte[] data, boolean frontCamera,
			int rotation);

	private native void setCameraDimensions(int width, int height);

	// Camera preview holder callback function once the preview is ready display
	public void surfaceCreated(SurfaceHolder holder) {
		// Recorded first so that an open() triggered below sees the surface and starts the preview
		// itself.
		mSurfaceCreated = true;
		if (mCameraOpen) {
			try {
				mCamera.setPreviewDisplay(mCameraPreview.getHolder());
			} catch (IOException e) {
				e.printStackTrace();
			}
			startPreview();
		} else {
			Log.w("FroyoCamera", "Surface created before camera is open");
			open();
		}
	}

	// Camera preview holder callback function once the preview is destroyed stop preview
	public void surfaceDestroyed(SurfaceHolder holder) {
		mSurfaceCreated = false;
		if (mCameraOpen) {
			Log.w("FroyoCamera",
					"Camera still open when surface destroyed called - closing now");
		}
		// Safe to call when already closed, because close() does nothing unless the camera is
		// open.
		close();
	}

	// function is called when the surface is changed, currently not used, nothing is done
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
	}

	/**
	 * Sets up the right camera parameters for the Velvaro library with the camera preview + callback
	 * Picks a 640x480 or 320x240 preview resolution for processing and preview
	 */
	@SuppressLint("NewApi")
	private void startPreview() {
		// try...catch this so if it fails outright we log the error and carry on
		try {
			// get our camera's properties
			mParameters = mCamera.getParameters();

			// Find supported processing resolution - needs to be exactly
			// 320x240 or 640x480
			List<Size> supportedPreviewSizes = mParameters
					.getSupportedPreviewSizes();
			boolean r640x480 = false;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				// 640x480 is chosen over 320x240 only on API 14 or later. It is forced on any
				// level if 320x240 is not offered.
				if (supportedPreviewSizes.contains(mCamera.new Size(640, 480)))
					r640x480 = true;
				mMeteringAreas = mParameters.getMaxNumMeteringAreas();
			}

			if (!supportedPreviewSizes.contains(mCamera.new Size(320, 240)))
				r640x480 = true;

			// set the chosen preview size and allocate NV21-sized buffers for it
			if (r640x480) {
				mParameters.setPreviewSize(640, 480);
				setCameraDimensions(640, 480);
				// NV21 frames use 12 bits per pixel, so 640*480*3/2 = 460800 bytes, and
				// 320*240*3/2 = 115200 for the smaller size.
				mBuffer =  new byte[BUFFER_NUM][640 * 480 * 3 / 2];
			} else {
				mParameters.setPreviewSize(320, 240);
				setCameraDimensions(320, 240);
				mBuffer =  new byte[BUFFER_NUM][320 * 240 * 3 / 2];
			}

			boolean doManualExposureSettings = false;
			// tries for action or sports scene modes if supported
			List<String> supportedSceneModes = mParameters
					.getSupportedSceneModes();
			if (supportedSceneModes != null) {
				String actionMode = "";
				// If both names are listed, whichever appears later in the list wins.
				for (int i = 0; i < supportedSceneModes.size(); i++) {
					if (supportedSceneModes.get(i).equals("action"))
						actionMode = "action";
					else if (supportedSceneModes.get(i).equals("sports"))
						actionMode = "sports";
				}

				if (actionMode.length() > 0)
					mParameters.setSceneMode(actionMode);
				else
					doManualExposureSettings = true;
			} else {
				doManualExposureSettings = true;
			}

			if (doManualExposureSettings) {
				mParameters.getMinExposureCompensation();
			}

			// check here for support for flash
			List<String> supportedFlashModes = mParameters
					.getSupportedFlashModes();
			if (supportedFlashModes != null) {
				if (supportedFlashModes.contains(Parameters.FLASH_MODE_ON))
					mFlashSupported = true;
				if (supportedFlashModes.contains(Parameters.FLASH_MODE_OFF))
					mParameters.setFlashMode(Parameters.FLASH_MODE_OFF);
			}

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH
					&& Build.MODEL.compareTo("Nexus 4") == 0)
				mParameters.setRecordingHint(true);

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
				List<int[]> frameRates = mParameters
						.getSupportedPreviewFpsRange();
				// Both bounds come from the last listed range. An empty list throws here, and the
				// outer catch logs it.
				int minFps = frameRates.get(frameRates.size() - 1)[0];
				int maxFps = frameRates.get(frameRates.size() - 1)[1];

				mParameters.setPreviewFpsRange(minFps, maxFps);
			}

			// Parameters must be applied before the buffers are queued, so the buffers match the
			// preview size just set.
			mCamera.setParameters(mParameters);

			for (int i = 0; i < mBuffer.length; i++) {
				mCamera.addCallbackBuffer(mBuffer[i]);
			}

			// Frames are delivered only into queued buffers. onPreviewFrame re-queues each one, so
			// the two buffers alternate.
			mCamera.setPreviewCallbackWithBuffer(this);

			// tell the Camera to start streaming images to us
			mCamera.startPreview();

			// detect what autofocuss modes we can use
			List<String> supportedFocusModes = mParameters
					.getSupportedFocusModes();
			mCanFocus = false;
			mCanVideoFocus = false;
			mCanSetFocusArea = false;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				if (supportedFocusModes
						.contains(Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
					mCanVideoFocus = true;
				}
				if (mParameters.getMaxNumFocusAreas() > 0) {
					mCanSetFocusArea = true;
				}
			}

			if (supportedFocusModes.contains(Parameters.FOCUS_MODE_AUTO)) {
				mCanFocus = true;
				mIntensiveFocusMode = Parameters.FOCUS_MODE_AUTO;
			}

			// Checked after auto, so macro wins when both are supported.
			if (supportedFocusModes.contains(Parameters.FOCUS_MODE_MACRO)) {
				mCanFocus = true;
				mIntensiveFocusMode = Parameters.FOCUS_MODE_MACRO;
			}

			mIsFocussing = false;

			// Starts the repeated autofocus loop as soon as streaming begins.
			doFocusIntensive(true);

		} catch (Exception ex) {
			// Any failure leaves the camera open but possibly not previewing. It is only logged.
			Log.e("FroyoCamera", "Exception thrown when starting preview: "
					+ ex.getMessage());
			ex.printStackTrace();
		}
	}

	public FroyoCamera(Activity hostActivity, SurfaceView cameraPreview) {
		mActivity = hostActivity;
		mCameraPreview = cameraPreview;

		// Needed for camera preview surfaces on older platform versions and ignored on newer ones.
		mCameraPreview.getHolder()
				.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		// add callback handlers
		mCameraPreview.getHolder().addCallback(this);

		// hide the preview for now
		mCameraPreview.setVisibility(View.GONE);
	}

	/**
	 * Switches to the first front or back facing camera on the UI thread,
	 * falling back to camera 0 when no matching camera is found
	 */
	public void useCamera(boolean frontCamera) {
		// Camera switching always runs on the UI thread, possibly after this method has returned.
		mActivity.runOnUiThread(new Runnable() {
			public void run() {
				if (Camera.getNumberOfCameras() == 0) {
					close();
				} else if (Camera.getNumberOfCameras() == 1) {
					mCurrentCamera = 0;
					// close() comes first because open() does nothing while the camera is marked
					// open.
					close();
					open();
				} else {
					boolean found = false;
					for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
						Camera.CameraInfo info = new Camera.CameraInfo();
						Camera.getCameraInfo(i, info);
						if ((info.facing == Camera.CameraInfo.CAMERA_FACING_BACK && !frontCamera)
								|| (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT && frontCamera)) {
							mCurrentCamera = i;
							close();
							open();
							found = true;
							break;
						}
					}
					// If no camera faces the requested way, camera 0 is used.
					if (!found) {
						mCurrentCamera = 0;
						close();
						open();
					}
				}
			}
		});
	}

	public void setCameraPointOfInterest(float x, float y) {
	}

	  /**
     * Opens up the camera and starts a preview
     */
    @SuppressLint("NewApi")
	void open() {
        // Called on every open(), even when the camera is already open.
        nativeOpen();

        if (!mCameraOpen) {
       		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD){
       			mCamera = Camera.open(mCurrentCamera);
       			Camera.CameraInfo info = new Camera.CameraInfo();
       			Camera.getCameraInfo(mCurrentCamera, info);
       			mFrontFacing = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
       			int rotation = mActivity.getWindowManager().getDefaultDisplay().getRotation();
       			int degrees = 0;
       			switch (rotation) {
       			case Surface.ROTATION_0:
       				degrees = 0;
       				break;
       			case Surface.ROTATION_90:
       				degrees = 90;
       				break;
       			case Surface.ROTATION_180:
       				degrees = 180;
       				break;
       			case Surface.ROTATION_270:
       				degrees = 270;
       				break;
       			}
        	   
    			if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
    				// front facing camera mirrors the image - so rotation direction is flipped
    				mCurrentCameraRotation = (info.orientation + degrees) % 360;
    				mCurrentCameraRotation = (360 - mCurrentCameraRotation) % 360;
    			} else {  
    				// back-facing
    				mCurrentCameraRotation = (info.orientation - degrees + 360) % 360;
    			}   
                
    			mCamera.setDisplayOrientation(mCurrentCameraRotation);
                
                Log.e("ASG", "Rotation: " + degrees + " - " + mCurrentCameraRotation + " - " + info.orientation); 
                        
                
        	}else{
		        // Below API 9, the rotation keeps its previous value (0 initially) and no display
		        // orientation is set.
		        mCamera = Camera.open();
        	}

            // The camera is marked open only if a camera object was obtained.
            if (mCamera != null) {
                mCameraOpen = true;
                if (mSurfaceCreated) {
                    // we had a surface rendered before we were opened, so need
                    // to do init again here as our handlers won't have fired this time
                    Log.w("FroyoCamera", "Unexpected state - camera preview surface already created during open");
                    try {
                        mCamera.setPreviewDisplay(mCameraPreview.getHolder());
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    startPreview();
                } else {
                    // normal case - just expose the preview
                    mCameraPreview.setVisibility(View.VISIBLE);
                }
            }
        }
    }

	/**
	 * Closes the camera, stopping the preview before releasing it
	 */
	void close() {
		if (mCameraOpen) {
			nativeClose();
			mIntensiveFocus = false;
			if (mCamera != null) {
				// The preview is stopped before release, and the reference is cleared so focus
				// calls see a closed camera.
				mCamera.stopPreview();
				mCamera.release();
				mCamera = null;
			}
			mIsFocussing = false;
			mParameters = null;
			mCameraOpen = false;
			mCameraPreview.setVisibility(View.GONE);
		}
	}

	/**
	 * Callback function that is called when there is a new video frame
	 * available
	 * 
	 * @param data
	 *            The preview image data
	 */
	public void onPreviewFrame(byte[] data, Camera camera) {
		// send to the Velvaro library for processing
		processData(data, mFrontFacing, mCurrentCameraRotation);
		// Without returning the buffer, callbacks stop once both buffers are held.
		camera.addCallbackBuffer(data);
	}

	/**
	 * Toggles intensive focussing by switching between focus modes
	 * 
	 * @param doFocus
	 *            True to start repeated autofocus, false to switch to
	 *            continuous video focus
	 */
	@SuppressLint({ "InlinedApi", "NewApi" })
	public void doFocusIntensive(boolean doFocus) {
		// Does nothing once the camera is closed.
		if (mCamera != null) {
			if (doFocus) {
				// do the focussing
				if (mCanFocus == true) {
					mIntensiveFocus = true;
					boolean refreshParams = false;
					if (mParameters.getFocusMode() != mIntensiveFocusMode) {
						mParameters.setFocusMode(mIntensiveFocusMode);
						refreshParams = true;
					}
					if (mCanSetFocusArea) {
						List<Camera.Area> focusAreas = new ArrayList<Camera.Area>();
						// Camera areas use a -1000..1000 grid, so this is the central 30% square
						// at the maximum weight of 1000.
						Camera.Area focusArea = new Camera.Area(new Rect(-300,
								-300, 300, 300), 1000);
						focusAreas.add(focusArea);
						mParameters.setFocusAreas(focusAreas);
						refreshParams = true;
					}

					// refresh the parameters
					if (refreshParams) {
						mCamera.setParameters(mParameters);
					}

					// Prevents overlapping autoFocus requests. onAutoFocus clears the flag.
					if (mIsFocussing == false) {
						// autofocus using callback handler to tell us when done
						mIsFocussing = true;
						mCamera.autoFocus(this);
					}
				}
			} else {
				// change autofocus to continuous video mode
				mIntensiveFocus = false;
				boolean refreshParams = false;
				if (mCanVideoFocus) {
					mParameters
							.setFocusMode(Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
					refreshParams = true;
				}

				if (mCanSetFocusArea) {
					// Passing null hands focus-area selection back to the camera.
					mParameters.setFocusAreas(null);
					refreshParams = true;
				}

				if (refreshParams) {
					mCamera.setParameters(mParameters);
				}
			}
		}
	}

	public boolean supportsTorch() {
		return false;
	}

	public void setTorchActive(boolean enabled) {
	}

	// autofocuss callback fires after each autofocus attempt
	public void onAutoFocus(boolean success, Camera camera) {
		// are we still intensively autofocusing?
		mIsFocussing = false;
		if (mIntensiveFocus) {
			// yes, wait 1.5 seconds and then schedule more focussing
			new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
				public void run() {
					// Checked again after the delay because close() or doFocusIntensive(false) may
					// have ended intensive focus in the meantime.
					if (mIntensiveFocus == true) {
						mIsFocussing = true;
						mCamera.autoFocus(FroyoCamera.this);
					}
				}
			}, 1500);
		}
	}

	public boolean isFrontCamera() {
		return mFrontFacing;
	}
}
