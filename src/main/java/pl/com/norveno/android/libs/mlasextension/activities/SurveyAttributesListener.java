package pl.com.norveno.android.libs.mlasextension.activities;

import pl.com.norveno.android.amldata.LayerAttributeValue;

/**
 * What a survey screen does for the multimedia rows built by SurveyAttributesViewHelper.
 */
public interface SurveyAttributesListener {

	/**
	 * The row was tapped: show the attribute's files.
	 */
	void openMultimediaAttribute(LayerAttributeValue layerAttributeValue);

	/**
	 * The row's add button was tapped.
	 */
	void addNewMultimediaItem(LayerAttributeValue layerAttributeValue);
}
