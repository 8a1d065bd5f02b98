/*
 * Stand-in for the game's main activity that Unity makes: it sets UnityPlayer.currentActivity when
 * created and does nothing else.
 */
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

/**
 * Creates no UnityPlayer view, which Unity's activity does in onCreate.
 */
public class UnityPlayerActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		UnityPlayer.currentActivity = this;
	}
}
