/*
 * Provides the settings screen as an AndroidX fragment, binding stored values from the static
 * Settings class into views on a fresh creation and reporting whether the user has changed any of
 * them. onViewCreated looks up every view, fills the three spinners, copies Settings into the
 * views and attaches listeners that keep the style, tax and money-format codes current and show or
 * hide dependent rows. hasUnsavedChanges compares those views and codes against Settings. Four
 * passwords share one 260-byte payload of 65-byte slots: loadPassword reads a slot through
 * PayloadCipher and buildPasswordBytes writes all four back. The host activity must implement
 * Callbacks, because attachCallbacks throws otherwise.
 */
package com.allelio.cashreceipt.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.allelio.cashreceipt.R;
import com.allelio.cashreceipt.ThisApp;
import com.allelio.cashreceipt.model.Settings;
import com.allelio.cashreceipt.crypto.PayloadCipher;
import com.allelio.cashreceipt.crypto.ReceiptDatabase;

import java.security.SecureRandom;
import java.util.Arrays;

public final class SettingsFragment2 extends androidx.fragment.app.Fragment {

	/**
	 * The host activity must implement this; the currency button's click handler calls
	 * onCurrencyClick through the callbacks field.
	 */
	public interface Callbacks {
		void onCurrencyClick();
		void onCurrencyPicked();
	}

	/**
	 * No-op implementation held in callbacks after onDetach, so a late click can still call
	 * through callbacks without a null check.
	 */
	private static final Callbacks EMPTY_CALLBACKS = new Callbacks() {
		@Override
		public final void onCurrencyClick() {
		}

		@Override
		public final void onCurrencyPicked() {
		}
	};

	/**
	 * All view fields stay null until onViewCreated assigns them together; enableFields and
	 * disableFields test only bookName before touching every other view.
	 */
	EditText applicationPassword = null;
	EditText 	backupPassword = null;
	EditText 	bookName = null;
	private ImageButton currencyButton = null;
	private View	coloursRow = null;
	RadioGroup 	colours = null;
	private Activity activity;
	private Spinner moneyFormatSpinner;
	/**
	 * Number pattern for the money-format spinner's current position. The spinner listener writes
	 * it and hasUnsavedChanges compares it with Settings.getNumberFormat(); it starts as the
	 * pattern for position 0.
	 */
	String			moneyFormat = "#,###,##0.00";
	EditText 	nextReceiptNo = null;
	EditText 	officeCellNo = null;
	private View	officeMethodRow = null;
	RadioButton jpg = null;
	RadioButton pdf = null;
	CheckBox 	protectApp = null;
	CheckBox 	protectBackup = null;
	CheckBox 	protectReceipt = null;
	CheckBox 	protectSettings = null;
	EditText 	receiptPassword = null;
	EditText 	receiptPrefix = null;
	private Spinner receiptStyleSpinner = null;
	/**
	 * Receipt style code, "M", "O" or "S", written by the style spinner listener;
	 * hasUnsavedChanges compares the tax and discount fields only for "M" and the colour only for
	 * "O".
	 */
	String			receiptStyleCode = "O";
	CheckBox 	sendOfficeCopy = null;
	TextView settingsPassword = null;
	private View	styleOptions = null;
	public TextView subunit = null;
	public TextView subunits = null;
	public TextView currencySymbol = null;
	public TextView unit = null;
	public TextView units = null;
	EditText 	taxDescription = null;
	private View	taxGroup = null;
	EditText 	taxPercentage = null;
	private Spinner taxTypeSpinner = null;
	/**
	 * Tax mode code, "E", "I" or "N", written by the tax spinner listener; "N" hides the tax
	 * description and percentage group.
	 */
	String			taxTypeCode = "N";
	CheckBox 	useItemDiscount = null;
	RadioButton viaMMS = null;
	RadioButton viaSMS = null;

	/**
	 * attachCallbacks sets this to the host activity and onDetach resets it to EMPTY_CALLBACKS.
	 */
	public Callbacks callbacks = EMPTY_CALLBACKS;

