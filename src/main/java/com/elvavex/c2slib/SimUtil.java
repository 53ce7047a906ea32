package com.elvavex.c2slib;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.IBinder;
import android.telephony.PhoneNumberUtils;

import com.elvavex.tools.Logger;
import com.elvavex.tools.Translit;
import com.elvavex.tools.Util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SimUtil {
	private static ContentResolver contentResolver;
	private static MODE mode;
	private static Uri simUri;
	private static boolean isWritable;
	private static boolean useLowLevel;
	/**
	 * Set by any lowLevel failure; nothing here clears it, and query turns the low-level path off
	 * once it is set.
	 */
	public static boolean lowLevelReadError;
	private static Context context;
	/**
	 * Incremented by the public add and delete and by isWritable refusals; init resets both
	 * counters.
	 */
	public static int successes;
	public static int errors;
	private static int lowLevelCapacity;
	public final static int maxCapacityTest = 3;
	public final static String testName = "hdc2s";

	/**
	 * Returns false when neither path stores the entry. A provider URI of "AdnFull" or one ending
	 * in "adn/full" means the card is full, and exceptions also count as failure.
	 */
	private static boolean internalAdd(String name, String number) {
		boolean r = false;

		if(useLowLevel)
			r = lowLevel(ACTION.ADD, name, number);

		if(!r)
			try {
				ContentValues values = new ContentValues();
				values.put("tag", name);
				values.put("number", number);
				Uri uri = contentResolver.insert(simUri, values);
				if(uri != null) {
					String s = uri.toString();
					r = !(s.equals("AdnFull") || s.endsWith("adn/full"));
					// The entry was stored, but the returned URI has an unexpected shape, so it is
					// only logged.
					if(r && !(s.endsWith("/adn/0") || s.contains("content://icc/adn/")))
						Logger.e("SimUtil.internalAdd", name + "/" + number + " added but result=" + s + ".");
				}
			} catch(Exception e) {
			}

		return r;
	}

	private static boolean add(String name, String phone, String suffix, int limit) {
		// A negative limit means 255 characters; otherwise room is left for the suffix, e.g. limit
		// 14 with "/M" leaves 12.
		int maxNameLength = limit < 0 ? 0xff : limit - suffix.length();
		String number = cleanNumber(phone);
		name = name.trim();
		if(name.length() > maxNameLength)
			name = name.substring(0, maxNameLength);
		boolean r = false;

		try {
			// On each refusal one character is dropped and the name trimmed, retrying until the
			// name is under 5 characters. A 10-character name is therefore tried at lengths 10
			// down to 4.
			while(!(r = internalAdd(name + suffix, number))) {
				if(name.length() >= 5)
					name = name.substring(0, name.length() - 1).trim();
				else
					break;
			}
		} catch(Exception e) {
			r = false;
		}

		return r;
	}

	/**
	 * Only work, home and mobile types get a suffix. The name is stored transliterated when
	 * Translit allows, which is why delete also tries the transliterated form.
	 */
	public static boolean add(SimContact contact, boolean appendType, boolean reverse, int limit) {
		String suffix = "";
		if(appendType)
			if (contact.type == SimContact.TYPE_WORK)
				suffix = "/W";
			else if (contact.type == SimContact.TYPE_HOME)
				suffix = "/H";
			else if (contact.type == SimContact.TYPE_MOBILE)
				suffix = "/M";
		String name = reverse ? contact.reversedName() : contact.name;
		if(!add(Translit.isTranslitable(name) ? Translit.translit(name) : name, contact.phone, suffix, limit)) {
			Logger.e("SimUtil.add", contact.toStringDebug());
			errors++;
			return false;
		} else {
			successes++;
			return true;
		}
	}

	/**
	 * The where clause quotes name and number as they are given.
	 */
	private static boolean internalDelete(String name, String number) {
		boolean r = false;
		if(useLowLevel)
			r = lowLevel(ACTION.DELETE, name, number);
		if(!r)
			try {
				String where = "tag='" + name + "' AND number='" + number + "'";
				r = contentResolver.delete(simUri, where, null) > 0;
			} catch(Exception e) {
			}

		return r;
	}

	/**
	 * The TEST action only checks that the reflective lookups resolve, without reading records.
	 * mode is always ICC after this call, and the method always returns true.
	 */
	public static boolean init(Context context) {
		useLowLevel = lowLevel(ACTION.TEST, "", "");
		SimUtil.context = context;
		contentResolver = context.getContentResolver();
		simUri = Uri.parse("content://icc/adn");
		mode = MODE.ICC;
		errors = 0;
		successes = 0;
		return true;
	}

	/**
	 * Tries the stored name first, then its transliteration, matching how add writes names.
	 */
	public static boolean delete(SimContact contact) {
		boolean r = internalDelete(contact.name, contact.phone);
		if(!r)
			r = internalDelete(Translit.translit(contact.name), contact.phone);
		if(!r)
			Logger.e("SimUtil.delete", contact.toStringDebug());
		if(r)
			successes++;
		else
			errors++;
		return r;
	}

	/**
	 * Column 0 is read as the name and column 1 as the number. Any exception, including a null
	 * cursor, yields null so that query can retry.
	 */
	private static ArrayList<SimContact> internalQuery() {
		ArrayList<SimContact> simc = new ArrayList<SimContact>();

		Cursor cursor = null;
		try {
			cursor = contentResolver.query(simUri, null, null, null, null);
			while(cursor.moveToNext())
				simc.add(new SimContact(cursor.getString(0), cursor.getString(1)));
			cursor.close();
		} catch(Exception e) {
			if(cursor != null)
				cursor.close();
			simc = null;
		}

		return simc;
	}

	public static ArrayList<SimContact> query() {
		ArrayList<SimContact> list = null;

		if(useLowLevel)
			list = lowLevelRead();
		// A failed low-level read disables that path for the rest of the process.
		if(lowLevelReadError)
			useLowLevel = false;
		if(!useLowLevel) {
			// With mode ICC the provider is tried up to 3 times, sleeping 2 seconds after the
			// first and second failures but not after the last.
			int loops = mode == MODE.ICC ? maxCapacityTest : 1;
			for (int i = 0; i < loops; i++) {
				list = internalQuery();
				if (list != null)
					break;
				else if (loops > 1 && i < (maxCapacityTest - 1))
					try{Thread.sleep(2000);}catch(Exception e){}
			}
		}
		if(list == null)
			list = new ArrayList<SimContact>();

		// When Util.isSDK is true and nothing was read, a test entry is added and removed. If the
		// add fails, fixed sample contacts are shown instead.
		if(list.size() == 0 && Util.isSDK(context))
			if(add("test", "12345678", "", -1))
				internalDelete("test", "12345678");
			else {
				list.add(new SimContact("Jane", "0123456789"));
				list.add(new SimContact("John", "9876543210"));
				list.add(new SimContact("Bank", "7854357765"));
				list.add(new SimContact("Pizza", "0125456789"));
				list.add(new SimContact("Jack", "9876596310"));
				list.add(new SimContact("Sam", "7837557765"));
				list.add(new SimContact("Joe", "4525456789"));
				list.add(new SimContact("Jim", "9873996310"));
				list.add(new SimContact("Bill", "7837558425"));
			}

		Collections.sort(list, new SimContact.NameComparator());

		return list;
	}

	public static ArrayList<SimContact> lowLevelRead() {
		ArrayList<SimContact> simc = new ArrayList<SimContact>();

		lowLevel(ACTION.READ, "", "", simc);

		return simc;
	}

	/**
	 * Keeps dialable characters, and everything not mapped is dropped, e.g. "+1 (555) 123-4567p9"
	 * becomes "+15551234567,9".
	 */
	public static String cleanNumber(String number) { // "?" and "N" both become "N", "p" becomes ","
		int length = number.length();
		StringBuffer buffer = new StringBuffer(length);

		for(int i = 0; i < length; ++i) {
			char c = number.charAt(i);

			if(PhoneNumberUtils.isReallyDialable(c))
				buffer.append(c);
			else if(c != 'p' && c != ',') {
				if(c == '?' || c == 'N')
					buffer.append('N');
			} else
				buffer.append(',');
		}

		return buffer.toString();
	}

	/**
	 * Adds up to maxCapacityTest + 1 = 4 entries named hdc2s0 to hdc2s3, stopping at the first
	 * failure, then deletes the ones added. The result lies in 0 to 4, not the card's full free
	 * count.
	 */
	public static int countFree() {
		int count = 0;

		for(int i = 0; i <= maxCapacityTest; ++i) {
			if(!internalAdd(testName + i, "12345678"))
				break;
			++count;
		}

		for(int i = 0; i < count; ++i)
			internalDelete(testName + i, "12345678");

		return count;
	}


	/**
	 * Caches only a positive answer. With no free slot found, a low-level record count larger than
	 * the list size refuses. Otherwise a list of 100 or more contacts is treated as writable and a
	 * smaller one is refused.
	 */
	public static boolean isWritable(ArrayList<SimContact> contacts) {
		if(isWritable)
			return true;

		if(Util.isSDK(context) || countFree() > 0)
			isWritable = true;
		else {
			if(lowLevel(ACTION.CAPACITY, null, null)) {
				System.out.println("SIM capacity = " + lowLevelCapacity);
				if(lowLevelCapacity > contacts.size()) {
					errors++;
					return false;
				}
			}
			if(contacts.size() < 100) {
				errors++;
				return false;
			} else
				isWritable = true;
		}

		return isWritable;
	}

	/**
	 * If the CAPACITY call fails, the previously stored value, initially 0, is returned.
	 */
	public static int getLowLevelCapacity() {
		lowLevel(ACTION.CAPACITY, null, null);
		return lowLevelCapacity;
	}

	public static String getLowLevelDump() {
		ArrayList<SimContact> list = new ArrayList<SimContact>();
		lowLevel(ACTION.DUMP, "", "", list);
		// DUMP packs its whole text into the name of one placeholder contact.
		return list.isEmpty() ? "" : list.get(0).name;
	}

	private static boolean lowLevel(ACTION action, String name, String number) {
		return lowLevel(action, name, number, null);
	}

	private static boolean lowLevel(ACTION action, String name, String number, ArrayList<SimContact> list) {
		boolean b;

		try {
			// Resolves the hidden telephony classes and the nested $Stub class, then binds the
			// "simphonebook" service through ServiceManager.getService and asInterface. Methods
			// are matched by name only, so with overloads the last one listed wins.
			Class<?> iCCPhoneBookClass = Class.forName("com.android.internal.telephony.IIccPhoneBook");
			Class<?> aDNRecordClass = Class.forName("com.android.internal.telephony.AdnRecord");
			Class<?> serviceManagerClass = Class.forName("android.os.ServiceManager");
			Class<?> binderProxyClass = Class.forName("android.os.BinderProxy");
			Class<?> iCCPhoneBookStubClass = null;
			Class<?>[] classes = iCCPhoneBookClass.getClasses();

			for(Class<?> cls : classes)
				if (cls.toString().endsWith("$Stub"))
					iCCPhoneBookStubClass = cls;

			Method getServiceMethod = serviceManagerClass.getMethod("getService", String.class);
			Method asInterfaceMethod = iCCPhoneBookStubClass.getMethod("asInterface", IBinder.class);
			Object simphonebook = asInterfaceMethod.invoke(null, binderProxyClass.cast(getServiceMethod.invoke(null, "simphonebook")));
			Method getAdnRecordsInEf = null;
			Method updateAdnRecordsInEfBySearch = null;
			Method[] simphonebookClassMethods = simphonebook.getClass().getMethods();

			for(Method method : simphonebookClassMethods) {
				String methodName = method.getName();
				if(methodName.equals("updateAdnRecordsInEfBySearch"))
					updateAdnRecordsInEfBySearch = method;
				else if(methodName.equals("getAdnRecordsInEf"))
					getAdnRecordsInEf = method;
			}

			Method getAlphaTag = null;
			Method getNumber = null;
			Method[] aDNRecordClassMethods = aDNRecordClass.getMethods();

			for(Method method : aDNRecordClassMethods) {
				String methodName = method.getName();
				if (methodName.equals("getAlphaTag"))
					getAlphaTag = method;
				else if (methodName.equals("getNumber"))
					getNumber = method;
			}

			List<?> records;

			// TEST skips the record read. Every other action reads the record list first, so a
			// failing read fails the action.
			if(action != ACTION.TEST)
				records = (List<?>) getAdnRecordsInEf.invoke(simphonebook, 0x6f3a);
			else
				records = null;

			switch(action) {
				case DELETE:
					// DELETE passes the old tag and number with empty new values, blanking the
					// matching record; ADD does the reverse, filling an empty record.
					b = (Boolean) updateAdnRecordsInEfBySearch.invoke(simphonebook, 0x6f3a, name, number, "", "", null);
					break;
				case ADD:
					b = (Boolean) updateAdnRecordsInEfBySearch.invoke(simphonebook, 0x6f3a, "", "", name, number, null);
					break;
				case TEST:
					b = true;
					break;
				case CAPACITY:
					// The count is the size of the record list returned for that file id, and any
					// count above zero reports success.
					lowLevelCapacity = records.size();
					b = lowLevelCapacity > 0;
					break;
				case READ:
					if(list == null)
						b = false;
					else {
						list.clear();
						for(Object object : records)
							try {
								String alphaTag = (String) getAlphaTag.invoke(object);
								String recordNumber = (String) getNumber.invoke(object);
								// Records with an empty tag or number are skipped. A failing
								// record sets lowLevelReadError, but the loop goes on and the
								// action still returns true.
								if(alphaTag != null && alphaTag.length() > 0 && recordNumber != null && recordNumber.length() > 0)
									list.add(new SimContact(alphaTag, recordNumber));
							} catch(Exception e) {
								Logger.e("lowLevel " + action, e);
								lowLevelReadError = true;
							}
						b = true;
					}
					break;
				case DUMP:
					String s = "";
					for(Object object : records) {
						try {
							String alphaTag = (String) getAlphaTag.invoke(object);
							String recordNumber = (String) getNumber.invoke(object);
							// Each number is replaced by its length, e.g. [Bob] [10]. On the first
							// failure the stack trace is appended and the loop stops.
							if(recordNumber != null && !recordNumber.equals("null"))
								recordNumber = "" + recordNumber.length();
							s += "[" + alphaTag + "] [" + recordNumber + "]";
							s += "\n";
						} catch (Exception e) {
							StringWriter writer = new StringWriter();
							e.printStackTrace(new PrintWriter(writer));
							s += writer.toString();
							s += "\n";
							break;
						}
					}
					list.clear();
					list.add(new SimContact(s, "00000000"));
					b = true;
					break;
				default:
					b = false;
					break;
			}
		} catch(Exception e) {
			// Any reflective or service failure, whatever the action, sets lowLevelReadError.
			b = false;
			Logger.e("lowLevel " + action, e);
			lowLevelReadError = true;
		}

		return b;
	}

}
