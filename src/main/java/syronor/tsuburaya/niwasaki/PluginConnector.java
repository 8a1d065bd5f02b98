/*
 * Static helpers called from Unity: one returns the public Pictures directory path, the other
 * media-scans a saved file. scanMedia moves to the current Unity activity's UI thread and scans
 * the path as image/jpeg. Its completion listener belongs to a single shared instance and posts an
 * empty runnable.
 */
package syronor.tsuburaya.niwasaki;

import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;

import com.unity3d.player.UnityPlayer;

public class PluginConnector {

	/**
	 * Exists only to own the scan-completed listener that the static scanMedia passes to scanFile.
	 */
	private static final PluginConnector mPlgConnector = new PluginConnector();
	
	public static String getPictureDir() 
	{
		return Environment.getExternalStoragePublicDirectory(
				Environment.DIRECTORY_PICTURES).toString();
	}
	
	private MediaScannerConnection.OnScanCompletedListener mScanSavedFileCompleted 
		= new MediaScannerConnection.OnScanCompletedListener() {

		//画像スキャン完了後
		@Override
		public void onScanCompleted(String path, Uri uri) {
			
			UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					//スキャン完了後の処理は特になし
				}
			});
		}
	};
	
	public static void scanMedia(final String strFilePath)
	{
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				
				//保存した画像をメディアスキャンする
				MediaScannerConnection.scanFile( UnityPlayer.currentActivity.getApplicationContext(), 
					new String[] {strFilePath},
					new String[] {"image/jpeg"},
					mPlgConnector.mScanSavedFileCompleted);
			}
		});
	}
}