	// The payload holds four 65-byte slots, one per password.
	private static String loadPassword(int slot, byte[] payload) {
		// Returns null unless the payload is exactly 260 bytes, four 65-byte slots. The ifs add 65
		// per step, so slot 0 reads bytes 0 to 65, slot 1 reads 65 to 130, slot 2 reads 130 to 195
		// and slot 3 reads 195 to 260. Any other slot number falls back to slot 0's range but
		// still passes its own number to loadParts.
		String password = null;
		if (payload != null && payload.length == 260) {
			int from = 0;
			new PayloadCipher();
			int to = 65;
			if (slot == 1 || slot == 2 || slot == 3) {
				from = 65;
				to = 130;
			}
			if (slot == 2 || slot == 3) {
				from += 65;
				to += 65;
			}
			if (slot == 3) {
				from += 65;
				to += 65;
			}
			// decrypt takes no arguments, so it runs straight after loadParts has been given this
			// slot's 65 bytes.
			PayloadCipher.loadParts((byte) slot, Arrays.copyOfRange(payload, from, to));
			password = PayloadCipher.decrypt();
		}
		return password;
	}

	/**
	 * A context that is not an Activity leaves activity null, which fails the instanceof test and
	 * throws, just as an Activity lacking Callbacks does. The activity field is also used later as
	 * the Context for adapters and dialogs.
	 */
	private void attachCallbacks(Context context) {
		this.activity = null;
		if (context instanceof Activity) {
			this.activity = (Activity) context;
		}
		if (this.activity instanceof Callbacks) {
			callbacks = (Callbacks) this.activity;
		} else {
			throw new IllegalStateException("Activity must implement the Callbacks interface.");
		}
	}

