/*
 * Stores the columns shared in TileLayerData in their own layer_wmts table and adds no fields.
 */
package pl.com.norveno.android.libs.mapdata.db.models.layer_data;

import com.j256.ormlite.table.DatabaseTable;

/**
 * An online WMTS layer.
 */
@DatabaseTable(tableName = LayerWmts.TABLE_NAME)
public class LayerWmts extends TileLayerData {
	public static final String TABLE_NAME = "layer_wmts";
}
