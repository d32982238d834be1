/*
 * Describes the local "block" table in the same pattern. The table name and its column names,
 * including the volume totals, extent, size and geometry columns, are public string constants. The
 * single instance field block_id is the key that getId returns.
 */
package pl.com.jaldetra.tisandroid.sync.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import pl.com.norveno.android.libs.mapdata.db.models.IdentifiableDbObject;

@DatabaseTable(tableName = "block")
public class Block implements IdentifiableDbObject<Integer> {
    /**
     * Primitive int, so a fresh instance reports 0 as its id until a value is assigned.
     */
    private int block_id; //block_id

    /**
     * Must match tableName in the annotation above.
     */
    public static final String TABLE_NAME = "block";

    @DatabaseField(columnName = "block_id")
    public static final String BLOCK_ID = "block_id";
    @DatabaseField(columnName = "block_identify")
    public static final String BLOCK_IDENTIFY = "block_identify";
    @DatabaseField(columnName = "total_volume_by_sat")
    public static final String TOTAL_VOLUME_BY_SAT = "total_volume_by_sat";
    @DatabaseField(columnName = "total_volume_by_woods")
    public static final String TOTAL_VOLUME_BY_WOODS = "total_volume_by_woods";
    @DatabaseField(columnName = "total_volume_by_sat_date")
    public static final String TOTAL_VOLUME_BY_SAT_DATE = "total_volume_by_sat_date";
    @DatabaseField(columnName = "extent")
    public static final String EXTENT = "extent";
    @DatabaseField(columnName = "size")
    public static final String SIZE = "size";
    /**
     * The constant is named GEOMETRY while the column itself is "geom"; queries see the value, not
     * the constant's name.
     */
    @DatabaseField(columnName = "geom")
    public static final String GEOMETRY = "geom";

    @Override
    public Integer getId() {
        return this.block_id;
    }
}
