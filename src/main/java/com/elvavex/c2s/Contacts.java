/*
 * Activity that shows the device contacts and the SIM entries as two lists, one visible at a time,
 * and lets the user copy, add, edit and delete between them. Long reads and writes run on
 * background threads. Each background job ends in updateLists, which re-reads the sources it is
 * asked for, matches phone and SIM entries by sorting and merging, and then swaps in new adapters
 * and counts on the UI thread. Dialogs use the managed showDialog mechanism: onCreateDialog builds
 * each dialog once per id, and onPrepareDialog fills it from shared fields such as selectedSC and
 * the counters before every showing. Preferences persist in a private SharedPreferences file, and
 * the counters survive rotation through the instance state Bundle.
 */
package com.elvavex.c2s;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.elvavex.c2slib.ContactAdapter;
import com.elvavex.c2slib.PhoneUtil;
import com.elvavex.c2slib.SimContact;
import com.elvavex.c2slib.SimUtil;
import com.elvavex.tools.Logger;
import com.elvavex.tools.Translit;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

/**
 * Display and manipulate device contacts and SIM contents
 */
public class Contacts extends AppCompatActivity {
  // constants
  private static final int MENU_HELP = 1;
  /**
   * Menu item ids. SUBMENU_OFFSET and the ids above it are reserved for the account filter
   * submenu, so these values must stay below it.
   */
  private static final int MENU_ERASE = 2;
  private static final int MENU_COPY = 3;
  private static final int MENU_ADD = 4;
  private static final int MENU_FILTER = 5;
  private static final int MENU_SETTINGS = 6;
  private static final int MENU_HIDE = 7;
  private static final int MENU_CHANGE_VIEW = 8;
  private static final int SUBMENU_OFFSET = 10;
  /**
   * Dialog ids passed to showDialog. Each id maps to one case in both onCreateDialog and
   * onPrepareDialog.
   */
  private static final int ERROR_PHONE_DIALOG = 1;
  private static final int CONFIRM_ERASE_ALL_DIALOG = 2;
  private static final int COPY_DONE_DIALOG = 3;
  private static final int CONFIRM_ADD_MISSING_TO_SIM_DIALOG = 4;
  private static final int SIM_CHOOSE_EDIT = 5;
  private static final int SIM_CHOOSE_EDIT_COPY = 6;
  private static final int PHONE_CHOOSE_EDIT_COPY = 7;
  private static final int PHONE_CHOOSE_EDIT = 8;
  private static final int SIM_EDIT_DIALOG = 9;
  private static final int SIM_ADD_DIALOG = 10;
  private static final int ERROR_SIM_DIALOG = 11;
  private static final int ERROR_PERMISSIONS_DIALOG = 12;
  private static final int SETTINGS_DIALOG = 13;
  private static final int CONFIRM_ADD_MISSING_TO_PHONE_DIALOG = 14;
  private static final int ACCOUNTS_DIALOG = 15;
  private static final int CONFIRM_ERASE_ONE_DIALOG = 16;

  /**
   * Which list is shown. Only one of the two ListViews is VISIBLE at a time, and the toolbar title
   * follows it.
   */
  private static final int ACTIVE_VIEW_PHONE = 0;
  private static final int ACTIVE_VIEW_SIM = 1;

  /**
   * Kept as a field so the anonymous listeners and Runnables can reach the Activity as a Context
   * without qualifying the outer this.
   */
  private Context context = this;
  // options
  private int simCapacity = -1;
  /**
   * Account whose contacts PhoneUtil.query returns. null means all accounts, and an empty string
   * selects the entry that the filter menu shows under the device label.
   */
  private String accountFilter = null; // current account
  /**
   * Target account for SIM-to-phone copies. It is set by the confirm or account dialog just before
   * phoneCopyWorker starts, and it stays null when no account is found.
   */
  private String copyAccount = null; // when ask for account
  private boolean appendType = false;
  private boolean confirmDelete = false;
  private boolean showChecked = true;
  private boolean familyFirst = false;
  private boolean translit = false;
  /**
   * The sign encodes whether the SIM name length limit is on, and the magnitude keeps the last
   * value either way. The default -14 means off, with 14 restored when the user switches it back
   * on.
   */
  private int nameLimit = -14;
  // other
  private int copiedNb;
  /**
   * Outcome of the last bulk copy. It is shown by COPY_DONE_DIALOG and saved across rotation.
   */
  private int failedNb;
  private int toCopyToSimNb;
  private int toCopyToPhoneNb;
  /**
   * Lists currently bound to the adapters. They are replaced only on the UI thread at the end of
   * updateLists, after tmpSimArray and tmpPhoneArray have been built on a worker thread.
   */
  private ArrayList<SimContact> simArray;
  private ArrayList<SimContact> tmpSimArray;
  private ArrayList<SimContact> phoneArray;
  private ArrayList<SimContact> tmpPhoneArray;
  private ListView listViewSIM;
  private ListView listViewPhone;
  private SimContact selectedSC;
  private ProgressDialog progressDialog;
  /**
   * Number of SIM entries at the last SIM read. When it equals simCapacity the card is treated as
   * full, which hides copy actions and disables add and copy menu items.
   */
  private int simContent;
  private String deviceTabLabel;
  private String phoneTitle;
  private String simTitle;
  /**
   * Also passed to initViews so the right list and title are shown from the start.
   */
  private int activeTab = 0;
  /**
   * Working copy of nameLimit while the settings dialog is open. It is committed to nameLimit only
   * on OK, so cancelling leaves the saved value unchanged.
   */
  private int tempNameLimit;

  /**
   * Worker to read SIM and phone in separate thread
   */
  private Runnable readWorker = new Runnable() {
    // Startup job run off the UI thread. If permissions are missing it returns at once, and
    // onRequestPermissionsResult starts it again once they are granted. Otherwise it sets up the
    // toolbar, initialises SIM access and reads both lists. It then dismisses the "reading" dialog
    // that onCreate opened. When simInit fails, the SIM error dialog is queued and the lists stay
    // empty.
    public void run() {
      // ask for missing permissions
      if (!havePermissions()) return;
      setActionBar();
      if (simInit()) updateLists(true, true); // init SIM, then read both lists
      progressDialog.dismiss();
    }
  };

