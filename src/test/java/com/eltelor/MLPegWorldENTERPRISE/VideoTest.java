/*
 * Robolectric tests of the video bridge: asset and network clips, a player frame against full
 * screen, prepare-only, background colour and the error paths, with Unity paused and hidden while
 * a clip plays. Every clip decodes as 3000 ms and each new MediaPlayer is kept in player, so a
 * test can fire its listeners. start resets the video path and destroys any player left by an
 * earlier test.
 */
package com.eltelor.MLPegWorldENTERPRISE;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.obsazo.Utils.VideoPlayer.AndroidBridge;
import com.obsazo.Utils.VideoPlayer.VideoPlayerInterface;
import com.obsazo.Utils.ViewUtils;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.FutureTask;

@RunWith(RobolectricTestRunner.class)
public class VideoTest {
	private static final int CLIP_MS = 3000;

	private final ShadowLooper main = shadowOf(Looper.getMainLooper());
	private MainActivity activity;
	private UnityOutput unity;
	private MediaPlayer player;

	@Before
	public void start() {
		unity = new UnityOutput();
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(CLIP_MS, 0));
		ShadowMediaPlayer.setCreateListener((created, shadow) -> player = created);
		AndroidBridge.SetVideoPath("");
		AndroidBridge.DestroyVideoPlayer();
	}

	@After
	public void stop() {
		unity.close();
	}

	private SurfaceView shownView() {
		SurfaceView view = VideoPlayerInterface.getInstance().videoView;
		// Also checks that the view is attached directly to the activity's content.
		assertSame(ViewUtils.GetCurrentMainLayout(activity), view.getParent());
		return view;
	}


	private View unityView() {
		return activity.mUnityPlayer.getChildAt(0);
	}

	@Test
	public void assetVideoInAFramePlaysToTheEndOverUnity() {
		AndroidBridge.SetVideoPath("Videos/");
		AndroidBridge.SetPlayerFrame(100, 50, 800, 450);
		AndroidBridge.SetPrepareFinishedCallback("Video", "OnPrepared");
		AndroidBridge.SetVideoFinishedCallback("Video", "OnFinished");
		AndroidBridge.SetErrorCallback("Video", "OnError");
		AndroidBridge.SetStreamUpdateCallback("Video", "OnStream");
		AndroidBridge.PlayVideo("MLPEGFPOScan", "mp4", false, false, false);
		main.idle();

		SurfaceView view = shownView();
		Point screen = new Point();
		activity.getWindowManager().getDefaultDisplay().getSize(screen);
		FrameLayout.LayoutParams frame = (FrameLayout.LayoutParams) view.getLayoutParams();
		// Margins come from left, top, width and height: on a 1280 by 720 screen the frame 100,
		// 50, 800, 450 leaves 380 on the right and 220 at the bottom.
		assertArrayEquals(new int[] { 100, 50, screen.x - 900, screen.y - 500 },
				new int[] { frame.leftMargin, frame.topMargin, frame.rightMargin, frame.bottomMargin });
		// Nothing plays until the view's surface exists.
		assertFalse(player.isPlaying());

		Device.createSurface(view);
		assertTrue(player.isPlaying());
		// Playback pauses and hides Unity, and the end of the clip undoes both.
		assertTrue(ViewUtils.IsUnityPaused());
		assertEquals(View.INVISIBLE, unityView().getVisibility());

		main.idleFor(Duration.ofMillis(CLIP_MS));
		assertTrue(unity.text().contains("UnitySendMessage Video.OnFinished(\"\")"));
		// A normal start sends neither the prepared callback nor an error, only the finished one
		// with an empty argument.
		assertFalse(unity.text().contains("OnPrepared") || unity.text().contains("OnError"));
		assertFalse(ViewUtils.IsUnityPaused());
		assertEquals(View.VISIBLE, unityView().getVisibility());
	}

	@Test
	public void backgroundColourChannelsCountFrom0To255() {
		AndroidBridge.SetVideoPath("Videos/");
		AndroidBridge.SetBackgroundColor((byte) 0, (byte) 255, (byte) 0, (byte) 255);
		AndroidBridge.PlayVideo("MLPEGFPOScan", "mp4", false, true, false);
		main.idle();
		// Signed bytes carry 0 to 255, so (byte) 255 must read as 255: red 0, green 255, blue 0
		// and alpha 255 give 0xFF00FF00.
		assertEquals(0xFF00FF00, ((ColorDrawable) shownView().getBackground()).getColor());
	}

	@Test
	public void prepareOnlyThenPlayAfterPreparedFullscreen() throws Exception {
		AndroidBridge.SetVideoPath("Videos/");
		AndroidBridge.SetPrepareFinishedCallback("Video", "OnPrepared");
		AndroidBridge.PlayVideo("MLPEGFPOScan", "mp4", false, true, true);
		main.idle();
		// Prepare-only sends the prepared callback and shows no view yet.
		assertTrue(unity.text().contains("UnitySendMessage Video.OnPrepared(\"\")"));
		assertNull(VideoPlayerInterface.getInstance().videoView);

		// Unity calls from its own thread
		FutureTask<Void> call = new FutureTask<>(AndroidBridge::PlayAfterPrepared, null);
		new Thread(call).start();
		call.get();
		main.idle();
		SurfaceView view = shownView();
		// No frame was set, so the view fills the screen both ways.
		assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, view.getLayoutParams().width);
		assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, view.getLayoutParams().height);
		Device.createSurface(view);
		assertTrue(player.isPlaying());

		// no finished callback: the view is taken off at the end
		main.idleFor(Duration.ofMillis(CLIP_MS));
		// A second idle runs the removal that the end of the clip leaves on the looper.
		main.idle();
		assertNull(view.getParent());
		assertFalse(ViewUtils.IsUnityPaused());
	}

	@Test
	public void errorsStopAndDestroy() {
		AndroidBridge.SetVideoPath("Videos/");
		AndroidBridge.SetVideoFinishedCallback("Video", "OnFinished");
		AndroidBridge.SetErrorCallback("Video", "OnError");
		AndroidBridge.PlayVideo("NoSuchClip", "mp4", false, true, false);
		main.idle();
		// An absent asset fails at once and reports one error.
		assertEquals(1, unity.count("UnitySendMessage Video.OnError(\"\")"));

		AndroidBridge.PlayVideo("MLPEGFPOScan", "mp4", false, true, false);
		main.idle();
		shadowOf(player).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		assertEquals(2, unity.count("UnitySendMessage Video.OnError(\"\")"));

		SurfaceView view = shownView();
		AndroidBridge.StopVideo();
		// StopVideo takes the view off only once the looper runs.
		main.idle();
		assertNull(view.getParent());

		VideoPlayerInterface old = VideoPlayerInterface.getInstance();
		MediaPlayer released = player;
		AndroidBridge.DestroyVideoPlayer();
		// Destroying releases the player, leaving it in END.
		assertEquals(State.END, shadowOf(released).getState());
		AndroidBridge.SetVideoPath("Videos/");
		// The next call after destroying builds a new instance.
		assertNotSame(old, VideoPlayerInterface.getInstance());
		AndroidBridge.PlayVideo("MLPEGFPOScan", "mp4", false, true, false);
		main.idle();
		int sent = unity.count("UnitySendMessage");
		shadowOf(player).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		// The new instance has no callbacks set, so its error sends nothing to Unity.
		assertEquals(sent, unity.count("UnitySendMessage"));
	}

	@Test
	public void networkVideoIsDownloadedThenPlayedWithBufferingUpdates() throws Exception {
		// A relative path: the test must run with the module directory as its working directory.
		byte[] clip = Files.readAllBytes(new File("src/main/assets/Videos/MLPEGFPOScan.mp4").toPath());
		HttpServer server = serveOnLoopback(clip);
		try {
			AndroidBridge.SetStreamUpdateCallback("Video", "OnStream");
			// PlayVideo downloads the whole clip before returning, so the server can stop in
			// finally while the bytes are checked afterwards.
			AndroidBridge.PlayVideo("http://127.0.0.1:" + server.getAddress().getPort() + "/clip", "mp4", false, true, false);
		} finally {
			server.stop(0);
		}
		// The player's data source is a temporary file whose name starts with mediaplayertmp and
		// whose bytes equal the served clip.
		File temp = new File((String) ReflectionHelpers.getField(shadowOf(player).getDataSource(), "dataSource"));
		assertTrue(temp.getName().startsWith("mediaplayertmp"));
		assertArrayEquals(clip, Files.readAllBytes(temp.toPath()));

		main.idle();
		Device.createSurface(shownView());
		assertTrue(player.isPlaying());
		// Read by reflection since MediaPlayer has no getter; 40 percent reaches Unity as the
		// string "40".
		MediaPlayer.OnBufferingUpdateListener buffering = ReflectionHelpers.getField(player, "mOnBufferingUpdateListener");
		buffering.onBufferingUpdate(player, 40);
		assertTrue(unity.text().contains("UnitySendMessage Video.OnStream(\"40\")"));
		main.idleFor(Duration.ofMillis(CLIP_MS));
	}

	/** This machine's part: serves the clip at http://127.0.0.1:&lt;port&gt;/clip.mp4. */
	static HttpServer serveOnLoopback(byte[] clip) throws IOException {
		// Port 0 takes any free port, read back through getAddress; backlog 0 uses the system
		// default.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Callers pass the address without extension plus the type "mp4", which together name this
		// path.
		server.createContext("/clip.mp4", exchange -> {
			// The exact length is sent up front, so the body is not chunked.
			exchange.sendResponseHeaders(200, clip.length);
			try (OutputStream body = exchange.getResponseBody()) {
				body.write(clip);
			}
		});
		server.start();
		return server;
	}
}
