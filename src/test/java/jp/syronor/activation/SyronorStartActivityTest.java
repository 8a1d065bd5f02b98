/*
 * Checks the launcher's branches: store refusal, a recorded authorization, forced and optional
 * updates from the version check, unknown or missing authCode meta-data, and the crash handler it
 * installs. Every test gets a fresh application, but StoreLicence and the default exception
 * handler are static, so the tests that change them restore them in finally.
 */
package jp.syronor.activation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;

import com.unity3d.player.UnityPlayerActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import store.licence.StoreLicence;

@RunWith(RobolectricTestRunner.class)
public class SyronorStartActivityTest {
	/**
	 * The dialog passes the click to its listener through a main-thread message, so the looper is
	 * idled before the effect is checked.
	 */
	private static void click(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * getNextStartedActivity removes the intent it returns, so each started activity is checked
	 * once.
	 */
	private static void assertGameStarted(SyronorStartActivity launcher) {
		Intent next = shadowOf(launcher).getNextStartedActivity();
		assertEquals(UnityPlayerActivity.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void freshStartIsRefusedByTheStoreAndStartsNothing() {
		// There is no settle here: the refusal is already showing when setup returns, so the
		// licence check runs during the launch itself.
		SyronorStartActivity launcher = Launch.start();

		AlertDialog refusal = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("ライセンス認証", shadowOf(refusal).getTitle());
		assertFalse(launcher.isFinishing());
		click(refusal, DialogInterface.BUTTON_POSITIVE);
		assertTrue(launcher.isFinishing());
		assertNull(shadowOf(launcher).getNextStartedActivity());
	}

	@Test
	public void licensedAuthorizationIsRecordedAndTheGameStarts() {
		StoreLicence.setLicensed(true);
		try {
			SyronorStartActivity launcher = Launch.start();
			Launch.settle();
			assertGameStarted(launcher);
		} finally {
			StoreLicence.setLicensed(false);
		}
		// The next launch finds the authorization and no longer asks the store.
		SyronorStartActivity again = Launch.start();
		Launch.settle();
		assertGameStarted(again);
	}

	@Test
	public void forcedUpdateOpensTheDownloadAndEnds() {
		// A recorded authorization skips the store, so the version check is reached.
		Launch.authorized();
		// The URL asserted below ends with the package name followed by this identifier,
		// kemcosupportlibraly_forced.
		Launch.metaData("multi_package_identifier", "_forced");
		SyronorStartActivity launcher = Launch.start();
		Launch.settle();

		AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("アプリ更新", shadowOf(update).getTitle());
		assertTrue(shadowOf(update).getMessage().toString().contains("最新版をインストールしてください"));
		// The positive button opens the download and also finishes the launcher, so the game isn't
		// started.
		click(update, DialogInterface.BUTTON_POSITIVE);
		Intent view = shadowOf(launcher).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.parse("https://www.publisher.example/download/kemcosupportlibraly_forced"), view.getData());
		assertTrue(launcher.isFinishing());
	}

	@Test
	public void optionalUpdateOpensTheDownloadOrStartsTheGame() {
		Launch.authorized();
		Launch.metaData("multi_package_identifier", "_update");
		SyronorStartActivity launcher = Launch.start();
		Launch.settle();
		AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("しない", update.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		// Declining goes on to the game in the same launcher.
		click(update, DialogInterface.BUTTON_NEGATIVE);
		assertGameStarted(launcher);

		// Declining isn't remembered: the next launch asks again.
		SyronorStartActivity again = Launch.start();
		Launch.settle();
		AlertDialog second = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("する", second.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		click(second, DialogInterface.BUTTON_POSITIVE);
		assertEquals(Uri.parse("https://www.publisher.example/download/kemcosupportlibraly_update"),
				shadowOf(again).getNextStartedActivity().getData());
	}

	@Test
	public void unknownOrMissingAuthCodeStartsNothingAndBackFinishes() {
		// authCode Unknown leaves the launcher open with no dialog and nothing started, until back
		// finishes it.
		Launch.metaData("authCode", "Unknown");
		SyronorStartActivity unknown = Launch.start();
		assertNull(ShadowDialog.getLatestDialog());
		assertFalse(unknown.isFinishing());
		assertNull(shadowOf(unknown).getNextStartedActivity());
		unknown.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(unknown.isFinishing());

		// Without authCode, the launcher finishes during start.
		Launch.metaData("authCode", null);
		SyronorStartActivity missing = Launch.start();
		assertTrue(missing.isFinishing());
		assertNull(shadowOf(missing).getNextStartedActivity());
	}

	@Test
	public void uncaughtErrorsOnTheMainThreadStillReachTheSystemHandler() {
		List<Throwable> crashes = new ArrayList<>();
		// Kept so the finally block can restore it for later tests.
		Thread.UncaughtExceptionHandler system = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> crashes.add(ex));
		try {
			// The launcher installs its own handler. Only the main-thread crash reaches the
			// handler installed before it, as the list shows.
			Launch.start();
			RuntimeException crash = new RuntimeException("game crashed");
			Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Looper.getMainLooper().getThread(), crash);
			Thread.getDefaultUncaughtExceptionHandler().uncaughtException(new Thread(), new RuntimeException("worker"));
			assertEquals(List.of(crash), crashes);
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(system);
		}
	}
}
