/*
 * Builds, refills, reads back and validates one Android row View for each survey layer attribute,
 * choosing the row layout and widget id by attribute type. inflateAttribute creates a row and the
 * caller keeps it in a map keyed by getAttrName; validateFields, refreshValuesInViews and
 * readAttributeFields look rows up in that map and must find each widget under the same id its
 * prepare method used, or findViewById returns null. These three loops skip attributes whose type
 * or own visibility flag is off. Multimedia values never pass through a widget: their rows only
 * show a count derived from the stored ';'-separated text.
 */
package pl.com.norveno.android.libs.mlasextension.activities;

import android.app.Activity;
import android.content.Context;
import android.os.Vibrator;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.askerov.dynamicgrid.DynamicGridView;

import pl.com.jaldetra.dynamicgrid.adapter.StringDynamicGridAdapter;
import pl.com.norveno.android.amldata.LayerAttributeValue;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.commons.views.DatePicker;
import pl.com.norveno.android.libs.commons.views.SearchableDropDownAutoComplete;
import pl.com.norveno.android.libs.commons.views.TimePickerField;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeType;
import pl.com.norveno.android.libs.mlasextension.R;

/**
 * Stateless static helper; every callback it installs captures the Activity and attribute passed
 * in, so rows stay bound to the objects they were built from.
 */
public class SurveyAttributesViewHelper {

	/**
	 * The TextWatcher check runs before any inflation, so it also applies in read-only mode; every
	 * row layout must contain survey_attribute_edit_title, because the title is set on the result
	 * of every branch without a null check.
	 */
	public static View inflateAttribute(final Activity activity, LayerAttributeValue attribute, boolean readOnlyMode) {
		if (!(activity instanceof TextWatcher)) {
			throw new IllegalArgumentException("Activity must implement TextWatcher");
		}

		View view;
		switch (attribute.getAttrType()) {
			case STRING:
				view = prepareStringView(activity, attribute, readOnlyMode);
				break;
			case INTEGER:
				view = prepareIntegerView(activity, attribute, readOnlyMode);
				break;
			case SURVEY_ID:
				// SURVEY_ID reuses the integer row but always passes true for read-only, so the id
				// can never be edited whatever the caller asks.
				view = prepareIntegerView(activity, attribute, true);
				break;
			case DOUBLE:
				view = prepareDoubleView(activity, attribute, readOnlyMode);
				break;
			case DATE:
				view = prepareDateView(activity, attribute, readOnlyMode);
				break;
			case TIME:
				view = prepareTimeView(activity, attribute, readOnlyMode);
				break;
			case PHOTO:
			// Photo, movie and record share one row; prepareMultimediaView picks the icon from the
			// type.
			case MOVIE:
			case RECORD:
				view = prepareMultimediaView(activity, attribute, readOnlyMode);
				break;
			case DICTIONARY:
				view = prepareDictionaryView(activity, attribute, readOnlyMode);
				break;
			case GRID_DICTIONARY:
				view = prepareGridDictionaryView(activity, attribute, readOnlyMode);
				break;
			case CALIPER:
				view = prepareCaliperView(activity, attribute, readOnlyMode);
				break;
			default:
				// Any type without a case here, including ones added to the enum later, fails at
				// build time rather than producing a blank row.
				throw new IllegalArgumentException("Unknown view type");
		}

		((TextView) view.findViewById(R.id.survey_attribute_edit_title)).setText(attribute.getAttrDescription());
		return view;
	}

