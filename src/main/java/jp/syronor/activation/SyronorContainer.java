/*
 * Holds the one launcher activity and market that the licence check works with, and keeps a
 * per-market authorized flag in the activity's "activation" preferences. init must be called
 * before isAuthorized or authorize, since both use the activity and the market. A successful
 * authorize records the flag and resumes the launch through the activity's onStart; the tests show
 * that a later launch then passes without a licence.
 */
package jp.syronor.activation;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import store.licence.StoreLicence;

/**
 * ストアのライセンス認証を行う
 */
public class SyronorContainer {
	public enum Market { Android, Syronor, Auto, Disabled, Both, Yahoo, Tstore }

	/**
	 * Created eagerly; init overwrites its fields, so the most recently initialised launcher is
	 * the one it uses.
	 */
	private static final SyronorContainer instance = new SyronorContainer();
	private SyronorStartActivity activity;
	private Market market;

	public static SyronorContainer getInstance() {
		return instance;
	}

	public void init(SyronorStartActivity activity, Market market) {
		this.activity = activity;
		this.market = market;
	}

	//認証済みの記録はマーケットごとに端末へ保存する
	private SharedPreferences preferences() {
		return activity.getSharedPreferences("activation", Context.MODE_PRIVATE);
	}

	public boolean isAuthorized() {
		// With market Android this reads authorized_Android; a key never written gives false.
		return preferences().getBoolean("authorized_" + market.name(), false);
	}

	/**
	 * Licensed: the authorization is recorded and the launch goes on. Otherwise a dialog says so
	 * and the launcher finishes.
	 */
	public void authorize() {
		if (StoreLicence.isLicensed(activity, market.name())) {
			// commit writes before it returns, so the flag is stored before the launch goes on.
			preferences().edit().putBoolean("authorized_" + market.name(), true).commit();
			activity.onStart();
			return;
		}
		// The button and a cancel both finish the launcher.
		new AlertDialog.Builder(activity)
			.setTitle("ライセンス認証")
			.setMessage("このアプリの購入が確認できませんでした。ストアから購入してください。")
			.setPositiveButton("終了", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					activity.finish();
				}
			})
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					activity.finish();
				}
			})
			.show();
	}
}
