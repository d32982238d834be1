/*
 * Describes the ORMLite mapping of a row in map_layer, which places a layer on a map, with an
 * optional style, visibility, opacity and position in the stacking order. The referenced Map,
 * Layer and Style are foreign fields that are auto-refreshed, so reading a MapLayer also loads
 * those rows. The Java field defaults match the column defaults, so an object that has not been
 * saved yet and a newly inserted row start in the same state.
 */
package pl.com.norveno.android.libs.mapdata.db.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable(tableName = MapLayer.TABLE_NAME)
public class MapLayer implements IdentifiableDbObject<Integer>, Serializable {
	public static final String TABLE_NAME = "map_layer";
	public final static String ID = "id";
	public final static String NAME = "name";
	public final static String MAP_ID = "map_id";
	public final static String LAYER_ID = "layer_id";
	public final static String STYLE_ID = "style_id";
	public final static String ALTERABLE = "alterable";
	public final static String VISIBLE = "visible";
	public final static String OPACITY = "opacity";
	public final static String ORDER_KEY = "order_key";

	/**
	 * These bounds give the opacity scale from 0 to 100; setOpacity does not clamp its argument to
	 * it.
	 */
	public static final int OPACITY_TRANSPARENT = 0;
	public static final int OPACITY_OPAQUE = 100;

	/**
	 * allowGeneratedIdInsert lets a caller save a row with an id it chose, while an id left unset
	 * is still generated by the database.
	 */
	@DatabaseField(allowGeneratedIdInsert = true, columnName = ID, canBeNull = false, generatedId = true)
	private int id;

	/**
	 * Indexed because layers are usually looked up by the map they belong to.
	 */
	@DatabaseField(columnName = MAP_ID, foreign = true, foreignAutoRefresh = true, index = true)
	private Map map;

	@DatabaseField(columnName = LAYER_ID, foreign = true, foreignAutoRefresh = true)
	private Layer layer;

	@DatabaseField(columnName = STYLE_ID, foreign = true, foreignAutoRefresh = true)
	private Style style;

	@DatabaseField(columnName = NAME, canBeNull = false)
	private String name;

	@DatabaseField(columnName = ALTERABLE, canBeNull = false, defaultValue = "1")
	private boolean alterable = true;

	@DatabaseField(columnName = VISIBLE, canBeNull = false, defaultValue = "1")
	private boolean visible = true;

	@DatabaseField(columnName = OPACITY, canBeNull = false, defaultValue = "100")
	private int opacity = OPACITY_OPAQUE;

	/**
	 * No default is declared, so a new object stores 0 unless setOrderKey is called. The seeded
	 * preview layer uses -1.
	 */
	@DatabaseField(columnName = ORDER_KEY, canBeNull = false)
	private int orderKey;

	@Override
	public Integer getId() {
		return id;
	}

	public void setId(final int id) {
		this.id = id;
	}

	public Map getMap() {
		return map;
	}

	public void setMap(final Map map) {
		this.map = map;
	}

	public Layer getLayer() {
		return layer;
	}

	public void setLayer(final Layer layer) {
		this.layer = layer;
	}

	public Style getStyle() {
		return style;
	}

	public void setStyle(final Style style) {
		this.style = style;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isAlterable() {
		return alterable;
	}

	public void setAlterable(boolean alterable) {
		this.alterable = alterable;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public int getOpacity() {
		return opacity;
	}

	public void setOpacity(final int opacity) {
		this.opacity = opacity;
	}

	public int getOrderKey() {
		return orderKey;
	}

	public void setOrderKey(final int orderKey) {
		this.orderKey = orderKey;
	}

	@Override
	public String toString() {
		// Returns the text after the first underscore, for example "3_Roads" gives "Roads". A name
		// without an underscore is returned whole, because indexOf returns -1 and -1 + 1 = 0.
		return name.substring(name.indexOf("_") + 1, name.length());

	}

}
