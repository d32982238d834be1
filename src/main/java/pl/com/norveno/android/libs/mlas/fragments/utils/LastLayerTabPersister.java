package pl.com.norveno.android.libs.mlas.fragments.utils;

import android.content.Context;

/**
 * Keeps the index of the layer tab last shown, 0 (the first tab) until one is saved.
 */
public class LastLayerTabPersister {
	private static final String PREFS_NAME = "pl.com.norveno.android.libs.mlas.layer_tabs";
	private static final String LAST_TAB = "lastTab";

	public static int getLastTab(Context context) {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getInt(LAST_TAB, 0);
	}

	public static void saveLastTab(Context context, int tab) {
		context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putInt(LAST_TAB, tab).apply();
	}
}
