package com.eltelor.MLPegWorldENTERPRISE;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.widget.TextView;

import com.obsazo.Utils.AndroidBridge;
import com.obsazo.Utils.ViewUtils;
import com.obsazo.Utils.ViewUtils.ResourceType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowLooper;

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
	public void run() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

		say("Permissions: audio granted, camera asked for; the user grants it");
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
		AndroidBridge.RequestPermission(Manifest.permission.CAMERA + "/" + Manifest.permission.RECORD_AUDIO, "Permissions", "OnResult");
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
	}
}
