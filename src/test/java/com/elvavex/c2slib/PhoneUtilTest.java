/*
 * Checks PhoneUtil.query and PhoneUtil.insert against the device contacts of a PhoneStandIn that
 * holds two ordinary accounts and one account whose type marks it as a SIM account. Query results
 * are shown as name@account.
 */
package com.elvavex.c2slib;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import stubs.PhoneStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PhoneUtilTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private PhoneStandIn phone;

	@Before
	public void setUp() {
		phone = new PhoneStandIn();
		phone.addAccount("a@gmail.com", "com.google");
		phone.addAccount("b@corp.example", "com.android.exchange");
		phone.addAccount("SIM", "com.example.sim");
	}

	private List<String> query(String filter, boolean familyFirst) {
		List<String> list = new ArrayList<>();
		for (SimContact c : PhoneUtil.query(context, filter, familyFirst))
			list.add(c.name + "@" + c.account);
		return list;
	}

	@Test
	public void querySkipsSimAccountsFiltersDropsNeighbourDuplicatesAndSorts() {
		phone.addContact("a@gmail.com", "Zoe", "Adams", "555 0101", Phone.TYPE_MOBILE);
		phone.addContact("b@corp.example", "Zoe", "Adams", "555 0101", Phone.TYPE_MOBILE);
		phone.addContact("b@corp.example", "Adam", "Young", "555 0102", Phone.TYPE_WORK);
		phone.addContact("SIM", "Bob", "Sim", "555 0103", Phone.TYPE_HOME);
		phone.addContact(null, "Carl", "Brown", "555 0104", Phone.TYPE_HOME);
		phone.addContact("a@gmail.com", "Fax", "Only", "555 0105", Phone.TYPE_FAX_WORK);
		// Bob in the SIM account and the work fax are left out, the second identical Zoe Adams is
		// dropped, and Carl, who has no account, shows as "Carl Brown@". The rest sort by given
		// name.
		assertEquals("[Adam Young@b@corp.example, Carl Brown@, Zoe Adams@a@gmail.com]", query(null, false).toString());
		// Family first sorts them as Adams, Brown, Young.
		assertEquals("[Zoe Adams@a@gmail.com, Carl Brown@, Adam Young@b@corp.example]", query(null, true).toString());
		assertEquals("[Adam Young@b@corp.example, Zoe Adams@b@corp.example]", query("b@corp.example", false).toString());
		// An empty filter keeps only contacts with no account.
		assertEquals("[Carl Brown@]", query("", false).toString());
		// accounts holds all three accounts, the SIM one included.
		assertEquals(3, PhoneUtil.accounts.size());
	}

	@Test
	public void insertTurnsTheSuffixIntoTheTypeAndMovesTheFirstWordWhenReadable() {
		assertTrue(PhoneUtil.insert(context, new SimContact("Smith John/H", "555 0101"), "b@corp.example", true));
		assertTrue(PhoneUtil.insert(context, new SimContact("Dentist", "555 0199"), "a@gmail.com", false));
		assertTrue(PhoneUtil.insert(context, new SimContact("Dentist/w", "555 0198"), "a@gmail.com", false));
		Cursor cursor = phone.contacts.query(Phone.CONTENT_URI,
				new String[] { "display_name", "data1", "data2", "account_name", "account_type", "contact_id" }, null,
				null, "_id");
		List<String> rows = new ArrayList<>();
		while (cursor.moveToNext())
			rows.add(cursor.getString(0) + " " + cursor.getString(1) + " " + cursor.getString(2) + " "
					+ cursor.getString(3) + " " + cursor.getString(4) + " " + cursor.getString(5));
		// "Smith John/H" with the flag set becomes John Smith of type 1 (home), and "Dentist/w"
		// becomes type 3 (work) despite the lower case. The third row has contact_id 2, so its
		// number joined the Dentist contact already in that account.
		assertEquals("[John Smith 555 0101 1 b@corp.example com.android.exchange 1, "
				+ "Dentist 555 0199 2 a@gmail.com com.google 2, Dentist 555 0198 3 a@gmail.com com.google 2]",
				rows.toString());
	}
}
