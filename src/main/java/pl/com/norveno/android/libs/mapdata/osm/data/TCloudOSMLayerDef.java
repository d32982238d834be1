/*
 * Holds one vector layer definition parsed from XML and writes it into the metabase through the
 * DAOs of MetaDatabaseHelper. createMetabaseEntry inserts a new LayerVector, its corresponding
 * layer and one LayerVectorAttribute per listed attribute. updateExistingMetabaseEntry brings a
 * stored layer's attributes in line with the list by deleting, updating and adding them. Stored
 * attributes are matched by column name against each XML attribute's name. attributeList must be
 * set before either method runs, since both iterate it.
 */
package pl.com.norveno.android.libs.mapdata.osm.data;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttribute;

/**
 * Mapuje dane zawarte w xmlu o pojedynczej warstwie wektorowej.
 * 	<br>
     * &lt;layer&gt; <br>
     *     &lt;attributes&gt; <br>
     *            &lt;attibute&gt; ... &lt;/attribute&gt; <br>
     *                ...	 <br>
     *          &lt;/attributes&gt; <br>
     *          &lt;defaultStyleContent&gt; ... &lt;/defaultStyleContent&gt; <br>
     *          &lt;name&gt; ... &lt;/name&gt; <br>
     *          &lt;editable&gt; true|false &lt;/editable&gt; <br>
     *          &lt;isBaselayer&gt; ... &lt;/isBaselayer&gt; <br>
     *          ...	 <br>
     *&lt;/layer&gt; <br>
 * @see TCloudOSMAttribute
 */
public class TCloudOSMLayerDef {
    /**
     * Attribute definitions from the XML; both metabase methods iterate it, so it has to be set,
     * even if empty.
     */
    private List<TCloudOSMAttribute> attributeList;
    private String name;
    private String title;
    private String encoding;
    /**
     * Written into the layer as its CRS code.
     */
    private int srs;
    /**
     * Converted to a layer type through LayerVector.LayerVectorType.fromGeneralLayerType when the
     * entry is created.
     */
    private String layerGeometryType;
    private String attribution;

    public void setAttributeList(List<TCloudOSMAttribute> attributeList) {
        this.attributeList = attributeList;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    public void setSrs(int srs) {
        this.srs = srs;
    }

    public void setLayerGeometryType(String layerGeometryType) {
        this.layerGeometryType = layerGeometryType;
    }

    public String getAttribution() {
		return attribution;
	}

	public void setAttribution(String attribution) {
		this.attribution = attribution;
	}

	public int getSrs() {
        return srs;
    }

    public String getEncoding() {
        return encoding;
    }

    public String getName() {
        return name;
    }

    public String getTitle() {
        return title;
    }

    /**
     * The vector is inserted first so it has an id; the corresponding layer and every attribute
     * are created afterwards because attributes reference the vector. The returned object is
     * reloaded by that id rather than the in-memory instance.
     */
    public LayerVector createMetabaseEntry(MetaDatabaseHelper helper) throws SQLException{
        LayerVector vector = new LayerVector();
        vector.setCrs(srs);
        // Layers created from this definition are always marked non-editable; this class keeps no
        // editable value from the XML.
        vector.setEditable(false);
        vector.setDataTableName(name);
        vector.setType(LayerVector.LayerVectorType.fromGeneralLayerType(layerGeometryType).toString());

        helper.getDaoFor(LayerVector.class).create(vector);
        vector.createCorrespondingLayer(helper, title);
        Dao<LayerVectorAttribute, Integer> layerAttributeDao = helper.getDao(LayerVectorAttribute.class);
        for(TCloudOSMAttribute attOSM : attributeList){
            LayerVectorAttribute att = attOSM.toMetabaseAttribute(vector);
            layerAttributeDao.create(att);
        }
        return helper.getDaoFor(LayerVector.class).queryForId(vector.getId());
    }
    
  /**
   * Works in three passes over the stored attributes and attributeList: delete, update, then add.
   * Example: stored columns a and b with XML names a and c delete b, update a if its title,
   * visibility or searchability changed, and create c.
   */
  public void updateExistingMetabaseEntry(MetaDatabaseHelper helper, LayerVector layerVector) throws SQLException {
    Dao<LayerVectorAttribute,Integer> attributeDao = helper.getDao(LayerVectorAttribute.class);
    // usuwamy atrybuty z bazy, które nie sa juz obecne w nowej wersji metadanych
    List<Integer> idsToDelete = new ArrayList<Integer>();
    // First pass collects the ids of stored attributes whose column name matches no XML attribute
    // name.
    for (LayerVectorAttribute attr : layerVector.getAttributes()) {
      boolean shouldDelete = true;
      for (TCloudOSMAttribute newAttr : this.attributeList) {
       if (newAttr.getName().equals(attr.getColumnName())) {
          shouldDelete = false;
          break;
        }
      }
      if (shouldDelete) {
        idsToDelete.add(attr.getId());
      }
    }
    // deleteIds is only called when there is something to delete.
    if (!idsToDelete.isEmpty()) {
      attributeDao.deleteIds(idsToDelete);
    }
    
    // aktualizujemy istniejące atrybuty w nowych danych
    for (TCloudOSMAttribute newAttr : this.attributeList) {
      // Second pass: attributes removed in the first pass cannot match here, since they matched no
      // XML name.
      for (LayerVectorAttribute oldAttr : layerVector.getAttributes()) {
        if (oldAttr.getColumnName().equals(newAttr.getName())) {
          // ten sam atrybut
          // sprawdzamy czy jest cos do zaktualizowania
          boolean isUpdated = newAttr.updateMetabaseAttribute(oldAttr);
          // The row is written only when updateMetabaseAttribute reports a change, so unchanged
          // attributes cost no database write.
          if (isUpdated) {
            // ktos cos zmienil
            attributeDao.update(oldAttr);
          }
          // Stops at the first stored attribute with this column name.
          break;
        }
      }
    }
    
    // ostatni etap - dodajemy nowe atrybuty
    List<LayerVectorAttribute> attributesToCreate = new ArrayList<LayerVectorAttribute>();
    // Third pass: each XML attribute with no stored column of the same name gets a new metabase
    // attribute linked to layerVector; these are gathered first and inserted one by one after the
    // loop.
    for (TCloudOSMAttribute newAttr : this.attributeList) {
      boolean shouldCreate = true;
      for (LayerVectorAttribute oldAttr : layerVector.getAttributes()) {
        if (oldAttr.getColumnName().equals(newAttr.getName())) {
          shouldCreate = false;
          break;
        }
      }
      if (shouldCreate) {
        LayerVectorAttribute att = newAttr.toMetabaseAttribute(layerVector);
        attributesToCreate.add(att);
      }
    }
    
    for (LayerVectorAttribute attr : attributesToCreate) {
      attributeDao.create(attr);
    }
  }
}
