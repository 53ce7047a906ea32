/*
 * Reads, creates and opens contacts through the Android contacts provider. query walks every
 * phone-number row, skips rows whose account name is "sim" in any case, fills given and family
 * names per contact, and rebuilds the shared accounts map as it goes. insert picks an account name
 * and type, then internalInsert either appends a phone number to an existing raw contact found by
 * display name and account, or creates a new raw contact with name and number in one batch. The
 * INDEX fields are static and set by each query call before its rows are read.
 */
package com.elvavex.c2slib;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.elvavex.tools.Logger;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Util class for Android V2
 */
public class PhoneUtilV2 {
	/** operation completed successfully */
	final static int INSERT_OK = 0;
	/** operation failed - not recoverable */
	final static int INSERT_FAILED = 1;
	/** operation failed - but recoverable */
	final static int INSERT_RETRY = 2;
	
	/**
	 * Account names seen by the last query, each stored as both key and value; a contact with no
	 * account is stored under the empty string.
	 */
	public static HashMap<String, String> accounts;
	
	/**
	 * Column positions in the query cursor, overwritten by every call to query.
	 */
	private static int INDEX_DISPLAY_NAME;
	private static int INDEX_NUMBER;
	private static int INDEX_TYPE;
	private static int INDEX_CONTACT_ID;
	private static int INDEX_ACCOUNT_NAME;
	
	/**
	 * Set structured name for contact.
	 * 
	 * @param contact		contact
	 * @param resolver		content resolver
	 * @return				true on success, false otherwise
	 */
	private static boolean setStructuredName(SimContact contact, ContentResolver resolver) {
		// Looks up the structured-name rows of the contact's CONTACT_ID and copies the last row
		// that has both a non-empty given and family name, returning early when "given family"
		// equals the display name ignoring case.
		Cursor cursor = null;
		// Names are cleared first so values from an earlier lookup never survive a failed one.
		contact.given_name = null;
		contact.family_name = null;
		try {
			String[] projection = new String[] {
					ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME,
					ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME 
			};
			String where = ContactsContract.CommonDataKinds.StructuredName.MIMETYPE + "==" + "'" +
					ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE + "'" +
					" AND " + ContactsContract.Data.CONTACT_ID + "==" + "?";
			String[] args = new String[] { contact.id };
			cursor = resolver.query(ContactsContract.Data.CONTENT_URI, projection, where, args, null);
			// No structured-name row at all gives false with both names left null.
			if (cursor.getCount() == 0) {
				return false;
			}
			String given = null, family = null;
			while (cursor.moveToNext()) {
				given = cursor.getString(0);
				family = cursor.getString(1);
				if (given != null && family != null && 
						family.length() != 0 && given.length() != 0) {
					contact.given_name = given;
					contact.family_name = family;
					// Example: display name "Ann Lee" with a row ("Ann", "Lee") stops here;
					// otherwise the loop keeps the last complete row.
					if (contact.name.equalsIgnoreCase(given + " " + family)) return true;
				}
			}
			//success if any row had a full structured name
			return contact.family_name != null;
		} catch (Exception e) {
			// Any exception from the query or cursor is logged and treated as no structured name.
			Logger.e("setStructuredName", e);
			return false;
		} finally {
			if (cursor != null) cursor.close();
		}
	}
	
