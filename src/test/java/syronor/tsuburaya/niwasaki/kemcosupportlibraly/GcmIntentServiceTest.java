/*
 * Feeds GcmIntentService the two kinds of work it handles: GCM broadcasts routed through
 * GcmBroadcastReceiver, and the ALM_STATE alarm intent started directly. Notifications are read
 * back by NOTIFICATION_ID from the shadow notification manager, and the alarm test reads the next
 * alarm that the service schedules.
 */
package syronor.tsuburaya.niwasaki.kemcosupportlibraly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class GcmIntentServiceTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

	/** Sends a GCM broadcast to the app and runs the service that the receiver starts. */
	private void push(Intent message) {
		// Adds the app's package as the category, as GCM broadcasts carry it.
		app.sendOrderedBroadcast(message.addCategory(app.getPackageName()), null);
		shadowOf(Looper.getMainLooper()).idle();
		// Robolectric records the service start without running it, so the service is built here
		// and onHandleIntent is called on the test thread.
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());
		Robolectric.buildService(GcmIntentService.class, started).create().get().onHandleIntent(started);
	}

	@Test
	public void pushMessageBecomesANotificationAndErrorsShowNothing() {
		// GoogleCloudMessaging reports message_type send_error, for which the service posts no
		// notification.
		push(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message_type", "send_error").putExtra("message", "x"));
		assertEquals(0, notifications.size());

		// Without a message_type extra, the intent reads as an ordinary message, and its title and
		// message extras become the notification's title and text.
		push(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("title", "イベント開催").putExtra("message", "今週末はボーナス二倍"));
		Notification shown = notifications.getNotification(GcmIntentService.NOTIFICATION_ID);
		assertEquals("イベント開催", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("今週末はボーナス二倍", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// The wake lock taken by startWakefulService is released once onHandleIntent returns.
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	@Test
	public void alarmPostsTheTimeOfDayNotificationAndArmsTheNext() {
		Intent alarm = new Intent(app, GcmIntentService.class).putExtra("ALM_STATE", "almstart");
		int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		Robolectric.buildService(GcmIntentService.class, alarm).create().get().onHandleIntent(alarm);

		// The greeting follows the hour: 0–4 and 17–23 give the evening title, 5–9 the morning
		// one, and 10–16 the afternoon one. For example, hour 9 gives おはようございます.
		String title = hour < 5 || hour >= 17 ? "こんばんは" : hour < 10 ? "おはようございます" : "こんにちは";
		Notification shown = notifications.getNotification(GcmIntentService.NOTIFICATION_ID);
		assertEquals(title, shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("ゲームの続きを遊びませんか？", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		long next = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm().getTriggerAtMs();
		// 345600000 ms is four days; the 5 s tolerance covers the time between scheduling and this
		// read.
		assertEquals(345600000L, next - System.currentTimeMillis(), 5000);
	}
}
