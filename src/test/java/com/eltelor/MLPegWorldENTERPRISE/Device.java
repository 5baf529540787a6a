package com.eltelor.MLPegWorldENTERPRISE;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.obsazo.Utils.ViewUtils;
import com.velvaro.ZapcodeScan;

import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/** The device's part that Robolectric does not fire by itself. */
final class Device {
	private Device() {
	}

	/** A surface view's surface comes up. */
	static void createSurface(SurfaceView view) {
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : holder.getCallbacks())
			callback.surfaceCreated(holder);
	}

	/** A surface view's surface comes up and gets its size. */
	static void startSurface(SurfaceView view) {
		createSurface(view);
		shadowOf(view).getFakeSurfaceHolder().emitSurfaceChanged(PixelFormat.RGBA_8888, 640, 480);
	}

	/** The camera that the scanner holds open, or null. */
	static Camera camera() {
		return ReflectionHelpers.getField(ReflectionHelpers.getStaticField(ZapcodeScan.class, "mCamera"), "mCamera");
	}

	/** The camera delivers one NV21 preview frame of its preview size. */
	static void cameraFrame() {
		Camera camera = camera();
		Camera.Size size = camera.getParameters().getPreviewSize();
		shadowOf(camera).invokePreviewCallback(new byte[size.width * size.height * 3 / 2]);
	}

	/** Lets time pass frame by frame, as the overlays' animations need. */
	static void advance(int millis) {
		for (int passed = 0; passed < millis; passed += 16)
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
	}

	/** The view of that type on the activity's content, or null. */
	static <T extends View> T onScreen(Activity activity, Class<T> type) {
		ViewGroup content = ViewUtils.GetCurrentMainLayout(activity);
		for (int i = 0; i < content.getChildCount(); i++)
			if (type.isInstance(content.getChildAt(i)))
				return type.cast(content.getChildAt(i));
		return null;
	}
}
