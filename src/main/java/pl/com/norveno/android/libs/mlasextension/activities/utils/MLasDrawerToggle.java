package pl.com.norveno.android.libs.mlasextension.activities.utils;

import android.app.Activity;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.view.View;

import pl.com.norveno.android.libs.mlasextension.R;

/**
 * Ties the measurement drawer (at the end side) to the action bar: the menu is rebuilt when the
 * drawer opens or closes. The drawer is opened from the menu, so the home icon shows no drawer
 * indicator.
 */
public class MLasDrawerToggle extends ActionBarDrawerToggle {
	private final Activity activity;

	public MLasDrawerToggle(Activity activity, DrawerLayout drawerLayout) {
		super(activity, drawerLayout, R.drawable.common_plus, R.string.map_menu_measures, R.string.close);
		this.activity = activity;
		setDrawerIndicatorEnabled(false);
	}

	@Override
	public void onDrawerOpened(View drawerView) {
		super.onDrawerOpened(drawerView);
		activity.invalidateOptionsMenu();
	}

	@Override
	public void onDrawerClosed(View drawerView) {
		super.onDrawerClosed(drawerView);
		activity.invalidateOptionsMenu();
	}
}
