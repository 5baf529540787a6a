package com.eltelor.MLPegWorldENTERPRISE;

import static org.robolectric.Shadows.shadowOf;

import android.view.SurfaceHolder;
import android.view.SurfaceView;

/** The device's part that Robolectric does not fire by itself. */
final class Device {
	private Device() {
	}

	/** A surface view's surface comes up. */
	static void createSurface(SurfaceView view) {
		SurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks())
			callback.surfaceCreated(holder);
	}
}