	public static SettingsFragment2 newInstance() {
		return new SettingsFragment2();
	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.settings1, container, false);
	}

	/**
	 * Below Android M this overload also calls attachCallbacks. A second call from the Context
	 * overload only reassigns the same two fields.
	 */
	@Override
	public final void onAttach(Activity activity) {
		super.onAttach(activity);
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			attachCallbacks(activity);
		}
	}

	@Override
	public final void onAttach(Context context) {
		super.onAttach(context);
		attachCallbacks(context);
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(false);
	}

	/**
	 * Runs once per view creation. It assigns every view field, builds the spinner adapters from
	 * the activity field set at attach time, loads Settings into the views only when there is no
	 * saved state, then attaches listeners and hides sections that do not apply.
	 */
	@Override
	public final void onViewCreated(View view, Bundle savedInstanceState) {
		ArrayAdapter<String>	adapter;

		super.onViewCreated(view, savedInstanceState);
		bookName = (EditText) view.findViewById(R.id.book_name);
		TextView bookTabName = (TextView) view.findViewById(R.id.book_tab_name);
		receiptStyleSpinner = (Spinner) view.findViewById(R.id.receipt_style);
		coloursRow = view.findViewById(R.id.colours_row);
		colours = (RadioGroup) view.findViewById(R.id.colours);
		View receiptFormatRow = view.findViewById(R.id.receipt_format_row);
		jpg = (RadioButton) view.findViewById(R.id.jpg);
		pdf = (RadioButton) view.findViewById(R.id.pdf);
		styleOptions = view.findViewById(R.id.style_options);
		useItemDiscount = (CheckBox) view.findViewById(R.id.use_item_discount);
		taxTypeSpinner = (Spinner) view.findViewById(R.id.tax_type);
		taxGroup = view.findViewById(R.id.tax_group);
		taxDescription = (EditText) view.findViewById(R.id.tax_description);
		taxPercentage = (EditText) view.findViewById(R.id.tax_percentage);
		moneyFormatSpinner = (Spinner) view.findViewById(R.id.money_format);
		currencyButton = (ImageButton) view.findViewById(R.id.btn_currency);
		currencySymbol = (TextView) view.findViewById(R.id.currency_symbol);
		unit = (TextView) view.findViewById(R.id.unit);
		units = (TextView) view.findViewById(R.id.units);
		subunit = (TextView) view.findViewById(R.id.subunit);
		subunits = (TextView) view.findViewById(R.id.subunits);
		receiptPrefix = (EditText) view.findViewById(R.id.receipt_prefix);
		nextReceiptNo = (EditText) view.findViewById(R.id.next_receipt_no);
		officeCellNo = (EditText) view.findViewById(R.id.office_cell_no);
		officeMethodRow = view.findViewById(R.id.office_method_row);
		sendOfficeCopy = (CheckBox) view.findViewById(R.id.send_office_copy);
		viaMMS = (RadioButton) view.findViewById(R.id.viaMMS);
		viaSMS = (RadioButton) view.findViewById(R.id.viaSMS);
		protectApp = (CheckBox) view.findViewById(R.id.protect_app);
		applicationPassword = (EditText) view.findViewById(R.id.application_password);
		protectSettings = (CheckBox) view.findViewById(R.id.protect_settings);
		settingsPassword = (TextView) view.findViewById(R.id.settings_password);
		// The accepted password is kept across recreation, as the box's checked state is.
		settingsPassword.setFreezesText(true);
		protectBackup = (CheckBox) view.findViewById(R.id.protect_backup);
		backupPassword = (EditText) view.findViewById(R.id.backup_password);
		protectReceipt = (CheckBox) view.findViewById(R.id.protect_receipt);
		receiptPassword = (EditText) view.findViewById(R.id.receipt_password);
		// The money-format spinner gets three fixed display samples, so its positions are 0 to 2.
		adapter = new ArrayAdapter<String>(activity, R.layout.style_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		adapter.add("123,456,789.00");
		adapter.add("123 456 789.00");
		adapter.add("123 456 789,00");
		moneyFormatSpinner.setAdapter(adapter);
		adapter = new ArrayAdapter<String>(activity, R.layout.style_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// Empty strings in the style and tax arrays are skipped, so spinner positions count only
		// the non-empty entries. The listeners below map those positions to codes in order.
		for (String str: requireContext().getResources().getStringArray(R.array.style)) {
			if (!TextUtils.isEmpty(str)) {
				adapter.add(str);
			}
		}
		receiptStyleSpinner.setAdapter(adapter);
		adapter = new ArrayAdapter<String>(activity, R.layout.style_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		for (String str: requireContext().getResources().getStringArray(R.array.tax)) {
			if (!TextUtils.isEmpty(str)) {
				adapter.add(str);
			}
		}
		taxTypeSpinner.setAdapter(adapter);
		// Stored settings are copied into the views only on a fresh creation; after recreation the
		// views keep their own state and the spinner positions come back in onViewStateRestored.
		if (savedInstanceState == null) {
			// The tab label shows the current book, Settings.book, through a format string.
			bookTabName.setText(String.format(getString(R.string.fmt_book_tab_name), Settings.book));
			bookName.setText(Settings.bookName);
			for (int i = 0; i < receiptStyleSpinner.getCount(); i++) {
				String code = "O";
				// Position 0 maps to "M" and 2 to "S"; position 1 keeps the default "O" and also
				// checks the stored colour. Settings.colour must be a valid child index of colours,
				// or the cast fails with a NullPointerException.
				switch (i) {
				case 0:
					code = "M";
					break;
				case 1:
					((RadioButton) colours.getChildAt(Settings.colour)).setChecked(true);
					break;
				case 2:
					code = "S";
					break;
				}
				// The loop stops at the first position whose code matches. For a stored "S",
				// position 0 (M) fails, position 1 checks the colour radio and fails, and position
				// 2 matches. For a stored "M" the loop stops at 0, so no colour is checked here.
				if (code.equals(Settings.receiptStyle)) {
					receiptStyleSpinner.setSelection(i);
					break;
				}
			}
			// Below KitKat only JPG is offered: the choice is forced and written back into
			// Settings.receiptFormat, and the row is hidden. Otherwise a stored value other than
			// "J" or "P" leaves both radios unchecked.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
				jpg.setChecked(true);
				pdf.setChecked(false);
				Settings.receiptFormat = "J";
				receiptFormatRow.setVisibility(View.GONE);
			} else if (!TextUtils.isEmpty(Settings.receiptFormat)) {
				if (Settings.receiptFormat.equals("J")) {
					jpg.setChecked(true);
				} else if (Settings.receiptFormat.equals("P")) {
					pdf.setChecked(true);
				}
			}
			useItemDiscount.setChecked(Settings.useItemDiscount);
			// By now adapter is the tax adapter from the last assignment. Position 0 maps to "E",
			// 1 to "I" and later positions to "N"; the first match with Settings.getTaxMode() is
			// selected.
			for (int i = 0; i < adapter.getCount(); i++) {
				String format = "N";
				switch (i) {
				case 0:
					format = "E";
					break;
				case 1:
					format = "I";
					break;
				}
				if (format.equals(Settings.getTaxMode())) {
					taxTypeSpinner.setSelection(i);
					break;
				}
			}
			taxDescription.setText(Settings.taxDescription);
			// A whole rate is shown without decimals, so 15.0 shows as "15", while 7.5 fails the
			// compare and shows as "7.5".
			int taxRate = Math.round(Settings.taxRate);
			if (Float.compare(Settings.taxRate, taxRate) == 0) {
				taxPercentage.setText(String.valueOf(taxRate));
			} else {
				taxPercentage.setText(String.valueOf(Settings.taxRate));
			}
			currencySymbol.setText(Settings.currency);
			// The loop is bounded by getCount(), which is three here, so only the first three
			// patterns can select a position. If nothing matches, the spinner keeps position 0.
			for (int i = 0; i < moneyFormatSpinner.getCount(); i++) {
				String format = "#,###,##0.00";
				switch (i) {
				case 1:
					format = "# ### ##0.00";
					break;
				case 2:
					format = "# ### ##0,00";
					break;
				case 3:
					format = "#,###,##0";
					break;
				case 4:
					format = "# ### ##0";
					break;
				}
				if (format.equals(Settings.getNumberFormat())) {
					moneyFormatSpinner.setSelection(i);
					break;
				}
			}
			unit.setText(Settings.currencyUnit);
			units.setText(Settings.currencyUnits);
			subunit.setText(Settings.currencySubunit);
			subunits.setText(Settings.currencySubunits);
			receiptPrefix.setText(Settings.receiptPrefix);
			nextReceiptNo.setText(String.valueOf(Settings.nextReceiptNo));
			// The prefix allows at most two characters, and uppercaseFilter keeps only A to Z from
			// each edit. The filter field is an instance initializer, so it already exists when
			// this line runs.
			receiptPrefix.setFilters(new InputFilter[]{new InputFilter.LengthFilter(2), uppercaseFilter});
			sendOfficeCopy.setChecked(Settings.officeCopy);
			officeCellNo.setText(Settings.officeCellNo);
			if (!TextUtils.isEmpty(Settings.officeMethod)) {
				if (Settings.officeMethod.equals("M")) {
					viaMMS.setChecked(true);
				} else if (Settings.officeMethod.equals("S")) {
					viaSMS.setChecked(true);
				}
			}
			// Each checkbox comes from its Settings flag independently of its slot. A password is
			// written into its field only when its slot decrypts to non-empty text, so an unset
			// slot leaves the field as the layout made it.
			String applicationPassword = loadPassword(0, Settings.passwordData);
			protectApp.setChecked(Settings.isAppProtected());
			if (!TextUtils.isEmpty(applicationPassword)) {
				this.applicationPassword.setText(applicationPassword);
			}
			String backupPassword = loadPassword(1, Settings.passwordData);
			protectBackup.setChecked(Settings.isBackupProtected());
			if (!TextUtils.isEmpty(backupPassword)) {
				this.backupPassword.setText(backupPassword);
			}
			String receiptPassword = loadPassword(2, Settings.passwordData);
			protectReceipt.setChecked(Settings.isReceiptProtected());
			if (!TextUtils.isEmpty(receiptPassword)) {
				this.receiptPassword.setText(receiptPassword);
			}
			String settingsPassword = loadPassword(3, Settings.passwordData);
			protectSettings.setChecked(Settings.isSettingsProtected());
			if (!TextUtils.isEmpty(settingsPassword)) {
				this.settingsPassword.setText(settingsPassword);
			}
		}
		// The listeners are attached after the values above are loaded, so those setChecked calls
		// do not fire them. onViewStateRestored applies the dependent visibilities instead.
		currencyButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public final void onClick(View v) {
				callbacks.onCurrencyClick();
			}

		});
		moneyFormatSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public final void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Positions with no case of their own fall back to position 0's pattern.
				switch (position) {
				case 0:
					moneyFormat = "#,###,##0.00";
					break;
				case 1:
					moneyFormat = "# ### ##0.00";
					break;
				case 2:
					moneyFormat = "# ### ##0,00";
					break;
				case 3:
					moneyFormat = "#,###,##0";
					break;
				case 4:
					moneyFormat = "# ### ##0";
					break;
				default:
					moneyFormat = "#,###,##0.00";
					break;
				}
			}

			@Override
			public final void onNothingSelected(AdapterView<?> parent) {
			}

		});
		protectApp.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				applicationPassword.setVisibility(isChecked ? View.VISIBLE : View.GONE);
			}

		});
		protectSettings.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Checking the box opens a non-cancelable dialog. Cancel or invalid input unchecks
				// the box again; unchecking never prompts, nor does the state restored on recreation.
				if (isChecked && isResumed()) {
					// The dialog uses the password layout with two entry fields. Its title and
					// warning text are set for the settings password.
					LayoutInflater li = LayoutInflater.from(activity);
					View promptsView = li.inflate(R.layout.password, null);
					TextView passwordType = (TextView) promptsView.findViewById(R.id.password_type);
					final EditText password1 = (EditText) promptsView.findViewById(R.id.password1);
					final EditText password2 = (EditText) promptsView.findViewById(R.id.password2);
					TextView passwordWarning = (TextView) promptsView.findViewById(R.id.password_warning);
					passwordType.setText(getActivity().getResources().getString(R.string.settings_password));
					passwordWarning.setText(getActivity().getResources().getString(R.string.settings_password_warning));
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
					alertDialogBuilder.setView(promptsView);
					alertDialogBuilder
							.setCancelable(false)
							.setNegativeButton(getActivity().getResources().getString(R.string.Cancel), new DialogInterface.OnClickListener() {

								@Override
								public final void onClick(DialogInterface dialog, int id) {
									dialog.cancel();
									protectSettings.setChecked(false);
								}

							})
							.setPositiveButton(getActivity().getResources().getString(R.string.Save), new DialogInterface.OnClickListener() {

								@Override
								public final void onClick(DialogInterface dialog, int which) {
									// Both entries are trimmed and must each be 5 to 12 characters
									// and equal. "abcd" fails as invalid and "secret1" against
									// "secret2" fails as a mismatch; either failure unchecks the
									// box. Success only stores the text in the hidden
									// settingsPassword view, and Settings is not written here.
									String str1 = password1.getText().toString().trim();
									String str2 = password2.getText().toString().trim();
									if (TextUtils.isEmpty(str1) || TextUtils.isEmpty(str2) || str1.length() < 5 || str1.length() > 12 || str2.length() < 5 || str2.length() > 12) {
										showMessage(password1, getString(R.string.password_invalid));
										protectSettings.setChecked(false);
									} else if (!TextUtils.equals(str1, str2)) {
										showMessage(password1, getString(R.string.password_mismatch));
										protectSettings.setChecked(false);
									} else {
										settingsPassword.setText(str1);
									}
								}

							});
					AlertDialog alertDialog = alertDialogBuilder.create();
					alertDialog.show();
				}
			}

		});
		protectBackup.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				backupPassword.setVisibility(isChecked ? View.VISIBLE : View.GONE);
			}

		});
		protectReceipt.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				receiptPassword.setVisibility(isChecked ? View.VISIBLE : View.GONE);
			}

		});
		receiptStyleSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public final void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Style M shows the discount and tax options. Style O shows the colour row and
				// re-checks the stored Settings.colour, so an unsaved colour choice is lost when O
				// is reselected. Style S hides both.
				switch (position) {
				case 0:
					receiptStyleCode = "M";
					coloursRow.setVisibility(View.GONE);
					styleOptions.setVisibility(View.VISIBLE);
					break;
				case 1:
					receiptStyleCode = "O";
					coloursRow.setVisibility(View.VISIBLE);
					((RadioButton) colours.getChildAt(Settings.colour)).setChecked(true);
					styleOptions.setVisibility(View.GONE);
					break;
				case 2:
					receiptStyleCode = "S";
					coloursRow.setVisibility(View.GONE);
					styleOptions.setVisibility(View.GONE);
					break;
				default:
					receiptStyleCode = "O";
					coloursRow.setVisibility(View.VISIBLE);
					styleOptions.setVisibility(View.GONE);
					break;
				}
			}

			@Override
			public final void onNothingSelected(AdapterView<?> parent) {
			}

		});
		sendOfficeCopy.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				int visibility = isChecked ? View.VISIBLE : View.GONE;
				officeCellNo.setVisibility(visibility);
				officeMethodRow.setVisibility(visibility);
			}

		});
		taxTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public final void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				switch (position) {
				case 0:
					taxTypeCode = "E";
					break;
				case 1:
					taxTypeCode = "I";
					break;
				default:
					taxTypeCode = "N";
					break;
				}
				int visibility = taxTypeCode.equals("N") ? View.GONE : View.VISIBLE;
				taxGroup.setVisibility(visibility);
			}

			@Override
			public final void onNothingSelected(AdapterView<?> parent) {
			}

		});
		// The book name section is shown only when the database holds at least two books.
		if (ReceiptDatabase.getInstance(ThisApp.getContext()).countBooks() < 2) {
			view.findViewById(R.id.book_space).setVisibility(View.GONE);
			view.findViewById(R.id.book_group).setVisibility(View.GONE);
			bookName.setVisibility(View.GONE);
		}
		// The office-copy group and the app, backup and receipt protection rows are always hidden.
		// Only settings protection stays reachable.
		view.findViewById(R.id.office_copy_space).setVisibility(View.GONE);
		view.findViewById(R.id.office_copy_group).setVisibility(View.GONE);
		view.findViewById(R.id.app_protection_row).setVisibility(View.GONE);
		view.findViewById(R.id.backup_protection_row).setVisibility(View.GONE);
		view.findViewById(R.id.receipt_protection_row).setVisibility(View.GONE);
	}

	/**
	 * Moves focus to the given view, then shows a message with a single OK button that just
	 * dismisses it.
	 */
	final void showMessage(View focus, String message) {
		focus.requestFocus();
		androidx.appcompat.app.AlertDialog.Builder alertDialogBuilder = new androidx.appcompat.app.AlertDialog.Builder(activity);
		alertDialogBuilder.setMessage(message);
		alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

			@Override
			public final void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}

		});
		alertDialogBuilder.create().show();
	}

	/**
	 * Does nothing before onViewCreated, when bookName is still null. Otherwise it enables every
	 * input view, including the password fields.
	 */
	public final void enableFields() {
		if (bookName != null) {
			bookName.setEnabled(true);
			receiptStyleSpinner.setEnabled(true);
			jpg.setEnabled(true);
			pdf.setEnabled(true);
			colours.setEnabled(true);
			useItemDiscount.setEnabled(true);
			taxTypeSpinner.setEnabled(true);
			taxDescription.setEnabled(true);
			taxPercentage.setEnabled(true);
			currencyButton.setEnabled(true);
			currencySymbol.setEnabled(true);
			moneyFormatSpinner.setEnabled(true);
			unit.setEnabled(true);
			units.setEnabled(true);
			subunit.setEnabled(true);
			subunits.setEnabled(true);
			receiptPrefix.setEnabled(true);
			nextReceiptNo.setEnabled(true);
			officeCellNo.setEnabled(true);
			officeMethodRow.setEnabled(true);
			sendOfficeCopy.setEnabled(true);
			viaMMS.setEnabled(true);
			viaSMS.setEnabled(true);
			protectApp.setEnabled(true);
			protectBackup.setEnabled(true);
			protectReceipt.setEnabled(true);
			protectSettings.setEnabled(true);
			applicationPassword.setEnabled(true);
			backupPassword.setEnabled(true);
			receiptPassword.setEnabled(true);
			settingsPassword.setEnabled(true);
		}
	}

	public final boolean hasUnsavedChanges() {
		// An unparsable or empty percentage counts as 0.0, so "7,5" compares as 0.0.
		float percentage = 0.0F;
		if (taxPercentage != null) {
			try {
				percentage = Float.parseFloat(taxPercentage.getText().toString().trim());
			} catch (NumberFormatException e) {
			}
		}
		// Returns false only when every view matches Settings. An empty text field matches only a
		// null stored string, and a non-empty one must equal it. Tax and discount are checked only
		// for style "M", and the colour index only for style "O". The office number and method are
		// checked only while sending an office copy. Each checked protection box must have trimmed
		// text equal to its decrypted slot. Settings.receiptFormat, and Settings.officeMethod when
		// an office copy is sent, are dereferenced, so they must not be null here.
		if ((bookName.getText().length() != 0 || Settings.bookName == null)
						&& (bookName.getText().length() <= 0 || bookName.getText().toString().equals(Settings.bookName))
						&& (receiptStyleCode.equals(Settings.receiptStyle))
						&& (!jpg.isChecked() || Settings.receiptFormat.equals("J"))
						&& (jpg.isChecked() || !Settings.receiptFormat.equals("J"))
						&& (!pdf.isChecked() || Settings.receiptFormat.equals("P"))
						&& (pdf.isChecked() || !Settings.receiptFormat.equals("P"))
						&& (!receiptStyleCode.equals("M") || (useItemDiscount.isChecked() == Settings.useItemDiscount && taxTypeCode.equals(Settings.getTaxMode())
										&& (Settings.getTaxMode().equals("N") || ((taxDescription.getText().length() != 0 || Settings.taxDescription == null)
														&& (taxDescription.getText().length() <= 0 || taxDescription.getText().toString().equals(Settings.taxDescription))
														&& (this.taxPercentage.getText().length() != 0 || Settings.taxRate == 0.0F)
														&& (this.taxPercentage.getText().length() <= 0 || (Float.compare(Settings.taxRate, percentage) == 0))))))
			&& (!receiptStyleCode.equals("O") || colours.indexOfChild(colours.findViewById(colours.getCheckedRadioButtonId())) == Settings.colour)
						&& (currencySymbol.getText().toString().equals(Settings.currency))
						&& (this.moneyFormat.equals(Settings.getNumberFormat()))
						&& (unit.getText().toString().equals(Settings.currencyUnit))
						&& (units.getText().toString().equals(Settings.currencyUnits))
						&& (subunit.getText().toString().equals(Settings.currencySubunit))
						&& (subunits.getText().toString().equals(Settings.currencySubunits))
						&& (receiptPrefix.getText().toString().equals(Settings.receiptPrefix))
						&& (nextReceiptNo.getText().toString().equals(String.valueOf(Settings.nextReceiptNo)))
						&& sendOfficeCopy.isChecked() == Settings.officeCopy
						&& (!sendOfficeCopy.isChecked() || (officeCellNo.getText().length() == 0 && Settings.officeCellNo == null || officeCellNo.getText().length() > 0 && officeCellNo.getText().toString().equals(Settings.officeCellNo)) 
						&& (!viaMMS.isChecked() || Settings.officeMethod.equals("M")) 
						&& (viaMMS.isChecked() || !Settings.officeMethod.equals("M")) 
						&& (!viaSMS.isChecked() || Settings.officeMethod.equals("S")) 
						&& (viaSMS.isChecked() || !Settings.officeMethod.equals("S")))
						&& (protectApp.isChecked() == Settings.isAppProtected()
						&& (!protectApp.isChecked() || (applicationPassword.getText().toString().trim().equals(loadPassword(0, Settings.passwordData)))))
						&& (protectBackup.isChecked() == Settings.isBackupProtected()
						&& (!protectBackup.isChecked() || (backupPassword.getText().toString().trim().equals(loadPassword(1, Settings.passwordData)))))
						&& (protectReceipt.isChecked() == Settings.isReceiptProtected()
						&& (!protectReceipt.isChecked() || (receiptPassword.getText().toString().trim().equals(loadPassword(2, Settings.passwordData)))))
						&& (protectSettings.isChecked() == Settings.isSettingsProtected())
						&& (!protectSettings.isChecked() || (settingsPassword.getText().toString().trim().equals(loadPassword(3, Settings.passwordData)))))
		return false;
		// Any single mismatch reaches this line.
		return true;
	}

	// Random filler with each non-empty password packed into its own 65-byte slot.
	final byte[] buildPasswordBytes() {
		// Fills 260 bytes with SecureRandom, then overwrites slot n at offset n × 65 (0, 65, 130,
		// 195) with the packed trimmed password. Empty passwords, or a null result from packParts,
		// leave that slot as random bytes, which loadPassword reads back through the same offsets.
		byte[] randomData;
		int slot;

		new PayloadCipher();
		randomData = new byte[260];
		new SecureRandom().nextBytes(randomData);
		for (slot = 0; slot < 4; slot++) {
			int start;
			String password = null;
			byte[] packed;
			switch (slot) {
			case 0:
				start = 0;
				password = applicationPassword.getText().toString().trim();
				break;
			case 1:
				start = 65;
				password = backupPassword.getText().toString().trim();
				break;
			case 2:
				start = 130;
				password = receiptPassword.getText().toString().trim();
				break;
			case 3:
				start = 195;
				password = settingsPassword.getText().toString().trim();
				break;
			default:
				start = 0;
				break;
			}
			if (!TextUtils.isEmpty(password)) {
				packed = PayloadCipher.packParts((byte) slot, password);
				if (packed != null) {
					// Exactly 65 bytes are copied, so packParts must return at least that many.
					System.arraycopy(packed, 0, randomData, start, 65);
				}
			}
		}
		return randomData;
	}

	@Override
	public final void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public final void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only the spinner positions are saved; onViewStateRestored restores them after the views are
		// rebuilt.
		outState.putInt("style", receiptStyleSpinner.getSelectedItemPosition());
		outState.putInt("tax_type", taxTypeSpinner.getSelectedItemPosition());
	}

	@Override
	public final void onDetach() {
		super.onDetach();
		callbacks = EMPTY_CALLBACKS;
		activity = null;
	}

	/**
	 * Does nothing before onViewCreated. Otherwise it disables every input view; enableFields
	 * reverses it field for field.
	 */
	public final void disableFields() {
		if (bookName != null) {
			bookName.setEnabled(false);
			receiptStyleSpinner.setEnabled(false);
			jpg.setEnabled(false);
			pdf.setEnabled(false);
			colours.setEnabled(false);
			useItemDiscount.setEnabled(false);
			taxTypeSpinner.setEnabled(false);
			taxDescription.setEnabled(false);
			taxPercentage.setEnabled(false);
			currencyButton.setEnabled(false);
			currencySymbol.setEnabled(false);
			moneyFormatSpinner.setEnabled(false);
			unit.setEnabled(false);
			units.setEnabled(false);
			subunit.setEnabled(false);
			subunits.setEnabled(false);
			receiptPrefix.setEnabled(false);
			nextReceiptNo.setEnabled(false);
			officeCellNo.setEnabled(false);
			officeMethodRow.setEnabled(false);
			sendOfficeCopy.setEnabled(false);
			viaMMS.setEnabled(false);
			viaSMS.setEnabled(false);
			protectApp.setEnabled(false);
			protectBackup.setEnabled(false);
			protectReceipt.setEnabled(false);
			protectSettings.setEnabled(false);
			applicationPassword.setEnabled(false);
			backupPassword.setEnabled(false);
			receiptPassword.setEnabled(false);
			settingsPassword.setEnabled(false);
		}
	}

	@Override
	public final void onStart() {
		super.onStart();
	}

	@Override
	public final void onStop() {
		super.onStop();
	}

	@Override
	public final void onDestroyView() {
		super.onDestroyView();
	}

	/**
	 * The spinner positions come back from the bundle. Then each dependent field's visibility is
	 * set from its checkbox, because the listeners did not fire for the checked states set during
	 * creation or restored by the views.
	 */
	@Override
	public final void onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);
		if (savedInstanceState != null) {
			receiptStyleSpinner.setSelection(savedInstanceState.getInt("style"));
			taxTypeSpinner.setSelection(savedInstanceState.getInt("tax_type"));
		}
		if (sendOfficeCopy.isChecked()) {
			officeCellNo.setVisibility(View.VISIBLE);
			officeMethodRow.setVisibility(View.VISIBLE);
		} else {
			officeCellNo.setVisibility(View.GONE);
			officeMethodRow.setVisibility(View.GONE);
		}
		if (protectApp.isChecked()) {
			applicationPassword.setVisibility(View.VISIBLE);
		} else {
			applicationPassword.setVisibility(View.GONE);
		}
		// The settings password is never shown in the form; it is set only through the dialog.
		settingsPassword.setVisibility(View.GONE);
		if (protectBackup.isChecked()) {
			backupPassword.setVisibility(View.VISIBLE);
		} else {
			backupPassword.setVisibility(View.GONE);
		}
		if (protectReceipt.isChecked()) {
			receiptPassword.setVisibility(View.VISIBLE);
		} else {
			receiptPassword.setVisibility(View.GONE);
		}
	}

	@Override
	public final void onResume() {
		super.onResume();
	}

	@Override
	public final void onPause() {
		super.onPause();
	}

	@Override
	public final void onDestroy() {
		super.onDestroy();
	}

	// Accepts only the letters A-Z.
	private final InputFilter uppercaseFilter = new InputFilter() {

		// Returns null, keeping the edit as typed, when every character is A to Z. Otherwise it
		// returns only the A to Z characters, so lowercase letters and digits are dropped rather
		// than converted: typing "aB1" inserts "B". Spans from a Spanned source are copied onto
		// the filtered text.
		@Override
		public final CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dEnd) {
			boolean keepOriginal = true;
			StringBuilder uppercase = new StringBuilder(end - start);
			for (int i = start; i < end; i++) {
				char c = source.charAt(i);
				if ('A' <= c && c <= 'Z'){
					uppercase.append(c);
				} else {
					keepOriginal = false;
				}
			}
			if (keepOriginal){
				return null;
			} else {
				if (source instanceof Spanned) {
					SpannableString sp = new SpannableString(uppercase);
					TextUtils.copySpansFrom((Spanned) source, start, uppercase.length(), null, sp, 0);
					return sp;
				} else {
					return uppercase;
				}
			}  
		}

	};
}
