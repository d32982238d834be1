/*
 * Enumerates the kinds of value a vector layer attribute can hold. Each kind carries a numeric
 * index, a default column name and flags for editing, for general attributes (the four whose
 * values LayerVectorAttributeValue.getAttributeValue generates), for multimedia and for
 * visibility. Static lookups resolve a type from its index, its default name, its constant name or
 * a layer's geometry kind. Other helpers classify types or map them to DBF field codes. The five
 * geometry types share the default name "Geometry", so a default-name lookup cannot tell them
 * apart and getByDefaultName skips them.
 */
package pl.com.norveno.android.libs.mapdata.db.models.layer_data;

import java.util.ArrayList;
import java.util.Locale;

public enum LayerVectorAttributeType {
    UUID(1, "guid", false, true, false, false),
    STRING(2, "string", true, false, false, true),
    INTEGER(3, "integer", true, false, false, true),
    DOUBLE(4, "double", true, false, false, true),
    PHOTO(5, "photo", true, false, true, true),
    MOVIE(6, "movie", true, false, true, true),
    RECORD(7, "record", true, false, true, true),
    CREATE_DATE(8, "add_date", false, true, false, false),
    MOD_DATE(9, "mod_date", true, true, false, false),
    USER(10, "user_name", false, true, false, false),
    POINT(11, LayerVectorAttribute.GEOMETRY_ATTRIBUTE, true, false, false, false),
    MULTIPOLYGON(12, LayerVectorAttribute.GEOMETRY_ATTRIBUTE, true, false, false, false),
    MULTILINESTRING(13, LayerVectorAttribute.GEOMETRY_ATTRIBUTE, true, false, false, false),
    POLYGON(14, LayerVectorAttribute.GEOMETRY_ATTRIBUTE, true, false, false, false),
    LINESTRING(15, LayerVectorAttribute.GEOMETRY_ATTRIBUTE,true, false, false, false),
    DATE(16, "date", true, false, false, true),
    TIME(17, "time", true, false, false, true),
    DICTIONARY(18, "dictionary", true, false, false, true),
    CALIPER(19, "caliper", true, false, false, true),
    SURVEY_ID(20, "survey_id", true, false, false, true),
    GRID_DICTIONARY(21, "grid_dictionary", true, false, false, true);

    /**
     * Numeric code used by getAttributeType; the constants carry 1 to 21 in declaration order,
     * with no gaps or repeats.
     */
    public final int index;
    /**
     * Default column name.
     */
    public final String defaultName;
    /**
     * False only for UUID, CREATE_DATE and USER; MOD_DATE is general yet editable.
     */
    public final boolean canBeEdited;
    /**
     * Marks general attribute.
     */
    public final boolean generalAttribute;
    /**
     * True for PHOTO, MOVIE and RECORD, the same three that isMultimediaAttribute tests by
     * identity.
     */
    public final boolean isMultimedia;
    /**
     * False for the four general types and the five geometry types, true for all the rest.
     */
    public final boolean visible;

    LayerVectorAttributeType(int index, String defaultName, boolean canBeEdited, boolean generalAttribute,
                             boolean multimedia, boolean visible) {
        this.canBeEdited = canBeEdited;
        this.isMultimedia = multimedia;
        this.defaultName = defaultName;
        this.index = index;
        this.generalAttribute = generalAttribute;
        this.visible = visible;
    }

    /**
     * Linear scan over all constants; an index outside 1 to 21 throws IllegalArgumentException
     * rather than returning null.
     */
    public static final LayerVectorAttributeType getAttributeType(int index) {
        for (LayerVectorAttributeType attr : values()) {
            if (attr.index == index)
                return attr;
        }
        throw new IllegalArgumentException(
                "No such attribute with index: " + String.valueOf(index));
    }

    /**
     * Returns {@link LayerVectorAttributeType} that has given <code>name</code> for it's default name.
     * This method ignores "Geometry" type attributes.
     */
    public static final LayerVectorAttributeType getByDefaultName(String name) {
        // The match ignores case, so "ADD_DATE" yields CREATE_DATE; a null or unknown name returns
        // null because equalsIgnoreCase(null) is false.
        for (LayerVectorAttributeType attr : values()) {
            if (!attr.defaultName.equals(LayerVectorAttribute.GEOMETRY_ATTRIBUTE)
                    && attr.defaultName.equalsIgnoreCase(name)) {
                return attr;
            }
        }
        return null;
    }

