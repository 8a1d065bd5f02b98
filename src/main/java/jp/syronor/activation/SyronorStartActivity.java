/*
 * Acts as a launcher that reads the name of the activity to start and a market code from the app's
 * manifest meta-data, hands the code to SyronorContainer, and, once authorization is already done,
 * asks a server whether a newer version exists. app_version_check fills the version fields, then
 * an AsyncTask posts them and keeps the reply in its message field. onPostExecute either starts
 * the target activity or shows an update dialog. The activity finishes itself on pause, on Back
 * and on most failures, so it lives only until it hands off.
 */
package jp.syronor.activation;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * スマホアプリケーション起動用のアクティビティ
 *
 */
public class SyronorStartActivity extends Activity{
	/**
	 * Lets anonymous inner classes, where `this` means the inner object, use this activity as the
	 * Context for the launch Intents.
	 */
	private final SyronorStartActivity myInstance = this;
	private SyronorContainer	kContainer;
	//例外が発生した場合に終了するためのメンバ変数
	private Activity me;
	/**
	 * Fully qualified class name read from meta-data key "PlayMainActivity"; every launch path
	 * loads it with Class.forName and starts it.
	 */
	private String startAct = "";

	//バージョンチェック用
	private String versionName;
	private int versionCode;
	private String osVersion;
	private String pacname;
	/**
	 * Progress marker: 0 before the check, 1 while it runs, 2 once the target activity is being
	 * started.
	 */
	private int appVersionCheck;
	private boolean optionReturn;


