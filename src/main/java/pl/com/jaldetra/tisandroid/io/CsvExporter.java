/*
 * Writes grouped survey results to a CSV file in the app directory on external storage, then
 * announces the file with a local broadcast. For each group it writes a label row with the group
 * key, the column header row, one row per survey holding its attribute values in order, and then a
 * blank row. The writer is closed before the broadcast is sent. Any failure inside the try is only
 * printed, and no broadcast follows it.
 */
package pl.com.jaldetra.tisandroid.io;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import au.com.bytecode.opencsv.CSVWriter;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Map;

import pl.com.jaldetra.tisandroid.Properties;
import pl.com.jaldetra.tisandroid.R;
import pl.com.jaldetra.tisandroid.activity.utils.ExportContainer;
import pl.com.jaldetra.tisandroid.activity.utils.Survey;

public class CsvExporter {

    public static final String[] CSV_FIRST_LINE = new String[]{"sep=,"};
    private static final String[] CSV_EMPTY_LINE = new String[]{""};
    private static final String CSV_EXTENSION = ".csv";
    /**
     * Key of the File extra carried by the ACTION_SEND_DATA broadcast.
     */
    public static final String EXTRA_FILE =  "EXTRA_FILE";
    public static final String ACTION_SEND_DATA = "ACTION_SEND_DATA";
    public static final String EXTRA_COLUMNS =  "EXTRA_COLUMNS";
    public static final String EXTRA_TABLE_NAME =  "EXTRA_TABLE_NAME";
    public static final String EXTRA_EXPORT_DATA =  "EXTRA_EXPORT_DATA";
    public static final String ACTION_EXPORT_DATA = "ACTION_EXPORT_DATA";

    /**
     * Does nothing when the container holds no groups. Each column must be a String instance: the
     * cast happens outside the try, so any other CharSequence type throws to the caller.
     */
    public static void export(ExportContainer exportContainer, ArrayList<CharSequence> columns, String tableName, Context context) {
        if (exportContainer.surveys.size() > 0) {
            File exportDir = new File(Environment.getExternalStorageDirectory(), Properties.getAppDirectory());
            if (!exportDir.exists()) {
                exportDir.mkdirs();
            }
            String[] columnsArray = new String[columns.size()];
            for (int i = 0; i < columns.size(); i++) {
                columnsArray[i] = (String) columns.get(i);
            }
            // A table name of "trees" gives trees.csv. An existing file is overwritten, because
            // FileWriter truncates it.
            File file = new File(exportDir, tableName + CSV_EXTENSION);
            try {
                file.createNewFile();
                CSVWriter csvWrite = new CSVWriter(new FileWriter(file));
                csvWrite.writeNext(CSV_FIRST_LINE);
                for (Map.Entry<String, ArrayList<Survey>> entry : exportContainer.surveys.entrySet()) {
                    csvWrite.writeNext(new String[]{context.getString(R.string.group) +":", entry.getKey()});
                    csvWrite.writeNext(columnsArray);
                    for (Survey survey : entry.getValue()) {
                        // Row width follows the survey's attribute count, not the header, so a
                        // survey with fewer attributes gives a shorter row.
                        String[] values = new String[survey.getAttributes().size()];
                        for (int i = 0; i < survey.getAttributes().size(); i++) {
                            values[i] = survey.getAttributes().get(i).getValue();
                        }
                        csvWrite.writeNext(values);
                    }
                    csvWrite.writeNext(CSV_EMPTY_LINE);
                }
                csvWrite.close();
                Intent intent = new Intent(ACTION_SEND_DATA);
                intent.putExtra(EXTRA_FILE, file);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
