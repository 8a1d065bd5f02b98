/*
 * Stand-in for Google Play services' availability check, which can't be had here: the services
 * are available (SUCCESS) unless a test's own call to setAvailability gives another code.
 */
package com.google.android.gms.common;

import android.content.Context;

/**
 * Returns the static setAvailability value and ignores the context, where the library checks the
 * device's installed services.
 */
public class GooglePlayServicesUtil {
	private static int availability = ConnectionResult.SUCCESS;

	public static void setAvailability(int resultCode) {
		availability = resultCode;
	}

	public static int isGooglePlayServicesAvailable(Context context) {
		return availability;
	}

	/** Missing, outdated or disabled services are the ones the user can install, update or enable. */
	public static boolean isUserRecoverableError(int resultCode) {
		return resultCode == ConnectionResult.SERVICE_MISSING
				|| resultCode == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED
				|| resultCode == ConnectionResult.SERVICE_DISABLED;
	}
}
