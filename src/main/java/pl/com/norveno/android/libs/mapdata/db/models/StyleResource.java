/*
 * ORMLite entity for the style_resources table, keyed by name rather than by a generated id, so it
 * does not implement IdentifiableDbObject.
 */
package pl.com.norveno.android.libs.mapdata.db.models;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A file that styles use, such as a symbol font, kept in the database under its file name.
 */
@DatabaseTable(tableName = StyleResource.TABLE_NAME)
public class StyleResource {
	public static final String TABLE_NAME = "style_resources";
	public static final String NAME = "name";
	public static final String TYPE = "type";
	public static final String GROUP = "font_group";
	public static final String DATA = "data";

	public enum StyleResourceType {
		FONT
	}

	/**
	 * id = true makes the given file name the primary key: it must be set before create, and a
	 * second resource with the same name collides with the first.
	 */
	@DatabaseField(columnName = NAME, id = true)
	private String name;

	/**
	 * The name of a StyleResourceType constant.
	 */
	@DatabaseField(columnName = TYPE, canBeNull = false)
	private String type;

	/**
	 * Optional; width sets the column size to 100 characters.
	 */
	@DatabaseField(columnName = GROUP, width = 100)
	private String group;

	/**
	 * Raw file contents, stored as a blob.
	 */
	@DatabaseField(columnName = DATA, dataType = DataType.BYTE_ARRAY)
	private byte[] data;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getGroup() {
		return group;
	}

	public void setGroup(String group) {
		this.group = group;
	}

	public byte[] getData() {
		return data;
	}

	public void setData(byte[] data) {
		this.data = data;
	}
}
