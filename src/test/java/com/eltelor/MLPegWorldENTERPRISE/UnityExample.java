/*
 * Runs one test that walks through permissions, native views, video and the scanner in that order,
 * printing a heading per step and the states that follow. The device is configured once before the
 * activity is built: frames held for the clock, a back camera and 3-second clips. Progress is
 * printed rather than asserted, so the test fails only when a call throws.
 */
package com.eltelor.MLPegWorldENTERPRISE;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.SurfaceView;
import android.widget.TextView;

import com.obsazo.Utils.VideoPlayer.AndroidBridge;
import com.obsazo.Utils.VideoPlayer.VideoPlayerInterface;
import com.obsazo.Utils.ViewUtils;
import com.obsazo.Utils.ViewUtils.ResourceType;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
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

/**
 * The example: plays Unity's part, making the calls that the app's C# scripts make to the
 * bridges, while Robolectric's shadows play the device's. What reaches Unity is printed by the
 * UnityPlayer stand-in. Run it with the command in the README.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {
	/**
	 * One frame's worth of looper time, enough for queued view work to run.
	 */
	private static final Duration FRAME = Duration.ofMillis(50);
	private final ShadowLooper main = shadowOf(Looper.getMainLooper());
	private MainActivity activity;

	private static void say(String what) {
		System.out.println("\n== " + what);
	}

	@Test
	public void run() throws Exception {
		// the device's part: frames wait for the clock, a back camera, every clip decodes as 3 s
		ShadowChoreographer.setPaused(true);
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		ShadowCamera.addCameraInfo(0, back);
		ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(3000, 0));

		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		permissions();
		views();
		video();
		scanner();
	}

	private void permissions() {
		say("Permissions: audio granted, camera asked for; the user grants it");
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
		// Fully qualified because this file imports the video player's AndroidBridge under that
		// simple name; the scanner's bridge is written out the same way below.
		com.obsazo.Utils.AndroidBridge.RequestPermission(Manifest.permission.CAMERA + "/" + Manifest.permission.RECORD_AUDIO, "Permissions", "OnResult");
		PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
		System.out.println("system asked for: " + String.join(", ", asked.requestedPermissions));
		// Only the camera was asked for, so one granted result completes the request and Unity
		// gets "true".
		activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] { PackageManager.PERMISSION_GRANTED });
	}

	private void views() {
		say("Native views over Unity");
		TextView label = new TextView(activity);
		label.setText(ViewUtils.GetString(activity, "app_name"));
		ViewUtils.ShowView(activity, label);
		System.out.println("label on the content: " + (label.getParent() != null));
		ViewUtils.PauseUnity(true);
		// Unity is paused and hidden while the label shows, and both are undone after the label is
		// hidden.
		ViewUtils.ShowUnity(false);
		System.out.println("activity_main = " + ViewUtils.GetResourceId(activity, "activity_main", ResourceType.layout)
				+ ", iv_target = " + ViewUtils.GetChildViewIdFromLayout(activity, "activity_main", "iv_target"));
		ViewUtils.HideView(activity, label);
		ViewUtils.ShowUnity(true);
		ViewUtils.PauseUnity(false);
		System.out.println("label on the content: " + (label.getParent() != null));
	}

	/** Video over Unity: an asset clip in a frame, then a clip from a server on this machine. */
	private void video() throws Exception {
		MediaPlayer[] player = new MediaPlayer[1];
		// Keeps the newest player, whose buffering listener the network step fires by hand.
		ShadowMediaPlayer.setCreateListener((created, shadow) -> player[0] = created);

		say("Video from the assets, in a frame");
		AndroidBridge.SetVideoPath("Videos/");
		// Opaque black: channels are read as unsigned bytes in red, green, blue, alpha order.
		AndroidBridge.SetBackgroundColor((byte) 0, (byte) 0, (byte) 0, (byte) 255);
		// Left, top, width and height: margins of 100 and 50 on the left and top, and whatever
		// lies past 900 by 500 on the right and bottom.
		AndroidBridge.SetPlayerFrame(100, 50, 800, 450);
		AndroidBridge.SetPrepareFinishedCallback("Video", "OnPrepared");
		AndroidBridge.SetVideoFinishedCallback("Video", "OnFinished");
		AndroidBridge.SetErrorCallback("Video", "OnError");
		AndroidBridge.SetStreamUpdateCallback("Video", "OnStream");
		AndroidBridge.PlayVideo("MLPEGFPOScan", "mp4", false, false, false);
		// One frame lets the player view be attached; playback starts only when its surface is
		// created.
		main.idleFor(FRAME);
		Device.createSurface(VideoPlayerInterface.getInstance().videoView);
		System.out.println("playing: " + player[0].isPlaying());
		main.idleFor(Duration.ofSeconds(3));
		AndroidBridge.StopVideo();

		say("Video from the network, with buffering updates");
		byte[] clip = Files.readAllBytes(new File("src/main/assets/Videos/MLPEGFPOScan.mp4").toPath());
		HttpServer server = VideoTest.serveOnLoopback(clip);
		// The name and the "mp4" type together request /clip.mp4, the path the server answers.
		AndroidBridge.PlayVideo("http://127.0.0.1:" + server.getAddress().getPort() + "/clip", "mp4", false, true, false);
		// Stopping at once works because PlayVideo has already downloaded the clip to a temporary
		// file.
		server.stop(0);
		main.idleFor(FRAME);
		Device.createSurface(VideoPlayerInterface.getInstance().videoView);
		// MediaPlayer offers no getter for this listener and Robolectric never calls it, so it is
		// read by reflection and called with 25, then 100 percent.
		MediaPlayer.OnBufferingUpdateListener buffering = ReflectionHelpers.getField(player[0], "mOnBufferingUpdateListener");
		for (int percent : new int[] { 25, 100 })
			buffering.onBufferingUpdate(player[0], percent);
		main.idleFor(Duration.ofSeconds(3));
		AndroidBridge.StopVideo();
		// Releases the player; the next use of the video bridge builds a new instance.
		AndroidBridge.DestroyVideoPlayer();
	}

	/** The scanner: a target, the intro video, the camera seeing the code, pause and resume. */
	private void scanner() throws Exception {
		say("Scanner: targets");
		com.obsazo.VelvaroSDK.AndroidBridge.Init();
		com.obsazo.VelvaroSDK.AndroidBridge.SetCodeReceiver("Scanner", "OnCode");
		File target = new File(com.obsazo.VelvaroSDK.AndroidBridge.GetLoadPath(), "promo/4711.zpt");
		target.getParentFile().mkdirs();
		// Three bytes are enough for the file to exist; the absent target that follows logs an
		// error instead.
		Files.write(target.toPath(), new byte[] { 'Z', 'P', 'T' });
		com.obsazo.VelvaroSDK.AndroidBridge.AddTarget("promo/4711.zpt");
		com.obsazo.VelvaroSDK.AndroidBridge.AddTarget("promo/missing.zpt");
		for (ShadowLog.LogItem line : ShadowLog.getLogsForTag("VelvaroSDK"))
			System.out.println("log: " + line.msg);

		say("Scanner: the intro video plays, then the camera starts");
		com.obsazo.VelvaroSDK.AndroidBridge.StartTracking();
		// The intro video plays first; the camera opens only when it ends, after the 3 s clip.
		com.obsazo.VelvaroSDK.AndroidBridge.PlayVideo();
		main.idleFor(FRAME);
		Device.createSurface(VideoPlayerInterface.getInstance().videoView);
		main.idleFor(Duration.ofSeconds(3));
		Device.startSurface(Device.onScreen(activity, SurfaceView.class));
		System.out.println("camera open: " + (Device.camera() != null) + ", scanning: " + com.obsazo.VelvaroSDK.AndroidBridge.IsActive());

		say("Scanner: the camera sees the code");
		Device.cameraFrame();
		long deadline = System.currentTimeMillis() + 5000;
		// Each round sleeps in real time for the decoding thread and advances the looper 48 ms for
		// the overlay and the delayed delivery, until tracking stops or 5 s pass.
		while (com.obsazo.VelvaroSDK.AndroidBridge.IsActive() && System.currentTimeMillis() < deadline) {
			Thread.sleep(10);
			Device.advance(48);
		}
		System.out.println("camera open: " + (Device.camera() != null) + ", scanning: " + com.obsazo.VelvaroSDK.AndroidBridge.IsActive());

		say("Scanner: started again, paused, resumed and stopped");
		// A later start opens the camera at once, so only its surface needs starting.
		com.obsazo.VelvaroSDK.AndroidBridge.StartTracking();
		Device.startSurface(Device.onScreen(activity, SurfaceView.class));
		Camera camera = Device.camera();
		// Pause releases this camera and resume opens a new one, so the camera is fetched again
		// for the second print.
		com.obsazo.VelvaroSDK.AndroidBridge.PauseTracking();
		System.out.println("paused: camera released " + shadowOf(camera).isReleased());
		com.obsazo.VelvaroSDK.AndroidBridge.ResumeTracking();
		System.out.println("resumed: camera previewing " + shadowOf(Device.camera()).isPreviewing());
		com.obsazo.VelvaroSDK.AndroidBridge.StopTracking();
		// One frame lets anything StopTracking left on the looper run before the final state is
		// printed.
		main.idleFor(FRAME);
		System.out.println("camera open: " + (Device.camera() != null) + ", scanning: " + com.obsazo.VelvaroSDK.AndroidBridge.IsActive());
	}
}