	/**
	 * Returns true only when no checked row fails; as a side effect it sets each checked row's
	 * error view to VISIBLE or INVISIBLE. The loop does not stop at the first failure, so every
	 * failing row is marked in a single pass.
	 */
	public static boolean validateFields(HashMap<String, View> attributeViews,	ArrayList<LayerAttributeValue> layerAttributes) {
		boolean hasError = false;

		for (LayerAttributeValue attribute : layerAttributes) {
			// Both the type-level flag and the attribute's own flag must be on; hidden attributes
			// never make the result false.
			if (attribute.getAttrType().visible == false) {
				continue;
			}

			if (!attribute.isVisible()) {
				continue;
			}

			// Optional attributes are skipped except dictionary types, which are still checked
			// because their value must also belong to the dictionary even when it may be empty.
			if (!attribute.isRequired() && !LayerVectorAttributeType.DICTIONARY.equals(attribute.getAttrType()) && !LayerVectorAttributeType.GRID_DICTIONARY.equals(attribute.getAttrType())) {
				continue;
			}

			// The map must hold a row for every attribute reaching this point; a missing name
			// gives null and the findViewById calls below throw.
			View view = attributeViews.get(attribute.getAttrName());

			switch (attribute.getAttrType()) {
				case STRING:
					String text;
					// Mirrors the branch in prepareStringView: a non-empty dictionary means the
					// row holds the drop-down, otherwise the plain text field.
					if (attribute.getAttrDictionary() != null && attribute.getAttrDictionary().size() > 0) {
						SearchableDropDownAutoComplete dropDownField = (SearchableDropDownAutoComplete) view.findViewById(R.id.survey_attribute_choice_value);
						text = dropDownField.getText().toString();
					} else {
						EditText editText = (EditText) view.findViewById(R.id.survey_attribute_edit_string_value);
						text = editText.getText().toString();
					}
					if (StringUtils.isNullOrEmpty(text)) {
						view.findViewById(R.id.survey_attribute_required_error).setVisibility(View.VISIBLE);
						hasError = true;
					} else {
						view.findViewById(R.id.survey_attribute_required_error).setVisibility(View.INVISIBLE);
					}
					break;
				case INTEGER:
				case SURVEY_ID:
					EditText editText = (EditText) view.findViewById(R.id.survey_attribute_edit_int_value);
					String number = editText.getText().toString();
					if (StringUtils.isNullOrEmpty(number)) {
						view.findViewById(R.id.survey_attribute_required_error).setVisibility(View.VISIBLE);
						hasError = true;
					} else {
						view.findViewById(R.id.survey_attribute_required_error).setVisibility(View.INVISIBLE);
					}
					break;
				case DOUBLE:
					EditText editTextValue = (EditText) view.findViewById(R.id.survey_attribute_edit_double_value);
					String value = editTextValue.getText().toString();
					if (StringUtils.isNullOrEmpty(value)) {
						view.findViewById(R.id.survey_attribute_required_error).setVisibility(View.VISIBLE);
						hasError = true;
					} else {
						view.findViewById(R.id.survey_attribute_required_error).setVisibility(View.INVISIBLE);
					}
					break;
				case DATE:
					DatePicker datePicker = (DatePicker) view.findViewById(R.id.survey_attribute_date_value);
					if (StringUtils.isNullOrEmpty(datePicker.getText().toString())) {
						view.findViewById(R.id.survey_attribute_required_error).setVisibility(View.VISIBLE);
						hasError = true;
					} else {
						view.findViewById(R.id.survey_attribute_required_error).setVisibility(View.INVISIBLE);
					}
					break;
				case TIME:
					TimePickerField timePicker = (TimePickerField) view.findViewById(R.id.survey_attribute_time_value);
					if (StringUtils.isNullOrEmpty(timePicker.getTimeIn24())) {
						view.findViewById(R.id.survey_attribute_required_error).setVisibility(View.VISIBLE);
						hasError = true;
					} else {
						view.findViewById(R.id.survey_attribute_required_error).setVisibility(View.INVISIBLE);
					}
					break;
				case PHOTO:
				case MOVIE:
				case RECORD:
					// The count comes from the stored text, not the widget: null or "" gives "0"
					// and fails, "a;b" gives "2" and passes. The String is parsed back to int
					// because prepareNumberOfElements returns text for the counter label.
					if (Integer.valueOf(prepareNumberOfElements(attribute.getAttrTextValue())).intValue() > 0) {
						view.findViewById(R.id.survey_attribute_required_error).setVisibility(View.INVISIBLE);
					} else {
						view.findViewById(R.id.survey_attribute_required_error).setVisibility(View.VISIBLE);
						hasError = true;
					}
					break;
				case DICTIONARY:
					SearchableDropDownAutoComplete dropDownField = (SearchableDropDownAutoComplete) view.findViewById(R.id.survey_attribute_choice_value);
					String dicText = dropDownField.getText().toString();
					// The one error TextView carries two messages, so each branch sets its text
					// before showing it; otherwise a "not in dictionary" text left from an earlier
					// pass could be shown for an empty field.
					if (attribute.isRequired()) {
						if (StringUtils.isNullOrEmpty(dicText)) {
							((TextView) view.findViewById(R.id.survey_attribute_required_error)).setText(R.string.attribute_item_required);
							view.findViewById(R.id.survey_attribute_required_error).setVisibility(View.VISIBLE);
							hasError = true;
						} else {
							view.findViewById(R.id.survey_attribute_required_error).setVisibility(View.INVISIBLE);
						}
					}
					// hasError accumulates over the whole loop, so once any earlier attribute has
					// failed, this membership check and its INVISIBLE reset are not run for this
					// row.
					if (!hasError) {
						if (dropDownField.isValueValid()) {
							view.findViewById(R.id.survey_attribute_required_error).setVisibility(View.INVISIBLE);
						} else {
							((TextView) view.findViewById(R.id.survey_attribute_required_error)).setText(R.string.attribute_item_not_dictionary);
							view.findViewById(R.id.survey_attribute_required_error).setVisibility(View.VISIBLE);
							hasError = true;
						}
					}
					break;
				case GRID_DICTIONARY:
					EditText gridTextView = (EditText) view.findViewById(R.id.survey_attribute_edit_string_value);
					String gridText = gridTextView.getText().toString();
					if (attribute.isRequired()) {
						if (StringUtils.isNullOrEmpty(gridText)) {
							((TextView) view.findViewById(R.id.survey_attribute_required_error)).setText(R.string.attribute_item_required);
							view.findViewById(R.id.survey_attribute_required_error).setVisibility(View.VISIBLE);
							hasError = true;
						} else {
							view.findViewById(R.id.survey_attribute_required_error).setVisibility(View.INVISIBLE);
						}
					}
					// Grid dictionary values can only be entered by picking a grid item, so only
					// the required check applies here.
					if (!hasError) {
						view.findViewById(R.id.survey_attribute_required_error).setVisibility(View.INVISIBLE);
					}
					break;
				case CALIPER:
					EditText editCaliperText = (EditText) view.findViewById(R.id.survey_attribute_edit_caliper_value);
					String caliperText = editCaliperText.getText().toString();
					if (StringUtils.isNullOrEmpty(caliperText)) {
						view.findViewById(R.id.survey_attribute_required_error).setVisibility(View.VISIBLE);
						hasError = true;
					} else {
						view.findViewById(R.id.survey_attribute_required_error).setVisibility(View.INVISIBLE);
					}
					break;
				default:
					break;
			}
		}

		// hasError is true if any checked row failed, so the result is true only when all passed.
		return !hasError;
	}

