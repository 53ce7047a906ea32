/*
 * Checks SimContact's mapping of phone types, its isUsable rule and its two comparators, including
 * how they read Cyrillic names once Translit is on.
 */
package com.elvavex.c2slib;

import com.elvavex.tools.Translit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SimContactTest {
	@After
	public void tearDown() {
		// Translit's switch is static, so it is reset for the tests that follow.
		Translit.enable(false);
	}

	private static SimContact typed(int type) {
		// Takes name, number and type, then two strings; the last one is the account, which
		// isUsable checks.
		return new SimContact("Ann", "5550101", (short) type, "1", "a");
	}

	@Test
	public void typesMapToHomeMobileWorkOrOther() {
		// Company main and assistant become 3 (work), radio and work mobile become 2 (mobile), car
		// becomes 7 (other), home stays 1, and a home fax keeps its own type.
		int[][] map = { { SimContact.TYPE_COMPANY_MAIN, 3 }, { SimContact.TYPE_ASSISTANT, 3 }, { SimContact.TYPE_RADIO, 2 },
				{ SimContact.TYPE_WORK_MOBILE, 2 }, { SimContact.TYPE_HOME, 1 }, { SimContact.TYPE_CAR, 7 },
				{ SimContact.TYPE_FAX_HOME, SimContact.TYPE_FAX_HOME } };
		for (int[] pair : map)
			assertEquals(pair[1], typed(pair[0]).type);
	}

	@Test
	public void usableOnlyWithNameNumberAVoiceTypeAndNoSimAccount() {
		assertTrue(typed(SimContact.TYPE_MOBILE).isUsable());
		assertFalse(typed(SimContact.TYPE_FAX_WORK).isUsable());
		assertFalse(typed(SimContact.TYPE_PAGER).isUsable());
		// An account named "Sim" makes the entry unusable even with a voice type.
		assertFalse(new SimContact("Ann", "5550101", (short) 2, "1", "Sim").isUsable());
		assertFalse(new SimContact("", "5550101").isUsable());
		assertFalse(new SimContact("Ann", "").isUsable());
	}

	private static List<String> sorted(java.util.Comparator<SimContact> comparator, SimContact... contacts) {
		List<SimContact> list = new ArrayList<>(Arrays.asList(contacts));
		Collections.sort(list, comparator);
		List<String> names = new ArrayList<>();
		for (SimContact c : list)
			names.add(c.toString());
		return names;
	}

	@Test
	public void comparatorsIgnoreCaseThenOrderByNumberAndReadCyrillicInLatin() {
		SimContact smith = new SimContact("anna Smith", "555 02"), adams = new SimContact("Zoe Adams", "555 03");
		smith.given_name = "anna";
		smith.family_name = "Smith";
		adams.given_name = "Zoe";
		adams.family_name = "Adams";
		SimContact twin = new SimContact("Anna Smith", "555 01");
		// Name order ignores case, so the two Anna Smith entries tie and their numbers, 555 01 and
		// 555 02, decide.
		assertEquals("[Anna Smith 555 01, anna Smith 555 02, Zoe Adams 555 03]",
				sorted(new SimContact.NameComparator(), adams, smith, twin).toString());
		assertEquals("[Zoe Adams 555 03, Anna Smith 555 01, anna Smith 555 02]",
				sorted(new SimContact.FamilyFirstComparator(), smith, twin, adams).toString());
		Translit.enable(true);
		// With Translit on, Борис sorts as Boris, between Anna and Carl.
		assertEquals("[Anna 1, Борис 2, Carl 3]", sorted(new SimContact.NameComparator(), new SimContact("Carl", "3"),
				new SimContact("Борис", "2"), new SimContact("Anna", "1")).toString());
	}
}
