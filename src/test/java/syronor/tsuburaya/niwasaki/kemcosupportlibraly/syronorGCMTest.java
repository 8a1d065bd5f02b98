/*
 * Tests syronorGCM's opt-in flow from a launched game: the consent question, the re-ask dialog,
 * registration and deletion, and the alarm it arms. State is read back from the game's "gcm"
 * preferences: gcm_ok, gcm_first_check, gcm_regid, gcm_error and gcm_timerset. Registration IDs
 * are recomputed through the same GoogleCloudMessaging, which derives them from package and
 * sender, so the expected and stored IDs match without a network.
 */
package syronor.tsuburaya.niwasaki.kemcosupportlibraly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import jp.syronor.activation.Launch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class syronorGCMTest {
	private Activity game;
	private SharedPreferences gcmPrefs;
	private ShadowAlarmManager alarms;

	@Before
	public void launchGame() {
		// Launch.game passes the licence check, so syronorGCM receives the activity created from
		// the launcher's intent.
		game = Launch.game();
		gcmPrefs = game.getSharedPreferences("gcm", Context.MODE_PRIVATE);
		alarms = shadowOf((AlarmManager) game.getSystemService(Context.ALARM_SERVICE));
	}

	private syronorGCM registered(String senderId) {
		syronorGCM gcm = new syronorGCM(game, senderId);
		// Waits for background work the constructor queued, so each test starts from its finished
		// state.
		Launch.settle();
		return gcm;
	}

	private String registrationId() throws Exception {
		return GoogleCloudMessaging.getInstance(game).register("sender");
	}

	/**
	 * Clicks the button, runs the dialog's listener, then settles any registration or delete task
	 * it starts.
	 */
	private static void answer(int which) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Launch.settle();
	}

	private long alarmDelay() {
		return alarms.getNextScheduledAlarm().getTriggerAtMs() - System.currentTimeMillis();
	}

	@Test
	public void consentYesRegistersWithThePushServerAndArmsTheAlarm() throws Exception {
		syronorGCM gcm = registered("sender");
		gcm.startGCMcheck();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("お知らせ通知", shadowOf(question).getTitle());
		assertEquals("ゲームからのお知らせを通知で受け取りますか？", shadowOf(question).getMessage());

		answer(DialogInterface.BUTTON_POSITIVE);
		assertTrue(gcmPrefs.getBoolean("gcm_ok", false));
		assertFalse(gcmPrefs.getBoolean("gcm_first_check", true));
		assertEquals(registrationId(), gcmPrefs.getString("gcm_regid", null));
		// 259200000 ms is three days; 5 s covers the time between scheduling and reading.
		assertEquals(259200000, alarmDelay(), 5000);
		// Answering also dismisses the question.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void consentNoSendsTheDeleteAndCancelsTheAlarm() {
		// A stored error count of 2 shows that declining resets it to 0.
		gcmPrefs.edit().putInt("gcm_error", 2).commit();
		syronorGCM gcm = registered("sender");
		// Arms an alarm first, so declining can be seen to cancel it.
		gcm.almOn();
		gcm.startGCMcheck();
		shadowOf(Looper.getMainLooper()).idle();

		answer(DialogInterface.BUTTON_NEGATIVE);
		assertFalse(gcmPrefs.getBoolean("gcm_ok", true));
		assertEquals(0, gcmPrefs.getInt("gcm_error", -1));
		assertTrue(alarms.getScheduledAlarms().isEmpty());
	}

	@Test
	public void onlyMissingPlayServicesSaveTheFirstCheckAsOptedOut() {
		// An empty sender makes register throw; after that, startGCMcheck shows nothing and stores
		// no first-check flag.
		syronorGCM failed = registered("");
		failed.startGCMcheck();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(ShadowDialog.getLatestDialog());
		assertFalse(gcmPrefs.contains("gcm_first_check"));

		// SERVICE_MISSING gives a toast, no dialog, and a stored gcm_first_check of false.
		GooglePlayServicesUtil.setAvailability(ConnectionResult.SERVICE_MISSING);
		try {
			registered("sender").startGCMcheck();
		} finally {
			// Availability is static, so it is reset even if the call throws.
			GooglePlayServicesUtil.setAvailability(ConnectionResult.SUCCESS);
		}
		assertEquals("お知らせ通知を受け取るには、Google Play開発者サービスを更新してください。", ShadowToast.getTextOfLatestToast());
		assertNull(ShadowDialog.getLatestDialog());
		assertFalse(gcmPrefs.getBoolean("gcm_first_check", true));
	}

	@Test
	public void askingAgainAddsOnYesAndCanBeCancelled() throws Exception {
		// With gcm_first_check stored as false, gcm_add_check asks whether to turn notifications
		// on.
		gcmPrefs.edit().putBoolean("gcm_first_check", false).commit();
		syronorGCM gcm = registered("sender");

		gcm.gcm_add_check();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("お知らせ通知が届かない設定になっています。通知を受け取りますか？", shadowOf(ask).getMessage());
		// dialog_diss closes the question unanswered, so no ID is stored.
		gcm.dialog_diss();
		assertFalse(ask.isShowing());
		assertNull(gcmPrefs.getString("gcm_regid", null));

		gcm.gcm_add_check();
		answer(DialogInterface.BUTTON_POSITIVE);
		assertTrue(gcmPrefs.getBoolean("gcm_ok", false));
		assertEquals(registrationId(), gcmPrefs.getString("gcm_regid", null));
	}

	@Test
	public void aChangedOrUnsentRegistrationIdIsSentAgainOnTheNextStart() throws Exception {
		// The stored ID old differs from the computed one, so the start sends the new ID and
		// resets gcm_error to 0.
		gcmPrefs.edit().putBoolean("gcm_first_check", false).putBoolean("gcm_ok", true).putString("gcm_regid", "old").commit();
		registered("sender").startGCMcheck();
		Launch.settle();
		assertEquals(registrationId(), gcmPrefs.getString("gcm_regid", null));
		assertEquals(0, gcmPrefs.getInt("gcm_error", -1));

		// The first add failed, so no ID was stored.
		gcmPrefs.edit().remove("gcm_regid").putInt("gcm_error", 1).commit();
		// gcm_error 1 with no stored ID also leads to a send.
		registered("sender").startGCMcheck();
		Launch.settle();
		assertEquals(registrationId(), gcmPrefs.getString("gcm_regid", null));
	}

	@Test
	public void updatedTimerListIsStoredForTheAlarmAndTheService() {
		syronorGCM gcm = registered("sender");
		// Giving 86400000 stores 86400000,172800000, and almOn arms the first entry, one day
		// ahead.
		gcm.UpdatesetTime("86400000");
		assertEquals("86400000,172800000", gcmPrefs.getString("gcm_timerset", null));
		gcm.almOn();
		assertEquals(86400000, alarmDelay(), 5000);

		// A non-numeric entry throws and leaves the stored list as it was.
		assertThrows(NumberFormatException.class, () -> gcm.UpdatesetTime("daily"));
		assertEquals("86400000,172800000", gcmPrefs.getString("gcm_timerset", null));
	}
}
