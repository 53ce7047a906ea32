/*
 * Stand-in for the phone's contacts provider (a device is not rebuilt): authority com.android.contacts,
 * answering the queries and inserts that PhoneUtilV2 makes. The app's selections are evaluated by
 * SQLite over two tables, raw contacts and data rows, and views that join them; each raw contact is
 * its own contact.
 */
package stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

public class ContactsProvider extends ContentProvider {
	private static final int PHONES = 1, DATA = 2, CONTACTS = 3, RAW_CONTACTS = 4;
	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		MATCHER.addURI(ContactsContract.AUTHORITY, "data/phones", PHONES);
		MATCHER.addURI(ContactsContract.AUTHORITY, "data", DATA);
		MATCHER.addURI(ContactsContract.AUTHORITY, "contacts", CONTACTS);
		MATCHER.addURI(ContactsContract.AUTHORITY, "raw_contacts", RAW_CONTACTS);
	}
	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER,"
				+ " account_name TEXT, account_type TEXT)");
		db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER,"
				+ " mimetype TEXT, data1 TEXT, data2 TEXT, data3 TEXT)");
		db.execSQL("CREATE VIEW contacts AS SELECT r.contact_id AS _id, (SELECT d.data1 FROM data d"
				+ " JOIN raw_contacts n ON d.raw_contact_id = n._id WHERE n.contact_id = r.contact_id"
				+ " AND d.mimetype = '" + StructuredName.CONTENT_ITEM_TYPE + "') AS display_name"
				+ " FROM raw_contacts r GROUP BY r.contact_id");
		db.execSQL("CREATE VIEW view_data AS SELECT d.*, r.contact_id, r.account_name, r.account_type,"
				+ " c.display_name FROM data d JOIN raw_contacts r ON d.raw_contact_id = r._id"
				+ " JOIN contacts c ON c._id = r.contact_id");
		return true;
	}

	@Override
	public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
		SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
		switch (MATCHER.match(uri)) {
			case PHONES:
				builder.setTables("view_data");
				builder.appendWhere("mimetype = ");
				builder.appendWhereEscapeString(Phone.CONTENT_ITEM_TYPE);
				break;
			case DATA:
				builder.setTables("view_data");
				break;
			case CONTACTS:
				builder.setTables("contacts");
				break;
			case RAW_CONTACTS:
				builder.setTables("raw_contacts");
				break;
			default:
				return null;
		}
		return builder.query(db, projection, selection, args, null, null, order);
	}

	@Override
	public synchronized Uri insert(Uri uri, ContentValues values) {
		switch (MATCHER.match(uri)) {
			case RAW_CONTACTS:
				long id = db.insert("raw_contacts", null, values);
				// Each raw contact becomes its own contact here, whereas Android's contacts
				// provider may join several raw contacts into one contact.
				db.execSQL("UPDATE raw_contacts SET contact_id = _id WHERE _id = ?", new Object[] { id });
				return ContentUris.withAppendedId(uri, id);
			case DATA:
				return ContentUris.withAppendedId(uri, db.insert("data", null, values));
			default:
				return null;
		}
	}

	@Override
	public int update(Uri uri, ContentValues values, String where, String[] args) {
		// Changes nothing and returns 0, whereas Android's provider updates the matching rows.
		return 0;
	}

	@Override
	public int delete(Uri uri, String where, String[] args) {
		// Deletes nothing and returns 0, unlike Android's provider.
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		// Always null here, whereas Android's provider gives MIME types for its URIs.
		return null;
	}
}
