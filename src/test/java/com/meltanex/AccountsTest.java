/*
 * Tests account handling from start to end by driving activities under Robolectric. The cases
 * cover the redirect to onboarding when there is no account, adding and verifying an account
 * against the local test server, and changing a password. They also cover deletion with its
 * confirmation messages and data cleanup, and switching accounts from the main screen. Fresh state
 * and the server helpers come from AppTestBase; only the tests that verify logins or sync call
 * startServer. Replies are handled after waitFor or settle idle the main looper, and only then are
 * toasts, stored profiles and the mirrored "settings_*" properties read.
 */
package com.meltanex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.meltanex.entities.AccountProfile;
import com.meltanex.entities.SyncEntity;
import com.meltanex.tools.ZASToolkit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Vector;

public class AccountsTest extends AppTestBase {

	@Test
	public void withoutAccountTheManagerOpensAndRefusesBack() {
		// setup() takes the main screen through create, start and resume; with no stored account
		// it launches the account manager, which is read from the shadow's queue of started
		// activities.
		MeltaNex main = Robolectric.buildActivity(MeltaNex.class).setup().get();
		Intent next = nextStartedActivity(main);
		assertEquals(AccountManagerActivity.class.getName(), next.getComponent().getClassName());
		AccountManagerActivity manager = Robolectric.buildActivity(AccountManagerActivity.class, next).setup().get();
		// Back must not close the manager while no account exists; a toast explains why instead.
		manager.onBackPressed();
		assertFalse(manager.isFinishing());
		assertEquals(ctx.getString(R.string.account_onboarding_required), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void addedAccountIsVerifiedSavedAndMadeActive() throws Exception {
		startServer();
		AccountManagerActivity manager = Robolectric.buildActivity(AccountManagerActivity.class).setup().get();
		manager.findViewById(R.id.addAccountButton).performClick();
		AddAccountActivity form = Robolectric.buildActivity(AddAccountActivity.class, nextStartedActivity(manager)).setup().get();
		settle();
		// The form starts with a default endpoint; save replaces it with endpoint(), which carries
		// the port the server actually got.
		assertEquals("http://127.0.0.1:18080/mobile/", ((EditText) form.findViewById(R.id.et_endpoint)).getText().toString());
		// These credentials are accepted by the server's copied data, so the form finishes only
		// after a successful verification.
		save(form, "jan", "tajne1", "meltanex", endpoint());
		waitFor(form::isFinishing);

		assertEquals("Profil dodany.", ShadowToast.getTextOfLatestToast());
		Vector<AccountProfile> all = ZASToolkit.getAccounts(ctx);
		assertEquals(1, all.size());
		assertEquals("tajne1", all.get(0).getPassword());
		// A newly added profile becomes the active one at once, and its fields are copied into the
		// single-account properties below.
		assertEquals(all.get(0).getId(), ZASToolkit.getActiveAccountId(ctx));
		assertEquals("jan", ZASToolkit.getStringProperty(ctx, "settings_login"));
		assertEquals("tajne1", ZASToolkit.getStringProperty(ctx, "settings_password"));
		assertEquals("meltanex", ZASToolkit.getStringProperty(ctx, "settings_vendor"));
		assertEquals(endpoint(), ZASToolkit.getStringProperty(ctx, "settings_endpoint"));

		// the same account added again with a changed password replaces the profile, mirror included
		Files.write(new File(serverData, "users.txt").toPath(), "jan nowe1 meltanex\n".getBytes(StandardCharsets.UTF_8));
		AddAccountActivity again = Robolectric.buildActivity(AddAccountActivity.class).setup().get();
		settle();
		// The server now accepts only the new password, so this save can succeed only if the
		// stored profile takes the new value.
		save(again, "jan", "nowe1", "meltanex", endpoint());
		waitFor(again::isFinishing);
		// Still one profile: adding the same login again replaces the stored profile instead of
		// adding a second one.
		assertEquals(1, ZASToolkit.getAccounts(ctx).size());
		assertEquals("nowe1", ZASToolkit.getAccounts(ctx).get(0).getPassword());
		assertEquals("nowe1", ZASToolkit.getStringProperty(ctx, "settings_password"));
	}

	@Test
	public void profileAddedAfterTheLastWasDeletedStartsWithoutItsSessionAndList() throws Exception {
		startServer();
		addAccount("jan", "tajne1", "meltanex");
		startSynced();
		AccountManagerActivity manager = Robolectric.buildActivity(AccountManagerActivity.class).setup().get();
		// Deletes the only account after a sync has made a session and a list; the dialog's
		// positive button confirms.
		rowOf(manager, 0).findViewById(R.id.accountRowDelete).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();

		AddAccountActivity form = Robolectric.buildActivity(AddAccountActivity.class).setup().get();
		settle();
		save(form, "kontrola", "tajne3", "kontrole_pl", endpoint());
		waitFor(form::isFinishing);
		// A profile added afterwards must not take over the deleted account's session ID or its
		// sync list.
		assertNull(ZASState.getInstance(ctx).getCurrentSessionID(ctx));
		assertNull(ZASState.getInstance(ctx).getCurrentSyncEntity());
	}

	@Test
	public void addAccountRefusesEmptyFieldAndRejectedLogin() throws Exception {
		startServer();
		AddAccountActivity form = Robolectric.buildActivity(AddAccountActivity.class).setup().get();
		settle();
		save(form, "jan", "", "meltanex", endpoint());
		// An empty password is refused with a toast, and the save button stays usable for another
		// try.
		assertEquals("Uzupełnij wszystkie pola.", ShadowToast.getTextOfLatestToast());
		assertTrue(form.findViewById(R.id.bt_saveAccount).isEnabled());

		save(form, "jan", "zle", "meltanex", endpoint());
		TextView status = form.findViewById(R.id.tv_verifyStatus);
		// The failed check is awaited through the save button's enabled state; then the status
		// text and the empty store show that nothing was saved.
		waitFor(() -> form.findViewById(R.id.bt_saveAccount).isEnabled());
		assertEquals(ctx.getString(R.string.account_verify_failed), status.getText().toString());
		assertFalse(form.isFinishing());
		assertTrue(ZASToolkit.getAccounts(ctx).isEmpty());
		assertNull(ZASToolkit.getActiveAccountId(ctx));
	}

	@Test
	public void passwordChangeIsVerifiedAtTheAccountsOwnServer() throws Exception {
		startServer();
		AccountProfile jan = addAccount("jan", "tajne1", "meltanex");
		// the company changed jan's password
		Files.write(new File(serverData, "users.txt").toPath(), "jan nowe1 meltanex\n".getBytes(StandardCharsets.UTF_8));

		AccountManagerActivity manager = Robolectric.buildActivity(AccountManagerActivity.class).setup().get();
		// Tapping a row opens the form in edit mode with the profile id as an extra, and the form
		// loads that profile's endpoint.
		rowOf(manager, 0).performClick();
		Intent edit = nextStartedActivity(manager);
		assertEquals(jan.getId(), edit.getStringExtra(AddAccountActivity.EXTRA_EDIT_ACCOUNT_ID));
		AddAccountActivity form = Robolectric.buildActivity(AddAccountActivity.class, edit).setup().get();
		settle();
		assertEquals(endpoint(), ((EditText) form.findViewById(R.id.et_endpoint)).getText().toString());

		((EditText) form.findViewById(R.id.et_password)).setText("nowe1");
		// Only the password changes; verification uses the endpoint stored in the profile, and the
		// profile keeps its id.
		form.findViewById(R.id.bt_saveAccount).performClick();
		waitFor(form::isFinishing);

		assertEquals("Hasło zaktualizowane.", ShadowToast.getTextOfLatestToast());
		Vector<AccountProfile> all = ZASToolkit.getAccounts(ctx);
		assertEquals(1, all.size());
		assertEquals(jan.getId(), all.get(0).getId());
		assertEquals("nowe1", all.get(0).getPassword());
		assertEquals("nowe1", ZASToolkit.getStringProperty(ctx, "settings_password"));
	}

	@Test
	public void deletingAnAccountNamesItsUnsentItemsAndRemovesItsData() throws Exception {
		AccountProfile ewa = addAccount("ewa", "tajne2", "meltanex");
		AccountProfile jan = addAccount("jan", "tajne1", "meltanex");
		File ewaPics = ZASToolkit.getPicturesDir(ctx, ewa.getId());
		ewaPics.mkdirs();
		// Pending files for the first account: an unsent picture and one with the SENT prefix, two
		// rate files and a list in its own directory, plus a rate file in the active account's
		// directory.
		Files.write(new File(ewaPics, "ZASPIC_101_1.jpg").toPath(), new byte[] { (byte) 0xFF, (byte) 0xD8, (byte) 0xFF });
		Files.write(new File(ewaPics, "SENTZASPIC_101_0.jpg").toPath(), new byte[] { (byte) 0xFF, (byte) 0xD8, (byte) 0xFF });
		File ewaDir = ZASToolkit.getAccountDir(ctx, ewa.getId());
		ewaDir.mkdirs();
		ZASToolkit.serializeObject("<set-rate/>\n", new File(ewaDir, "ZASRATE_101_1.SO"));
		ZASToolkit.serializeObject("<set-rate/>\n", new File(ewaDir, "ZASRATE_102_1.SO"));
		ZASToolkit.serializeObject(new SyncEntity(), new File(ewaDir, "tasklist.ser"));
		ZASToolkit.serializeObject("<set-rate/>\n", ZASToolkit.getActiveAccountFile(ctx, "ZASRATE_103_1.SO"));

		AccountManagerActivity manager = Robolectric.buildActivity(AccountManagerActivity.class).setup().get();
		rowOf(manager, 0).findViewById(R.id.accountRowDelete).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The dialog counts 3 pending items, the unsent picture and both rate files; the SENT
		// picture and tasklist.ser are not counted.
		assertEquals(ctx.getString(R.string.account_delete_confirm_pending, 3), shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The deletion finishes on the main looper, so it is idled before any file is checked.
		shadowOf(Looper.getMainLooper()).idle();

		assertFalse(ewaDir.exists());
		assertFalse(ewaPics.exists());
		Vector<AccountProfile> all = ZASToolkit.getAccounts(ctx);
		assertEquals(1, all.size());
		assertEquals(jan.getId(), all.get(0).getId());
		assertEquals(jan.getId(), ZASToolkit.getActiveAccountId(ctx));
		// The active account's own rate file survives, since only the deleted account's folders
		// are removed.
		assertTrue(ZASToolkit.getActiveAccountFile(ctx, "ZASRATE_103_1.SO").exists());
		assertEquals(1, ((ListView) manager.findViewById(android.R.id.list)).getAdapter().getCount());
	}

	@Test
	public void activeAccountIsKeptWhileOthersExistAndTheLastOneClearsTheMirror() {
		addAccount("ewa", "tajne2", "meltanex");
		AccountProfile jan = addAccount("jan", "tajne1", "meltanex");
		ZASToolkit.serializeObject("<set-rate/>\n", ZASToolkit.getActiveAccountFile(ctx, "ZASRATE_103_1.SO"));
		AccountManagerActivity manager = Robolectric.buildActivity(AccountManagerActivity.class).setup().get();

		rowOf(manager, 1).findViewById(R.id.accountRowDelete).performClick();
		// Row 1 is the active account, which cannot be deleted while another exists; a toast is
		// shown and no dialog opens.
		assertEquals(ctx.getString(R.string.account_delete_confirm_active), ShadowToast.getTextOfLatestToast());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		rowOf(manager, 0).findViewById(R.id.accountRowDelete).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Row 0 has no pending files, so the plain confirmation is shown without a count.
		assertEquals(ctx.getString(R.string.account_delete_confirm), shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		rowOf(manager, 0).findViewById(R.id.accountRowDelete).performClick();
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Only the active account is left at row 0; its one pending rate file selects the
		// last-account message with a count of 1.
		assertEquals(ctx.getString(R.string.account_delete_confirm_last_pending, 1), shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		// Removing the last account empties the store, clears the active id and the mirrored
		// settings, and the app counts as not configured.
		assertTrue(ZASToolkit.getAccounts(ctx).isEmpty());
		assertNull(ZASToolkit.getActiveAccountId(ctx));
		assertFalse(ZASToolkit.getAccountDir(ctx, jan.getId()).exists());
		assertEquals("", ZASToolkit.getStringProperty(ctx, "settings_login"));
		assertEquals("", ZASToolkit.getStringProperty(ctx, "settings_endpoint"));
		assertFalse(ZASToolkit.isApplicationConfigured(ctx));
	}

	@Test
	public void switchingAccountsShowsTheOtherUsersListAndKeepsEachAccountsFiles() throws Exception {
		startServer();
		AccountProfile kontrola = addAccount("kontrola", "tajne3", "kontrole_pl");
		AccountProfile jan = addAccount("jan", "tajne1", "meltanex");
		// Taken before any screen starts, so the rebuilt screen's handler can be compared with it.
		Thread.UncaughtExceptionHandler startHandler = Thread.getDefaultUncaughtExceptionHandler();
		File janPhoto = new File(ZASToolkit.getPicturesDir(ctx, jan.getId()), "ZASPIC_101_1.jpg");
		janPhoto.getParentFile().mkdirs();
		Files.write(janPhoto.toPath(), new byte[] { (byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE0, 1, 2 });

		ActivityController<MeltaNex> controller = Robolectric.buildActivity(MeltaNex.class).setup();
		// jan's photo is sent while jan is active: keep it queued for this test
		Intent upload;
		// getNextStartedService removes each request from the queue; only sync requests are run,
		// so others, such as an upload of the photo, are dropped and the photo stays unsent.
		while ((upload = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			if (upload.getComponent().getClassName().endsWith("SynchronizeService"))
				runService(com.meltanex.services.SynchronizeService.class, upload);
		}
		// Row 0's indicator reads 6 / 3 once the second account's list is loaded.
		waitFor(() -> "6 / 3".equals(indicator(controller.get(), 0)));
		assertNotNull(ZASState.getInstance(ctx).getCurrentSessionID(ctx));

		Spinner spinner = controller.get().findViewById(R.id.accountSpinner);
		assertTrue(spinner.isEnabled());
		// Position 0 holds the first account added; selecting it switches the active account and
		// rebuilds the main screen.
		spinner.setSelection(0);
		settle();

		assertEquals(kontrola.getId(), ZASToolkit.getActiveAccountId(ctx));
		assertEquals("kontrola", ZASToolkit.getStringProperty(ctx, "settings_login"));
		assertEquals("tajne3", ZASToolkit.getStringProperty(ctx, "settings_password"));
		assertEquals("kontrole_pl", ZASToolkit.getStringProperty(ctx, "settings_vendor"));
		assertEquals(kontrola.getEndpoint(), ZASToolkit.getStringProperty(ctx, "settings_endpoint"));
		// Switching drops the old session, so the next sync has to log in as the newly chosen
		// account.
		assertNull(ZASState.getInstance(ctx).getCurrentSessionID(ctx));

		MeltaNex again = controller.get();
		// The rebuilt screen's crash logger hands on to the handler the app had, not to the old screen.
		assertSame(startHandler, again.defaultHandler);
		// Runs the new account's sync; its list has 5 rows, with row 0 at 1 / 0 and row 4 at 0.
		runStartedServices();
		waitFor(() -> "1 / 0".equals(indicator(again, 0)));
		ListView list = again.findViewById(android.R.id.list);
		assertEquals(5, list.getAdapter().getCount());
		assertEquals("0", indicator(again, 4));

		// Each account keeps its own list file, and the photo was neither deleted nor received by
		// the server.
		assertTrue(new File(ZASToolkit.getAccountDir(ctx, jan.getId()), "tasklist.ser").exists());
		assertTrue(new File(ZASToolkit.getAccountDir(ctx, kontrola.getId()), "tasklist.ser").exists());
		assertTrue(janPhoto.exists());
		assertFalse(new File(serverData, "uploads/ZASPIC_101_1.jpg").exists());
	}

	private void settle() {
		// Moves the main looper's clock 500 ms ahead, so delayed tasks due in that time run as
		// well.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}

	/**
	 * Fills all four fields and taps save; an empty argument tests the form's own check for
	 * missing fields.
	 */
	private static void save(AddAccountActivity form, String login, String password, String vendor, String endpoint) {
		((EditText) form.findViewById(R.id.et_login)).setText(login);
		((EditText) form.findViewById(R.id.et_password)).setText(password);
		((EditText) form.findViewById(R.id.et_vendor)).setText(vendor);
		((EditText) form.findViewById(R.id.et_endpoint)).setText(endpoint);
		form.findViewById(R.id.bt_saveAccount).performClick();
	}

	private static View rowOf(AccountManagerActivity manager, int position) {
		ListView list = manager.findViewById(android.R.id.list);
		// getView with a null convertView builds a fresh row for that position, whatever rows the
		// ListView has on screen.
		return list.getAdapter().getView(position, null, list);
	}

	/**
	 * Gives the itemIndicator text of a freshly built row in the main list.
	 */
	private static String indicator(MeltaNex main, int position) {
		ListView list = main.findViewById(android.R.id.list);
		View row = list.getAdapter().getView(position, null, list);
		return ((TextView) row.findViewById(R.id.itemIndicator)).getText().toString();
	}
}
