package com.elvavex.c2slib;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

/**
 * Wrapper-class to query contacts from phone.
 */
public class PhoneUtil {
	
	/**
	 * Copy of the account map from the latest query, and null until query has run.
	 */
	public static HashMap<String, String> accounts;
	
	/**
	 * Query all contacts from phone.
	 * 
	 * @param context		application context
	 * @param filterkey		account name. Use this value if contacts should be taken from that account.
	 * 						null means any account and none account.
	 * @param familyFirst	sort by family name first
	 * @return 				ArrayList of contacts
	 */
	public static ArrayList<SimContact> query(Context context, String filterkey, boolean familyFirst) {
		ArrayList<SimContact> list = PhoneUtilV2.query(context, filterkey);			
		// Copied after the call, because PhoneUtilV2.query builds a new map each time.
		accounts = PhoneUtilV2.accounts;
		//returns a new array list to make sure that it will not be null
		if (list ==null) list = new ArrayList<SimContact>();
		//sorting by name to allow duplicate removal
		if (familyFirst) Collections.sort(list, new SimContact.FamilyFirstComparator());
		else Collections.sort(list, new SimContact.NameComparator());
		Comparator<SimContact> comp = new SimContact.NameComparator();
		// Only neighbours are compared, so this removes duplicates only where equal names sort
		// next to each other. The first entry is kept. An empty list gives a bound of -1, so the
		// loop does not run.
		for (int i=0; i<list.size()-1; ++i) {
			if (comp.compare(list.get(i), list.get(i+1)) == 0) {
				list.remove(i+1);
				// Step back so the same entry is compared with its new neighbour, e.g. A, A, A
				// becomes A.
				--i;
			}			
		}
		return list;
	}
	
	/**
	 * Create intent to start activity to modify contact.
	 * 
	 * @param contact			contact to modify
	 * @return 					Intent
	 */
	public static Intent edit(SimContact contact) {		
		return PhoneUtilV2.edit(contact);
	}
	
	/**
	 * Create intent to start activity to add contact.
	 * 
	 * @param contact			contact to add
	 * @return					Intent
	 */
	public static Intent add(SimContact contact) {
		return PhoneUtilV2.add(contact);
	}
	
	/**
	 * Insert contact to the devices contact list.
	 * 
	 * @param context			application context
	 * @param c					contact to insert
	 * @param account			account to use with contact
	 * @param readable			move the first word of the name to its end
	 * @return					true if success, false on error
	 */
	public static boolean insert(Context context, SimContact c, String account, boolean readable) {
		//detect and remove /H, /M, /W
		String name = c.name;
		short type;
		// A two-character type suffix is cut off the name, e.g. "Anna/W" becomes "Anna" with a
		// work number. A name without a suffix is stored as mobile.
		if (c.name.endsWith("/H") || c.name.endsWith("/h")) {
			name = c.name.substring(0, c.name.length() - 2);
			type = ContactsContract.CommonDataKinds.Phone.TYPE_HOME;
		} else if (c.name.endsWith("/W") || c.name.endsWith("/w")) {
			name = c.name.substring(0, c.name.length() - 2);
			type = ContactsContract.CommonDataKinds.Phone.TYPE_WORK;
		} else if (c.name.endsWith("/M") || c.name.endsWith("/m")) {
			name = c.name.substring(0, c.name.length() - 2);
			type = ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE;
		} else {
			type = ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE;
		}
		//trim name
		name = name.trim();
		if (readable) {
			//get first name
			int pos = name.indexOf(' ');
			// Moves the first word to the end, e.g. "Doe John" becomes "John Doe". A single word
			// stays as it is.
			if (pos > 0) {
				String first = name.substring(0, pos).trim();
				name = name.substring(pos).trim() + " " + first;
			}
		}
		//create new contact and insert
		SimContact contact = new SimContact(name, c.phone, type, "-1", account);
		return PhoneUtilV2.insert(context, contact);
	}
	
	/**
	 * Get list of available accounts.
	 * 
	 * @param context			application context
	 * @return					list of accounts
	 */
	public static ArrayList<String> getAccounts(Context context) {
		return PhoneUtilV2.getAccounts(context);
	}
	
	/**
	 * Create intent for calling.
	 * 
	 * @param contact			contact
	 * @return					Intent
	 */
	public static Intent call(SimContact contact) {
		// The number goes into the URI exactly as stored, with no formatting.
		return new Intent (Intent.ACTION_DIAL, Uri.parse("tel:" + contact.phone));
	}
	
	/**
	 * Create intent for sending SMS.
	 * 
	 * @param contact			contact
	 * @return					Intent
	 */
	public static Intent sms(SimContact contact) {
		return new Intent (Intent.ACTION_SENDTO, Uri.parse("smsto:" + contact.phone));
	}
}
