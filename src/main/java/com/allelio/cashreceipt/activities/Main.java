/*
 * Hosts the app's single screen, where a drawer switches mainMode between the receipt books,
 * backup, export and settings. The receipt books are a ViewPager with one ReceiptListFragment page
 * per book; the other modes are tagged fragments in the content frame. Leaving the books detaches
 * the pager with resetPager, removeStaleFragments drops the previous mode's fragment, and
 * showBooks rebuilds the pager on the way back. The static Settings fields hold one book's
 * settings at a time, so each mode that reads them first calls loadSettings for the shown book.
 * Around these screens the activity shows interstitial ads or a timed ad appeal, a consent dialog,
 * a settings password check, an example-data task for an empty database, and Play Billing purchase
 * handling. Most fragment callbacks forward to the current receipt page, which exists only while
 * the pager is attached.
 */
package com.allelio.cashreceipt.activities;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.SystemClock;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.NestedScrollView;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.Purchase;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.ads.AdRequest;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.allelio.cashreceipt.R;
import com.allelio.cashreceipt.ThisApp;
import com.allelio.cashreceipt.adapter.CurrencyPagerAdapter;
import com.allelio.cashreceipt.ads.AdCounts;
import com.allelio.cashreceipt.ads.AdRecord;
import com.allelio.cashreceipt.ads.AppealAdManager;
import com.allelio.cashreceipt.ads.CharCodeString;
import com.allelio.cashreceipt.ads.DigitSequence;
import com.allelio.cashreceipt.billing.BillingManager;
import com.allelio.cashreceipt.billing.PurchaseCallback;
import com.allelio.cashreceipt.billing.PurchaseConsumeTask;
import com.allelio.cashreceipt.billing.PurchaseRestoreTask;
import com.allelio.cashreceipt.model.Settings;
import com.allelio.cashreceipt.crypto.ExpiryDate;
import com.allelio.cashreceipt.crypto.HtmlUtils;
import com.allelio.cashreceipt.crypto.PayloadCipher;
import com.allelio.cashreceipt.crypto.ReceiptDatabase;
import com.allelio.cashreceipt.settings.BackupFragment;
import com.allelio.cashreceipt.settings.CurrenciesFragment;
import com.allelio.cashreceipt.settings.ExportFragment;
import com.allelio.cashreceipt.settings.FilterFragment;
import com.allelio.cashreceipt.settings.OptionsFragment;
import com.allelio.cashreceipt.settings.ReceiptFragment;
import com.allelio.cashreceipt.settings.ReceiptListFragment;
import com.allelio.cashreceipt.settings.SampleDataFragment;
import com.allelio.cashreceipt.settings.SettingsFragment;
import com.allelio.cashreceipt.settings.SettingsFragment2;
import com.allelio.cashreceipt.settings.SignatureFragment;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * The activity implements the callbacks of each hosted fragment and of the billing manager, so the
 * fragments reach one another and the activity through these methods.
 */
