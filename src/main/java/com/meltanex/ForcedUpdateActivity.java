/*
 * Blocks the app behind a screen where the user can install an update or ask the server again
 * whether one is still required. Both actions disable the two buttons while they run and re-enable
 * them when done, through setButtonsEnabled, which posts the change to the UI thread so the
 * download worker can call it. The screen closes itself only when a recheck finds that no update
 * is required.
 */
package com.meltanex;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.meltanex.client.RemoteProcedure;
import com.meltanex.tools.ZASToolkit;
import com.meltanex.tools.ZASUpdateChecker;

/**
 * Blocking screen shown when {@link ZASToolkit#isClientUpdateRequired} is true.
 * Back-press is disabled so the user cannot bypass the update. Offers:
 *   - update now: fetch latest manifest + download and install
 *   - recheck: re-run AUTH and finish() if the update is no longer required
 *   - manage accounts: launch AccountManagerActivity
 */
public class ForcedUpdateActivity extends Activity {
	private TextView statusText;
	private Button updateNowButton;
	private Button recheckButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Applied before super.onCreate so the theme is set before any view is inflated.
		ZASToolkit.applyColorTheme(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.forcedupdate);

		setTitle(R.string.title_forced_update);

		statusText = (TextView) findViewById(R.id.forcedUpdateStatus);
		updateNowButton = (Button) findViewById(R.id.forcedUpdateNowButton);
		recheckButton = (Button) findViewById(R.id.forcedUpdateRecheckButton);

		updateNowButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				updateNowButtonClicked();
			}
		});

		recheckButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				recheckButtonClicked();
			}
		});

		findViewById(R.id.forcedUpdateManageAccountsLink).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens account management on top of this screen without finishing it.
				startActivity(new Intent(ForcedUpdateActivity.this, AccountManagerActivity.class));
			}
		});
	}

	@Override
	public void onBackPressed() {
		// Replaces the default back behaviour, so going back cannot leave the screen.
		Toast.makeText(this, R.string.forced_update_blocked_toast, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Posts the change to the UI thread, so the worker thread in updateNowButtonClicked can call
	 * it.
	 */
	private void setButtonsEnabled(final boolean enabled) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				updateNowButton.setEnabled(enabled);
				recheckButton.setEnabled(enabled);
			}
		});
	}

	/**
	 * Downloads on a new thread, using the update channel setting, or "release" when that setting
	 * is missing or blank.
	 */
	private void updateNowButtonClicked() {
		setButtonsEnabled(false);
		statusText.setText(R.string.forced_update_downloading);

		final String channel = ZASToolkit.getStringProperty(this, "settings_update_channel");
		final String updateChannel = (channel == null || channel.trim().length() == 0) ? "release" : channel;

		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					ZASUpdateChecker.UpdateManifest manifest = ZASUpdateChecker.fetchManifest(ForcedUpdateActivity.this, updateChannel);

					// With no manifest, the user is told the check failed and the buttons return
					// so they can try again.
					if (manifest == null) {
						ZASToolkit.showToastOnMainThread(ForcedUpdateActivity.this, getString(R.string.forced_update_check_failed));
						setButtonsEnabled(true);
						return;
					}

					// The buttons are re-enabled once downloadAndInstall returns.
					ZASUpdateChecker.downloadAndInstall(ForcedUpdateActivity.this, manifest.remoteFile, manifest.remoteMd5);
					setButtonsEnabled(true);
				} catch (Exception ex) {
					// Any exception from fetching or installing shows its message in a toast and
					// re-enables the buttons.
					ZASToolkit.showToastOnMainThread(ForcedUpdateActivity.this, "Błąd sprawdzania aktualizacji: " + ex.getMessage());
					setButtonsEnabled(true);
				}
			}
		}).start();
	}

	/**
	 * Sends an AUTH request with the stored login, password, vendor and SDK level to authorize.jsp
	 * under the saved endpoint.
	 */
	private void recheckButtonClicked() {
		setButtonsEnabled(false);
		statusText.setText(R.string.forced_update_checking);

		final String login = ZASToolkit.getStringProperty(this, "settings_login");
		final String password = ZASToolkit.getStringProperty(this, "settings_password");
		final String vendor = ZASToolkit.getStringProperty(this, "settings_vendor");
		final String endpoint = ZASToolkit.getStringProperty(this, "settings_endpoint");

		new RemoteProcedure(endpoint + "authorize.jsp", "AUTH", null, "ForcedUpdateActivity: recheck") {
			@Override
			public void onResponse(com.meltanex.client.RemoteProcedure.ResponseEnvelope result) {
				setButtonsEnabled(true);
				// Whether to close is decided by isClientUpdateRequired after the response, not by
				// the returned envelope.
				if (!ZASToolkit.isClientUpdateRequired(ForcedUpdateActivity.this))
					ForcedUpdateActivity.this.finish();
				else
					statusText.setText(R.string.forced_update_still_required);
			}
		}.execute(new String[] { "user", login, "password", password, "vendor", vendor, "api",
			String.valueOf(Build.VERSION.SDK_INT) });
	}
}
