package pl.com.jaldetra.tisandroid.fragment;

import android.content.Intent;

import com.vividsolutions.jts.geom.Coordinate;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jsqlite.Stmt;
import pl.com.jaldetra.tisandroid.activity.utils.ExportContainer;
import pl.com.jaldetra.tisandroid.activity.utils.Project;
import pl.com.jaldetra.tisandroid.activity.utils.Survey;
import pl.com.jaldetra.tisandroid.io.CsvExporter;
import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.amldata.LayerAttributeValue;
import pl.com.norveno.android.libs.mapdata.dataimport.SurveyImporter;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.QueryHelper;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttribute;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeDict;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeType;

/**
 * The data of the invent tab: the projects (measurement tables, i.e. map layers without a map, of
 * the meta database) and their surveys (rows of the tables in the vector database).
 */
public class SurveysLoader {

    /**
     * The measurement tables in their order.
     */
    public static List<Project> loadProjects(MetaDatabaseHelper helper) throws SQLException {
        List<Project> projects = new ArrayList<>();
        for (MapLayer mapLayer : QueryHelper.getMeasurementMapLayers(helper, false, false)) {
            projects.add(new Project(mapLayer, (LayerVector) mapLayer.getLayer().getData()));
        }
        return projects;
    }

    /**
     * The rows of the project's table by PK_UID, with the values of its visible attributes.
     */
    public static ArrayList<Survey> loadSurveys(Project project) throws jsqlite.Exception {
        return loadSurveys(project, project.getVisibleAttributes());
    }

    /**
     * The rows of the project's table by PK_UID, with the values of the given columns; a column
     * the table lacks gives null.
     */
    static ArrayList<Survey> loadSurveys(Project project, List<LayerVectorAttribute> columns)
            throws jsqlite.Exception {
        Set<String> own = new HashSet<>();
        for (LayerVectorAttribute attribute : project.getLayerVector().getAttributes()) {
            own.add(attribute.getColumnName());
        }
        StringBuilder sql = new StringBuilder("SELECT PK_UID, guid");
        for (LayerVectorAttribute column : columns) {
            sql.append(", ").append(own.contains(column.getColumnName()) ? SurveyImporter.quoteIdentifier(column.getColumnName()) : "NULL");
        }
        sql.append(" FROM ").append(SurveyImporter.quoteIdentifier(project.getDataTableName())).append(" ORDER BY PK_UID");

        ArrayList<Survey> surveys = new ArrayList<>();
        Stmt stmt = AMLDatabase.getInstance().prepare(sql.toString());
        try {
            while (stmt.step()) {
                List<Survey.Attribute> attributes = new ArrayList<>();
                for (int i = 0; i < columns.size(); i++) {
                    attributes.add(new Survey.Attribute(columns.get(i).getColumnName(), stmt.column_string(i + 2)));
                }
                surveys.add(new Survey(stmt.column_long(0), stmt.column_string(1), attributes));
            }
        } finally {
            stmt.close();
        }
        return surveys;
    }

    public static void removeSurvey(Project project, long pkUid) throws jsqlite.Exception {
        AMLDatabase.acquireLock();
        try {
            Stmt stmt = AMLDatabase.getInstance().prepare(
                    "DELETE FROM " + SurveyImporter.quoteIdentifier(project.getDataTableName()) + " WHERE PK_UID = ?");
            try {
                stmt.bind(1, pkUid);
                stmt.step();
            } finally {
                stmt.close();
            }
        } finally {
            AMLDatabase.releaseLock();
        }
    }

    /**
     * The stored point of a survey, or null when it has no point geometry.
     */
    public static ArrayList<Coordinate> loadCoordinates(Project project, long pkUid) throws jsqlite.Exception {
        Stmt stmt = AMLDatabase.getInstance().prepare("SELECT X(" + LayerVectorAttribute.GEOMETRY_ATTRIBUTE
                + "), Y(" + LayerVectorAttribute.GEOMETRY_ATTRIBUTE + ") FROM "
                + SurveyImporter.quoteIdentifier(project.getDataTableName()) + " WHERE PK_UID = ?");
        try {
            stmt.bind(1, pkUid);
            if (stmt.step() && stmt.column_string(0) != null) {
                ArrayList<Coordinate> coordinates = new ArrayList<>();
                coordinates.add(new Coordinate(stmt.column_double(0), stmt.column_double(1)));
                return coordinates;
            }
            return null;
        } finally {
            stmt.close();
        }
    }