	/**
	 * Pushes each attribute's stored text into its existing row, the reverse of
	 * readAttributeFields, without inflating anything. Multimedia rows are skipped since they
	 * display a count rather than text.
	 */
	public static void refreshValuesInViews(Activity activity, HashMap<String, View> attributeViews, ArrayList<LayerAttributeValue> layerAttributes) {
		for (LayerAttributeValue attribute : layerAttributes) {
			if (attribute.getAttrType().visible == false) {
				continue;
			}

			if (!attribute.isVisible()) {
				continue;
			}

			if (LayerVectorAttributeType.isMultimediaAttribute(attribute.getAttrType())) {
				continue;
			}

			View row = attributeViews.get(attribute.getAttrName());

			switch (attribute.getAttrType()) {
				case STRING:
					if (attribute.getAttrDictionary() != null && attribute.getAttrDictionary().size() > 0) {
						SearchableDropDownAutoComplete choiceValues = (SearchableDropDownAutoComplete) row.findViewById(R.id.survey_attribute_choice_value);
						choiceValues.setText(attribute.getAttrTextValue());
					} else {
						EditText editText = (EditText) row.findViewById(R.id.survey_attribute_edit_string_value);
						editText.setText(attribute.getAttrTextValue());
					}
					break;
				case INTEGER:
				case SURVEY_ID:
					EditText editIntText = (EditText) row.findViewById(R.id.survey_attribute_edit_int_value);
					editIntText.setText(attribute.getAttrTextValue());
					break;
				case DOUBLE:
					EditText editDoubleText = (EditText) row.findViewById(R.id.survey_attribute_edit_double_value);
					editDoubleText.setText(attribute.getAttrTextValue());
					break;
				case DATE:
					DatePicker datePicker = (DatePicker) row.findViewById(R.id.survey_attribute_date_value);
					setDateToDatePicker(activity, datePicker, attribute.getAttrTextValue());
					break;
				case TIME:
					TimePickerField timePicker = (TimePickerField) row.findViewById(R.id.survey_attribute_time_value);
					// An empty time leaves the picker as it is instead of passing null or "" to
					// setTime.
					if (!StringUtils.isNullOrEmpty(attribute.getAttrTextValue())) {
						timePicker.setTime(attribute.getAttrTextValue());
					}
					break;
				case DICTIONARY:
					SearchableDropDownAutoComplete choiceValues = (SearchableDropDownAutoComplete) row.findViewById(R.id.survey_attribute_choice_value);
					choiceValues.setText(attribute.getAttrTextValue());
					break;
				case GRID_DICTIONARY:
					EditText editText = (EditText) row.findViewById(R.id.survey_attribute_edit_string_value);
					editText.setText(attribute.getAttrTextValue());
					break;
				case CALIPER:
					EditText editCaliperText = (EditText) row.findViewById(R.id.survey_attribute_edit_caliper_value);
					editCaliperText.setText(attribute.getAttrTextValue());
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Copies widget contents into the attributes' text values without checking them; emptiness and
	 * dictionary membership are judged only in validateFields. STRING, DATE, DICTIONARY and
	 * GRID_DICTIONARY values are trimmed, while INTEGER, SURVEY_ID, DOUBLE and CALIPER are stored
	 * exactly as typed.
	 */
	public static void readAttributeFields(HashMap<String, View> attributeViews, ArrayList<LayerAttributeValue> layerAttributes) {
		for (LayerAttributeValue attribute : layerAttributes) {
			if (attribute.getAttrType().visible == false) {
				continue;
			}

			if (!attribute.isVisible()) {
				continue;
			}

			if (LayerVectorAttributeType.isMultimediaAttribute(attribute.getAttrType())) {
				continue;
			}

			View row = attributeViews.get(attribute.getAttrName());
			switch (attribute.getAttrType()) {
				case STRING: {
					if (attribute.getAttrDictionary() != null && attribute.getAttrDictionary().size() > 0) {
						SearchableDropDownAutoComplete choiceValues = (SearchableDropDownAutoComplete) row.findViewById(R.id.survey_attribute_choice_value);
						attribute.setAttrTextValue(choiceValues.getText().toString().trim());
						// This break leaves the switch, so the plain text branch below runs only
						// when there is no dictionary.
						break;
					}

					EditText editText = (EditText) row.findViewById(R.id.survey_attribute_edit_string_value);
					attribute.setAttrTextValue(editText.getText().toString().trim());
					break;
				}
				case INTEGER:
				case SURVEY_ID:
					EditText editIntText = (EditText) row.findViewById(R.id.survey_attribute_edit_int_value);
					attribute.setAttrTextValue(editIntText.getText().toString());
					break;
				case DOUBLE:
					EditText editDoubleText = (EditText) row.findViewById(R.id.survey_attribute_edit_double_value);
					attribute.setAttrTextValue(editDoubleText.getText().toString());
					break;
				case DATE:
					DatePicker datePicker = (DatePicker) row.findViewById(R.id.survey_attribute_date_value);
					attribute.setAttrTextValue(datePicker.getText().toString().trim());
					break;
				case TIME:
					TimePickerField timePicker = (TimePickerField) row.findViewById(R.id.survey_attribute_time_value);
					// Time is stored in the 24-hour form the picker reports, the same form
					// validateFields checks for emptiness.
					attribute.setAttrTextValue(timePicker.getTimeIn24());
					break;
				case DICTIONARY:
					SearchableDropDownAutoComplete choiceValues = (SearchableDropDownAutoComplete) row.findViewById(R.id.survey_attribute_choice_value);
					attribute.setAttrTextValue(choiceValues.getText().toString().trim());
					break;
				case GRID_DICTIONARY:
					EditText editText = (EditText) row.findViewById(R.id.survey_attribute_edit_string_value);
					attribute.setAttrTextValue(editText.getText().toString().trim());
					break;
				case CALIPER:
					EditText editCaliperText = (EditText) row.findViewById(R.id.survey_attribute_edit_caliper_value);
					attribute.setAttrTextValue(editCaliperText.getText().toString());
					break;
				default:
					break;
			}
		}
	}


	/**
	 * The listener is attached before setText, so the activity's TextWatcher is also called for
	 * the initial value; the integer, double and plain string rows follow this order, while date,
	 * time and the choice rows set text first.
	 */
	private static View prepareCaliperView(final Activity activity, final LayerAttributeValue attribute, boolean readOnlyMode) {
		View view = activity.getLayoutInflater().inflate(R.layout.save_survey_caliper_row, null);
		EditText editText = (EditText) view.findViewById(R.id.survey_attribute_edit_caliper_value);
		if (readOnlyMode) {
			editText.setEnabled(false);
		} else {
			editText.addTextChangedListener(((TextWatcher) activity));
		}
		editText.setText(attribute.getAttrTextValue());
		return view;
	}

	/**
	 * The text field is always disabled, so its value changes only through the grid. The button
	 * toggles the activity's single shared DynamicGridView: when hidden, it gets a new adapter
	 * over this attribute's dictionary and an item listener that writes the picked item into this
	 * row's field and hides the grid; when shown, it is just hidden. Because each opening replaces
	 * adapter and listener, a pick goes to the row whose button opened the grid last. Clicks do
	 * nothing unless the activity is a SaveSurveyActivity.
	 */
	private static View prepareGridDictionaryView(final Activity activity, final LayerAttributeValue attribute, boolean readOnlyMode) {
		View view = activity.getLayoutInflater().inflate(R.layout.save_survey_dict_row, null);
		final EditText editText = (EditText) view.findViewById(R.id.survey_attribute_edit_string_value);
		ImageButton button = (ImageButton) view.findViewById(R.id.survey_attribute_dict_btn);

		editText.setEnabled(false);
		editText.setText(attribute.getAttrTextValue());

		// Read-only only disables the button; the listener is still attached below.
		if (readOnlyMode) {
			button.setEnabled(false);
		}

		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (activity instanceof SaveSurveyActivity) {
					SaveSurveyActivity saveSurveyActivity = (SaveSurveyActivity) activity;
					final DynamicGridView dynamicGrid = saveSurveyActivity.getDynamicGridView();

					if (dynamicGrid.getVisibility() == View.GONE) {
						final StringDynamicGridAdapter adapter = new StringDynamicGridAdapter(activity, attribute.getAttrDictionary(), 4);
						dynamicGrid.setAdapter(adapter);
						dynamicGrid.setVisibility(View.VISIBLE);


						dynamicGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							@Override
							public void onItemClick(AdapterView<?> parent, android.view.View view, int position, long id) {
								String item = (String) adapter.getItem(position);
								editText.setText(item);
								dynamicGrid.setVisibility(View.GONE);
							}
						});

					} else {
						dynamicGrid.setVisibility(View.GONE);
					}
				}
			}
		});
		return view;
	}

	/**
	 * Uses the same layout as a dictionary-backed STRING row, but only this path calls
	 * setFromListOnly(true); validateFields then asks the widget isValueValid for DICTIONARY rows
	 * only.
	 */
	private static View prepareDictionaryView(Activity activity, LayerAttributeValue attribute, boolean readOnlyMode) {
		LayoutInflater layoutInflater = activity.getLayoutInflater();
		View view = layoutInflater.inflate(R.layout.save_survey_choice_row, null);

		SearchableDropDownAutoComplete choiceValues = (SearchableDropDownAutoComplete) view.findViewById(R.id.survey_attribute_choice_value);
		choiceValues.setFromListOnly(true);
		choiceValues.setAdapter(new ArrayAdapter<String>(activity, R.layout.autocomplete_dropdown_item, attribute.getAttrDictionary()));
		choiceValues.setText(attribute.getAttrTextValue());
		if (readOnlyMode) {
			choiceValues.setEnabled(false);
		} else {
			choiceValues.addTextChangedListener(((TextWatcher) activity));
		}
		choiceValues.setFocusableInTouchMode(true);
		return view;
	}

	/**
	 * A non-empty dictionary selects the drop-down layout; otherwise a text row is used, and only
	 * that row gets a length limit.
	 */
	private static View prepareStringView(Activity activity, LayerAttributeValue attribute, boolean readOnlyMode) {
		LayoutInflater layoutInflater = activity.getLayoutInflater();
		View view;

		if (attribute.getAttrDictionary() != null && attribute.getAttrDictionary().size() > 0) {
			view = layoutInflater.inflate(R.layout.save_survey_choice_row, null);
			SearchableDropDownAutoComplete choiceValues = (SearchableDropDownAutoComplete) view.findViewById(R.id.survey_attribute_choice_value);
			choiceValues.setAdapter(new ArrayAdapter<String>(activity, R.layout.autocomplete_dropdown_item, attribute.getAttrDictionary()));
			choiceValues.setText(attribute.getAttrTextValue());
			if (readOnlyMode) {
				choiceValues.setEnabled(false);
			} else {
				choiceValues.addTextChangedListener(((TextWatcher) activity));
			}
			choiceValues.setFocusableInTouchMode(true);

		} else {
			view = layoutInflater.inflate(R.layout.save_survey_text_row, null);
			EditText editText = (EditText) view.findViewById(R.id.survey_attribute_edit_string_value);
			if (readOnlyMode) {
				editText.setEnabled(false);
			} else {
				editText.addTextChangedListener(((TextWatcher) activity));
			}
			editText.setText(attribute.getAttrTextValue());
			// A max length of 0 or below means no length filter is installed.
			if (attribute.getAttrMaxLength() > 0) {
				setLengthFilter(activity, editText, attribute.getAttrMaxLength());
			}
		}
		return view;
	}

	/**
	 * Integer and survey id rows share this layout and the id survey_attribute_edit_int_value,
	 * which the validate, refresh and read paths all use for both types.
	 */
	private static View prepareIntegerView(Activity activity, LayerAttributeValue attribute, boolean readOnlyMode) {
		View view = activity.getLayoutInflater().inflate(R.layout.save_survey_int_row, null);
		EditText editText = (EditText) view.findViewById(R.id.survey_attribute_edit_int_value);
		if (readOnlyMode) {
			editText.setEnabled(false);
		} else {
			editText.addTextChangedListener(((TextWatcher) activity));
		}
		editText.setText(attribute.getAttrTextValue());
		return view;
	}

	private static View prepareDoubleView(Activity activity, LayerAttributeValue attribute, boolean readOnlyMode) {
		View view = activity.getLayoutInflater().inflate(R.layout.save_survey_double_row, null);
		EditText editTextD = (EditText) view.findViewById(R.id.survey_attribute_edit_double_value);
		if (readOnlyMode) {
			editTextD.setEnabled(false);
		} else {
			editTextD.addTextChangedListener(((TextWatcher) activity));
		}
		editTextD.setText(attribute.getAttrTextValue());
		return view;
	}

	private static View prepareDateView(Activity activity, LayerAttributeValue attribute, boolean readOnlyMode) {
		View view = activity.getLayoutInflater().inflate(R.layout.save_survey_date_row, null);
		DatePicker datePicker = (DatePicker) view.findViewById(R.id.survey_attribute_date_value);
		// setDateToDatePicker leaves the picker untouched for an empty value and clears it for an
		// unparseable one.
		setDateToDatePicker(activity, datePicker, attribute.getAttrTextValue());
		if (readOnlyMode) {
			datePicker.setEnabled(false);
		} else {
			datePicker.addTextChangedListener(((TextWatcher) activity));
		}
		return view;
	}

	private static View prepareTimeView(Activity activity, LayerAttributeValue attribute, boolean readOnlyMode) {
		View view = activity.getLayoutInflater().inflate(R.layout.save_survey_time_row, null);
		TimePickerField timePicker = (TimePickerField) view.findViewById(R.id.survey_attribute_time_value);

		// Unlike refreshValuesInViews, setTime is called here even when the stored value is null
		// or empty.
		timePicker.setTime(attribute.getAttrTextValue());
		if (readOnlyMode) {
			timePicker.setEnabled(false);
		} else {
			timePicker.addTextChangedListener(((TextWatcher) activity));
		}
		return view;
	}

	/**
	 * The SurveyAttributesListener check runs only when a multimedia row is built, so activities
	 * without such attributes need not implement it. Clicking the row opens the attribute through
	 * the listener; the add button calls addNewMultimediaItem, is hidden in read-only mode and is
	 * made non-focusable so it does not take focus from the row.
	 */
	private static View prepareMultimediaView(final Activity activity, final LayerAttributeValue attribute, boolean readOnlyMode) {
		if (!(activity instanceof SurveyAttributesListener)) {
			throw new IllegalArgumentException("Activity must implement SurveyAttributesListener");
		}

		View view = activity.getLayoutInflater().inflate(R.layout.save_survey_multimedia_row, null);
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((SurveyAttributesListener) activity).openMultimediaAttribute(attribute);
			}
		});

		ImageButton multimediaAddButton = (ImageButton) view.findViewById(R.id.survey_multimedia_add);
		multimediaAddButton.setVisibility(readOnlyMode ? View.GONE : View.VISIBLE);
		multimediaAddButton.setFocusable(false);
		multimediaAddButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				((SurveyAttributesListener) activity).addNewMultimediaItem(attribute);
			}
		});

		ImageView multimediaIcon = (ImageView) view.findViewById(R.id.survey_multimedia_icon);
		if (LayerVectorAttributeType.PHOTO.equals(attribute.getAttrType())) {
			multimediaIcon.setImageResource(R.drawable.ic_action_picture);
		} else if (LayerVectorAttributeType.MOVIE.equals(attribute.getAttrType())) {
			multimediaIcon.setImageResource(R.drawable.ic_action_video);
		} else if (LayerVectorAttributeType.RECORD.equals(attribute.getAttrType())) {
			multimediaIcon.setImageResource(R.drawable.ic_action_mic);
		}

		TextView multimediaCounter = (TextView) view.findViewById(R.id.survey_multimedia_items_counter);
		// The counter is set once at build time; since refreshValuesInViews skips multimedia rows,
		// it changes only when the row is inflated again.
		multimediaCounter.setText((prepareNumberOfElements(attribute.getAttrTextValue())));
		return view;
	}

	// Items are stored as a ';'-separated list
	private static String prepareNumberOfElements(String value) {
		// Counts separators plus one: "a" gives "1", "a;b;c" gives "3", and a trailing separator
		// counts as an item, so "a;" gives "2".
		return StringUtils.isNullOrEmpty(value) ? "0" : String.valueOf(1 + StringUtils.countOccurrences(value, ';'));
	}


	private static void setLengthFilter(final Activity activity, EditText editText,
										final int maxLength) {
		// setFilters replaces any filters already on the field, including ones from the layout.
		// LengthFilter returns null when the edit fits and a shortened replacement otherwise, so a
		// non-null result means input was cut: for a limit of 10, pasting 5 characters into 8
		// keeps 2, and a toast showing the limit plus a vibration follow.
		editText.setFilters(new InputFilter[] {new InputFilter.LengthFilter(maxLength) {
			@Override
			public CharSequence filter(CharSequence source, int start, int end,
									   Spanned dest, int dstart, int dend) {
				CharSequence res = super.filter(source, start, end, dest, dstart, dend);
				if (res != null) {
					// Locale.ENGLISH fixes how the limit number is formatted, independent of the
					// device locale.
					Toast.makeText(activity, String.format(Locale.ENGLISH, activity.getString(R.string.gps_measurment_save_layer_fieldLimit), maxLength), Toast.LENGTH_SHORT).show();
					lengthExceeded(activity);
				}
				return res;
			}
		}});
	}

	private static void lengthExceeded(Activity activity) {
		Vibrator v = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
		// The pattern alternates off and on durations in milliseconds, starting with 0 ms off, so
		// it gives three 20 ms pulses separated by 120 ms pauses; -1 plays it once without
		// repeating.
		v.vibrate(new long[] { 0, 20, 120, 20, 120, 20, 120}, -1);
	}


	/**
	 * The stored text is parsed with the date_format string resource and the default locale.
	 * Calendar.MONTH is zero-based and is passed unchanged, so a March date yields 2;
	 * Calendar.DATE is the day of the month.
	 */
	private static void setDateToDatePicker(Activity activity, DatePicker datePicker, String dateInText) {
		if (StringUtils.isNullOrEmpty(dateInText)) {
			return;
		}


		SimpleDateFormat dateFormat = new SimpleDateFormat(activity.getString(R.string.date_format));
		try {
			Date date = dateFormat.parse(dateInText);
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(date);

			datePicker.setDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE));
			datePicker.updateText();

		} catch (ParseException e) {
			// An unparseable stored value leaves the field empty rather than showing the raw text,
			// so a later readAttributeFields reads back an empty date.
			datePicker.setText("");
			e.printStackTrace();
		}
	}


}
