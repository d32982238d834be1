package pl.com.norveno.android.libs.mapdata.tiles;

/**
 * Identifies one tile (or meta tile) of a tiled map by its column, row and zoom level. Two
 * instances with the same values are equal, so the class can be used as a key.
 */
public class TileUrl {

    private final int x;
    private final int y;
    private final int zoom;

    /**
     * @param x    column of the tile
     * @param y    row of the tile
     * @param zoom zoom level (scale index) the tile belongs to
     */
    public TileUrl(int x, int y, int zoom) {
        this.x = x;
        this.y = y;
        this.zoom = zoom;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getZoom() {
        return zoom;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof TileUrl)) {
            return false;
        }
        TileUrl other = (TileUrl) o;
        return x == other.x && y == other.y && zoom == other.zoom;
    }

    @Override
    public int hashCode() {
        return 31 * (31 * x + y) + zoom;
    }
}
