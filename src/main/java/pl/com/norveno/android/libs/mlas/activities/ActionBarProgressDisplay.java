package pl.com.norveno.android.libs.mlas.activities;

/**
 * An activity that shows busy progress in its action bar; the map view then uses it in place of
 * its own spinner.
 */
public interface ActionBarProgressDisplay {
	void setProgressBarVisibility(int progressId, boolean visible);
}
