/*
 * Holds one attribute definition read from an XML layer description and turns it into the metabase
 * model LayerVectorAttribute. A parser fills it through the setters. toMetabaseAttribute then
 * builds a new attribute for a layer, while updateMetabaseAttribute copies changed values onto an
 * attribute already stored. The XML title becomes the attribute's display name, and name becomes
 * its column name, which is what TCloudOSMLayerDef matches stored attributes on.
 */
package pl.com.norveno.android.libs.mapdata.osm.data;

import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttribute;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeType;

/**
 * Mapuje dane zawarte w xmlu - atrybut warstwy T-Cloud OSM.  <br>
 *     &lt;attributes&gt; &lt;attribute&gt; <br>
 *         &lt;key &gt;typ_streamu&lt;/key&gt; <br>
 *         &lt;value&gt;Rzeka&lt;/value&gt; <br>
 *         &lt;valueType&gt;String&lt;/valueType&gt; <br>
 *         &lt;editable&gt;false&lt;/editable&gt; <br>
 *         &lt;default&gt;false&lt;/default&gt; <br>
 *         &lt;name&gt;Typ streamu&lt;/name&gt; <br>
 *         &lt;visible&gt;true&lt;/visible&gt; <br>
 *         &lt;required&gt;false&lt;/required&gt; <br>
 *         &lt;searchable&gt;true&lt;/searchable&gt; <br>
 *         &lt;precision&gt;0&lt;/precision&gt; <br>
 *         &lt;inputType&gt;text&lt;/inputType&gt; <br>
 *     &lt;/attribute&gt; &lt;/attributes&gt; <br>
 *
 */
public class TCloudOSMAttribute {
    private String name;
    private String title;
    private boolean visible;
    private boolean searchable;
    private AttributeType type;
    /**
     * Defaults to 254 and is only written into the metabase attribute when the type is STRING;
     * other types leave the attribute's length unset.
     */
    private int length = 254;

    /**
     * Each constant is mapped in toMetabaseAttribute to the LayerVectorAttributeType constant of
     * the same name, stored as its string form.
     */
    public enum AttributeType{
        INTEGER,
        STRING,
        POINT,
        LINESTRING,
        POLYGON;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setSearchable(boolean searchable) {
        this.searchable = searchable;
    }

    public void setType(AttributeType type) {
        this.type = type;
    }

    public void setLength(int length){
    	this.length = length;
    }

    public String getName() {
        return name;
    }

    /**
     * Aktualizuje wlasciwosci istniejącego atrybutu w metabazie, wedlug wlasciwosci atrybutu zawartego w xml
     * @param attribute
     * @return true jesli nastapilo uaktualnienie atributu
     */
    public boolean updateMetabaseAttribute(LayerVectorAttribute attribute){
        // Only the display name (title), visibility and searchability are compared and copied; the
        // column name, type and length of the stored attribute are never touched here. Nothing is
        // saved, so the caller must persist the attribute when the method returns true.
        boolean isUpdated = false;
        if(!attribute.getName().equals(title)){
            attribute.setName(title);
            isUpdated = true;
        }
        if(attribute.isVisible() != visible){
            attribute.setVisible(visible);
            isUpdated = true;
        }
        if(attribute.isSearchable() != searchable){
            attribute.setSearchable(searchable);
            isUpdated = true;
        }
        // True if at least one of the three values differed, e.g. a stored attribute with the same
        // title and visibility but searchable=false against XML searchable=true gives true.
        return isUpdated;
    }

    public LayerVectorAttribute toMetabaseAttribute(LayerVector layerVector) {
        // The attribute is new and unsaved; the caller inserts it, as TCloudOSMLayerDef does with
        // the attribute DAO.
        LayerVectorAttribute att = new LayerVectorAttribute();
        att.setName(title);
        att.setColumnName(name);
        att.setVisible(visible);
        att.setSearchable(searchable);
        att.setLayerVector(layerVector);
        // The type is stored as text, so a STRING attribute with the default length ends up with
        // type STRING's string form and length 254.
        switch (type)
        {
            case INTEGER:
                att.setType(LayerVectorAttributeType.INTEGER.toString());
                break;
            case STRING:
                att.setType(LayerVectorAttributeType.STRING.toString());
                att.setLength(length);
                break;
            case POINT:
                att.setType(LayerVectorAttributeType.POINT.toString());
                break;
            case POLYGON:
                att.setType(LayerVectorAttributeType.POLYGON.toString());
                break;
            case LINESTRING:
                att.setType(LayerVectorAttributeType.LINESTRING.toString());
                break;
		default:
			break;
        }

        return att;
    }



}