    /**
     * Returns dbf type conforming to given {@link LayerVectorAttributeType} <code>attributeType</code>.
     * <table>
     * <tr><th>Application attribute type</th><th>DBF type</th></tr>
     * <tr><td>geometry</td><td>B (binary)</td></tr>
     * <tr><td>integer</td><td>N (numeric)</td></tr>
     * <tr><td>double</td><td>F (float)</td></tr>
     * <tr><td>date</td><td>D (date)</td></tr>
     * <tr><td>otherwise</td><td>C (character)</td></tr>
     * </table>
     */
    public static char getDbfType(LayerVectorAttributeType attributeType) {
        // Geometry is detected by default name, so all five geometry types give 'B'; any type
        // other than INTEGER, DOUBLE or DATE, for example TIME or CALIPER, falls through to 'C'. A
        // null argument throws NullPointerException.
        if (LayerVectorAttribute.GEOMETRY_ATTRIBUTE.equals(attributeType.defaultName))
            return 'B';
        if (LayerVectorAttributeType.INTEGER.equals(attributeType))
            return 'N';
        if (LayerVectorAttributeType.DOUBLE.equals(attributeType))
            return 'F';
        if (LayerVectorAttributeType.DATE.equals(attributeType))
            return 'D';
        return 'C';

    }

    /**
     * Scans every constant, not only those flagged generalAttribute, so a column named "Geometry"
     * or "string" also returns true; a null column name returns false.
     */
    public static final boolean isGeneralAttribute(LayerVectorAttribute attribute) {
        for (LayerVectorAttributeType type : values()) {
            if (type.defaultName.equalsIgnoreCase(attribute.getColumnName()))
                return true;
        }
        return false;
    }

    /**
     * Returns a new list in declaration order: UUID, CREATE_DATE, MOD_DATE, USER.
     */
    public static final ArrayList<LayerVectorAttributeType> getGeneralAttributes() {
        ArrayList<LayerVectorAttributeType> generalAttributes = new ArrayList<LayerVectorAttributeType>();
        for (LayerVectorAttributeType type : values()) {
            if (type.generalAttribute) {
                generalAttributes.add(type);
            }
        }
        return generalAttributes;
    }

    public static final boolean isMultimediaAttribute(LayerVectorAttributeType attribute) {
        return (attribute.equals(LayerVectorAttributeType.PHOTO)
                || attribute.equals(LayerVectorAttributeType.MOVIE) || attribute
                .equals(LayerVectorAttributeType.RECORD));
    }

    /**
     * Tests identity against the five geometry constants; a null argument throws
     * NullPointerException.
     */
    public static final boolean isGeometryAttribute(LayerVectorAttributeType attribute) {
        return (attribute.equals(LayerVectorAttributeType.POINT)
                || attribute.equals(LayerVectorAttributeType.LINESTRING)
                || attribute.equals(LayerVectorAttributeType.POLYGON)
                || attribute.equals(LayerVectorAttributeType.MULTILINESTRING) || attribute
                .equals(LayerVectorAttributeType.MULTIPOLYGON));
    }

    public static final LayerVectorAttributeType getAttr(String name) {
        for (LayerVectorAttributeType attr : values()) {
            if (attr.toString().equals(name.toUpperCase(Locale.ENGLISH)))
                return attr;
        }
        throw new IllegalArgumentException("No such attribute type: " + name);
    }

    /**
     * LINE maps to LINESTRING and no vector type maps to a MULTI type; any other value, null
     * included, throws IllegalArgumentException.
     */
    public static LayerVectorAttributeType geometryAttributeFromVectorType(LayerVector.LayerVectorType vectorType){
        if (LayerVector.LayerVectorType.POINT.equals(vectorType)){
            return POINT;
        }
        else if (LayerVector.LayerVectorType.LINE.equals(vectorType)){
            return LINESTRING;
        }
        else if (LayerVector.LayerVectorType.POLYGON.equals(vectorType)){
            return POLYGON;
        }
        else {
            throw new IllegalArgumentException("Not a valid vector type: " + vectorType);
        }
    }
}
