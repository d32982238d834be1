/*
 * Static helpers that give, for each LayerVectorAttributeType, the value filled in automatically,
 * the SQL column type and the default field length. The lengths match the generated values: the
 * date-time pattern yields 19 characters and a random UUID string yields 36.
 */
package pl.com.norveno.android.libs.mapdata.db.models.layer_data;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.properties.AppProperties;

public final class LayerVectorAttributeValue {

    private static final String DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /**
     * Only the four general types get a value; every other type returns "" and ignores value. Both
     * date types take the current time in the default time zone. A new SimpleDateFormat is made
     * per call because instances are not thread-safe. UUID keeps a non-empty value and generates
     * one only for null or empty input.
     */
    public static String getAttributeValue(LayerVectorAttributeType attributeType, String value) {
        switch (attributeType) {
            case CREATE_DATE:
                return new SimpleDateFormat(DATE_TIME_FORMAT, Locale.ENGLISH).format(new Date());
            case MOD_DATE:
                return new SimpleDateFormat(DATE_TIME_FORMAT, Locale.ENGLISH).format(new Date());
            case UUID:
                if (StringUtils.isNullOrEmpty(value)) {
                    return java.util.UUID.randomUUID().toString();
                }
                return value;
            case USER:
                return AppProperties.getInstance().getUserName();
            default:
                return "";
        }
    }

    /**
     * LINESTRING and MULTILINESTRING give the same column type, and POLYGON and MULTIPOLYGON do
     * likewise. DICTIONARY and GRID_DICTIONARY fall to the default and get an empty string.
     */
    public static String getAttributeDbType(LayerVectorAttributeType type) {
        switch (type) {
            case UUID:
                return "TEXT UNIQUE";
            case STRING:
            case RECORD:
            case TIME:
            case PHOTO:
            case MOVIE:
            case CREATE_DATE:
            case MOD_DATE:
            case USER:
                return "TEXT";
            case INTEGER:
            case SURVEY_ID:
                return "INTEGER";
            case DOUBLE:
            case CALIPER:
                return "DOUBLE";
            case DATE:
                return "DATE";
            case POINT:
                return "POINT";
            case LINESTRING:
                return "MULTILINESTRING";
            case POLYGON:
                return "MULTIPOLYGON";
            case MULTIPOLYGON:
                return "MULTIPOLYGON";
            case MULTILINESTRING:
                return "MULTILINESTRING";
            default:
                return "";
        }
    }

    /**
     * The five geometry types fall to the default 0; the UUID value of 36 is the length of the
     * hyphenated string produced by UUID.toString.
     */
    public static int getAttributeDefaultLength(LayerVectorAttributeType type) {
        switch (type) {
            case CREATE_DATE:
            case MOD_DATE:
                return 19;
            case USER:
            case STRING:
            case RECORD:
            case PHOTO:
            case MOVIE:
            case DICTIONARY:
            case GRID_DICTIONARY:
                return LayerVectorAttribute.MAX_STRING_LENGTH;
            case DATE:
                return LayerVectorAttribute.DATE_FIELD_LENGTH;
            case TIME:
                return 7;
            case INTEGER:
            case SURVEY_ID:
                return 9;
            case DOUBLE:
                return 13;
            case CALIPER:
                return 6;
            case UUID:
                return 36;
            default:
                return 0;
        }

    }
}
