/*
 * Hosts the settings screen. Two child fragments hold the general fields and the option fields.
 * When Save in the options menu is tapped, this fragment checks those fields, copies their values
 * into the static fields of Settings and asks ReceiptDatabase to store the book's settings.
 * Currency and signature child fragments, when set, take over the screen, and updatePaneVisibility
 * picks the layout from which of those fields are non-null. The host activity must implement
 * Callbacks, and on detach it is swapped for no-op callbacks.
 */
package com.allelio.cashreceipt.settings;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.allelio.cashreceipt.R;
import com.allelio.cashreceipt.ThisApp;
import com.allelio.cashreceipt.model.Settings;
import com.allelio.cashreceipt.crypto.ReceiptDatabase;

/**
 * Attaching to any context that is not an Activity implementing Callbacks throws
 * IllegalStateException.
 */
public final class SettingsFragment extends androidx.fragment.app.Fragment {

    private Activity activity;
    /**
     * Child fragment tagged "settings1" in the settings1 pane; most validated fields, and the
     * password bytes, come from it.
     */
    private SettingsFragment2 generalFragment;
    private OptionsFragment optionsFragment;
    /**
     * Any non-null value makes updatePaneVisibility show the currencies pane and hide the
     * signature pad, whatever signatureFragment holds.
     */
    public CurrenciesFragment currencyFragment;
    /**
     * A non-null value shows the signature pad unless currencyFragment is also set; closeSignature
     * removes the fragment and clears this field.
     */
    public SignatureFragment signatureFragment;
    private View currenciesPane;
    private View generalPane;
    private View optionsPane;
    private View scrollPane;
    private View signaturePad;
    /**
     * Read from the has_two_panes resource boolean in onCreate. True puts the general and options
     * panes side by side; false puts both in one scroll view that is hidden as a whole.
     */
    private boolean twoPanes;

    /**
     * Starts as the no-op callbacks and is reset to them in onDetach(), so calls made while no activity
     * is bound do nothing instead of throwing.
     */
    private Callbacks callbacks = EMPTY_CALLBACKS;

