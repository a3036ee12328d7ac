package com.openfeint.api.ui;

import android.util.Log;

/**
 * Stand-in for OpenFeint's dashboard (the game service and its screens are not rebuilt): records
 * and logs which page was opened.
 */
public class Dashboard {
	static String lastOpened;

	public static void open() {
		show("dashboard");
	}

	public static void openLeaderboard(String leaderboardId) {
		show("leaderboard " + leaderboardId);
	}

	private static void show(String page) {
		lastOpened = page;
		Log.i("OpenFeint", "Dashboard opened: " + page);
	}
}
