package com.norrera;

import android.content.Context;

/** The station name the screens put in their "listening to" text: the app's label. */
final class StationNames {
	private StationNames() {
	}

	/** The string resource of the default station name. */
	static int getDefaultStationId(Context context) {
		return context.getApplicationInfo().labelRes;
	}

	static String getStationName(Context context, int stationId) {
		return stationId != 0 ? context.getString(stationId) : String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
	}
}
