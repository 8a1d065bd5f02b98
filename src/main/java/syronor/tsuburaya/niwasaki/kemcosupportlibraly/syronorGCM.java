/*
 * Manages a device's opt-in to push notifications and a local reminder alarm, keeping its state in
 * the "gcm" shared preferences. Construction loads the saved state, checks Play services and
 * starts registration on a background thread. startGCMcheck then either asks the first-run
 * question or resends an add or delete request when the saved state disagrees with the server.
 * gcm_add and gcm_delete post to a server on a background task and save the result, and they arm
 * or cancel the alarm whose PendingIntent matches the one GcmIntentService re-arms. The timer list
 * in setTime reaches that service through the "gcm_timerset" preference.
 */
package syronor.tsuburaya.niwasaki.kemcosupportlibraly;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

public class syronorGCM {
	/**
	 * Used for every dialog, resource lookup, preference access and UI-thread post; only
	 * UpdatesetTime tests it for null.
	 */
	private Activity me;
	/**
	 * Registration ID from the latest gcm.register call, or "ERROR" after an IOException; null
	 * until the background registration returns. startGCMcheck compares it with stGCM_REGID to
	 * detect a changed ID.
	 */
	private String regid;
	private String senderId;
	
	private GoogleCloudMessaging gcm;
	/**
	 * This becomes true only after gcm.register returns on a background thread. Until then
	 * gcm_add and gcm_delete do nothing, and startGCMcheck leaves the first-run question pending.
	 */
	public volatile boolean bGCM_PLAY_SERVICE_AVAILABILITY;
	private boolean bGCM_PLAY_SERVICE_INSTALLED;
	/**
	 * Loaded with a default of true, so a fresh install asks the first-run question.
	 */
	private boolean bGCM_FIRST_CHECK;
	/**
	 * The user's opt-in choice; when it is false on load, any pending reminder alarm is cancelled.
	 */
	public boolean bGCM_OK;
	/**
	 * 0 means in sync with the server; 1 means the add request failed; 2 means the delete request
	 * failed; 3 means there is no registration ID; 4 means the ID is missing or changed. Any value
	 * above 0 makes startGCMcheck resend.
	 */
	private int iGCM_ERROR;
	private int iGCM_AppVersion;
	/**
	 * The ID the server last accepted; it changes only after an add request gets HTTP 200.
	 */
	private String stGCM_REGID;
	private int iGCM_versionCode;
	private String stGCM_versionName;
	private String stGCM_osVersion;
	private static ProgressDialog mProgressDialog;
	/**
	 * When false, almOn and almOff do nothing, so no local reminder is scheduled or cancelled.
	 */
	private boolean offlineFlag;

	private AlertDialog.Builder firstCheck = null;
	private AlertDialog.Builder flagCheck = null;
	public AlertDialog firstDig;
	public AlertDialog flagDig;

	/**
	 * ログ用タグ
	 */
	public static final String TAG = "syronorGCM";
	/**
	 * Millisecond delays: 259200000 is three days, 604800000 is seven days and 2678400000 is
	 * thirty-one days.
	 */
	public static final String DEFAULT_DAY = "259200000,604800000,2678400000";
	public static final String START_DAY = "259200000";		//初期値
	public static final String WEEK_DAY = "604800000";		//一週間通知
	public static final String MONTH_DAY = "2678400000";	//一ヶ月通知
	/**
	 * Timer list read by almOn; it is also written to "gcm_timerset" on every load so the service
	 * reads the same list.
	 */
	private String setTime;
	
	
	
	public syronorGCM(Activity m,String senderId) {
		init(m,senderId,DEFAULT_DAY, true);
	}
	public syronorGCM(Activity m,String senderId,boolean offlineFlag) {
		init(m,senderId,DEFAULT_DAY, offlineFlag);
	}
	public syronorGCM(Activity m,String senderId,String t) {
		init(m,senderId,t, true);
	}
	public syronorGCM(Activity m,String senderId,String t,boolean offlineFlag) {
		init(m,senderId,t,offlineFlag);
	}
	
