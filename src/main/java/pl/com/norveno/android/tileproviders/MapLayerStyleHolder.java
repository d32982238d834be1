package pl.com.norveno.android.tileproviders;

import java.util.List;

import pl.com.norveno.android.sld.Rule;

/**
 * Gives the style rules of the map layers being drawn.
 */
public interface MapLayerStyleHolder {

	List<Rule> getStyleRulesForLayer(int mapLayerId);
}
