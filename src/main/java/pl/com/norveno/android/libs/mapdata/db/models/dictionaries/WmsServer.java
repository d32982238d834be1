/*
 * Describes the ORMLite mapping of a WMS server entry in wms_servers, holding its endpoint,
 * protocol version, image format and descriptive text. Two foreign collections hold the CRS rows
 * and layer rows whose foreign field points back at this server, and ORMLite fills them when the
 * server is read. The seed code in the metadata converter creates a server, saves it, and then
 * attaches the CRS and layer rows to it by reference, so a server must be stored before its
 * children.
 */
package pl.com.norveno.android.libs.mapdata.db.models.dictionaries;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import pl.com.norveno.android.libs.mapdata.db.models.IdentifiableDbObject;

@DatabaseTable(tableName = WmsServer.TABLE_NAME)
public class WmsServer implements IdentifiableDbObject<Integer> {
	public static final String TABLE_NAME = "wms_servers";

	public static final String ID = "id";
	public static final String NAME = "name";
	public static final String URL = "url";
	public static final String VERSION = "version";
	public static final String CRS_TO_QUERY = "crs_to_query";
	/**
	 * This column is added in the version 8 upgrade with default 'image/png', which matches the
	 * field default below.
	 */
	public static final String IMAGE_FORMAT = "img_format";
	public static final String ABSTRACT = "abstract";
	public static final String ATTRIBUTION = "attribution";

	/**
	 * Generated by the database on insert, unless an explicit id is supplied, which
	 * allowGeneratedIdInsert permits.
	 */
	@DatabaseField(allowGeneratedIdInsert = true, columnName = ID, generatedId = true, canBeNull = false)
	private int id;

	@DatabaseField(columnName = NAME, canBeNull = false)
	private String name;

	@DatabaseField(columnName = URL, canBeNull = false)
	private String url;

	@DatabaseField(columnName = VERSION, canBeNull = false)
	private String version;

	/**
	 * Nullable, unlike the name, URL and version columns. The seed data stores "SRS" here.
	 */
	@DatabaseField(columnName = CRS_TO_QUERY)
	private String crsToQuery;

	@DatabaseField(columnName = IMAGE_FORMAT)
	private String imageFormat = "image/png";

	@DatabaseField(columnName = ABSTRACT)
	private String abstractString;

	/**
	 * Stores an HTML fragment, as in the seeded server, which is rendered as the map credit line.
	 */
	@DatabaseField(columnName = ATTRIBUTION)
	private String attribution;

	public String getAttribution() {
		return attribution;
	}

	public void setAttribution(String attribution) {
		this.attribution = attribution;
	}

	/**
	 * No columnName is given because the link is held by the server field on each WmsServerCrs
	 * row.
	 */
	@ForeignCollectionField
	private ForeignCollection<WmsServerCrs> crsList;

	/**
	 * The seeded server gets one layer row through this link.
	 */
	@ForeignCollectionField
	private ForeignCollection<WmsServerLayer> wmsLayers;

	@Override
	public Integer getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getCrsToQuery() {
		return crsToQuery;
	}

	public void setCrsToQuery(String crsToQuery) {
		this.crsToQuery = crsToQuery;
	}

	public String getImageFormat() {
		return imageFormat;
	}

	public void setImageFormat(String imageFormat) {
		this.imageFormat = imageFormat;
	}

	public String getAbstractString() {
		return abstractString;
	}

	public void setAbstractString(String abstractString) {
		this.abstractString = abstractString;
	}

	public ForeignCollection<WmsServerCrs> getCrsList() {
		return crsList;
	}

	public void setCrsList(ForeignCollection<WmsServerCrs> crsList) {
		this.crsList = crsList;
	}

	public ForeignCollection<WmsServerLayer> getWmsLayers() {
		return wmsLayers;
	}

	public void setWmsLayers(ForeignCollection<WmsServerLayer> wmsLayers) {
		this.wmsLayers = wmsLayers;
	}
}
