package pl.com.norveno.android.libs.mlas.toolbar;

import pl.com.norveno.android.mapview.MapComponent;

/**
 * A toolbar item that starts something when its button is pressed.
 */
public interface MapToolStarter {
	void startMapTool(MapComponent parentComponent);
}
