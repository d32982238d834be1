/*
 * Provides the screen for defining a new vector measurement layer (name, group, geometry type,
 * EPSG code and attribute rows) or, in layer edit mode, for adding and changing attributes of
 * stored layers. onCreate builds the form from intent extras, and attribute rows are edited
 * through AttributeEditorDialog, whose onAttributeChange callback feeds AttributeAdapter; the
 * adapter records which row positions were added or modified. Save validates the form and starts
 * CreateTableTask, which writes metadata, dictionary entries, style, map layer and geometry table,
 * or AlterTableTask, which rewrites the changed attributes for each layer id and adds missing data
 * columns. A running task survives configuration changes through onRetainNonConfigurationInstance
 * and setActivity. The attributeEditMode field must be set before the editor dialog opens, because
 * the callback reads it to decide between adding and modifying.
 */
package pl.com.norveno.android.libs.mlasextension.activities;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.j256.ormlite.android.apptools.OrmLiteBaseActivity;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.ForeignCollection;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.libs.commons.adapter.ActionItem;
import pl.com.norveno.android.libs.commons.adapter.ActionItemAdapter;
import pl.com.norveno.android.libs.commons.dialogs.ProgressInfoDialogFragment;
import pl.com.norveno.android.libs.commons.epsg.BaseEPSGPickerDialog;
import pl.com.norveno.android.libs.commons.epsg.EPSGLastChoicePersister;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.commons.util.ScreenOrientationHelper;
import pl.com.norveno.android.libs.commons.views.EmptyTextWatcher;
import pl.com.norveno.android.libs.commons.views.InstantAutoComplete;
import pl.com.norveno.android.libs.commons.views.MarqueeTextView;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.QueryHelper;
import pl.com.norveno.android.libs.mapdata.db.models.Layer;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mapdata.db.models.Style;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector.LayerVectorType;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttribute;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeDict;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeType;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeValue;
import pl.com.norveno.android.libs.mlas.dialogs.AttributeEditorDialog;
import pl.com.norveno.android.libs.mlas.dialogs.AttributeEditorDialog.AttributeData;
import pl.com.norveno.android.libs.mlas.dialogs.AttributeEditorDialog.LayerVectorAttributeTypeData;
import pl.com.norveno.android.libs.mlas.dialogs.MapEPSGPickerDialog;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.activities.utils.SpecialCharactersInputFilter;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.sld.SldHelper;

/**
 * Acts as its own listener for all buttons, for item clicks in both the attribute list and the
 * layer type dropdown (told apart by the parent view id), for the EPSG picker and for the
 * attribute editor dialog.
 */