    /**
     * Returns true only when every check passes and the save succeeds. Any
     * check failure returns false before a single Settings field is written, so a partial save
     * cannot happen at that stage.
     */
    private boolean saveSettings() {

        // Check that a book name has been added (if required).

        boolean validData = true;

        // Only a visible book name field is required, so a hidden one passes even when empty. This
        // check and the application password check run whatever came before, so both messages can
        // appear at once.
        if (generalFragment.bookName.getVisibility() == View.VISIBLE &&
                TextUtils.isEmpty(generalFragment.bookName.getText().toString().trim())) {
            generalFragment.showMessage(generalFragment.bookName, generalFragment.getString(R.string.book_name_invalid));
            validData = false;
        }


        // Trimmed before checking, so surrounding spaces don't count toward the 5 to 12 character
        // limit; for example "  abcd " has length 4 and fails.
        String applicationPasswordData = generalFragment.applicationPassword.getText().toString().trim();


        // Check that password is valid if protection is enabled

        if (generalFragment.protectApp.isChecked() && (TextUtils.isEmpty(applicationPasswordData)
                || (applicationPasswordData.length() < 5) || (applicationPasswordData.length() > 12))) {
            generalFragment.showMessage(generalFragment.applicationPassword, generalFragment.getString(R.string.password_invalid));
            validData = false;
        }

        String settingsPasswordData = generalFragment.settingsPassword.getText().toString().trim();

        // Check that password is valid if protection is enabled

        if (validData && generalFragment.protectSettings.isChecked() && (TextUtils.isEmpty(settingsPasswordData)
                || (settingsPasswordData.length() < 5) || (settingsPasswordData.length() > 12))) {
            generalFragment.showMessage(generalFragment.settingsPassword, generalFragment.getString(R.string.password_invalid));
            validData = false;
        }

        String backupPasswordData = generalFragment.backupPassword.getText().toString().trim();

        // Check that password is valid if protection is enabled

        if (validData && generalFragment.protectBackup.isChecked() && (TextUtils.isEmpty(backupPasswordData)
                || (backupPasswordData.length() < 5) || (backupPasswordData.length() > 12))) {
            generalFragment.showMessage(generalFragment.backupPassword, generalFragment.getString(R.string.password_invalid));
            validData = false;
        }


        String receiptPasswordData = generalFragment.receiptPassword.getText().toString().trim();

        // Check that password is valid if protection is enabled

        if (validData && generalFragment.protectReceipt.isChecked() && (TextUtils.isEmpty(receiptPasswordData)
                || (receiptPasswordData.length() < 5) || (receiptPasswordData.length() > 12))) {
            generalFragment.showMessage(generalFragment.receiptPassword, generalFragment.getString(R.string.password_invalid));
            validData = false;
        }

        
        if (validData) {
            // Reached only when all general checks passed, so option errors show only once the
            // general fields are correct.
            validData = optionsFragment.validate();
        }

        if (!validData) {
            return false;
        }


        // Logged after validation but before the database write, so the event also counts saves
        // whose write later fails.
        final FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(activity.getApplicationContext());
        if (mFirebaseAnalytics != null) {
            mFirebaseAnalytics.logEvent("save_settings", new Bundle());
        }

        // Copy settings from views into static fields of Settings class.

        if (!generalFragment.bookName.getText().toString().trim().isEmpty()) {
            Settings.bookName = generalFragment.bookName.getText().toString().trim();
        } else {
            Settings.bookName = null;
        }

        // "J" unless pdf is checked and jpg is not: jpg checked gives "J", pdf alone gives "P",
        // and neither checked gives "J".
        Settings.receiptFormat = generalFragment.jpg.isChecked() || !generalFragment.pdf.isChecked() ? "J" : "P";
        Settings.receiptStyle = generalFragment.receiptStyleCode;

        // Only style "O" stores a colour, and only style "M" stores discount and tax values; under
        // any other style those Settings fields keep their previous values.
        if (Settings.receiptStyle.equals("O")) {
            // Get the chosen colors.

            int selected = generalFragment.colours.getCheckedRadioButtonId();

            // With no radio button checked, the button at the previously saved colour index is
            // checked first, so the saved colour is kept rather than reset.
            if (selected == View.NO_ID) {
                ((RadioButton) generalFragment.colours.getChildAt(Settings.colour)).setChecked(true);
                selected = generalFragment.colours.getCheckedRadioButtonId();
            }

            View color = generalFragment.colours.findViewById(selected);
            int index = generalFragment.colours.indexOfChild(color);

            // Clamps to the four positions 0 to 3. For example, the -1 that indexOfChild returns
            // for a view that is not a child becomes 0, and so does 5.
            if (index < 0 || index > 3) {
                index = 0;
            }

            Settings.colour = index;
        } else if (Settings.receiptStyle.equals("M")) {
            if (generalFragment.useItemDiscount.isChecked()) {
                Settings.useItemDiscount = true;
            } else {
                Settings.useItemDiscount = false;
            }

            Settings.taxMode = generalFragment.taxTypeCode;

            // Tax mode "N" clears the description and sets the rate to 0. Any other mode stores
            // the trimmed description, or null when it is blank, and the parsed rate.
            if (Settings.getTaxMode().equals("N")) {
                Settings.taxDescription = null;
                Settings.setTaxRate(0.0f);
            } else {
                if (generalFragment.taxDescription.getText().toString().trim().isEmpty()) {
                    Settings.taxDescription = null;
                } else {
                    Settings.taxDescription = generalFragment.taxDescription.getText().toString().trim();
                }

                float rate = 0.0f;

                if (!TextUtils.isEmpty(generalFragment.taxPercentage.getText().toString().trim())) {
                    String number = generalFragment.taxPercentage.getText().toString().trim();
                    try {
                        // Commas are stripped before parsing, so "1,5" becomes 15 and "7.5" stays
                        // 7.5. Text that Float cannot parse leaves the rate at 0.
                        rate = Float.parseFloat(number.replaceAll(",", ""));
                    } catch (NumberFormatException e) {      //Assume a blank number - use 0 as tax
                    }
                }

                Settings.setTaxRate(rate);
            }
        }

        Settings.currency = generalFragment.currencySymbol.getText().toString().trim();
        Settings.numberFormat = generalFragment.moneyFormat;
        Settings.currencyUnit = generalFragment.unit.getText().toString().trim();
        Settings.currencyUnits = generalFragment.units.getText().toString().trim();
        Settings.currencySubunit = generalFragment.subunit.getText().toString().trim();
        Settings.currencySubunits = generalFragment.subunits.getText().toString().trim();
        Settings.receiptPrefix = generalFragment.receiptPrefix.getText().toString().trim();

        // Blank or unparsable text stores 0. "42" stores 42, while "42a", or a number beyond the
        // long range, stores 0.
        long seq = 0;
        String number = generalFragment.nextReceiptNo.getText().toString().trim();

        if (!TextUtils.isEmpty(number)) {
            try {
                seq = Long.valueOf(number);
            } catch (NumberFormatException e) {  //Assume a blank number - use 0 as next seq
            }
        }

        Settings.nextReceiptNo = seq;

        // With office copies off, only the flag is cleared, and officeCellNo and the office method
        // keep their previous values. With copies on but neither MMS nor SMS checked, the method
        // is also left as it was.
        if (generalFragment.sendOfficeCopy.isChecked()) {

            Settings.officeCopy = true;

            if (!generalFragment.officeCellNo.getText().toString().trim().isEmpty()) {
                Settings.officeCellNo = generalFragment.officeCellNo.getText().toString().trim();
            } else {
                Settings.officeCellNo = null;
            }

            // Get the chosen SMS or MMS option.

            if (generalFragment.viaMMS.isChecked()) {
                Settings.setOfficeMethod("M");
            } else if (generalFragment.viaSMS.isChecked()) {
                Settings.setOfficeMethod("S");
            }
        } else {
            Settings.officeCopy = false;
        }

        // Four fixed positions in the array are overwritten with random bytes whose parity follows
        // the protection checkboxes: odd when checked, even when not. These writes need an array
        // of at least 256 bytes.
        byte[] passwordData = generalFragment.buildPasswordBytes();

        if (generalFragment.protectApp.isChecked()) {
            passwordData[44] = Settings.randomOddByte();
        } else {
            passwordData[44] = Settings.randomEvenByte();
        }

        if (generalFragment.protectBackup.isChecked()) {
            passwordData[89] = Settings.randomOddByte();
        } else {
            passwordData[89] = Settings.randomEvenByte();
        }

        if (generalFragment.protectReceipt.isChecked()) {
            passwordData[134] = Settings.randomOddByte();
        } else {
            passwordData[134] = Settings.randomEvenByte();
        }

        if (generalFragment.protectSettings.isChecked()) {
            passwordData[255] = Settings.randomOddByte();
        } else {
            passwordData[255] = Settings.randomEvenByte();
        }

        Settings.passwordData = passwordData;

        if (optionsFragment.useReceiptDiscount.isChecked()) {
            Settings.useReceiptDiscount = true;
        } else {
            Settings.useReceiptDiscount = false;
        }

        if (optionsFragment.useReceiptTime.isChecked()) {
            Settings.useReceiptTime = true;
        } else {
            Settings.useReceiptTime = false;
        }

        // carryBalance is written only while balance is on; turning balance off leaves
        // carryBalance at its previous value.
        if (optionsFragment.useBalance.isChecked()) {
            Settings.useBalance = true;

            if (optionsFragment.carryBalance.isChecked()) {
                Settings.carryBalance = true;
            } else {
                Settings.carryBalance = false;
            }

        } else {
            Settings.useBalance = false;
        }

        if (optionsFragment.usePaymentMethod.isChecked()) {
            Settings.usePayMethod = true;
        } else {
            Settings.usePayMethod = false;
        }

        // Header text is written only while its option is on, and the same holds for footer text
        // and receivedBy below. A blank field stores null, and switching the option off leaves the
        // old text in Settings.
        if (optionsFragment.useHeader.isChecked()) {

            Settings.useHeader = true;

            if (!optionsFragment.receiptHeader.getText().toString().trim().isEmpty()) {
                Settings.headerText = optionsFragment.receiptHeader.getText().toString().trim();
            } else {
                Settings.headerText = null;
            }

            // A checked headerLock stores headerEditable as true; footerLock does the same for
            // footerEditable.
            if (optionsFragment.headerLock.isChecked()) {
                Settings.headerEditable = true;
            } else {
                Settings.headerEditable = false;
            }

        } else {
            Settings.useHeader = false;
        }

        if (optionsFragment.useFooter.isChecked()) {
            Settings.useFooter = true;

            if (!optionsFragment.receiptFooter.getText().toString().trim().isEmpty()) {
                Settings.footerText = optionsFragment.receiptFooter.getText().toString().trim();
            } else {
                Settings.footerText = null;
            }

            if (optionsFragment.footerLock.isChecked()) {
                Settings.footerEditable = true;
            } else {
                Settings.footerEditable = false;
            }
        } else {
            Settings.useFooter = false;
        }

        if (optionsFragment.useLogo.isChecked()) {
            Settings.useLogo = true;
        } else {
            Settings.useLogo = false;
        }


        if (optionsFragment.presetRecipient.isChecked()) {

            Settings.presetRecipient = true;

            if (!optionsFragment.receivedBy.getText().toString().trim().isEmpty()) {
                Settings.receivedBy = optionsFragment.receivedBy.getText().toString().trim();
            } else {
                Settings.receivedBy = null;
            }
        } else {
            Settings.presetRecipient = false;
        }

        if (optionsFragment.signReceipts.isChecked()) {
            Settings.signatureEnabled = true;
        } else {
            Settings.signatureEnabled = false;
        }


        if (optionsFragment.presetSignature.isChecked()) {
            Settings.presetSignature = true;
        } else {
            Settings.presetSignature = false;
        }

        if (optionsFragment.useSecondSignature.isChecked()) {
            Settings.useSecondSignature = true;
        } else {
            Settings.useSecondSignature = false;
        }


        ReceiptDatabase db = ReceiptDatabase.getInstance(ThisApp.getAppContext());

        // saveSettings writes the book's settings row and the password blob; the logo and the
        // preset signature are stored when they are picked, so nothing is left to commit.
        return db.saveSettings(Settings.book);
    }

