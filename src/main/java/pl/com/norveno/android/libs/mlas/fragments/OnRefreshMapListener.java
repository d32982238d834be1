package pl.com.norveno.android.libs.mlas.fragments;

/**
 * Told when the map must be drawn again; true when the content of the selected map changed.
 */
public interface OnRefreshMapListener {
	void refreshMap(boolean isSelectedMapChanged);
}
