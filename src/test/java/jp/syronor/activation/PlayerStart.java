/*
 * Prints what a player would see instead of asserting it, so the output shows the launch and the
 * game's calls as they stand. Each test has a fresh application, so launcher() runs with no
 * recorded authorization, and gameScript() builds the game activity directly without the launcher.
 */
package jp.syronor.activation;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import syronor.tsuburaya.niwasaki.PluginConnector;
import syronor.tsuburaya.niwasaki.kemcosupportlibraly.syronorGCM;

/**
 * The start: launcher() runs the manifest's launcher as a player taps the icon and prints what the
 * player sees. gameScript() makes the calls that a game script makes from the game activity.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerStart {
	private static void show(AlertDialog dialog) {
		System.out.println("dialog: " + shadowOf(dialog).getTitle() + " / " + shadowOf(dialog).getMessage());
		// A button the dialog doesn't use has an empty label and is not printed.
		for (int which : new int[] {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE}) {
			CharSequence label = dialog.getButton(which).getText();
			if (label.length() > 0) {
				System.out.println("button: " + label);
			}
		}
	}

	@Test
	public void launcher() {
		SyronorStartActivity launcher = Launch.start();
		Launch.settle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		Intent next = shadowOf(launcher).getNextStartedActivity();
		// A dialog is reported before a started activity, and the finishing state comes last.
		if (dialog != null) {
			show(dialog);
		} else if (next != null) {
			System.out.println("starts: " + next.getComponent().getClassName());
		} else {
			System.out.println(launcher.isFinishing() ? "the launcher finished" : "nothing starts");
		}
	}

	@Test
	public void gameScript() {
		Robolectric.buildActivity(UnityPlayerActivity.class).setup();
		Activity activity = UnityPlayer.currentActivity;

		syronorGCM gcm = new syronorGCM(activity, "game-sender-id");
		// Lets the constructor's background work finish before startGCMcheck.
		Launch.settle();
		gcm.startGCMcheck();
		// The consent dialog appears only after the main looper runs, and show needs it to be
		// non-null.
		shadowOf(Looper.getMainLooper()).idle();
		show(ShadowAlertDialog.getLatestAlertDialog());

		String picture = PluginConnector.getPictureDir() + "/screenshot.jpg";
		PluginConnector.scanMedia(picture);
		shadowOf(Looper.getMainLooper()).idle();
		// The printed MIME type comes from scanMedia, not from the file name: PluginConnectorTest
		// gets image/jpeg for a .png.
		System.out.println("scanned: " + ShadowMediaScannerConnection.getSavedPaths() + " as " + ShadowMediaScannerConnection.getSavedMimeTypes());
	}
}
