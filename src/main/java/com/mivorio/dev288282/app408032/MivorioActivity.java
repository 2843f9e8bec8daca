/*
 * Base activity for the app's screens. onCreate asks the subclass for its layout, installs the
 * toolbar as action bar, enables Up when a parent is reachable, and otherwise colours the status
 * bar from colorPrimaryDark. onPostCreate passes the theme's colorPrimary to the subclass, and
 * each resume schedules one onDelayedAdLoad call that onPause cancels. Selecting Home starts the
 * first parent class and finishes this screen. ParentChecker decides reachability from the parent
 * names alone.
 */
package com.mivorio.dev288282.app408032;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every screen: sets the screen's layout and toolbar, navigates Up to the parent screen,
 * hands the toolbar colours to the screen and asks it to reload its ad some time after it shows.
 */
public abstract class MivorioActivity extends AppCompatActivity {

	/**
	 * Delay between onResume and the onDelayedAdLoad call.
	 */
	private static final long DELAYED_AD_LOAD_MS = 5000;

	private final Handler adHandler = new Handler(Looper.getMainLooper());

	/**
	 * A single Runnable instance, so onPause removes exactly the post that onResume made.
	 */
	private final Runnable delayedAdLoad = new Runnable() {
		@Override
		public void run() {
			onDelayedAdLoad();
		}
	};

	/** Sets the screen's layout; it must hold a Toolbar with the id toolbar when isToolbarEnabled(). */
	protected abstract void setContentView();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract boolean isParentReachable();

	/** False lets the base colour the status bar from the theme. */
	protected abstract boolean getHandleCustomWindowColor();

	protected abstract boolean isToolbarEnabled();

	protected abstract boolean isDetailActivity();

	/** Class names of the screens Up leads to; the first is used. */
	public abstract String[] getParentClassNamesArray();

	/** The toolbar's colour and its foreground colour, -1 each when unknown. */
	protected abstract void onToolbarSwatchReady(int toolbarColor, int foregroundColor);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The layout has to be set before findViewById below can find the toolbar.
		setContentView();

		if (isToolbarEnabled()) {
			Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

			// A missing toolbar is tolerated; the theme's own action bar, if it has one, is then
			// used.
			if (toolbar != null) {
				setSupportActionBar(toolbar);
			}
		}

		// Null when the theme has no action bar and no toolbar was set.
		ActionBar actionBar = getSupportActionBar();

		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
		}

		// Window.setStatusBarColor exists only from API 21, hence the version check.
		if (!getHandleCustomWindowColor() && Build.VERSION.SDK_INT >= 21) {
			int statusBarColor = getThemeColor(R.attr.colorPrimaryDark);

			// When the attribute does not resolve to a colour, the status bar keeps the colour the
			// theme gave it.
			if (statusBarColor != -1) {
				getWindow().setStatusBarColor(statusBarColor);
			}
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		// The screen has inflated its views by now, so it may colour them.
		onToolbarSwatchReady(getThemeColor(R.attr.colorPrimary), -1);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Each resume schedules one call; a resume shorter than the delay gets none, because
		// onPause removes it.
		adHandler.postDelayed(delayedAdLoad, DELAYED_AD_LOAD_MS);
	}

	@Override
	protected void onPause() {
		// Removing the post before super.onPause keeps a pending call from running on a paused
		// screen.
		adHandler.removeCallbacks(delayedAdLoad);
		super.onPause();
	}

	/** Called a while after the screen shows, to load an ad that was late. */
	public void onDelayedAdLoad() {
	}

	protected void setToolbarTitle(int resId) {
		ActionBar actionBar = getSupportActionBar();

		// Without an action bar, the title goes to the window instead.
		if (actionBar != null) {
			actionBar.setTitle(resId);
		} else {
			setTitle(resId);
		}
	}

	/** Ends a screen's menu creation; the menu is shown. */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showMenu) {
		// The result is whatever the caller passed, so a false showMenu keeps the menu hidden.
		return showMenu;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Home is handled only when Up was enabled; other items, and Home without a parent, go to
		// the superclass.
		if (item.getItemId() == android.R.id.home && isParentReachable()) {
			Intent up = new Intent().setClassName(this, getParentClassNamesArray()[0]);
			// CLEAR_TOP with SINGLE_TOP brings an existing parent instance forward and removes the
			// screens above it, instead of stacking a new one. finish then ends this screen even
			// when it was not above that parent.
			up.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(up);
			finish();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	private int getThemeColor(int attr) {
		TypedValue value = new TypedValue();

		// resolveAttribute with resolveRefs true follows resource references; only a result typed
		// as a colour int is accepted, so a colour state list gives -1.
		if (getTheme().resolveAttribute(attr, value, true)
				&& value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
			return value.data;
		}

		return -1;
	}

	/** Whether the screen has a parent screen that Up can reach. */
	public static class ParentChecker {

		/**
		 * style is not read; the answer depends only on the context's parent names.
		 */
		public boolean isReachable(Context context, String style) {
			if (!(context instanceof MivorioActivity)) {
				return false;
			}

			String[] parents = ((MivorioActivity) context).getParentClassNamesArray();

			// A null or empty array, or a first parent equal to this screen's own class, means no
			// Up, so a screen never navigates to itself.
			if (parents == null || parents.length == 0 || parents[0].equals(context.getClass().getName())) {
				return false;
			}

			try {
				// A name that does not load as a class hides the Up arrow instead of failing when
				// tapped.
				Class.forName(parents[0]);
				return true;
			} catch (ClassNotFoundException e) {
				return false;
			}
		}
	}

	/** The same check, under the name some screens use. */
	public static class CompatChecker extends ParentChecker {
	}
}
