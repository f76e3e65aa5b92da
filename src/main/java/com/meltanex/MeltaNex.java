/*
 * Drives the main screen: a list of four task rows (five for "kontrole" vendors) whose counters
 * come from the shared sync entity in ZASState, an account spinner, and two HTML status labels for
 * sync age and pending transfers. onCreate builds the row maps, the SimpleAdapter and a one-second
 * timer task. onResume rebuilds the rows, registers this activity as a ZASState listener, starts
 * the tick and requests the upload and sync services; onPause removes the listener and the tick.
 * onSynchronized and the task-list receiver rewrite the row maps in place and re-set the adapter,
 * while validateStatus redraws both labels on each tick. Account switches wait for running
 * transfers, copy the profile into flat settings and recreate the activity.
 */
package com.meltanex;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.meltanex.entities.AccountProfile;
import com.meltanex.entities.SyncEntity;
import com.meltanex.providers.TaskListProvider;
import com.meltanex.providers.TaskListProviderProxy;
import com.meltanex.providers.TaskListReceiver;
import com.meltanex.services.SynchronizeService;
import com.meltanex.services.UploadService;
import com.meltanex.tools.ZASLogUploader;
import com.meltanex.tools.ZASLogger;
import com.meltanex.tools.ZASToolkit;
import com.meltanex.tools.ZASUpdateChecker;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;

public class MeltaNex extends NearByActivity implements ZASState.ZASStateListener {

	/**
	 * Backing list of the SimpleAdapter; it holds the row maps themselves, so putting a new
	 * "indicator" into a map changes what the list shows once refreshAdapter re-sets the adapter.
	 */
	private ArrayList<Hashtable<String, String>> rows = new ArrayList<Hashtable<String, String>>();
	private Hashtable<String, String> klejenie_Row = new Hashtable<String, String>();
	private Hashtable<String, String> naprawy_Row = new Hashtable<String, String>();
	private Hashtable<String, String> plakaty_Row = new Hashtable<String, String>();
	private Hashtable<String, String> dystrybucja_Row = new Hashtable<String, String>();
	private ListAdapter adapter = null;
	private ProgressDialog currentProgressDialog = null;
	private AlertDialog currentAlertDialog = null;
	/**
	 * Created together with the activity, so its posts run on the main thread; it carries both the
	 * one-second timerTask and the redraw posted by onSynchronized.
	 */
	private Handler timer = new Handler();
	private Runnable timerTask = null;
	/**
	 * True while the last tick saw data younger than settings_maxAge; validateStatus restarts the
	 * sync only when this flips from fresh to stale.
	 */
	private boolean wasValid = false;
	/**
	 * Counts validateStatus calls and is reset on every tenth, so the upload-service check runs on
	 * one call in ten.
	 */
	private int counter = 0;
	private Spinner accountSpinner = null;
	private Vector<AccountProfile> spinnerAccounts = null;
	/**
	 * Set just before the programmatic setSelection so the spinner's first onItemSelected, which
	 * reports that same selection, is swallowed instead of starting a switch.
	 */
	private boolean suppressNextAccountSelection = false;
	private AlertDialog waitingForTransferDialog = null;
	
