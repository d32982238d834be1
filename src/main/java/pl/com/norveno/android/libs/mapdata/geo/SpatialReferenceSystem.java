package pl.com.norveno.android.libs.mapdata.geo;

/**
 * Spatial reference systems a map can be shown in, identified by their EPSG code (SRID).
 */
public enum SpatialReferenceSystem {

    /** Web Mercator (EPSG:3857), the system of OpenStreetMap tiles; coordinates in metres. */
    OpenStreetMap(3857, -20037508.342789244, -20037508.342789244, 20037508.342789244, 20037508.342789244),
    /** WGS 84 geographic coordinates (EPSG:4326); x is longitude, y is latitude, in degrees. */
    WGS84(4326, -180.0, -90.0, 180.0, 90.0),
    /**
     * Polish CS92 / PUWG 1992 (EPSG:2180); x is easting, y is northing, in metres. The extent is
     * the EPSG area of use (Poland with its Baltic waters).
     */
    PUWG1992(2180, 144907.16, 129098.56, 877004.54, 910047.46);

    /** EPSG code of the system. */
    public final int srid;

    private final MapExtent fullExtent;

    SpatialReferenceSystem(int srid, double minX, double minY, double maxX, double maxY) {
        this.srid = srid;
        this.fullExtent = new MapExtent(minX, minY, maxX, maxY);
    }

    /**
     * @return the extent in which coordinates of this system are valid, in its own units
     */
    public MapExtent getFullExtent() {
        return fullExtent;
    }

    /**
     * @return the system with the given EPSG code, or null when it is not one of the constants
     */
    public static SpatialReferenceSystem findBySRID(int srid) {
        for (SpatialReferenceSystem system : values()) {
            if (system.srid == srid) {
                return system;
            }
        }
        return null;
    }
}
