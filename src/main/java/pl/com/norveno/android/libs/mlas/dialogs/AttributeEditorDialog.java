/*
 * A dialog fragment that collects an attribute's name, type, length, dictionary values and
 * required/repeatable flags, checks them, and hands the result to the hosting activity.
 * onCreateDialog builds the view and loads values from the arguments and then from saved state.
 * onShow, which runs once the AlertDialog buttons exist, wires the save button and the text
 * watchers. The chosen type decides which fields are enabled and checked, and the length must stay
 * between the longest dictionary value (minAttributeLength) and a resource maximum. The activity
 * must implement OnAttributeChangeListener, which onAttach enforces, and it receives the new and
 * the old attribute on save.
 */
package pl.com.norveno.android.libs.mlas.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.commons.views.InstantAutoComplete;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeType;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.activities.utils.SpecialCharactersInputFilter;

/**
 * Dialog fragment used to enter layer attribute data (name, type, length, dictionary values and flags).
 */
public class AttributeEditorDialog extends DialogFragment implements DialogInterface.OnClickListener,
        AdapterView.OnItemClickListener,
        AttributeDictionaryDialog.OnAttributeValuesChangeListener,
        DialogInterface.OnShowListener,
        View.OnFocusChangeListener{


    /**
     * Length of the longest dictionary value. It is the lower bound for the length field, and 0
     * (no dictionary values) lets an empty length pass checkAttributeLength.
     */
    private int minAttributeLength=0;
    /**
     * When true, refreshEditState disables the name, type, length and required fields. The flag is
     * read from the arguments and saved state and is passed back to the listener on save.
     */
    private boolean dictOnlyEdit = false;
    /**
     * Bundle keys. ATTRIBUTE_VALUES_KEY, OLD_ATTRIBUTE_VALUES_KEY and DICT_ONLY_MODE_KEY are read
     * from the fragment arguments; onSaveInstanceState writes the type, dictionary, old attribute,
     * flag and mode keys.
     */
    public static final String ATTRIBUTE_TYPE_NAME = "attributeTypeName";
    public static final String ATTRIBUTE_TYPE_ENUM = "attributeTypeEnum";
    public static final String ATTRIBUTE_VALUES_KEY = "attributeValuesKey";
    public static final String OLD_ATTRIBUTE_VALUES_KEY = "oldAttributeValuesKey";
    public static final String DICT_ONLY_MODE_KEY = "dictOnlyModeKey";
    public static final String ATTRIBUTE_REQUIRED="attributeRequired";
    public static final String ATTRIBUTE_REPEATABLE="attributeRepeatable";
    public static final String ATTRIBUTE_DICTIONARY="attributeDictionary";



    /**
     * Parcelable attribute description passed to the dialog and returned to its listener.
     *
     */
    public static class AttributeData implements Parcelable {

        /**
         * Written to the parcel as a String, so after a round trip it holds a plain String; it
         * must not be null when parcelled.
         */
        public CharSequence name;
        public LayerVectorAttributeTypeData type;
        /**
         * For non-text types the save handler passes 0 here.
         */
        public int length;
        public List<String> values;
        public boolean required;
        public boolean repeatable;

        /**
         * Stores the given list reference itself rather than a copy.
         */
        public AttributeData(CharSequence name, LayerVectorAttributeTypeData type, int length, List<String> values, boolean required, boolean repeatable) {
            this.name = name;
            this.type = type;
            this.length = length;
            this.values = values;
            this.required=required;
            this.repeatable=repeatable;
        }

        /**
         * Used by CREATOR; all fields are filled by readFromParcel.
         */
        public AttributeData(Parcel in){
            readFromParcel(in);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(name.toString());
            dest.writeString(type.name.toString());
            // The type is written as its index and read back with getAttributeType.
            dest.writeInt(type.layerVectorAttributeType.index);
            dest.writeInt(length);
            dest.writeList(values);
            dest.writeInt(required ? 1 : 0);
            dest.writeInt(repeatable ? 1 : 0);
        }

        /**
         * Reads the fields in the same order writeToParcel wrote them, rebuilding the type from
         * its index and its stored display name.
         */
        public void readFromParcel(Parcel in) {
            this.name = in.readString();
            String typeName = in.readString();
            int vectorAttributeType = in.readInt();
            this.type = new LayerVectorAttributeTypeData(LayerVectorAttributeType.getAttributeType(vectorAttributeType), typeName);
            this.length = in.readInt();
            List<String> stringList = new ArrayList<String>();
            // Elements are read with the String class loader into a fresh list, so values is never
            // the list that was written.
            in.readList(stringList, String.class.getClassLoader());
            this.values = stringList;
            // Booleans travel as ints, and only 1 reads back as true.
            this.required=in.readInt()==1;
            this.repeatable=in.readInt()==1;
        }

        /**
         * Required by Parcelable; Bundle.getParcelable uses it when the arguments or saved state
         * are unpacked.
         */
        public static final Parcelable.Creator<AttributeData> CREATOR
                = new Parcelable.Creator<AttributeData>() {
            public AttributeData createFromParcel(Parcel in) {
                return new AttributeData(in);
            }

            public AttributeData[] newArray(int size) {
                return new AttributeData[size];
            }
        };

    }

    /**
     * AdapterView.OnItemClickListener method.
     *
     * @param parent adaper view
     * @param view view
     * @param position position in adapter
     * @param id adapter id
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The adapter's filter never changes its list, so the clicked position indexes the
        // attrTypes list built in onCreateDialog directly.
        mSelectedLayerVectorAttributeType = mLayerVectorAttributeTypeAdapter.getLayerVectorAttributeTypeData(position);
        // Runs before the branch below so the length field is already enabled for text types when
        // focus is requested.
        refreshEditState();
        // Clears the "empty" error that validateInputs may have put on the type field.
        mLayerVectorAttributeType.setError(null);
        // only text and dictionary types have a length; other types clear length and dictionary
        if (mSelectedLayerVectorAttributeType.layerVectorAttributeType.equals(LayerVectorAttributeType.STRING) ||
                mSelectedLayerVectorAttributeType.layerVectorAttributeType.equals(LayerVectorAttributeType.DICTIONARY) ||
                mSelectedLayerVectorAttributeType.layerVectorAttributeType.equals(LayerVectorAttributeType.GRID_DICTIONARY)) {
            mAttributeLength.requestFocus();
        } else {
            // Clearing the text fires attributeLengthWatcher while minAttributeLength still holds
            // the old value. With dictionary items, for example a longest value of 5, the empty
            // text is read as 0 and marked too short, so the next two lines re-enable save and
            // clear that error.
            mAttributeLength.setText("");
            saveButton.setEnabled(true);
            mAttributeLength.setError(null);
            if (mAttributeValuesList != null) mAttributeValuesList.clear();
            // Reset last, after the watcher has run; later length checks then treat an empty field
            // as valid.
            minAttributeLength = 0;
        }
    }

    /**
     * Callback (<code>AttributeDictionaryDialog.OnAttributeValuesChangeListener</code>) method executed on attribute values list
     * creation/update in <code>AttributeDictionaryDialog</code>.
     *
     * @param values list of String dictionary values
     */
    @Override
    public void onAttributeValuesChange(ArrayList<String> values) {
        // Keeps the returned list, recomputes the minimum length from it and re-runs full
        // validation so the field errors reflect the new dictionary.
        mAttributeValuesList = values;
        updateDictLength(values);
        validateInputs();
    }

    /**
     * Callback from dialog buttons (OK/CANCEL) clicked.
     *
     * @param dialog dialog
     * @param which buttonId
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Only cancel is handled here; the positive button's listener is replaced in onShow.
        switch (which) {
            //On CANCEL button clicked
            case Dialog.BUTTON_NEGATIVE:
                dismiss();
                break;
        }
    }

    /**
     * Called when the length or type field gains or loses focus.
     *
     * @param v view, which gained/lost focus
     * @param hasFocus if view has gained focus
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Focus gained on the length field forces the keyboard open. Any focus change on the type field,
        // gained or lost, hides it.
        if (v.getId()==R.id.layer_editor_attribute_length && hasFocus){
            showKeyboard();
        } else if (v.getId()==R.id.layer_editor_attribute_type){
            hideKeyboard(v);
        }
    }

    /**
     * Toggles the soft keyboard with SHOW_FORCED so it opens even without an explicit user
     * request.
     */
    private void showKeyboard(){
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,0);
    }

    /**
     * Hiding needs the window token of the given view, so the view must be attached.
     */
    private void hideKeyboard(View view){
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Called when the dialog is shown. Sets up the save button and the input listeners.
     *
     * @param dialog dialog
     */
    @Override
    public void onShow(DialogInterface dialog) {
        // Buttons exist only after the dialog is shown. Setting the button's own click listener
        // replaces AlertDialog's auto-dismiss, so a failed validateInputs keeps the dialog open.
        saveButton = thisDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (validateInputs()) {
                    Activity thisActivity = getActivity();
                    // The activity window's soft input is set to hidden before dismissing so the
                    // keyboard does not stay open over the activity.
                    thisActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                    dismiss();
                    if (mOnAttributeChangeListener != null) {
                        // Non-text types report length 0. For text and dictionary types
                        // validateInputs has already ensured the field is non-empty, so the parse
                        // has text to read.
                        int length = 0;
                        if (mSelectedLayerVectorAttributeType.layerVectorAttributeType == LayerVectorAttributeType.STRING ||
                                mSelectedLayerVectorAttributeType.layerVectorAttributeType == LayerVectorAttributeType.DICTIONARY ||
                                mSelectedLayerVectorAttributeType.layerVectorAttributeType == LayerVectorAttributeType.GRID_DICTIONARY)
                            length = Integer.valueOf(mAttributeLength.getText().toString());

                        AttributeData attrData = new AttributeData(mAttributeName.getText(), mSelectedLayerVectorAttributeType, length, mAttributeValuesList, mAttributeRequired.isChecked(), mAttributeRepeatable.isChecked());
                        // oldAttribute is null when no attribute was loaded or passed, which lets
                        // the listener tell a new attribute from an edited one.
                        mOnAttributeChangeListener.onAttributeChange(attrData, oldAttribute,dictOnlyEdit);
                    }
                }
            }
        });
        cancelButton = thisDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        // Watchers are attached only here because their checks use saveButton, which is null until
        // onShow. The setText calls in onCreateDialog therefore trigger no checks.
        mAttributeName.addTextChangedListener(attributeNameLengthWatcher);
        // The filter is applied to input typed from now on; text loaded earlier was set before it
        // existed.
        mAttributeName.setFilters(new InputFilter[]{new SpecialCharactersInputFilter()});
        mAttributeLength.addTextChangedListener(attributeLengthWatcher);
        // Both checks run once so loaded values show errors and button state at once. Both change
        // saveButton, so the length check, run last, decides its initial state.
        checkAttributeNameLength(mAttributeName.getText());
        checkAttributeLength(mAttributeLength.getText());
    }

    /**
     * Validate fields depending on their type.
     * Manually put errors into TextViews. Returns if dialog values pass all checking.
     *
     * @return if attribute data is valid
     */
    private boolean validateInputs(){
        // Checks every field before returning instead of stopping at the first error, so all
        // invalid fields show their messages together.
        boolean hasErrors=false;
        String errorNullOrEmpty=getString(R.string.empty_value_error);
        // The name limit is stored as a string resource and parsed to int here.
        int maxNameLength = Integer.valueOf(getString(R.string.attribute_name_max_length));
        if (mAttributeName.getText().toString().isEmpty()){
            mAttributeName.setError(errorNullOrEmpty);
            hasErrors=true;
        } else if (normalizeString(mAttributeName.getText().toString()).length() > maxNameLength) {
            mAttributeName.setError(String.format(Locale.ENGLISH, getString(R.string.layer_editor_attribute_name_length_too_long), maxNameLength));
            hasErrors=true;
        } else mAttributeName.setError(null);

        if (mLayerVectorAttributeType.getText().toString().isEmpty()){
            mLayerVectorAttributeType.setError(errorNullOrEmpty);
            hasErrors=true;
        } else mLayerVectorAttributeType.setError(null);

        // For STRING only emptiness and zero are rejected here; the resource maximum and the
        // dictionary minimum are enforced by checkAttributeLength through the save button. For any
        // other type the else clears the length error, and the dictionary block below may set it
        // again.
        if (mSelectedLayerVectorAttributeType != null &&
                mSelectedLayerVectorAttributeType.layerVectorAttributeType == LayerVectorAttributeType.STRING) {
            if (mAttributeLength.getText().toString().isEmpty()) {
                mAttributeLength.setError(errorNullOrEmpty);
                hasErrors=true;
            }
            else if (Integer.valueOf(mAttributeLength.getText().toString())==0) {
                mAttributeLength.setError(getString(R.string.layer_editor_attribute_length_error_zero));
                hasErrors=true;
            }
        } else mAttributeLength.setError(null);


        // Dictionary types need a non-zero length and at least one value. The value check is
        // reached only when the length passes.
        if (mSelectedLayerVectorAttributeType != null
        && ( LayerVectorAttributeType.DICTIONARY.equals(mSelectedLayerVectorAttributeType.layerVectorAttributeType)
             || LayerVectorAttributeType.GRID_DICTIONARY.equals(mSelectedLayerVectorAttributeType.layerVectorAttributeType))) {

            if (mAttributeLength.getText().toString().isEmpty()) {
                mAttributeLength.setError(errorNullOrEmpty);
                hasErrors=true;
            }
            else if (Integer.valueOf(mAttributeLength.getText().toString())==0) {
                mAttributeLength.setError(getString(R.string.layer_editor_attribute_length_error_zero));
                hasErrors=true;
            }
            else if (mAttributeValuesList == null || mAttributeValuesList.size() < 1) {
                mAttributeValues.setError(getString(R.string.layer_editor_attribute_dictionary_zero_items_error));
                // The toast is placed at the values button's on-screen y coordinate (location[1])
                // so it appears level with that button.
                int[] location = new int[2];
                mAttributeValues.getLocationOnScreen(location);
                Toast t = Toast.makeText(getActivity(), R.string.layer_editor_attribute_dictionary_zero_items_error, Toast.LENGTH_LONG);
                t.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, location[1]);
                t.show();
                hasErrors=true;
            }
            else mAttributeValues.setError(null);

        }
        if (hasErrors) return false;
        else return true;
    }


    /**
     * Calculate the length of the longest attribute dictionary item value and store it into minAttributeLength variable.
     * Used to validate if attribute can be put into dictionary (if contains all dictionary entries that you'd put into).
     *
     * @param values list of all dictionary values
     */
    private void updateDictLength(List<String> values){
        // Resets to 0 first, so an empty list yields 0. Example: ["ab", "abcde"] gives 5.
        minAttributeLength=0;
        for (String s:values){
            if (minAttributeLength<s.length()) minAttributeLength=s.length(); // get length of longest dictionary item
        }
    }

    /**
     * Normalize an attribute name (no diacritics, normalized whitespace and case, "v" prefix before a leading digit).
     *
     * @param value input value
     * @return normalized attribute name
     */
    private static String normalizeString(final String value) {
        // Diacritics are removed first, then whitespace and capitalization are normalized by
        // StringUtils.
        String normalizedValue = StringUtils.removeDiacriticalMarks(value);
        normalizedValue = StringUtils.normalizeWhitespaceAndCapitalization(normalizedValue);
        // The test uses the original value, and matches() needs the whole string to fit, so the
        // pattern means "starts with one or more digits". Such a name gets "v" prepended.
        if (value.matches("\\d+.*")) normalizedValue = "v" + normalizedValue;
        return normalizedValue;
    }

    /**
     * Validate attribute name length before saving.
     *
     * @param s attribute name string
     */
    private void checkAttributeNameLength(Editable s){
        // Checks only the upper bound on the normalized name and ignores emptiness, which
        // validateInputs handles at save. It shares saveButton with checkAttributeLength, so
        // whichever ran last sets its enabled state.
        int maxAttributeLength = Integer.valueOf(getString(R.string.attribute_name_max_length));
        int currentLength = normalizeString(s.toString()).length();
        if (currentLength > maxAttributeLength) {
            saveButton.setEnabled(false);
            mAttributeName.setError(String.format(Locale.ENGLISH, getString(R.string.layer_editor_attribute_name_length_too_long), maxAttributeLength));
        } else {
            saveButton.setEnabled(true);
            mAttributeName.setError(null);
        }
    }


    /**
     * Enables the dictionary button only when a length has been entered.
     */
    private void refreshEditDictButtonState(){
        // The values button needs a length because onBtnClickListener parses the length field into
        // the dictionary dialog's arguments.
        if (StringUtils.isNullOrEmpty(mAttributeLength.getText().toString())){
            mAttributeValues.setEnabled(false);
        } else mAttributeValues.setEnabled(true);
    }


    /**
     * Validate attribute length before saving.
     *
     * @param s attribute length string
     */
    private void checkAttributeLength(Editable s){
        // Runs on every length edit, so the values button follows whether a length is present.
        refreshEditDictButtonState();
        String stringValue = s.toString();
        // an empty length is accepted only when there are no dictionary items
        if (StringUtils.isNullOrEmpty(stringValue)){
            // With no dictionary values an empty length is valid. With values, empty is read as
            // "0" and so fails the minimum below.
            if (minAttributeLength==0){
                mAttributeLength.setError(null);
                saveButton.setEnabled(true);
                return;
            } else stringValue="0";
        }
        // Accepted range is minAttributeLength to the resource maximum, inclusive. Example: with a
        // longest value of 5, "4" is too short, "5" passes, and anything above the maximum is too
        // long.
        int maxAttributeLength = Integer.valueOf(getString(R.string.attribute_max_length));
        int currentLength = Integer.valueOf(stringValue);
        if (currentLength > maxAttributeLength) {
            saveButton.setEnabled(false);
            mAttributeLength.setError(String.format(Locale.ENGLISH, getString(R.string.layer_editor_attribute_length_too_long), maxAttributeLength));
        } else if (currentLength < minAttributeLength){
            saveButton.setEnabled(false);
            mAttributeLength.setError(String.format(Locale.ENGLISH, getString(R.string.layer_editor_attribute_length_too_short), minAttributeLength));
        } else {
            mAttributeLength.setError(null);
            saveButton.setEnabled(true);
        }
    }

    /**
     * Enable or disable the input fields depending on the selected type and on the dictionary-only edit mode.
     *
     */
    private void refreshEditState(){
        // Text and dictionary types keep the length field editable unless in dictionary-only mode.
        // The values button follows refreshEditDictButtonState, so it stays usable in
        // dictionary-only mode whenever a length is present.
        if (mSelectedLayerVectorAttributeType != null &&
                (LayerVectorAttributeType.STRING == mSelectedLayerVectorAttributeType.layerVectorAttributeType ||
                        LayerVectorAttributeType.DICTIONARY == mSelectedLayerVectorAttributeType.layerVectorAttributeType ||
                        LayerVectorAttributeType.GRID_DICTIONARY == mSelectedLayerVectorAttributeType.layerVectorAttributeType)) {
            mAttributeLength.setEnabled(!dictOnlyEdit);
            refreshEditDictButtonState();
        } else {
            mAttributeLength.setEnabled(false);
            mAttributeValues.setEnabled(false);
        }

        // The repeatable checkbox is not touched here.
        mAttributeName.setEnabled(!dictOnlyEdit);
        mLayerVectorAttributeType.setEnabled(!dictOnlyEdit);
        mAttributeRequired.setEnabled(!dictOnlyEdit);
    }

    /**
     * Save attribute values before EditorDialog is stopped.
     *
     * @param savedInstanceState bundle
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // The type is saved as both its display name and its enum so onCreateDialog can rebuild
        // LayerVectorAttributeTypeData.
        if (mSelectedLayerVectorAttributeType != null) {
            savedInstanceState.putString(ATTRIBUTE_TYPE_NAME, mSelectedLayerVectorAttributeType.name.toString());
            savedInstanceState.putSerializable(ATTRIBUTE_TYPE_ENUM, mSelectedLayerVectorAttributeType.layerVectorAttributeType);
        }
        // An empty or null dictionary is not saved, so on restore mAttributeValuesList keeps
        // whatever the arguments loaded.
        if (mAttributeValuesList != null && mAttributeValuesList.size() > 0)
            savedInstanceState.putStringArrayList(ATTRIBUTE_DICTIONARY, mAttributeValuesList);
        savedInstanceState.putParcelable(OLD_ATTRIBUTE_VALUES_KEY, oldAttribute);
        savedInstanceState.putBoolean(ATTRIBUTE_REQUIRED,mAttributeRequired.isChecked());
        savedInstanceState.putBoolean(ATTRIBUTE_REPEATABLE,mAttributeRepeatable.isChecked());
        savedInstanceState.putBoolean(DICT_ONLY_MODE_KEY,dictOnlyEdit);
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Load attribute saved in AttributeData object and store it in the EditorDialog's data.
     *
     * @param attributeData attribute data object
     */
    private void loadAttributeValues(AttributeData attributeData) {
        // onCreateDialog may later replace this with the OLD_ATTRIBUTE_VALUES_KEY argument.
        oldAttribute=attributeData;
        mAttributeName.setText(attributeData.name);
        mLayerVectorAttributeType.setText(attributeData.type.name);
        mSelectedLayerVectorAttributeType = attributeData.type;
        // A length of 0 shows as "0". For non-text types refreshEditState disables the field.
        mAttributeLength.setText(String.valueOf(attributeData.length));
        mAttributeRequired.setChecked(attributeData.required);
        mAttributeRepeatable.setChecked(attributeData.repeatable);
        if (attributeData.values != null) {
            // A copy, so dictionary edits do not change the list inside the passed AttributeData.
            mAttributeValuesList = new ArrayList<String>(attributeData.values);
            updateDictLength(mAttributeValuesList);
        }
        // dictOnlyEdit is read from the arguments only after this call in onCreateDialog, so
        // onCreateDialog calls refreshEditState again once the mode is known.
        refreshEditState();
    }

    private EditText mAttributeName;
    private InstantAutoComplete mLayerVectorAttributeType;
    private EditText mAttributeLength;
    private Button mAttributeValues;
    private LayerVectorAttributeTypeAdapter mLayerVectorAttributeTypeAdapter;
    /**
     * Current dictionary values. It stays null until loaded, restored or returned by the
     * dictionary dialog, and it is passed to the listener as is.
     */
    private ArrayList<String> mAttributeValuesList;
    /**
     * Null until a type is picked, loaded or restored. Validation and the enabled states depend on
     * it.
     */
    private LayerVectorAttributeTypeData mSelectedLayerVectorAttributeType;
    /**
     * Kept so onShow can fetch the dialog buttons.
     */
    private AlertDialog thisDialog;
    /**
     * Null until onShow; any check that uses it must run after the dialog is shown.
     */
    private Button saveButton;
    private Button cancelButton;
    private CheckBox mAttributeRequired;
    private CheckBox mAttributeRepeatable;
    /**
     * The attribute as it was before editing; it is returned to the listener next to the new data.
     */
    private AttributeData oldAttribute;

    /**
     * Validate attribute name length
     */
    private TextWatcher attributeNameLengthWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Re-checks the name length after each edit, toggling save and the error message.
            checkAttributeNameLength(s);
        }
    };

    /**
     * Validate attribute length - between the longest dictionary item and the maximum length
     */
    private TextWatcher attributeLengthWatcher = new TextWatcher(){

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Re-checks the length range after each edit, including edits caused by setText.
            checkAttributeLength(s);
        }
    };




    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Inflated without a parent because AlertDialog hosts the view through setView.
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View v = inflater.inflate(R.layout.dialog_attribute_editor, null);

        mAttributeName = (EditText) v.findViewById(R.id.layer_editor_attribute_name);
        mAttributeRequired = (CheckBox) v.findViewById(R.id.required);
        mAttributeRepeatable = (CheckBox) v.findViewById(R.id.repeatable);

        // This order sets the dropdown order and the positions onItemClick reads.
        List<LayerVectorAttributeTypeData> attrTypes = new ArrayList<LayerVectorAttributeTypeData>();
        attrTypes.add(new LayerVectorAttributeTypeData(LayerVectorAttributeType.STRING, getText(R.string.layer_editor_attribute_type_string)));
        attrTypes.add(new LayerVectorAttributeTypeData(LayerVectorAttributeType.DICTIONARY, getText(R.string.layer_editor_attribute_type_dictionary)));
        attrTypes.add(new LayerVectorAttributeTypeData(LayerVectorAttributeType.GRID_DICTIONARY, getText(R.string.layer_editor_attribute_type_grid_dictionary)));
        attrTypes.add(new LayerVectorAttributeTypeData(LayerVectorAttributeType.INTEGER, getText(R.string.layer_editor_attribute_type_integer)));
        attrTypes.add(new LayerVectorAttributeTypeData(LayerVectorAttributeType.DOUBLE, getText(R.string.layer_editor_attribute_type_double)));
        attrTypes.add(new LayerVectorAttributeTypeData(LayerVectorAttributeType.DATE, getText(R.string.layer_editor_attribute_type_date)));
        attrTypes.add(new LayerVectorAttributeTypeData(LayerVectorAttributeType.TIME, getText(R.string.layer_editor_attribute_type_time)));
        attrTypes.add(new LayerVectorAttributeTypeData(LayerVectorAttributeType.CALIPER, getText(R.string.layer_editor_attribute_type_caliper)));
        mLayerVectorAttributeTypeAdapter = new LayerVectorAttributeTypeAdapter(getActivity().getLayoutInflater());
        mLayerVectorAttributeTypeAdapter.setAttrTypes(attrTypes);
        mLayerVectorAttributeType = (InstantAutoComplete) v.findViewById(R.id.layer_editor_attribute_type);
        mLayerVectorAttributeType.setAdapter(mLayerVectorAttributeTypeAdapter);
        // The fragment handles focus for both the type and length fields; onFocusChange tells them
        // apart by view id.
        mLayerVectorAttributeType.setOnFocusChangeListener(this);
        mLayerVectorAttributeType.setOnItemClickListener(this);
        mAttributeLength = (EditText) v.findViewById(R.id.layer_editor_attribute_length);
        mAttributeLength.setOnFocusChangeListener(this);

        mAttributeValues = (Button) v.findViewById(R.id.layer_editor_attribute_values);
        mAttributeValues.setOnClickListener(onBtnClickListener);

        // Arguments are applied in order: the attribute values, then an explicit old attribute
        // that overrides the one loadAttributeValues stored, then the edit mode.
        Bundle attrValuesBundle = getArguments();
        if (attrValuesBundle != null && attrValuesBundle.containsKey(ATTRIBUTE_VALUES_KEY)) {
            AttributeData attributeData = attrValuesBundle.getParcelable(ATTRIBUTE_VALUES_KEY);
            if (attributeData != null)
                loadAttributeValues(attributeData);
        }
        if (attrValuesBundle != null && attrValuesBundle.containsKey(OLD_ATTRIBUTE_VALUES_KEY)){
            AttributeData oldAttributeData = attrValuesBundle.getParcelable(OLD_ATTRIBUTE_VALUES_KEY);
            if (oldAttributeData != null)
                oldAttribute=oldAttributeData;
        }
        if (attrValuesBundle!=null && attrValuesBundle.containsKey(DICT_ONLY_MODE_KEY)){
            dictOnlyEdit = attrValuesBundle.getBoolean(DICT_ONLY_MODE_KEY);
        }

        // Saved state is applied after the arguments, so on recreation the restored type, flags,
        // mode and dictionary win.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(ATTRIBUTE_TYPE_ENUM) && savedInstanceState.containsKey(ATTRIBUTE_TYPE_NAME)) {
                mSelectedLayerVectorAttributeType = new LayerVectorAttributeTypeData(
                        (LayerVectorAttributeType) savedInstanceState.getSerializable(ATTRIBUTE_TYPE_ENUM),
                        savedInstanceState.getString(ATTRIBUTE_TYPE_NAME));
                mLayerVectorAttributeType.setText(mSelectedLayerVectorAttributeType.name);
            }
            // getBoolean returns false when the key is missing.
            dictOnlyEdit = savedInstanceState.getBoolean(DICT_ONLY_MODE_KEY);
            mAttributeRequired.setChecked(savedInstanceState.getBoolean(ATTRIBUTE_REQUIRED,false));
            mAttributeRepeatable.setChecked(savedInstanceState.getBoolean(ATTRIBUTE_REPEATABLE,false));
            if (savedInstanceState.containsKey(ATTRIBUTE_DICTIONARY)) {
                mAttributeValuesList = savedInstanceState.getStringArrayList(ATTRIBUTE_DICTIONARY);
                // Recomputes the minimum length, which is not saved itself.
                updateDictLength(mAttributeValuesList);
            }
        }

        // Both buttons point to onClick here; onShow replaces the positive button's listener.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.layer_editor_attribute_dialog_title)
                .setPositiveButton(R.string.save, this)
                .setNegativeButton(R.string.cancel, this)
                .setView(v);
        thisDialog = builder.create();
        // Stops a touch outside from closing the dialog and dropping the entered data.
        thisDialog.setCanceledOnTouchOutside(false);
        // Runs once the type and dictOnlyEdit are final from both the arguments and the saved
        // state.
        refreshEditState();
        // onShow needs the created buttons, so setup continues there.
        thisDialog.setOnShowListener(this);
        return thisDialog;
    }


    public static class LayerVectorAttributeTypeData {
        public LayerVectorAttributeType layerVectorAttributeType;
        public CharSequence name;

        public LayerVectorAttributeTypeData(LayerVectorAttributeType attrType, CharSequence name) {
            this.layerVectorAttributeType = attrType;
            this.name = name;
        }

        @Override
        public String toString() {
            // The dropdown puts this text into the type field when an item is picked, through the
            // filter's default result conversion.
            return name.toString();
        }
    }

    private class LayerVectorAttributeTypeAdapter extends BaseAdapter implements Filterable {

        /**
         * Null until setAttrTypes; getCount then reports 0.
         */
        private List<LayerVectorAttributeTypeData> layerVectorAttributeTypes = null;
        private LayoutInflater mInflater;

        public LayerVectorAttributeTypeAdapter(LayoutInflater inflater) {
            mInflater = inflater;
        }

        public void setAttrTypes(List<LayerVectorAttributeTypeData> layerVectorAttributeTypes) {
            this.layerVectorAttributeTypes = layerVectorAttributeTypes;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return layerVectorAttributeTypes == null ? 0 : layerVectorAttributeTypes.size();
        }

        public LayerVectorAttributeTypeData getLayerVectorAttributeTypeData(int position) {
            // No bounds check; position must be a valid index into the list.
            return layerVectorAttributeTypes.get(position);
        }

        @Override
        public Object getItem(int position) {
            return layerVectorAttributeTypes.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayerVectorAttributeTypeViewHolder holder;

            // The inflated item layout is itself a TextView, and the holder keeps it on the view's
            // tag for reuse.
            if (convertView == null) {
                holder = new LayerVectorAttributeTypeViewHolder();
                convertView = mInflater.inflate(R.layout.autocomplete_dropdown_item, null);
                holder.title = (TextView) convertView;
                convertView.setTag(holder);
            } else {
                holder = (LayerVectorAttributeTypeViewHolder) convertView.getTag();
            }

            LayerVectorAttributeTypeData item = getLayerVectorAttributeTypeData(position);
            holder.title.setText(item.name);

            return convertView;
        }

        @Override
        public Filter getFilter() {

            // performFiltering returns null and publishResults only notifies, so the full list
            // always shows whatever is typed, and positions stay aligned with attrTypes.
            return new Filter() {

                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    return null;
                }

                @Override
                protected void publishResults(CharSequence constraint,
                                              FilterResults results) {
                    notifyDataSetChanged();
                }
            };
        }
    }

    private static class LayerVectorAttributeTypeViewHolder {
        public TextView title;
    }

    private OnAttributeChangeListener mOnAttributeChangeListener;

    public interface OnAttributeChangeListener {
        /**
         * Receives the new data, the attribute before editing (possibly null) and whether only the
         * dictionary was edited.
         */
        public void onAttributeChange(AttributeData data, AttributeData oldAttributeData, boolean dictOnlyEdit);
    }

    private void setOnAttributeChangeListener(OnAttributeChangeListener mOnAttributeChangeListener) {
        this.mOnAttributeChangeListener = mOnAttributeChangeListener;
    }

    @Override
    public void onAttach(Activity activity) {
        // The host activity must implement OnAttributeChangeListener; any other activity causes
        // IllegalStateException.
        if (!(activity instanceof OnAttributeChangeListener))
            throw new IllegalStateException("Activity have to implement OnAttributeValuesChangeListener");

        setOnAttributeChangeListener((OnAttributeChangeListener)activity);

        super.onAttach(activity);
    }

    View.OnClickListener onBtnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Opens the dictionary editor with the current values and the entered length. The
            // values button is enabled only when the length field is non-empty, so the length
            // parse below has text.
            AttributeDictionaryDialog attrDictDialog = new AttributeDictionaryDialog();
            // The list reference is handed over; without a list the dictionary dialog starts with
            // none.
            if (mAttributeValuesList != null) attrDictDialog.setDictionaryList(mAttributeValuesList);
            Bundle args = new Bundle();
            args.putInt(AttributeDictionaryDialog.ATTRIBUTE_LENGTH_KEY, Integer.valueOf(mAttributeLength.getText().toString()));
            attrDictDialog.setArguments(args);
            // Shown through the same fragment manager, tagged with the class's simple name.
            attrDictDialog.show(getFragmentManager(), AttributeDictionaryDialog.class.getSimpleName());
        }
    };
}
