/*
 * Holds one phonebook entry with a name, a number, a type code, and an optional id and account,
 * whether bound for or read from a SIM card. The package-private constructor folds the many phone
 * type codes into home, mobile, work or other. Fax, pager and similar codes keep their value so
 * that isUsable can reject them. Natural ordering uses the cleaned phone number. The two nested
 * comparators sort by transliterated name first and fall back to that number order.
 */
package com.elvavex.c2slib;

import com.elvavex.tools.Translit;

import java.io.Serializable;
import java.util.Comparator;

public class SimContact implements Comparable<SimContact>, Serializable {
	private static final long serialVersionUID = 7178791729324898201L;
	/**
	 * Phone type codes; isUsableType rejects the fax, pager, MMS, telex and TTY/TDD codes.
	 */
	public final static int TYPE_COMPANY_MAIN	= 10, TYPE_FAX_HOME		= 5, TYPE_CAR = 9, TYPE_FAX_WORK = 4, TYPE_ISDN = 11,
			TYPE_MAIN = 12, TYPE_OTHER_FAX = 13, TYPE_HOME = 1, TYPE_WORK_MOBILE = 17, TYPE_TTY_TDD = 16, TYPE_WORK = 3,
			TYPE_PAGER = 6, TYPE_MMS = 20, TYPE_OTHER = 7, TYPE_ASSISTANT = 19, TYPE_RADIO = 14, TYPE_CALLBACK = 8,
			TYPE_WORK_PAGER = 18, TYPE_MOBILE = 2, TYPE_TELEX = 15;

	public boolean copied;
	/**
	 * family_name and given_name are set by neither constructor; reversedName uses them only when
	 * both are non-empty.
	 */
	public String name, phone, id, account, family_name, given_name;
	public short type;
	public int section;

	/**
	 * Null strings become empty and account is stored as given. Example: TYPE_RADIO (14) or
	 * TYPE_WORK_MOBILE (17) becomes TYPE_MOBILE, TYPE_CAR (9) becomes TYPE_OTHER, and TYPE_PAGER
	 * (6) stays 6.
	 */
	SimContact(String name, String phone, short type, String id, String account) {
		this.name	= name == null ? "" : new String(name);
		this.phone	= phone == null ? "" : new String(phone);
		this.id		= id == null ? "" : new String(id);

		if(type == TYPE_WORK || type == TYPE_COMPANY_MAIN)
			this.type	= TYPE_WORK;
		else if(type == TYPE_RADIO || type == TYPE_WORK_MOBILE)
			this.type	= TYPE_MOBILE;
		else if(type == TYPE_ASSISTANT)
			this.type	= TYPE_WORK;
		else
			switch(type) {
				case TYPE_HOME:		this.type = TYPE_HOME;
							break;
				case TYPE_MOBILE:	this.type = TYPE_MOBILE;
							break;
				case TYPE_WORK:		this.type = TYPE_WORK;
							break;
				// Usable codes not handled above collapse to TYPE_OTHER; unusable ones keep their
				// value, so isUsable later returns false for them.
				default:	if(isUsableType(type))
								this.type	= TYPE_OTHER;
							else
								this.type	= type;
							break;
			}

		this.account	= account;
		copied = false;
	}

	/**
	 * Used for entries read back from the SIM: type is TYPE_OTHER, id and account are null, and
	 * name and phone must not be null.
	 */
	public SimContact(String name, String phone) {
		this.name	= new String(name);
		this.phone	= new String(phone);
		id			= null;
		type 		= TYPE_OTHER;
		account		= null;
		copied = false;
	}

	@Override
	public String toString() {
		return name + " " + phone;
	}

	public String toReversedString() {
		return reversedName() + " " + phone;
	}

	/**
	 * Each digit becomes 0, so logs keep the number's shape without its digits, e.g. [Ann]
	 * [000-0000].
	 */
	public String toStringDebug() {
		return "[" + name + "] [" + phone.replaceAll("[0-9]", "0") + "]";
	}

	public boolean isUsable() {
		if(name == null || phone == null)
			return false;
		if(name.length() == 0 || phone.length() == 0)
			return false;
		if(account != null && account.equalsIgnoreCase("sim"))
			return false;
		return isUsableType(type);
	}

	/**
	 * Null phones sort first; otherwise the numbers are compared after cleanNumber, so "555-1234"
	 * and "5551234" compare equal.
	 */
	public int compareTo(SimContact contact) {
		return phone == null && contact.phone == null ? 0 : (phone == null ? -1 : (contact.phone == null ? 1 : SimUtil.cleanNumber(phone).compareTo(SimUtil.cleanNumber(contact.phone))));
	}

	/**
	 * Doubles single quotes as in SQL string literals, e.g. O'Neil becomes O''Neil.
	 */
	public String escapedName() {
		if(!name.contains("'"))
			return name;
		return name.replace("'", "''");
	}

	public String reversedName() {
		return  family_name == null || given_name == null || family_name.length() == 0 || given_name.length() == 0 ? name.trim() : (family_name + " " + given_name).trim();
	}

	private static boolean isUsableType(short type) {
		return !(type == TYPE_FAX_HOME || type == TYPE_FAX_WORK || type == TYPE_PAGER || type == TYPE_OTHER_FAX || type == TYPE_MMS || type == TYPE_TELEX ||
				type == TYPE_TTY_TDD || type == TYPE_WORK_PAGER);
	}

	/**
	 * Compares reversed names, transliterated when Translit allows, ignoring case; equal names
	 * fall back to phone order.
	 */
	public static class FamilyFirstComparator implements Comparator<SimContact> {
		public int compare(SimContact c1, SimContact c2) {
			String s1 = c1.reversedName();
			String s2 = c2.reversedName();
			s1 = Translit.isTranslitable(s1) ? Translit.translit(s1) : s1;
			s2 = Translit.isTranslitable(s2) ? Translit.translit(s2) : s2;
			int v = s1.compareToIgnoreCase(s2);
			return v == 0 ? c1.compareTo(c2) : v;
		}
	}

	/**
	 * Works like FamilyFirstComparator, but on the trimmed display name.
	 */
	public static class NameComparator implements Comparator<SimContact> {
		public int compare(SimContact c1, SimContact c2) {
			String s1 = c1.name.trim(), s2 = c2.name.trim();
			s1 = Translit.isTranslitable(s1) ? Translit.translit(s1) : s1;
			s2 = Translit.isTranslitable(s2) ? Translit.translit(s2) : s2;
			int v = s1.compareToIgnoreCase(s2);
			return v == 0 ? c1.compareTo(c2) : v;
		}
	}

}
