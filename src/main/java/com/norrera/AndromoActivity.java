package com.norrera;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.HashMap;
import java.util.Map;

/**
 * Base of the app's screens: sets the content view through a hook, sets up the action bar and
 * Up navigation to the first parent screen that exists, and calls onDelayedAdLoad once after
 * AdManager.refresh asked for it.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	/** Sets the screen's layout; called by onCreate, so views can be found right after super.onCreate. */
	protected abstract void setContentView();

	protected abstract boolean getHandleCustomWindowColor();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract boolean isDetailActivity();

	protected abstract boolean isToolbarEnabled();

	/** Fully-qualified class names of the screens that Up may go to, first that loads wins. */
	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isParentReachable();

	/** Called when a toolbar colour swatch is known; -1 means none. */
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
	}

	/** Called once after AdManager.refresh asked for the next ad load to be delayed. */
	public void onDelayedAdLoad() {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null && isToolbarEnabled()) {
			actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (AdManager.takeDelayedLoad()) {
			getWindow().getDecorView().postDelayed(new Runnable() {
				@Override
				public void run() {
					if (!isFinishing()) {
						onDelayedAdLoad();
					}
				}
			}, 1000);
		}
	}

	protected void setToolbarTitle(int resId) {
		setTitle(resId);
	}

	/** Screens inflate their own menu first; common items are added only when asked. */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addCommonItems) {
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			Class<?> parent = ParentChecker.findParent(this);
			if (parent != null) {
				startActivity(new Intent(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
			}
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/** Tells whether a screen has a parent to go Up to; answers are kept per screen class. */
	public static class ParentChecker {
		private static final Map<Class<?>, Boolean> reachable = new HashMap<>();

		public boolean isReachable(Context context, String themeFamily) {
			if (!(context instanceof AndromoActivity)) {
				return false;
			}
			synchronized (reachable) {
				Boolean known = reachable.get(context.getClass());
				if (known == null) {
					known = findParent((AndromoActivity) context) != null;
					reachable.put(context.getClass(), known);
				}
				return known;
			}
		}

		static Class<?> findParent(AndromoActivity activity) {
			String[] names = activity.getParentClassNamesArray();
			if (names != null) {
				for (String name : names) {
					try {
						if (name != null && !name.isEmpty()) {
							return Class.forName(name);
						}
					} catch (ClassNotFoundException e) {
						// try the next one
					}
				}
			}
			return null;
		}
	}
}
