/*
 * Preference screen for user name, caliper device and measurement unit, backed by AppProperties.
 * onCreate fills the summaries from the stored values and sets RESULT_OK at once, so the caller
 * sees OK however the screen is left. onPreferenceChange writes a new user name or unit back and
 * updates the summary.
 */
package pl.com.jaldetra.tisandroid.activity;

import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import pl.com.jaldetra.tisandroid.R;
import pl.com.norveno.android.libs.properties.AppProperties;

public class SettingsActivity extends PreferenceActivity implements Preference.OnPreferenceChangeListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.preferences);

        Preference userNamePref = findPreference(getString(R.string.user_name_key));
        userNamePref.setOnPreferenceChangeListener(this);
        userNamePref.setSummary(AppProperties.getInstance().getUserName());

        Preference caliperPref = findPreference(getString(R.string.device_key));
        caliperPref.setOnPreferenceChangeListener(this);
        caliperPref.setSummary(AppProperties.getInstance().getCaliperMacAddress());

        Preference unitPref = findPreference(getString(R.string.unit_key));
        unitPref.setOnPreferenceChangeListener(this);
        // A stored unit 'c' shows the first array entry and 'i' the second. Any other first letter
        // also shows the first entry, and a null or empty unit leaves the summary from the XML.
        String[] units = getResources().getStringArray(R.array.units_array);
        String unit = AppProperties.getInstance().getCaliperUnit();
        if ((unit != null) && (!unit.isEmpty())) {
            switch (unit.charAt(0)) {
                case 'c':
                    unitPref.setSummary(units[0]);
                    break;
                case 'i':
                    unitPref.setSummary(units[1]);
                    break;
                default:
                    unitPref.setSummary(units[0]);
                    break;
            }
        }

        setResult(RESULT_OK);
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {

        // Only the user name and unit keys are handled here; any other key just returns true.
        if (preference.getKey().equals(getString(R.string.user_name_key))) {
            AppProperties.getInstance().setUserName((String) newValue);
            preference.setSummary((CharSequence) newValue);
        } else if (preference.getKey().equals(getString(R.string.unit_key))) {
            // The raw value is stored first, then replaced by 'c' or 'i' when it matches entry 0
            // or 1. A value not found in the list keeps the raw string.
            AppProperties.getInstance().setCaliperUnit((String) newValue);
            ListPreference unitListPref = (ListPreference) preference;
            switch(unitListPref.findIndexOfValue((String) newValue)) {
                case 0:
                    AppProperties.getInstance().setCaliperUnit(String.valueOf('c'));
                    break;
                case 1:
                    AppProperties.getInstance().setCaliperUnit(String.valueOf('i'));
                    break;
                default:
                    break;
            }
            preference.setSummary((CharSequence) newValue);
        }

        // Returning true lets the preference save the new value itself.
        return true;
    }
}