public class LayerEditorActivity extends OrmLiteBaseActivity<MetaDatabaseHelper> implements View.OnClickListener,
    AdapterView.OnItemClickListener, BaseEPSGPickerDialog.OnEPSGPickedHandler,
    pl.com.norveno.android.libs.mlas.dialogs.AttributeEditorDialog.OnAttributeChangeListener {

  private static final String TAG = LayerEditorActivity.class.getSimpleName();

  private static final boolean DEBUG = false;

  /**
   * Bundle key under which the selected LayerVectorType is saved; the label is rebuilt from
   * resources on restore.
   */
  public static final String LAYER_TYPE_KEY = "layerTypeKey";

  /**
   * Bundle key for the attribute rows held by AttributeAdapter.
   */
  private static final String ATTRIBUTE_LIST_KEY = "attributeListKey";

  /**
   * Bundle key for the adapter's list of changed row positions.
   */
  private static final String CHANGED_ATTRIBUTE_IDS_KEY = "newAttributeListKey";

  public static final String SRS_KEY = "srsKey";

  /**
   * Intent extra: true opens an existing layer for attribute changes, false (the default) defines
   * a new layer.
   */
  public static final String LAYER_EDIT_MODE_KEY = "layerEditModeKey";

  public static final String ATTRIBUTE_EDIT_MODE_KEY = "attributeEditModeKey";

  /**
   * Intent extra holding the MapLayer id whose data fills the form in edit mode; -1 when absent.
   */
  public static final String LAYER_ID = "layerId";

  /**
   * Matches any value whose first character is a digit; normalizeString prefixes such values with
   * "v".
   */
  private static final String STARTS_WITH_DIGIT_PATTERN = "\\d+.*";

  /**
   * Intent extra with the MapLayer ids AlterTableTask updates; every id receives the same set of
   * changed attributes.
   */
  public static final String LAYER_IDS = "layerIds";

  /**
   * Intent extra, read only in create mode; Save refuses a group whose lowercased text is in this
   * list.
   */
  public static final String PROJECT_NAMES = "projectNames";

  /**
   * False means a new layer is created on Save; true means the layers in ids are altered.
   */
  private boolean layerEditMode = false;

  /**
   * Stays 0 until onEPSGPicked runs; saved under SRS_KEY and passed into LayerDef.
   */
  private int mSelectedEpsg = 0;

  private Dao<LayerVector, Integer> layerVectorDao;

  /**
   * The create or alter task in flight, if any; handed to the next instance on a configuration
   * change.
   */
  private AsyncTaskConfigChange asyncTask = null;

  protected InstantAutoComplete mLayerType;
  private ArrayAdapter<String> mLayerGroupAdapter;
  protected InstantAutoComplete mLayerGroup;
  /**
   * Set by a dropdown pick, by fillFields or by onRestoreInstanceState; its type decides the
   * geometry attribute and the stored layer type.
   */
  protected LayerTypeData mSelectedLayerType;
  private ListView mAttrList;
  protected AttributeAdapter mAttrListAdapter;
  protected EditText mLayerName;
  private Button mLayerEpsg;
  /**
   * Filled only in edit mode; prepareAlterAttributes builds one entry per id.
   */
  private ArrayList<Integer> ids;
  private int layerId;
  /**
   * Filled only in create mode; the duplicate check on Save dereferences it.
   */
  private ArrayList<String> projectNames;
  /**
   * True while the open editor dialog is changing an existing row, false while it adds one;
   * onAttributeChange branches on it.
   */
  private boolean attributeEditMode;
  private ImageButton mAddButton;

  /**
   * Edit and remove actions for a row; prepareActionItems drops the remove entry by matching its
   * title resource.
   */
  private static final ActionItem[] actionItemsAttribute = new ActionItem[] { new ActionItem(
      R.drawable.common_pencil, R.string.edit), new ActionItem(R.drawable.common_trashcan, R.string.remove) };

  public static final String EPSG_PREFIX = "EPSG:";

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Read before any view setup, because AttributeAdapter and setEditMode both depend on the
    // mode.
    layerEditMode = getIntent().getBooleanExtra(LAYER_EDIT_MODE_KEY, false);

    try {
      // A missing DAO is turned into an unchecked exception, since requestLayerGroups cannot run
      // without it.
      layerVectorDao = getHelper().getDaoFor(LayerVector.class);
    } catch (SQLException e) {
      throw new IllegalStateException(e);
    }

    setContentView(R.layout.activity_layer_editor);
    setTitle(R.string.edit_measurement_layer_title);

    mLayerName = (EditText) findViewById(R.id.layer_editor_layer_name);
    // Clears the error that validateInputs sets as soon as the name becomes non-empty; clearing
    // the text again leaves any error untouched.
    mLayerName.addTextChangedListener(new TextWatcher() {

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void afterTextChanged(Editable s) {
        if (!s.toString().isEmpty()) {
          mLayerName.setError(null);
        }
      }
    });

    // The same character filter is put on the group field, because name and group are joined into
    // the layer and table names.
    mLayerName.setFilters(new InputFilter[] { new SpecialCharactersInputFilter() });

    // The dropdown lists POINT, LINE and POLYGON in this order; onItemClick maps the clicked
    // position back to the entry through getLayerTypeData.
    List<LayerTypeData> layerTypes = new ArrayList<LayerTypeData>();
    layerTypes.add(new LayerTypeData(LayerVectorType.POINT, getText(R.string.layer_editor_layer_type_point)));
    layerTypes.add(new LayerTypeData(LayerVectorType.LINE, getText(R.string.layer_editor_layer_type_line)));
    layerTypes.add(new LayerTypeData(LayerVectorType.POLYGON, getText(R.string.layer_editor_layer_type_polygon)));

    mLayerTypeAdapter = new LayerTypeAdapter();
    mLayerTypeAdapter.setLayerTypes(layerTypes);

    mLayerType = (InstantAutoComplete) findViewById(R.id.layer_editor_layer_type);
    mLayerType.setAdapter(mLayerTypeAdapter);
    mLayerType.setOnItemClickListener(this);
    mLayerType.addTextChangedListener(new EmptyTextWatcher(mLayerType, getString(R.string.empty_value_error)));

    // Starts empty; requestLayerGroups fills it from the database once its background query
    // returns.
    mLayerGroupAdapter = new ArrayAdapter<String>(this, R.layout.autocomplete_dropdown_item, new ArrayList<String>());
    mLayerGroup = (InstantAutoComplete) findViewById(R.id.layer_editor_layer_group);
    mLayerGroup.setAdapter(mLayerGroupAdapter);
    mLayerGroup.setFilters(new InputFilter[] { new SpecialCharactersInputFilter() });

    requestLayerGroups();

    mLayerEpsg = (Button) findViewById(R.id.layer_editor_layer_epsg);
    mLayerEpsg.setOnClickListener(this);

    // The base hook returns false, so the EPSG button is disabled unless a subclass overrides
    // isEpsgChangePossible.
    mLayerEpsg.setEnabled(isEpsgChangePossible());

    // Boolean.valueOf treats any text other than "true" (ignoring case) as false, and in that case
    // the group row is hidden.
    boolean isLayerGroupVisible = Boolean.valueOf(getString(R.string.layer_editor_activity_config_group_visible));
    if (!isLayerGroupVisible) {
      findViewById(R.id.layer_editor_layer_group_layout).setVisibility(View.GONE);
    }

    mAddButton = (ImageButton) findViewById(R.id.layer_attribute_add_button);
    mAddButton.setOnClickListener(this);

    // The adapter keeps the mode given here; a mode restored later in onRestoreInstanceState does
    // not reach it.
    mAttrListAdapter = new AttributeAdapter(layerEditMode);
    mAttrList = (ListView) findViewById(R.id.layer_attribute_table);
    mAttrList.setAdapter(mAttrListAdapter);
    mAttrList.setOnItemClickListener(this);

    findViewById(R.id.cancel).setOnClickListener(this);
    findViewById(R.id.save).setOnClickListener(this);

    // Must run after all views are looked up; in edit mode it locks every layer-level field so
    // only attributes can change.
    setEditMode();

    if (layerEditMode) {
      fillFields(getIntent().getIntExtra(LAYER_ID, -1));
      ids = getIntent().getIntegerArrayListExtra(LAYER_IDS);
    } else {
      projectNames = getIntent().getStringArrayListExtra(PROJECT_NAMES);
    }

    // Defaults apply only on a fresh start; after recreation onRestoreInstanceState puts the saved
    // EPSG back.
    if (savedInstanceState == null) {
      setDefaultFormInputs();
    }

    // A task kept from the previous instance is pointed at this one, so its onPostExecute removes
    // dialogs and finishes the live activity.
    Object task = getLastNonConfigurationInstance();

    if (task != null) {
      asyncTask = (AsyncTaskConfigChange) task;
      asyncTask.setActivity(this);
    }
  }

  /**
   * Takes the code from getLastPickedEPSGCode, falls back to the default_epsg resource when that
   * returns null, and skips everything when the result is null or empty. A numeric string such as
   * "1234" is stored as the last pick and shown as "EPSG:1234"; a non-numeric one is only logged
   * and the button keeps its text.
   */
  private void setDefaultFormInputs() {
    String defaultCrsStr = getLastPickedEPSGCode();

    if (defaultCrsStr == null) {
      defaultCrsStr = getString(R.string.default_epsg);
    }

    if (!StringUtils.isNullOrEmpty(defaultCrsStr)) {
      try {
        int defaultCrs = Integer.valueOf(defaultCrsStr);

        EPSGLastChoicePersister.setLastPickedCodeForMap(this, defaultCrsStr);

        onEPSGPicked(defaultCrs);
      } catch (NumberFormatException e) {
        Log.w(TAG, "Default crs is wrong!");
      }
    }
  }

  /**
   * Subclass hook; the base version returns the project EPSG from AppProperties as text.
   */
  protected String getLastPickedEPSGCode() {
    return String.valueOf(AppProperties.getInstance().getProjectEpsg());
  }

  /**
   * Subclass hook; returning true enables the EPSG picker button in create mode.
   */
  protected boolean isEpsgChangePossible() {
    return false;
  }

  private void setEditMode() {
    mLayerName.setEnabled(!layerEditMode);
    mLayerType.setEnabled(!layerEditMode);
    mLayerGroup.setEnabled(!layerEditMode);
    mLayerEpsg.setEnabled(!layerEditMode && isEpsgChangePossible());
  }

  /**
   * Loads the MapLayer by id, then its Layer and the layer's vector data, converts the visible
   * attributes into AttributeData rows (dictionary entries copied as plain strings), and fills
   * name, type, group, EPSG and the attribute list. An SQLException or IllegalArgumentException
   * during loading shows a toast and closes the activity.
   */
  private void fillFields(int layerId) {
    this.layerId = layerId;

    try {
      MapLayer mapLayer = getHelper().getDaoFor(MapLayer.class).queryForId(layerId);
      Layer layer = mapLayer.getLayer();

      QueryHelper.getLayerData(getHelper(), layer);

      LayerVector layerVector = (LayerVector) layer.getData();

      LayerVectorType layerType = LayerVectorType.fromGeneralLayerType(layerVector.getType());
      List<LayerVectorAttribute> layerVectorAttributes = new ArrayList<LayerVectorAttribute>(
          layerVector.getAttributes());
      List<AttributeData> attributes = new ArrayList<AttributeData>();

      for (LayerVectorAttribute attr : layerVectorAttributes) {
        // Attributes flagged invisible are left out of the list, so they can be neither shown nor
        // edited here.
        if (attr.isVisible()) {
          LayerVectorAttributeTypeData typeData = new LayerVectorAttributeTypeData(attr.getTypeEnum(),
              prepareAttributeTypeName(attr.getTypeEnum()));
          List<String> dict = new ArrayList<String>();

          for (LayerVectorAttributeDict dictItem : attr.getDictionary()) {
            dict.add(dictItem.getValue());
          }

          attributes.add(new AttributeData(attr.getName(), typeData, attr.getLength(), dict, attr.isRequired(), attr
              .isRepeatable()));
        }
      }

      mLayerName.setText(layer.getName());

      // The label is taken from the same resources as the dropdown, so the text matches a dropdown
      // entry.
      switch (layerType) {
        case LINE:
          mSelectedLayerType = new LayerTypeData(LayerVectorType.LINE, getText(R.string.layer_editor_layer_type_line));
          break;
        case POLYGON:
          mSelectedLayerType = new LayerTypeData(LayerVectorType.POLYGON,
              getText(R.string.layer_editor_layer_type_polygon));
          break;
        case POINT:
          mSelectedLayerType = new LayerTypeData(LayerVectorType.POINT,
              getText(R.string.layer_editor_layer_type_point));
          break;
        default:
          break;
      }

      mLayerType.setText(mSelectedLayerType.name);
      mLayerGroup.setText(layerVector.getMeasureGroup());
      onEPSGPicked(layerVector.getCrs());
      // Loaded rows are not recorded as changed, so in edit mode they count as stored rows and
      // canBeEdited lets only string-like ones be opened.
      mAttrListAdapter.setAttributes(attributes);
    } catch (SQLException e) {
      Log.e(TAG, "Unable to load layer: " + e.getMessage());
      Toast.makeText(this, R.string.error_loading_style_to_edit, Toast.LENGTH_SHORT).show();
      finish();
    } catch (IllegalArgumentException e) {
      Log.e(TAG, "Unable to read layer type: " + e.getMessage());
      Toast.makeText(this, R.string.error_loading_style_to_edit, Toast.LENGTH_SHORT).show();
      finish();
    }
  }

  /**
   * Maps each attribute type to its localized label; a type without its own case shows its
   * defaultName.
   */
  private String prepareAttributeTypeName(LayerVectorAttributeType attributeType) {
    String typeName = null;
    switch (attributeType) {
      case STRING:
        typeName = getString(R.string.layer_editor_attribute_type_string);
        break;
      case INTEGER:
        typeName = getString(R.string.layer_editor_attribute_type_integer);
        break;
      case DOUBLE:
        typeName = getString(R.string.layer_editor_attribute_type_double);
        break;
      case DATE:
        typeName = getString(R.string.layer_editor_attribute_type_date);
        break;
      case TIME:
        typeName = getString(R.string.layer_editor_attribute_type_time);
        break;
      case PHOTO:
        typeName = getString(R.string.layer_editor_attribute_type_photo);
        break;
      case MOVIE:
        typeName = getString(R.string.layer_editor_attribute_type_movie);
        break;
      case RECORD:
        typeName = getString(R.string.layer_editor_attribute_type_record);
        break;
      case SURVEY_ID:
        typeName = getString(R.string.layer_editor_attribute_type_survey_id);
        break;
      case CALIPER:
        typeName = getString(R.string.layer_editor_attribute_type_caliper);
        break;
      case GRID_DICTIONARY:
        typeName = getString(R.string.layer_editor_attribute_type_grid_dictionary);
        break;
      default:
        typeName = attributeType.defaultName;
    }
    return typeName;
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    if (mAttrListAdapter.getAttributes() != null) {
      // Stores the adapter's list itself; the rows are AttributeData parcelables.
      outState.putParcelableArrayList(ATTRIBUTE_LIST_KEY, (ArrayList<AttributeData>) mAttrListAdapter.getAttributes());
    }

    if (mAttrListAdapter.getChangedIds() != null) {
      outState.putIntegerArrayList(CHANGED_ATTRIBUTE_IDS_KEY, (ArrayList<Integer>) mAttrListAdapter.getChangedIds());
    }

    // Written even when no code was picked, in which case 0 is saved.
    outState.putInt(SRS_KEY, mSelectedEpsg);

    if (mSelectedLayerType != null) {
      outState.putSerializable(LAYER_TYPE_KEY, mSelectedLayerType.type);
    }

    outState.putBoolean(ATTRIBUTE_EDIT_MODE_KEY, layerEditMode);
    outState.putBoolean(ATTRIBUTE_EDIT_MODE_KEY, attributeEditMode);

    super.onSaveInstanceState(outState);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    // Runs after onCreate, so the restored rows and changed positions replace what onCreate set
    // up.
    if (savedInstanceState.containsKey(ATTRIBUTE_LIST_KEY)) {
      mAttrListAdapter.setAttributes((List<AttributeData>) savedInstanceState.getSerializable(ATTRIBUTE_LIST_KEY));
    }

    if (savedInstanceState.containsKey(CHANGED_ATTRIBUTE_IDS_KEY)) {
      // setChangedIds appends, which on a freshly created adapter yields exactly the saved
      // positions.
      mAttrListAdapter.setChangedIds(savedInstanceState.getIntegerArrayList(CHANGED_ATTRIBUTE_IDS_KEY));
    }

    if (savedInstanceState.containsKey(LAYER_EDIT_MODE_KEY)) {
      layerEditMode = savedInstanceState.getBoolean(LAYER_EDIT_MODE_KEY);
    }

    if (savedInstanceState.containsKey(ATTRIBUTE_EDIT_MODE_KEY)) {
      attributeEditMode = savedInstanceState.getBoolean(ATTRIBUTE_EDIT_MODE_KEY);
    }

    if (savedInstanceState.containsKey(LAYER_TYPE_KEY)) {
      // Only the enum is saved; the label is looked up again from resources here.
      switch ((LayerVectorType) savedInstanceState.getSerializable(LAYER_TYPE_KEY)) {
        case LINE:
          mSelectedLayerType = new LayerTypeData(LayerVectorType.LINE, getText(R.string.layer_editor_layer_type_line));
          break;
        case POLYGON:
          mSelectedLayerType = new LayerTypeData(LayerVectorType.POLYGON,
              getText(R.string.layer_editor_layer_type_polygon));
          break;
        case POINT:
          mSelectedLayerType = new LayerTypeData(LayerVectorType.POINT,
              getText(R.string.layer_editor_layer_type_point));
          break;
        default:
          break;
      }
    }

    // getInt yields 0 when the key is missing, which would show "EPSG:0".
    onEPSGPicked(savedInstanceState.getInt(SRS_KEY));

    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  public Object onRetainNonConfigurationInstance() {
    // The task is picked up again in onCreate through getLastNonConfigurationInstance.
    return asyncTask;
  }

  @Override
  public void onClick(View v) {
    // Opens the EPSG picker; when the vector_import_epsg_file resource is non-empty, its name is
    // passed so the picker reads that file.
    if (v.getId() == R.id.layer_editor_layer_epsg) {
      MapEPSGPickerDialog epsgPickerDialog = new MapEPSGPickerDialog();

      String altEpsgFile = getString(R.string.vector_import_epsg_file);
      if (!TextUtils.isEmpty(altEpsgFile)) {
        Bundle args = new Bundle(1);
        args.putString(MapEPSGPickerDialog.EPSG_FILE_NAME_KEY, altEpsgFile);
        epsgPickerDialog.setArguments(args);
      }

      epsgPickerDialog.show(getFragmentManager(), MapEPSGPickerDialog.class.getSimpleName());
    } else if (v.getId() == R.id.layer_attribute_add_button) {
      // No arguments, so the dialog opens empty, and attributeEditMode becomes false so the result
      // is added as a new row.
      showAttributeEditor(null, null, false, false);
    } else if (v.getId() == R.id.cancel) {
      finish();
    } else if (v.getId() == R.id.save) {
      // In create mode Save needs a non-empty group, a group not already in projectNames (compared
      // in lowercase) and at least one attribute row; each failed check shows its own toast. The
      // layer name is group + "_" + name, for example "Trees" and "Oak" give "Trees_Oak", and the
      // data table name is that text passed through normalizeString.
      if (validateInputs()) {
        if (!layerEditMode) {
          if (mLayerGroup.length() != 0) {
            if (!projectNames.contains(mLayerGroup.getText().toString().toLowerCase())) {
              // Creation requires at least one row in the attribute list. With none, a hint is
              // shown instead.
              if (mAttrListAdapter.getAttributes().size() > 0) {
                asyncTask = new CreateTableTask(this);
                // On Honeycomb and later the task runs on the thread pool rather than the default
                // serial executor; older versions use execute.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                  ((CreateTableTask) asyncTask).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                      new LayerDef(mLayerGroup.getText().toString() + "_" + mLayerName.getText().toString(),
                          normalizeString(mLayerGroup.getText().toString() + "_" + mLayerName.getText().toString()),
                          mLayerGroup.getText().toString(), mSelectedEpsg,
                          addGeneralAttributes(mAttrListAdapter.getAttributes()), mSelectedLayerType.type));
                } else {
                  ((CreateTableTask) asyncTask).execute(new LayerDef(mLayerGroup.getText().toString() + "_"
                      + mLayerName.getText().toString(), normalizeString(mLayerGroup.getText().toString() + "_"
                      + mLayerName.getText().toString()), mLayerGroup.getText().toString(), mSelectedEpsg,
                      addGeneralAttributes(mAttrListAdapter.getAttributes()), mSelectedLayerType.type));
                }
              } else {
                Toast.makeText(this, R.string.layer_editor_create_add_attributes, Toast.LENGTH_LONG).show();
              }
            } else {
              Toast.makeText(this, R.string.layer_editor_create_layer_name_duplicate, Toast.LENGTH_LONG).show();
            }
          } else {
            Toast.makeText(this, R.string.layer_editor_create_type_name, Toast.LENGTH_LONG).show();
          }
        } else {
          // Edit mode skips the group and attribute checks and sends one AlterAttributes per layer
          // id.
          asyncTask = new AlterTableTask(this);
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            ((AlterTableTask) asyncTask).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                prepareAlterAttributes());
          } else {
            ((AlterTableTask) asyncTask).execute(prepareAlterAttributes());
          }
        }
      }
    }
  }

  /**
   * Builds one entry per layer id, each with the changed rows from getNewAttributes, so ids [5, 9]
   * give two entries holding the same rows.
   */
  private AlterAttributes[] prepareAlterAttributes() {
    AlterAttributes[] results = new AlterAttributes[ids.size()];

    for (int i = 0; i < ids.size(); i++) {
      results[i] = new AlterAttributes(ids.get(i), mAttrListAdapter.getNewAttributes());
    }

    return results;
  }

  /**
   * @param editedAttribute the row the result replaces, when the editor shows other data: a refused
   *                        edit reopened to be corrected; null otherwise
   */
  private void showAttributeEditor(AttributeData oldAttribute, AttributeData editedAttribute, boolean attributeEditMode,
      boolean dictOnly) {
    // Arguments are set only when the dialog must be prefilled with an existing row; dictOnly
    // limits the dialog to dictionary changes.
    AttributeEditorDialog attrEditorDialog = new AttributeEditorDialog();
    if (oldAttribute != null) {
      Bundle args = new Bundle();
      args.putParcelable(AttributeEditorDialog.ATTRIBUTE_VALUES_KEY, oldAttribute);
      args.putParcelable(AttributeEditorDialog.OLD_ATTRIBUTE_VALUES_KEY, editedAttribute);
      args.putBoolean(AttributeEditorDialog.DICT_ONLY_MODE_KEY, dictOnly);
      attrEditorDialog.setArguments(args);
    }
    // Kept in a field because the dialog's callback does not say whether it is adding or
    // modifying.
    this.attributeEditMode = attributeEditMode;
    attrEditorDialog.show(getFragmentManager(), AttributeEditorDialog.class.getSimpleName());
  }

  /**
   * Removes diacritical marks, then normalizes whitespace and capitalization through StringUtils.
   * The digit test runs on the original value, so "3 poles" gets a leading "v" before its
   * normalized text. The result names data tables and columns and is what duplicate names are
   * compared by.
   */
  private static String normalizeString(String value) {
    String string = StringUtils.normalizeWhitespaceAndCapitalization(StringUtils.removeDiacriticalMarks(value));
    if (value.matches(STARTS_WITH_DIGIT_PATTERN)) {
      string = "v" + string;
    }
    return string;
  }

  /**
   * Copies the user rows so the adapter's list is not changed, then appends each general attribute
   * type (required, not repeatable, default length) and one geometry row for the selected layer
   * type with length 0. A null list yields only these appended rows. Being last, these rows
   * receive the highest order keys in CreateTableTask.
   */
  private ArrayList<AttributeData> addGeneralAttributes(List<AttributeData> parcelableAttributes) {
    ArrayList<AttributeData> attributes;

    if (parcelableAttributes == null) {
      attributes = new ArrayList<AttributeData>();
    } else {
      attributes = new ArrayList<AttributeData>(parcelableAttributes);
    }

    ArrayList<LayerVectorAttributeType> generalAttributes = LayerVectorAttributeType.getGeneralAttributes();

    for (LayerVectorAttributeType attr : generalAttributes) {
      attributes.add(new AttributeData(attr.defaultName, new LayerVectorAttributeTypeData(attr, attr.defaultName),
          LayerVectorAttributeValue.getAttributeDefaultLength(attr), null, true, false));
    }

    // Add attributes depending on type of layer.
    switch (mSelectedLayerType.type) {
      case LINE:
        attributes.add(new AttributeData(LayerVectorAttributeType.MULTILINESTRING.defaultName,
            new LayerVectorAttributeTypeData(LayerVectorAttributeType.MULTILINESTRING,
                LayerVectorAttributeType.MULTILINESTRING.defaultName), 0, null, true, false));
        break;
      case POLYGON:
        attributes.add(new AttributeData(LayerVectorAttributeType.MULTIPOLYGON.defaultName,
            new LayerVectorAttributeTypeData(LayerVectorAttributeType.MULTIPOLYGON,
                LayerVectorAttributeType.MULTIPOLYGON.defaultName), 0, null, true, false));
        break;
      case POINT:
        attributes.add(new AttributeData(LayerVectorAttributeType.POINT.defaultName,
            new LayerVectorAttributeTypeData(LayerVectorAttributeType.POINT,
                LayerVectorAttributeType.POINT.defaultName), 0, null, true, false));
        break;
      default:
        break;
    }

    return attributes;
  }

  @Override
  public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
    // Clicks from the attribute table open the action dialog: in create mode for every row, in
    // edit mode only for rows canBeEdited allows. Any other parent is the layer type dropdown.
    if (parent.getId() == R.id.layer_attribute_table) {
      if ((layerEditMode && mAttrListAdapter.canBeEdited(position)) || !layerEditMode) {
        showActionDialog(
            prepareActionItems(!mAttrListAdapter.isNewItem(position)
                && mAttrListAdapter.isStringAttribute(position)), position);
      }
    } else {
      // The dropdown always holds the three types in onCreate order, so the position picks the
      // matching entry.
      mSelectedLayerType = mLayerTypeAdapter.getLayerTypeData(position);
    }
  }

  /**
   * With true, returns a new array without the remove action; otherwise returns the shared array
   * unchanged.
   */
  private ActionItem[] prepareActionItems(boolean withoutRemoveOption) {
    ActionItem[] items;

    if (withoutRemoveOption) {
      ArrayList<ActionItem> filteredItems = new ArrayList<ActionItem>();
      for (ActionItem item : actionItemsAttribute) {
        if (item.titleResource != R.string.remove) {
          filteredItems.add(item);
        }
      }
      items = filteredItems.toArray(new ActionItem[filteredItems.size()]);
    } else {
      items = actionItemsAttribute;
    }

    return items;
  }

  /**
   * Checks every field before returning, so all errors show at once. Name and type must be
   * non-empty and the EPSG button text must start with "EPSG:", which onEPSGPicked guarantees
   * after any pick.
   */
  private boolean validateInputs() {
    boolean hasError = false;

    if (mLayerName.getText().toString().isEmpty()) {
      mLayerName.setError(getString(R.string.empty_value_error));
      hasError = true;
    } else {
      mLayerName.setError(null);
    }

    if (mLayerType.getText().toString().isEmpty()) {
      mLayerType.setError(getString(R.string.empty_value_error));
      hasError = true;
    } else {
      mLayerType.setError(null);
    }

    if (!mLayerEpsg.getText().toString().startsWith(EPSG_PREFIX)) {
      mLayerEpsg.setError("");
      hasError = true;
    }

    return !hasError;
  }

  /**
   * Loads the distinct group names of stored vector layers, skipping null and empty values and
   * sorting ascending. Each raw result row holds one column, so index 0 is the group name.
   * onPostExecute clears the adapter before adding, so a repeated call does not duplicate entries.
   */
  public void requestLayerGroups() {
    AsyncTask<Void, Void, List<String[]>> task = new AsyncTask<Void, Void, List<String[]>>() {

      @Override
      protected List<String[]> doInBackground(Void... params) {
        List<String[]> results = null;
        try {
          results = layerVectorDao.queryBuilder().selectColumns(LayerVector.MEASURE_GROUP)
              .orderBy(LayerVector.MEASURE_GROUP, true)
              .groupBy(LayerVector.MEASURE_GROUP).where()
              .isNotNull(LayerVector.MEASURE_GROUP).and()
              .ne(LayerVector.MEASURE_GROUP, "").queryRaw().getResults();
        } catch (SQLException e) {
          // The query error is rethrown on the background thread instead of returning null.
          throw new RuntimeException("Database query error", e);
        }
        return results;
      }

      @Override
      protected void onPostExecute(List<String[]> result) {
        mLayerGroupAdapter.clear();
        if (result != null) {
          for (int i = 0; i < result.size(); i++) {
            mLayerGroupAdapter.add(result.get(i)[0]);
          }
        }
      }
    };
    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
  }

  /**
   * The row position is captured when the dialog is built. Edit reopens the editor prefilled with
   * that row, in dictionary-only mode for string-like rows in layer edit mode; remove first asks
   * for confirmation and then calls deleteItem.
   */
  private void showActionDialog(final ActionItem[] actionItems, final int position) {
    AlertDialog.Builder dialog = new AlertDialog.Builder(this);
    ActionItemAdapter adapter = new ActionItemAdapter(this, Arrays.asList(actionItems),
        R.dimen.map_button_size_forced_small, null);
    dialog.setAdapter(adapter, new DialogInterface.OnClickListener() {

      @Override
      public void onClick(DialogInterface dialog, int item) {
        if (actionItems[item].titleResource == R.string.edit) {
          showAttributeEditor(mAttrListAdapter.getAttributeData(position), null, true,
              mAttrListAdapter.isStringAttribute(position) && layerEditMode);
        } else if (actionItems[item].titleResource == R.string.remove) {
          new AlertDialog.Builder(LayerEditorActivity.this).setIcon(R.drawable.ic_action_warning)
              .setTitle(R.string.common_warning).setMessage(R.string.layer_editor_attribute_remove_message)
              .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                  mAttrListAdapter.deleteItem(position);
                }
              }).setNegativeButton(R.string.no, null).show();
        }
      }
    });

    AlertDialog alert = dialog.create();
    alert.setCanceledOnTouchOutside(true);
    alert.requestWindowFeature(Window.FEATURE_NO_TITLE);
    alert.show();
  }

  /**
   * Holds the attribute rows and, in changedAttributes, the positions of rows added or modified in
   * this session. Those positions decide which rows AlterTableTask writes, which rows count as new
   * and which rows may be edited in layer edit mode, so every change to mAttributes must keep them
   * in step.
   */
  private class AttributeAdapter extends BaseAdapter {

    private List<AttributeData> mAttributes = new ArrayList<AttributeData>();

    private LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    /**
     * Indexes into mAttributes; the same position can appear more than once because modAttribute
     * appends on each accepted edit.
     */
    private ArrayList<Integer> changedAttributes = new ArrayList<Integer>();

    /**
     * Fixed at construction; controls both modAttribute's rules and the greyed-out rows in
     * getView.
     */
    private final boolean editMode;

    public AttributeAdapter(boolean editMode) {
      this.editMode = editMode;
    }

    public List<AttributeData> getAttributes() {
      return mAttributes;
    }

    /**
     * Returns the rows in the order their positions were recorded, repeats included; positions [2,
     * 2] list row 2 twice, so AlterTableTask processes it twice.
     */
    private List<AttributeData> getNewAttributes() {
      List<AttributeData> newAttributes = new ArrayList<AttributeData>();
      for (Integer i : changedAttributes) {
        newAttributes.add(mAttributes.get(i));
      }
      return newAttributes;
    }

    public ArrayList<Integer> getChangedIds() {
      return changedAttributes;
    }

    public void deleteItem(int position) {
      mAttributes.remove(position);
      // Every record of the deleted row goes, and the positions after it move up by one, as the
      // rows do.
      changedAttributes.removeAll(Collections.singleton(position));
      // Example: recorded [1, 3, 3, 5] and deleting row 3 leaves [1, 5] after removeAll, then [1,
      // 4] after the shift.
      for (int i = 0; i < changedAttributes.size(); i++) {
        if (changedAttributes.get(i) > position) {
          changedAttributes.set(i, changedAttributes.get(i) - 1);
        }
      }
      notifyDataSetChanged();
    }

    /**
     * Keeps the given list itself, not a copy, and leaves the recorded positions as they are.
     */
    public void setAttributes(List<AttributeData> attrs) {
      this.mAttributes = attrs;
      notifyDataSetChanged();
    }

    /**
     * Appends to the recorded positions rather than replacing them.
     */
    public void setChangedIds(List<Integer> ids) {
      changedAttributes.addAll(ids);
      notifyDataSetChanged();
    }

    /**
     * Rejects the row and returns false when its normalized name equals the normalized name of any
     * existing row. On success the stored name is replaced by its normalized form and the new last
     * index is recorded.
     */
    public boolean addAttribute(AttributeData attr) {
      String name = normalizeString(attr.name.toString());
      for (int i = 0; i < mAttributes.size(); i++) {
        if (normalizeString(mAttributes.get(i).name.toString()).equals(name)) {
          return false;
        }
      }
      attr.name = name;
      mAttributes.add(attr);
      changedAttributes.add(mAttributes.size() - 1);
      notifyDataSetChanged();
      return true;
    }

    /**
     * Looks up the row indexes of the old and new normalized names, the last match winning. In
     * edit mode a change is accepted only when the name stays the same and only the dictionary
     * changed. In create mode it is accepted when the name stays or moves to a name no row uses:
     * with rows [A, B], renaming A to C replaces row 0, while renaming A to B returns false. An
     * accepted change replaces the row in place and records its index.
     */
    public boolean modAttribute(AttributeData oldAttr, AttributeData newAttr, boolean justDictionary) {
      String oldName = normalizeString(oldAttr.name.toString());
      String newName = normalizeString(newAttr.name.toString());
      int oldIndex = -1;
      int newIndex = -1;
      for (int i = 0; i < mAttributes.size(); i++) {
        if (normalizeString(mAttributes.get(i).name.toString()).equals(oldName)) {
          oldIndex = i;
        }
        if (normalizeString(mAttributes.get(i).name.toString()).equals(newName)) {
          newIndex = i;
        }
      }
      if (editMode) {
        if (oldIndex == newIndex && justDictionary) {
          mAttributes.remove(oldIndex);
          mAttributes.add(oldIndex, newAttr);
          changedAttributes.add(oldIndex);
        } else {
          return false;
        }
      } else {
        if (oldIndex == newIndex || (oldIndex != -1 && newIndex == -1)) {
          mAttributes.remove(oldIndex);
          mAttributes.add(oldIndex, newAttr);
          changedAttributes.add(oldIndex);
        } else {
          return false;
        }
      }
      notifyDataSetChanged();
      return true;
    }

    @Override
    public int getCount() {
      return mAttributes.size();
    }

    public AttributeData getAttributeData(int position) {
      return (AttributeData) getItem(position);
    }

    @Override
    public Object getItem(int position) {
      return mAttributes.get(position);
    }

    /**
     * True when the position is among the recorded changes, meaning the row was added or modified
     * in this session.
     */
    public boolean isNewItem(int position) {
      for (Integer i : changedAttributes) {
        if (position == i) {
          return true;
        }
      }
      return false;
    }

    /**
     * In edit mode, rows added or modified here and all string-like rows may be edited.
     */
    public boolean canBeEdited(int position) {
      return changedAttributes.contains(position) || isStringAttribute(position);
    }

    /**
     * STRING, DICTIONARY and GRID_DICTIONARY count as string-like; they carry a user length and
     * dictionary values.
     */
    public boolean isStringAttribute(int position) {
      return LayerVectorAttributeType.STRING.equals(getAttributeData(position).type.layerVectorAttributeType)
          || LayerVectorAttributeType.DICTIONARY.equals(getAttributeData(position).type.layerVectorAttributeType)
          || LayerVectorAttributeType.GRID_DICTIONARY
          .equals(getAttributeData(position).type.layerVectorAttributeType);
    }

    @Override
    public long getItemId(int position) {
      return position;
    }

    /**
     * Reuses row views through the holder stored in the view's tag. Dictionary values are joined
     * with ", ", a length of 0 shows as blank, and in edit mode rows that cannot be edited are
     * drawn disabled.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      AttributeViewHolder holder;

      if (convertView == null) {
        holder = new AttributeViewHolder();

        convertView = mInflater.inflate(R.layout.activity_layer_editor_attributes_row, null);

        holder.name = (TextView) convertView.findViewById(R.id.layer_editor_attribute_name);
        holder.type = (TextView) convertView.findViewById(R.id.layer_editor_attribute_type);
        holder.length = (TextView) convertView.findViewById(R.id.layer_editor_attribute_length);
        holder.required = (TextView) convertView.findViewById(R.id.layer_editor_attribute_required);
        holder.repeatable = (TextView) convertView.findViewById(R.id.layer_editor_attribute_repeatable);
        holder.values = (MarqueeTextView) convertView.findViewById(R.id.layer_editor_attribute_values);

        convertView.setTag(holder);
      } else {
        holder = (AttributeViewHolder) convertView.getTag();
      }

      AttributeData item = getAttributeData(position);
      String values = "";
      if (item.values != null) {
        // Values ["a", "b", "c"] give "a, b, c"; the separator is skipped after the last entry.
        for (int i = 0, length = item.values.size(); i < length; i++) {
          values += item.values.get(i);

          if (i < length - 1) {
            values += ", ";
          }
        }
      }

      holder.name.setText(item.name);
      holder.type.setText(item.type.name);
      holder.length.setText(item.length == 0 ? null : String.valueOf(item.length));
      holder.required.setText(item.required ? getString(R.string.yes) : getString(R.string.no));
      holder.repeatable.setText(item.repeatable ? getString(R.string.yes) : getString(R.string.no));
      holder.values.setText(values);

      holder.name.setEnabled(!editMode || canBeEdited(position));
      holder.type.setEnabled(!editMode || canBeEdited(position));
      holder.length.setEnabled(!editMode || canBeEdited(position));
      holder.required.setEnabled(!editMode || canBeEdited(position));
      holder.repeatable.setEnabled(!editMode || canBeEdited(position));
      holder.values.setEnabled(!editMode || canBeEdited(position));

      return convertView;
    }

  }

  /**
   * Caches the row's text views so getView avoids repeated lookups.
   */
  private static class AttributeViewHolder {
    public TextView name;
    public TextView type;
    public TextView length;
    public TextView required;
    public TextView repeatable;
    public MarqueeTextView values;
  }

  /**
   * Supplies the layer type dropdown. It implements Filterable for the autocomplete view, but its
   * filter returns no results and only refreshes, so typed text does not narrow the list.
   */
  private class LayerTypeAdapter extends BaseAdapter implements Filterable {

    private List<LayerTypeData> mLayerTypes = null;

    private LayoutInflater mInflater = null;

    public LayerTypeAdapter() {
      mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void setLayerTypes(List<LayerTypeData> layerTypes) {
      this.mLayerTypes = layerTypes;
      notifyDataSetChanged();
    }

    @Override
    public int getCount() {
      // Returns 0 until setLayerTypes has been called.
      return mLayerTypes == null ? 0 : mLayerTypes.size();
    }

    public LayerTypeData getLayerTypeData(int position) {
      return mLayerTypes.get(position);
    }

    @Override
    public Object getItem(int position) {
      return mLayerTypes.get(position);
    }

    @Override
    public long getItemId(int position) {
      return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      LayerTypeViewHolder holder;

      if (convertView == null) {
        holder = new LayerTypeViewHolder();

        convertView = mInflater.inflate(R.layout.autocomplete_dropdown_item, null);
        // The inflated dropdown item layout is itself the TextView.
        holder.title = (TextView) convertView;

        convertView.setTag(holder);
      } else {
        holder = (LayerTypeViewHolder) convertView.getTag();
      }

      LayerTypeData item = getLayerTypeData(position);

      holder.title.setText(item.name);
      return convertView;
    }

    @Override
    public Filter getFilter() {
      return new Filter() {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
          return null;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
          notifyDataSetChanged();
        }
      };
    }
  }
  /**
   * Assigned in onCreate before anything reads it.
   */
  private LayerTypeAdapter mLayerTypeAdapter;

public static class LayerTypeViewHolder {
    public TextView title;
  }

  /**
   * Pairs a geometry type with its localized label; toString returns the label, which is the text
   * the autocomplete view inserts by default when an entry is picked.
   */
  public class LayerTypeData {
    public LayerVectorType type;
    public CharSequence name;

    public LayerTypeData(LayerVectorType type, CharSequence name) {
      this.type = type;
      this.name = name;
    }

    @Override
    public String toString() {
      return name.toString();
    }
  }

  /**
   * Shows the code with the "EPSG:" prefix, for example 1234 as "EPSG:1234"; validateInputs
   * depends on that prefix.
   */
  @Override
  public void onEPSGPicked(int epsg) {
    mLayerEpsg.setText(EPSG_PREFIX + String.valueOf(epsg));
    mSelectedEpsg = epsg;
  }

  @Override
  public void onAttributeChange(AttributeData newAttribute, AttributeData oldAttribute, boolean justDictionary) {

    // When the adapter rejects the result, the editor reopens prefilled with the rejected data;
    // for a modification the old row is passed too, so the retry still targets that row.
    if (attributeEditMode) {
      if (!mAttrListAdapter.modAttribute(oldAttribute, newAttribute, justDictionary)) {
        Toast.makeText(this, R.string.layer_editor_attribute_duplicate_message, Toast.LENGTH_LONG).show();
        showAttributeEditor(newAttribute, oldAttribute, attributeEditMode, false);
      }
    } else {
      if (!mAttrListAdapter.addAttribute(newAttribute)) {
        Toast.makeText(this, R.string.layer_editor_attribute_duplicate_message, Toast.LENGTH_LONG).show();
        showAttributeEditor(newAttribute, null, attributeEditMode, false);
      }
    }
  }

  /**
   * Shared by both tasks; each onPostExecute chooses between closing the screen, a toast or an
   * alert.
   */
  public enum CreateTableResult {
    SUCCESS,
    TABLE_ALREADY_EXISTS,
    FAILED,
    NO_CHANGES
  }

  /**
   * Carries everything CreateTableTask needs from the form as final fields.
   */
  public static class LayerDef {

    public final String layerName;

    public final String dataTableName;

    public final String groupName;

    public final Integer selectedEpsg;

    public final List<AttributeData> attributesData;

    public final LayerVectorType layerType;

    public LayerDef(String layerName, String dataTableName, String groupName, Integer selectedEpsg,
        List<AttributeData> attributes, LayerVectorType layerType) {
      this.layerName = layerName;
      this.dataTableName = dataTableName;
      this.groupName = groupName;
      this.selectedEpsg = selectedEpsg;
      attributesData = attributes;
      this.layerType = layerType;
    }

  }

  /**
   * Lets onCreate point a retained task at the new activity instance after a configuration change.
   */
  public static interface AsyncTaskConfigChange {
    public void setActivity(OrmLiteBaseActivity<MetaDatabaseHelper> activity);
  }

  /**
   * Creates a complete new layer off the main thread. onPreExecute shows a progress dialog,
   * doInBackground locks screen orientation, rejects an existing data table name and writes
   * everything inside one ORMLite batch, and onPostExecute removes the dialog, unlocks orientation
   * and reports the result.
   */
  public static class CreateTableTask extends AsyncTask<LayerDef, Void, CreateTableResult> implements
      AsyncTaskConfigChange {

    private OrmLiteBaseActivity<MetaDatabaseHelper> activity;

    public CreateTableTask(OrmLiteBaseActivity<MetaDatabaseHelper> activity) {
      this.activity = activity;
    }

    @Override
    public void setActivity(OrmLiteBaseActivity<MetaDatabaseHelper> activity) {
      this.activity = activity;
    }

    @Override
    protected CreateTableResult doInBackground(final LayerDef... layerDefs) {

      final LayerDef layerDef = layerDefs[0];

      ScreenOrientationHelper.lockScreenOrientation(activity);

      try {
        final Dao<LayerVector, Integer> layerVectorDao = activity.getHelper().getDaoFor(LayerVector.class);
        final Dao<LayerVectorAttribute, Integer> layerVectorAttrDao = activity.getHelper().getDaoFor(
            LayerVectorAttribute.class);
        final Dao<MapLayer, Integer> mapLayerDao = activity.getHelper().getDaoFor(MapLayer.class);

        // Duplicates are detected by data table name, so two group and name pairs that normalize
        // to the same text collide.
        LayerVector existingLayerVector = layerVectorDao.queryBuilder().where()
            .eq(LayerVector.DATA_TABLE_NAME, layerDef.dataTableName).queryForFirst();

        if (existingLayerVector != null) {
          return CreateTableResult.TABLE_ALREADY_EXISTS;
        }

        // All writes run inside callBatchTasks; any exception they throw reaches the outer catch
        // and yields FAILED.
        mapLayerDao.callBatchTasks(new Callable<Boolean>() {

          @Override
          public Boolean call() throws Exception {
            try {
              LayerVector layerVector = new LayerVector();
              layerVector.setDataTableName(layerDef.dataTableName);
              layerVector.setEditable(true);
              layerVector.setMeasureGroup(layerDef.groupName);
              layerVector.setCrs(layerDef.selectedEpsg);

              switch (layerDef.layerType) {
                case LINE:
                  layerVector.setType(LayerVectorType.LINE.toString());
                  break;
                case POLYGON:
                  layerVector.setType(LayerVectorType.POLYGON.toString());
                  break;
                case POINT:
                  layerVector.setType(LayerVectorType.POINT.toString());
                  break;
                default:
                  break;
              }

              layerVectorDao.create(layerVector);

              Layer layer = layerVector.createCorrespondingLayer(activity.getHelper(), layerDef.layerName);

              // An empty or null attribute list still creates the layer, style and map layer
              // without attribute records.
              if (layerDef.attributesData != null && layerDef.attributesData.size() > 0) {

                // Order keys start at 1 in list order, so user rows come before the general and
                // geometry rows appended by addGeneralAttributes.
                int orderKey = 1;

                for (AttributeData attributeData : layerDef.attributesData) {

                  String attrName = attributeData.name.toString();
                  String columnName;

                  // The geometry attribute keeps its name as the column name; every other column
                  // name is normalized.
                  if (attributeData.type.layerVectorAttributeType.defaultName.equals(LayerVectorAttribute.GEOMETRY_ATTRIBUTE)) {
                    columnName = attrName;
                  } else {
                    columnName = normalizeString(attrName);
                  }

                  LayerVectorAttribute attr = new LayerVectorAttribute();
                  attr.setLayerVector(layerVector);
                  attr.setName(attrName);

                  // Integer, double, date, time, caliper, survey id and multimedia types get their
                  // default length; any other type keeps the length entered by the user.
                  if (!attributeData.type.layerVectorAttributeType.equals(LayerVectorAttributeType.INTEGER)
                      && !attributeData.type.layerVectorAttributeType.equals(LayerVectorAttributeType.DOUBLE)
                      && !attributeData.type.layerVectorAttributeType.equals(LayerVectorAttributeType.DATE)
                      && !attributeData.type.layerVectorAttributeType.equals(LayerVectorAttributeType.TIME)
                      && !attributeData.type.layerVectorAttributeType.equals(LayerVectorAttributeType.CALIPER)
                      && !attributeData.type.layerVectorAttributeType.equals(LayerVectorAttributeType.SURVEY_ID)
                      && !attributeData.type.layerVectorAttributeType.isMultimedia) {
                    attr.setLength(attributeData.length);
                  } else {
                    attr.setLength(LayerVectorAttributeValue.getAttributeDefaultLength(attributeData.type.layerVectorAttributeType));
                  }

                  attr.setColumnName(columnName);
                  attr.setType(attributeData.type.layerVectorAttributeType.toString());
                  attr.setOrderKey(orderKey++);
                  attr.setRequired(attributeData.required);
                  attr.setRepeatable(attributeData.repeatable);
                  attr.setVisible(attributeData.type.layerVectorAttributeType.visible);

                  // Non-string types are stored as they are; string-like types use the user's
                  // length and may carry dictionary entries.
                  if (attributeData.type.layerVectorAttributeType != LayerVectorAttributeType.STRING
                      && attributeData.type.layerVectorAttributeType != LayerVectorAttributeType.DICTIONARY
                      && attributeData.type.layerVectorAttributeType != LayerVectorAttributeType.GRID_DICTIONARY) {

                    layerVectorAttrDao.create(attr);

                  } else { // String attribute

                    attr.setLength(attributeData.length);
                    layerVectorAttrDao.create(attr);

                    if (attributeData.values != null && attributeData.values.size() > 0) {

                      // Assigns an empty foreign collection to the freshly created record so
                      // entries added to it are inserted through the DAO, with order keys counting
                      // from 1.
                      layerVectorAttrDao.assignEmptyForeignCollection(attr, "dictionary");
                      ForeignCollection<LayerVectorAttributeDict> dict = attr.getDictionary();
                      int orderDictKey = 1;

                      for (String value : attributeData.values) {
                        LayerVectorAttributeDict entry = new LayerVectorAttributeDict();
                        entry.setLayerVectorAttribute(attr);
                        entry.setValue(value);
                        entry.setOrderKey(orderDictKey++);
                        dict.add(entry);
                      }
                    }
                  }
                }
              }

              // Adds a simple style for the geometry type and a visible, opaque map layer placed
              // at the next measurement order key.
              Style style = SldHelper.createSimpleStyleForLayer(layerDef.layerType, activity.getHelper());

              MapLayer mapLayer = new MapLayer();
              mapLayer.setLayer(layer);
              mapLayer.setName(layerDef.layerName);
              mapLayer.setStyle(style);
              mapLayer.setOpacity(MapLayer.OPACITY_OPAQUE);
              mapLayer.setVisible(true);
              mapLayer.setOrderKey(QueryHelper.getNextMeasurementOrderKey(activity.getHelper()));

              mapLayerDao.create(mapLayer);

              AMLDatabase dataDb = AMLDatabase.getInstance();
              // The geometry data table is created last, after all metadata rows; an error here
              // ends the batch like any other and yields FAILED.
              dataDb.createGeometryTable(layerDef.dataTableName, layerDef.selectedEpsg, layerDef.attributesData);
            } catch (SQLException e) {
              // Rethrown unchecked so the error leaves the batch callable and the outer catch
              // turns it into FAILED.
              throw new RuntimeException("Database query error", e);
            }

            return true;
          }

        });
      } catch (Exception e) {
        e.printStackTrace();
        return CreateTableResult.FAILED;
      }

      return CreateTableResult.SUCCESS;
    }

    @Override
    protected void onPostExecute(CreateTableResult result) {

      // Removes the progress dialog by tag with commitAllowingStateLoss, since the activity may
      // already have saved its state; orientation is unlocked on every result.
      FragmentManager fragmentManager = activity.getFragmentManager();
      FragmentTransaction transaction = fragmentManager.beginTransaction();
      DialogFragment currentDialog = (DialogFragment) fragmentManager
          .findFragmentByTag(ProgressInfoDialogFragment.TAG);

      if (currentDialog != null) {
        transaction.remove(currentDialog);
      }

      transaction.commitAllowingStateLoss();

      ScreenOrientationHelper.unlockScreenOrientation(activity);

      // Success returns RESULT_OK and closes the screen; a duplicate or failure only shows a toast
      // and keeps the form open for changes.
      if (CreateTableResult.SUCCESS.equals(result)) {
        activity.setResult(RESULT_OK);
        activity.finish();
      } else if (CreateTableResult.TABLE_ALREADY_EXISTS.equals(result)) {
        Toast.makeText(activity, R.string.layer_editor_create_layer_name_duplicate, Toast.LENGTH_LONG).show();
      } else if (CreateTableResult.FAILED.equals(result)) {
        Toast.makeText(activity, R.string.layer_editor_create_layer_failed, Toast.LENGTH_LONG).show();
      }

      super.onPostExecute(result);
    }

    @Override
    protected void onPreExecute() {
      // Any progress dialog still showing is replaced by this one, which cannot be cancelled by
      // the user.
      ProgressInfoDialogFragment progressDialog = new ProgressInfoDialogFragment();
      progressDialog.setCancelable(false);
      progressDialog.setProgressInfo(activity.getString(R.string.layer_editor_create_layer_in_progress));

      FragmentManager fragmentManager = activity.getFragmentManager();
      FragmentTransaction transaction = fragmentManager.beginTransaction();
      Fragment currentDialog = fragmentManager.findFragmentByTag(ProgressInfoDialogFragment.TAG);

      if (currentDialog != null) {
        transaction.remove(currentDialog);
      }

      transaction.add(progressDialog, ProgressInfoDialogFragment.TAG);
      transaction.commitAllowingStateLoss();
      super.onPreExecute();
    }
  }

  /**
   * Applies the changed attributes to each layer in turn. The first SQLException or
   * jsqlite.Exception stops the loop and yields FAILED; no batch wraps the loop, so layers already
   * processed keep their changes.
   */
  private static class AlterTableTask extends AsyncTask<AlterAttributes, Void, CreateTableResult> implements
      AsyncTaskConfigChange {

    private OrmLiteBaseActivity<MetaDatabaseHelper> activity;

    public AlterTableTask(OrmLiteBaseActivity<MetaDatabaseHelper> activity) {
      this.activity = activity;
    }

    @Override
    public void setActivity(OrmLiteBaseActivity<MetaDatabaseHelper> activity) {
      this.activity = activity;
    }

    @Override
    protected CreateTableResult doInBackground(AlterAttributes... params) {
      ScreenOrientationHelper.lockScreenOrientation(activity);

      try {
        for (AlterAttributes attributes : params) {
          alter(attributes);
        }
      } catch (SQLException e) {
        e.printStackTrace();
        return CreateTableResult.FAILED;
      } catch (jsqlite.Exception e) {
        e.printStackTrace();
        return CreateTableResult.FAILED;
      }

      return CreateTableResult.SUCCESS;
    }

    /**
     * Returns at once when there are no changed rows. Each changed row replaces any stored
     * attribute with the same normalized column name, keeping that attribute's order key and
     * deleting its dictionary entries first. New names take order keys after the highest stored
     * one: with a highest key of 7, two new rows get 8 and 9. A data column is added only when the
     * table lacks it.
     */
    private void alter(AlterAttributes alterValues) throws SQLException, jsqlite.Exception {
      if (alterValues.newAttributes == null || alterValues.newAttributes.size() == 0) {
        return;
      }
      Dao<LayerVectorAttribute, Integer> layerVectorAttrDao = activity.getHelper().getDaoFor(
          LayerVectorAttribute.class);
      Dao<MapLayer, Integer> mapLayerDao = activity.getHelper().getDaoFor(MapLayer.class);
      MapLayer mapLayer = mapLayerDao.queryForId(alterValues.layerId);
      Layer layer = mapLayer.getLayer();

      QueryHelper.getLayerData(activity.getHelper(), layer);

      LayerVector layerVector = (LayerVector) layer.getData();
      // Sorting by order key descending and taking the first row gives the highest key among this
      // layer's attributes.
      int lastId = layerVectorAttrDao.queryBuilder().orderBy(LayerVectorAttribute.ORDER_KEY, false).where()
          .eq(LayerVectorAttribute.LAYER_VECTOR_ID, layerVector.getId()).queryForFirst().getOrderKey();

      for (AttributeData attributeData : alterValues.newAttributes) {
        LayerVectorAttribute oldAttribute = null;
        int orderKey = -1;

        oldAttribute = layerVectorAttrDao.queryBuilder().where().eq(LayerVectorAttribute.LAYER_VECTOR_ID, layerVector).and()
            .eq(LayerVectorAttribute.COLUMN_NAME, normalizeString(attributeData.name.toString())).queryForFirst();
        if (oldAttribute != null) {
          orderKey = oldAttribute.getOrderKey();

          Dao<LayerVectorAttributeDict, Integer> layerVectorAttrDictDao = activity.getHelper().getDaoFor(
              LayerVectorAttributeDict.class);

          List<LayerVectorAttributeDict> dictItems = layerVectorAttrDictDao.queryBuilder().where()
              .eq(LayerVectorAttributeDict.LAYER_VECTOR_ATTRIBUTE_ID, oldAttribute.getId()).query();

          if (dictItems != null) {
            layerVectorAttrDictDao.delete(dictItems);
          }

          layerVectorAttrDao.delete(oldAttribute);
        }
        LayerVectorAttribute attr = new LayerVectorAttribute();
        attr.setLayerVector(layerVector);
        attr.setName(attributeData.name.toString());
        attr.setColumnName(normalizeString(attributeData.name.toString()));
        attr.setType(attributeData.type.layerVectorAttributeType.toString());
        attr.setRequired(attributeData.required);
        attr.setRepeatable(attributeData.repeatable);
        if (orderKey == -1) {
          orderKey = ++lastId;
        }
        attr.setOrderKey(orderKey);
        // Every rewritten attribute is stored as visible.
        attr.setVisible(true);

        // An existing column is left as it is, so changing the type of a stored attribute does not
        // change its database column type.
        if (!AMLDatabase.getInstance().column_exists_in_table(layerVector.getDataTableName(), attr.getColumnName())) {
          AMLDatabase.getInstance().add_column_to_table(layerVector.getDataTableName(), attr.getColumnName(),
              LayerVectorAttributeValue.getAttributeDbType(attributeData.type.layerVectorAttributeType));
        }

        // Same length rule as in CreateTableTask: the listed types take their default length, all
        // others keep the user's.
        if (!attributeData.type.layerVectorAttributeType.equals(LayerVectorAttributeType.INTEGER)
            && !attributeData.type.layerVectorAttributeType.equals(LayerVectorAttributeType.DOUBLE)
            && !attributeData.type.layerVectorAttributeType.equals(LayerVectorAttributeType.DATE)
            && !attributeData.type.layerVectorAttributeType.equals(LayerVectorAttributeType.TIME)
            && !attributeData.type.layerVectorAttributeType.equals(LayerVectorAttributeType.CALIPER)
            && !attributeData.type.layerVectorAttributeType.equals(LayerVectorAttributeType.SURVEY_ID)
            && !attributeData.type.layerVectorAttributeType.isMultimedia) {
          attr.setLength(attributeData.length);
        } else {
          attr.setLength(LayerVectorAttributeValue.getAttributeDefaultLength(attributeData.type.layerVectorAttributeType));
        }

        if (attributeData.type.layerVectorAttributeType != LayerVectorAttributeType.STRING
            && attributeData.type.layerVectorAttributeType != LayerVectorAttributeType.DICTIONARY
            && attributeData.type.layerVectorAttributeType != LayerVectorAttributeType.GRID_DICTIONARY) {
          layerVectorAttrDao.create(attr);
        } else { // String attribute
          layerVectorAttrDao.create(attr);
          if (attributeData.values != null && attributeData.values.size() > 0) {
            // As in CreateTableTask, an empty foreign collection is assigned to the new record so
            // each added entry is inserted with order keys from 1.
            layerVectorAttrDao.assignEmptyForeignCollection(attr, "dictionary");
            ForeignCollection<LayerVectorAttributeDict> dict = attr.getDictionary();
            int orderDictKey = 1;

            for (String value : attributeData.values) {
              LayerVectorAttributeDict entry = new LayerVectorAttributeDict();
              entry.setLayerVectorAttribute(attr);
              entry.setValue(value);
              entry.setOrderKey(orderDictKey++);
              dict.add(entry);
            }
          }
        }
      }
    }

    @Override
    protected void onPostExecute(CreateTableResult result) {
      // Always removes the progress dialog and unlocks orientation, then closes with RESULT_OK on
      // success or NO_CHANGES, or shows an alert on failure and keeps the screen open.
      FragmentManager fragmentManager = activity.getFragmentManager();
      FragmentTransaction transaction = fragmentManager.beginTransaction();
      Fragment currentDialog = fragmentManager.findFragmentByTag(ProgressInfoDialogFragment.TAG);

      if (currentDialog != null) {
        transaction.remove(currentDialog);
      }

      transaction.commitAllowingStateLoss();

      ScreenOrientationHelper.unlockScreenOrientation(activity);

      if (CreateTableResult.SUCCESS.equals(result)) {
        activity.setResult(RESULT_OK);
        activity.finish();
      } else if (CreateTableResult.FAILED.equals(result)) {
        new AlertDialog.Builder(activity).setTitle(R.string.common_warning).setIcon(R.drawable.ic_action_warning)
            .setMessage(activity.getString(R.string.layer_editor_create_layer_failed)).setNeutralButton(android.R.string.ok, null)
            .show();
      } else if (CreateTableResult.NO_CHANGES.equals(result)) {
        Toast.makeText(activity, R.string.layer_editor_alter_layer_no_changes, Toast.LENGTH_SHORT)
            .show();
        activity.setResult(RESULT_OK);
        activity.finish();
      }

      super.onPostExecute(result);
    }

    @Override
    protected void onPreExecute() {
      // Replaces any progress dialog still showing with a non-cancellable one carrying the update
      // message.
      ProgressInfoDialogFragment progressDialog = new ProgressInfoDialogFragment();
      progressDialog.setCancelable(false);
      progressDialog.setProgressInfo(activity.getString(R.string.layer_editor_update_layer_in_progress));

      FragmentManager fragmentManager = activity.getFragmentManager();
      FragmentTransaction transaction = fragmentManager.beginTransaction();
      Fragment currentDialog = fragmentManager.findFragmentByTag(ProgressInfoDialogFragment.TAG);

      if (currentDialog != null) {
        transaction.remove(currentDialog);
      }

      transaction.add(progressDialog, ProgressInfoDialogFragment.TAG);
      transaction.commitAllowingStateLoss();
      super.onPreExecute();
    }
  }

  /**
   * Pairs one layer id with the rows to write into that layer.
   */
  private class AlterAttributes {
    public final int layerId;
    public final List<AttributeData> newAttributes;

    public AlterAttributes(int layerId, List<AttributeData> newAttributes) {
      this.layerId = layerId;
      this.newAttributes = newAttributes;
    }
  }
}