  /**
   * Worker to copy all from SIM to Phone
   */
  private Runnable phoneCopyWorker = new Runnable() {
    // Copies every SIM entry not yet marked copied into the device contacts under copyAccount. It
    // relies on the copied flags set by the last updateLists.
    public void run() {
      // count to copy for progress bar first
      int toWrite = 0;
      // Counted first so the horizontal bar gets its final maximum before any insert. For example,
      // 5 SIM entries of which 2 already exist on the phone gives max 3.
      for (SimContact s : simArray)
        if (!s.copied) toWrite++;
      copiedNb = 0;
      failedNb = 0;
      final int max = toWrite;
      runOnUiThread(new Runnable() {
        public void run() {
          progressDialog.setMessage(getString(R.string.writingTo) + " " + deviceTabLabel);
          progressDialog.setProgress(0);
          progressDialog.setMax(max);
          progressDialog.show();
        }
      });
      // now copy
      for (SimContact s : simArray) {
        if (!s.copied) {
          // Every attempt counts as either copied or failed, so copiedNb + failedNb equals the bar
          // maximum when the loop ends.
          if (PhoneUtil.insert(context, s, copyAccount, familyFirst)) copiedNb++;
          else failedNb++;
          runOnUiThread(new Runnable() {
            public void run() {
              progressDialog.incrementProgressBy(1);
            }
          });
        }
      }
      // Saved before the re-read because updateLists installs new adapters, and that moves the
      // list back to the top.
      final int posS = listViewSIM.getFirstVisiblePosition();
      // Only the phone side changed, so the SIM list is reused. It is still re-matched, so the new
      // phone contacts mark their SIM entries as copied.
      updateLists(true, false);
      runOnUiThread(new Runnable() {
        public void run() {
          listViewSIM.setSelection(posS); // reselect same entry
          showDialog(COPY_DONE_DIALOG);
        }
      });
      progressDialog.dismiss();
    }
  };

  /**
   * Worker to erase all sim at once
   */
  private Runnable simEraseWorker = new Runnable() {
    // Deletes all SIM entries one by one with a progress bar, then re-reads only the SIM.
    public void run() {
      final int max = simArray != null ? simArray.size() : 0;
      runOnUiThread(new Runnable() {
        public void run() {
          progressDialog.setMessage(getString(R.string.erasing));
          progressDialog.setProgress(0);
          progressDialog.setMax(max);
          progressDialog.show();
        }
      });
      if (max > 0) {
        ArrayList<SimContact> localSimArray = (ArrayList<SimContact>) simArray.clone(); // make local copy because
                                                                                        // delete() will change it
        while (!localSimArray.isEmpty()) {
          // Taking from the front of the private copy lets the loop end once every entry has been
          // passed to SimUtil.delete, whatever delete does to simArray.
          SimContact sc = localSimArray.remove(0); // remove first contact
          SimUtil.delete(sc);
          runOnUiThread(new Runnable() {
            public void run() {
              progressDialog.incrementProgressBy(1);
            }
          });
        }
      }
      // The phone list keeps its adapter data but is rebound by updateLists, so its scroll
      // position is saved and restored around the refresh.
      final int posP = listViewPhone.getFirstVisiblePosition(); // save current position
      updateLists(false, true);
      runOnUiThread(new Runnable() {
        public void run() {
          listViewPhone.setSelection(posP); // reselect same entry
        }
      });
      progressDialog.dismiss();
    }
  };

  /**
   * Worker to copy all from Phone to SIM
   */
  private Runnable simCopyWorker = new Runnable() {
    // Mirror of phoneCopyWorker for phone-to-SIM. It writes each unmatched phone contact with the
    // current suffix, name-order and name-limit options.
    public void run() {
      // count to copy for progress bar first
      int toWrite = 0;
      for (SimContact c : phoneArray)
        if (!c.copied) toWrite++;
      copiedNb = 0;
      failedNb = 0;
      final int max = toWrite;
      runOnUiThread(new Runnable() {
        public void run() {
          progressDialog.setMessage(getString(R.string.writingToSim));
          progressDialog.setProgress(0);
          progressDialog.setMax(max);
          progressDialog.show();
        }
      });
      // now copy
      for (SimContact c : phoneArray) {
        if (!c.copied) {
          if (SimUtil.add(c, appendType, familyFirst, nameLimit)) copiedNb++;
          else failedNb++;
          runOnUiThread(new Runnable() {
            public void run() {
              progressDialog.incrementProgressBy(1);
            }
          });
        }
      }
      final int posP = listViewPhone.getFirstVisiblePosition(); // save position
      updateLists(false, true);
      // The card's capacity is unknown (simCapacity < 0) until a write fails on a card with no
      // free slot. The current count then becomes the capacity, for example 250 entries, 0 free
      // and a failure gives simCapacity 250. Requiring more than 49 entries keeps a small or
      // unreadable card from being recorded as full.
      if (failedNb > 0) {
        // a full card: remember its size as capacity
        if (simCapacity < 0 && simContent > 49 && SimUtil.countFree() == 0) simCapacity = simContent;
      }
      // Runs after updateLists has queued its own UI update, so the selection is applied to the
      // new adapter and the summary dialog shows the final counters.
      runOnUiThread(new Runnable() {
        public void run() {
          listViewPhone.setSelection(posP); // reselect visible entry
          showDialog(COPY_DONE_DIALOG);
        }
      });
      progressDialog.dismiss();
    }
  };

