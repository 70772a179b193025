/*
 * Maps the saved player_type preference to a PlayerType.
 */
package com.norrera;

import android.content.Context;
import android.preference.PreferenceManager;

/** The user's player preference. */
final class PodcastPreferences {
	private PodcastPreferences() {
	}

	static PlayerType getPlayerType(Context context) {
		String name = PreferenceManager.getDefaultSharedPreferences(context).getString("player_type", null);
		// An unset value means STREAM; a stored name that matches no constant makes valueOf throw
		// IllegalArgumentException.
		return name == null ? PlayerType.STREAM : PlayerType.valueOf(name);
	}
}
