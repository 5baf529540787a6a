/*
 * Robolectric tests of the activity and its bridges: permission requests answered at once or
 * through the activity, native views laid over the Unity player, Unity pausing and hiding,
 * resource lookup by name, and the expansion download restarted by alarm only while its file is
 * absent. Each test gets a new activity and a new UnityOutput, which captures what reaches Unity
 * on standard output until stop restores the console.
 */
package com.eltelor.MLPegWorldENTERPRISE;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import com.obsazo.Utils.AndroidBridge;
import com.obsazo.Utils.ViewUtils;
import com.obsazo.Utils.ViewUtils.ResourceType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
	private static final String CAMERA = Manifest.permission.CAMERA;
	private static final String AUDIO = Manifest.permission.RECORD_AUDIO;

	private MainActivity activity;
	private UnityOutput unity;

	@Before
	public void start() {
		unity = new UnityOutput();
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	@After
	public void stop() {
		unity.close();
	}

	@Test
	public void permissionsAllGrantedAnswerTrueAtOnce() {
		// With both permissions already granted the bridge answers "true" at once and asks the
		// system for nothing, so no request is recorded.
		shadowOf(activity.getApplication()).grantPermissions(CAMERA, AUDIO);
		// Permissions travel as one string joined by slashes, followed by the receiving object and
		// method names.
		AndroidBridge.RequestPermission(CAMERA + "/" + AUDIO, "Obj", "OnPermission");
		assertTrue(unity.text().contains("Obj.OnPermission(\"true\")"));
		assertNull(shadowOf(activity).getLastRequestedPermission());
	}

	@Test
	public void missingPermissionIsAskedAndAnsweredThroughTheActivity() {
		shadowOf(activity.getApplication()).grantPermissions(AUDIO);
		// Three answers to one request: granted, denied, and empty arrays as the platform passes
		// when a request is cancelled; only the first yields "true".
		int[][] answers = { { PackageManager.PERMISSION_GRANTED }, { PackageManager.PERMISSION_DENIED }, {} };
		String[] expected = { "true", "false", "false" };
		for (int i = 0; i < answers.length; i++) {
			// A fresh activity each round, so the shadow's last request below belongs to this
			// round.
			activity = Robolectric.buildActivity(MainActivity.class).setup().get();
			AndroidBridge.RequestPermission(CAMERA + "/" + AUDIO, "Obj", "OnPermission" + i);
			PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
			// Only the camera is asked for; the audio permission granted above is left out.
			assertEquals(CAMERA, String.join(",", request.requestedPermissions));
			assertFalse(unity.text().contains("OnPermission" + i));
			// The cancelled case passes an empty permission list as well, matching its empty
			// result array.
			String[] asked = answers[i].length == 0 ? new String[0] : request.requestedPermissions;
			activity.onRequestPermissionsResult(request.requestCode, asked, answers[i]);
			assertTrue(unity.text().contains("Obj.OnPermission" + i + "(\"" + expected[i] + "\")"));
		}
	}

	@Test
	public void nativeViewsOverUnity() {
		View unityView = activity.mUnityPlayer.getChildAt(0);
		TextView overlay = new TextView(activity);
		ViewUtils.ShowView(activity, overlay);
		// ShowView completes on the main looper, so the parent is checked only after idling it;
		// HideView works the same way.
		shadowOf(activity.getMainLooper()).idle();
		assertSame(ViewUtils.GetCurrentMainLayout(activity), overlay.getParent());
		ViewUtils.HideView(activity, overlay);
		shadowOf(activity.getMainLooper()).idle();
		assertNull(overlay.getParent());

		ViewUtils.PauseUnity(true);
		// A second pause is ignored: "UnityPlayer paused" is printed once.
		ViewUtils.PauseUnity(true);
		assertTrue(ViewUtils.IsUnityPaused());
		assertEquals(1, unity.count("UnityPlayer paused"));
		ViewUtils.PauseUnity(false);
		assertFalse(ViewUtils.IsUnityPaused());
		assertEquals(1, unity.count("UnityPlayer resumed"));

		// Hiding Unity makes the player's first child INVISIBLE rather than removing it, and
		// showing restores VISIBLE.
		ViewUtils.ShowUnity(false);
		assertEquals(View.INVISIBLE, unityView.getVisibility());
		ViewUtils.ShowUnity(true);
		assertEquals(View.VISIBLE, unityView.getVisibility());

		assertEquals(R.layout.activity_main, ViewUtils.GetResourceId(activity, "activity_main", ResourceType.layout));
		assertEquals(R.id.iv_target, ViewUtils.GetChildViewIdFromLayout(activity, "activity_main", "iv_target"));
		assertNotEquals(null, ViewUtils.ViewFromLayout(activity, "activity_main").findViewById(R.id.iv_target));
		assertEquals(activity.getString(R.string.app_name), ViewUtils.GetString(activity, "app_name"));
		// An unknown resource name yields 0 rather than an exception.
		assertEquals(0, ViewUtils.GetResourceId(activity, "no_such_layout", ResourceType.layout));
	}

	@Test
	public void expansionDownloadRestartsOnlyWhileTheFileIsMissing() throws Exception {
		Application app = activity.getApplication();
		// The broadcast goes straight to AlarmReceiverService, which starts OwnDownloaderService
		// once the looper runs.
		app.sendBroadcast(new Intent(app, AlarmReceiverService.class));
		shadowOf(activity.getMainLooper()).idle();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(OwnDownloaderService.class.getName(), started.getComponent().getClassName());

		// startCommand(0, 1) delivers the started intent with flags 0 and start id 1; with no
		// expansion file present the service stops itself and schedules an alarm aimed back at
		// AlarmReceiverService.
		ServiceController<OwnDownloaderService> service = Robolectric.buildService(OwnDownloaderService.class, started).create().startCommand(0, 1);
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
		AlarmManager alarms = (AlarmManager) app.getSystemService(AlarmManager.class);
		ScheduledAlarm retry = shadowOf(alarms).getNextScheduledAlarm();
		assertEquals(AlarmReceiverService.class.getName(), shadowOf(retry.operation).getSavedIntent().getComponent().getClassName());

		// The main expansion file, named main.1.<package>.obb in the package's obb directory under
		// external storage.
		File obb = new File(Environment.getExternalStorageDirectory(),
				"Android/obb/" + app.getPackageName() + "/main.1." + app.getPackageName() + ".obb");
		assertTrue(obb.getParentFile().mkdirs());
		assertTrue(obb.createNewFile());
		// Firing the scheduled retry now finds the file, so no service is started.
		retry.operation.send();
		shadowOf(activity.getMainLooper()).idle();
		assertNull(shadowOf(app).getNextStartedService());
	}
}