	/**
	 * Method to query all phone contacts which are not imported from SIM.
	 * 
	 * @param context		application context
	 * @param filterkey		account name to keep, null for any account
	 * @return				ArrayList of contacts
	 */
	public static ArrayList<SimContact> query(Context context, String filterkey) {
		// No selection or sort order is given, so every phone-number row is read and filtering
		// happens in the loop.
		ContentResolver resolver = context.getContentResolver();
		String[] projection = new String[] {
			ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, 
			ContactsContract.CommonDataKinds.Phone.NUMBER,
			ContactsContract.CommonDataKinds.Phone.TYPE, 
			ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
			ContactsContract.RawContacts.ACCOUNT_NAME
		};		
		//build cursor
		Cursor cursor = resolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, 
				projection, 
				null,//filter,
				null,//args, 
				null);//order
		INDEX_DISPLAY_NAME = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
		INDEX_NUMBER = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
		INDEX_TYPE = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE);
		INDEX_CONTACT_ID = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID);
		INDEX_ACCOUNT_NAME = cursor.getColumnIndex(ContactsContract.RawContacts.ACCOUNT_NAME);
		//load contacts
		ArrayList<SimContact> list = new ArrayList<SimContact>();
		// The map is rebuilt on each call, so it reflects only the last query.
		accounts = new HashMap<String, String>();
		String name, phone, id, key;
		String account;
		short type;
		while (cursor.moveToNext()) {
			account = cursor.getString(INDEX_ACCOUNT_NAME);
			// A missing account becomes the empty string so it can be compared and used as a map
			// key.
			if (account == null) account = "";
			if (account.equalsIgnoreCase("sim")) continue;
			//see if account already in the hash map
			if (accounts.containsKey(account)) {
				key = accounts.get(account);
			} else {
				key = new String(account);
				accounts.put(key, key);
			}
			name = cursor.getString(INDEX_DISPLAY_NAME);
			phone = cursor.getString(INDEX_NUMBER); 
			type = cursor.getShort(INDEX_TYPE);
			id = cursor.getString(INDEX_CONTACT_ID);
			SimContact sc = new SimContact(name, phone, type, id, key);
			//get structured name
			setStructuredName(sc, resolver);
			if (sc.isUsable()) {
				//no filter or filter matches account
				if (filterkey == null || key.equals(filterkey)) list.add(sc);
			}
		}
		cursor.close();
		return list;
	}
	
	/**
	 * Create intent to start activity to modify contact.
	 * 
	 * @param contact			contact to modify
	 * @return 					Intent
	 */
	public static Intent edit(SimContact contact) {
		// Appends the contact id to the contacts URI, giving the URI of that single contact for
		// the edit activity.
		Uri contacturi = Uri.parse(
				ContactsContract.Contacts.CONTENT_URI.toString() + "/" + contact.id);
		return new Intent(Intent.ACTION_EDIT, contacturi);
	}	
	
	/**
	 * Create intent to start activity to add contact.
	 * 
	 * @param contact			contact to add
	 * @return					Intent
	 */
	public static Intent add(SimContact contact) {
		// The tel URI plus the name and phone extras let the contacts app prefill a new entry; the
		// force-create extra asks it to create rather than only show a match.
		Uri contacturi = Uri.fromParts("tel", contact.phone, null);
		Intent intent = new Intent(ContactsContract.Intents.SHOW_OR_CREATE_CONTACT, contacturi);
		intent.putExtra(ContactsContract.Intents.Insert.NAME, contact.name);
		intent.putExtra(ContactsContract.Intents.Insert.PHONE, contact.phone);
		intent.putExtra(ContactsContract.Intents.EXTRA_FORCE_CREATE, true);
		return intent;
	}

	/**
	 * Keeps only account names whose type is Google or Exchange, in the order AccountManager
	 * returns them.
	 */
	public static ArrayList<String> getAccounts(Context context) {
		Account[] accounts = null;
		ArrayList<String> list = new ArrayList<String>();
		try {
			AccountManager am = AccountManager.get(context);
			accounts = am.getAccounts();
			for (Account a : accounts) {
				//get account for google and exchange 
				if (a.type.equals("com.google") || a.type.equals("com.android.exchange")) list.add(a.name);
			}
		} catch (Exception e) {
			Logger.e("PhoneUtilV2.getAccounts", e);
			// Any failure while reading accounts yields an empty list, never null.
			return new ArrayList<String>();
		}
		return list;
	}
	
	/** Insert single contact */
	public static boolean insert(Context context, SimContact contact) {
		// Resolves which account to write to, then inserts, running internalInsert a second time
		// only if the first returns INSERT_RETRY.
		ContentResolver resolver = context.getContentResolver();
		AccountManager am = AccountManager.get(context);
		Account[] accounts = am.getAccounts();
		int result = INSERT_FAILED;
		try {
			//get account
			String name = null;
			String type = null;
			// No account on the contact means the first device account's name and type, or both
			// null when the device has none.
			if (contact.account == null) {
				if (accounts.length > 0) {
					name = accounts[0].name; //use 'default account' 
					type = accounts[0].type;
				}
			} else {
				// An empty account string leaves name and type null; a given name takes the type
				// of the last account with that exact name, or null if none matches.
				if (contact.account.length()>0) {
					name = contact.account;
					for (Account a : accounts) {
						if (name.equals(a.name)) type = a.type;
					}
				}
			}
			//insert first time 
			result = internalInsert(resolver, contact, name, type);
			//if result is retry insert second time
			if (result == PhoneUtilV2.INSERT_RETRY) result = internalInsert(resolver, contact, 
				name, type);
		} catch (Exception ex) {
			Logger.e("PhoneUtilV2.insert", ex);
			return false;
		}
		// True only when the final attempt returned INSERT_OK; an exception gives false.
		return result == PhoneUtilV2.INSERT_OK;
	}
	
	/** Insert data to provider - check if contact exists and update etc. */
	private static int internalInsert(ContentResolver resolver, SimContact contact, String name, String type) {
		try {
			// Finds an existing contact by exact display name, using the escaped name inside a
			// quoted literal; only the first match is used.
			String where =  ContactsContract.Contacts.DISPLAY_NAME + " == '" + contact.escapedName() + "'"; 
			String[] projection = new String[]{ ContactsContract.Contacts._ID };
			long contactID = -1;
			//get contact id
			Cursor cursor = resolver.query(ContactsContract.Contacts.CONTENT_URI, projection, where, null, null);
			if (cursor.moveToFirst()) contactID = cursor.getLong(0);
			cursor.close();
			
			// -1 means no raw contact of the chosen account was found for that contact.
			long rawcontactID = -1;
			//get raw contact id
			if (contactID != -1) {
				where = ContactsContract.RawContacts.CONTACT_ID + " == " + contactID + 
						" AND " + ContactsContract.RawContacts.ACCOUNT_NAME;
				String[] args = null;
				// With no account name the match requires ACCOUNT_NAME to be NULL; otherwise the
				// name is passed as a bound argument.
				if (name == null) where += " IS NULL";
				else {
					where += " == ?";
					args = new String[] { name };
				}
				projection = new String[] { ContactsContract.RawContacts._ID, ContactsContract.RawContacts.ACCOUNT_TYPE};
				cursor = resolver.query(ContactsContract.RawContacts.CONTENT_URI, projection, where, args, null);
				if (cursor.moveToFirst()) {
					//assign raw contact id 
					rawcontactID = cursor.getInt(0);
					//assign account type to make sure it is set more properly
					type = cursor.getString(1);
				}
				cursor.close();
			}
			//no contact 
			if (rawcontactID == -1) {
				//create operations list
				ArrayList<ContentProviderOperation> list = new ArrayList<ContentProviderOperation>();
				int backreference;
				ContentProviderOperation operation;
								
				// Index of the raw-contact insert in the batch, here 0, which the two data inserts
				// reference to get its new id.
				backreference = list.size();
				operation = ContentProviderOperation.newInsert(
						ContactsContract.RawContacts.CONTENT_URI).withValue(
								ContactsContract.RawContacts.ACCOUNT_TYPE, type).withValue(
										ContactsContract.RawContacts.ACCOUNT_NAME, name).build();
				list.add(operation);
				operation = ContentProviderOperation.newInsert(
						ContactsContract.Data.CONTENT_URI).withValueBackReference(
								ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, backreference).withValue(
										ContactsContract.Data.MIMETYPE, 
										ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE).withValue(
												ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, 
												contact.name).build();
				list.add(operation);
				operation = ContentProviderOperation.newInsert(
						ContactsContract.Data.CONTENT_URI).withValueBackReference(
								ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, backreference).withValue(
										ContactsContract.Data.MIMETYPE, 
										ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE).withValue(
												ContactsContract.CommonDataKinds.Phone.NUMBER, 
												contact.phone).withValue(ContactsContract.CommonDataKinds.Phone.TYPE, 
														contact.type).build();
				list.add(operation);
				
				//do BATCH update
				resolver.applyBatch(ContactsContract.AUTHORITY, list);
			} 
			//contact exists - add phone number
			else {
				// For an existing raw contact only a new phone-number row is added; the name rows
				// are left unchanged.
				ContentValues values = new ContentValues();
				values.put(ContactsContract.Data.RAW_CONTACT_ID, rawcontactID);
				values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
				values.put(ContactsContract.CommonDataKinds.Phone.NUMBER, contact.phone);
				values.put(ContactsContract.CommonDataKinds.Phone.TYPE, contact.type);
				// A null URI from the provider counts as a failed insert.
				if (resolver.insert(ContactsContract.Data.CONTENT_URI, values) == null) return PhoneUtilV2.INSERT_FAILED;
			}
		} catch (Exception e) {
			// Any exception is logged and reported as INSERT_FAILED, so insert does not retry it.
			Logger.e("PhoneUtilV2.internalInsert", e);
			return PhoneUtilV2.INSERT_FAILED;
		} 
		return PhoneUtilV2.INSERT_OK;
	}
}
