/*
 * Checks translit's case-keeping letter mapping and the switch that isTranslitable obeys.
 */
package com.elvavex.tools;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class TranslitTest {
	@After
	public void tearDown() {
		Translit.enable(false);
	}

	@Test
	public void translitReplacesCyrillicLettersKeepingCaseAndTheRest() {
		// Щ is spelt "shch" and only its first letter is raised, giving "Shch"; Latin letters,
		// digits and brackets pass through.
		assertEquals("Shchukin Yuriy (Dr. Zhivago) 2", Translit.translit("Щукин Юрий (Dr. Zhivago) 2"));
		// The soft sign ь maps to nothing, so Ольга gives Olga.
		assertEquals("Olga Ivanova", Translit.translit("Ольга Иванова"));
	}

	@Test
	public void isTranslitableOnlyWhenSwitchedOnAndCyrillicIsThere() {
		Translit.enable(false);
		assertFalse(Translit.isTranslitable("Олег"));
		Translit.enable(true);
		assertTrue(Translit.isTranslitable("John Олег"));
		assertFalse(Translit.isTranslitable("John Smith"));
	}
}
