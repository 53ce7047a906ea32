/*
 * Checks that Util.dbDump writes the result of a contacts query as text.
 */
package com.elvavex.tools;

import android.provider.ContactsContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.PhoneStandIn;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {
	@Test
	public void dbDumpWritesTheHeaderThenOneLineARow() {
		PhoneStandIn phone = new PhoneStandIn();
		phone.addContact(null, "John", "Smith", "555 0101", 2);
		phone.addContact(null, "Maria", "Lopez", "555 0102", 1);
		StringBuilder sb = new StringBuilder();
		Util.dbDump(RuntimeEnvironment.getApplication(), sb, ContactsContract.Contacts.CONTENT_URI, "_id > 0");
		// The header lists the column names; each row line labels a value with the first three
		// characters of its column name, so display_name gives dis.
		assertEquals("_id | display_name\n_id=1 | dis=John Smith\n_id=2 | dis=Maria Lopez\n", sb.toString());
	}
}
