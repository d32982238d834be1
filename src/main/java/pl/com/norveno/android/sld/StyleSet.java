package pl.com.norveno.android.sld;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;

/**
 * The rules read from the styles of map layers, kept per map layer until its SLD text changes or
 * a refresh is asked for.
 */
public class StyleSet {

	private static StyleSet instance;

	private final Map<Integer, String> sldByMapLayer = new HashMap<Integer, String>();
	private final Map<Integer, List<Rule>> rulesByMapLayer = new HashMap<Integer, List<Rule>>();
	private boolean stylesNeedsRefresh = false;

	public static synchronized StyleSet getInstance() {
		if (instance == null) {
			instance = new StyleSet();
		}
		return instance;
	}

	/**
	 * True drops every kept style at the next read.
	 */
	public synchronized void setStylesNeedsRefresh(boolean stylesNeedsRefresh) {
		this.stylesNeedsRefresh = stylesNeedsRefresh;
	}

	/**
	 * The rules of the map layer's style; none when it has no style.
	 *
	 * @param helper finds the fonts of font marks
	 */
	public synchronized List<Rule> getRules(MapLayer mapLayer, MetaDatabaseHelper helper) {
		if (stylesNeedsRefresh) {
			sldByMapLayer.clear();
			rulesByMapLayer.clear();
			stylesNeedsRefresh = false;
		}
		String sld = mapLayer.getStyle() == null ? null : mapLayer.getStyle().getSld();
		List<Rule> rules = rulesByMapLayer.get(mapLayer.getId());
		if (rules == null || !StringUtils.equals(sld, sldByMapLayer.get(mapLayer.getId()))) {
			rules = SldReader.readRules(sld, helper);
			rulesByMapLayer.put(mapLayer.getId(), rules);
			sldByMapLayer.put(mapLayer.getId(), sld);
		}
		return rules;
	}
}
