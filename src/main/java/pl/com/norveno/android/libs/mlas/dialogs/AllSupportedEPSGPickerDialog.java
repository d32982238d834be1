package pl.com.norveno.android.libs.mlas.dialogs;

import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.libs.commons.epsg.BaseEPSGPickerDialog;
import pl.com.norveno.android.libs.commons.epsg.EPSGLastChoicePersister;
import pl.com.norveno.android.libs.mlas.R;

/**
 * Offers every EPSG code an imported file may be in (the array all_supported_epsg_codes). The pick
 * is stored as the last one for imports.
 */
public class AllSupportedEPSGPickerDialog extends BaseEPSGPickerDialog {

	@Override
	protected List<Integer> getEpsgCodes() {
		List<Integer> codes = new ArrayList<Integer>();
		for (int code : getResources().getIntArray(R.array.all_supported_epsg_codes)) {
			codes.add(code);
		}
		return codes;
	}

	@Override
	protected void onCodePicked(int epsg) {
		EPSGLastChoicePersister.setLastPickedCodeForAll(getActivity(), String.valueOf(epsg));
	}
}
