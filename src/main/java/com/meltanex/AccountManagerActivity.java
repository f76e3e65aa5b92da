/*
 * Lists the stored account profiles, opens AddAccountActivity to add one or to edit a tapped one,
 * and deletes a profile after the user confirms. The list is reloaded from ZASToolkit on every
 * resume, so profiles saved by the form appear on return. Deleting removes the profile's account
 * and pictures directories and rewrites the stored list without it. If the deleted profile was
 * active, it also clears the active id and the four settings_ strings.
 */
package com.meltanex;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.meltanex.entities.AccountProfile;
import com.meltanex.tools.ZASToolkit;
import com.meltanex.ui.BaseListActivity;

import java.util.Vector;

public class AccountManagerActivity extends BaseListActivity {
	
	/**
	 * Replaced as a whole by buildList. The adapter reads this field directly, so each new
	 * assignment must be followed by notifyDataSetChanged.
	 */
	private Vector<AccountProfile> accounts = new Vector<AccountProfile>();
	private AccountAdapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.title_account_manager);
		setContentView(R.layout.accountmanagerlist);
		adapter = new AccountAdapter();
		setListAdapter(adapter);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Reloading here rather than in onCreate lets edits and additions made in
		// AddAccountActivity show up when the user comes back.
		buildList();
	}

	private void buildList() {
		accounts = ZASToolkit.getAccounts(this);
		adapter.notifyDataSetChanged();
		findViewById(R.id.accountSwitchHint).setVisibility(
			accounts.isEmpty() ? View.GONE : View.VISIBLE);
	}

	@Override
	public void onBackPressed() {
		// Blokuj powrót, jeśli nie ma żadnego profilu
		if (ZASToolkit.getAccounts(this).isEmpty()) {
			android.widget.Toast.makeText(this, R.string.account_onboarding_required,
				android.widget.Toast.LENGTH_LONG).show();
			return;
		}
		super.onBackPressed();
	}

	public void addAccountButtonClicked(View v) {
		Intent intent = new Intent(this, AddAccountActivity.class);
		startActivity(intent);
	}
	
	private void confirmDelete(final AccountProfile account) {
		String activeId = ZASToolkit.getActiveAccountId(this);
		final boolean isActive = account.getId().equals(activeId);
		final boolean isLast = accounts.size() == 1;
		// The active profile cannot be deleted while other profiles exist, and only the last
		// remaining profile can go while active. With two profiles, tapping delete on the active
		// one shows a toast and no dialog.
		if (isActive && !isLast) {
			Toast.makeText(this, R.string.account_delete_confirm_active, Toast.LENGTH_LONG).show();
			return;
		}
		// The pending count and isLast select one of four messages. With one profile and three
		// pending files, the dialog shows the last_pending text with 3.
		int pending = countRawPendingFiles(account.getId());
		String msg;
		if (isLast) {
			msg = pending > 0
				? getString(R.string.account_delete_confirm_last_pending, Integer.valueOf(pending))
				: getString(R.string.account_delete_confirm_last);
		} else {
			msg = pending > 0
				? getString(R.string.account_delete_confirm_pending, Integer.valueOf(pending))
				: getString(R.string.account_delete_confirm);
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(msg)
			.setCancelable(true)
			.setPositiveButton("Tak", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// isActive was computed when the dialog was built, not when Tak is pressed.
					deleteAccount(account, isActive);
				}
			})
			.setNegativeButton("Nie", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
		builder.create().show();
	}
	
	/**
	 * Adds the pictures-directory entries starting with ZASPIC to the account files starting with
	 * ZASRATE. Two pictures and one rating give 3. A missing pictures directory makes list()
	 * return null, which counts as zero.
	 */
	private int countRawPendingFiles(String accountId) {
		int count = 0;
		java.io.File picsDir = ZASToolkit.getPicturesDir(this, accountId);
		String[] files = picsDir.list();
		if (files != null) for (String f : files) if (f.startsWith("ZASPIC")) count++;
		for (String f : ZASToolkit.listAccountFiles(this, accountId))
			if (f.startsWith("ZASRATE")) count++;
		return count;
	}
	
	private void deleteAccount(AccountProfile account, boolean wasActive) {
		deleteRecursively(ZASToolkit.getAccountDir(this, account.getId()));
		deleteRecursively(ZASToolkit.getPicturesDir(this, account.getId()));
		Vector<AccountProfile> all = ZASToolkit.getAccounts(this);
		for (int i = 0; i < all.size(); i++) {
			// Removes only the first entry with a matching id. The break keeps the loop from
			// reading past the shifted index.
			if (all.get(i).getId().equals(account.getId())) { all.remove(i); break; }
		}
		ZASToolkit.saveAccounts(this, all);
		if (wasActive) {
			// Clears the credentials mirrored in the settings_ strings, so none of the deleted
			// profile's login details stay in use.
			ZASToolkit.setActiveAccountId(this, null);
			ZASToolkit.setStringProperty(this, "settings_login", "");
			ZASToolkit.setStringProperty(this, "settings_password", "");
			ZASToolkit.setStringProperty(this, "settings_vendor", "");
			ZASToolkit.setStringProperty(this, "settings_endpoint", "");
		}
		// After the last profile is deleted the list is empty, the switch hint is hidden, and
		// onBackPressed blocks leaving.
		buildList();
	}
	
	private void deleteRecursively(java.io.File dir) {
		// Children are deleted before the directory itself, because File.delete does not remove a
		// non-empty directory.
		if (dir == null || !dir.exists()) return;
		java.io.File[] files = dir.listFiles();
		if (files != null) for (java.io.File f : files) {
			if (f.isDirectory()) deleteRecursively(f); else f.delete();
		}
		dir.delete();
	}
	
	private class AccountAdapter extends android.widget.BaseAdapter {
		@Override
		public int getCount() { return accounts.size(); }
		@Override
		public Object getItem(int position) { return accounts.get(position); }
		@Override
		public long getItemId(int position) { return position; }
		
		@Override
		public View getView(int position, View convertView, android.view.ViewGroup parent) {
			if (convertView == null) {
				convertView = android.view.LayoutInflater.from(AccountManagerActivity.this)
					.inflate(R.layout.accountrow, parent, false);
			}
			final AccountProfile account = accounts.get(position);
			// Read for every row, so the active chip follows the current active id.
			String activeId = ZASToolkit.getActiveAccountId(AccountManagerActivity.this);
			boolean isActive = account.getId().equals(activeId);
			
			((TextView) convertView.findViewById(R.id.accountRowLabel))
				.setText(account.getLogin() + "@" + account.getVendor());
			((TextView) convertView.findViewById(R.id.accountRowSubtitle))
				.setText(account.getEndpoint());
			convertView.findViewById(R.id.accountRowActiveChip)
				.setVisibility(isActive ? View.VISIBLE : View.GONE);
			
			// Listeners are set again on every bind, because a recycled row may still hold
			// listeners for another profile.
			convertView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent(AccountManagerActivity.this, AddAccountActivity.class);
					intent.putExtra(AddAccountActivity.EXTRA_EDIT_ACCOUNT_ID, account.getId());
					startActivity(intent);
				}
			});
			convertView.findViewById(R.id.accountRowDelete)
				.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) { confirmDelete(account); }
				});
			return convertView;
		}
	}
}