	//起動時の処理
	@Override
	public void onStart() {
		super.onStart();

		//未捕捉の例外はログに残して無視する(メインスレッドの例外は元のハンドラに渡して終了させる)
		final Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
		// Replaces the process-wide default handler on every onStart. Main-thread exceptions still
		// go to the previous handler, while exceptions from any other thread are only logged.
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
            public void uncaughtException(Thread thread, Throwable ex) {
				if (thread == Looper.getMainLooper().getThread() && previousHandler != null) {
					previousHandler.uncaughtException(thread, ex);
				} else {
					Log.e("Activation", "uncaught exception", ex);
				}
			}
		});

		Log.d("Activation", "SyronorStartActivity");

		//現在動作中のアクティビティを保持
		me = this;

		//例外が発生した場合は終了する
		try {
			// If the meta-data bundle or the "authCode" entry is missing, the null dereference
			// below throws into the catch, which finishes the activity.
			ApplicationInfo info = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
			Bundle bundle = info.metaData;

			startAct = bundle.getString("PlayMainActivity");

			String marketCodeStr = bundle.getString("authCode");
			SyronorContainer.Market marketCode = null;
			// Matching is exact and case-sensitive. Any other string leaves marketCode null, so
			// nothing is initialized or launched and the activity stays open.
			if (marketCodeStr.equals("Android")) {
				marketCode = SyronorContainer.Market.Android;
				Log.d("marketCode", "Market.Android");
			} else if (marketCodeStr.equals("Syronor")) {
				marketCode = SyronorContainer.Market.Syronor;
				Log.d("marketCode", "Market.Syronor");
			} else if (marketCodeStr.equals("Auto")) {
				marketCode = SyronorContainer.Market.Auto;
				Log.d("marketCode", "Market.Auto");
			} else if (marketCodeStr.equals("Disabled")) {
				marketCode = SyronorContainer.Market.Disabled;
				Log.d("marketCode", "Market.Disabled");
			} else if (marketCodeStr.equals("Both")) {
				marketCode = SyronorContainer.Market.Both;
				Log.d("marketCode", "Market.Both");
			} else if (marketCodeStr.equals("Yahoo")) {
				marketCode = SyronorContainer.Market.Yahoo;
				Log.d("marketCode", "Market.Yahoo");
			} else if (marketCodeStr.equals("Tstore")) {
				marketCode = SyronorContainer.Market.Tstore;
				Log.d("marketCode", "Market.Tstore");
			}

			//マーケットコードを初期化
			//(マーケットコードの設定に問題がある場合は何もしない)
			if(marketCode != null){
				kContainer = SyronorContainer.getInstance();
				kContainer.init(myInstance, marketCode);

				//認証処理がすでに終わっているかの確認
				if(!kContainer.isAuthorized()){
					//認証処理が終わっていなければ、認証処理を開始する
					kContainer.authorize();
				}else{
					// The version check runs here only when authorization was already done. In the
					// authorize branch this method starts no activity itself.
					optionReturn = true;
					appVersionCheck = 0;
					if (appVersionCheck == 0) {
						app_version_check();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			me.finish(); //エラーが発生したので終了する
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Back on ACTION_DOWN finishes and returns false, and Back on ACTION_UP returns true. In
		// neither case does Back reach the superclass.
		boolean bReturn = true;
		if( event.getKeyCode() == KeyEvent.KEYCODE_BACK ){
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				finish();
				bReturn=false;
			}
			return bReturn;
		} else {
			return super.dispatchKeyEvent(event);
		}
	}

	@Override
	protected void onPause() {
		// Starting the target activity or opening the update link pauses this activity, so it
		// finishes instead of staying on the back stack.
		finish();
		super.onPause();
	}

	private void app_version_check() {

		appVersionCheck = 1;

		//オプションのパッケージ名が有効だった場合、そのサフィックス付きでバージョンチェックを行う。
		//無効だった場合、APK自身のパッケージ名を利用する。
		PackageManager pm = getPackageManager();
		boolean error = false;
		// The package name sent defaults to the APK's own. With meta-data
		// "multi_package_identifier" set to "_x" and package "a.b", "a.b_x" is sent.
		pacname=me.getPackageName();
		try {
			try{
				ApplicationInfo appliInfo = me.getPackageManager().getApplicationInfo(me.getPackageName(), PackageManager.GET_META_DATA);
				String multi_pac = appliInfo.metaData.getString("multi_package_identifier");
				if( multi_pac != null ){
					pacname =  me.getPackageName() + multi_pac;
				}
			}catch (PackageManager.NameNotFoundException e) {
				error = true;
			}
			// Version name and code always come from the APK's own package, whatever suffix was
			// applied above.
			PackageInfo packageinfo = pm.getPackageInfo(this.getPackageName(), 0);
			versionName = packageinfo.versionName;
			versionCode = packageinfo.versionCode;
			osVersion = Build.VERSION.RELEASE;
		} catch (Exception e) {
			error = true;
		}

		//例外が発生したら、そのままゲームを起動する
		if (error) {
			// If the package lookups failed, the server is skipped and the target activity is
			// started directly.
			appVersionCheck = 2;
			try {
				Class<?> clazz = Class.forName(startAct, false, me.getClassLoader());
				Intent it = new Intent(myInstance, clazz);
				startActivity(it);
			} catch (Exception e) {
				e.printStackTrace();
				me.finish(); //エラーが発生したので終了する
			}
			return;
		}

		//サーバーにバージョンを問い合わせ、新しいバージョンがあれば更新ダイアログを表示する
		runOnUiThread(new Runnable(){
			@Override
			public void run(){
				//通信処理
				new AsyncTask<Void, Void, String>() {
					// Carries the result between threads: doInBackground always returns "", and
					// onPostExecute reads this field instead of its argument.
					String message;
					@Override
					protected String doInBackground(Void... params) {
						String url = "https://www.publisher.example/smartphone_app_management/ver_check.php";
						HttpURLConnection httpClient = null;
						PrintWriter printWriter = null;
						BufferedReader bufferReader = null;
						StringBuffer postResponseStr = null;
						try {
							URL _url = new URL(url);
							httpClient = (HttpURLConnection) _url.openConnection();
							httpClient.setRequestMethod("POST");
							httpClient.setUseCaches(false);
							httpClient.setDoInput(true);
							httpClient.setDoOutput(true);
							// A connect timeout (5 s) or read timeout (10 s) throws into the
							// catch, which sets "ERROR", and the game is then started.
							httpClient.setConnectTimeout(5000);//5秒
							httpClient.setReadTimeout(10000);//10秒

							// Example body:
							// "current_version=1.2&current_versioncode=12&os_version=11&package_name=a.b".
							String param = "current_version=" + versionName + "&" + "current_versioncode=" + Integer.toString(versionCode);
							param += "&" + "os_version=" + osVersion + "&" + "package_name=" + pacname;

							printWriter = new PrintWriter(httpClient.getOutputStream());
							printWriter.print(param);
							printWriter.close();
							httpClient.connect();
							// Any status other than 200 is treated as "ERROR".
							if (httpClient.getResponseCode() == 200) {
								bufferReader = new BufferedReader(new InputStreamReader(httpClient.getInputStream(), "UTF8"));
								postResponseStr = new StringBuffer();
								String str;
								// Lines are joined with no separator, so a multi-line reply
								// becomes one string.
								while (true) {
									str = bufferReader.readLine();
									if (str == null) {
										break;
									}
									postResponseStr.append(str);
								}
								bufferReader.close();
								message = postResponseStr.toString();
							} else {
								message = "ERROR";
							}
							if (message == null) {
								message = "ERROR";
							} else if (message.equals("")) {
								message = "ERROR";
							}
							httpClient.disconnect();
						} catch (Exception e) {
							message = "ERROR";
						}
					return "";
					}

					@Override
					protected void onPostExecute(String msg) {
						Log.d("onPostExecute",message);
						// "SAME", "ERROR" or an empty reply means no update, so the target
						// activity starts. Any other reply is read as a one-letter flag followed
						// by a URI taken with substring(1).
						if (message.equals("SAME") || message.equals("ERROR") || message.equals("")) {
							appVersionCheck = 2;
							try {
								Class<?> clazz = Class.forName(startAct, false, me.getClassLoader());
								Intent it = new Intent(myInstance, clazz);
								startActivity(it);
							} catch (Exception e) {
								e.printStackTrace();
								me.finish();
							}
						} else {
							me.runOnUiThread(new Runnable(){
								@Override
								public void run(){
									AlertDialog.Builder builder = new AlertDialog.Builder(me);
									builder.setTitle("アプリ更新");
									// "T" gives a dialog with only a download button, so the game
									// can't be reached from it. A reply starting with neither "T"
									// nor "F" gives a dialog with only a title.
									if (message.substring(0,1).equals("T")) {
										//強制
										builder.setMessage("本アプリは新しいバージョンが公開されています。プレイを続行するには最新版をインストールしてください。");
										builder.setPositiveButton("ダウンロードする", new DialogInterface.OnClickListener(){
											@Override
											public void onClick(DialogInterface dialog, int id){
												// cancel() also fires the cancel listener set below,
												// so this activity finishes as the link is opened.
												dialog.cancel();
												Uri uri = Uri.parse(message.substring(1));
												Intent i = new Intent(Intent.ACTION_VIEW, uri);

												try {
													// A failure to open the URI, such as no app handling
													// it, is ignored.
													me.startActivity(i);
												}catch (Exception e) {
												}
											}
										});
									} else if (message.substring(0,1).equals("F")) {
										//選択可能
										builder.setMessage("本アプリは新しいバージョンが公開されています。最新版をダウンロードしますか？");
										builder.setPositiveButton("する", new DialogInterface.OnClickListener(){
											@Override
											public void onClick(DialogInterface dialog, int id){
												dialog.cancel();
												Uri uri = Uri.parse(message.substring(1));
												Intent i = new Intent(Intent.ACTION_VIEW, uri);
												try {
													me.startActivity(i);
												}catch (Exception e) {

												}
											}
										});
										// Declining the optional update starts the target activity
										// instead of finishing.
										builder.setNegativeButton("しない", new DialogInterface.OnClickListener(){
											@Override
											public void onClick(DialogInterface dialog, int id){
												appVersionCheck = 2;
												try {
													Class<?> clazz = Class.forName(startAct, false, me.getClassLoader());
													Intent it = new Intent(myInstance, clazz);
													startActivity(it);
												} catch (Exception e) {
													e.printStackTrace();
													me.finish();
												}
											}
										});
									}
									// Any cancel, including the one from the download buttons,
									// finishes the activity without starting the game.
									builder.setOnCancelListener(new DialogInterface.OnCancelListener(){
										@Override
										public void onCancel(DialogInterface dialog){
											me.finish();
										}
									});
									AlertDialog alert = builder.create();
									// The dialog is not shown if the activity is already
									// finishing, for example after onPause has run.
									if (!me.isFinishing()) {
										alert.show();
									}
								}
							});
						}
					}
				}.execute(null, null, null);
			}
		});
	}
}
