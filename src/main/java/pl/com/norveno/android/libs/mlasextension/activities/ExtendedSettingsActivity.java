package pl.com.norveno.android.libs.mlasextension.activities;

import pl.com.norveno.android.libs.mlas.activities.SettingsActivity;

/**
 * The settings of the extended map screen; they are the map settings.
 */
public class ExtendedSettingsActivity extends SettingsActivity {
}