	/* domyslny handler bledow */
	final Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
	/**
	 * Kept so onDestroy can tell whether this instance's handler is still the installed default
	 * before restoring defaultHandler.
	 */
	private Thread.UncaughtExceptionHandler crashHandler = null;
	private boolean wasDistPut = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Logs the stack trace of any uncaught exception, then hands it to the handler captured in
		// defaultHandler. That field is initialised before this one replaces it, so normal crash
		// handling still runs; onDestroy puts defaultHandler back, so a recreated activity does
		// not chain to this one.
		Thread.setDefaultUncaughtExceptionHandler(crashHandler = new Thread.UncaughtExceptionHandler() {
		    public void uncaughtException(Thread t, Throwable e) {

		        // Renders the full stack trace into one string so it is written to the app log as
		        // a single entry.
		        final StringWriter result = new StringWriter();
		        final PrintWriter printWriter = new PrintWriter(result);
		        e.printStackTrace(printWriter);
		        ZASLogger.log(MeltaNex.this, "MeltaNex FC [v5.02]", result.toString());
		        
		        /* przekazuje do domyslnego */
		        defaultHandler.uncaughtException(t, e);
		    }
		});        
		ZASLogger.log(MeltaNex.this, "MeltaNex", "Application start [v5.02]");
		PreferenceManager.setDefaultValues(this, R.xml.settings, false);
		setContentView(R.layout.main);
		findViewById(R.id.sendDebugLogButton).setVisibility(View.VISIBLE);
		ZASToolkit.seedDefaultGlobalSideOrderIfMissing(this);
		// Cleanup failures are printed and swallowed, so they never stop the screen from being
		// built.
		try {
			ZASToolkit.cleanPhotos(MeltaNex.this);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		try {
			ZASToolkit.cleanOldRatingFiles(MeltaNex.this);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		if (ZASToolkit.getBooleanProperty(this, "settings_check_updates_on_start")) {
			ZASUpdateChecker.checkForUpdate(MeltaNex.this, true);
		}

		// Each row is a map keyed by the names bound in the adapter below; "indicator" reads "N/a"
		// until a sync entity provides counts.
		klejenie_Row.put("label", "KLEJENIE");
		klejenie_Row.put("indicatorTitle", "do zrobienia:");
		klejenie_Row.put("indicator", "N/a");
		klejenie_Row.put("icon", String.valueOf(R.drawable.glu));

		naprawy_Row.put("label", "NAPRAWY");
		naprawy_Row.put("indicatorTitle", "do zrobienia:");
		naprawy_Row.put("indicator", "N/a");
		naprawy_Row.put("icon", String.valueOf(R.drawable.tick));

		plakaty_Row.put("label", "PLAKATY");
		plakaty_Row.put("indicatorTitle", "do odbioru:");
		plakaty_Row.put("indicator", "N/a");
		plakaty_Row.put("icon", String.valueOf(R.drawable.poster));

		dystrybucja_Row.put("label", "PL. DYSTRYBUCJA");
		dystrybucja_Row.put("indicatorTitle", "ilo\u015b\u0107:");
		dystrybucja_Row.put("indicator", "N/a");
		dystrybucja_Row.put("icon", String.valueOf(R.drawable.dist));
		
		// The order matters: onListItemClick maps list positions 0 to 3 onto these rows in this
		// order.
		rows.clear();
		rows.add(klejenie_Row);
		rows.add(naprawy_Row);
		rows.add(plakaty_Row);
		rows.add(dystrybucja_Row);

		/** dla vendora "kontrole" dodatkowy wiersz napraw */
		if (ZASToolkit.getStringProperty(MeltaNex.this, "settings_vendor").startsWith("kontrole")) {
			// The fifth entry is the same map object as the second, so it shows the repairs label
			// and count, while a tap on position 4 opens the checks list.
			rows.add(naprawy_Row);
		}

		// Keys map position by position onto the view ids; "icon" holds a drawable id as a string,
		// which SimpleAdapter parses to set the image.
		adapter = new SimpleAdapter(MeltaNex.this, rows, R.layout.inconlistitem,
				new String[] { "label", "indicator", "indicatorTitle", "icon" }, new int[] {
						R.id.itemLabel, R.id.itemIndicator, R.id.itemIndicatorTitle, R.id.itemIcon });
		
		refreshAdapter();
		
		// Reschedules itself one second after each run; onResume posts it and onPause and
		// onDestroy remove it, so it ticks only while the screen is in front.
		timerTask = new Runnable() {
			
			@Override
			public void run() {
				validateStatus();
				timer.postDelayed(this, 1000);
			}
		};
		// Each call rebuilds the adapter from a fresh read of the accounts, which is why onResume
		// calls it again.
		setupAccountSpinner();
	}

	/**
	 * Konfiguruje spinner wyboru aktywnego konta.
	 */
	private void setupAccountSpinner() {
		accountSpinner = (Spinner) findViewById(R.id.accountSpinner);
		spinnerAccounts = ZASToolkit.getAccounts(this);

		// With no accounts the spinner is hidden and no listener is attached; onResume then sends
		// the user to the account manager.
		if (spinnerAccounts.isEmpty()) {
			accountSpinner.setVisibility(View.GONE);
			return;
		}
		accountSpinner.setVisibility(View.VISIBLE);
		// With a single account the spinner is shown but cannot be changed.
		accountSpinner.setEnabled(spinnerAccounts.size() >= 2);

		ArrayAdapter<AccountProfile> spinnerAdapter = new ArrayAdapter<AccountProfile>(this,
				R.layout.info_two_line_item, spinnerAccounts) {

			// Shared by the closed view and the drop-down: the closed view shows "login@vendor"
			// plus a down arrow when the spinner is enabled, and the drop-down adds a second line
			// with that account's pending transfers, e.g. 3 gives "3 oczekujących" and 0 gives
			// "Brak oczekujących".
			private View buildRow(int position, View convertView, ViewGroup parent, boolean isDropDown) {
				// Recycled rows come back with their old state, so both branches below set the
				// second line's visibility explicitly.
				if (convertView == null) {
					convertView = LayoutInflater.from(getContext())
							.inflate(R.layout.info_two_line_item, parent, false);
				}
				AccountProfile account = getItem(position);

				String primaryLabel = account.getLogin() + "@" + account.getVendor();
				if (!isDropDown && accountSpinner.isEnabled()) {
					primaryLabel += "  \u25be";
				}
				TextView primary = (TextView) convertView.findViewById(android.R.id.text1);
				primary.setText(primaryLabel);

				TextView secondary = (TextView) convertView.findViewById(android.R.id.text2);
				if (isDropDown) {
					int pending = ZASToolkit.countPendingTransfers(MeltaNex.this, account.getId());
					secondary.setText(pending > 0
							? pending + " oczekuj\u0105cych"
							: "Brak oczekuj\u0105cych");
					secondary.setVisibility(View.VISIBLE);
				} else {
					secondary.setVisibility(View.GONE);
				}

				convertView.setBackgroundColor(ContextCompat.getColor(MeltaNex.this, R.color.color_account_spinner_bg));
				return convertView;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				return buildRow(position, convertView, parent, false);
			}

			@Override
			public View getDropDownView(int position, View convertView, ViewGroup parent) {
				return buildRow(position, convertView, parent, true);
			}
		};
		accountSpinner.setAdapter(spinnerAdapter);

		// Wyznacz index aktywnego konta - ustaw ALE z blokada callbacka.
		String activeId = ZASToolkit.getActiveAccountId(this);
		// If no profile id equals the active id, the flag is not set and no selection is made, so
		// the callback for the spinner's initial position is handled by the checks in
		// onItemSelected.
		for (int i = 0; i < spinnerAccounts.size(); i++) {
			if (spinnerAccounts.get(i).getId().equals(activeId)) {
				suppressNextAccountSelection = true;
				accountSpinner.setSelection(i, false);
				break;
			}
		}

		accountSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				if (suppressNextAccountSelection) {
					suppressNextAccountSelection = false;
					return;
				}
				// Reselecting the account that is already active does nothing; only a different id
				// reaches switchToAccount.
				AccountProfile selected = spinnerAccounts.get(position);
				String currentId = ZASToolkit.getActiveAccountId(MeltaNex.this);
				if (selected.getId().equals(currentId)) return;
				switchToAccount(selected);
			}

			@Override public void onNothingSelected(AdapterView<?> parent) { }
		});
	}

	/** Zmienia aktywne konto; jesli trwa transfer, czeka na jego zakonczenie. */
	private void switchToAccount(AccountProfile next) {
		// Sprawdz czy trwa jakis transfer - jesli tak czekamy.
		ZASState.getInstance(this).setAccountSwitchRequested(true);
		// The switch-requested flag is raised before this check and stays raised while waiting,
		// until commitAccountSwitch clears it.
		if (ZASState.getInstance(this).isAnyTransferInProgress()) {
			AlertDialog.Builder b = new AlertDialog.Builder(this);
			b.setMessage("Czekam na zako\u0144czenie trwaj\u0105cego transferu\u2026");
			b.setCancelable(false);
			// The dialog cannot be cancelled, so the user cannot leave the wait; it closes only
			// when the poll below finds no transfer running.
			waitingForTransferDialog = b.create();
			waitingForTransferDialog.show();
			final Handler h = new Handler();
			// Polls ZASState every 300 ms on a main-thread Handler; each run either posts itself
			// again or dismisses the dialog and commits the switch.
			h.postDelayed(new Runnable() {
				@Override public void run() {
					if (ZASState.getInstance(MeltaNex.this).isAnyTransferInProgress()) {
						h.postDelayed(this, 300);
					} else {
						waitingForTransferDialog.dismiss();
						waitingForTransferDialog = null;
						commitAccountSwitch(next);
					}
				}
			}, 300);
		} else {
			commitAccountSwitch(next);
		}
	}

	private void commitAccountSwitch(AccountProfile next) {
		// The request flag is cleared first; then the active id and the flat login, password,
		// vendor and endpoint settings are overwritten with the new profile's values.
		ZASState.getInstance(this).setAccountSwitchRequested(false);
		ZASToolkit.setActiveAccountId(this, next.getId());
		// Kopia danych konta do plaskich ustawien
		ZASToolkit.setStringProperty(this, "settings_login", next.getLogin());
		ZASToolkit.setStringProperty(this, "settings_password", next.getPassword());
		ZASToolkit.setStringProperty(this, "settings_vendor", next.getVendor());
		ZASToolkit.setStringProperty(this, "settings_endpoint", next.getEndpoint());
		// Czyszczenie sesji i danych synchro - inne konto ma nowa sesje
		ZASState.getInstance(this).setCurrentSessionID(null);
		ZASState.getInstance(this).setCurrentSyncEntity(null);
		// Orphan recovery dla nowego konta
		ZASToolkit.recoverOrphanedTransfers(this, next.getId());
		// recreate runs onDestroy and onCreate again, which stops the tick, restores the crash
		// handler and rebuilds rows and spinner for the new account.
		recreate();
	}

	public void refreshAdapter() {
		// Re-setting the same adapter is what makes the list redraw the mutated row maps.
		setListAdapter(adapter);
	}

	/** przycisk do szybkiego wysylania logow */
	public void sendDebugLogButtonClicked(View v) {
		// Asks for confirmation first; only "Tak" uploads today's log, while "Nie" just closes the
		// dialog.
		AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setMessage("Na pewno wysłać log?").setCancelable(false)
        .setPositiveButton("Tak", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				ZASLogUploader.uploadTodayLog(MeltaNex.this);
			}
		})
        .setNegativeButton("Nie", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});
        AlertDialog alert = b.create();
        alert.show();
	}
	
	@Override
	protected void onDestroy() {
		// Stops the tick so the Runnable no longer fires once the activity is gone.
		timer.removeCallbacks(timerTask);
		// Restores only if this instance's handler is still installed; a handler set later, e.g.
		// by a newer instance's onCreate, is left in place.
		if (Thread.getDefaultUncaughtExceptionHandler() == crashHandler)
			Thread.setDefaultUncaughtExceptionHandler(defaultHandler);
		super.onDestroy();
	}

	@Override
	public void onSynchronized(int result) {
		// The two error results each show their own toast. Any other value updates the counts
		// silently.
		if (result == ZASState.SYNC_STATUS_ERROR) {
			Toast.makeText(MeltaNex.this, "Synchronizacja nieudana - b\u0142\u0105d serwera lub logowania.", Toast.LENGTH_LONG).show();
		} else if (result == ZASState.SYNC_STATUS_CONFIG_ERROR) {
			Toast.makeText(MeltaNex.this, "Synchronizacja nieudana - sprawd\u017a login/has\u0142o/vendor w ustawieniach.", Toast.LENGTH_LONG).show();
		}
		// swapLists runs before the entity is read, for every result including the error ones.
		ZASToolkit.swapLists(this);
		// Without a sync entity the rows keep their current indicators and no redraw is posted.
		if (ZASState.getInstance(this).getCurrentSyncEntity() == null)
			return;
		int jobCount = ZASState.getInstance(MeltaNex.this).getCurrentSyncEntity().getJobs().size();
		int plakatyDoOdbioru = ZASState.getInstance(MeltaNex.this).getCurrentSyncEntity().getPendingPostersCount();
		int plakatyDoWywieszenia = ZASState.getInstance(MeltaNex.this).getCurrentSyncEntity().getAckedPostersCount();
		int plakatyDystri = ZASState.getInstance(MeltaNex.this).getCurrentSyncEntity().getPosterDistCount();

		// A job counts as a correction when popr_zdj is "true" or symb_oceny is OD, SL or US; for
		// three jobs ("true","XX"), ("false","OD"), ("false","AB") this gives 2, and the row reads
		// "3 / 2".
		int jobPopraw = 0;
		for (int a = 0; a < jobCount; a++) {
			String popr_zdj = ZASState.getInstance(MeltaNex.this).getCurrentSyncEntity().getJobs().get(a).getPopr_zdj();
			String symb_oceny = ZASState.getInstance(MeltaNex.this).getCurrentSyncEntity().getJobs().get(a).getSymb_oceny();
			if (popr_zdj.equals("true") || symb_oceny.equals("OD") || symb_oceny.equals("SL") || symb_oceny.equals("US")) {
				jobPopraw++;
			}
		}

		int repairCount = ZASState.getInstance(MeltaNex.this).getCurrentSyncEntity().getRepairs().size();

		klejenie_Row.put("indicator", "" + jobCount + " / " + jobPopraw);
		naprawy_Row.put("indicator", "" + repairCount);
		plakaty_Row.put("indicator", "" + plakatyDoOdbioru + "/" + plakatyDoWywieszenia);
		dystrybucja_Row.put("indicator", "" + plakatyDystri);

		// The maps are updated directly, but the adapter is re-set through timer so that step runs
		// on the main thread.
		timer.post(new Runnable() {
			@Override
			public void run() {
				refreshAdapter();
			}
		});
	}

	@Override
	protected void onResume() {
		// Brak kont -> ekran wprowadzenia konta.
		if (ZASToolkit.getAccounts(this).isEmpty()) {
			startActivity(new android.content.Intent(this, AccountManagerActivity.class));
			super.onResume();
			return;
		}
		// Wymagana aktualizacja klienta -> blokuj UI.
		if (ZASToolkit.isClientUpdateRequired(this)) {
			startActivity(new android.content.Intent(this, ForcedUpdateActivity.class));
			super.onResume();
			return;
		}
		setTitle("ZASMobile ver. 5.02");
		ZASLogger.log(this, "MeltaNex", "Resuming main activity");

		// Spinner po powrocie z innych activities - items moglo sie zmienic.
		// Re-binding adaptera gwarantuje aktualny UI.
		setupAccountSpinner();
		
		// Rows are rebuilt because settings_vendor may have changed while another screen was open,
		// which adds or drops the fifth row.
		rows.clear();
		rows.add(klejenie_Row);
		rows.add(naprawy_Row);
		rows.add(plakaty_Row);
		rows.add(dystrybucja_Row);
		
		/** dla vendora "kontrole" dodatkowy wiersz napraw */
		if (ZASToolkit.getStringProperty(MeltaNex.this, "settings_vendor").startsWith("kontrole")) {
			rows.add(naprawy_Row);
		}
		
		// Pairs with removeStateListener in onPause, so onSynchronized arrives only while the
		// screen is resumed.
		ZASState.getInstance(this).addStateListener(this);
		super.onResume();
		// Removing before posting keeps a single chain of ticks running.
		timer.removeCallbacks(timerTask);
		timer.post(timerTask);
		
		Log.d("ZASClinet", "####### Attempting to start uploadService");
		Intent uploadService = new Intent(this, UploadService.class);
		// The platform can refuse to start a service when the app is not in the foreground; the
		// refusal is logged and the rest of onResume still runs.
		try {
			this.startService(uploadService);
		} catch (RuntimeException e) {
			ZASLogger.log(this, "MeltaNex", "onResume - startService(UploadService) odrzucony: " + e);
		}

		// Dismisses a not-configured dialog left open when the user went to the account manager
		// from it.
		if (currentAlertDialog != null) {
			currentAlertDialog.dismiss();
		}
		
		// Computes the same counts as onSynchronized, except that the distribution row is not
		// touched here and keeps its previous text.
		if (ZASState.getInstance(MeltaNex.this).getCurrentSyncEntity() != null) {
			int jobCount = ZASState.getInstance(MeltaNex.this).getCurrentSyncEntity().getJobs().size();
			int plakatyDoOdbioru = ZASState.getInstance(MeltaNex.this).getCurrentSyncEntity().getPendingPostersCount();
			int plakatyDoWywieszenia = ZASState.getInstance(MeltaNex.this).getCurrentSyncEntity().getAckedPostersCount();
			int jobPopraw = 0;

			for (int a = 0; a < jobCount; a++) {
				String popr_zdj = ZASState.getInstance(MeltaNex.this).getCurrentSyncEntity().getJobs().get(a).getPopr_zdj();
				String symb_oceny = ZASState.getInstance(MeltaNex.this).getCurrentSyncEntity().getJobs().get(a).getSymb_oceny();
				if (popr_zdj.equals("true") || symb_oceny.equals("OD") || symb_oceny.equals("SL") || symb_oceny.equals("US")) {
					jobPopraw++;
				}
			}

			klejenie_Row.put("indicator", "" + jobCount + " / " + jobPopraw);

			int repairCount = ZASState.getInstance(MeltaNex.this).getCurrentSyncEntity().getRepairs().size();
			naprawy_Row.put("indicator", "" + repairCount);
			plakaty_Row.put("indicator", "" + plakatyDoOdbioru + "/" + plakatyDoWywieszenia);
		} else {
			klejenie_Row.put("indicator", "N/a");
			naprawy_Row.put("indicator", "N/a");
			plakaty_Row.put("indicator", "N/a");
		}
		
		refreshAdapter();
		// A sync is requested on every resume; its outcome comes back through onSynchronized.
		try {
			this.startService(new android.content.Intent(this, SynchronizeService.class));
		} catch (RuntimeException e) {
			ZASLogger.log(this, "MeltaNex", "onResume - startService(SynchronizeService) odrzucony: " + e);
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		ZASState.getInstance(this).removeStateListener(this);
		timer.removeCallbacks(timerTask);
	}
	
	public void not_synchronize() {
		
		/* kontekst do dialogu */
		final Context activity = MeltaNex.this;
		
		// Callbacks for a single list request; each outcome path calls validateStatus so the
		// labels reflect the new state at once.
		TaskListReceiver receiver = new TaskListReceiver() {

			@Override
			public void onListUnavailable() {
				showListUnavailableDialog(MeltaNex.this);
				validateStatus();
			}

			@Override
			public void onListReceived(SyncEntity list, int listSource) {
				ZASState.getInstance(MeltaNex.this).setCurrentSyncEntity(list);

				// Here the jobs row shows only the job count, without the correction count that
				// onSynchronized and onResume add.
				int jobCount = list.getJobs().size();
				klejenie_Row.put("indicator", "" + jobCount);

				int repairCount = list.getRepairs().size();
				naprawy_Row.put("indicator", "" + repairCount);

				int plakatCount = list.getPosters().size();				
				int plakatyDoOdbioru = ZASState.getInstance(MeltaNex.this).getCurrentSyncEntity().getPendingPostersCount();
				int plakatyDoWywieszenia = ZASState.getInstance(MeltaNex.this).getCurrentSyncEntity().getAckedPostersCount();
				plakaty_Row.put("indicator", "" + plakatyDoOdbioru + "/" + plakatyDoWywieszenia);
				
				refreshAdapter();

				// The sync_done toast appears only for a list from the network.
				if (listSource == TaskListProvider.LIST_SOURCE_NETWORK) {
					
					Toast.makeText(activity, getString(R.string.sync_done), Toast.LENGTH_SHORT).show();
				}
				
				validateStatus();
			}

			@Override
			public void onReturn() {
				// Clears the busy flag set before receiveList and closes the progress dialog if
				// one was shown.
				ZASState.getInstance(MeltaNex.this).setIsBeingSynchronized(false);
				if (currentProgressDialog != null) {
					currentProgressDialog.dismiss();					
				}
			}

			@Override
			public void onListInvalidated() {
				showApplicationNotConfiguredDialog(activity);
				validateStatus();
			}

			@Override
			public void onApplicationNotConfigured() {
				showApplicationNotConfiguredDialog(activity);
				validateStatus();
			}
			
		};

		// A request already in progress is not doubled; this call then returns without showing a
		// dialog.
		if (ZASState.getInstance(MeltaNex.this).isBeingSynchronized()) {
			return;
		}
		
		// The dialog is cancelable, and cancelling it asks the proxy to drop the request made with
		// this same receiver.
		currentProgressDialog = ProgressDialog.show(MeltaNex.this, "", getString(R.string.please_wait), true, true, new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				TaskListProviderProxy.getInstance().cancel(MeltaNex.this, receiver);
			}
		});
		
		/* ustanawiam status ze obecnie pracuje */
		ZASState.getInstance(MeltaNex.this).setIsBeingSynchronized(true);
		TaskListProviderProxy.getInstance().receiveList(MeltaNex.this, receiver);
	}

	/** Resolve a named color resource to a "#RRGGBB" hex string for use in HTML. */
	private String colorHex(int colorResId) {
		// Drops the alpha byte: e.g. 0xFF33AA55 masked to 0x33AA55 formats as "#33AA55", always
		// six hex digits with leading zeros kept.
		int color = ContextCompat.getColor(this, colorResId);
		return String.format("#%06X", color & 0x00FFFFFF);
	}

	public void validateStatus() {
		// Called by every tick and also by the receiver callbacks, so "every tenth call" equals
		// about ten seconds only when the tick alone drives it.
		counter++;
		File photosDir = ZASToolkit.getActivePicturesDir(MeltaNex.this);
		int pictureCount = 0;
		// Counts files whose names start with ZASPIC; a missing folder or a null listing counts as
		// zero.
		if (photosDir.exists()) {
			String[] list = photosDir.list();
			if (list != null) {
				for (int i = 0; i < list.length; i++) {
					if (list[i].startsWith("ZASPIC")) {
						pictureCount++;
					}
				}
			}
		}
		
		// On every tenth call the upload service is started only if photos are waiting and it is
		// not already running; otherwise the reason is logged.
		if((counter % 10) == 0) {
			counter = 0;
			/**
                * Co 10 sekund sprwdza czy jest uruchomiony serwis do wysylania zdjec
                * Zabezpieczenie
                */
                if (pictureCount > 0 && !ZASToolkit.isServiceRunning(MeltaNex.this, "com.meltanex.services.UploadService")) {
                    Log.d("MeltaNex","####### Attempting to start uploadService");
                    Intent uploadService = new Intent(MeltaNex.this, UploadService.class);
                            try {
                                    this.startService(uploadService);
                            } catch (Exception e) {
                                    /* startService moze zostac odrzucony gdy UI pracuje w tle */
                                    Log.d("MeltaNex","####### Unable to start uploadService (likely backgrounded): " + e);
                            }
                } else {
                    if (pictureCount == 0) {
                        Log.d("MeltaNex","####### No pending uploads, skipping uploadService");
                    } else {
                        Log.d("MeltaNex","####### Aborting service already running...");
                    }
                }
		}

		String accountId = ZASToolkit.getActiveAccountId(MeltaNex.this);
		int pendingTransfers = ZASToolkit.countPendingTransfers(MeltaNex.this, accountId);
		// Uses the ok color when nothing is pending and the pending color otherwise; e.g. 2
		// pending gives a pending-colored dot and "TRANSFER:" followed by 2.
		String transferColor = (pendingTransfers == 0)
				? colorHex(R.color.color_row_status_ok)
				: colorHex(R.color.color_row_status_pending);
		String transferLabel = "<font color=\"" + transferColor + "\"><big>&#9679;</big> TRANSFER:</font> &nbsp;&nbsp;" + pendingTransfers;

		TextView syncStatusLabel = (TextView) findViewById(R.id.syncStatusLabel);
		TextView transferStatusLabel = (TextView) findViewById(R.id.transferStatusLabel);
		
		// If the layout lacks either label nothing is drawn, though the counter and the upload
		// check above have already run.
		if (syncStatusLabel == null || transferStatusLabel == null) {
			return;
		}
		
		transferStatusLabel.setVisibility(View.VISIBLE);
		transferStatusLabel.setText(Html.fromHtml(transferLabel));
		
		syncStatusLabel.setVisibility(View.VISIBLE);
        
		if (ZASState.getInstance(MeltaNex.this).getCurrentSyncEntity() == null) {
			
			String syncColor = colorHex(R.color.color_text_secondary);
			String syncLabel = "<font color=\"" + syncColor + "\"><big>&#9679;</big> SYNCHRO:</font> &nbsp;&nbsp;N/a...";
			syncStatusLabel.setText(Html.fromHtml(syncLabel));

		} else {
						
			long syncTimestamp = ZASState.getInstance(MeltaNex.this).getCurrentSyncEntity().getTimestamp();
			
			// settings_maxAge is compared directly with a millisecond difference; a value that is
			// not a whole number makes Long.parseLong throw on this tick.
			long maxAge = Long.parseLong(ZASToolkit.getStringProperty(MeltaNex.this, "settings_maxAge"));
			long timeDiffInMilis = System.currentTimeMillis() - syncTimestamp;
			String color = colorHex(R.color.color_row_status_ok);
			// Older data turns the label alert-colored; the service start below happens only on
			// the first stale tick after a fresh one, not on every tick.
			if (timeDiffInMilis > maxAge) {
				color = colorHex(R.color.color_row_status_alert);
				
				if (wasValid) {
					wasValid = false;
					
					/* dane przeterminowane - ponowne uruchomienie synchronizacji */
					startService(new Intent(MeltaNex.this, SynchronizeService.class));
				}
			} else {
				wasValid = true;
			}
			
			/* kropka statusu pokazuje trwajaca synchronizacje, napis - wiek danych */
			String dotColor = color;
			// During a running sync the dot takes the pending color while the "SYNCHRO:" text
			// keeps the age color.
			if (ZASState.getInstance(MeltaNex.this).isBeingSynchronized()) {
				dotColor = colorHex(R.color.color_row_status_pending);
			}
			
			// Splits the age into parts: 3,725,000 ms gives 1 h with 125,000 left, then 2 m with
			// 5,000 left, then 5 s, shown as "1h:2m:5s"; hours are not wrapped at 24.
			int hours = (int) (timeDiffInMilis / (1000 * 60 * 60L));
			timeDiffInMilis = timeDiffInMilis - (1000 * 60 * 60L * hours);

			int minutes = (int) (timeDiffInMilis / (1000 * 60));
			timeDiffInMilis = timeDiffInMilis - (1000 * 60 * minutes);

			int seconds = (int) (timeDiffInMilis / (1000));
			timeDiffInMilis = timeDiffInMilis - (1000 * seconds);
			
			String spaces = "&nbsp;&nbsp;";
			String ageText = spaces + hours + "h:" + minutes + "m:" + seconds + "s";
			String label = "<font color=\"" + dotColor + "\"><big>&#9679;</big></font><font color=\"" + color + "\"> SYNCHRO:</font> " + ageText;
			syncStatusLabel.setText(Html.fromHtml(label));
			syncStatusLabel.postInvalidate();
		}
		
	}
	
	/**
	 * Tapping the sync label requests a network sync, the same request the force-sync menu item
	 * sends.
	 */
	public void syncStatusLabelClicked(View v) {
		Intent synchronizeIntent = new Intent(MeltaNex.this, SynchronizeService.class);
		synchronizeIntent.putExtra("forceNetwork", true);
		startService(synchronizeIntent);
	}

	public void transferStatusLabelClicked(View v) {
		Intent i = new Intent(MeltaNex.this, PhotoListActivity.class);
		startActivity(i);
	}
	
	@Override
	protected void onListItemClick(ListView listView, View v, int position, long id) {
		Intent i = null;
		// Before any sync entity exists, taps on rows do nothing.
		if (ZASState.getInstance(MeltaNex.this).getCurrentSyncEntity() == null) {
			return;
		}
		// Positions 0 to 3 are the fixed rows; position 4 exists only for "kontrole" vendors and
		// opens the checks list.
		switch (position) {
		case 0:
			// For each row, a null list ignores the tap and an empty list shows a toast instead of
			// opening the screen.
			if (ZASState.getInstance(MeltaNex.this).getCurrentSyncEntity().getJobs() == null) {
				return;
			}
			
			if (ZASState.getInstance(MeltaNex.this).getCurrentSyncEntity().getJobs().size() > 0) {
				i = new Intent(this, JobListActivity.class);
				startActivity(i);
				
			} else {
				Toast.makeText(MeltaNex.this, "Brak zada\u0144 do realizacji, spr\u00f3buj p\u00f3\u017aniej", Toast.LENGTH_SHORT).show();
			}
			break;
		case 1:
			if (ZASState.getInstance(MeltaNex.this).getCurrentSyncEntity().getRepairs() == null) {
				return;
			}
			
			if (ZASState.getInstance(MeltaNex.this).getCurrentSyncEntity().getRepairs().size() > 0) {
				i = new Intent(this, RepairListActivity.class);
				startActivity(i);
			} else {
				Toast.makeText(MeltaNex.this, "Brak zada\u0144 do realizacji, spr\u00f3buj p\u00f3\u017aniej", Toast.LENGTH_SHORT).show();
			}
			break;
		case 2:
			if (ZASState.getInstance(MeltaNex.this).getCurrentSyncEntity().getPosters() == null) {
				return;
			}
			
			if (ZASState.getInstance(MeltaNex.this).getCurrentSyncEntity().getPosters().size() > 0) {
				i = new Intent(this, PosterListActivity.class);
				startActivity(i);
			} else {
				Toast.makeText(MeltaNex.this, "Brak zada\u0144 do realizacji, spr\u00f3buj p\u00f3\u017aniej", Toast.LENGTH_SHORT).show();
			}
			break;
		case 3:
			if (ZASState.getInstance(MeltaNex.this).getCurrentSyncEntity().getPosterDists() == null) {
				return;
			}
			
			if (ZASState.getInstance(MeltaNex.this).getCurrentSyncEntity().getPosterDists().size() > 0) {
				i = new Intent(this, PosterDistGroupsActivity.class);
				startActivity(i);
			} else {
				Toast.makeText(MeltaNex.this, "Brak zada\u0144 do realizacji, spr\u00f3buj p\u00f3\u017aniej", Toast.LENGTH_SHORT).show();
			}
			break;
		case 4:
			if (ZASState.getInstance(MeltaNex.this).getCurrentSyncEntity().getChecks() == null) {
				return;
			}
			
			if (ZASState.getInstance(MeltaNex.this).getCurrentSyncEntity().getChecks().size() > 0) {
				i = new Intent(this, CheckListActivity.class);
				startActivity(i);
			} else {
				Toast.makeText(MeltaNex.this, "Brak zada\u0144 do realizacji, spr\u00f3buj p\u00f3\u017aniej", Toast.LENGTH_SHORT).show();
			}
			break;
		}
		
	}
	
	/* Menu */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater mi = getMenuInflater();
		mi.inflate(R.menu.main_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Each handled item returns true; any other id goes to the superclass.
		switch (item.getItemId()) {
		case R.id.settings:
			startActivity(new Intent(MeltaNex.this, SettingsActivity.class));
			return true;
		case R.id.accounts:
			startActivity(new Intent(MeltaNex.this, AccountManagerActivity.class));
			return true;
		case R.id.transfers:
			startActivity(new Intent(MeltaNex.this, PhotoListActivity.class));
			return true;
		case R.id.photoGallery:
			startActivity(new Intent(MeltaNex.this, PhotoGalleryActivity.class));
			return true;
		case R.id.forcesync:
			Intent synchronizeIntent = new Intent(MeltaNex.this, SynchronizeService.class);
			synchronizeIntent.putExtra("forceNetwork", true);
			startService(synchronizeIntent);
			return true;
		case R.id.checkupdate:
			ZASUpdateChecker.checkForUpdate(MeltaNex.this, false);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/* dialog blednych danych startowych */
	public void showApplicationNotConfiguredDialog(final Context activity) {
        // Stored in currentAlertDialog so onResume can dismiss it after the account manager
        // returns; it is not cancelable, and its only button opens the account manager.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.app_not_confiured))
        .setCancelable(false)
        .setPositiveButton(getString(R.string.btn_settings), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				startActivity(new Intent(activity, AccountManagerActivity.class));
			}
		});
        currentAlertDialog = builder.create();
        currentAlertDialog.show();
	}
	
	public void showListUnavailableDialog(final Context activity) {
		// Not cancelable, and its only button finishes the activity.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.list_unavailable))
               .setCancelable(false)
               .setPositiveButton(getString(R.string.btn_termiate), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						MeltaNex.this.finish();
						
					}				
				});
        AlertDialog alert = builder.create();
        alert.show();
	}

	@Override
	public void onUploadProgressUpdate(String fileName, int sendedBytes) {
		/* nie wykorzystywane, lecz interfejs to wymusza ;c */
	}

	@Override
	protected void onNearbyLocationFound(String location) {
		// Both nearby callbacks let the superclass run first, then look the location up in the
		// current job and repair lists.
		super.onNearbyLocationFound(location);
		search(location, null);
	}
	
	@Override
	protected void onNearbyBillboardFound(String location, String side) {
		super.onNearbyBillboardFound(location, side);
		search(location, side);
	}
	
	private void search(String location, String side) {
		
		// Without a side only the location number is matched; with one, both location and side
		// must match. Jobs are searched before repairs, so a location present in both opens the
		// job list.
		if (side == null) {
			
			if (ZASToolkit.findJobByLocationNumber(this, location) != null) {
				// A match found while the list is empty returns without opening anything and
				// without the toast.
				if (ZASState.getInstance(MeltaNex.this).getCurrentSyncEntity().getJobs().size() > 0) {
					Intent nfcEvent = new Intent(this, JobListActivity.class);
					nfcEvent.putExtra("NFCQueryLocation", location);
					startActivity(nfcEvent);
				}
				return;
			}
			
			if (ZASToolkit.findRepairByLocationNumber(this, location) != null) {
				if (ZASState.getInstance(MeltaNex.this).getCurrentSyncEntity().getRepairs().size() > 0) {
					Intent nfcEvent = new Intent(this, RepairListActivity.class);
					nfcEvent.putExtra("NFCQueryLocation", location);
					startActivity(nfcEvent);
				}
				return;
			}
			
		} else {
			if (ZASToolkit.findJobByLocationNumberAndSide(this, location, side) != null) {
				if (ZASState.getInstance(MeltaNex.this).getCurrentSyncEntity().getJobs().size() > 0) {
					Intent nfcEvent = new Intent(this, JobListActivity.class);
					nfcEvent.putExtra("NFCQueryLocation", location);
					nfcEvent.putExtra("NFCQuerySide", side);
					startActivity(nfcEvent);
				}
				return;
			}
			
			if (ZASToolkit.findRepairByLocationNumberAndSide(this, location, side) != null) {
				if (ZASState.getInstance(MeltaNex.this).getCurrentSyncEntity().getRepairs().size() > 0) {
					Intent nfcEvent = new Intent(this, RepairListActivity.class);
					nfcEvent.putExtra("NFCQueryLocation", location);
					nfcEvent.putExtra("NFCQuerySide", side);
					startActivity(nfcEvent);
				}
				return;
			}
		}
		
		// Reached only when neither the job nor the repair lookup matched.
		Toast.makeText(this, "Nie znaleziono nośnika na listach klejeń i napraw", Toast.LENGTH_SHORT).show();
	}

}