public class Main extends AppCompatActivity
		implements NavigationView.OnNavigationItemSelectedListener, BillingManager.BillingCallbacks,
		BackupFragment.Callbacks, ReceiptListFragment.Callbacks,
		SampleDataFragment.Callbacks, ExportFragment.Callbacks,
		FilterFragment.FilterCallbacks, ReceiptFragment.Callbacks,
		SettingsFragment.Callbacks, SettingsFragment2.Callbacks,
		OptionsFragment.SettingsSubTwoCallbacks,
		SignatureFragment.SignatureCallbacks {
	// main modes
	private final int modeBackup = 100;
	/**
	 * The mode values are only compared with mainMode and saved under "mainMode". They are final
	 * fields with constant initialisers, so they count as constant expressions, which lets the
	 * switch in onCreate use them as case labels.
	 */
	private final int modeReceipts = 200;
	private final int modeExport = 300;
	private final int modeSettings = 600;
	/**
	 * Current screen, one of the mode values. It is restored in onCreate and changed by the
	 * navigation handler, onBackPressed and openSettings. Ads, database loading and the
	 * example-data check are skipped while it is modeBackup.
	 */
	private int mainMode;
	/**
	 * resetPager copies the pager's current item here before detaching it, so
	 * showBooks(selectedTab) returns to the same book after backup, export or settings.
	 */
	private int selectedTab; // receipt book tab on start/resume

	// view bindings
	private DrawerLayout drawerLayout; // main drawer
	private NavigationView navigationView; // drawer options
	private Toolbar toolbar; // toolbar
	private TabLayout tabLayout; // receipt book tabs
	private ViewPager viewPager; // receipt books

	// two pane mode for tablets
	private boolean twoPane;

	// view pager adapter used to load tabs
	private CurrencyPagerAdapter pagerAdapter;

	// for any background actions
	private View busyView;
	/**
	 * showMessage writes progress text here, and onSaved clears it and hides busyView again.
	 */
	private TextView busyText;

	/**
	 * Kept so openSettings can add the same instance again. After a restore in settings mode it is
	 * looked up by its "settings" tag instead.
	 */
	private SettingsFragment settingsFragment;

	// receipt database
	private ReceiptDatabase receiptDatabase;

	// in app billing
	private BillingManager billingManager;

	// creates example data when there are no receipts
	private SampleDataFragment startupTask;

	/**
	 * Timer and dialog of the running ad appeal; onPause cancels the timer and dismisses the
	 * dialog.
	 */
	private CountDownTimer adAppealTimer;
	private androidx.appcompat.app.AlertDialog adAppealDialog;
	/**
	 * adAppealShowing and adAppealMillis outlive pause and recreation (saved as "showing" and
	 * "time"), so onResume reopens the appeal with only the time that was left.
	 */
	private boolean adAppealShowing;
	private long adAppealMillis;

	// interstitial ad manager
	private AppealAdManager adManager;

	// navigation drawer
	private ActionBarDrawerToggle drawerToggle;

	/**
	 * Elapsed-realtime stamp of the last accepted back press, for the one-second debounce in
	 * onBackPressed.
	 */
	private long lastBackPressTime;

	/**
	 * Flag added to the share intent so the chooser opens as its own document task in recents.
	 */
	private static int getNewDocumentFlag() {
		return Intent.FLAG_ACTIVITY_NEW_DOCUMENT;
	}

    /**
     * Index of the shown book page, or 0 when there is no pager view.
     */
    private int getCurrentTabIndex() {
		if (viewPager != null) {
			return viewPager.getCurrentItem();
		}
		return 0;
	}

    /**
     * Detaches the book pager before another mode takes the content frame. The tab is copied into
     * selectedTab only while an adapter is attached, so a second call while the pager is already
     * detached keeps the saved tab rather than the pager's leftover item. Once the adapter is
     * cleared and set to null, getCurrentReceiptsFragment returns null until showBooks runs again.
     */
    private void resetPager(){
        if (pagerAdapter != null)
            selectedTab = getCurrentTabIndex();
		tabLayout.setVisibility(View.GONE);
        tabLayout.removeAllTabs();
        viewPager.setVisibility(View.GONE);
        viewPager.setAdapter(null);
		if (pagerAdapter != null) {
			pagerAdapter.clearFragments();
			pagerAdapter = null;
		}
	}

	/**
	 * Lets the ad manager show an interstitial if one is due, except in backup mode.
	 */
	private void refreshInterstitialAd() {
		if (adManager != null && mainMode != modeBackup ) {
		    adManager.showAdIfNeeded();
        }
	}

	/**
	 * Builds the views and the drawer toggle, then takes mode, tab and appeal state either from
	 * fresh-start defaults or from the saved bundle. Outside backup mode it loads the remembered
	 * book's settings, logo and signature before any page reads them. It also creates the ad
	 * manager and, on an empty database, adds the example-data fragment. Last, it rebuilds the
	 * screen for the restored mode.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		// has_two_panes is a resource, so it follows the screen configuration;
		// onFilterStateChanged uses it to choose the toolbar title.
		twoPane = getResources().getBoolean(R.bool.has_two_panes);

		busyView = findViewById(R.id.busy);
		busyText = findViewById(R.id.busy_text);

		drawerLayout = findViewById(R.id.drawer_layout);
		navigationView = findViewById(R.id.nav_view);
		tabLayout = findViewById(R.id.tabs);
		toolbar = findViewById(R.id.toolbar_top);
		viewPager = findViewById(R.id.viewpager);

		setSupportActionBar(toolbar);

		drawerToggle = new ActionBarDrawerToggle(this,
				drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close);
		if (drawerLayout != null) {
			drawerLayout.addDrawerListener(drawerToggle);
			drawerToggle.syncState();
		}
		if (navigationView != null) {
			navigationView.setNavigationItemSelectedListener(this);
		}

		if (savedInstanceState == null) {
			Bundle extras = getIntent().getExtras();
			// debugAds is read from the launch intent only on a fresh start; a recreated activity
			// takes it from the saved bundle instead.
			if ((extras != null) && extras.containsKey("debugAds")) {
				Settings.debugAds = extras.getBoolean("debugAds");
			} else {
				Settings.debugAds = false;
			}
			mainMode = modeReceipts;
			// A fresh start opens the receipt books on the first tab with a 20 000 ms appeal
			// budget and no appeal showing.
			adAppealMillis = 20 * 1000;
			selectedTab = 0;
			adAppealShowing = false;
		} else {
	        // The restored values mirror the keys written by onSaveInstanceState.
	        Settings.debugAds = savedInstanceState.getBoolean("debugAds");
			mainMode = savedInstanceState.getInt("mainMode");
			adAppealMillis = savedInstanceState.getLong("time");
			selectedTab = savedInstanceState.getInt("tab");
			adAppealShowing = savedInstanceState.getBoolean("showing");
		}
		// selectedTab is a page index, so getBookByIndex turns it into the book value that
		// loadSettings, loadLogo and loadSignature take.
		if (mainMode != modeBackup) {
			receiptDatabase = ReceiptDatabase.getInstance(ThisApp.getContext());
			int book = receiptDatabase.getBookByIndex(selectedTab);
			receiptDatabase.loadSettings(book);
			receiptDatabase.loadLogo(0, book);
			receiptDatabase.loadSignature(book);
		}

		// in-app billing
		billingManager = new BillingManager(this, this);

		if (mainMode != modeBackup) {
			// The ad manager is built on ThisApp's context when that is set and differs from the
			// application context; otherwise it uses the application context.
			if (adManager == null) {
				Context context = getApplicationContext();
				if ((ThisApp.getContext() != null)
						&& !ThisApp.getContext().equals(context)) {
					context = ThisApp.getContext();
				}
				adManager = new AppealAdManager(context);
			}
			// the example data task (retained, found again by its tag); onStart runs it on an empty database
			startupTask = (SampleDataFragment) getSupportFragmentManager().findFragmentByTag("startup");
			// A task that survived recreation is found by its tag and reused. A new one is added
			// only when none exists and the database holds no receipts.
			if ((startupTask == null) && (receiptDatabase.countReceipts() < 1)) {
				startupTask = new SampleDataFragment();
				getSupportFragmentManager().beginTransaction().add(startupTask, "startup").commit();
			}
		}
		switch (mainMode) {
		case modeReceipts:
			// onResume/onRestart do not get called on new activity creation
			showBooks(selectedTab);
			break;
		case modeExport:
			break;
		case modeSettings:
			// On a fresh start in settings mode the fragment is added. After recreation the
			// fragment manager already holds it under "settings", so it is looked up and the pager
			// is detached rather than adding a second copy.
			if (savedInstanceState == null) {
				settingsFragment = SettingsFragment.newInstance();
				getSupportFragmentManager().beginTransaction()
						.add(R.id.content_frame, settingsFragment,
								"settings").commit();
			} else {
			    resetPager();
                settingsFragment = (SettingsFragment) getSupportFragmentManager()
						.findFragmentByTag("settings");
			}
			break;
		case modeBackup:
			break;
		default:
			break;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// restart the ad appeal if it was showing
		if (adAppealShowing) {
			showAdAppeal(adAppealMillis);
		}
	}

	/**
	 * Writes the mode, tab and appeal state that onCreate reads back on recreation.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// with the pager detached (settings, backup, export) the remembered tab stays
		int index = pagerAdapter != null ? getCurrentTabIndex() : selectedTab;

		// global app settings
		outState.putBoolean("debugAds", Settings.debugAds);
		outState.putInt("mainMode", mainMode);
		outState.putInt("tab", index);
		outState.putBoolean("showing", adAppealShowing);
		outState.putLong("time", adAppealMillis);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	//
	// Status Callbacks
	//

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onPause() {
		// The timer is stopped and the dialog closed while paused. adAppealShowing stays true, so
		// onResume rebuilds the dialog with the saved remaining time.
		if (adAppealTimer != null) {
			adAppealTimer.cancel();
		}
		if (adAppealDialog != null) {
			adAppealDialog.dismiss();
		}
		super.onPause();
	}

	/**
	 * Each step appends a letter to where. The trail is logged to Crashlytics with an _I or _N
	 * suffix, so it shows how far the method got before an IllegalStateException or
	 * NullPointerException, which are logged instead of thrown.
	 */
	@Override
	public void onStart() {
		String where = "M_oS_";
		try {
			super.onStart();
			where += "a";

			// In backup mode a running backup locks the drawer closed through setExporting(false).
			// The method returns in backup mode either way, so the example-data check below never
			// runs there.
			if (mainMode == modeBackup) {
				where += "b";
				Fragment fragment = getSupportFragmentManager()
						.findFragmentByTag("backup");
				where += "c";
				if (fragment != null && fragment instanceof BackupFragment) {
					where += "d";
					if (((BackupFragment) fragment).running) {
						where += "e";
						setExporting(false);
						return;
					}
					where += "f";
					if (receiptDatabase == null) {
						where += "g";
						receiptDatabase = ReceiptDatabase
								.getInstance(ThisApp.getContext());
					}
				}
				return;
			}
			where += "h";
			// receiptDatabase is set in onCreate only outside backup mode, so it can still be null
			// here.
			if (receiptDatabase == null) {
				where += "i";
				receiptDatabase = ReceiptDatabase
						.getInstance(ThisApp.getContext());
			}
			where += "j";

			// Do we have data to view?
			if ((receiptDatabase.countReceipts() < 1)
					&& (startupTask != null) && !startupTask.running) {
				where += "k";
				// An empty database with an idle example-data task starts the task here.
				if (!startupTask.running) {
					startupTask.setupTask();
				}
			}
		} catch (IllegalStateException ex) {
			Crashlytics.log(where + "_I");
			Crashlytics.logException(ex);
		} catch (NullPointerException np) {
			Crashlytics.log(where + "_N");
			Crashlytics.logException(np);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	/**
	 * Releases the billing connection and drops the ad manager reference.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (adManager != null) {
			adManager = null;
		}
		if (billingManager != null) {
			billingManager.destroy();
		}
	}

	//
	// Toolbar and Menu Callbacks
	//

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	/**
	 * The hidden drawer item is found by position 8, not by id, so reordering the drawer menu
	 * changes which item is hidden.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// hide the shop item
		navigationView.getMenu().getItem(8).setEnabled(false);
		navigationView.getMenu().getItem(8).setVisible(false);
		return super.onPrepareOptionsMenu(menu);
	}

	//
	// NavigationView Callbacks
	//

	@Override
	public final boolean onNavigationItemSelected(MenuItem menuItem) {
		// Every path returns true, which keeps the tapped item shown as checked even when a caught
		// exception cut the action short.
		String where = "M_NIS_1";
		try {
			menuItem.setChecked(true);

			DrawerLayout mDrawerLayout = findViewById(
					R.id.drawer_layout);
			mDrawerLayout.closeDrawers();

			// While settings are open, picking settings again does nothing. Any other item goes to
			// SettingsFragment.confirmLeave instead of being handled here, and onLeaveSettings
			// passes a non-null item back into handleNavigationItem.
			Fragment fragment = getSupportFragmentManager()
					.findFragmentByTag("settings");
			if (fragment instanceof SettingsFragment) {
				where += "2";
				if (menuItem.getItemId() != R.id.nav_settings) {
					where += "3";
					((SettingsFragment) fragment)
							.confirmLeave(menuItem);
				}
				return true;
			}
			where += "4";
			where += "a";
			where += "b";
			// The database can still be null after a start in backup mode.
			if (receiptDatabase == null) {
				receiptDatabase = ReceiptDatabase.getInstance(ThisApp.getContext());
			}
			long receipts = receiptDatabase.countReceipts();
			where += "c";

			// ask for export
			if (menuItem.getItemId() == R.id.nav_export) {
				if (receiptDatabase.countReceipts() <= 0) {
					Toast.makeText(this,
							getString(R.string.export_no_receipts),
							Toast.LENGTH_SHORT).show();
					return true;
				}
			}
			where += "5";

			handleNavigationItem(menuItem);
			where += "6";

			return true;
		} catch (IllegalStateException ex) {
			Crashlytics.log(where + "_I");
			Crashlytics.logException(ex);
		} catch (NullPointerException np) {
			Crashlytics.log(where + "_N");
			Crashlytics.logException(np);
		}
		return true;
	}

	//
	// Interstitial Ad Appeal - use CountDownTimer to keep the seconds up to
	// date while it is showing
	//

	private void showAdAppeal(long adTimeLeft) {
		// Shows a non-cancelable countdown dialog for adTimeLeft milliseconds. An earlier timer is
		// cancelled first so it stops updating. The remaining time is stored on every tick, which
		// lets onPause stop the countdown and onResume restart it with what was left.
		if (adAppealTimer != null) {
			adAppealTimer.cancel();
		}

		adAppealMillis = adTimeLeft;
		adAppealShowing = true;

		final androidx.appcompat.app.AlertDialog dialog = new androidx.appcompat.app.AlertDialog.Builder(this)
				.create();
		dialog.setTitle(ThisApp.getContext().getString(R.string.ad_appeal_title));
		// The opening message uses 30 seconds, and the first onTick replaces it with the real
		// remaining seconds.
		dialog.setMessage(toHtml(String.format(ThisApp.getContext().getString(
				R.string.html_fmt_ad_appeal), 30)));
		dialog.setCancelable(false);
		dialog.show();
		adAppealDialog = dialog;

		// Ticks every 1000 ms. For example, millisUntilFinished 19 600 is shown as 19 seconds by
		// integer division. onFinish clears adAppealShowing so a later onResume does not reopen
		// the appeal.
		adAppealTimer = new CountDownTimer(adAppealMillis, 1000) {
			public void onFinish() {
				adAppealShowing = false;
				dialog.dismiss();
			}

			public void onTick(long millisUntilFinished) {
				adAppealMillis = millisUntilFinished;
				long secondsLeft = millisUntilFinished / 1000;
				dialog.setMessage(toHtml(String.format(ThisApp.getContext()
						.getString(R.string.html_fmt_ad_appeal), secondsLeft)));
			}
		}.start();
	}

	//
	// Navigation Handler
	//

	private void handleNavigationItem(MenuItem menuItem) {
		// Carries out a drawer choice: adding or removing a book, switching mode, opening settings
		// behind expiry and password checks, sharing, and consent. It keeps a where trail and
		// logs, rather than throws, IllegalStateException and NullPointerException.
		String where = "M_hNMI_";
		try {
			FragmentManager fm = getSupportFragmentManager();

			switch (menuItem.getItemId()) {
			// Add a book
			case R.id.nav_add_book:
				where += "1";
				// At most five books: adding works only while fewer than five exist, and otherwise
				// the book_max toast is shown.
				if (receiptDatabase.countBooks() < 5) {
					where += "a";
					int index = getCurrentTabIndex();
					where += "b";
					int book = receiptDatabase.getBookByIndex(index);
					where += "c";

					// save the initial book name
					if (receiptDatabase.countBooks() == 1) {
						where += "d";
						// With a single book whose name is still empty, that book is named from
						// fmt_book_tab_name and its number and saved before a second tab appears,
						// so both tabs get titles.
						if (TextUtils.isEmpty(Settings.bookName)) {
							where += "e";
							Settings.bookName = String
									.format(getString(R.string.fmt_book_tab_name),
											book);
							where += "f";
							receiptDatabase.saveSettings(book);
							where += "g";
						}
					}

					// The new book starts from reset settings and, if its name is empty, gets one
					// from its own number. loadPassword runs between the reset and the save, so
					// whatever it loads into Settings is stored with the new book.
					int newBook = receiptDatabase.nextBookNumber();
					where += "h";
					ReceiptDatabase.resetSettings(newBook);
					where += "i";
					if (TextUtils.isEmpty(Settings.bookName)) {
						where += "j";
						Settings.bookName = String
								.format(getString(R.string.fmt_book_tab_name),
										newBook);
					}
					where += "k";
					receiptDatabase.loadPassword();
					where += "l";
					receiptDatabase.saveSettings(newBook);

					where += "m";
					// The pager is rebuilt and opened on the last tab, which is the new book. For
					// example, with three books after the add, countBooks() - 1 selects tab 2.
					resetPager();
					where += "n";
					showBooks(receiptDatabase.countBooks() - 1);
					where += "o";

					where += "p";
					refreshInterstitialAd();
					where += "q";
				} else {
					Toast.makeText(this, getString(R.string.book_max),
							Toast.LENGTH_SHORT).show();
				}
				break;

			// Remove a book
			case R.id.nav_remove_book:
				where += "5";
				// At least one book must remain; with only one, the book_min toast is shown.
				if (receiptDatabase.countBooks() > 1) {
					where += "a";
					// the pages load their settings as they resume: ask about the book shown
					receiptDatabase.loadSettings(receiptDatabase.getBookByIndex(getCurrentTabIndex()));
					// The question names Settings.bookName, which was just loaded for the shown
					// book.
					final androidx.appcompat.app.AlertDialog dialog = new androidx.appcompat.app.AlertDialog.Builder(
							this).create();
					where += "b";
					dialog.setTitle(getString(R.string.REMOVE_BOOK_CALLED));
					where += "c";
					dialog.setMessage(String.format(
							getString(R.string.fmt_book_question),
							Settings.bookName));
					where += "d";

					dialog.setButton(DialogInterface.BUTTON_NEGATIVE,
							getString(R.string.Cancel), new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
						}
					});
					where += "e";
					dialog.setButton(DialogInterface.BUTTON_POSITIVE,
							getString(R.string.Remove), new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();

							// get current book and tab and ensure that we
							// actually have that name in the tab set
							int index = getCurrentTabIndex();
							// On confirm, the shown tab's book must still match Settings.book and
							// its stored name Settings.bookName. If the shown book changed while
							// the dialog was open, they differ and nothing is removed.
							int currBook = receiptDatabase
									.getBookByIndex(index);
							if ((currBook == Settings.book)
									&& TextUtils
											.equals(receiptDatabase
													.getBookName(currBook),
													Settings.bookName)) {
								// remove the book
								receiptDatabase.removeBook(currBook);
								// After the removal the pager is rebuilt one tab to the left, or
								// stays on tab 0. For example, removing tab 2 shows tab 1, and
								// removing tab 0 shows the new tab 0.
								resetPager();

								// go to the previous tab if there is one
								if (index > 0) {
									index--;
								}
								showBooks(index);

							}

						}
					});
					where += "f";
					dialog.show();
					where += "g";

					where += "h";
					// The ad check runs as soon as the dialog opens, whether or not the book is
					// later removed.
					refreshInterstitialAd();
					where += "i";
				} else {
					Toast.makeText(this, getString(R.string.book_min),
							Toast.LENGTH_SHORT).show();
				}
				break;

			// Main Options
			case R.id.nav_receipts:
				where += "4";
				setTitle(menuItem.getTitle().toString()
						.toUpperCase(Locale.getDefault()));
				// Back to the books: the pager is rebuilt on the remembered tab, then
				// onSelectionChanged may show an interstitial or the appeal.
				mainMode = modeReceipts;
				where += "a";
				showBooks(selectedTab);
				where += "b";
				where += "c";
				onSelectionChanged();
				where += "d";
				break;

			case R.id.nav_backup:
				where += "2";
				setTitle(menuItem.getTitle().toString()
						.toUpperCase(Locale.getDefault()));
				// Backup mode detaches the pager (saving the tab) and removes other mode
				// fragments. The backup fragment, reused if it still exists under its tag, then
				// fills the content frame.
				mainMode = modeBackup;
				where += "a";
				resetPager();
				where += "b";
				removeStaleFragments("backup");
				where += "c";
				Fragment fragment = fm.findFragmentByTag("backup");
				if (fragment == null) {
					where += "d";
					fragment = new BackupFragment();
				}
				where += "e";
				fm.beginTransaction().add(R.id.content_frame, fragment,
						"backup").commit();
				where += "f";
				where += "g";
				refreshInterstitialAd();
				where += "h";
				break;

			case R.id.nav_export:
				where += "3";
				setTitle(menuItem.getTitle().toString()
						.toUpperCase(Locale.getDefault()));
				// resetPager runs before the settings load below, so selectedTab already holds the
				// tab the user left.
				mainMode = modeExport;
				where += "a";
				resetPager();
				// the export columns follow the settings of the book shown
				receiptDatabase.loadSettings(receiptDatabase.getBookByIndex(selectedTab));
				where += "b";
				removeStaleFragments("export");
				where += "c";
				fragment = fm.findFragmentByTag("export");
				if (fragment == null) {
					where += "d";
					fragment = new ExportFragment();
				}
				where += "e";
				fm.beginTransaction().add(R.id.content_frame, fragment,
						"export").commit();
				where += "f";
				where += "g";
				refreshInterstitialAd();
				where += "h";
				break;

			case R.id.nav_settings:
				where += "6";
				// When refreshDates(true) returns false, an expiry dialog is shown instead of
				// settings. Its HTML body is formatted with the app's version name, which stays
				// empty if the package lookup fails.
				if (!ExpiryDate.refreshDates(true)) {
					String vName = "";
					try {
						vName = getPackageManager().getPackageInfo(
								getPackageName(), 0).versionName;
					} catch (PackageManager.NameNotFoundException e) {
						// keep the empty version name
					}

					final androidx.appcompat.app.AlertDialog dialog = new androidx.appcompat.app.AlertDialog.Builder(
							this).create();
					dialog.setTitle(ExpiryDate.describeDates());
					String body = ExpiryDate.buildExpiryHtml();
					dialog.setMessage(HtmlUtils.fromHtml(String.format(
							body, vName)));
					dialog.setButton(DialogInterface.BUTTON_NEGATIVE,
							getString(R.string.OK), new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
						}
					});
					dialog.show();
				} else {
					// A password prompt appears only when the stored password data is exactly 260
					// bytes and Settings.isSettingsProtected is true; otherwise settings open
					// directly.
					byte[] bytes = Settings.passwordData;
					where += "a";

					// decide if current settings need a password otherwise just open them
					if ((bytes != null) && (bytes.length == 260)
						    && Settings.isSettingsProtected()) {
						where += "b";
						LayoutInflater factory = LayoutInflater.from(this);
						where += "c";
						final View view = factory.inflate(
								R.layout.authorise, null);
						where += "d";
						TextView passText = view.findViewById(R.id.password_type);
						final EditText passValue = view.findViewById(R.id.password);
						where += "e";

						passText.setText(getString(R.string.settings_password));
						where += "f";

						AlertDialog.Builder builder = new AlertDialog.Builder(
								this);
						where += "g";
						builder.setView(view);
						where += "h";
						builder.setCancelable(false)
								.setNegativeButton(getResources()
										.getString(R.string.Cancel),
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int id) {
												dialog.cancel();
											}
										})
								.setPositiveButton(getResources()
										.getString(R.string.Continue),

										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int id) {
												new PayloadCipher();
												// The trimmed entry is compared with the value
												// decrypted from bytes 195 to 259 of the password
												// data. On a mismatch the positive button still
												// dismisses the dialog, so settings simply stay
												// closed.
												PayloadCipher.loadParts((byte)3, Arrays.copyOfRange(bytes, 195, 260));
												String pass = PayloadCipher.decrypt();
												String entry = passValue
														.getText()
														.toString().trim();
												if (entry.equals(pass)) {
													// clear password in case user cancels
													passValue.setText("");
													openSettings(fm, menuItem);
												}
											}
										});
						where += "i";
						AlertDialog alert = builder.create();
						where += "j";
						alert.show();
						where += "k";
					} else {
						where += "l";
						openSettings(fm, menuItem);
						where += "m";
					}
					where += "n";
					where += "o";
					// This ad check runs right after the prompt is shown, before any password is
					// entered.
					refreshInterstitialAd();
					where += "p";
				}
				break;

			case R.id.nav_shop:
				where += "9";
				if (!TextUtils.isEmpty("android.test.item_unavailable")) {
					Toast.makeText(this,
							"Change to Billing Version 2.1.0 has made this not work",
							Toast.LENGTH_SHORT).show();
				}
				break;

			// share app store url
			case R.id.nav_share:
				where += "7";
				// Shares a plain-text message: the app name as subject and a store link built from
				// store_url and app_name.
				Intent intent = new Intent();
				where += "a";
				intent.setAction(Intent.ACTION_SEND);
				intent.putExtra(Intent.EXTRA_SUBJECT,
						getString(R.string.app_name));
				where += "b";
				intent.putExtra(
						Intent.EXTRA_TEXT,
						String.format(
								getString(R.string.fmt_play_store_link),
								getString(R.string.store_url), getString(R.string.app_name)));
				where += "c";
				intent.setType("text/plain");

				where += "d";
				intent.addFlags(getNewDocumentFlag());

				try {
					where += "e";
					// resolveActivity returns null when no app handles ACTION_SEND with
					// text/plain, and then no chooser is shown; the catch absorbs an
					// ActivityNotFoundException from startActivity.
					if (intent.resolveActivity(getPackageManager()) != null) {
						where += "f";
						startActivity(Intent.createChooser(
								intent,
								String.format(
										getString(R.string.fmt_share_intent_title),
										getString(R.string.app_name))));
						where += "g";
					}
				} catch (ActivityNotFoundException ex) {
					where += "h";
					// No app visible to handle the share
				}
				break;

			case R.id.nav_consent:
				where += "8";
				showConsentDialog(this);
				break;

			default:
				where += "10";
				// An unknown item only sets the mode back to receipts, without rebuilding the
				// screen.
				mainMode = modeReceipts;
				break;
			}
		} catch (IllegalStateException ex) {
			Crashlytics.log(where + "_I");
			Crashlytics.logException(ex);
		} catch (NullPointerException np) {
			Crashlytics.log(where + "_N");
			Crashlytics.logException(np);
		}

		return;
	}

	@Override
	public final void setFinishable(boolean canLeave) {
		// canLeave true shows the add-book and remove-book drawer items and false hides them;
		// other items are left as they are.
		Menu menuNav = navigationView.getMenu();
		for (int i = 0; i < menuNav.size(); ++i) {
			MenuItem menuItem = menuNav.getItem(i);
			int id = menuItem.getItemId();
			if ((id == R.id.nav_add_book) || (id == R.id.nav_remove_book)) {
				if (canLeave) {
					menuItem.setVisible(true);
				} else {
					menuItem.setVisible(false);
				}
			}
		}
	}

	/**
	 * Back goes to the innermost open thing first: the drawer, signing or receipt detail, backup,
	 * export, the settings panes, the filter panel, then a running example-data task. Only when
	 * none of these applies does the default back run, which can finish the activity.
	 */
	@Override
	public void onBackPressed() {
		// Avoid repeated events, e.g. double tap on Android back to really go back
		if (SystemClock.elapsedRealtime() - lastBackPressTime < 1000) {
			return;
		}
		// The stamp is taken only for accepted presses. For example, presses at 5 000, 5 600 and 6
		// 100 ms give two accepted ones, at 5 000 and 6 100.
		lastBackPressTime = SystemClock.elapsedRealtime();

		DrawerLayout mDrawerLayout = findViewById(
				R.id.drawer_layout);
		if (mDrawerLayout.isDrawerOpen(navigationView)) {
			mDrawerLayout.closeDrawers();
			return;
		}

		ReceiptListFragment listFragment = getCurrentReceiptsFragment();
		if (listFragment != null) {
			// In a receipt detail, back cancels signing with endSigning(false) if signing is in
			// progress, and otherwise clears the selection to return to the list.
			if (listFragment.hasReceiptDetail ()) {
				if (listFragment.isSigning()) {
					listFragment.endSigning(false);
					return; // Finish is overkill
				} else {
					ReceiptListFragment currentFragment = getCurrentReceiptsFragment();
					if (currentFragment != null) {
						currentFragment.clearReceiptSelection();
					}
					invalidateOptionsMenu(); // Don't remove Receipt Book UI
					onSelectionChanged();
					return; // Finish is overkill
				}
			}
		}
		Fragment fragment = getSupportFragmentManager()
				.findFragmentByTag("backup");
		// A running backup is cancelled. An idle one returns to the books, where showBooks drops
		// the backup fragment through removeStaleFragments("books"). If the fragment is already
		// being removed, the default back runs instead.
		if (fragment instanceof BackupFragment) {
			if (((BackupFragment) fragment).running) {
				((BackupFragment) fragment).cancelTask(true);
				return; // Finish is overkill
			} else {
				if (!fragment.isRemoving()) {
					showBooks(selectedTab);
					invalidateOptionsMenu();
					mainMode = modeReceipts;
					onSelectionChanged();
					return;
				}
			}
		} else {
			fragment = getSupportFragmentManager()
					.findFragmentByTag("export");
			// Export follows the same rule as backup.
			if (fragment instanceof ExportFragment) {
				if (((ExportFragment) fragment).running) {
					((ExportFragment) fragment)
							.cancelExport(true);
					return; // Finish is overkill
				} else {
					if (!fragment.isRemoving()) {
						showBooks(selectedTab);
						invalidateOptionsMenu();
						mainMode = modeReceipts;
						onSelectionChanged();
						return;
					}
				}
			} else {
				fragment = getSupportFragmentManager()
						.findFragmentByTag("settings");
				// In settings, back first closes an open currency or signature pane. Otherwise it
				// asks confirmLeave with no target item and sets the mode to receipts at once.
				if (fragment instanceof SettingsFragment) {
					if (((SettingsFragment) fragment).currencyFragment != null) {
						((SettingsFragment) fragment)
								.hideCurrencies();
						return; // Finish is overkill
					} else if (((SettingsFragment) fragment).signatureFragment != null) {
						((SettingsFragment) fragment).closeSignature(false);
						return; // Finish is overkill
					}
					((SettingsFragment) fragment)
							.confirmLeave(null);
					mainMode = modeReceipts;
					return;
				} else {
					// Close a filter panel when showing "Filter" in the title box
					ReceiptListFragment detailsFragment = getCurrentReceiptsFragment();
					// An open filter panel and a running example-data task each take one back
					// press to close or cancel before the activity can be left.
					if ((detailsFragment != null) && detailsFragment.isFilterOpen()) {
						onFilterHide();
						return;
					}
					if ((startupTask != null) && startupTask.running) {
						startupTask.cancelTask();
						return;
					}
				}
			}
		}

    super.onBackPressed ();
	} // onBackPressed

	//
	// Implementation Code
	//

	public final ReceiptListFragment getCurrentReceiptsFragment() {
		// Returns the shown page only while an adapter is attached and that page is a
		// ReceiptListFragment. After resetPager it returns null, so the list callbacks below do
		// nothing outside receipt mode.
		if (pagerAdapter != null) {
			if (viewPager != null) {
				int index = viewPager.getCurrentItem();
				Fragment fragment = pagerAdapter.getFragment(index);
				if (fragment instanceof ReceiptListFragment) {
					return (ReceiptListFragment) fragment;
				}
			}
		}
		return null;
	}

	/**
	 * Parses HTML with FROM_HTML_MODE_LEGACY on Android N and later, and with the one-argument
	 * fromHtml on older versions.
	 */
	private static Spanned toHtml(String html) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
		} else {
			return Html.fromHtml(html);
		}
	}

	/**
	 * Shows the consent dialog, which cannot be cancelled, so the user must choose Accept or
	 * Reject. The three boxes (adverts, crash reports, usage) start unchecked, and each tap
	 * toggles its box, swaps the check drawable and toasts the new state. The choice is stored as
	 * Settings.consent in the first book's settings. Any refusal ends with a notice whose OK
	 * finishes the activity.
	 */
	private void showConsentDialog (AppCompatActivity parent) {
		View view = View.inflate(parent, R.layout.consent, null);
		NestedScrollView scroll = view.findViewById(R.id.scrollview);
		TextView privacy = view.findViewById(R.id.privacy);
		final CheckedTextView adMob = view.findViewById(R.id.admob);
		final CheckedTextView crashes = view.findViewById(R.id.crashes);
		final CheckedTextView usage = view.findViewById(R.id.usage);
		TextView consent = view.findViewById(R.id.consent);
		// Each part is filled in only if the consent layout provides that view.
		if (privacy != null) {
			privacy.setText(HtmlUtils.fromHtml(String.format(
					ThisApp.getContext().getString(R.string.html_fmt_privacy),
					ThisApp.getContext().getString(R.string.app_name))));
		}
		if (adMob != null) {
			adMob.setText(HtmlUtils.fromHtml(
					ThisApp.getContext().getString(R.string.html_fmt_adverts)));
			adMob.setChecked(false);
			adMob.setCheckMarkDrawable(android.R.drawable.checkbox_off_background);
			adMob.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					adMob.setChecked(!adMob.isChecked());
					adMob.setCheckMarkDrawable(adMob.isChecked()
					    ? android.R.drawable.checkbox_on_background :
							android.R.drawable.checkbox_off_background);
					Toast.makeText(ThisApp.getContext(), String.format(
							ThisApp.getContext().getString(R.string.fmt_adverts),

							adMob.isChecked() ? ThisApp.getContext().getString(R.string.Allowed)
									: ThisApp.getContext().getString(R.string.Disallowed)),
							Toast.LENGTH_SHORT).show();
				}
			});
		}
		if (crashes != null) {
			crashes.setText(HtmlUtils.fromHtml(
					ThisApp.getContext().getString(R.string.html_fmt_crashes)));
			crashes.setChecked(false);
			crashes.setCheckMarkDrawable(android.R.drawable.checkbox_off_background);
			crashes.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					crashes.setChecked(!crashes.isChecked());
					crashes.setCheckMarkDrawable(crashes.isChecked()
							? android.R.drawable.checkbox_on_background :
							android.R.drawable.checkbox_off_background);
					Toast.makeText(ThisApp.getContext(), String.format(
							ThisApp.getContext().getString(R.string.fmt_crashes),

							crashes.isChecked() ? ThisApp.getContext().getString(R.string.Allowed)
									: ThisApp.getContext().getString(R.string.Disallowed)),
							Toast.LENGTH_SHORT).show();
				}
			});
		}
		if (usage != null) {
			usage.setText(HtmlUtils.fromHtml(
					ThisApp.getContext().getString(R.string.html_fmt_app_usage)));
			usage.setChecked(false);
			usage.setCheckMarkDrawable(android.R.drawable.checkbox_off_background);
			usage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					usage.setChecked(!usage.isChecked());
					usage.setCheckMarkDrawable(usage.isChecked()
							? android.R.drawable.checkbox_on_background :
							android.R.drawable.checkbox_off_background);
					Toast.makeText(ThisApp.getContext(), String.format(
							ThisApp.getContext().getString(R.string.fmt_usage_tracking),

							usage.isChecked() ? ThisApp.getContext().getString(R.string.Allowed)
									: ThisApp.getContext().getString(R.string.Disallowed)),
							Toast.LENGTH_SHORT).show();
				}
			});
		}
		if (consent != null) {
			consent.setText(HtmlUtils.fromHtml(String.format(
					ThisApp.getContext().getString(R.string.html_fmt_consent),
					ThisApp.getContext().getString(R.string.app_name))));
		}
		/* Create an alert builder using the consent dialog */
		final androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(parent);
		builder.setView(view);
		builder.setNegativeButton(ThisApp.getContext().getString(R.string.Reject), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
				ReceiptDatabase receiptDatabase = ReceiptDatabase.getInstance(ThisApp.getContext());
				// Settings are loaded before consent is changed, so saving writes that book's
				// other settings back unchanged.
				int book = receiptDatabase.findNextBook(0);
				receiptDatabase.loadSettings(book);
				Settings.consent = false;
				// Rejecting stores consent as off, then shows the non_consent notice.
				receiptDatabase.saveSettings(book);
				androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(parent);
				builder.setMessage(ThisApp.getContext().getString(R.string.non_consent));
				builder.setNeutralButton(ThisApp.getContext().getString(R.string.OK), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
						parent.finish();
					}
				});
				androidx.appcompat.app.AlertDialog dialog2 = builder.create();
				dialog2.show();

			}
		});
		builder.setPositiveButton(ThisApp.getContext().getString(R.string.Accept), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
				// Accepting without all three boxes checked is treated as a rejection: consent is
				// turned off and the activity finishes after the notice.
				if ((adMob == null) || !adMob.isChecked() || (crashes == null) || !crashes.isChecked() ||
						(usage == null) || !usage.isChecked()) {
					ReceiptDatabase receiptDatabase = ReceiptDatabase.getInstance(ThisApp.getContext());
					int book = receiptDatabase.findNextBook(0);
					receiptDatabase.loadSettings(book);
					Settings.consent = false;
					receiptDatabase.saveSettings(book);

					androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(parent);
					builder.setMessage(ThisApp.getContext().getString(R.string.non_consent));
					builder.setNeutralButton(ThisApp.getContext().getString(R.string.OK), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
							parent.finish();
						}
					});
					androidx.appcompat.app.AlertDialog dialog2 = builder.create();
					dialog2.show();
					return;
				}

				String[] result = new String[1];
				result[0] = new CharCodeString().value + new DigitSequence().digitString;
				// the consent is stored in the first book's settings, as Load stores it
				ReceiptDatabase receiptDatabase = ReceiptDatabase.getInstance(ThisApp.getContext());
				int book = receiptDatabase.findNextBook(0);
				receiptDatabase.loadSettings(book);
				Settings.consent = true;
				// All three boxes were checked, so consent is stored as on.
				receiptDatabase.saveSettings(book);
				// back to the settings of the book shown
				receiptDatabase.loadSettings(receiptDatabase.getBookByIndex(getCurrentTabIndex()));
			}
		});
		/* Display the alert dialog */
		final androidx.appcompat.app.AlertDialog consentDialog = builder.create();
		// Back and outside touches cannot close it, so only the two buttons end the dialog.
		consentDialog.setCancelable(false);
		consentDialog.show();

		/* Keep the accept button disabled until the text is scrolled to the end */
		if (scroll != null) {
			// The check waits for the first layout, when heights are known. If the content is
			// taller than the scroll view, Accept stays disabled until a scroll reaches the bottom
			// (canScrollVertically(1) is false); if it already fits, Accept is enabled at once.
			// The listener then removes itself, so this runs once.
			scroll.getViewTreeObserver().addOnGlobalLayoutListener (new ViewTreeObserver.OnGlobalLayoutListener () {
				@Override
				public void onGlobalLayout() {
					NestedScrollView v = scroll;
					if (v.getChildAt(0).getHeight() > v.getMeasuredHeight()) {
						// Disable OK button
						consentDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
						v.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
							@Override
							public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
								// Enable OK button when bottom is reached
								if (!v.canScrollVertically(1)) {
									consentDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
								}
							}
						});
					} else {
						consentDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
					}
					v.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				}
			});
		}
	}

	//
	// remove fragments left over from other modes
	//

	private void removeStaleFragments(String tag) {
		// Removes the mode fragments other than the one tagged tag, skipping receipt pages. This
		// covers each fragment tagged backup, export, settings, settings1 or settings2 whose class
		// matches its tag. With "books", which showBooks passes, all five kinds are removed.
		StringBuilder where = new StringBuilder("M_ROF_");
		try {
			where.append("a");
			FragmentManager fm = getSupportFragmentManager();
			where.append("b");
			List<Fragment> fragments = fm.getFragments();
			where.append("c");
			if (fragments != null) {
				where.append("d");
				for (Fragment fragment : fm.getFragments()) {
					where.append("e");
					if (fragment != null) {
						// as fragment is not a ReceiptListFragment
						if ( !(fragment instanceof ReceiptListFragment)) {
							where.append("f");
							String tagClass = fragment.getTag();
							where.append("g");
							if ((tagClass != null) && !tagClass.equals(tag)) {
								where.append("h");
								if ((tagClass.equals("backup") && (fragment instanceof BackupFragment))
										|| (tagClass.equals("export") && fragment instanceof ExportFragment)
										|| (tagClass.equals("settings") && fragment instanceof SettingsFragment)
										|| (tagClass.equals("settings1") && fragment instanceof SettingsFragment2)
										|| (tagClass.equals("settings2") && fragment instanceof OptionsFragment)) {
								    where.append("i");
									// Retaining is switched off first so the removed fragment is
									// not kept across recreation. commitAllowingStateLoss lets the
									// removal go through even after the activity's state was
									// saved.
									if (fragment.getRetainInstance()) {
								    	fragment.setRetainInstance(false);
									}
									fm.beginTransaction().remove(fragment).commitAllowingStateLoss();
									where.append("j");
								}
							}
						}
					}
				}
			}
			where.append("k");
			where.append("l");
			// A fragment left under the "books" tag is removed as well.
			Fragment booksFragment = fm.findFragmentByTag("books");
			where.append("m");
			if (booksFragment != null) {
				where.append("n");
				Toast.makeText(this, "Found \"books\" fragment!", Toast.LENGTH_SHORT).show();
			}
			where.append("o");
			// remove it
			if (booksFragment != null) {
				where.append("p");
				fm.beginTransaction().remove(booksFragment).commit();
				where.append("q");
			}
		} catch(NullPointerException np) {
			Crashlytics.log(where + "_N");
			Crashlytics.logException(np);
		}
	}

	//
	// open settings
	//

	private void openSettings(FragmentManager fm, MenuItem menuItem) {
		// Switches to settings. resetPager saves the shown tab into selectedTab, then that book's
		// settings, logo and signature are loaded before the fragment is added. The existing
		// SettingsFragment instance is reused when there is one.
		setTitle(menuItem.getTitle().toString().toUpperCase(Locale.getDefault()));
		mainMode = modeSettings;
		resetPager();
		// the pages load their book's settings as they resume: settings are for the book shown
		int book = receiptDatabase.getBookByIndex(selectedTab);
		receiptDatabase.loadSettings(book);
		receiptDatabase.loadLogo(0, book);
		receiptDatabase.loadSignature(book);
		removeStaleFragments("settings");
		if (settingsFragment == null) {
			settingsFragment = SettingsFragment.newInstance();
		}
		fm.beginTransaction().add(R.id.content_frame, settingsFragment,
				"settings").commit();
	}

    //
    // Start showing a set of books
    //

	private void showBooks(int goToTab) {
		// Attaches the book pager and opens goToTab; it does nothing while the example-data task
		// runs. Tabs are shown only when there is more than one page. A tab past the end falls
		// back to 0: with 3 pages, goToTab 2 opens tab 2 and goToTab 3 opens tab 0.
		String where = "M_SBP_";
		// the pages come back when the example data task ends (onPostOrCancelExecute)
		if ((startupTask != null) && startupTask.running) {
			return;
		}
		try {
		    where += "a";
			setTitle(getString(R.string.Receipts).toUpperCase(Locale.getDefault()));
			where += "b";
			removeStaleFragments("books");
			where += "c";
		    // The adapter the pager still holds is reused across calls. After resetPager it is
		    // null, so a new adapter is built.
		    pagerAdapter = (CurrencyPagerAdapter) viewPager.getAdapter();
			where += "d";
		    if (pagerAdapter == null) {
		    	where += "e";
				pagerAdapter = new CurrencyPagerAdapter(getSupportFragmentManager());
		    }
		    where += "f";
			viewPager.setAdapter(pagerAdapter);
		    where += "g";
			viewPager.setVisibility(View.VISIBLE);
			where += "h";
		    if (pagerAdapter.fragmentRefs.size() > 1) {
		    	where += "i";
				tabLayout.setupWithViewPager(viewPager);
		        where += "j";
				tabLayout.setVisibility(View.VISIBLE);
		    } else {
				where += "k";
				tabLayout.setVisibility(View.GONE);
	        }
		    where += "l";
		    int size = pagerAdapter.fragmentRefs.size();
		    where += "m";
		    if (goToTab < size) {
		    	where += "n";
				viewPager.setCurrentItem(goToTab);
			} else {
				where += "o";
				viewPager.setCurrentItem(0);
			}
		} catch(IllegalStateException ex) {
			Crashlytics.log(where + "_I");
		    Crashlytics.logException(ex);
		} catch(NullPointerException np) {
		    Crashlytics.log(where + "_N");
		    Crashlytics.logException(np);
		}
		return;
	}

	//
	// Receipt list callbacks
	//

	@Override
	public final void onFilterMenuItemCreated(MenuItem item) {
		ReceiptListFragment listFragment = getCurrentReceiptsFragment();
		if (listFragment != null) {
			listFragment.updateFilterIcon(item);
		}
	}

	/**
	 * With a target item, the drawer choice made while leaving settings is carried out now. With
	 * none, the books come back on the remembered tab and the menu is rebuilt.
	 */
	@Override
	public final void onLeaveSettings(MenuItem menuItem) {
		if (menuItem != null) {
			handleNavigationItem(menuItem);
			return;
		}
		showBooks(selectedTab);
		invalidateOptionsMenu();
	}

	@Override
	public final void onFilterChanged() {
		// Only a two-pane page reloads its list here.
		ReceiptListFragment listFragment = getCurrentReceiptsFragment();
		if (listFragment != null) {
			if (listFragment.hasTwoPanes) {
				listFragment.reloadReceipts();
			}
		}
		return;
	}

	@Override
	public final void onFilterStateChanged(boolean isFiltered, boolean haveResults) {
		// Picks the toolbar title. In a single pane with results it is FILTER, filtered or not.
		// Otherwise a filtered list shows RECEIPTS with filtered_list through
		// fmt_brackets_enclosed, and an unfiltered list shows RECEIPTS.
		if (isFiltered) {
			if (haveResults && !twoPane) {
				toolbar.setTitle(
						getString(R.string.Filter).toUpperCase(Locale.getDefault()));
			} else {
				toolbar.setTitle(String.format(
						getString(R.string.fmt_brackets_enclosed),
						getString(R.string.Receipts).toUpperCase(Locale.getDefault()),
						getString(R.string.filtered_list)));
			}
		} else {
			if (haveResults && !twoPane) {
				toolbar.setTitle(
						getString(R.string.Filter).toUpperCase(Locale.getDefault()));
			} else {
				toolbar.setTitle(
						getString(R.string.Receipts).toUpperCase(Locale.getDefault()));
			}
		}
	}

	//
	// Override ReceiptListFragment.Callbacks
	//

	@Override
	public final void onFilterHide() {
		ReceiptListFragment listFragment = getCurrentReceiptsFragment();
		if (listFragment != null) {
			listFragment.closeFilter();
		}
	}

	@Override
	public final void setReceivedOn(String date) {
		// These six accessors forward the received on, from and for values to the shown page. With
		// no page, the setters drop the value and the getters return null.
		ReceiptListFragment listFragment = getCurrentReceiptsFragment();
		if (listFragment != null) {
			listFragment.receivedOn = date;
		}
	}

	@Override
	public final String getReceivedOn() {
		ReceiptListFragment listFragment = getCurrentReceiptsFragment();
		if (listFragment != null) {
			return listFragment.receivedOn;
		}
		return null;
	}

	@Override
	public final void setReceivedFrom(String receivedFrom) {
		ReceiptListFragment listFragment = getCurrentReceiptsFragment();
		if (listFragment != null) {
			listFragment.receivedFrom = receivedFrom;
		}
	}

	@Override
	public final String getReceivedFrom() {
		ReceiptListFragment listFragment = getCurrentReceiptsFragment();
		if (listFragment != null) {
			return listFragment.receivedFrom;
		}
		return null;
	}

	@Override
	public final void setReceivedFor(String receivedFor) {
		ReceiptListFragment listFragment = getCurrentReceiptsFragment();
		if (listFragment != null) {
			listFragment.receivedFor = receivedFor;
		}
	}

	@Override
	public final String getReceivedFor() {
		ReceiptListFragment listFragment = getCurrentReceiptsFragment();
		if (listFragment != null) {
			return listFragment.receivedFor;
		}
		return null;
	}

	@Override
	public final void onSelectionChanged() {
		// An interstitial comes first. Only when showAdIfNeeded returns false, and
		// shouldShowAppeal agrees, does a 20-second appeal start. Nothing runs in backup mode.
		String where = "M_SAoA_";
		try {
			// if interstitial ad needed show it, otherwise try an "appeal"
			if (adManager != null) {
				if (mainMode != modeBackup) {
					if (!adManager.showAdIfNeeded()) {
						if (adManager.shouldShowAppeal()) {
							showAdAppeal (20000L);
						}
					}
				}
			}
		} catch(IllegalStateException ex) {
			Crashlytics.log(where + "_I");
		    Crashlytics.logException(ex);
		} catch(NullPointerException np) {
		    Crashlytics.log(where + "_N");
		    Crashlytics.logException(np);
		}
		return;
	}

	@Override
	public final void onCurrencyPicked() {
		// Closes the currency pane inside settings once a currency is chosen.
		Fragment fragment = getSupportFragmentManager().findFragmentByTag("settings");
		if (fragment instanceof SettingsFragment) {
			((SettingsFragment) fragment).hideCurrencies();
		}
	}

	@Override
	public final void onCurrencyClick() {
		// Opens the currency picker inside settings, reusing a child fragment tagged currencies if
		// present. The instance is kept in settings.currencyFragment, which onBackPressed checks
		// so back closes the pane before leaving settings.
		Fragment fragment = getSupportFragmentManager().findFragmentByTag("settings");
		if (fragment instanceof SettingsFragment) {
			SettingsFragment settings = (SettingsFragment) fragment;
			Fragment currencies = settings.getChildFragmentManager()
					.findFragmentByTag("currencies");
			if (currencies == null) {
				currencies = CurrenciesFragment.newInstance();
			}
			if (currencies instanceof CurrenciesFragment) {
				settings.currencyFragment = (CurrenciesFragment) currencies;
				settings.getChildFragmentManager()
						.beginTransaction()
						.add(R.id.currencies,
								settings.currencyFragment,
								"currencies").commit();
				settings.updatePaneVisibility();
			}
		}
	}

	@Override
	public final void onSignatureClick() {
		// Works like onCurrencyClick for the settings signature pad (child tag sign, placed in
		// R.id.signing_pad). While settings.signatureFragment is set, back closes the pad with
		// closeSignature(false).
		Fragment fragment = getSupportFragmentManager().findFragmentByTag("settings");
		if (fragment instanceof SettingsFragment) {
			SettingsFragment settings = (SettingsFragment) fragment;
			Fragment sign = settings.getChildFragmentManager()
					.findFragmentByTag("sign");
			if (sign == null) {
				sign = SignatureFragment.newInstance(200);
			}
			if (sign instanceof SignatureFragment) {
				settings.signatureFragment = (SignatureFragment) sign;
				settings.getChildFragmentManager()
						.beginTransaction()
						.add(R.id.signing_pad,
								settings.signatureFragment,
								"sign").commit();
				settings.updatePaneVisibility();
			}
		}
	}

    //
    // Receipt detail callbacks
    //

    @Override
    public final void onSaveRequested() {
		// Before a receipt is saved, the signing pad replaces the list and the detail views, and
		// onSigningChanged(false) hides the toolbar. The page keeps its pad fragment and reuses it
		// on later saves.
		ReceiptListFragment listFragment = getCurrentReceiptsFragment();
		if (listFragment != null) {
			if (listFragment.hasReceiptDetail ()) {
				if (listFragment.signFragment == null) {
					listFragment.signFragment = SignatureFragment
							.newInstance(100);
				}
				if (listFragment.signFragment != null) {
					listFragment.getChildFragmentManager()
							.beginTransaction()
							.add(R.id.signing_pad, listFragment.signFragment,
									"sign").commit();
					listFragment.callbacks.onSigningChanged(false);
					listFragment.recyclerView.setVisibility(View.GONE);
					listFragment.detailView.setVisibility(View.GONE);
					listFragment.signingPadView.setVisibility(View.VISIBLE);
				}
			}
		}
	}

    @Override
	public final void onReceiptSaveRequested ()
	{
		// Ends signing with endSigning(true); back passes false instead.
		ReceiptListFragment listFragment = getCurrentReceiptsFragment();
		if (listFragment != null) {
			listFragment.endSigning(true);
		}
	}

	@Override
	public final void onSignatureSaveRequested() {
		// Closes the settings signature pad with closeSignature(true); back passes false.
		Fragment fragment = getSupportFragmentManager().findFragmentByTag("settings");
		if (fragment instanceof SettingsFragment) {
			((SettingsFragment) fragment).closeSignature(true);
		}
	}

	@Override
	public final void onSaved(long id) {
	    // After a save the ad state is topped up outside backup mode, then the busy view is hidden
	    // and the page reloaded.
	    if (mainMode != modeBackup) {
			if (adManager != null) {
				// A failed ad manager is replaced, using the same context choice as onCreate.
				if (adManager.adFailed) {
				    Context context = getApplicationContext();
				    if ((ThisApp.getContext() != null)
							&& !ThisApp.getContext().equals(context)) {
						context = ThisApp.getContext();
					}
					adManager = new AppealAdManager(
							context);
			    }
				// A new ad request is sent only when an ad is awaited, none is loaded or loading,
				// and the stored record has pending requests.
				if (adManager.awaitingAd) {
				    if (adManager.interstitialAd != null) {
						if (adManager.interstitialAd.isLoaded()) {
							if (Settings.debugAds) {
								Toast.makeText(
										adManager.context,
										"Ad already available",
										Toast.LENGTH_SHORT).show();
							}
							// do nothing
						} else {
							if (adManager.interstitialAd.isLoading()) {
								if (Settings.debugAds) {
									Toast.makeText(
											adManager.context,
											"Ad already busy loading",
											Toast.LENGTH_SHORT).show();
								}
								// do nothing
							} else {
								long elapsedTime = SystemClock.elapsedRealtime();
								ReceiptDatabase db = ReceiptDatabase
										.getInstance(ThisApp.getContext());
								AdRecord adRecord = db.getAdTimes();
								// The times since the last request and the last show are taken
								// from the record before loadStartTime is overwritten below; they
								// appear only in the debug toast.
								long elapsedLoad = elapsedTime
										- adRecord.loadStartTime;
								long elapsedShowing = elapsedTime
										- adRecord.lastShownTime;
								if (adRecord.pendingCount > 0) {
									adRecord = db
											.getAdTimes();
									adRecord.loadStartTime = SystemClock.elapsedRealtime();
									db.saveAdTimes(adRecord);
									AdCounts adCounts = db
											.getAdCounts(adRecord.slot);
									// requestCount goes up by one per request. At Long.MAX_VALUE
									// the slot's stats are cleared instead, so the count never
									// overflows.
									if (adCounts.requestCount < Long.MAX_VALUE) {
										++adCounts.requestCount;
									} else {
										adCounts.clearStats();
									}
									db.saveAdCounts(adRecord.slot,
											adCounts);
									AdRequest.Builder builder = new AdRequest.Builder();
									builder.addTestDevice("5197B0E791FF91C1BFF36C3EFF2D795C");
									builder.addTestDevice("3750ED884B979AE8D2B9C276A7762402");
									AdRequest adRequest = builder.build();
									adManager.interstitialAd.loadAd(adRequest);
									if (Settings.debugAds) {
										String sinceLoad = AppealAdManager
												.formatDuration(elapsedLoad);
										String sinceShown = AppealAdManager
												.formatDuration(elapsedShowing);
										Toast.makeText(
												adManager.context,
												"Attempting to load ad"
														+ "\nlast ad was requested"
														+ sinceLoad
														+ "\nago\nlast ad was shown"
														+ sinceShown + "\nago",
												Toast.LENGTH_LONG).show();
									}
								}
							}
						}
					}
				}
			}
		}
		busyView.setVisibility(View.INVISIBLE);
		busyText.setText("");
		ReceiptListFragment listFragment = getCurrentReceiptsFragment();
		if (listFragment != null) {
			// A positive id means the receipt was stored, so the selection closes back to the
			// list; 0 or less shows receipt_not_added. Either way the list reloads.
			if (id > 0) {
				listFragment.clicked = true;
				listFragment.clearReceiptSelection();
			} else {
				Toast.makeText(listFragment.activity,
						listFragment.getString(R.string.receipt_not_added),
						Toast.LENGTH_SHORT).show();
			}
			listFragment.reloadReceipts();
		}
	}

	@Override
	public final void showMessage(String text) {
		busyText.setText(text);
	}

	@Override
	public final void onDeleted(long id) {
		ReceiptListFragment listFragment = getCurrentReceiptsFragment();
		if (listFragment != null) {
			listFragment.onReceiptDeleted(id);
		}
	}

	@Override
	public final void onReceiptUpdated(long id) {
		// the status changed: reload the list; a deleted receipt (id 0) closes, a cancelled or reinstated one stays shown
		ReceiptListFragment listFragment = getCurrentReceiptsFragment();
		if (listFragment != null) {
			if (id == 0)
				listFragment.clearReceiptSelection();
			listFragment.reloadReceipts();
		}
	}

	//
	// SampleDataFragmentCallbacks
	//

	@Override
	public final void onSampleDataStarted() {
		// no book page may load its settings while the task fills the books
		resetPager();
		// busyView stays visible until onPostOrCancelExecute hides it.
		if (busyView != null) {
			busyView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Shared end of the example-data task, whether it finished or was cancelled. The pager is
	 * rebuilt on tab 0 and that book's settings are loaded. The task fragment is removed and its
	 * reference cleared, so onStart and onBackPressed no longer see it, and the busy view is
	 * hidden.
	 */
	private void onPostOrCancelExecute() {
		resetPager();
		showBooks(0);
		int currentIndex = viewPager.getCurrentItem();
		// load the settings of the book now showing
		receiptDatabase.loadSettings(receiptDatabase.getBookByIndex(currentIndex));
		if (startupTask != null) {
			getSupportFragmentManager()
				.beginTransaction()
				.remove(startupTask)
				.commit();
			startupTask = null;
		}
		busyView.setVisibility(View.GONE);
		ReceiptListFragment listFragment = getCurrentReceiptsFragment();
		if (listFragment != null) {
			listFragment.reloadReceipts();
		}
	}

	@Override
	public final void onSampleDataFinished() {
		onPostOrCancelExecute();
	}

	@Override
	public final void onSampleDataCancelled() {
		onPostOrCancelExecute();
	}

	//
	// toolbar visibility while signing
	//

	@Override
	public final void onSigningChanged(boolean isSigning) {
		// true shows the toolbar and false hides it; onSaveRequested passes false when the signing
		// pad opens.
		if (toolbar != null) {
			if (isSigning) {
				toolbar.setVisibility(View.VISIBLE);
				return;
			}
			toolbar.setVisibility(View.GONE);
		}
	}

	//
	// implement ExportFragmentCallbacks
	//

	@Override
	public final void setExporting(boolean isExporting) {
		// true unlocks the drawer and shows its toggle icon. false locks it closed and hides the
		// icon, as onStart does while a backup runs. syncState redraws the toggle afterwards.
		if (isExporting) {
			drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
			drawerToggle.setDrawerIndicatorEnabled(true);
		} else {
			drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
			drawerToggle.setDrawerIndicatorEnabled(false);
		}
		drawerToggle.syncState();
	}

	//
	// BillingCallbacks interface
	//

	@Override
	public final void onBillingConnected() {
		// Each billing connection runs a restore task through the manager.
		billingManager.runWhenConnected(new PurchaseRestoreTask(
				billingManager));
	}

	@Override
	public final void onPurchasesUpdated(List<Purchase> purchases) {
		// Acts on three product ids only. A purchased one is consumed through a
		// PurchaseConsumeTask run once the client is connected; cancelled and unavailable ones
		// show a toast. A null list and any other product are ignored.
		if (purchases != null) {
			for (Purchase purchase : purchases) {
				String packageName = purchase.getPackageName();
				String orderId = purchase.getOrderId();
				String productId = purchase.getSku();
				String purchaseToken = purchase.getPurchaseToken();
				long purchaseTime = purchase.getPurchaseTime();
				if (productId.equals("android.test.purchased")) {
					ConsumeParams.Builder builder = ConsumeParams.newBuilder();
					builder.setPurchaseToken(purchaseToken);
					final ConsumeParams consumeParams =
							builder.build();

					PurchaseCallback callback =
							new PurchaseCallback(billingManager);
					billingManager
							.runWhenConnected(
									new PurchaseConsumeTask(
											billingManager, consumeParams, callback));
				} else if (productId.equals("android.test.canceled")) {
					Toast.makeText(this, "Your last purchase didn't complete!",
							Toast.LENGTH_SHORT).show();
				} else if (productId.equals("android.test.item_unavailable")) {
					Toast.makeText(this,
							"Your last purchase didn't complete" +
									" - item wasn't available!",
							Toast.LENGTH_SHORT).show();
				}
			}
		}
	}
}
