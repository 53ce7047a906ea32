/*
 * Stand-in for the phone around the app under Robolectric (a device is not rebuilt): registers the
 * SIM card and contacts stand-ins, fills them and the device accounts from a plain-text file, plays
 * the user's "allow", waits for the app's workers and tells what the screen shows.
 */
package stubs;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.elvavex.c2s.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

public class PhoneStandIn {
	public final SimCard sim = Robolectric.setupContentProvider(SimCard.class, "icc");
	public final ContactsProvider contacts = Robolectric.setupContentProvider(ContactsProvider.class,
			ContactsContract.AUTHORITY);
	private final Map<String, String> accountTypes = new HashMap<>();

	/**
	 * Reads a file of lines "account NAME TYPE", "contact ACCOUNT|GIVEN|FAMILY|NUMBER|H/M/W" (account
	 * "-" for none), "sim NAME|NUMBER" and "capacity N"; "#" starts a comment.
	 */
	public PhoneStandIn load(String file) throws IOException {
		try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
			for (String line; (line = reader.readLine()) != null;) {
				String[] words = line.trim().split("\\s+", 2);
				if (words.length < 2 || words[0].startsWith("#"))
					continue;
				String[] f = words[1].split("\\s*\\|\\s*");
				if (words[0].equals("account"))
					addAccount(f[0].split("\\s+")[0], f[0].split("\\s+")[1]);
				else if (words[0].equals("contact"))
					addContact(f[0].equals("-") ? null : f[0], f[1], f[2], f[3], "HMW".indexOf(f[4]) + 1);
				else if (words[0].equals("sim"))
					addSim(f[0], f[1]);
				else if (words[0].equals("capacity"))
					sim.capacity = Integer.parseInt(f[0]);
			}
		}
		return this;
	}

	public void addAccount(String name, String type) {
		accountTypes.put(name, type);
		shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account(name, type));
	}

	/** A raw contact with its structured name and one number; type 0 (unknown letter) is "other" */
	public void addContact(String account, String given, String family, String number, int type) {
		ArrayList<ContentProviderOperation> ops = new ArrayList<>();
		ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
				.withValue(ContactsContract.RawContacts.ACCOUNT_NAME, account)
				.withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, accountTypes.get(account)).build());
		ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
				.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
				.withValue(ContactsContract.Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
				.withValue(StructuredName.DISPLAY_NAME, (given + " " + family).trim())
				.withValue(StructuredName.GIVEN_NAME, given).withValue(StructuredName.FAMILY_NAME, family).build());
		ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
				.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
				.withValue(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE).withValue(Phone.NUMBER, number)
				.withValue(Phone.TYPE, type == 0 ? Phone.TYPE_OTHER : type).build());
		try {
			contacts.applyBatch(ops);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public void addSim(String name, String number) {
		ContentValues values = new ContentValues();
		values.put("tag", name);
		values.put("number", number);
		sim.insert(null, values);
	}

	/** The user's answer to the app's permission request */
	public static void answerPermissions(Activity activity, boolean allow) {
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		int[] results = new int[request.requestedPermissions.length];
		Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
		if (allow)
			shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
		activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
		settle();
	}

	/** Runs the main looper until no worker thread of the app is left and nothing is queued */
	public static void settle() {
		for (int i = 0; i < 1000; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (!workerRunning()) {
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				return;
			}
		}
		throw new IllegalStateException("the app's workers did not end");
	}

	private static boolean workerRunning() {
		for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
			if (e.getKey() == Thread.currentThread() || !e.getKey().isAlive())
				continue;
			if (e.getValue().length == 0 && e.getKey().getName().matches("Thread-\\d+"))
				return true; // started, not yet running
			for (StackTraceElement frame : e.getValue())
				if (frame.getClassName().startsWith("com.elvavex."))
					return true;
		}
		return false;
	}

	/** The title, then one line a row of the list shown, copied entries marked with "*" */
	public static String screen(AppCompatActivity activity) {
		ListView list = activity.findViewById(R.id.ListViewContact);
		if (list.getVisibility() != View.VISIBLE)
			list = activity.findViewById(R.id.ListViewSIM);
		StringBuilder sb = new StringBuilder().append(activity.getSupportActionBar().getTitle()).append('\n');
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			View row = adapter.getView(i, null, list);
			ImageView copied = row.findViewById(R.id.listCopiedIcon);
			sb.append(copied.getDrawable() != null ? "* " : "  ")
					.append(((TextView) row.findViewById(R.id.listRow)).getText()).append('\n');
		}
		return sb.toString();
	}
}
