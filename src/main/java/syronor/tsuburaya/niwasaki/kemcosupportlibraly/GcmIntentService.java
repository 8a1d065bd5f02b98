package syronor.tsuburaya.niwasaki.kemcosupportlibraly;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.util.Calendar;

/**
 * This {@code IntentService} does the actual handling of the GCM message.
 * {@code GcmBroadcastReceiver} (a {@code WakefulBroadcastReceiver}) holds a
 * partial wake lock for this service while the service does its work. When the
 * service is finished, it calls {@code completeWakefulIntent()} to release the
 * wake lock.
 */
public class GcmIntentService extends IntentService {
	/**
	 * The ID is fixed, so each new notification replaces the one still shown instead of stacking.
	 */
	public static final int NOTIFICATION_ID = 1;
	NotificationCompat.Builder builder;
	/**
	 * This is the fallback when "gcm_timerset" is absent: a comma-separated list of millisecond
	 * delays. Only the first two entries are ever read, here and in syronorGCM.almOn.
	 */
	private static final String set_timer_arr = syronorGCM.DEFAULT_DAY;
	public static final long DEFAULT_DAY = 259200000;		//初期値
	public static final long WEEK_DAY = 604800000;			//一週間通知
	public static final long MONTH_DAY = 2678400000L;		//一ヶ月通知
	
	static final String TAG = "GCMDemo";

	public GcmIntentService() {
		super("GcmIntentService");
	}
	private NotificationManager mNotificationManager;
	@Override
	protected void onHandleIntent(Intent intent) {
		// Alarm-fired intents carry ALM_STATE "almstart". GCM intents lack the extra, so null is
		// mapped to "" before the equals call.
		String almOn = intent.getStringExtra("ALM_STATE");
		if(almOn==null) almOn="";
		if(!almOn.equals("almstart")){
			Bundle extras = intent.getExtras();
			GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
			// The getMessageType() intent parameter must be the intent you received
			// in your BroadcastReceiver.
			String messageType = gcm.getMessageType(intent);

			String msg = intent.getStringExtra("message");
			String tl = intent.getStringExtra("title");
			if (!extras.isEmpty()) { // has effect of unparcelling Bundle
				if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
					// Send errors are ignored.
				} else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
					// Deleted-message notices are ignored.
				} else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
					// Regular GCM message: show it as a notification.
					sendNotification(msg,tl);
				}
			}
			// Release the wake lock provided by the WakefulBroadcastReceiver.
			GcmBroadcastReceiver.completeWakefulIntent(intent);
		}
		else{
			// This branch is started by AlarmManager through getPendingAlm, not by the receiver,
			// so there is no wake lock to release.
			Calendar calendar = Calendar.getInstance();
			// The host app must define these strings. getIdentifier returns 0 for a missing name,
			// and getString then throws; nothing catches it on this path.
			int tlID = getApplication().getResources().getIdentifier("notificationTitle", "string", getPackageName());
			int mesID = getApplication().getResources().getIdentifier("notificationMessage", "string", getPackageName());
			// The title depends on the hour: 0–4 and 17–23 get evening, 5–9 morning, 10–16 noon.
			if (calendar.get(Calendar.HOUR_OF_DAY) < 5) {
				tlID = getApplication().getResources().getIdentifier("notificationTitleEvening", "string", getPackageName());
			} else if (calendar.get(Calendar.HOUR_OF_DAY) < 10) {
				tlID = getApplication().getResources().getIdentifier("notificationTitleMorning", "string", getPackageName());
			} else if (calendar.get(Calendar.HOUR_OF_DAY) < 17) {
				tlID = getApplication().getResources().getIdentifier("notificationTitleNoon", "string", getPackageName());
			} else {
				tlID = getApplication().getResources().getIdentifier("notificationTitleEvening", "string", getPackageName());
			}
			String alm_tl = getApplication().getResources().getString(tlID);
			String alm_mes = getApplication().getResources().getString(mesID);
			sendNotification(alm_mes,alm_tl);

			// Re-arming the same PendingIntent makes the alarm repeat until syronorGCM.almOff
			// cancels it.
			SharedPreferences pref = getApplicationContext().getSharedPreferences("gcm", MODE_PRIVATE);
			SharedPreferences.Editor editor = pref.edit();
			// The follow-up alarm always uses the second entry of the timer list.
			int cnt = 1;
			String setTime = pref.getString("gcm_timerset", set_timer_arr);
			String[] timeSet = setTime.split(",", 0);
			if(timeSet.length>cnt){
				try{
					// The follow-up delay is the second entry minus the first. With the defaults
					// that is 604800000 − 259200000 = 345600000 ms (4 days). With fewer than two
					// entries no follow-up is set, and a non-numeric entry ends in the empty
					// catch.
					long delay =	Long.valueOf(timeSet[cnt]);
					if(cnt>0){
						long firstDelay =	Long.valueOf(timeSet[0]);
						delay = delay- firstDelay;
					}
					AlarmManager alarmManager = (AlarmManager)getApplication().getSystemService(ALARM_SERVICE);
					alarmManager.set( AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delay, getPendingAlm());
				}
				catch(Exception e){}
			}
			// This is written even when no alarm was set; syronorGCM resets it to 0 on load.
			editor.putInt("gcm_daycnt", cnt);
			editor.commit();
		}
	}
	/**
	 * This must match syronorGCM.getPendingAlm (same service class, request code 0) so that almOff
	 * there cancels alarms armed here.
	 */
	private PendingIntent getPendingAlm(){
		Intent intent = new Intent(getApplication(), GcmIntentService.class);
		intent.putExtra("ALM_STATE", "almstart");
		return PendingIntent.getService(getApplication(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}
	// Put the message into a notification and post it.
	private void sendNotification(String msg, String tl) {
		try{
			// The manifest needs a "PlayMainActivity" meta-data entry naming the activity the
			// notification opens. Any failure in this block (missing meta-data, class or icon)
			// drops the notification silently.
			ApplicationInfo info = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
			String mainAct = info.metaData.getString("PlayMainActivity");
			// initialize=false: the class is only needed as the Intent target, so its static
			// initializer is not run.
			Class<?> clazz = Class.forName(mainAct,false,getClassLoader());
			String icon_id_str = "ic_launcher";
			if(getPackageName().indexOf("sugotoku")!=-1){icon_id_str = "icd_app_sugo_s";}
			int res_iconID = getResources().getIdentifier(icon_id_str, "drawable", getPackageName());
			int res_small_iconID = getResources().getIdentifier("small_icon", "drawable", getPackageName());
			Bitmap largeIcon = BitmapFactory.decodeResource( getResources(), res_iconID);

			mNotificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
			
			PendingIntent contentIntent = PendingIntent.getActivity(this, 0,new Intent(this, clazz), 0);

			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
					.setSmallIcon(res_small_iconID)
					.setContentTitle(tl)
					.setLargeIcon(largeIcon)
					.setContentText(msg);
			mBuilder.setAutoCancel(true);
			mBuilder.setContentIntent(contentIntent);
			mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
		}
		catch(Exception e){}
	}
}
