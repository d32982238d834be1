/*
 * Checks LayerVectorType.fromGeneralLayerType, which maps the plain names POINT, LINE and POLYGON
 * and geometry type names such as LINESTRING, MULTILINESTRING and MULTIPOLYGON onto the three
 * vector layer types. MultiPoint in mixed case also maps to POINT, and an unknown name such as
 * RASTER throws IllegalArgumentException.
 */
package pl.com.norveno.android.libs.mapdata.db.models.layer_data;

import org.junit.Test;

import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector.LayerVectorType;

import static org.junit.Assert.assertEquals;

public class LayerVectorTypeTest {

    @Test
    public void readsLayerTypesAndGeometryAttributeTypes() {
        assertEquals(LayerVectorType.POINT, LayerVectorType.fromGeneralLayerType("POINT"));
        assertEquals(LayerVectorType.LINE, LayerVectorType.fromGeneralLayerType("LINE"));
        assertEquals(LayerVectorType.POLYGON, LayerVectorType.fromGeneralLayerType("POLYGON"));
        assertEquals(LayerVectorType.LINE, LayerVectorType.fromGeneralLayerType("LINESTRING"));
        assertEquals(LayerVectorType.LINE, LayerVectorType.fromGeneralLayerType("MULTILINESTRING"));
        assertEquals(LayerVectorType.POLYGON, LayerVectorType.fromGeneralLayerType("MULTIPOLYGON"));
        assertEquals(LayerVectorType.POINT, LayerVectorType.fromGeneralLayerType("MultiPoint"));
    }

    @Test(expected = IllegalArgumentException.class)
    public void rejectsAnUnknownType() {
        LayerVectorType.fromGeneralLayerType("RASTER");
    }
}
