/*
 * ORMLite entity for the style table, which map layers point to; updating its sld in place
 * restyles each layer that uses the row.
 */
package pl.com.norveno.android.libs.mapdata.db.models;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * A layer's style on a map, held as an SLD document.
 */
@DatabaseTable(tableName = Style.TABLE_NAME)
public class Style implements IdentifiableDbObject<Integer>, Serializable {
	public static final String TABLE_NAME = "style";
	public static final String ID = "id";
	public static final String SLD = "sld";

	@DatabaseField(allowGeneratedIdInsert = true, columnName = ID, canBeNull = false, generatedId = true)
	private int id;

	/**
	 * LONG_STRING stores the document as unbounded text, so a long SLD is not cut to a default
	 * string width; null is allowed.
	 */
	@DatabaseField(columnName = SLD, dataType = DataType.LONG_STRING)
	private String sld;

	@Override
	public Integer getId() {
		return id;
	}

	public String getSld() {
		return sld;
	}

	public void setSld(String sld) {
		this.sld = sld;
	}
}
