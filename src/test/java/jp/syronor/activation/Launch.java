/*
 * Drives the launcher inside Robolectric's application: authorized and metaData set up state that
 * start then reads, settle lets background work and its UI results finish, and game chains these
 * to reach the game activity.
 */
package jp.syronor.activation;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;

import com.unity3d.player.UnityPlayerActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Starts the launcher as the manifest does; tests behind the licence check record it first. */
public final class Launch {
	public static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Records the authorization as a successful SyronorContainer.authorize() does. */
	public static void authorized() {
		// The file and key match SyronorContainer's for market Android, so only a launcher using
		// that market finds the record.
		app().getSharedPreferences("activation", Context.MODE_PRIVATE).edit().putBoolean("authorized_Android", true).commit();
	}

	public static void metaData(String name, String value) {
		// Edits the installed package's meta-data in place, so it must run before start reads it.
		shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName()).applicationInfo.metaData.putString(name, value);
	}

	public static SyronorStartActivity start() {
		Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
		return Robolectric.buildActivity(SyronorStartActivity.class, launch).setup().get();
	}

	/** Waits for the background tasks started so far, then runs what they posted to the UI thread. */
	public static void settle() {
		// There are two rounds, so a task queued by a UI result of the first round is also waited
		// for.
		for (int round = 0; round < 2; round++) {
			CountDownLatch done = new CountDownLatch(1);
			// SERIAL_EXECUTOR runs tasks in order, so this marker counts down only after every
			// task queued before it.
			AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
			try {
				done.await(20, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Launches behind the licence check and creates the game activity that the launcher starts. */
	public static Activity game() {
		authorized();
		SyronorStartActivity launcher = start();
		settle();
		Intent next = shadowOf(launcher).getNextStartedActivity();
		return Robolectric.buildActivity(UnityPlayerActivity.class, next).setup().get();
	}
}