  /**
   * Click on phone contact
   */
  private AdapterView.OnItemClickListener mPhoneClickListener = new AdapterView.OnItemClickListener() {
    // Tapping a phone contact opens its action list. The copy action is left out when the contact
    // already has a SIM match or the SIM is known to be full.
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
      try {
        selectedSC = (SimContact) parent.getItemAtPosition(position); // save item
        boolean free = selectedSC.copied || simCapacity == simContent; // check if SIM already copied or is full
        showDialog(free ? PHONE_CHOOSE_EDIT : PHONE_CHOOSE_EDIT_COPY);
      } catch (Exception e) {
        Logger.e("mPhoneClickListener " + position, e);
      }
    }
  };

  /**
   * Click on SIM entry
   */
  private AdapterView.OnItemClickListener mSimClickListener = new AdapterView.OnItemClickListener() {
    // Tapping a SIM entry opens its action list. The copy action is left out when a matching phone
    // contact already exists.
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
      try {
        selectedSC = (SimContact) parent.getItemAtPosition(position); // keep row
        showDialog(selectedSC.copied ? SIM_CHOOSE_EDIT : SIM_CHOOSE_EDIT_COPY);
      } catch (Exception e) {
        Logger.e("mSimClickListener " + position, e);
      }
    }
  };

  /**
   * Called when the activity is first created.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Restores counters and selection saved by onSaveInstanceState so that re-created dialogs show
    // the same numbers after rotation. Empty lists are bound before the worker thread fills them,
    // so the views exist while loading.
    super.onCreate(savedInstanceState);
    initViews(new ArrayList<SimContact>(), new ArrayList<SimContact>(), ACTIVE_VIEW_PHONE);
    // load options
    loadPrefs();
    // Applies the saved transliteration option before any contact is read or written.
    Translit.enable(translit);

    // Needed before initViews, which copies this label into phoneTitle.
    deviceTabLabel = getString(R.string.tab_contacts);
    if (savedInstanceState != null) {
      copiedNb = savedInstanceState.getInt("copiedNb", 0); // to get back after dialog rotation
      failedNb = savedInstanceState.getInt("failedNb", 0);
      toCopyToSimNb = savedInstanceState.getInt("toCopyToSimNb", 0);
      toCopyToPhoneNb = savedInstanceState.getInt("toCopyToPhoneNb", 0);
      accountFilter = savedInstanceState.getString("accountFilter");
      copyAccount = savedInstanceState.getString("copyAccount");
      selectedSC = (SimContact) savedInstanceState.getSerializable("selectedSC");
    }
    initViews(new ArrayList<SimContact>(), new ArrayList<SimContact>(), ACTIVE_VIEW_PHONE); // empty lists
    // launch thread to wait for permissions if necessary and load lists
    progressDialog = ProgressDialog.show(context, null, getString(R.string.reading));
    new Thread(readWorker).start();
  }

  /**
   * Init options, windows, etc.
   */
  private void initViews(ArrayList<SimContact> simList, ArrayList<SimContact> phoneList, int activeTab) {
    // Inflates the layout and binds both ListViews to adapters over the given lists. Both list
    // fields are set from the arguments, so the views and fields start consistent. The titles are
    // set without counts here, and updateLists adds the counts.
    setContentView(R.layout.main);
    MobileAds.initialize(getApplicationContext(), "ca-app-pub-XXXXXXXXXXXXXXXX~XXXXXXXXXX");
    AdView adView = (AdView) this.findViewById(R.id.ad);
    AdRequest adRequest = new AdRequest.Builder().build();
    adView.loadAd(adRequest);
    this.activeTab = activeTab;
    // init list views
    listViewSIM = (ListView) findViewById(R.id.ListViewSIM);
    listViewSIM.setSmoothScrollbarEnabled(false);
    listViewSIM.setTextFilterEnabled(true);
    // showChecked and familyFirst are passed to the adapter, so changing either needs new
    // adapters, which updateLists builds.
    listViewSIM.setAdapter(new ContactAdapter(this, R.layout.simlistrow, simList, showChecked, familyFirst));
    simArray = simList;
    listViewSIM.setOnItemClickListener(mSimClickListener);
    listViewSIM.setScrollingCacheEnabled(false);
    listViewPhone = (ListView) findViewById(R.id.ListViewContact);
    listViewPhone.setSmoothScrollbarEnabled(false);
    listViewPhone.setTextFilterEnabled(true);
    listViewPhone.setAdapter(new ContactAdapter(this, R.layout.contactlistrow, phoneList, showChecked, familyFirst));
    phoneArray = phoneList;
    listViewPhone.setOnItemClickListener(mPhoneClickListener);
    listViewPhone.setScrollingCacheEnabled(false);
    listViewSIM.setVisibility(activeTab == ACTIVE_VIEW_SIM ? View.VISIBLE : View.INVISIBLE);
    listViewPhone.setVisibility(activeTab == ACTIVE_VIEW_PHONE ? View.VISIBLE : View.INVISIBLE);
    simTitle = getString(R.string.tab_sim);
    phoneTitle = deviceTabLabel; // will be updated with list counts
  }

  /**
   * Callable from a worker thread: the toolbar is installed on the UI thread. It must run before
   * updateLists, which sets the title through getSupportActionBar.
   */
  private void setActionBar() {
    runOnUiThread(new Runnable() {
      public void run() {
        setSupportActionBar((Toolbar) findViewById(R.id.my_toolbar));
        getSupportActionBar().setTitle(activeTab == ACTIVE_VIEW_SIM ? simTitle : phoneTitle);
      }
    });
  }

  /**
   * Back from an external activity: reread phone list
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Called after returning from the edit, add, call or SMS activities started from the item
    // dialogs. Only the phone contacts can have changed, so only they are re-read, and both scroll
    // positions are kept.
    asyncRefresh(true, false, listViewPhone.getFirstVisiblePosition(), listViewSIM.getFirstVisiblePosition());
  }

  /**
   * Create all program dialogs
   */
  @Override
  public Dialog onCreateDialog(final int id) {
    // Builds each dialog once per id. The listeners capture the final id, and one listener serves
    // several ids by branching on it. Text that changes between showings is set in
    // onPrepareDialog.
    final AlertDialog.Builder builder = new AlertDialog.Builder(this); // re-use builder
    switch (id) {
      case ERROR_PHONE_DIALOG: // phone error, display troubleshooting info
      case ERROR_SIM_DIALOG:
      case ERROR_PERMISSIONS_DIALOG:
        // A non-empty message at build time makes the AlertDialog include a message area, which
        // onPrepareDialog then fills with the error text.
        builder.setMessage(" "); // placeholder, will be replaced at prepare
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface di, int which) {
            // The error dialogs cannot be cancelled, and both buttons end the activity, because
            // the lists cannot be used after a phone, SIM or permission failure.
            fatal();
          }
        });
        builder.setNegativeButton(R.string.button_troubleshooting, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface di, int which) {
            fatal();
            try {
              final String url = "http://www.vendor.example/t";
              Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
              startActivity(i);
            } catch (Exception e) {
            }
          }
        });
        builder.setTitle(R.string.error);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setCancelable(false);
        break;
      case CONFIRM_ADD_MISSING_TO_PHONE_DIALOG:
      case CONFIRM_ADD_MISSING_TO_SIM_DIALOG:
      case CONFIRM_ERASE_ALL_DIALOG:
      case CONFIRM_ERASE_ONE_DIALOG:
        builder.setMessage(" "); // placeholder, will be replaced at prepare
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface di, int which) {
            // One OK handler serves four confirmations. A copy to the phone with several accounts
            // first goes through ACCOUNTS_DIALOG. A single delete runs directly. All others start
            // a worker behind a horizontal progress bar.
            ArrayList<String> accounts = PhoneUtil.getAccounts(context);
            copyAccount = null;
            if (id == CONFIRM_ADD_MISSING_TO_PHONE_DIALOG && accounts.size() > 1) {
              // select dialog account if required
              showDialog(ACCOUNTS_DIALOG);
              return;
            }
            if (id == CONFIRM_ERASE_ONE_DIALOG) {
              asyncSimDelete(selectedSC);
              return;
            }
            // With exactly one account it is used. With none, copyAccount stays null as set above.
            if (accounts.size() == 1) copyAccount = accounts.get(0); // only one account
            // A new ProgressDialog replaces the spinner-style one. The worker shows it on the UI
            // thread after setting its maximum.
            progressDialog = new ProgressDialog(context); // use a horizontal bar
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(false);
            Thread worker;
            if (id == CONFIRM_ERASE_ALL_DIALOG) worker = new Thread(simEraseWorker);
            else if (id == CONFIRM_ADD_MISSING_TO_SIM_DIALOG) worker = new Thread(simCopyWorker);
            else worker = new Thread(phoneCopyWorker);
            worker.start();
          }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int i) {
          }
        });
        builder.setTitle(R.string.confirm);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setCancelable(true);
        break;
      case COPY_DONE_DIALOG:
        builder.setMessage(" "); // placeholder, will be replaced at prepare
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface di, int which) {
          }
        });
        builder.setTitle(R.string.info);
        builder.setIcon(android.R.drawable.ic_dialog_info);
        builder.setCancelable(true);
        break;
      case PHONE_CHOOSE_EDIT:
      case PHONE_CHOOSE_EDIT_COPY:
        // The two variants differ only by the copy entry at index 1. The click handler maps both
        // back to one index scheme.
        CharSequence[] options;
        if (id == PHONE_CHOOSE_EDIT)
          options = new CharSequence[] { getString(R.string.action_edit), getString(R.string.action_call),
              getString(R.string.action_sms) };
        else
          options = new CharSequence[] { getString(R.string.action_edit), getString(R.string.action_copy) + " SIM",
              getString(R.string.action_call), getString(R.string.action_sms) };
        builder.setItems(options, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface di, int which) {
            // Without the copy entry, Call is at index 1 and SMS at index 2. Adding 1 turns them
            // into 2 and 3, which are their positions in the full list.
            if (id == PHONE_CHOOSE_EDIT && which > 0) which++; // compensate missing copy entry
            try {
              if (which == 0) startActivityForResult(PhoneUtil.edit(selectedSC), 0);
              else if (which == 1) asyncSimAdd(selectedSC, appendType);
              else if (which == 2) startActivityForResult(PhoneUtil.call(selectedSC), 0);
              else if (which == 3) startActivityForResult(PhoneUtil.sms(selectedSC), 0);
            } catch (final Exception e) {
              Logger.e("onCreateDialog " + id, e);
            }
          }
        });
        builder.setTitle(" "); // will be overwritten at "prepare"
        builder.setIcon(R.drawable.action_contacts);
        builder.setCancelable(true);
        break;
      case SIM_CHOOSE_EDIT:
      case SIM_CHOOSE_EDIT_COPY:
        // The SIM variants differ only by the copy entry at index 2.
        if (id == SIM_CHOOSE_EDIT)
          options = new CharSequence[] { getString(R.string.action_edit), getString(R.string.action_delete),
              getString(R.string.action_call), getString(R.string.action_sms) };
        else
          options = new CharSequence[] { getString(R.string.action_edit), getString(R.string.action_delete),
              getString(R.string.action_copy) + " " + deviceTabLabel,
              getString(R.string.action_call), getString(R.string.action_sms) };
        builder.setItems(options, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface di, int which) {
            // Without the copy entry, Call is at index 2 and becomes 3, and SMS is at index 3 and
            // becomes 4. Edit (0) and Delete (1) are unchanged.
            if (id == SIM_CHOOSE_EDIT && which > 1) which++; // compensate missing copy entry
            try {
              if (which == 0) showDialog(SIM_EDIT_DIALOG);
              else if (which == 1) { // confirm delete dialog
                // With confirmDelete off, the entry is deleted at once without asking.
                if (confirmDelete) showDialog(CONFIRM_ERASE_ONE_DIALOG);
                else asyncSimDelete(selectedSC);
              } else if (which == 2) startActivityForResult(PhoneUtil.add(selectedSC), 0);
              else if (which == 3) startActivityForResult(PhoneUtil.call(selectedSC), 0);
              else if (which == 4) startActivityForResult(PhoneUtil.sms(selectedSC), 0);
            } catch (final Exception e) {
              Logger.e("onCreateDialog " + id, e);
            }
          }
        });
        builder.setTitle(" "); // will be overwritten at "prepare"
        builder.setIcon(R.drawable.action_sim);
        builder.setCancelable(true);
        break;
      case ACCOUNTS_DIALOG:
        // The spinner is filled in onPrepareDialog, so the account list is read fresh each time
        // the dialog opens.
        final View accountsView = LayoutInflater.from(this).inflate(R.layout.accounts_dialog, null);
        builder.setTitle(R.string.label_accounts);
        builder.setView(accountsView);
        builder.setCancelable(true);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface di, int which) {
            Spinner spinner = (Spinner) accountsView.findViewById(R.id.Spinner);
            TextView tv = (TextView) spinner.getSelectedView();
            // The spinner's selected view is null when it has no entries, and the copy is then not
            // started.
            if (tv == null) return; // no account defined! TODO.
            // The chosen account name is kept in the field so phoneCopyWorker can read it from its
            // thread.
            copyAccount = (String) tv.getText();
            progressDialog = new ProgressDialog(context); // use a horizontal bar
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(false);
            Thread worker = new Thread(phoneCopyWorker);
            worker.start();
          }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int i) {
          }
        });
        break;
      case SIM_EDIT_DIALOG:
      case SIM_ADD_DIALOG:
        final View textEntryView = LayoutInflater.from(this).inflate(R.layout.simedit, null);
        builder.setIcon(R.drawable.action_sim);
        builder.setTitle(" "); // will be overwritten at "prepare"
        builder.setView(textEntryView);
        builder.setCancelable(true);
        ((EditText) textEntryView.findViewById(R.id.name_edit)).setHint(android.R.string.unknownName);
        ((EditText) textEntryView.findViewById(R.id.number_edit)).setHint(android.R.string.emptyPhoneNumber);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int whichButton) {
            String name = ((EditText) textEntryView.findViewById(R.id.name_edit)).getText().toString();
            String number = ((EditText) textEntryView.findViewById(R.id.number_edit)).getText().toString();
            SimContact simContact = new SimContact(name, number);
            // Entries that SimContact rejects as unusable are dropped without message, and the
            // dialog just closes.
            if (!simContact.isUsable()) return; // stop here
            // Edit replaces selectedSC. Add never appends the type suffix, because the user typed
            // the name.
            if (id == SIM_EDIT_DIALOG) asyncSimEdit(selectedSC, simContact);
            else asyncSimAdd(simContact, false);
          }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int whichButton) {
          }
        });
        break;
      case SETTINGS_DIALOG:
        final View settingsView = LayoutInflater.from(this).inflate(R.layout.settings_dialog, null);
        builder.setIcon(android.R.drawable.ic_dialog_info);
        builder.setTitle(R.string.menu_settings);
        builder.setView(settingsView);
        builder.setCancelable(true);
        CheckBox cbl = (CheckBox) settingsView.findViewById(R.id.CheckBoxLimit);
        cbl.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
          @Override
          public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            settingsView.findViewById(R.id.limit_value).setEnabled(isChecked);
            settingsView.findViewById(R.id.LimitMinus).setEnabled(isChecked);
            settingsView.findViewById(R.id.LimitPlus).setEnabled(isChecked);
            // The checkbox only flips the sign and keeps the magnitude. For example, 12 unchecked
            // becomes -12, and checking it again gives 12.
            tempNameLimit = isChecked ? Math.abs(tempNameLimit) : -Math.abs(tempNameLimit);
            TextView tv = (TextView) settingsView.findViewById(R.id.limit_value);
            // The absolute value is shown, so the number stays visible while the limit is off.
            tv.setText("" + (tempNameLimit > 0 ? tempNameLimit : -tempNameLimit));
          }
        });
        final Button minus = (Button) settingsView.findViewById(R.id.LimitMinus);
        final Button plus = (Button) settingsView.findViewById(R.id.LimitPlus);
        final TextView limitView = (TextView) settingsView.findViewById(R.id.limit_value);
        minus.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            // Clamps to the range 8 to 20. The buttons are disabled while the limit is off, so
            // this only runs on a positive value.
            tempNameLimit--;
            if (tempNameLimit < 8) tempNameLimit = 8;
            limitView.setText("" + tempNameLimit);
          }
        });
        plus.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            tempNameLimit++;
            if (tempNameLimit > 20) tempNameLimit = 20;
            limitView.setText("" + tempNameLimit);
          }
        });
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface di, int which) {
            // All options are read from the checkboxes only on OK and then written to preferences.
            // Cancel discards them, together with tempNameLimit.
            appendType = ((CheckBox) settingsView.findViewById(R.id.CheckBoxSuffix)).isChecked();
            confirmDelete = ((CheckBox) settingsView.findViewById(R.id.CheckBoxConfirm)).isChecked();
            boolean oldFamilyFirst = familyFirst;
            familyFirst = ((CheckBox) settingsView.findViewById(R.id.CheckBoxFamily)).isChecked();
            translit = ((CheckBox) settingsView.findViewById(R.id.CheckBoxTranslit)).isChecked();
            Translit.enable(translit);
            nameLimit = tempNameLimit;
            savePrefs();
            // Changing the name order changes how phone names are built, so the phone list is
            // re-read. The SIM list is only re-matched.
            if (oldFamilyFirst != familyFirst) asyncRefresh(true, false); // names will be different
          }
        });
        break;
      default:
        return null;
    }
    return builder.create();
  }

  /**
   * Set data dynamically into dialogs
   */
  @Override
  public void onPrepareDialog(int id, Dialog dialog) {
    // Called before every showing. It fills in the counters, the selected contact and the current
    // option values that the cached dialogs cannot hold from creation.
    AlertDialog ad = (AlertDialog) dialog;
    switch (id) {
      case ERROR_SIM_DIALOG:
        ad.setMessage(getString(R.string.sim_error));
        break;
      case ERROR_PERMISSIONS_DIALOG:
        ad.setMessage(getString(R.string.permissions_error));
        break;
      case ERROR_PHONE_DIALOG:
        ad.setMessage(getString(R.string.phone_error));
        break;
      case CONFIRM_ERASE_ALL_DIALOG:
        // The count is taken at showing time, so it matches what simEraseWorker will delete if the
        // list is not refreshed in between.
        ad.setMessage("" + (simArray != null ? simArray.size() : 0) + " " + getString(R.string.simErase));
        break;
      case CONFIRM_ERASE_ONE_DIALOG:
        ad.setMessage(getString(R.string.delete) + " " + selectedSC.toString() + " ?");
        break;
      case CONFIRM_ADD_MISSING_TO_SIM_DIALOG:
        String str = toCopyToSimNb + " " + getString(R.string.copyToSim);
        // The free count is only shown once the capacity has been learned. While simCapacity is -1
        // the difference would be meaningless.
        if (simCapacity > 0) str += "\n" + getDisplayableFree() + " " + getString(R.string.free);
        ad.setMessage(str);
        break;
      case CONFIRM_ADD_MISSING_TO_PHONE_DIALOG:
        ad.setMessage(toCopyToPhoneNb + " " + getString(R.string.copyTo) + " " + deviceTabLabel + ".");
        break;
      // Reads as copied count, the done text, then the total attempted. For example, 3 copied and
      // 1 failed gives 3, the done text and 4.
      case COPY_DONE_DIALOG:
        // not added or full of errors ?
        String msg = copiedNb + getString(R.string.done) + (copiedNb + failedNb);
        if (simCapacity == simContent) msg += "\n" + getString(R.string.full);
        ad.setMessage(msg);
        break;
      case SIM_EDIT_DIALOG:
        ad.setTitle(selectedSC.toString());
        ((EditText) ad.findViewById(R.id.name_edit)).setText(selectedSC.name);
        ((EditText) ad.findViewById(R.id.number_edit)).setText(selectedSC.phone);
        ((EditText) ad.findViewById(R.id.name_edit)).requestFocus();
        break;
      case SIM_CHOOSE_EDIT:
      case SIM_CHOOSE_EDIT_COPY:
      case PHONE_CHOOSE_EDIT:
      case PHONE_CHOOSE_EDIT_COPY:
        ad.setTitle(selectedSC.toString());
        break;
      case SIM_ADD_DIALOG:
        ad.setTitle(R.string.menu_add);
        ((EditText) ad.findViewById(R.id.name_edit)).setText(""); // empty at each new dialog because persistent
        ((EditText) ad.findViewById(R.id.number_edit)).setText("");
        ((EditText) ad.findViewById(R.id.name_edit)).requestFocus();
        break;
      case SETTINGS_DIALOG:
        ((CheckBox) dialog.findViewById(R.id.CheckBoxSuffix)).setChecked(appendType);
        ((CheckBox) dialog.findViewById(R.id.CheckBoxConfirm)).setChecked(confirmDelete);
        ((CheckBox) dialog.findViewById(R.id.CheckBoxFamily)).setChecked(familyFirst);
        ((CheckBox) dialog.findViewById(R.id.CheckBoxTranslit)).setChecked(translit);
        // Every opening starts from the saved limit. The checkbox and button states are derived
        // from its sign.
        tempNameLimit = nameLimit;
        ((CheckBox) dialog.findViewById(R.id.CheckBoxLimit)).setChecked(tempNameLimit > 0);
        dialog.findViewById(R.id.LimitMinus).setEnabled(tempNameLimit > 0);
        dialog.findViewById(R.id.LimitPlus).setEnabled(tempNameLimit > 0);
        dialog.findViewById(R.id.limit_value).setEnabled(tempNameLimit > 0);
        TextView tv = (TextView) dialog.findViewById(R.id.limit_value);
        tv.setText("" + (tempNameLimit > 0 ? tempNameLimit : -tempNameLimit));
        break;
      case ACCOUNTS_DIALOG:
        Spinner spinner = (Spinner) dialog.findViewById(R.id.Spinner);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        ArrayList<String> accounts = PhoneUtil.getAccounts(context);
        // Items are added in the order getAccounts returns them. The OK handler reads the selected
        // item's text, not its position.
        for (String aString : accounts)
          adapter.add(aString); // add all account types (or empty)
        spinner.setAdapter(adapter);
        break;
    }
    super.onPrepareDialog(id, dialog);
  }

  /**
   * Add a SIM entry async, then reread the SIM list
   */
  private void asyncSimAdd(final SimContact sc, final boolean addSuffix) {
    // Adds one entry to the SIM on a worker thread, then re-reads only the SIM and restores both
    // scroll positions. A failure is reported with a toast, which says the card is full once the
    // capacity matches the current count.
    progressDialog = ProgressDialog.show(context, null, getString(R.string.working));
    final int posP = listViewPhone.getFirstVisiblePosition(); // save position
    final int posS = listViewSIM.getFirstVisiblePosition(); // save position
    Thread worker = new Thread(new Runnable() {
      public void run() {
        final boolean b = SimUtil.add(sc, addSuffix, familyFirst, nameLimit);
        updateLists(false, true);
        // Same capacity rule as simCopyWorker. A failed add on a card with more than 49 entries
        // and no free slot records the current count as capacity.
        if (!b && simCapacity < 0 && SimUtil.countFree() == 0 && simContent > 49) simCapacity = simContent;
        runOnUiThread(new Runnable() {
          public void run() {
            listViewPhone.setSelection(posP); // reselect same entry
            listViewSIM.setSelection(posS); // reselect same entry
            if (!b) {
              Toast toast;
              if (simCapacity == simContent) toast = Toast.makeText(context, R.string.full, Toast.LENGTH_LONG);
              else toast = Toast.makeText(context, R.string.error, Toast.LENGTH_LONG);
              toast.setGravity(Gravity.CENTER, 0, 0);
              toast.show();
            }
          }
        });
        progressDialog.dismiss();
      }
    });
    worker.start();
  }

  /**
   * Delete a SIM entry async
   */
  private void asyncSimDelete(final SimContact sc) {
    // Deletes one entry on a worker thread and re-reads the SIM. The delete result is not checked,
    // and the re-read list shows whatever remains.
    progressDialog = ProgressDialog.show(context, null, getString(R.string.working));
    final int posP = listViewPhone.getFirstVisiblePosition(); // save position
    final int posS = listViewSIM.getFirstVisiblePosition(); // save position
    Thread worker = new Thread(new Runnable() {
      public void run() {
        SimUtil.delete(sc);
        updateLists(false, true);
        runOnUiThread(new Runnable() {
          public void run() {
            listViewPhone.setSelection(posP); // reselect same entry
            listViewSIM.setSelection(posS); // reselect same entry
          }
        });
        progressDialog.dismiss();
      }
    });
    worker.start();
  }

  /**
   * SIM editing
   */
  private void asyncSimEdit(final SimContact src, final SimContact dest) {
    // Replaces src with dest on the SIM by deleting then adding. The suffix and name-order options
    // are off, so the name is stored as the user typed it.
    progressDialog = ProgressDialog.show(context, null, getString(R.string.working));
    final int posP = listViewPhone.getFirstVisiblePosition(); // save position
    final int posS = listViewSIM.getFirstVisiblePosition(); // save position
    Thread worker = new Thread(new Runnable() {
      public void run() {
        boolean b = false;
        // When the delete fails, nothing is written and b stays false, so the error toast is
        // shown.
        if (SimUtil.delete(src)) {
          b = SimUtil.add(dest, false, false, nameLimit); // disable suffix for edit
          // If the new value cannot be written, the old one is written back. Its result is not
          // checked, and the re-read below shows the actual SIM state.
          if (!b) SimUtil.add(src, false, false, nameLimit); // back to old value
        }
        updateLists(false, true);
        final boolean fb = b;
        runOnUiThread(new Runnable() {
          public void run() {
            listViewPhone.setSelection(posP); // reselect same entry
            listViewSIM.setSelection(posS); // reselect same entry
            if (!fb) {
              Toast toast = Toast.makeText(context, R.string.error, Toast.LENGTH_LONG);
              toast.setGravity(Gravity.CENTER, 0, 0);
              toast.show();
            }
          }
        });
        progressDialog.dismiss();
      }
    });
    worker.start();
  }

  /**
   * Refresh without restoring list positions
   */
  private void asyncRefresh(boolean readPhone, boolean readSIM) {
    // Positions -1 mean the lists are rebound with no scroll restore, so they start at the top.
    asyncRefresh(readPhone, readSIM, -1, -1);
  }

  /**
   * Update values in a separate thread
   */
  private void asyncRefresh(final boolean bReadPhone, final boolean bReadSIM, final int posP, final int posS) {
    // Shows a spinner, runs updateLists off the UI thread, then restores each scroll position that
    // is 0 or more.
    progressDialog = ProgressDialog.show(context, null, getString(R.string.working));
    Thread worker = new Thread(new Runnable() {
      public void run() {
        updateLists(bReadPhone, bReadSIM);
        if (posP >= 0 || posS >= 0) {
          runOnUiThread(new Runnable() {
            public void run() {
              if (posP >= 0) listViewPhone.setSelection(posP); // reselect same entry
              if (posS >= 0) listViewSIM.setSelection(posS); // reselect same entry
            }
          });
        }
        progressDialog.dismiss();
      }
    });
    worker.start();
  }

  /**
   * Read Phone list then Sim list and update Cursor adapters at the end
   * Must not be executed on main thread.
   */
  private void updateLists(boolean readPhone, boolean readSIM) {
    // Builds the new lists into the tmp fields, matches them, computes the missing counts and
    // hands them to the UI thread. The fields are written without locking, so only one such job is
    // expected at a time. Each caller's progress dialog blocks the UI meanwhile.
    if (readPhone) {
      try {
        // A failed phone read shows the fatal phone error and returns before anything is swapped,
        // so the previous lists stay on screen.
        tmpPhoneArray = PhoneUtil.query(this, accountFilter, familyFirst);
      } catch (Exception e) {
        runOnUiThread(new Runnable() {
          public void run() {
            showDialog(ERROR_PHONE_DIALOG);
          }
        });
        return;
      }
    } else tmpPhoneArray = phoneArray; // keep same
    if (readSIM) {
      // simContent is updated before the writability check, so it reflects the card even when the
      // check fails and the method returns.
      tmpSimArray = SimUtil.query();
      simContent = tmpSimArray.size();
      if (!SimUtil.isWritable(tmpSimArray)) {
        runOnUiThread(new Runnable() {
          public void run() {
            showDialog(ERROR_SIM_DIALOG);
          }
        });
        return;
      }
    } else tmpSimArray = simArray; // keep same
    // go sort both lists
    // TODO use TreeSet to keep lists sorted, this makes sort and equals useless
    ArrayList<SimContact> lSims = (ArrayList<SimContact>) tmpSimArray.clone();
    // The clones are shallow, so sorting them leaves the displayed order of the tmp lists
    // unchanged while the copied flags set below still land on the shared SimContact objects.
    Collections.sort(lSims);
    ArrayList<SimContact> lPhones = (ArrayList<SimContact>) tmpPhoneArray.clone();
    Collections.sort(lPhones);
    // pre-condition: both lists are ordered
    // post-condition: each 'copied' field is set to true for corresponding phone and sim contact
    for (SimContact sc : lSims)
      sc.copied = false; // presume no sim copied
    Iterator<SimContact> itS = lSims.iterator();
    // Merge walk over two sorted lists. sc points at the first SIM entry not yet passed by the
    // phone contacts. The placeholder gives the loop an entry to compare against when the SIM is
    // empty.
    SimContact sc;
    if (!itS.hasNext()) sc = new SimContact("", ""); // no sim contact
    else sc = itS.next();
    SimContact oldc = new SimContact("", "");
    // Example with sorted phone A, B, D and SIM B, C, D. A < B stops at once, so A is not copied.
    // B equals B, both are marked and sc moves to C. D passes C, equals D, both are marked, and
    // the SIM side ends. Result: A is missing from the SIM and C is missing from the phone.
    for (SimContact c : lPhones) {
      // optim for case of multiple accounts
      // => more than 1 same entry and can skip directly to first corresponding in-memory SIM card
      if (oldc.copied && c.compareTo(oldc) == 0) {
        // Needed because the SIM pointer has already moved past the match. An equal phone contact
        // from a second account would compare below the next SIM entry and stay unmarked without
        // this shortcut.
        c.copied = true; // direct set
        continue;
      }
      c.copied = false; // presume not copied
      // loop on existing SIM contact until find equality
      while (true) {
        int comp = c.compareTo(sc);
        // The pointer only advances while the phone contact is at or after it. A smaller phone
        // contact leaves it in place for the next one, which keeps the walk at one pass over each
        // list.
        if (comp >= 0) { // if after or equal to last SIM contact
          if (comp == 0) c.copied = sc.copied = true; // found !
          if (itS.hasNext()) sc = itS.next(); // go to next SIM contact
          else break; // go to next phone contact
        } else break;
      }
      oldc = c;
    }
    // The counts drive the confirm dialog texts and enable the copy menu items.
    toCopyToSimNb = 0;
    for (SimContact c : lPhones) {
      if (!c.copied) toCopyToSimNb++;
    }
    toCopyToPhoneNb = 0;
    for (SimContact c : lSims) {
      if (!c.copied) toCopyToPhoneNb++;
    }
    // end of sort, now set arrays in main thread
    runOnUiThread(new Runnable() {
      // Titles, adapters and the list fields are swapped together on the UI thread, so the click
      // listeners and menus never see a list that no adapter shows.
      public void run() {
        phoneTitle = deviceTabLabel + " (" + tmpPhoneArray.size() + ")";
        simTitle = getString(R.string.tab_sim) + " (" + tmpSimArray.size() + ")";
        if (activeTab == ACTIVE_VIEW_PHONE) getSupportActionBar().setTitle(phoneTitle);
        else getSupportActionBar().setTitle(simTitle);
        listViewSIM.setAdapter(new ContactAdapter(context, R.layout.simlistrow, tmpSimArray, showChecked,
            familyFirst));
        listViewPhone.setAdapter(new ContactAdapter(context, R.layout.contactlistrow, tmpPhoneArray, showChecked,
            familyFirst));
        // The swap happens after the adapters are set, so simArray and phoneArray always name the
        // lists in the current adapters once this runs.
        simArray = tmpSimArray; // now take new value
        phoneArray = tmpPhoneArray;
      }
    });
  }

  /**
   * Create menu options for each view
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // Runs before every menu display. All items are removed and added again, so the labels and
    // enabled states follow the current tab, counts and capacity.
    super.onCreateOptionsMenu(menu);
    menu.removeItem(MENU_HIDE);
    menu.removeItem(MENU_FILTER);
    menu.removeItem(MENU_ADD);
    menu.removeItem(MENU_COPY);
    menu.removeItem(MENU_ERASE);
    menu.removeItem(MENU_HELP);
    menu.removeItem(MENU_SETTINGS);
    menu.removeItem(MENU_CHANGE_VIEW);

    MenuItem item = menu.add(0, MENU_CHANGE_VIEW, 0, getString(R.string.menu_change_view));
    item.setTitleCondensed(getString(R.string.menu_change_view));
    MenuItemCompat.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_IF_ROOM);
    // The sync icon item toggles between the phone and SIM lists.
    item.setIcon(android.R.drawable.ic_popup_sync);
    if (showChecked) item = menu.add(0, MENU_HIDE, 0, getString(R.string.menu_hide_checked));
    else item = menu.add(0, MENU_HIDE, 0, getString(R.string.menu_show_checked));
    // The hide/show label names the action, not the current state. showChecked true offers "hide".
    item.setIcon(android.R.drawable.ic_menu_view);
    // PhoneUtil.accounts is null until the first read: no account filter before it
    Object[] accounts = PhoneUtil.accounts != null ? PhoneUtil.accounts.values().toArray() : new Object[0];
    // The filter only appears on the phone tab and only when there is a choice. SUBMENU_OFFSET
    // selects all accounts, and SUBMENU_OFFSET + 1 + i selects the i-th account.
    if (activeTab == ACTIVE_VIEW_PHONE && accounts.length > 1) { // if more than one account, can filter !
      SubMenu sub = menu.addSubMenu(0, MENU_FILTER, 0, getString(R.string.menu_filter));
      sub.setIcon(android.R.drawable.ic_menu_view);
      sub.add(0, SUBMENU_OFFSET, 0, R.string.menu_filter_all);
      // Example: accounts "" and "work" give items 11 with the device label and 12 with "work".
      // onOptionsItemSelected turns the device label back into "".
      for (int i = 0; i < accounts.length; i++) {
        String str = (String) accounts[i];
        if (str.length() == 0) str = deviceTabLabel; // display device label instead of empty
        sub.add(0, SUBMENU_OFFSET + 1 + i, 0, str);
      }
    }

    // On the SIM tab the copy goes to the phone. On the phone tab it goes to the SIM and is also
    // disabled when the card is full.
    if (activeTab == ACTIVE_VIEW_SIM) {
      item = menu.add(0, MENU_COPY, 0, getString(R.string.menu_copyallTo) + " " + deviceTabLabel);
      item.setEnabled(toCopyToPhoneNb > 0);
    } else {
      item = menu.add(0, MENU_COPY, 0, getString(R.string.menu_copyallToSim));
      // item could be null in some cases
      if (item != null) item.setEnabled(toCopyToSimNb > 0 && simCapacity != simContent);
    }
    item.setIcon(android.R.drawable.ic_menu_add);

    if (activeTab == ACTIVE_VIEW_SIM) {
      item = menu.add(0, MENU_ADD, 0, getString(R.string.menu_add));
      // Disabled while the SIM count equals the learned capacity. While the capacity is unknown
      // (-1) it stays enabled.
      item.setEnabled(simCapacity != simContent);
      item.setIcon(android.R.drawable.ic_menu_add);
    }
    // erase
    item = menu.add(0, MENU_ERASE, 0, getString(R.string.menu_erase));
    item.setIcon(android.R.drawable.ic_menu_delete);
    // Erase is offered from both tabs and acts on the SIM only.
    item.setEnabled(simArray != null && !simArray.isEmpty());
    // preferences & help
    menu.add(0, MENU_SETTINGS, 0, getString(R.string.menu_settings)).setIcon(android.R.drawable.ic_menu_preferences);
    menu.add(0, MENU_HELP, 0, getString(R.string.menu_help)).setIcon(android.R.drawable.ic_menu_help);
    return true;
  }

  /**
   * Handle menu options
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Dispatches menu ids. Any id from SUBMENU_OFFSET upward is treated as an account filter
    // choice.
    super.onOptionsItemSelected(item);
    int id = item.getItemId();
    switch (id) {
      case MENU_CHANGE_VIEW:
        // Only visibility and the title change here. Both lists stay bound, so switching keeps
        // each list's scroll position.
        activeTab = activeTab == ACTIVE_VIEW_PHONE ? ACTIVE_VIEW_SIM : ACTIVE_VIEW_PHONE;
        listViewSIM.setVisibility(activeTab == ACTIVE_VIEW_SIM ? View.VISIBLE : View.INVISIBLE);
        listViewPhone.setVisibility(activeTab == ACTIVE_VIEW_PHONE ? View.VISIBLE : View.INVISIBLE);
        getSupportActionBar().setTitle(activeTab == ACTIVE_VIEW_SIM ? simTitle : phoneTitle);
        return true;
      case MENU_ERASE:
        showDialog(CONFIRM_ERASE_ALL_DIALOG);
        return true;
      case MENU_ADD:
        if (activeTab == ACTIVE_VIEW_SIM) showDialog(SIM_ADD_DIALOG);
        return true;
      case MENU_COPY:
        if (activeTab == ACTIVE_VIEW_SIM) showDialog(CONFIRM_ADD_MISSING_TO_PHONE_DIALOG);
        else showDialog(CONFIRM_ADD_MISSING_TO_SIM_DIALOG);
        return true;
      case MENU_SETTINGS:
        showDialog(SETTINGS_DIALOG);
        return true;
      case MENU_HIDE:
        showChecked = !showChecked;
        // showChecked is read when the new adapters are built, so both lists are re-read and
        // rebound.
        asyncRefresh(true, true);
        return true;
      case MENU_HELP:
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vendor.example/c2spro"));
        startActivity(i);
        return true;
      default: // filter by account
        // The account comes from the item title, not its index. The device label maps back to the
        // empty account, for example a title equal to deviceTabLabel sets accountFilter to "".
        if (id >= SUBMENU_OFFSET) {
          if (id == SUBMENU_OFFSET) accountFilter = null; // no filter
          else {
            String filter = (String) item.getTitle();
            accountFilter = filter.equals(deviceTabLabel) ? "" : filter;
          }
          asyncRefresh(true, false);
        }
    }
    return false;
  }

  /**
   * Free slots as text. Only meaningful once simCapacity has been learned, for example 250 - 240
   * gives "10".
   */
  private String getDisplayableFree() {
    return "" + (simCapacity - simContent);
  }

  /**
   * Save preferences
   */
  protected void savePrefs() {
    // Stores only the settings-dialog options. accountFilter and showChecked are not saved and
    // reset on each start.
    SharedPreferences.Editor settings;
    // Same file name and keys as loadPrefs, in a file private to the app.
    settings = getSharedPreferences("prefs", MODE_PRIVATE).edit();
    settings.putBoolean("appendType", appendType);
    settings.putBoolean("confirmDelete", confirmDelete);
    settings.putBoolean("familyFirst", familyFirst);
    settings.putBoolean("translit", translit);
    settings.putInt("nameLimit", nameLimit);
    settings.commit();
  }

  /**
   * Load preferences
   */
  protected void loadPrefs() {
    // Defaults match the field initialisers, so a first run behaves the same as before any save.
    // nameLimit defaults to -14, limit off.
    SharedPreferences settings;
    settings = getSharedPreferences("prefs", MODE_PRIVATE);
    appendType = settings.getBoolean("appendType", false);
    confirmDelete = settings.getBoolean("confirmDelete", false);
    familyFirst = settings.getBoolean("familyFirst", false);
    translit = settings.getBoolean("translit", false);
    nameLimit = settings.getInt("nameLimit", -14);
  }

  /**
   * Save counters (not counter list).
   * This function is needed to keep values on rotate events.
   */
  @Override
  protected void onSaveInstanceState(Bundle savedInstanceState) {
    // Keeps what the managed dialogs and workers read across a re-created activity: the counters
    // for the confirm and done messages, the filter, the copy account and the selected contact for
    // the item dialogs.
    savedInstanceState.putInt("copiedNb", copiedNb); // displayed in COPY_DONE dialog
    savedInstanceState.putInt("failedNb", failedNb); // displayed in COPY_DONE dialog
    savedInstanceState.putInt("toCopyToSimNb", toCopyToSimNb); // displayed in dialog
    savedInstanceState.putInt("toCopyToPhoneNb", toCopyToPhoneNb); // displayed in dialog
    if (accountFilter != null) savedInstanceState.putString("accountFilter", accountFilter);
    if (copyAccount != null) savedInstanceState.putString("copyAccount", copyAccount); // to pass account from
                                                                                       // ACCOUNTS_DIALOG to
                                                                                       // phoneCopyWorker.
    if (selectedSC != null) savedInstanceState.putSerializable("selectedSC", selectedSC);
    super.onSaveInstanceState(savedInstanceState);
  }

  /**
   * Ask for missing permissions if necessary.
   */
  private boolean havePermissions() {
    // Returns true only when every listed permission is granted. Otherwise it requests all of them
    // with request code 1 and returns false, and the caller stops, since the answer arrives later
    // in onRequestPermissionsResult.
    String[] perms = new String[] { Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS,
        Manifest.permission.GET_ACCOUNTS, Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE };
    boolean missing = false;
    for (String perm : perms) {
      if (ContextCompat.checkSelfPermission(this, perm) != PackageManager.PERMISSION_GRANTED) missing = true;
    }
    if (missing) {
      ActivityCompat.requestPermissions(this, perms, 1);
      return false;
    }
    return true;
  }

  /**
   * Only request code 1 is handled. Every result must be granted to restart readWorker. Anything
   * else, including an empty result, shows the permission error, which ends the activity.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    boolean granted = false;
    if (requestCode == 1 && grantResults.length > 0) {
      granted = true;
      for (int i : grantResults)
        if (i != PackageManager.PERMISSION_GRANTED) granted = false;
    }
    if (granted) new Thread(readWorker).start();
    else showDialog(ERROR_PERMISSIONS_DIALOG); // block because cannot ask for permissions
  }

  /**
   * Callable from the worker thread. A failed init queues the SIM error dialog on the UI thread
   * and returns false, so readWorker skips reading the lists.
   */
  private boolean simInit() {
    if (!SimUtil.init(this)) {
      runOnUiThread(new Runnable() {
        public void run() {
          showDialog(ERROR_SIM_DIALOG);
        }
      });
      return false;
    }
    return true;
  }

  /**
   * Logger is started and stopped with the visible lifetime of the activity, paired with onStop.
   */
  @Override
  public void onStart() {
    super.onStart();
    Logger.start(this);
  }

  @Override
  public void onStop() {
    super.onStop();
    Logger.stop(this);
  }

  /**
   * Used by every error-dialog button. Ending the activity is the only way out of those dialogs,
   * since they cannot be cancelled.
   */
  private void fatal() {
    finish(); // exit now
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
  }
}
