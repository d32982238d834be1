/*
 * Describes the local "wood" table: the table name and the column names for each record are public
 * string constants, and getId returns the wood_id key. The columns link a wood to its block,
 * species and batch. They hold current diameter, height and weight alongside *_old counterparts,
 * and carry identifiers such as the tracking number, guid and origin references.
 */
package pl.com.jaldetra.tisandroid.sync.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import pl.com.norveno.android.libs.mapdata.db.models.IdentifiableDbObject;

@DatabaseTable(tableName = "wood")
public class Wood implements IdentifiableDbObject<Integer> {

    public static final String TABLE_NAME = "wood";

    /**
     * Primitive int key, which reads as 0 until assigned.
     */
    private int wood_id; //wood_id

    @Override
    public Integer getId() {
        return this.wood_id;
    }

    /**
     * Same column name as Block.BLOCK_ID, which ties a wood row to its block.
     */
    @DatabaseField(columnName = "block_id")
    public static final String BLOCK_ID = "block_id";
    /**
     * Same column name as Species.SPECIES_ID.
     */
    @DatabaseField(columnName = "species_id")
    public static final String SPECIES_ID = "species_id";
    @DatabaseField(columnName = "diameter")
    public static final String DIAMETER = "diameter";
    @DatabaseField(columnName = "height")
    public static final String HEIGHT = "height";
    @DatabaseField(columnName = "weight")
    public static final String WEIGHT = "weight";

    /**
     * Each *_old column pairs with the measurement of the same base name above; the string values
     * differ only by the suffix.
     */
    @DatabaseField(columnName = "diameter_old")
    public static final String DIAMETER_OLD = "diameter_old";
    @DatabaseField(columnName = "height_old")
    public static final String HEIGHT_OLD = "height_old";
    @DatabaseField(columnName = "weight_old")
    public static final String WEIGHT_OLD = "weight_old";

    @DatabaseField(columnName = "wood_identify_id")
    public static final String WOOD_IDENTIFY_ID = "wood_identify_id";
    @DatabaseField(columnName = "tracking_number")
    public static final String TRACKING_NUMBER = "tracking_number";


    @DatabaseField(columnName = "origin_woods_id")
    public static final String ORIGIN_WOODS_ID = "origin_woods_id";
    @DatabaseField(columnName = "origin_order")
    public static final String ORIGIN_ORDER = "origin_order";
    @DatabaseField(columnName = "scraped")
    public static final String SCRAPED = "scraped";
    /**
     * Separate from SPECIES_ID: this column is named specie, matching the String specie field in
     * WoodResponse, whereas species_id matches its Integer field.
     */
    @DatabaseField(columnName = "specie")
    public static final String SPECIE = "specie";



    @DatabaseField(columnName = "wood_class")
    public static final String WOOD_CLASS = "wood_class";
    @DatabaseField(columnName = "guid")
    public static final String GUID = "guid";
    /**
     * Shares the column name cutted with Batch.CUTTED.
     */
    @DatabaseField(columnName = "cutted")
    public static final String CUTTED = "cutted";
    /**
     * Same column name as Batch.BATCH_ID, the key of the batch table.
     */
    @DatabaseField(columnName = "batch_id")
    public static final String BATCH_ID = "batch_id";
}
