/*
 * Gives the columns shared in TileLayerData their own layer_tms table; it adds no fields.
 */
package pl.com.norveno.android.libs.mapdata.db.models.layer_data;

import com.j256.ormlite.table.DatabaseTable;

/**
 * An online TMS layer.
 */
@DatabaseTable(tableName = LayerTms.TABLE_NAME)
public class LayerTms extends TileLayerData {
	public static final String TABLE_NAME = "layer_tms";
}
