/*
 * Robolectric tests of the scanner bridge from adding targets to a code reaching Unity, with
 * Device firing the surface callbacks and camera frames. The bridge's statics outlive a test, so
 * start calls Init after registering a camera, stop ends tracking, and firstStart resets the
 * statics that select the delayed first start. Decoding runs off the main thread, so some tests
 * also wait in real time.
 */
package com.eltelor.MLPegWorldENTERPRISE;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.PixelFormat;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.obsazo.Utils.VideoPlayer.VideoPlayerInterface;
import com.obsazo.Utils.ViewUtils;
import com.obsazo.VelvaroSDK.AndroidBridge;
import com.obsazo.VelvaroSDK.CameraAnimView;
import com.obsazo.VelvaroSDK.SlumberAnimView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Timer;
import java.util.function.Supplier;

@RunWith(RobolectricTestRunner.class)
public class ScannerTest {
	/** Past the next frame: layout passes hold plain messages back until it comes. */
	private static final Duration FRAME = Duration.ofMillis(50);
	private final ShadowLooper main = shadowOf(Looper.getMainLooper());
	private MainActivity activity;
	private UnityOutput unity;

	@Before
	public void start() {
		unity = new UnityOutput();
		// frames wait for the clock, so the overlay's endless loops don't run the looper forever
		ShadowChoreographer.setPaused(true);
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Camera 0 is registered as back-facing so the scanner has a camera to open.
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		ShadowCamera.addCameraInfo(0, back);
		AndroidBridge.Init();
	}

	@After
	public void stop() {
		AndroidBridge.StopTracking();
		// One frame of idling lets anything StopTracking left on the main looper run before the
		// console is restored.
		main.idleFor(FRAME);
		unity.close();
	}

	/** The app's first start of tracking in this process (statics outlive a test). */
	private static void firstStart() {
		// With didPlayVideoOnce false and no timer, StartTracking takes the first-start path: no
		// camera until 8200 ms pass or the intro video ends.
		ReflectionHelpers.setStaticField(AndroidBridge.class, "didPlayVideoOnce", false);
		ReflectionHelpers.setStaticField(AndroidBridge.class, "timer", null);
		AndroidBridge.StartTracking();
	}

	/** A target whose code is 4711. */
	private static void addTarget() throws Exception {
		File target = new File(AndroidBridge.GetLoadPath(), "promo/4711.zpt");
		// mkdirs returns false when the directory already exists, so the isDirectory check lets a
		// second target in the same run pass.
		assertTrue(target.getParentFile().mkdirs() || target.getParentFile().isDirectory());
		Files.write(target.toPath(), new byte[] { 'Z', 'P', 'T' });
		AndroidBridge.AddTarget("promo/4711.zpt");
	}

	private <T extends View> T shown(Class<T> type) {
		return Device.onScreen(activity, type);
	}

	private boolean cameraOpen() {
		// Open means the scanner holds a camera and that camera has not been released.
		return Device.camera() != null && !shadowOf(Device.camera()).isReleased();
	}

	/**
	 * The state any finished scan must leave: tracking inactive, no camera held, neither the
	 * camera view nor its overlay on screen, Unity resumed and visible.
	 */
	private void assertScanEnded() {
		assertFalse(AndroidBridge.IsActive());
		assertNull(Device.camera());
		assertNull(shown(SurfaceView.class));
		assertNull(shown(CameraAnimView.class));
		assertFalse(ViewUtils.IsUnityPaused());
		assertEquals(View.VISIBLE, activity.mUnityPlayer.getChildAt(0).getVisibility());
	}

