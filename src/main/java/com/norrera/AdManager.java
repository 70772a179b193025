package com.norrera;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * Stand-in for the ad service, which is not rebuilt here: it shows no ad, and only keeps the
 * "delay the next ad load" request that AndromoActivity answers with onDelayedAdLoad.
 */
final class AdManager {
	private static boolean delayNextLoad;

	private AdManager() {
	}

	/** Shows no ad: the ad container is hidden. */
	static void loadBanner(Activity activity, ViewGroup container) {
		if (container != null) {
			container.setVisibility(View.GONE);
		}
	}

	/** Asks for the next ad load to be delayed. */
	static void refresh() {
		delayNextLoad = true;
	}

	static boolean takeDelayedLoad() {
		boolean delay = delayNextLoad;
		delayNextLoad = false;
		return delay;
	}
}
