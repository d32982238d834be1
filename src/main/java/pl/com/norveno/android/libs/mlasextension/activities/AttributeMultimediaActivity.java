/*
 * Shows and edits the file names of a multimedia attribute. Its fields come from the launching
 * intent or from saved state, both read through the same keys. onCreate, onSaveInstanceState and
 * onBackPressed share the items list, the modified flag and the remover's record of removed names,
 * so pending removals survive recreation. Files are opened by name from the MultimediaStorage
 * folder.
 */
package pl.com.norveno.android.libs.mlasextension.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.SurveyMultimediaRemover;
import pl.com.norveno.android.libs.mlasextension.multimedia.cache.MultimediaStorage;

/**
 * The files of one multimedia attribute of a survey: a tap opens a file, a long press removes it
 * (not in read-only mode). Back returns the remaining file names, the removed ones travel in the
 * SurveyMultimediaRemover state and are deleted only when the survey is saved.
 */
public class AttributeMultimediaActivity extends Activity {
	public static final String MULTIMEDIA_TYPE_KEY = "multimediaType";
	public static final String MULTIMEDIA_ITEMS_KEY = "multimediaItemsKey";
	public static final String MULTIMEDIA_ATTR_NAME_KEY = "multimediaAttrName";
	public static final String MULTIMEDIA_ATTR_DESCRIPTION_KEY = "multimediaAttrDescription";

	/**
	 * The adapter wraps this same list, so any change to it needs notifyDataSetChanged.
	 */
	private ArrayList<String> items;
	private ArrayAdapter<String> adapter;
	private SurveyMultimediaRemover multimediaRemover;
	private SaveSurveyActivity.MultimediaType multimediaType;
	private String attrName;
	private boolean readOnlyMode;
	/**
	 * Read from the incoming bundle, so a change made before this screen opened is kept; it is set
	 * to true on any removal.
	 */
	private boolean attributesModified;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The intent extras and the saved bundle share keys, so one read path serves both a first
		// start and a recreation.
		Bundle state = savedInstanceState != null ? savedInstanceState : getIntent().getExtras();
		readOnlyMode = state.getBoolean(SaveSurveyActivity.SAVE_SURVEY_READ_ONLY_MODE, false);
		attributesModified = state.getBoolean(SaveSurveyActivity.SAVE_SURVEY_ATTRIBUTES_MODIFIED_KEY, false);
		multimediaType = (SaveSurveyActivity.MultimediaType) state.getSerializable(MULTIMEDIA_TYPE_KEY);
		attrName = state.getString(MULTIMEDIA_ATTR_NAME_KEY);
		// The intent carries the ';'-joined value, the saved state the list.
		items = savedInstanceState != null ? savedInstanceState.getStringArrayList(MULTIMEDIA_ITEMS_KEY)
				: StringUtils.splitStringByChar(state.getString(MULTIMEDIA_ITEMS_KEY), ';');
		multimediaRemover = new SurveyMultimediaRemover();
		// Restoring the remover from the same bundle picks up any removals already recorded there.
		multimediaRemover.onRestoreState(state);
		setTitle(state.getString(MULTIMEDIA_ATTR_DESCRIPTION_KEY));

		ListView list = new ListView(this);
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, items);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				openItem(items.get(position));
			}
		});
		// In read-only mode no long-press listener is set, so nothing can be removed, though taps
		// still open files.
		if (!readOnlyMode) {
			list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
					confirmRemoval(position);
					return true;
				}
			});
		}
		setContentView(list);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean(SaveSurveyActivity.SAVE_SURVEY_READ_ONLY_MODE, readOnlyMode);
		outState.putBoolean(SaveSurveyActivity.SAVE_SURVEY_ATTRIBUTES_MODIFIED_KEY, attributesModified);
		outState.putSerializable(MULTIMEDIA_TYPE_KEY, multimediaType);
		outState.putString(MULTIMEDIA_ATTR_NAME_KEY, attrName);
		// The description lives only in the title, so it is saved from there.
		outState.putString(MULTIMEDIA_ATTR_DESCRIPTION_KEY, getTitle().toString());
		outState.putStringArrayList(MULTIMEDIA_ITEMS_KEY, items);
		multimediaRemover.onSaveInstanceState(outState);
	}

	@Override
	public void onBackPressed() {
		// A read-only session returns no data, and the caller gets the default canceled result.
		if (!readOnlyMode) {
			Bundle result = new Bundle();
			result.putStringArrayList(MULTIMEDIA_ITEMS_KEY, items);
			result.putString(MULTIMEDIA_ATTR_NAME_KEY, attrName);
			result.putBoolean(SaveSurveyActivity.SAVE_SURVEY_ATTRIBUTES_MODIFIED_KEY, attributesModified);
			// The remover writes its removed names into the result just as it saves instance
			// state, so the caller can restore them from the extras.
			multimediaRemover.onSaveInstanceState(result);
			setResult(RESULT_OK, new Intent().putExtras(result));
		}
		super.onBackPressed();
	}

	private void openItem(String fileName) {
		String mimeType;
		// Any type other than PHOTO or MOVIE is treated as sound.
		switch (multimediaType) {
			case PHOTO:
				mimeType = "image/*";
				break;
			case MOVIE:
				mimeType = "video/*";
				break;
			default:
				mimeType = "audio/*";
				break;
		}
		File file = new File(MultimediaStorage.getInstance().getMultimediaDir(), fileName);
		try {
			// The platform picks a viewer from the file URI and the wildcard type; if no app
			// matches, a toast is shown instead.
			startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), mimeType));
		} catch (ActivityNotFoundException e) {
			Toast.makeText(this, R.string.multimedia_open_failed, Toast.LENGTH_SHORT).show();
		}
	}

	private void confirmRemoval(final int position) {
		// The name is read before the dialog opens, so the recorded name matches the row that was
		// long-pressed.
		final String fileName = items.get(position);
		new AlertDialog.Builder(this)
				.setMessage(getString(R.string.multimedia_remove_confirmation, fileName))
				.setPositiveButton(R.string.remove, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The row disappears at once, but the file stays on disk and only its name
						// is recorded.
						items.remove(position);
						multimediaRemover.addRemovedFile(fileName);
						attributesModified = true;
						adapter.notifyDataSetChanged();
					}
				})
				.setNegativeButton(R.string.cancel, null)
				.show();
	}
}