    /**
     * The attributes of the project's table except the geometry, as SaveSurveyActivity takes them,
     * with the survey's values, or empty values for a new survey (survey null) but its survey id,
     * the table's next number, which SaveSurveyActivity shows read-only and requires.
     */
    public static ArrayList<LayerAttributeValue> getLayerAttributeValues(Project project, Survey survey) {
        ArrayList<LayerAttributeValue> values = new ArrayList<>();
        for (LayerVectorAttribute attribute : project.getLayerVector().getAttributes()) {
            LayerVectorAttributeType type = attribute.getTypeEnum();
            if (LayerVectorAttributeType.isGeometryAttribute(type)) {
                continue;
            }
            String value = null;
            if (survey != null) {
                for (Survey.Attribute surveyAttribute : survey.getAttributes()) {
                    if (surveyAttribute.getName().equals(attribute.getColumnName())) {
                        value = surveyAttribute.getValue();
                    }
                }
            } else if (type == LayerVectorAttributeType.SURVEY_ID) {
                value = nextSurveyId(project, attribute.getColumnName());
            }
            List<String> dictionary = new ArrayList<>();
            if (attribute.getDictionary() != null) {
                for (LayerVectorAttributeDict entry : attribute.getDictionary()) {
                    dictionary.add(entry.getValue());
                }
            }
            values.add(new LayerAttributeValue(attribute.getName(), attribute.getColumnName(), value,
                    attribute.getLength(), type, attribute.isRequired(), attribute.isVisible(),
                    attribute.isRepeatable(), type.canBeEdited, dictionary));
        }
        return values;
    }

    /**
     * The ACTION_EXPORT_DATA broadcast for CsvExporter: the project's surveys or, when all is set,
     * those of every project of its measure group, one group per project named after it. The
     * columns are the project's visible attributes; the file is named after the table, or after
     * the measure group.
     */
    public static Intent createExportIntent(Project project, List<Project> projects, boolean all)
            throws jsqlite.Exception {
        List<LayerVectorAttribute> columns = project.getVisibleAttributes();
        ArrayList<CharSequence> columnNames = new ArrayList<>();
        for (LayerVectorAttribute column : columns) {
            columnNames.add(column.getName());
        }

        String group = project.getMeasureGroup();
        boolean wholeGroup = all && group != null;
        ExportContainer container = new ExportContainer();
        if (wholeGroup) {
            for (Project other : projects) {
                if (group.equals(other.getMeasureGroup())) {
                    container.surveys.put(other.getName(), loadSurveys(other, columns));
                }
            }
        } else {
            container.surveys.put(project.getName(), loadSurveys(project, columns));
        }

        Intent intent = new Intent(CsvExporter.ACTION_EXPORT_DATA);
        intent.putExtra(CsvExporter.EXTRA_EXPORT_DATA, container);
        intent.putCharSequenceArrayListExtra(CsvExporter.EXTRA_COLUMNS, columnNames);
        intent.putExtra(CsvExporter.EXTRA_TABLE_NAME, wholeGroup ? group : project.getDataTableName());
        return intent;
    }

    /**
     * One more than the highest survey id in the table, or null when the table cannot be read.
     */
    private static String nextSurveyId(Project project, String column) {
        try {
            Stmt stmt = AMLDatabase.getInstance().prepare("SELECT IFNULL(MAX(" + SurveyImporter.quoteIdentifier(column) + "), 0) + 1 FROM "
                    + SurveyImporter.quoteIdentifier(project.getDataTableName()));
            try {
                stmt.step();
                return stmt.column_string(0);
            } finally {
                stmt.close();
            }
        } catch (jsqlite.Exception e) {
            return null;
        }
    }

}
