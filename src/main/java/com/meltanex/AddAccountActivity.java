/*
 * Adds a profile, or changes the password of an existing one, and checks the credentials against
 * the server before anything is stored. When EXTRA_EDIT_ACCOUNT_ID is given, onCreate fills login,
 * vendor and endpoint from that profile and locks them, leaving only the password editable.
 * Without it, the endpoint spinner fills the endpoint field. Saving sends an AUTH call to
 * authorize.jsp under the endpoint, and only an OK message rewrites the profile list and closes
 * the form. A new profile becomes active, with the settings_ strings and ZASState reset, when no
 * active id is stored.
 */
package com.meltanex;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.meltanex.client.RemoteProcedure;
import com.meltanex.entities.AccountProfile;
import com.meltanex.tools.ZASToolkit;

import java.util.Vector;

public class AddAccountActivity extends AppCompatActivity {
	
	/**
	 * Its value is a profile id, compared with AccountProfile.getId().
	 */
	public static final String EXTRA_EDIT_ACCOUNT_ID = "editAccountId";
	
	private EditText etLogin;
	private EditText etPassword;
	private EditText etVendor;
	private EditText etEndpoint;
	private View saveButton;
	/**
	 * Stays null in add mode. The spinner listener and the save callback both branch on it.
	 */
	private AccountProfile editingProfile = null;
	private Spinner spEndpoint;
	private TextView tvVerifyStatus;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Applied before super.onCreate so the theme is in place when the views are created.
		ZASToolkit.applyColorTheme(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.accountform);
		etLogin = (EditText) findViewById(R.id.et_login);
		etPassword = (EditText) findViewById(R.id.et_password);
		etVendor = (EditText) findViewById(R.id.et_vendor);
		etEndpoint = (EditText) findViewById(R.id.et_endpoint);
		spEndpoint = (Spinner) findViewById(R.id.sp_endpoint);
		tvVerifyStatus = (TextView) findViewById(R.id.tv_verifyStatus);
		saveButton = findViewById(R.id.bt_saveAccount);
		// Indexed in parallel with the server_endpoints labels given to the adapter.
		final String[] endpointValues = getResources().getStringArray(R.array.server_endpoints_values);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, getResources().getStringArray(R.array.server_endpoints));
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spEndpoint.setAdapter(adapter);
		spEndpoint.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
			public void onItemSelected(android.widget.AdapterView<?> parent, View view, int position, long id) {
				// Labels and values come from two separate arrays. A label with no matching value
				// leaves the endpoint field as it is. In edit mode the profile's own endpoint stays.
				if (editingProfile != null) return;
				if (position < endpointValues.length) etEndpoint.setText(endpointValues[position]);
			}
			public void onNothingSelected(android.widget.AdapterView<?> parent) {}
		});
		String editId = getIntent().getStringExtra(EXTRA_EDIT_ACCOUNT_ID);
		if (editId != null) {
			Vector<AccountProfile> all = ZASToolkit.getAccounts(this);
			for (int i = 0; i < all.size(); i++) {
				if (all.get(i).getId().equals(editId)) { editingProfile = all.get(i); break; }
			}
			// If no stored profile has this id, for example because it was deleted in the
			// meantime, the form closes without showing.
			if (editingProfile == null) { finish(); return; }
			setTitle(R.string.title_edit_account);
			etLogin.setText(editingProfile.getLogin());
			etVendor.setText(editingProfile.getVendor());
			etEndpoint.setText(editingProfile.getEndpoint());
			etLogin.setEnabled(false);
			etVendor.setEnabled(false);
			etEndpoint.setEnabled(false);
			spEndpoint.setEnabled(false);
			// Left empty so the user has to type a password, since saving rejects an empty one.
			etPassword.setText("");
			etPassword.setHint(R.string.account_edit_password_hint);
		} else {
			setTitle(R.string.title_add_account);
			// The spinner's first selection callback may also write this same first value.
			if (endpointValues.length > 0) etEndpoint.setText(endpointValues[0]);
		}
	}
	
	public void saveAccountButtonClicked(View v) {
		// Login, vendor and endpoint are trimmed, but the password is not, so leading or trailing
		// spaces in it count.
		final String login = etLogin.getText().toString().trim();
		final String password = etPassword.getText().toString();
		final String vendor = etVendor.getText().toString().trim();
		final String endpoint = etEndpoint.getText().toString().trim();
		if (login.equals("") || password.equals("") || vendor.equals("") || endpoint.equals("")) {
			Toast.makeText(this, "Uzupełnij wszystkie pola.", Toast.LENGTH_SHORT).show();
			return;
		}
		// Stays disabled while the check runs, so repeated taps do not send several requests. It
		// is enabled again only on failure, because success closes the activity.
		saveButton.setEnabled(false);
		tvVerifyStatus.setVisibility(View.VISIBLE);
		tvVerifyStatus.setText(R.string.account_verifying);
		// No separator is added, so an endpoint ending in /api/ gives /api/authorize.jsp. The
		// execute arguments are name and value pairs: user, password, vendor and api, the last
		// being the device SDK level.
		new RemoteProcedure(endpoint + "authorize.jsp", "AUTH", null, "AddAccountActivity: verify") {
			@Override
			public void onResponse(ResponseEnvelope responseEnvelope) {
				if ("OK".equals(responseEnvelope.getMessage())) {
					if (editingProfile != null) {
						// Built from the locked form fields plus the new password, and it keeps
						// the stored display name. If no stored id matches, the list is saved
						// unchanged.
						AccountProfile updated = new AccountProfile(login, password, vendor, endpoint,
							editingProfile.getDisplayName());
						Vector<AccountProfile> all = ZASToolkit.getAccounts(AddAccountActivity.this);
						for (int i = 0; i < all.size(); i++) {
							if (all.get(i).getId().equals(updated.getId())) { all.set(i, updated); break; }
						}
						ZASToolkit.saveAccounts(AddAccountActivity.this, all);
						// settings_password is updated only when the edited profile is the active
						// one.
						if (updated.getId().equals(ZASToolkit.getActiveAccountId(AddAccountActivity.this))) {
							ZASToolkit.setStringProperty(AddAccountActivity.this, "settings_password", password);
						}
						Toast.makeText(AddAccountActivity.this, "Hasło zaktualizowane.", Toast.LENGTH_SHORT).show();
						finish();
						return;
					}
					// An existing entry with the same id is replaced, so no profile is stored twice.
					AccountProfile newProfile = new AccountProfile(login, password, vendor, endpoint, null);
					Vector<AccountProfile> all = ZASToolkit.getAccounts(AddAccountActivity.this);
					// Stops at the first matching id. Reaching all.size() means no match, so the
					// profile is added at the end.
					int at = 0;
					while (at < all.size() && !all.get(at).getId().equals(newProfile.getId())) at++;
					if (at < all.size()) all.set(at, newProfile); else all.add(newProfile);
					ZASToolkit.saveAccounts(AddAccountActivity.this, all);
					// True for the first profile ever added, and after the active profile has been
					// deleted.
					if (ZASToolkit.getActiveAccountId(AddAccountActivity.this) == null) {
						ZASToolkit.setActiveAccountId(AddAccountActivity.this, newProfile.getId());
						ZASToolkit.setStringProperty(AddAccountActivity.this, "settings_login", login);
						ZASToolkit.setStringProperty(AddAccountActivity.this, "settings_password", password);
						ZASToolkit.setStringProperty(AddAccountActivity.this, "settings_vendor", vendor);
						ZASToolkit.setStringProperty(AddAccountActivity.this, "settings_endpoint", endpoint);
						// Nothing of a deleted account's session or list carries over to this one.
						ZASState.getInstance(AddAccountActivity.this).setCurrentSessionID(null);
						ZASState.getInstance(AddAccountActivity.this).setCurrentSyncEntity(null);
					} else if (newProfile.getId().equals(ZASToolkit.getActiveAccountId(AddAccountActivity.this))) {
						// The active profile added again: settings_password mirrors it, as in edit mode.
						ZASToolkit.setStringProperty(AddAccountActivity.this, "settings_password", password);
					}
					Toast.makeText(AddAccountActivity.this, "Profil dodany.", Toast.LENGTH_SHORT).show();
					finish();
				} else {
					// The form keeps its values, so the user can correct them and try again.
					tvVerifyStatus.setText(R.string.account_verify_failed);
					saveButton.setEnabled(true);
				}
			}
		}.execute("user", login, "password", password, "vendor", vendor, "api", String.valueOf(Build.VERSION.SDK_INT));
	}
}
