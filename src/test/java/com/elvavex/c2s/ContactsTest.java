/*
 * Drives the Contacts activity under Robolectric against a PhoneStandIn that holds accounts,
 * device contacts and SIM entries, and checks what each user action leaves behind: the screen
 * text, dialogs, toasts, started intents and the stored SIM and device rows. Each test adds its
 * data (fill plus any extra rows) before launch or start, because the activity reads that data
 * while starting; launch stops at the permission request and start also grants it. The menu, ok
 * and tap helpers call PhoneStandIn.settle after acting, so queued work ends before the next
 * assertion. The dialog helpers all act on the latest AlertDialog, so each one reads whatever
 * dialog the previous step opened.
 */
package com.elvavex.c2s;

import android.Manifest;
import android.app.AlertDialog;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v7.view.menu.MenuBuilder;
import android.view.SubMenu;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.PhoneStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The jobs of c2s, each driven from Contacts with the phone's stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactsTest {
	/**
	 * Options menu item ids as the tests pass them to clickMenuItem and findItem; they have to
	 * match the ids the activity gives its menu items.
	 */
	private static final int MENU_HELP = 1, MENU_ERASE = 2, MENU_COPY = 3, MENU_ADD = 4, MENU_FILTER = 5,
			MENU_SETTINGS = 6, MENU_HIDE = 7, MENU_CHANGE_VIEW = 8;
	/**
	 * Rebuilt by fill in each test that calls it; its sim and contacts fields are read directly to
	 * check what the app wrote.
	 */
	private PhoneStandIn phone;
	/**
	 * Kept so tests can recreate the same activity and get its saved state back.
	 */
	private ActivityController<Contacts> controller;
	/**
	 * Reassigned after each recreate or new build, so the helpers act on the current instance.
	 */
	private Contacts app;

	@Before
	public void setUp() throws Exception {
		// SimUtil keeps isWritable in a static field, which outlives a test in the same JVM, so it
		// is reset before each test; reflection with setAccessible reaches the field even if it is
		// not public.
		Field writable = com.elvavex.c2slib.SimUtil.class.getDeclaredField("isWritable");
		writable.setAccessible(true);
		writable.set(null, false); // a static the app keeps from an earlier test
	}

	/** One account; John Smith on both sides, Maria Lopez on the device only, Dentist on the SIM only */
	private void fill() {
		phone = new PhoneStandIn();
		phone.addAccount("anna@gmail.com", "com.google");
		phone.addContact("anna@gmail.com", "John", "Smith", "+1 555 0101", Phone.TYPE_MOBILE);
		phone.addContact("anna@gmail.com", "Maria", "Lopez", "555 0102", Phone.TYPE_HOME);
		// The SIM copy of John has his number without spaces, yet the tests expect him to be
		// marked as on both sides; Maria exists only on the device and Dentist only on the SIM.
		phone.addSim("John Smith", "+15550101");
		phone.addSim("Dentist", "5550199");
	}

	/** Starts Contacts up to its permission request */
	private void launch() {
		// setup takes the activity through create, start and resume; settle then runs the work
		// that has queued.
		controller = Robolectric.buildActivity(Contacts.class).setup();
		app = controller.get();
		PhoneStandIn.settle();
	}

	private void start() {
		launch();
		// Grants every requested permission, after which the tests expect the lists on screen.
		PhoneStandIn.answerPermissions(app, true);
	}

	private void menu(int id) {
		// clickMenuItem reaches the activity's onOptionsItemSelected with this id.
		shadowOf(app).clickMenuItem(id);
		PhoneStandIn.settle();
	}

	private String screen() {
		return PhoneStandIn.screen(app);
	}

	private static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static String message() {
		// Throws NullPointerException if no dialog has been shown yet.
		return ((TextView) dialog().findViewById(android.R.id.message)).getText().toString();
	}

	private static void ok() {
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		PhoneStandIn.settle();
	}

	/**
	 * Clicks the row at position, also passed as its id, then picks choice item of the dialog the
	 * click opens; a negative item leaves that dialog open. For example, tap(R.id.ListViewContact,
	 * 1, 0) picks the first choice for Maria Lopez.
	 */
	private void tap(int listId, int position, int item) {
		((ListView) app.findViewById(listId)).performItemClick(null, position, position);
		PhoneStandIn.settle();
		if (item >= 0) {
			shadowOf(dialog()).clickOnItem(item);
			PhoneStandIn.settle();
		}
	}

	private String started() {
		// Returns null when nothing was started, and the next line then throws.
		android.content.Intent last = shadowOf(app).getNextStartedActivity(); // the latest
		// Gives, for example, "android.intent.action.DIAL tel:555 0102".
		return last.getAction() + " " + last.getData();
	}

	private static void type(int id, String text) {
		((EditText) dialog().findViewById(id)).setText(text);
	}

	private List<String> sim() {
		List<String> list = new ArrayList<>();
		// The SIM provider is read with no selection or order; columns 0 and 1 are taken as name
		// and number, in the order the provider returns them, and the expected lists follow that
		// order.
		Cursor cursor = phone.sim.query(null, null, null, null, null);
		while (cursor.moveToNext())
			list.add(cursor.getString(0) + " " + cursor.getString(1));
		return list;
	}

	private List<String> deviceRows(String where) {
		List<String> list = new ArrayList<>();
		Cursor cursor = phone.contacts.query(Phone.CONTENT_URI,
				new String[] { "display_name", "data1", "data2", "account_name" }, where, null, "_id");
		while (cursor.moveToNext())
			list.add(cursor.getString(0) + " " + cursor.getString(1) + " " + cursor.getString(2) + " "
					+ cursor.getString(3));
		return list;
	}

	@Test
	public void startAsksForPermissionsThenShowsTheDeviceListWithCopiedMarks() {
		fill();
		launch();
		// assertEquals on lists also checks the order in which the permissions were requested.
		assertEquals(Arrays.asList(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS,
				Manifest.permission.GET_ACCOUNTS, Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE),
				Arrays.asList(shadowOf(app).getLastRequestedPermission().requestedPermissions));
		PhoneStandIn.answerPermissions(app, true);
		// The screen text is a header with a count, then one line per row, starting with "* " when
		// the entry is on both sides and with two spaces otherwise.
		assertEquals("Phone (2)\n* John Smith +1 555 0101\n  Maria Lopez 555 0102\n", screen());
		ListView list = app.findViewById(R.id.ListViewContact);
		// A zero height would mean the list got no room in the layout.
		assertTrue(list.getHeight() > 0);
		assertTrue(list.getChildCount() > 0 && list.getChildAt(0).findViewById(R.id.listRow) != null);
	}

	@Test
	public void refusedPermissionsShowThePermissionsError() throws InterruptedException {
		fill();
		launch();
		PhoneStandIn.answerPermissions(app, false);
		assertEquals(app.getString(R.string.permissions_error), message());
		com.elvavex.c2slib.PhoneUtil.accounts = null; // never read: the menu is still prepared at once
		MenuBuilder menu = new MenuBuilder(app);
		// Runs on its own thread and is joined for at most 5000 ms, so a hang fails the assertion
		// below instead of stalling the whole run.
		Thread prepare = new Thread(() -> app.onPrepareOptionsMenu(menu), "menu");
		prepare.start();
		prepare.join(5000);
		assertTrue(!prepare.isAlive() && menu.findItem(MENU_FILTER) == null);
	}

	@Test
	public void switchViewShowsTheSimListAndBack() {
		fill();
		start();
		menu(MENU_CHANGE_VIEW);
		// SIM entries are listed by name, so Dentist comes before John Smith.
		assertEquals("SIM (2)\n  Dentist 5550199\n* John Smith +15550101\n", screen());
		menu(MENU_CHANGE_VIEW);
		assertTrue(screen().startsWith("Phone (2)\n"));
	}

	@Test
	public void hideCopiedRebuildsBothListsWithoutThem() {
		fill();
		start();
		menu(MENU_HIDE);
		// The header still counts 2 while only one row shows, so the count does not follow the
		// hidden rows.
		assertEquals("Phone (2)\n  Maria Lopez 555 0102\n", screen());
		menu(MENU_CHANGE_VIEW);
		assertEquals("SIM (2)\n  Dentist 5550199\n", screen());
		// The second MENU_HIDE brings the copied entries back.
		menu(MENU_HIDE);
		assertEquals("SIM (2)\n  Dentist 5550199\n* John Smith +15550101\n", screen());
	}

	@Test
	public void filterByAccountFromTheSubmenu() {
		fill();
		phone.addAccount("office@corp.example", "com.android.exchange");
		phone.addContact("office@corp.example", "Emma", "Brown", "555 0104", Phone.TYPE_WORK);
		phone.addContact(null, "Liam", "Walsh", "555 0106", Phone.TYPE_HOME);
		start();
		SubMenu sub = filterMenu();
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < sub.size(); i++)
			titles.add(sub.getItem(i).getTitle().toString());
		// The four are All, Phone for contacts with no account, and one per account; only All has
		// a fixed place.
		assertEquals(4, titles.size());
		assertEquals("All", titles.get(0));
		assertTrue(titles.containsAll(Arrays.asList("Phone", "anna@gmail.com", "office@corp.example")));
		filter("office@corp.example");
		assertEquals("Phone (1)\n  Emma Brown 555 0104\n", screen());
		filter("Phone");
		// Liam Walsh was added with no account, so he is listed under Phone.
		assertEquals("Phone (1)\n  Liam Walsh 555 0106\n", screen());
		filter("All");
		// All shows the contacts of both accounts and the one with no account, four in all.
		assertTrue(screen().startsWith("Phone (4)\n"));
	}

	/** The account filter submenu as the options menu is prepared now */
	private SubMenu filterMenu() {
		// A fresh menu is filled each time, so its items follow the activity's current state;
		// getSubMenu throws NullPointerException when no filter item was added.
		MenuBuilder menu = new MenuBuilder(app);
		app.onPrepareOptionsMenu(menu);
		return menu.findItem(MENU_FILTER).getSubMenu();
	}

	/** Chooses the entry of the account filter submenu that bears this title */
	private void filter(String title) {
		// If no entry has this title, nothing is selected and the test goes on without failing
		// here.
		SubMenu sub = filterMenu();
		for (int i = 0; i < sub.size(); i++)
			if (sub.getItem(i).getTitle().toString().equals(title))
				app.onOptionsItemSelected(sub.getItem(i));
		PhoneStandIn.settle();
	}

	@Test
	public void switchedToSimTheFilterSubmenuIsGone() {
		fill();
		phone.addAccount("office@corp.example", "com.android.exchange");
		phone.addContact("office@corp.example", "Emma", "Brown", "555 0104", Phone.TYPE_WORK);
		start();
		menu(MENU_CHANGE_VIEW);
		MenuBuilder menu = new MenuBuilder(app);
		app.onPrepareOptionsMenu(menu);
		// After the switch to the SIM list, the prepared menu has no filter item at all.
		assertEquals(null, menu.findItem(MENU_FILTER));
	}

	@Test
	public void typingFiltersByNameInAnyCaseOrNumber() throws Exception {
		fill();
		start();
		ListView list = app.findViewById(R.id.ListViewContact);
		// setFilterText filters in the background, so the count is polled until it changes.
		list.setFilterText("LOP");
		waitForCount(list, 1);
		// "LOP" matches Lopez without regard to case; "0101" below matches John's number.
		assertEquals("Maria Lopez", ((com.elvavex.c2slib.SimContact) list.getAdapter().getItem(0)).name);
		list.setFilterText("0101");
		waitForCount(list, 1);
		assertEquals("John Smith", ((com.elvavex.c2slib.SimContact) list.getAdapter().getItem(0)).name);
	}

	private static void waitForCount(ListView list, int count) throws InterruptedException {
		// Polls at most 200 times with 10 ms sleeps, about two seconds, settling between polls;
		// the final assertion then reports a timeout as a count mismatch.
		for (int i = 0; i < 200 && list.getAdapter().getCount() != count; i++) {
			Thread.sleep(10);
			PhoneStandIn.settle();
		}
		assertEquals(count, list.getAdapter().getCount());
	}

	@Test
	public void copyAllToSimAppliesTheSettings() {
		fill();
		phone.addContact("anna@gmail.com", "Олег", "Петров", "555 0107", Phone.TYPE_WORK);
		phone.addContact("anna@gmail.com", "Alexandrina", "Konstantinopolska", "555 0108", Phone.TYPE_MOBILE);
		// Saved before start because the activity reads these preferences while starting.
		org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("prefs", 0).edit()
				.putBoolean("appendType", true).putBoolean("familyFirst", true).putBoolean("translit", true)
				.putInt("nameLimit", 12).commit();
		start();
		menu(MENU_COPY);
		// The three are Maria, Олег and Alexandrina; John is already on the SIM.
		assertEquals("3 contacts will be copied to the SIM card.", message());
		ok();
		assertEquals("3 done out of 3", message());
		// With nameLimit 12 and a two-character type suffix, a name keeps 10 characters: "Lopez
		// Maria" becomes "Lopez Mari/H" and the transliterated "Petrov Oleg" becomes "Petrov
		// Ole/W". The new entries follow the two existing ones in family-first order.
		assertEquals(Arrays.asList("John Smith +15550101", "Dentist 5550199", "Konstantin/M 5550108",
				"Lopez Mari/H 5550102", "Petrov Ole/W 5550107"), sim());
	}

	@Test
	public void copyAllToSimShortensANameUntilItFitsAndNotesAFullCard() {
		fill();
		phone.addContact("anna@gmail.com", "Alexandrina", "Konstantinopolska", "555 0108", Phone.TYPE_MOBILE);
		phone.addContact("anna@gmail.com", "Zoe", "Young", "555 0109", Phone.TYPE_MOBILE);
		for (int i = 0; i < 48; i++)
			phone.addSim("Entry " + i, "777" + i);
		// With 2 + 48 = 50 entries, a capacity of 52 leaves room for only two of the three
		// contacts to copy.
		phone.sim.capacity = 52;
		start();
		menu(MENU_COPY);
		ok();
		assertEquals("2 done out of 3\nThe SIM card is full.", message());
		// "Alexandrina Ko" is the first 14 characters of the full name, and 14 is the limit the
		// settings dialog shows by default.
		assertTrue(sim().containsAll(Arrays.asList("Alexandrina Ko 5550108", "Maria Lopez 5550102")));
	}

	@Test
	public void copyAllToDeviceWithOneAccountTurnsTheSuffixIntoTheType() {
		fill();
		phone.addSim("Emma Brown/W", "5550104");
		for (int i = 0; i < 40; i++)
			phone.addSim("John Smith", "+15550101");
		start();
		menu(MENU_CHANGE_VIEW);
		ListView simList = app.findViewById(R.id.ListViewSIM);
		// Position 20 is reachable only because of the forty extra entries; the check after the
		// copy expects the list to keep this scroll position.
		simList.setSelection(20);
		PhoneStandIn.settle();
		menu(MENU_COPY);
		// Only Dentist and Emma Brown/W are counted, since every John Smith entry matches the
		// device contact.
		assertEquals("2 entries will be copied to Phone.", message());
		ok();
		assertEquals("2 done out of 2", message());
		assertEquals(20, simList.getFirstVisiblePosition());
		// With one account there is no account dialog. Emma's "/W" suffix is dropped from the name
		// and becomes type 3 (work), and Dentist gets type 2 (mobile).
		assertEquals(Arrays.asList("Dentist 5550199 2 anna@gmail.com", "Emma Brown 5550104 3 anna@gmail.com"),
				deviceRows("display_name IN ('Dentist', 'Emma Brown')"));
		menu(MENU_CHANGE_VIEW);
		// The four are John, Maria and the two copied entries.
		assertTrue(screen().startsWith("Phone (4)\n"));
	}

	@Test
	public void copyAllToDeviceWithTwoAccountsAsksForTheAccount() {
		fill();
		phone.addAccount("office@corp.example", "com.android.exchange");
		start();
		menu(MENU_CHANGE_VIEW);
		menu(MENU_COPY);
		ok();
		// With two accounts, the confirmation leads to an account dialog instead of copying at
		// once.
		assertEquals(app.getString(R.string.label_accounts), shadowOf(dialog()).getTitle().toString());
		android.widget.Spinner spinner = dialog().findViewById(R.id.Spinner);
		spinner.setSelection(1);
		PhoneStandIn.settle();
		ok();
		assertEquals(Arrays.asList("Dentist 5550199 2 office@corp.example"), deviceRows("display_name = 'Dentist'"));
	}

	@Test
	public void eraseSimAfterConfirmation() {
		fill();
		start();
		menu(MENU_ERASE);
		// The count covers all SIM entries, here John Smith and Dentist.
		assertEquals("2 SIM entries will be erased.", message());
		ok();
		assertEquals(new ArrayList<String>(), sim());
		menu(MENU_CHANGE_VIEW);
		assertEquals("SIM (0)\n", screen());
	}

	@Test
	public void addSimEntryFromTheDialogDroppingOneWithoutNumber() {
		fill();
		start();
		menu(MENU_CHANGE_VIEW);
		menu(MENU_ADD);
		type(R.id.name_edit, "Plumber");
		type(R.id.number_edit, "555 0177");
		ok();
		menu(MENU_ADD);
		type(R.id.name_edit, "Nobody");
		ok();
		// The number is written without spaces, and the entry with no number adds nothing.
		assertEquals(Arrays.asList("John Smith +15550101", "Dentist 5550199", "Plumber 5550177"), sim());
		assertTrue(screen().startsWith("SIM (3)\n"));
	}

	@Test
	public void tapDeviceContactToEditCopyCallOrSms() {
		fill();
		start();
		// For a device contact not on the SIM, the choices are edit, copy, call and SMS; Maria is
		// row 1 and contact 2.
		tap(R.id.ListViewContact, 1, 0);
		assertEquals("android.intent.action.EDIT content://com.android.contacts/contacts/2", started());
		tap(R.id.ListViewContact, 1, 2);
		assertEquals("android.intent.action.DIAL tel:555 0102", started());
		tap(R.id.ListViewContact, 1, 3);
		assertEquals("android.intent.action.SENDTO smsto:555 0102", started());
		tap(R.id.ListViewContact, 0, 1); // John is on the SIM: no copy, the call is second
		assertEquals("android.intent.action.DIAL tel:+1 555 0101", started());
		tap(R.id.ListViewContact, 1, 1);
		// Copying writes the number without spaces.
		assertTrue(sim().contains("Maria Lopez 5550102"));
	}

	@Test
	public void copyOneContactToAFullCardShowsTheErrorToast() {
		fill();
		start();
		// Set after start on a card already holding its two entries, so copying one more fails.
		phone.sim.capacity = 2;
		tap(R.id.ListViewContact, 1, 1);
		assertEquals(app.getString(R.string.error), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		assertEquals(2, sim().size());
	}

	@Test
	public void tapSimEntryToEditDeleteCopyCallOrSms() {
		fill();
		start();
		menu(MENU_CHANGE_VIEW);
		// Row 0 is Dentist. SIM entries not on the device offer edit, delete, copy, call and SMS,
		// and edit opens a dialog filled with the entry.
		tap(R.id.ListViewSIM, 0, 0);
		assertEquals("Dentist", ((EditText) dialog().findViewById(R.id.name_edit)).getText().toString());
		type(R.id.name_edit, "Dr Who");
		ok();
		// Dr Who still sorts first, so it stays row 0 for the taps below.
		assertEquals(Arrays.asList("John Smith +15550101", "Dr Who 5550199"), sim());
		tap(R.id.ListViewSIM, 0, 2);
		android.content.Intent create = shadowOf(app).getNextStartedActivity();
		assertEquals("com.android.contacts.action.SHOW_OR_CREATE_CONTACT tel:5550199",
				create.getAction() + " " + create.getData());
		assertEquals("Dr Who", create.getStringExtra("name"));
		tap(R.id.ListViewSIM, 0, 3);
		assertEquals("android.intent.action.DIAL tel:5550199", started());
		tap(R.id.ListViewSIM, 1, 3); // John is on the device: no copy, SMS is fourth
		assertEquals("android.intent.action.SENDTO smsto:+15550101", started());
		// confirmDelete is not set in this test, so delete acts at once.
		tap(R.id.ListViewSIM, 0, 1);
		assertEquals(Arrays.asList("John Smith +15550101"), sim());
	}

	@Test
	public void simEditRefusedByTheCardPutsTheOldEntryBack() {
		fill();
		phone.addSim("Bob", "5550155");
		start();
		// Set after start, so only the edit below meets the three-character limit.
		phone.sim.longestName = 3;
		menu(MENU_CHANGE_VIEW);
		// Row 0 is Bob, first by name.
		tap(R.id.ListViewSIM, 0, 0);
		type(R.id.name_edit, "Roberto");
		ok();
		assertEquals(app.getString(R.string.error), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		assertTrue(sim().contains("Bob 5550155"));
	}

	@Test
	public void simDeleteAsksFirstWhenTheSettingSaysSo() {
		fill();
		org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("prefs", 0).edit()
				.putBoolean("confirmDelete", true).commit();
		start();
		menu(MENU_CHANGE_VIEW);
		tap(R.id.ListViewSIM, 0, 1);
		// Nothing is deleted until the confirmation is accepted.
		assertEquals("Delete Dentist 5550199 ?", message());
		assertEquals(2, sim().size());
		ok();
		assertEquals(Arrays.asList("John Smith +15550101"), sim());
	}

	@Test
	public void settingsAreSavedKeptWithinLimitsAndLoadedAtTheNextStart() {
		fill();
		start();
		menu(MENU_SETTINGS);
		android.widget.CheckBox limit = dialog().findViewById(R.id.CheckBoxLimit);
		TextView value = dialog().findViewById(R.id.limit_value);
		// 14 is the default limit.
		assertEquals("14", value.getText().toString());
		limit.setChecked(true);
		for (int i = 0; i < 10; i++)
			dialog().findViewById(R.id.LimitPlus).performClick();
		// Ten presses from 14 stop at 20, the upper bound.
		assertEquals("20", value.getText().toString());
		for (int i = 0; i < 15; i++)
			dialog().findViewById(R.id.LimitMinus).performClick();
		// Fifteen presses from 20 stop at 8, the lower bound.
		assertEquals("8", value.getText().toString());
		limit.setChecked(false);
		limit.setChecked(true);
		// Unchecking and checking again keeps the chosen value.
		assertEquals("8", value.getText().toString());
		for (int id : new int[] { R.id.CheckBoxSuffix, R.id.CheckBoxConfirm, R.id.CheckBoxFamily, R.id.CheckBoxTranslit })
			((android.widget.CheckBox) dialog().findViewById(id)).setChecked(true);
		ok();
		// With family first on, the names are shown and sorted by family name.
		assertEquals("Phone (2)\n  Lopez Maria 555 0102\n* Smith John +1 555 0101\n", screen());
		// This is a new activity, not a recreation, so the values can only come from the saved
		// settings.
		app = Robolectric.buildActivity(Contacts.class).setup().get();
		PhoneStandIn.settle();
		menu(MENU_SETTINGS);
		for (int id : new int[] { R.id.CheckBoxSuffix, R.id.CheckBoxConfirm, R.id.CheckBoxFamily, R.id.CheckBoxTranslit,
				R.id.CheckBoxLimit })
			assertTrue(((android.widget.CheckBox) dialog().findViewById(id)).isChecked());
		assertEquals("8", ((TextView) dialog().findViewById(R.id.limit_value)).getText().toString());
	}

	@Test
	public void helpOpensTheHelpPage() {
		fill();
		start();
		menu(MENU_HELP);
		assertEquals("android.intent.action.VIEW http://www.vendor.example/c2spro", started());
	}

	@Test
	public void unreadableContactsShowThePhoneErrorAndOkCloses() {
		// No PhoneStandIn is built here; only a SIM provider is registered, under the authority
		// icc, so reading the device contacts fails.
		Robolectric.setupContentProvider(stubs.SimCard.class, "icc");
		start();
		assertEquals(app.getString(R.string.phone_error), message());
		// OK on the phone error finishes the activity.
		ok();
		assertTrue(app.isFinishing());
	}

	@Test
	public void unwritableSimShowsTheSimErrorAndTroubleshootingOpensItsPage() {
		fill();
		phone.sim.capacity = 0; // refuses every write
		start();
		assertEquals(app.getString(R.string.sim_error), message());
		// The negative button both finishes the activity and opens the troubleshooting page.
		dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		PhoneStandIn.settle();
		assertTrue(app.isFinishing());
		assertEquals("android.intent.action.VIEW http://www.vendor.example/t", started());
	}

	@Test
	public void backFromAnotherAppRereadsTheDeviceList() {
		fill();
		start();
		tap(R.id.ListViewContact, 1, 0);
		phone.addContact(null, "Liam", "Walsh", "555 0106", Phone.TYPE_HOME);
		// Returning a result for the EDIT intent that tap started brings the activity back; it
		// rereads the contacts and finds Liam.
		shadowOf(app).receiveResult(shadowOf(app).getNextStartedActivity(), android.app.Activity.RESULT_OK, null);
		PhoneStandIn.settle();
		assertTrue(screen().startsWith("Phone (3)\n"));
	}

	@Test
	public void recreationKeepsTheFilterTheSelectedEntryAndTheCounters() {
		fill();
		phone.addAccount("office@corp.example", "com.android.exchange");
		phone.addContact("office@corp.example", "Emma", "Brown", "555 0104", Phone.TYPE_WORK);
		start();
		filter("office@corp.example");
		// Copies Emma, the only contact under the office filter.
		menu(MENU_COPY);
		ok();
		app = controller.recreate().get();
		PhoneStandIn.settle();
		// The copy result dialog and its counters are shown again after recreation.
		assertEquals("1 done out of 1", message());
		// A negative item leaves the contact dialog open, so the test can check that it is shown
		// again after the next recreation.
		tap(R.id.ListViewContact, 0, -1);
		app = controller.recreate().get();
		PhoneStandIn.settle();
		// The office filter survives recreation, and Emma is now marked as on both sides.
		assertEquals("Phone (1)\n* Emma Brown 555 0104\n", screen());
		assertEquals("Emma Brown 555 0104", shadowOf(dialog()).getTitle().toString());
	}

	@Test
	public void mergeMarksEveryEntryWithTheSameNumberOnBothSidesAndCountsTheRest() {
		fill();
		phone.addAccount("office@corp.example", "com.android.exchange");
		phone.addContact("office@corp.example", "Johnny", "", "+15550101", Phone.TYPE_WORK);
		phone.addSim("Smith J", "+1 555-0101");
		start();
		// Johnny has no family name and has John's number written without spaces, yet he is marked
		// too, so marking goes by number and not by name.
		assertEquals("Phone (3)\n* John Smith +1 555 0101\n* Johnny +15550101\n  Maria Lopez 555 0102\n", screen());
		menu(MENU_COPY);
		// Only Maria is left to copy.
		assertEquals("1 contacts will be copied to the SIM card.", message());
		menu(MENU_CHANGE_VIEW);
		// "Smith J" with "+1 555-0101" is marked as well, despite the spaces and the hyphen.
		assertEquals("SIM (3)\n  Dentist 5550199\n* John Smith +15550101\n* Smith J +1 555-0101\n", screen());
		menu(MENU_COPY);
		// Only Dentist is left to copy to the device.
		assertEquals("1 entries will be copied to Phone.", message());
	}
}
