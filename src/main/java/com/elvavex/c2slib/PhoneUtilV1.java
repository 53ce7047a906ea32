/*
 * Reads and writes phone entries through the legacy Contacts provider. query first maps each
 * person id to its sync account, then walks every phone row sorted by name and number, wraps each
 * in a SimContact and keeps the usable ones that match an optional account filter. It also
 * rebuilds the static accounts map as a side effect. insert reuses a person with the same name or
 * creates one, then adds a phone row under that person.
 */
package com.elvavex.c2slib;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Contacts;

import com.elvavex.tools.Logger;

import java.util.ArrayList;
import java.util.HashMap;

public class PhoneUtilV1 {
	/**
	 * Rebuilt on every query call; each distinct account string is stored as both key and value,
	 * so matching contacts share one instance.
	 */
	public static HashMap<String, String> accounts;
	private static HashMap<String, String> getPeopleAccounts(Context c) {
		
		ContentResolver cr = c.getContentResolver();
		HashMap<String, String> peopleAccounts = new HashMap<String, String>();
		// Only people that have a primary phone
		String whereClause = "primary_phone is not null";
		String[] projection = new String[] { "_id", "_sync_account" };
		
		Cursor cursor = cr.query(Contacts.People.CONTENT_URI, projection, whereClause, null, null);	
		
		// Only people with a primary phone are in the map.
		while (cursor.moveToNext()) 
				peopleAccounts.put(cursor.getString(0), cursor.getString(1));
				
		cursor.close();
		
		return peopleAccounts;
		
	}
	
	public static ArrayList<SimContact> query(Context c, String accountFilter) {
		// Map peopleId to _sync_account
		HashMap<String, String>  accountMap = getPeopleAccounts(c);		
		ContentResolver cr = c.getContentResolver();
		// Ignore type in name/number ordering
		String whereClause = null;
		String[] projection = new String[] { Contacts.Phones.NAME, Contacts.Phones.NUMBER, Contacts.Phones.TYPE, Contacts.Phones.PERSON_ID };
		Cursor cursor = cr.query(Contacts.Phones.CONTENT_URI, projection, whereClause, null, Contacts.Phones.NAME + "," + Contacts.Phones.NUMBER);		
		ArrayList<SimContact> contacts = new ArrayList<SimContact>();
		String account;
		accounts = new HashMap<String, String>();
		
		while (cursor.moveToNext()) {
			account = accountMap.get(cursor.getString(3));
			// Phone rows whose person is missing from the map or has no account get the empty
			// string, so they are grouped together.
			account = (account == null? "" : account);
			if (accounts.containsKey(account))
				account = accounts.get(account);
			else {
				account = new String(account);
				accounts.put(account, account);
			}
			SimContact sc = new SimContact(cursor.getString(0), cursor.getString(1), cursor.getShort(2), cursor.getString(3), account);
			// A null filter keeps all accounts, and a filter of "" keeps only rows without an
			// account.
			if (sc.isUsable() && (accountFilter == null || account.equals(accountFilter))) // skip empty or improperly formated contacts
				contacts.add(sc);
			
		}
		
		cursor.close();
		
		return contacts;
	}
	
	public static boolean insert(Context c, SimContact sc) {
		Cursor cursor = null;
		try {
			ContentResolver cr = c.getContentResolver();
			int id;
			String whereClause = Contacts.People.NAME + " == '" + sc.escapedName() + "'";
			String[] projection = new String[] { Contacts.People._ID };
			cursor = cr.query(Contacts.People.CONTENT_URI, projection, whereClause, null, null);								
			ContentValues values;
			
			// When several people share the name, the phone goes to the first one returned.
			if (cursor.moveToFirst()) {
				id = cursor.getInt(0);
			} else { // No person with this name yet, create one
				values = new ContentValues();
				values.put(Contacts.People.NAME, sc.name);
				Uri uri = cr.insert(Contacts.People.CONTENT_URI, values);
				// The new id is read from the returned URI, for example a path ending in /42 gives
				// 42.
				id = Integer.parseInt(uri.getLastPathSegment());							
			}
			
			cursor.close();
			values = new ContentValues();
			values.put(Contacts.Phones.PERSON_ID, id);
			values.put(Contacts.Phones.NUMBER, sc.phone);
			values.put(Contacts.Phones.TYPE, sc.type);
			return cr.insert(Contacts.Phones.CONTENT_URI, values) != null;
		} catch (Exception e) {
			Logger.e("PhoneUtilV1.insert", e);
			// On success the cursor was already closed before the phone insert.
			if (cursor != null) cursor.close();
		}
		return false;
	}

	public static Intent edit(SimContact sc) {
		Uri uri = Uri.parse("content://contacts/people/" + sc.id);
		Intent i = new Intent(Intent.ACTION_EDIT, uri);
		return i;
	}

	public static Intent add(SimContact sc) {
		Intent i = new Intent(Intent.ACTION_INSERT, Contacts.People.CONTENT_URI);
		i.putExtra("name", sc.name);
		i.putExtra("phone", sc.phone);
		return i;
	}

}
