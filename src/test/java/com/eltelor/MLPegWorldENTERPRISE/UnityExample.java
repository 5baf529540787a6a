package com.eltelor.MLPegWorldENTERPRISE;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.widget.TextView;

import com.obsazo.Utils.VideoPlayer.AndroidBridge;
import com.obsazo.Utils.VideoPlayer.VideoPlayerInterface;
import com.obsazo.Utils.ViewUtils;
import com.obsazo.Utils.ViewUtils.ResourceType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.util.ReflectionHelpers;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;

/**
 * The example: plays Unity's part, making the calls that the app's C# scripts make to the
 * bridges, while Robolectric's shadows play the device's. What reaches Unity is printed by the
 * UnityPlayer stand-in. Run it with the command in the README.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {
	private final ShadowLooper main = shadowOf(android.os.Looper.getMainLooper());

	private static void say(String what) {
		System.out.println("\n== " + what);
	}

	@Test
	public void run() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

		say("Permissions: audio granted, camera asked for; the user grants it");
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
		com.obsazo.Utils.AndroidBridge.RequestPermission(Manifest.permission.CAMERA + "/" + Manifest.permission.RECORD_AUDIO, "Permissions", "OnResult");
		PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
		System.out.println("system asked for: " + String.join(", ", asked.requestedPermissions));
		activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] { PackageManager.PERMISSION_GRANTED });

		say("Native views over Unity");
		TextView label = new TextView(activity);
		label.setText(ViewUtils.GetString(activity, "app_name"));
		ViewUtils.ShowView(activity, label);
		main.idle();
		System.out.println("label on the content: " + (label.getParent() != null));
		ViewUtils.PauseUnity(true);
		ViewUtils.ShowUnity(false);
		System.out.println("activity_main = " + ViewUtils.GetResourceId(activity, "activity_main", ResourceType.layout)
				+ ", iv_target = " + ViewUtils.GetChildViewIdFromLayout(activity, "activity_main", "iv_target"));
		ViewUtils.HideView(activity, label);
		ViewUtils.ShowUnity(true);
		ViewUtils.PauseUnity(false);
		main.idle();
		System.out.println("label on the content: " + (label.getParent() != null));

		video(activity);
	}

	/** Video over Unity: an asset clip in a frame, then a clip from a server on this machine. */
	private void video(MainActivity activity) throws Exception {
		// The device's part: every clip decodes as 3 s of video, prepared at once.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(3000, 0));
		MediaPlayer[] player = new MediaPlayer[1];
		ShadowMediaPlayer.setCreateListener((created, shadow) -> player[0] = created);

		say("Video from the assets, in a frame");
		AndroidBridge.SetVideoPath("Videos/");
		AndroidBridge.SetBackgroundColor((byte) 0, (byte) 0, (byte) 0, (byte) 255);
		AndroidBridge.SetPlayerFrame(100, 50, 800, 450);
		AndroidBridge.SetPrepareFinishedCallback("Video", "OnPrepared");
		AndroidBridge.SetVideoFinishedCallback("Video", "OnFinished");
		AndroidBridge.SetErrorCallback("Video", "OnError");
		AndroidBridge.SetStreamUpdateCallback("Video", "OnStream");
		AndroidBridge.PlayVideo("MLPEGFPOScan", "mp4", false, false, false);
		main.idle();
		Device.createSurface(VideoPlayerInterface.getInstance().videoView);
		System.out.println("playing: " + player[0].isPlaying());
		main.idleFor(Duration.ofSeconds(3));
		AndroidBridge.StopVideo();

		say("Video from the network, with buffering updates");
		byte[] clip = Files.readAllBytes(new File("src/main/assets/Videos/MLPEGFPOScan.mp4").toPath());
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/clip.mp4", exchange -> {
			exchange.sendResponseHeaders(200, clip.length);
			exchange.getResponseBody().write(clip);
			exchange.close();
		});
		server.start();
		AndroidBridge.PlayVideo("http://127.0.0.1:" + server.getAddress().getPort() + "/clip", "mp4", false, true, false);
		server.stop(0);
		main.idle();
		Device.createSurface(VideoPlayerInterface.getInstance().videoView);
		MediaPlayer.OnBufferingUpdateListener buffering = ReflectionHelpers.getField(player[0], "mOnBufferingUpdateListener");
		for (int percent : new int[] { 25, 100 })
			buffering.onBufferingUpdate(player[0], percent);
		main.idleFor(Duration.ofSeconds(3));
		AndroidBridge.DestroyVideoPlayer();
	}

}