    /**
     * Uses the non-short-circuit |, so both child fragments' change checks are called even when
     * the first already reports changes.
     */
    private boolean hasUnsavedChanges() {
        return generalFragment.hasUnsavedChanges() | optionsFragment.hasChanges();
    }

    /**
     * Clears activity first, so a non-Activity context leaves it null. A failed bind throws before
     * callbacks is touched, so callbacks keeps its old value.
     */
    private void bindCallbacks(final Context c) {
        activity = null;

        if (c instanceof Activity) {
            activity = (Activity) c;
        }

        if (activity instanceof Callbacks) {
            callbacks = (Callbacks) activity;
        } else {
            throw new IllegalStateException("Activity must implement the Callbacks interface.");
        }
    }

    public static SettingsFragment newInstance() {
        return new SettingsFragment();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.settings, container, false);
    }


    @Override
    public void onAttach(final Activity a) {
        super.onAttach(a);

        // Below API 23 this overload binds; from API 23 on, binding is left to onAttach(Context).
        // Binding twice sets the same fields to the same values.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            bindCallbacks(a);
        }
    }


    @Override
    public void onAttach(final Context c) {
        super.onAttach(c);
        bindCallbacks(c);
    }


    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Reads resources through activity, which onAttach has already set by this point in the
        // lifecycle.
        twoPanes = activity.getResources().getBoolean(R.bool.has_two_panes);
    }


    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        // Clears any items already in the menu, so only Save shows while this fragment supplies
        // the menu.
        menu.clear();

        // Save menu item
        MenuItem item = menu.add(0, R.id.m_save, 0, R.string.Save);
        item.setIcon(R.drawable.save);
        item.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM);

        item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(final MenuItem item) {
                // The click is always consumed. The toast appears only when validation and the
                // database write both succeed, while validation failures show their own field
                // messages.
                if (saveSettings()) {
                    Toast.makeText(activity, getString(R.string.settings_saved), Toast.LENGTH_LONG).show();
                }
                return true;
            }
        });


    }



    @Override
    public void onViewCreated(
            final View view,
            final Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        currenciesPane = view.findViewById(R.id.currencies);
        scrollPane = view.findViewById(R.id.scrollview);
        generalPane = view.findViewById(R.id.settings1);
        optionsPane = view.findViewById(R.id.settings2);
        signaturePad = view.findViewById(R.id.signing_pad);

        final androidx.fragment.app.FragmentManager fm = getChildFragmentManager();

        // Child fragments are added only on first creation. After recreation the child fragment
        // manager has restored them, and they are found again by tag, so these tags must match the
        // lookups below.
        if (savedInstanceState == null) {   //Fragment is being created for the first time
            generalFragment = SettingsFragment2.newInstance();
            // commit() schedules the transaction rather than running it at once, so
            // generalFragment may not be added yet when updatePaneVisibility runs; that is why its
            // isAdded checks are there.
            fm.beginTransaction().add(R.id.settings1, generalFragment, "settings1").commit();
            optionsFragment = OptionsFragment.newInstance();
            fm.beginTransaction().add(R.id.settings2, optionsFragment, "settings2").commit();
        } else {   //Recreated - Fragment already exists.
            generalFragment = (SettingsFragment2) fm.findFragmentByTag("settings1");
            optionsFragment = (OptionsFragment) fm.findFragmentByTag("settings2");
            // Each lookup returns null when no fragment with that tag is attached, which leaves
            // the normal layout.
            currencyFragment = (CurrenciesFragment) fm.findFragmentByTag("currencies");
            signatureFragment = (SignatureFragment) fm.findFragmentByTag("sign");
        }

        updatePaneVisibility();
    }

    /**
     * Does nothing when no currencies fragment is set. Otherwise it removes the fragment and
     * clears the field before updatePaneVisibility, so the normal layout returns.
     */
    public void hideCurrencies() {
        if (currencyFragment != null) {
            getChildFragmentManager().beginTransaction().remove(currencyFragment).commit();
            currencyFragment = null;
            updatePaneVisibility();
        }
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Keeps the activity from finishing while settings are shown; onDetach reverses this.
        callbacks.setFinishable(false);
    }

    public void confirmLeave(final MenuItem item) {
        // With no unsaved changes the user leaves at once. Otherwise leaving waits for the
        // ignore-changes button, and the other button just closes the dialog.
        if (hasUnsavedChanges()) {
            final androidx.appcompat.app.AlertDialog alert = new androidx.appcompat.app.AlertDialog.Builder(requireContext()).create();
            alert.setTitle(getString(R.string.WARNING));
            alert.setMessage(getString(R.string.unsaved_changes));
            alert.setButton(DialogInterface.BUTTON_POSITIVE,
                    getString(R.string.ignore_changes),
                    new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int which) {
                            dialog.dismiss();
                            callbacks.onLeaveSettings(item);
                        }
                    });

            alert.setButton(DialogInterface.BUTTON_NEGATIVE,
                    getString(R.string.stay_in_settings),
                    new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int which) {
                            dialog.dismiss();
                        }
                    });

            alert.show();
        } else {
            callbacks.onLeaveSettings(item);
        }
    }

    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Saved under "panes"; onCreate works twoPanes out again from resources.
        bundle.putBoolean("panes", twoPanes);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Runs before callbacks is swapped, so the real activity is told it may finish again; in
        // the other order the call would reach the no-op callbacks.
        callbacks.setFinishable(true);
        callbacks = EMPTY_CALLBACKS;
        activity = null;
    }

    public void updatePaneVisibility() {

        // Three exclusive layouts are chosen in order: currencies, then the signature pad, then
        // the normal layout. Signing is re-enabled only in the normal layout.
        if (currencyFragment != null) {
            callbacks.onSigningChanged(false);

            // In two-pane mode the general pane stays on screen, with its fields disabled, beside
            // the currencies list; in single-pane mode the whole scroll view is hidden.
            if (twoPanes) {
                if (generalFragment != null && generalFragment.isAdded()) {
                    generalFragment.disableFields();
                }

                optionsPane.setVisibility(View.GONE);

            } else {
                scrollPane.setVisibility(View.GONE);
            }

            signaturePad.setVisibility(View.GONE);
            currenciesPane.setVisibility(View.VISIBLE);
        } else if (signatureFragment != null) {
            callbacks.onSigningChanged(false);

            // Unlike the currencies layout, the signature layout also hides the general pane in
            // two-pane mode.
            if (twoPanes) {
                generalPane.setVisibility(View.GONE);
                optionsPane.setVisibility(View.GONE);
            } else {
                scrollPane.setVisibility(View.GONE);
            }

            currenciesPane.setVisibility(View.GONE);
            signaturePad.setVisibility(View.VISIBLE);
        } else {
            currenciesPane.setVisibility(View.GONE);
            signaturePad.setVisibility(View.GONE);
            generalPane.setVisibility(View.VISIBLE);
            optionsPane.setVisibility(View.VISIBLE);

            // In single-pane mode the scroll view has to be shown again, since both other layouts
            // hide it.
            if (twoPanes) {
                if (generalFragment != null && generalFragment.isAdded()) {
                    generalFragment.enableFields();
                }
            } else {
                scrollPane.setVisibility(View.VISIBLE);
            }

            callbacks.onSigningChanged(true);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }


    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Does nothing when no signature fragment is set. When updateGraphic is true, the options
     * fragment reloads the signature image before the normal layout returns.
     */
    public void closeSignature(final boolean updateGraphic) {
        if (signatureFragment != null) {
            getChildFragmentManager().beginTransaction().remove(signatureFragment).commit();
            signatureFragment = null;

            if (updateGraphic) {
                optionsFragment.loadSignatureImage();
            }

            updatePaneVisibility();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onViewStateRestored(final Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Depends on activity being bound. A call after onDetach() has set it to null would throw.
        FirebaseAnalytics.getInstance(activity.getApplicationContext()).setCurrentScreen(activity, "settings", null /* class override */);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Every method is empty and the object holds no state, so all instances share it.
     */
    private static final Callbacks EMPTY_CALLBACKS = new Callbacks() {
        @Override
        public void onLeaveSettings(final MenuItem item) {
        }

        @Override
        public void setFinishable(final boolean enable) {
        }

        @Override
        public void onSigningChanged(final boolean enabled) {
        }
    };

    /**
     * Implemented by the host activity. onLeaveSettings receives the item given to confirmLeave,
     * setFinishable is turned off once the activity is created and on again at detach, and
     * onSigningChanged reports whether the normal layout is showing.
     */
    public interface Callbacks {

        void onLeaveSettings(final MenuItem item);

        void setFinishable(final boolean enable);

        void onSigningChanged(final boolean enabled);
    }
}
