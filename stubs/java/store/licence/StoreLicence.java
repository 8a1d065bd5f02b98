/*
 * Stand-in for the app store's licence check, which can't be had here: it answers "not licensed"
 * for every package and market. Only a test's own call to setLicensed changes that.
 */
package store.licence;

import android.content.Context;

public final class StoreLicence {
	private static boolean licensed;

	public static void setLicensed(boolean value) {
		licensed = value;
	}

	public static boolean isLicensed(Context context, String market) {
		return licensed;
	}
}
