package pl.com.jaldetra.tisandroid.activity.utils;

import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttribute;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeType;

/**
 * A measurement table: the map layer without a map and its vector layer, whose data table holds
 * the surveys.
 */
public class Project {

    private final MapLayer mapLayer;
    private final LayerVector layerVector;

    public Project(MapLayer mapLayer, LayerVector layerVector) {
        this.mapLayer = mapLayer;
        this.layerVector = layerVector;
    }

    public MapLayer getMapLayer() {
        return mapLayer;
    }

    public LayerVector getLayerVector() {
        return layerVector;
    }

    /**
     * The map layer's name without its group prefix.
     */
    public String getName() {
        return mapLayer.toString();
    }

    public String getDataTableName() {
        return layerVector.getDataTableName();
    }

    public String getMeasureGroup() {
        return layerVector.getMeasureGroup();
    }

    /**
     * The attributes shown in the survey list and exported, in column order: the visible ones
     * except the geometry.
     */
    public List<LayerVectorAttribute> getVisibleAttributes() {
        List<LayerVectorAttribute> visible = new ArrayList<>();
        for (LayerVectorAttribute attribute : layerVector.getAttributes()) {
            if (attribute.isVisible()
                    && !LayerVectorAttributeType.isGeometryAttribute(attribute.getTypeEnum())) {
                visible.add(attribute);
            }
        }
        return visible;
    }

    @Override
    public String toString() {
        return getName();
    }
}
