/*
 * Checks SimUtil against the SIM card of a PhoneStandIn: number cleaning, adding with name limits,
 * deleting by a transliterated name, and falling back from the low-level interface to the
 * provider.
 */
package com.elvavex.c2slib;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.elvavex.tools.Translit;

import java.util.ArrayList;
import java.util.List;

import stubs.PhoneStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SimUtilTest {
	private PhoneStandIn phone;

	@Before
	public void setUp() {
		phone = new PhoneStandIn();
		// init runs before each test with the application context.
		SimUtil.init(RuntimeEnvironment.getApplication());
	}

	@After
	public void tearDown() {
		Translit.enable(false);
	}

	private List<String> sim() {
		List<String> list = new ArrayList<>();
		for (SimContact c : SimUtil.query())
			list.add(c.toString());
		return list;
	}

	@Test
	public void cleanNumberKeepsDialableCharactersAndMapsWildAndPause() {
		// Spaces, brackets and hyphens are removed, '?' becomes N and 'p' becomes a comma, while
		// digits, +, N, the comma, # and * stay.
		assertEquals("+15550101N,2N,3#*", SimUtil.cleanNumber("+1 (555) 010-1?p2N,3#*"));
	}

	@Test
	public void addCutsTheNameToTheLimitLessTheSuffixAndShortensUntilTheCardTakesIt() {
		SimContact work = new SimContact("Christopher Columbus", "555 0101", (short) SimContact.TYPE_WORK, "1", "a");
		// A limit of 10 less the two-character "/W" leaves 8 characters, giving "Christop/W".
		assertTrue(SimUtil.add(work, true, false, 10));
		SimContact home = new SimContact("Alexandrina Konstantinopolska", "555 0102", (short) SimContact.TYPE_HOME, "2", "a");
		home.given_name = "Alexandrina";
		home.family_name = "Konstantinopolska";
		// With -14 and family first, the result is 14 characters: "Konstantinop" plus "/H".
		assertTrue(SimUtil.add(home, true, true, -14));
		phone.sim.longestName = 3;
		// A card that takes names of at most 3 characters refuses "Annabel", which counts as the
		// one error.
		assertFalse(SimUtil.add(new SimContact("Annabel", "555 0103"), false, false, -14));
		assertEquals("[Christop/W 5550101, Konstantinop/H 5550102]", sim().toString());
		assertEquals(2, SimUtil.successes);
		assertEquals(1, SimUtil.errors);
	}

	@Test
	public void addWritesACyrillicNameTransliteratedWhenSwitchedOn() {
		Translit.enable(true);
		assertTrue(SimUtil.add(new SimContact("Олег", "5550107"), false, false, -14));
		assertEquals("[Oleg 5550107]", sim().toString());
	}

	@Test
	public void deleteFallsBackToTheTransliteratedName() {
		phone.addSim("Oleg", "5550107");
		phone.addSim("Anna", "5550108");
		// The stored name is Oleg, so the second delete finds nothing and returns false.
		assertTrue(SimUtil.delete(new SimContact("Олег", "5550107")));
		assertFalse(SimUtil.delete(new SimContact("Олег", "5550107")));
		assertEquals("[Anna 5550108]", sim().toString());
	}

	@Test
	public void theHiddenTelephonyInterfaceFailsHereAndTheProviderIsRead() {
		phone.addSim("Anna", "5550108");
		assertEquals(0, SimUtil.getLowLevelCapacity());
		assertTrue(SimUtil.lowLevelRead().isEmpty());
		assertEquals("", SimUtil.getLowLevelDump());
		assertEquals("[Anna 5550108]", sim().toString());
	}
}
