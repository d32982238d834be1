package pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.geometry;

import pl.com.norveno.android.libs.mlasextension.R;

/**
 * Why a survey geometry cannot be saved, with the string resource that tells the user.
 */
public enum ValidationError {
	TOO_FEW_VERTICES(R.string.survey_validation_too_few_vertices),
	TOO_MANY_VERTICES(R.string.survey_validation_too_many_vertices),
	SELF_INTERSECTION(R.string.survey_validation_self_intersection),
	OUTSIDE_REFERENCE_SYSTEM(R.string.survey_validation_outside_reference_system);

	public final int messageResId;

	ValidationError(int messageResId) {
		this.messageResId = messageResId;
	}
}