	@Test
	public void codeSeenByTheCameraReachesUnity() throws Exception {
		AndroidBridge.SetCodeReceiver("Scanner", "OnCode");
		addTarget();
		AndroidBridge.AddTarget("promo/none.zpt");
		// The first two lines under the bridge's log tag, in call order: success for the file that
		// exists, error for the one that does not.
		assertEquals("Successfuly added target - promo/4711.zpt", ShadowLog.getLogsForTag("VelvaroSDK").get(0).msg);
		assertEquals("Error adding target - promo/none.zpt", ShadowLog.getLogsForTag("VelvaroSDK").get(1).msg);

		firstStart();
		// The first start's delay is exactly 8200 ms: at 8199 nothing is shown, and one more
		// millisecond brings the camera view, its overlay and an open camera.
		main.idleFor(Duration.ofMillis(8199));
		assertNull(shown(SurfaceView.class));
		main.idleFor(Duration.ofMillis(1));
		SurfaceView cameraView = shown(SurfaceView.class);
		assertNotNull(shown(CameraAnimView.class));
		assertTrue(cameraOpen());

		// Once the surface exists and has a size, the preview runs and Unity is paused and hidden
		// beneath it.
		Device.startSurface(cameraView);
		assertTrue(shadowOf(Device.camera()).isPreviewing());
		assertTrue(ViewUtils.IsUnityPaused());
		assertEquals(View.INVISIBLE, activity.mUnityPlayer.getChildAt(0).getVisibility());

		Device.cameraFrame();
		// The frame is decoded off the main thread, so the test waits in real time, up to 5 s, for
		// the ending sequence to begin.
		long deadline = System.currentTimeMillis() + 5000;
		while (!AndroidBridge.isEndingSequence && System.currentTimeMillis() < deadline)
			Thread.sleep(10);
		assertTrue(AndroidBridge.isEndingSequence);
		// Taken on the looper's clock, which only idleFor moves, so the delay below is measured in
		// simulated time.
		long success = SystemClock.uptimeMillis();
		AnimationDrawable frames = (AnimationDrawable) shown(CameraAnimView.class).findViewById(R.id.iv_target).getBackground();
		// Each round advances 50 ms; the code arrives no sooner than 1250 ms after the ending
		// sequence began, by which time the success animation shows its last frame.
		while (!unity.text().contains("OnCode") && System.currentTimeMillis() < deadline) {
			Thread.sleep(10);
			main.idleFor(Duration.ofMillis(50));
		}
		assertTrue(SystemClock.uptimeMillis() - success >= 1250);
		assertSame(frames.getFrame(frames.getNumberOfFrames() - 1), frames.getCurrent());
		assertEquals(1, unity.count("UnitySendMessage Scanner.OnCode(\"4711\")"));
		assertScanEnded();

		// later starts open the camera at once; StopTracking ends the scan with no code
		AndroidBridge.StartTracking();
		assertTrue(cameraOpen());
		Device.startSurface(shown(SurfaceView.class));
		AndroidBridge.StopTracking();
		assertScanEnded();
		assertEquals(1, unity.count("OnCode"));
	}

	@Test
	public void stopDuringTheFirstStartsDelayKeepsTheCameraClosed() {
		firstStart();
		// Stopping inside the delay cancels the pending camera start: after the full 8200 ms the
		// scan is still fully ended.
		AndroidBridge.StopTracking();
		main.idleFor(Duration.ofMillis(8200));
		assertScanEnded();
	}

	@Test
	public void aSurfaceSizeChangeLeavesNoPollerAfterStop() throws Exception {
		addTarget();
		AndroidBridge.StartTracking();
		main.idleFor(Duration.ofMillis(8200));
		Device.startSurface(shown(SurfaceView.class));
		shadowOf(shown(SurfaceView.class)).getFakeSurfaceHolder().emitSurfaceChanged(PixelFormat.RGBA_8888, 480, 640);
		AndroidBridge.StopTracking();
		main.idleFor(FRAME);
		// the camera is back before its surface: nothing polls it yet
		AndroidBridge.StartTracking();
		Device.cameraFrame();
		// Decoding would run off the main thread, so this waits in real time; a second with no
		// ending sequence shows that no poller from the earlier surface survived the stop.
		Thread.sleep(1000);
		assertFalse(AndroidBridge.isEndingSequence);
	}

	@Test
	public void introVideoEndingOrFailingStartsTheCamera() {
		// Every clip decodes as 3000 ms long, so the intro ends after 3000 ms of idling.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(3000, 0));
		MediaPlayer[] player = new MediaPlayer[1];
		ShadowMediaPlayer.setCreateListener((created, shadow) -> player[0] = created);
		firstStart();
		AndroidBridge.PlayVideo();
		main.idleFor(FRAME);
		SurfaceView video = VideoPlayerInterface.getInstance().videoView;
		assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, video.getLayoutParams().width);
		Device.createSurface(video);
		// With the video's surface up the intro plays and the camera stays closed.
		assertFalse(cameraOpen());
		main.idleFor(Duration.ofMillis(3000));
		// At the clip's end the video view is removed and the camera opens, and Unity is left
		// unpaused.
		assertNull(video.getParent());
		assertTrue(cameraOpen());
		assertFalse(ViewUtils.IsUnityPaused());
		Device.startSurface(shown(SurfaceView.class));
		AndroidBridge.StopTracking();

