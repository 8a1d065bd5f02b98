/*
 * Stand-in for Unity's player, which can't be had here: it only holds the game's current activity,
 * which the game activity sets when it is created.
 */
package com.unity3d.player;

import android.app.Activity;

/**
 * Holds only currentActivity; Unity's UnityPlayer is also the view that runs the engine.
 */
public class UnityPlayer {
	public static Activity currentActivity;
}
