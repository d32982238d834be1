/*
 * Base screen for a running layer-group import. On a first start it hands the intent extras to
 * startImportService, which a subclass implements. When the subclass calls onImportFinished, the
 * progress bar is hidden, the message is shown and the close button is enabled. The message and
 * the success flag are saved, so after recreation a stored message restores the finished state
 * instead of starting the import again. The back key does nothing.
 */
package pl.com.norveno.android.libs.mlas.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import pl.com.norveno.android.libs.mlas.R;

public abstract class BaseLayerGroupImportActivity extends Activity implements View.OnClickListener {

    /**
     * Set only by subclasses; this class just saves and restores it.
     */
    protected boolean importSuccessful;

    private String importFinishedMessage;

    protected View progressBar;

    protected TextView progressText;

    protected Button closeButton;

    private static final String IMPORT_FINISHED_MSG_PARAM = "importFinishedMsg";

    private static final String IMPORT_SUCCESSFUL_PARAM = "importSuccessful";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_layer_import);
        setTitle(R.string.tcloud_activity_title);

        closeButton = (Button) findViewById(R.id.close);
        closeButton.setOnClickListener(this);
        closeButton.setEnabled(false);

        progressText = (TextView) findViewById(R.id.progress_text);
        progressText.setText(R.string.importing_vector_file);

        progressBar = findViewById(R.id.progress_bar);


        if (savedInstanceState != null) {
            importSuccessful = savedInstanceState.getBoolean(IMPORT_SUCCESSFUL_PARAM, false);
            importFinishedMessage = savedInstanceState.getString(IMPORT_FINISHED_MSG_PARAM);
            if (importFinishedMessage != null)
                onImportFinished(importFinishedMessage);
        } else {
            // Started only when there is no saved state, so recreating the screen does not start a
            // second import.
            startImportService(getIntent().getExtras());
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putBoolean(IMPORT_SUCCESSFUL_PARAM, importSuccessful);

        if (importFinishedMessage != null)
            outState.putString(IMPORT_FINISHED_MSG_PARAM, importFinishedMessage);

        super.onSaveInstanceState(outState);
    }

    // Back is blocked; the close button ends the activity
    @Override
    public void onBackPressed() {
    }

    protected void onImportFinished(String message) {
        // Kept so that onSaveInstanceState can restore the finished state after recreation.
        importFinishedMessage = message;

        closeButton.setEnabled(true);
        progressBar.setVisibility(View.GONE);
        progressText.setText(message);
    }

    protected abstract void startImportService(Bundle extras);
}
