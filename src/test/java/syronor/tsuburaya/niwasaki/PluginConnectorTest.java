/*
 * Checks what PluginConnector gives a game that saves a picture: getPictureDir returns the public
 * Pictures directory, and scanMedia passes the path to the media scanner once the game activity
 * exists.
 */
package syronor.tsuburaya.niwasaki;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;

import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PluginConnectorTest {
	@Test
	public void savedPictureIsScannedAsJpegFromTheGameActivity() {
		Robolectric.buildActivity(UnityPlayerActivity.class).setup();
		String dir = PluginConnector.getPictureDir();
		assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toString(), dir);

		PluginConnector.scanMedia(dir + "/screenshot.png");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Set.of(dir + "/screenshot.png"), ShadowMediaScannerConnection.getSavedPaths());
		// A .png path gets image/jpeg, so the MIME type isn't taken from the extension.
		assertEquals(Set.of("image/jpeg"), ShadowMediaScannerConnection.getSavedMimeTypes());
	}
}
