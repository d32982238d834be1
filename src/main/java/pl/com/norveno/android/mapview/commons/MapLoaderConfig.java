/*
 * Immutable request for loading a map, holding the map id to load and whether databases should be
 * reloaded. EMPTY carries id -1 with no reload.
 */
package pl.com.norveno.android.mapview.commons;

public class MapLoaderConfig {
    private final int requestedMapId;
    private final boolean reloadDb;
    public static final MapLoaderConfig EMPTY = new MapLoaderConfig(-1, false);

    /**
     * This single-argument form never asks for a database reload.
     */
    public MapLoaderConfig(int requestedMapId){
        this(requestedMapId, false);
    }

    public MapLoaderConfig(int requestedMapId, boolean reloadDb) {
        this.requestedMapId = requestedMapId;
        this.reloadDb = reloadDb;
    }

    public int getRequestedMapId() {
        return requestedMapId;
    }

    public boolean isReloadDb() {
        return reloadDb;
    }
}