	/**
	 * setTime, offlineFlag and me are assigned first because gcm_load_from_preferences writes
	 * setTime and may call almOff, which reads both. Preferences load before checkPlayServices
	 * because that check reads bGCM_FIRST_CHECK to decide on the toast.
	 */
	private void init(Activity m,String senderId,String t, boolean getOfflineFlag) {
		setTime=t;
		offlineFlag = getOfflineFlag;
		me = m;
		this.senderId = senderId;
		gcm_load_from_preferences(me.getApplicationContext());
		// Reset before registration starts; only the background task in get_regid sets it to true.
		bGCM_PLAY_SERVICE_AVAILABILITY = false;
		bGCM_PLAY_SERVICE_INSTALLED = checkPlayServices();
		if(bGCM_PLAY_SERVICE_INSTALLED) get_regid();
	}
	
	
	
	
	private static final String URL_GCM_ADD = "https://push.service.example/gcm/gcm_add.php";
	private static final String URL_GCM_DELETE = "https://push.service.example/gcm/gcm_delete.php";
	
	/**
	 * Returns true only on SUCCESS. The toast appears only for a user-recoverable error during the
	 * first check, and any exception, such as a missing string resource, counts as not installed.
	 */
	private boolean checkPlayServices() {
		try{
			int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(me);
			if (resultCode != ConnectionResult.SUCCESS) {
				if (GooglePlayServicesUtil.isUserRecoverableError(resultCode) && bGCM_FIRST_CHECK) {
					int errorMessageID = me.getApplication().getResources().getIdentifier("GcmCheckVerError", "string", me.getPackageName());
					String errorMessage = me.getApplication().getResources().getString(errorMessageID);
					Toast.makeText(me, errorMessage, Toast.LENGTH_LONG).show();
				}
				return false;
			}
			return true;
		}catch(Exception e){return false;}
	}
	/**
	 * commit writes synchronously; this runs from dialog handlers, from gcm_add and gcm_delete,
	 * and from their onPostExecute callbacks.
	 */
	public void gcm_save_in_preferences(Context context) {
		SharedPreferences pref = context.getSharedPreferences("gcm", Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putBoolean("gcm_first_check", bGCM_FIRST_CHECK);
		editor.putBoolean("gcm_ok", bGCM_OK);
		editor.putString("gcm_regid", stGCM_REGID);
		editor.putInt("gcm_error", iGCM_ERROR);
		editor.putInt("gcm_appversion", iGCM_AppVersion);
		editor.commit();
	}
	/**
	 * Besides loading, this resets "gcm_daycnt" to 0 and overwrites "gcm_timerset" with this
	 * instance's setTime, so a list saved earlier by UpdatesetTime is replaced by the one given to
	 * the constructor.
	 */
	public void gcm_load_from_preferences(Context context) {
		SharedPreferences pref = context.getSharedPreferences("gcm", Activity.MODE_PRIVATE);
		bGCM_FIRST_CHECK = pref.getBoolean("gcm_first_check", true);
		bGCM_OK = pref.getBoolean("gcm_ok", false);
		stGCM_REGID = pref.getString("gcm_regid", null);
		iGCM_ERROR = pref.getInt("gcm_error", 0);
		iGCM_AppVersion = pref.getInt("gcm_appversion", -1);
		SharedPreferences.Editor editor = pref.edit();
		if(!bGCM_OK) almOff();
		editor.putInt("gcm_daycnt", 0);
		editor.putString("gcm_timerset", setTime);
		editor.commit();
	}
	
	/**
	 * Builds a two-entry list from one delay. For example, "259200000" becomes
	 * "259200000,345600000". The service re-arms with entry 1 minus entry 0, so follow-up
	 * reminders come every 86400000 ms. A non-numeric argument throws NumberFormatException before
	 * anything is stored.
	 */
	public void UpdatesetTime(String time){
		// Second entry is one day after the first.
		setTime = new StringBuilder().append(time).append(",").append(String.valueOf(Long.valueOf(time)+86400000L)).toString();
		if(me!=null){
			SharedPreferences pref = me.getApplicationContext().getSharedPreferences("gcm", Activity.MODE_PRIVATE);
			SharedPreferences.Editor editor = pref.edit();
			editor.putString("gcm_timerset", setTime);
			editor.commit();
		}
	}
	
	
	
	//レジストID取得
	private void get_regid(){
		// The AsyncTask is created and executed on the UI thread, as AsyncTask requires; any
		// exception while posting is swallowed.
		try{me.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				new AsyncTask<Void, Void, String>() {
					@Override
					protected String doInBackground(Void... params) {
						String msg = "";
						try {
							if (gcm == null) {
								gcm = GoogleCloudMessaging.getInstance(me);
							}
							// Blocking network call. If it throws IOException the availability
							// flag stays false, so gcm_add, gcm_delete, gcm_add_check and the
							// dialog branch of startGCMcheck do nothing for this instance.
							regid = gcm.register(senderId);
							msg = "Device registered, registration ID=" + regid;
							bGCM_PLAY_SERVICE_AVAILABILITY = true;//GooglePlayService
						} catch (IOException ex) {
							msg = "Error :" + ex.getMessage();
							regid = "ERROR";

						}
						return msg;
					}
					@Override
					protected void onPostExecute(String msg) {
					}
				}.execute(null, null, null);
			}
		});}catch(Exception e){}
	}
	
	/**
	 * For example, with stored ID "A", current regid "B" and bGCM_OK true, iGCM_ERROR becomes 4
	 * and gcm_add posts both IDs; on HTTP 200 "B" is stored and the error returns to 0.
	 */
	public void startGCMcheck(){
		if(bGCM_PLAY_SERVICE_AVAILABILITY){//GooglePlayService
			int checkTitleID = me.getApplication().getResources().getIdentifier("startGcmCheckDigTitle", "string", me.getPackageName());
			int checkMesID = me.getApplication().getResources().getIdentifier("startGcmCheckDigMessage", "string", me.getPackageName());
			String checkTitle = me.getApplication().getResources().getString(checkTitleID);
			String checkMes = me.getApplication().getResources().getString(checkMesID);
			int checkYesID = me.getApplication().getResources().getIdentifier("startGcmCheckDigYes", "string", me.getPackageName());
			int checkNoID = me.getApplication().getResources().getIdentifier("startGcmCheckDigNo", "string", me.getPackageName());
			String checkYes = me.getApplication().getResources().getString(checkYesID);
			String checkNo = me.getApplication().getResources().getString(checkNoID);
			
			if (bGCM_FIRST_CHECK) {
				// Cleared in memory only. It is saved when a button handler reaches gcm_add or
				// gcm_delete, so a dialog dismissed without a choice is asked again on the next
				// launch.
				bGCM_FIRST_CHECK = false;
				firstCheck = new AlertDialog.Builder(me).setTitle(checkTitle).setMessage(checkMes)
				.setPositiveButton(checkYes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						bGCM_FIRST_CHECK = false;
						bGCM_OK = true;
						gcm_add();
					}
				}).setNegativeButton(checkNo, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						bGCM_FIRST_CHECK = false;
						bGCM_OK = false;
						gcm_delete();
					}
				});
				// The dialog is built and shown on the UI thread so that startGCMcheck can be
				// called from any thread.
				me.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if(firstCheck!=null){
							firstDig = firstCheck.create();
							firstDig.show();
						}
					}
				});
			}
			else if (stGCM_REGID == null) {
				iGCM_ERROR = 4;
				if (bGCM_OK) gcm_add();
			}
			else {
				if (!stGCM_REGID.equals(regid)){
					iGCM_ERROR = 4;
				}
				//再登録
				if (iGCM_ERROR > 0) {
					if (bGCM_OK) {	//登録
						gcm_add();
					} else if (stGCM_REGID != null) {
						gcm_delete();
					}
				}
			}
		}
		else {
			// Without Play services the first check is saved as opted out, and the first-run
			// question is not asked again. While registration is pending or has failed, the
			// question waits for a later call.
			if (bGCM_FIRST_CHECK && !bGCM_PLAY_SERVICE_INSTALLED) {
				bGCM_FIRST_CHECK = false;
				bGCM_OK = false;
				gcm_save_in_preferences( me.getApplicationContext());
			}
		}
	}
	/**
	 * Asks again whether to opt in; Yes calls gcm_add, while No leaves the saved state untouched.
	 * Runs only after registration succeeded.
	 */
	public void gcm_add_check(){
		if(bGCM_PLAY_SERVICE_AVAILABILITY){
			int checkTitleID = me.getApplication().getResources().getIdentifier("startGcmCheckDigTitle", "string", me.getPackageName());
			int checkDigID = me.getApplication().getResources().getIdentifier("GcmCheckDigMessage", "string", me.getPackageName());
			int checkYesID = me.getApplication().getResources().getIdentifier("startGcmCheckDigYes", "string", me.getPackageName());
			int checkNoID = me.getApplication().getResources().getIdentifier("startGcmCheckDigNo", "string", me.getPackageName());
			String checkTitle = me.getApplication().getResources().getString(checkTitleID);
			String checkDigMes = me.getApplication().getResources().getString(checkDigID);
			String checkYes = me.getApplication().getResources().getString(checkYesID);
			String checkNo = me.getApplication().getResources().getString(checkNoID);
			flagCheck = new AlertDialog.Builder(me).setTitle(checkTitle).setMessage(checkDigMes)
					.setPositiveButton(checkYes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							gcm_add();
						}
					}).setNegativeButton(checkNo, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					});
			me.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if(flagCheck!=null){
						flagDig = flagCheck.create();
						flagDig.show();
					}
				}
			});
		}
	}
	/**
	 * Cancels and forgets both dialogs; a dialog that was never shown is skipped.
	 */
	public void dialog_diss(){
		if(firstDig!=null){
			firstDig.cancel();
			firstDig = null;
		}
		if(flagDig!=null){
			flagDig.cancel();
			flagDig = null;
		}
	}
	
	/**
	 * The opt-in is saved before the request, so the choice persists even if the post fails. The
	 * resulting error code is saved in onPostExecute, and the next startGCMcheck retries on code 1
	 * or 3.
	 */
	public void gcm_add() {
		if(bGCM_PLAY_SERVICE_AVAILABILITY){
			bGCM_OK = true;
			gcm_save_in_preferences(me.getApplicationContext());

			// App version info sent with the registration
			PackageManager pm = me.getPackageManager();
			PackageInfo packageinfo;
			try {
				packageinfo = pm.getPackageInfo(me.getPackageName(), 0);
				stGCM_versionName = packageinfo.versionName;
				iGCM_versionCode = packageinfo.versionCode;
			} catch (Exception e) {}
			stGCM_osVersion = Build.VERSION.RELEASE;
			// Arms the first reminder; GcmIntentService re-arms the later ones.
			almOn();
			progress_dialog("show");
			me.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					new AsyncTask<Void, Void, String>() {
						@Override
						protected String doInBackground(Void... params) {
							//GCM
							if (regid == "ERROR") {
								iGCM_ERROR = 3;
							} else {
								try {
									URL url = new URL(URL_GCM_ADD);
									HttpURLConnection httpClient = (HttpURLConnection) url.openConnection();
									// Set to POST
									httpClient.setRequestMethod("POST");
									httpClient.setDoOutput(true);
									httpClient.setConnectTimeout(5000);
									httpClient.setReadTimeout(10000);
									// Values are concatenated as they are, so a missing stored ID
									// is sent as the text "null".
									String parameterString = "current_regid=" + regid + "&stored_regid=" + stGCM_REGID + "&package_name=" + me.getPackageName() + "&locale=" + Locale.getDefault().toString()
											+ "&version_name=" + stGCM_versionName + "&version_code=" + Integer.toString(iGCM_versionCode) + "&os_version=" + stGCM_osVersion;
									if (null != parameterString) {
										byte[] outputInBytes = parameterString.getBytes("UTF-8");
										OutputStream os = httpClient.getOutputStream();
										os.write(outputInBytes);
										os.close();
									}
									httpClient.connect();
									int status = httpClient.getResponseCode();
									if (status == HttpURLConnection.HTTP_OK) {	//成功
										iGCM_ERROR = 0;
									} else {
										iGCM_ERROR = 1;
									}
									httpClient.disconnect();// 通信を終了
								} catch (Exception e) {
									iGCM_ERROR = 1;
								}
								// On failure the old ID is kept, so the next request still reports
								// what the server last accepted.
								if (iGCM_ERROR == 0) stGCM_REGID = regid;
							}
							return "";
						}
						@Override
						protected void onPostExecute(String msg) {
							// onPostExecute runs on the UI thread after the request; it persists
							// the error code and ID, then closes the spinner.
							gcm_save_in_preferences(me.getApplicationContext());
							progress_dialog("dismiss");
						}
					}.execute(null, null, null);
				}
			});
		}
	}	
	/**
	 * Mirrors gcm_add: the opt-out is saved and the alarm cancelled before the request. A failure
	 * leaves iGCM_ERROR at 2, so startGCMcheck resends the delete while bGCM_OK stays false.
	 */
	public void gcm_delete(){
		if(bGCM_PLAY_SERVICE_AVAILABILITY){
			bGCM_OK = false;
			gcm_save_in_preferences( me.getApplicationContext());
			almOff();
			progress_dialog("show");
			me.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					new AsyncTask<Void, Void, String>() {
						@Override
						protected String doInBackground(Void... params) {
							try{
								URL  url = new URL(URL_GCM_DELETE);
								HttpURLConnection httpClient = (HttpURLConnection) url.openConnection();
								httpClient.setRequestMethod("POST");
								httpClient.setUseCaches(false);
								httpClient.setDoInput(true);
								httpClient.setDoOutput(true);
								httpClient.setConnectTimeout(5000);
								httpClient.setReadTimeout(10000);
								String parameterString = "current_regid=" + regid + "&stored_regid=" + stGCM_REGID + "&package_name=" + me.getPackageName();
								if (null != parameterString) {
									byte[] outputInBytes = parameterString.getBytes("UTF-8");
									OutputStream os = httpClient.getOutputStream();
									os.write(outputInBytes);
									os.close();
								}
								httpClient.connect();
								int status = httpClient.getResponseCode();
								if(status==HttpURLConnection.HTTP_OK) {//成功
									iGCM_ERROR = 0;
								} else {
									iGCM_ERROR = 2;
								}
								httpClient.disconnect();// 通信を終了
							}catch(Exception e){iGCM_ERROR = 2;}
							return "";
						}
						@Override
						protected void onPostExecute(String msg) {
							gcm_save_in_preferences(me.getApplicationContext());
							progress_dialog("dismiss");
						}
					}.execute(null, null, null);
				}
			});
		}
	}	
	
	public void almCheck(){
	}

	/**
	 * One-shot alarm at now plus the first list entry; with DEFAULT_DAY it fires 259200000 ms
	 * later. A non-numeric first entry throws NumberFormatException.
	 */
	public void almOn(){
		if(offlineFlag){
		    AlarmManager alarmManager = (AlarmManager)me.getApplication().getSystemService(Context.ALARM_SERVICE);
			long firstTime = System.currentTimeMillis();
			String[] timeSet = setTime.split(",", 0);
			String startTime = timeSet[0];
			long delay =	Long.valueOf(startTime);
			alarmManager.set( AlarmManager.RTC_WAKEUP, firstTime+ delay, getPendingAlm());
		}
	}
	/**
	 * Cancels because getPendingAlm yields a PendingIntent for the same service and request code
	 * as the one armed by almOn and by GcmIntentService.
	 */
	public void almOff(){
		if(offlineFlag){
		    AlarmManager alarmManager = (AlarmManager)me.getApplication().getSystemService(Context.ALARM_SERVICE);
		    alarmManager.cancel(getPendingAlm());
		}
	}
	/**
	 * FLAG_UPDATE_CURRENT reuses one PendingIntent for this service and request code 0, so a
	 * repeated almOn replaces the pending alarm instead of adding another.
	 */
	private PendingIntent getPendingAlm(){
	    Intent intent = new Intent(me.getApplication(), GcmIntentService.class);
	    intent.putExtra("ALM_STATE", "almstart");
	    return PendingIntent.getService(me.getApplication(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}
	
	/**
	 * "show" posts creation of the spinner to the UI thread, while "dismiss" runs directly and
	 * expects a spinner that "show" has already created. mProgressDialog is static, so it is
	 * shared by all instances.
	 */
	private void progress_dialog(String state){
		if(state=="show"){
	        me.runOnUiThread(new Runnable() {
	            @Override
	            public void run() {
	        		int loadMesID = me.getApplication().getResources().getIdentifier("GcmCheckNowLoading", "string", me.getPackageName());
	        		String nowLoadingMes = me.getApplication().getResources().getString(loadMesID);
	        		mProgressDialog = new ProgressDialog( me );
	        		mProgressDialog.setTitle(nowLoadingMes);
	        		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	        		mProgressDialog.setIndeterminate(true);
	        		mProgressDialog.setCancelable(false);
	        		mProgressDialog.show();
	            }
	        });
		}
		else if(state=="dismiss"){
			mProgressDialog.dismiss();
		}
	}
}
