/*
 * Publishes the most recently created instance in a static field for getActivity(), which returns
 * null until onCreate() has run once.
 */
package com.jalrorel.hcsdk;

import android.app.Activity;
import android.os.Bundle;

/**
 * The game's Activity. The engine bridge and the purchasers reach the running one through
 * getActivity().
 */
public class Game extends Activity {

	private static Game activity;

	public static Activity getActivity() {
		return activity;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = this;
	}
}
