/*
 * Detects the emulator from the build model and dumps a content provider query into a builder as
 * pipe-separated text.
 */
package com.elvavex.tools;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;

public class Util {
	/**
	 * @return 'TRUE' if running on Android SDK.
	 */
	public static boolean isSDK(Context context) {
		if (Build.MODEL.equalsIgnoreCase("sdk"))
			return true;
		if (Build.MODEL.contains("SDK "))
			return true;
		return false;
	}

	public static void dbDump(Context context, StringBuilder sb, Uri uri, String where) {
		// Every column is requested with no selection arguments or sort order.
		Cursor cur = context.getContentResolver().query(uri, null, where, null, null);
		if (cur == null)
			return; // no cursor: nothing to dump
		String[] columns = cur.getColumnNames();
		for (int i = 0; i < columns.length; i++) {
			sb.append(columns[i]);
			if (i < columns.length - 1)
				sb.append(" | ");
		}
		sb.append("\n");
		// Each row becomes one line of abbreviated name=value pairs under a header of full column
		// names.
		while (cur.moveToNext()) {
			for (int i = 0; i < columns.length; i++) {
				try {
					// Column names are abbreviated to at most three characters
					sb.append(columns[i].substring(0, Math.min(3, columns[i].length()))).append("=")
							.append(cur.getString(i));
				} catch (Exception e) {
					// When reading as a string throws, the name and = are already appended, so a
					// 512-byte blob in column name gives nam=[512].
					try {
						sb.append("[" + cur.getBlob(i).length + "]");
					} catch (Exception e2) {
					}
				}
				if (i < columns.length - 1)
					sb.append(" | ");
			}
			sb.append("\n");
		}
		cur.close();
	}
}