		firstStart();
		AndroidBridge.PlayVideo();
		main.idleFor(FRAME);
		assertFalse(cameraOpen());
		// A playback error also ends the intro and opens the camera, with its overlay on screen.
		shadowOf(player[0]).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		assertTrue(cameraOpen());
		assertNotNull(shown(CameraAnimView.class));
		Device.startSurface(shown(SurfaceView.class));
	}

	@Test
	public void pauseClosesAndResumeReopensTheCamera() {
		AndroidBridge.StartTracking();
		main.idleFor(Duration.ofMillis(8200));
		Device.startSurface(shown(SurfaceView.class));
		Camera first = Device.camera();
		Timer poll = ReflectionHelpers.getStaticField(AndroidBridge.class, "timer");

		// Pausing releases the camera; resuming opens a new one and previews at once on the
		// surface that stayed in place.
		AndroidBridge.PauseTracking();
		assertTrue(shadowOf(first).isReleased());
		AndroidBridge.ResumeTracking();
		assertNotSame(first, Device.camera());
		assertTrue(shadowOf(Device.camera()).isPreviewing());
		shadowOf(shown(SurfaceView.class)).getFakeSurfaceHolder().emitSurfaceChanged(PixelFormat.RGBA_8888, 640, 480);
		// A size change after resuming reuses the same poll timer rather than adding one.
		assertSame(poll, ReflectionHelpers.getStaticField(AndroidBridge.class, "timer"));
		assertTrue(AndroidBridge.IsActive());
	}

	@Test
	public void overlaysLoopAfterLayoutAndPlayTheSuccessFrames() {
		CameraAnimView overlay = new CameraAnimView(activity);
		SlumberAnimView slumber = new SlumberAnimView(activity);
		ViewUtils.ShowView(activity, overlay);
		ViewUtils.ShowView(activity, slumber);
		// Two 16 ms steps give the overlays their layout, from which the expected positions below
		// are read.
		Device.advance(32);
		ImageView background = overlay.findViewById(R.id.iv_anim_bg);
		ImageView girl = overlay.findViewById(R.id.iv_anim_girl);
		ImageView hand = overlay.findViewById(R.id.iv_anim_hand);
		ImageView check = overlay.findViewById(R.id.iv_anim_check);
		ImageView flyer = slumber.findViewById(R.id.iv_anim_flyer);
		// Values are girl Y, hand X, check alpha and flyer Y; shown centres the girl less a
		// quarter of her height, so with top 0, a background 800 tall and a girl 400 tall she sits
		// at 300.
		float top = background.getY(), bottom = top + background.getHeight();
		float[] hidden = { bottom, -hand.getWidth(), 0f, bottom };
		float[] shown = { top + background.getHeight() / 2 - girl.getHeight() / 4, -hand.getWidth() * 0.35f, 1f, top };
		Supplier<float[]> now = () -> new float[] { girl.getY(), hand.getX(), check.getAlpha(), flyer.getY() };
		// Each loop lasts 7000 ms: hidden at its start, shown 4000 ms in, hidden again 3000 ms
		// later, compared within one pixel.
		for (int cycle = 0; cycle < 2; cycle++) {
			assertArrayEquals(hidden, now.get(), 1f);
			Device.advance(4000);
			assertArrayEquals(shown, now.get(), 1f);
			Device.advance(3000);
		}
		// off the window the loops hold still, and back on it they go on
		ViewUtils.HideView(activity, overlay);
		ViewUtils.HideView(activity, slumber);
		float[] held = now.get();
		Device.advance(4000);
		// Zero tolerance: not even part of a step may happen while detached.
		assertArrayEquals(held, now.get(), 0f);
		ViewUtils.ShowView(activity, overlay);
		ViewUtils.ShowView(activity, slumber);
		Device.advance(4000);
		assertArrayEquals(shown, now.get(), 1f);
		Device.advance(3000);

		AnimationDrawable frames = (AnimationDrawable) overlay.findViewById(R.id.iv_target).getBackground();
		// successScan runs the target's frame animation to its last frame within 1000 ms;
		// resetAnimation stops it and returns to frame 0.
		overlay.successScan();
		assertTrue(frames.isRunning());
		Device.advance(1000);
		assertSame(frames.getFrame(frames.getNumberOfFrames() - 1), frames.getCurrent());
		overlay.resetAnimation();
		assertFalse(frames.isRunning());
		assertSame(frames.getFrame(0), frames.getCurrent());
	}
}
