/*
 * ORMLite entity for the map table: the string constants name its columns for query builders, and
 * the annotated fields hold one row. Rows are created and read through a DAO, which fills the
 * fields by reflection; only the name, reference system, order and attribution have setters.
 */
package pl.com.norveno.android.libs.mapdata.db.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * A map: an ordered set of layers drawn in one reference system. Private maps serve the app's own
 * screens (such as the tCloud preview) and are not listed to the user.
 */
@DatabaseTable(tableName = Map.TABLE_NAME)
public class Map implements IdentifiableDbObject<Integer>, Serializable {
	public static final String TABLE_NAME = "map";
	public static final String ID = "id";
	public static final String NAME = "name";
	public static final String CRS = "crs";
	public static final String ALTERABLE = "alterable";
	public static final String ORDER_KEY = "order_key";
	public static final String PRIVATE = "private";
	public static final String ATTRIBUTION = "attribution";

	/**
	 * generatedId lets the database assign the id on create; allowGeneratedIdInsert lets a row
	 * that already has a non-zero id be inserted under that id.
	 */
	@DatabaseField(allowGeneratedIdInsert = true, columnName = ID, canBeNull = false, generatedId = true)
	private int id;

	@DatabaseField(columnName = NAME, canBeNull = false)
	private String name;

	@DatabaseField(columnName = CRS, canBeNull = false)
	private int crs;

	/**
	 * The column default fills rows inserted without a value, and the initial true gives objects
	 * built in code the same value.
	 */
	@DatabaseField(columnName = ALTERABLE, canBeNull = false, defaultValue = "1")
	private boolean alterable = true;

	@DatabaseField(columnName = ORDER_KEY, canBeNull = false)
	private int orderKey;

	/**
	 * With no setter, a map built in code stays public, matching the column default 0.
	 */
	@DatabaseField(columnName = PRIVATE, canBeNull = false, defaultValue = "0")
	private boolean isPrivate;

	@DatabaseField(columnName = ATTRIBUTION)
	private String attribution;

	@Override
	public Integer getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getCrs() {
		return crs;
	}

	public void setCrs(int crs) {
		this.crs = crs;
	}

	public boolean isAlterable() {
		return alterable;
	}

	public int getOrderKey() {
		return orderKey;
	}

	public void setOrderKey(int orderKey) {
		this.orderKey = orderKey;
	}

	public boolean isPrivate() {
		return isPrivate;
	}

	public String getAttribution() {
		return attribution;
	}

	public void setAttribution(String attribution) {
		this.attribution = attribution;
	}
}
