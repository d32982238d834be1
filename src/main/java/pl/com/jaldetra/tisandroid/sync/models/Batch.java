/*
 * Describes the local "batch" table for ORMLite: the table name and each column name are kept as
 * public string constants, so queries can refer to columns without spelling them out. getId
 * exposes the integer key through the IdentifiableDbObject contract. The only instance field is
 * the private batch_id, so an instance carries nothing but its key.
 */
package pl.com.jaldetra.tisandroid.sync.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import pl.com.norveno.android.libs.mapdata.db.models.IdentifiableDbObject;

@DatabaseTable(tableName = "batch")
public class Batch implements IdentifiableDbObject<Integer> {

    /**
     * Holds the same value as the tableName in the class annotation, so both must change together
     * if the table is renamed.
     */
    public static final String TABLE_NAME = "batch";


    @DatabaseField(columnName = "batch_id")
    public static final String BATCH_ID = "batch_id";
    private int batch_id; //batch_id

    @Override
    public Integer getId() {
        return this.batch_id;
    }

    @DatabaseField(columnName = "block_identify")
    public static final String BLOCK_IDENTIFY = "block_identify";
    @DatabaseField(columnName = "block_id")
    public static final String BLOCK_ID = "block_id";
    @DatabaseField(columnName = "company_id")
    public static final String COMPANY_ID = "company_id";
    @DatabaseField(columnName = "company_name")
    public static final String COMPANY_NAME = "company_name";
    @DatabaseField(columnName = "description")
    public static final String DESCRIPTION = "description";
    @DatabaseField(columnName = "start_date")
    public static final String START_DATE = "start_date";
    @DatabaseField(columnName = "end_date")
    public static final String END_DATE = "end_date";
    @DatabaseField(columnName = "status_id")
    public static final String STATUS_ID = "status_id";
    @DatabaseField(columnName = "cutted")
    public static final String CUTTED = "cutted";
}
