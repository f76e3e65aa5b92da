package com.meltanex;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceFragmentCompat;

import com.meltanex.tools.ZASToolkit;

/**
 * Application settings (res/xml/settings.xml), stored in the default SharedPreferences.
 */
public class SettingsActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Before super.onCreate so the colour theme applies to the preference screen.
		ZASToolkit.applyColorTheme(this);
		super.onCreate(savedInstanceState);
		// After a recreate the fragment manager restores the fragment itself.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.replace(android.R.id.content, new SettingsFragment())
					.commit();
		}
	}

	public static class SettingsFragment extends PreferenceFragmentCompat {

		@Override
		public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
			setPreferencesFromResource(R.xml.settings, rootKey);
		}
	}
}
