/*
 * Stand-in for the phone's SIM card (a device is not rebuilt): the content provider "icc" with the
 * path "adn", as SimUtil reads and writes it. The card has a capacity and a longest name; an insert
 * past either fails.
 */
package stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SimCard extends ContentProvider {
	/** SimUtil's where clause: tag='…' AND number='…', a quote inside the name left as it is */
	private static final Pattern WHERE = Pattern.compile("tag='(.*)' AND number='(.*)'", Pattern.DOTALL);
	public int capacity = 250;
	public int longestName = 14;
	private final List<String[]> entries = new ArrayList<>();

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
		MatrixCursor cursor = new MatrixCursor(new String[] { "name", "number" });
		for (String[] entry : entries)
			cursor.addRow(entry);
		return cursor;
	}

	@Override
	public synchronized Uri insert(Uri uri, ContentValues values) {
		String tag = values.getAsString("tag");
		String number = values.getAsString("number");
		if (entries.size() >= capacity)
			return Uri.parse("content://icc/adn/full");
		if (tag == null || number == null || tag.length() > longestName)
			return null;
		entries.add(new String[] { tag, number });
		return Uri.parse("content://icc/adn/" + entries.size());
	}

	@Override
	public synchronized int delete(Uri uri, String where, String[] args) {
		Matcher m = WHERE.matcher(where == null ? "" : where);
		if (!m.matches())
			return 0;
		for (int i = 0; i < entries.size(); i++)
			if (entries.get(i)[0].equals(m.group(1)) && entries.get(i)[1].equals(m.group(2))) {
				entries.remove(i);
				return 1;
			}
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String where, String[] args) {
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
