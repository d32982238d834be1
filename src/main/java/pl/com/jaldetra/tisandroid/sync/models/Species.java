/*
 * Describes the local "species" table: its name, the id column and three language name columns are
 * string constants, with species_id as the key that getId exposes.
 */
package pl.com.jaldetra.tisandroid.sync.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import pl.com.norveno.android.libs.mapdata.db.models.IdentifiableDbObject;

@DatabaseTable(tableName = "species")
public class Species implements IdentifiableDbObject {

    public static final String TABLE_NAME = "species";

    private int species_id; //Species_id

    @DatabaseField(columnName = "species_id")
    public static final String SPECIES_ID = "species_id";
    @DatabaseField(columnName = "la_name")
    public static final String LA_NAME = "la_name";
    @DatabaseField(columnName = "en_name")
    public static final String EN_NAME = "en_name";
    @DatabaseField(columnName = "fr_name")
    public static final String FR_NAME = "fr_name";

    @Override
    public Integer getId() {
        return this.species_id;
    }
}
