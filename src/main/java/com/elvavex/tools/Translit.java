package com.elvavex.tools;

/**
 * Cyrillic to Latin transliteration, switched on and off by the settings.
 */
public class Translit {
	private static final String CYRILLIC = "абвгдеёжзийклмнопрстуфхцчшщъыьэюяіїєґў";
	private static final String[] LATIN = { "a", "b", "v", "g", "d", "e", "e", "zh", "z", "i", "y", "k", "l", "m",
			"n", "o", "p", "r", "s", "t", "u", "f", "kh", "ts", "ch", "sh", "shch", "", "y", "", "e", "yu", "ya", "i",
			"yi", "ye", "g", "u" };
	private static boolean enabled;

	public static void enable(boolean enable) {
		enabled = enable;
	}

	/**
	 * @return true when switched on and the text holds a Cyrillic letter.
	 */
	public static boolean isTranslitable(String text) {
		if (!enabled || text == null)
			return false;
		for (int i = 0; i < text.length(); i++)
			if (CYRILLIC.indexOf(Character.toLowerCase(text.charAt(i))) >= 0)
				return true;
		return false;
	}

	/**
	 * Replaces each Cyrillic letter by its Latin spelling, keeping the case; other characters stay.
	 */
	public static String translit(String text) {
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			int index = CYRILLIC.indexOf(Character.toLowerCase(c));
			if (index < 0)
				sb.append(c);
			else if (Character.isUpperCase(c) && LATIN[index].length() > 0)
				sb.append(Character.toUpperCase(LATIN[index].charAt(0))).append(LATIN[index].substring(1));
			else
				sb.append(LATIN[index]);
		}
		return sb.toString();
	}
}
