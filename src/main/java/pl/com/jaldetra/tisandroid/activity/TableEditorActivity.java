/*
 * Configures the library's layer editor for defining a tabular layer. When the config resource
 * reads false, onCreate hides the layer type and EPSG sections and fixes the type to point. New
 * layers, those not opened in edit mode, also get the group section shown, a survey id attribute
 * added up front and a name built from the current time. Both the cancel button and the back key
 * go through a yes/no dialog before the screen closes.
 */
package pl.com.jaldetra.tisandroid.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.Date;

import pl.com.jaldetra.tisandroid.R;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeType;
import pl.com.norveno.android.libs.mlas.dialogs.AttributeEditorDialog;
import pl.com.norveno.android.libs.mlasextension.activities.LayerEditorActivity;

/**
 * Activity pozwalające na zdefiniowanie warstwy tabelarycznej.
 */
public class TableEditorActivity extends LayerEditorActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Boolean.valueOf counts only "true", in any letter case, as true; any other resource
        // text, e.g. "yes", hides the sections.
        if (!Boolean.valueOf(getString(R.string.layer_editor_activity_config_group_visible))) {
            findViewById(R.id.layer_editor_layer_type_layout).setVisibility(View.GONE);
            findViewById(R.id.layer_editor_layer_epsg_layout).setVisibility(View.GONE);
            mLayerType.setText("a");
            // The hidden type chooser still needs a selection, so it is forced to POINT.
            mSelectedLayerType = new LayerEditorActivity.LayerTypeData(LayerVector.LayerVectorType.POINT,
                    getText(R.string.layer_editor_layer_type_point));
        }

        findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showExitConfirmation();
            }
        });

        // Without the extra the screen treats the layer as new.
        final boolean editMode = getIntent().getBooleanExtra(LAYER_EDIT_MODE_KEY, false);
        if (!editMode) {
            findViewById(R.id.layer_editor_layer_group_layout).setVisibility(View.VISIBLE);
            String name = getString(R.string.layer_editor_attribute_type_survey_id);
            AttributeEditorDialog.AttributeData attrData = new AttributeEditorDialog.AttributeData(name,
                    new AttributeEditorDialog.LayerVectorAttributeTypeData(LayerVectorAttributeType.SURVEY_ID, name), 0,
                    null, true, false);
            // The same AttributeData object is passed as both the old and the new value of the
            // inherited onAttributeChange.
            onAttributeChange(attrData, attrData, false);
            // The name pattern has no colons or spaces; it is formatted with the default locale
            // and time zone.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HHmmss");
            mLayerName.setText(sdf.format(new Date()));
        }
    }

    @Override
    public void onBackPressed() {
        // Back no longer closes the screen directly; only the dialog's positive button does.
        showExitConfirmation();
    }

    private void showExitConfirmation() {
        new AlertDialog.Builder(
                TableEditorActivity.this,
                R.style.AlertDialogStyle)
                .setMessage(R.string.exit_without_save)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The negative button only closes the dialog and leaves the editor open.
                        dialog.dismiss();
                    }
                }).create().show();
    }
}
