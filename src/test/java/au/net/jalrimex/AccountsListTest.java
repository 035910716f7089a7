/*
 * Robolectric tests drive the saved-accounts activity against the account API server, which the
 * class rule runs in a separate process. Each test starts from two accounts written to shared
 * preferences before the activity is built. It then taps, edits or removes them through list
 * clicks and context-menu items, and polls with AccountApi.waitFor while the app's background work
 * finishes. Results of the edit dialog are handed back to the list by hand with receiveResult, and
 * the saved preferences are checked afterwards.
 */
package au.net.jalrimex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.ContextMenu;
import android.widget.AdapterView;
import android.widget.TextView;

import au.net.jalrimex.render.util.TextEntryDialogUserPassword;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * The saved-accounts list that the launcher opens: log in with a tap, edit and remove.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountsListTest {

	/**
	 * A single server process serves every test in the class: it starts before the first test and
	 * is destroyed after the last.
	 */
	@ClassRule
	public static final ExternalResource SERVER = AccountApi.server();

	/**
	 * Some tests replace it with a freshly built activity so that accounts they add are shown.
	 */
	private AccountsListWidgetless list;

	/** Two accounts saved as the login screen saves them; the list then opens without logging in. */
	@Before
	public void openListOfTwoSavedAccounts() {
		Context context = RuntimeEnvironment.getApplication();
		// Names go into the master list in this order, so position 0 is the first account and
		// position 1 the second; passwords live in a separate preferences file keyed by user name.
		MeterUtil.putNewUserNameInMasterSharedPreferences(context, "jo");
		MeterUtil.putNewUserNameInMasterSharedPreferences(context, "sam");
		// commit writes synchronously, so the activity built on the next line already sees both
		// passwords.
		context.getSharedPreferences("jalrimex-meterwidget-passwords", 0).edit()
				.putString("jo", "secret").putString("sam", "letmein").commit();
		list = Robolectric.buildActivity(AccountsListWidgetless.class).setup().get();
	}

	/**
	 * onContextItemSelected reads the chosen row from AdapterContextMenuInfo, so this item carries
	 * the position as both position and id, with no target view.
	 */
	private static RoboMenuItem contextItem(int id, final int position) {
		return new RoboMenuItem(id) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return new AdapterView.AdapterContextMenuInfo(null, position, position);
			}
		};
	}

	@Test
	public void savedAccountLogsInWithATap() throws Exception {
		// The click starts a login on another thread, so the test polls until an activity start
		// has been recorded before reading it.
		shadowOf(list.getListView()).performItemClick(1);
		AccountApi.waitFor(() -> shadowOf(list).peekNextStartedActivity() != null);

		assertEquals(JalriMexTabActivity.class.getName(),
				shadowOf(list).getNextStartedActivity().getComponent().getClassName());
		// A successful login is expected to store the user name and the pk_v value in the
		// preferences of widget 0.
		assertEquals("sam", MeterUtil.getPreferencesForAppWidgetId(list, 0).getString("user", ""));
		assertEquals("sam@jalrimex.example", MeterUtil.getPreferencesForAppWidgetId(list, 0).getString("pk_v", ""));
		String token = list.getSharedPreferences("jalrimex-meterwidget-keychain", 0).getString("sam", "");
		// The stored token must appear in no captured log message.
		assertFalse(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains(token)));
	}

	@Test
	public void savedAccountWithoutAUsageServiceShowsTheError() throws Exception {
		// A third account is saved and the activity rebuilt so that it appears at position 2; the
		// test expects its login to end in a dialog titled Parse Error.
		MeterUtil.putNewUserNameInMasterSharedPreferences(list, "kim");
		list.getSharedPreferences("jalrimex-meterwidget-passwords", 0).edit().putString("kim", "nousage").commit();
		list = Robolectric.buildActivity(AccountsListWidgetless.class).setup().get();
		shadowOf(list.getListView()).performItemClick(2);
		AccountApi.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("Parse Error", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	@Test
	public void savedAccountIsEditedAndRemoved() throws Exception {
		// Choosing edit on position 1 records an intent for the dialog; the test builds the dialog
		// from that intent and checks that the saved password is prefilled.
		list.onContextItemSelected(contextItem(R.id.accountListCtxEdit, 1));
		Intent edit = shadowOf(list).getNextStartedActivity();
		TextEntryDialogUserPassword dialog = Robolectric.buildActivity(TextEntryDialogUserPassword.class, edit)
				.setup().get();
		assertEquals("letmein", ((TextView) dialog.findViewById(R.id.textEntryPassword)).getText().toString());
		((TextView) dialog.findViewById(R.id.textEntryUserName)).setText("samuel");
		dialog.findViewById(R.id.textEntryButtonOK).performClick();
		// After the result comes back, the renamed account keeps its place in the name list and
		// its password is stored under the new name.
		shadowOf(list).receiveResult(edit, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
		assertEquals("[jo, samuel]", MeterUtil.getUserNamesFromMasterSharedPreferences(list).toString());
		assertEquals("letmein", list.getSharedPreferences("jalrimex-meterwidget-passwords", 0).getString("samuel", ""));

		// Removal asks for confirmation first; the adapter shrinks only after the positive
		// button's work completes, so the count is polled.
		list.onContextItemSelected(contextItem(R.id.accountListCtxRemove, 0));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AccountApi.waitFor(() -> list.getListAdapter().getCount() == 1);
		assertEquals("[samuel]", MeterUtil.getUserNamesFromMasterSharedPreferences(list).toString());
		// The remaining row must show the renamed account, matching the preferences.
		assertEquals("samuel", list.customItems.get(0).getText());
	}

	@Test
	public void renamingAnAccountLeavesTheNamesThatContainIt() throws Exception {
		// A third name that starts with the first account's name is added; renaming position 0
		// must replace only the exact entry.
		MeterUtil.putNewUserNameInMasterSharedPreferences(list, "joanne");
		list.onContextItemSelected(contextItem(R.id.accountListCtxEdit, 0));
		Intent edit = shadowOf(list).getNextStartedActivity();
		TextEntryDialogUserPassword dialog = Robolectric.buildActivity(TextEntryDialogUserPassword.class, edit)
				.setup().get();
		((TextView) dialog.findViewById(R.id.textEntryUserName)).setText("jim");
		dialog.findViewById(R.id.textEntryButtonOK).performClick();
		shadowOf(list).receiveResult(edit, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
		// The new name takes the old one's place, and the longer name stays unchanged at the end.
		assertEquals("[jim, sam, joanne]", MeterUtil.getUserNamesFromMasterSharedPreferences(list).toString());
	}
}
