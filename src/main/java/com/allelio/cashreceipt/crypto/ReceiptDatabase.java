/*
 * Keeps the receipt app's local SQLite store behind one shared SQLiteOpenHelper: receipts with
 * their item lines, per-book settings, logos, preset signatures, a password blob, ad counters and
 * timers, and three full-text tables that feed typing suggestions. onCreate builds the current
 * schema in one pass, while onUpgrade walks an old database forward through fall-through steps,
 * one schema version at a time. Most instance methods move data between these tables and static
 * state held elsewhere: loadSettings and saveSettings copy settings columns to and from Settings
 * fields, loadLogo fills ImageCache, and loadSignature fills BitmapHolder. insertReceipt writes a
 * receipt, its lines, new suggestions and the ad pending count in one transaction, and getReceipt
 * reverses the money and reference encodings. Amounts are kept as whole hundredths in INTEGER
 * columns, and yes/no values as 'Y'/'N' or 'T'/'F' text.
 */
package com.allelio.cashreceipt.crypto;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteTableLockedException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Base64;

import com.allelio.cashreceipt.ads.AdCounts;
import com.allelio.cashreceipt.ads.AdRecord;
import com.allelio.cashreceipt.model.BitmapHolder;
import com.allelio.cashreceipt.model.Money;
import com.allelio.cashreceipt.model.Receipt;
import com.allelio.cashreceipt.model.Settings;
import com.allelio.cashreceipt.model.TaxLine;
import com.allelio.cashreceipt.graphics.image.bitmap.cache.ImageCache;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Receipts, settings, logos and signatures each carry a book number, so several books share one
 * file; the ad tables, the password table and the suggestion tables are not split by book.
 */
public final class ReceiptDatabase extends SQLiteOpenHelper {
    /**
     * Filled on the first getInstance call and reused afterwards, so every caller reads and writes
     * through the same helper and therefore the same open database.
     */
    public static ReceiptDatabase instance;

    private ReceiptDatabase(Context context) {
        // The file name and schema version 17 are fixed here; raising the number is what makes
        // SQLiteOpenHelper call onUpgrade on existing installs, and onCreate must then build the
        // same schema directly.
        super(context, "CashReceipt.dig", null, 17);
        // Opening the database at construction makes onCreate or onUpgrade run inside getInstance,
        // on the thread that first asks for the instance, rather than on some later query.
        getWritableDatabase();
    }

    public static ReceiptDatabase getInstance(Context mContext) {
        if (instance == null) {
            // The application context lives as long as the process, so the long-lived singleton
            // does not keep a single screen's Context alive.
            instance = new ReceiptDatabase(mContext.getApplicationContext());
        }
        return instance;
    }

    @Override
    public final void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        // From API 28 the framework can open databases with write-ahead logging; turning it off
        // here keeps this file in rollback-journal mode on every API level.
        if (Build.VERSION.SDK_INT >= 28) {
            db.disableWriteAheadLogging();
        }
    }

    /**
     * Runs for a new database and builds the version-17 schema in one pass instead of replaying
     * onUpgrade, so any later schema change has to be made both here and in a new onUpgrade step,
     * or fresh and upgraded installs end up with different tables.
     */
    @Override
    public final void onCreate(SQLiteDatabase db) {
        // Placed ahead of every CREATE TABLE because SQLite ignores a change of encoding once the
        // database holds content.
        db.execSQL("PRAGMA encoding = \"UTF-16\";");
        // One row per ad slot, looked up by _id. The three inserts below receive _id 1, 2 and 3
        // from the INTEGER PRIMARY KEY, and saveAdCounts only updates existing rows, so slots
        // outside those ids are never stored.
        db.execSQL("CREATE TABLE adcounts (_id       INTEGER  NOT NULL PRIMARY KEY,requested INTEGER,loaded    INTEGER,shown     INTEGER,clicked   INTEGER)");
        // Holds a single row that saveAdTimes overwrites with an update lacking any WHERE clause;
        // its columns map to the AdRecord fields slot, lastClickTime, lastShownTime, loadStartTime
        // and pendingCount.
        db.execSQL("CREATE TABLE adtimes (_id    INTEGER  NOT NULL PRIMARY KEY,atu    INTEGER,lac    INTEGER,las    INTEGER,lar    INTEGER,raslas INTEGER  NOT NULL)");
        // Currency choices, filled by insertCurrencies; queryCurrencies returns them in _id order,
        // which is the insertion order.
        db.execSQL("CREATE TABLE currencies (_id      INTEGER NOT NULL PRIMARY KEY,symbol\tTEXT    NOT NULL,unit\t\tTEXT    NOT NULL,units\tTEXT    NOT NULL,subunit\tTEXT    NOT NULL,subunits TEXT    NOT NULL)");
        // Logos are appended and never updated, so one book may own several rows; loadLogo by book
        // takes the highest _id, and each receipt points at one specific row through receipt.logo.
        db.execSQL("CREATE TABLE logo (_id  INTEGER NOT NULL PRIMARY KEY,book             INTEGER  NOT NULL,logo BLOB    NULL)");
        // No book column: savePassword and loadPassword work only on the row with the highest _id.
        db.execSQL("CREATE TABLE pwd (_id  INTEGER NOT NULL PRIMARY KEY,allp BLOB        NULL)");
        // The money columns recvd_value, outstanding, exclusive and discount hold whole
        // hundredths, so 19.99 is stored as 1999; cancelled holds 'T' or 'F', and receipt_ref ends
        // with the five-character number getReceipt splits off.
        db.execSQL("CREATE TABLE receipt (_id\t\t\t\tINTEGER NOT NULL PRIMARY KEY,book             INTEGER  NOT NULL,cancelled\t\tTEXT    NOT NULL,receipt_style\tTEXT\tNOT NULL,colour           INTEGER NOT NULL,receipt_ref  \tTEXT    NOT NULL,recvd_on     \tTEXT    NOT NULL,recvd_value  \tINTEGER NOT NULL,currency     \tTEXT    NOT NULL,unit         \tTEXT    NOT NULL,units        \tTEXT    NOT NULL,subunit      \tTEXT    NOT NULL,subunits     \tTEXT    NOT NULL,recvd_from   \tTEXT    NOT NULL,recvd_for    \tTEXT    NOT NULL,recvd_by     \tTEXT    NOT NULL,logo\t\t    \tINTEGER NULL,method\t    \tINTEGER NULL,outstanding\t\tINTEGER NULL,recvd_at     \tTEXT    NULL,header           TEXT    NULL,footer           TEXT    NULL,signature    \tBLOB    NULL,tax_type         TEXT    NULL,tax_descr        TEXT    NULL,exclusive  \t    INTEGER NULL,discount         INTEGER NULL)");
        // Item lines of itemised receipts, linked by rec_id to receipt._id; each_at and discount
        // are hundredths like the receipt money columns.
        db.execSQL("CREATE TABLE receipt_item (_id         INTEGER NOT NULL PRIMARY KEY,rec_id      INTEGER NOT NULL,qty         INTEGER NOT NULL,each_at     INTEGER NOT NULL,discount    INTEGER NOT NULL,description TEXT    NOT NULL)");
        // The three full-text tables serve suggestions only. They have no _id column, so code in
        // this class addresses their rows through rowid, and cost is kept as already formatted
        // text rather than a number.
        db.execSQL("CREATE VIRTUAL TABLE receipt_items USING FTS4 (description, cost)");
        // received_for uses FTS3 while the other two use FTS4; the MATCH queries and 'optimize'
        // commands used in this class work on both.
        db.execSQL("CREATE VIRTUAL TABLE received_for USING FTS3 (description)");
        db.execSQL("CREATE VIRTUAL TABLE received_from USING FTS4 (description)");
        // One row per book. Flags are 'Y'/'N' text and tax_rate holds the rate times 100, rounded,
        // so 7.5 is stored as 750; loadSettings and saveSettings list these same columns and have
        // to change along with this statement.
        db.execSQL("CREATE TABLE settings (_id                  INTEGER  NOT NULL PRIMARY KEY,book                 INTEGER  NOT NULL,book_name            TEXT         NULL,carry_balance        TEXT     NOT NULL,colour               INTEGER  NOT NULL,consent              TEXT     NOT NULL,currency_symbol      TEXT     NOT NULL,currency_unit        TEXT     NOT NULL,currency_units       TEXT     NOT NULL,currency_subunit     TEXT     NOT NULL,currency_subunits    TEXT     NOT NULL,date_format          TEXT     NOT NULL,footer               TEXT         NULL,footer_unlocked      TEXT     NOT NULL,header               TEXT         NULL,header_unlocked      TEXT     NOT NULL,money_format         TEXT     NOT NULL,next_receipt_no      INTEGER  NOT NULL,office_cell_no       TEXT         NULL,office_copy          TEXT         NULL,office_method        TEXT     NOT NULL,preset_recipient     TEXT     NOT NULL,preset_signature     TEXT     NOT NULL,receipt_format       TEXT     NOT NULL,receipt_prefix       TEXT     NOT NULL,received_by          TEXT         NULL,sign_receipts        TEXT     NOT NULL,receipt_style        TEXT     NOT NULL,tax_desc             TEXT         NULL,tax_rate             INTEGER  NOT NULL,tax_type             TEXT     NOT NULL,use_balance          TEXT     NOT NULL,use_item_discount    TEXT         NULL,use_receipt_discount TEXT         NULL,use_footer           TEXT     NOT NULL,use_header           TEXT     NOT NULL,use_logo             TEXT     NOT NULL,use_pay_method       TEXT         NULL,use_receipt_time     TEXT     NOT NULL,use_2nd_signature    TEXT         NULL)");
        db.execSQL("CREATE TABLE signature (_id       INTEGER  NOT NULL PRIMARY KEY,book      INTEGER  NOT NULL,signature BLOB     NULL)");
        // Seeds the three ad slots with zero counts.
        db.execSQL("INSERT INTO adcounts (requested, loaded, shown, clicked) VALUES (0, 0, 0, 0)");
        db.execSQL("INSERT INTO adcounts (requested, loaded, shown, clicked) VALUES (0, 0, 0, 0)");
        db.execSQL("INSERT INTO adcounts (requested, loaded, shown, clicked) VALUES (0, 0, 0, 0)");
        // elapsedRealtime counts from boot, not wall-clock time; getAdTimes treats stored values
        // ahead of the current clock as left over from before a reboot.
        long elapsedRealtime = SystemClock.elapsedRealtime();
        // Seeds the single adtimes row with three times a millisecond apart, slot 1 and a pending
        // count of 1; only numbers are concatenated into the SQL text.
        db.execSQL("INSERT INTO adtimes (atu, lac, las, lar, raslas) VALUES (1, " + String.valueOf(2L + elapsedRealtime) + ", " + String.valueOf(1L + elapsedRealtime) + ", " + String.valueOf(elapsedRealtime) + ", 1)");
        insertCurrencies(db);
        // The VALUES list is completed in the next statement and must follow this column order
        // exactly: the five locale-dependent currency values slot in right after consent and
        // before date_format.
        String insertSettings = "INSERT INTO settings ('book', 'book_name', 'carry_balance', 'colour', 'consent', 'currency_symbol', 'currency_unit', 'currency_units', 'currency_subunit', 'currency_subunits', 'date_format', 'footer', 'footer_unlocked', 'header', 'header_unlocked', 'money_format', 'next_receipt_no', 'office_cell_no', 'office_copy', 'office_method', 'preset_recipient', 'preset_signature', 'receipt_format', 'receipt_prefix', 'received_by', 'sign_receipts', 'receipt_style', 'tax_desc', 'tax_rate', 'tax_type', 'use_balance', 'use_item_discount', 'use_receipt_discount', 'use_footer', 'use_header', 'use_logo', 'use_pay_method', 'use_receipt_time', 'use_2nd_signature') VALUES (1, null, 'N', 0, 'N', ";
        // Default row for book 1. A pt_BR locale gets the real names and any other locale the
        // dollar names, the same split resetSettings makes; the rest sets receipt prefix 'A',
        // format 'J', style 'S', next number 1, tax rate 0, tax type 'N' and every use_ flag to
        // 'N'.
        db.execSQL((Locale.getDefault().toString().equalsIgnoreCase("pt_BR") ? insertSettings + "'R$', 'real', 'reais', 'centavo', 'centavos', " : insertSettings + "'$', 'dollar', 'dollars', 'cent', 'cents', ") + "'dd-MMM-yyyy', null, 'Y', null, 'Y', '#,###,##0.00', 1, null, 'N', '?', 'N', 'N', 'J', 'A', null, 'N', 'S', null, 0, 'N', 'N', 'N', 'N', 'N', 'N', 'N', 'N', 'N', 'N')");
        // Placeholder signature row for book 1; its NULL blob makes loadSignature clear
        // BitmapHolder.bitmap.
        db.execSQL("INSERT INTO signature ('book', 'signature') VALUES (1, null)");
    }

    /**
     * Appends fourteen currency rows without checking for existing ones, so each caller first
     * creates the table or drops and recreates it; running this twice on the same table would list
     * every currency twice.
     */
    public static void insertCurrencies(SQLiteDatabase db) {
        db.execSQL("INSERT INTO currencies (symbol, unit, units, subunit, subunits) VALUES ('$', 'dollar', 'dollars', 'cent', 'cents')");
        db.execSQL("INSERT INTO currencies (symbol, unit, units, subunit, subunits) VALUES ('\u20ac', 'euro', 'euros', 'cent', 'cents')");
        db.execSQL("INSERT INTO currencies (symbol, unit, units, subunit, subunits) VALUES ('\u00a3', 'pound', 'pounds', 'pence', 'pence')");
        db.execSQL("INSERT INTO currencies (symbol, unit, units, subunit, subunits) VALUES ('R$', 'real', 'reais', 'centavo', 'centavos')");
        db.execSQL("INSERT INTO currencies (symbol, unit, units, subunit, subunits) VALUES ('\u20b9', 'rupee', 'rupees', 'paisa', 'paise')");
        db.execSQL("INSERT INTO currencies (symbol, unit, units, subunit, subunits) VALUES ('RM', 'r\u026a\u014b\u0261\u026at', 'r\u026a\u014b\u0261\u026at', 'sen', 'sen')");
        // Two rows can share a symbol, as this row and the dollar row both use '$', so a currency
        // is told apart by its _id or unit names, not by its symbol.
        db.execSQL("INSERT INTO currencies (symbol, unit, units, subunit, subunits) VALUES ('$', 'peso', 'pesos', 'centavo', 'centavos')");
        db.execSQL("INSERT INTO currencies (symbol, unit, units, subunit, subunits) VALUES ('\u20a6', 'naira', 'naira', 'kobo', 'kobo')");
        db.execSQL("INSERT INTO currencies (symbol, unit, units, subunit, subunits) VALUES ('U$', 'peso', 'pesos', 'cent\u00e9simo', 'cent\u00e9simos')");
        db.execSQL("INSERT INTO currencies (symbol, unit, units, subunit, subunits) VALUES ('R', 'rand', 'rands', 'cent', 'cents')");
        db.execSQL("INSERT INTO currencies (symbol, unit, units, subunit, subunits) VALUES ('\u20a1', 'col\u00f3n', 'colones', 'c\u00e9ntimo', 'c\u00e9ntimos')");
        db.execSQL("INSERT INTO currencies (symbol, unit, units, subunit, subunits) VALUES ('\u20aa', 'shekel', 'shekels', 'agora', 'agoras')");
        db.execSQL("INSERT INTO currencies (symbol, unit, units, subunit, subunits) VALUES ('\u00a5', 'yuan', 'yuan', 'jiao', 'jiao')");
        db.execSQL("INSERT INTO currencies (symbol, unit, units, subunit, subunits) VALUES ('\u00a5', 'yen', 'yen', 'sen', 'sen')");
    }

    public static String getSqliteVersion() {
        // A throwaway in-memory database reports the SQLite library the platform links, without
        // opening or touching the app's own file.
        SQLiteDatabase memory = SQLiteDatabase.openOrCreateDatabase(":memory:", null);
        Cursor cursor = memory.rawQuery("SELECT sqlite_version() AS sqlite_version", null);
        // An empty string comes back if the query yields no row; the cursor and the in-memory
        // database are both closed before returning.
        String version = cursor.moveToNext() ? cursor.getString(0) : "";
        if (!cursor.isClosed()) {
            cursor.close();
        }
        memory.close();
        return version;
    }

    /**
     * Rebuilds the currency list and the receipt_items suggestion table from stored item lines,
     * for the version-11 upgrade step. Only cannot-open and table-locked errors are caught and
     * logged here; any other exception reaches the catch around the call in onUpgrade.
     */
    private static void repairDatabase(SQLiteDatabase db) {
        // The tag grows with each step so a crash report shows how far the repair got.
        String str = "DBH_V11_";
        try {
            str = str + "a";
            // Dropping and recreating before insertCurrencies leaves exactly one copy of each
            // currency, whatever the old table held.
            db.execSQL("DROP TABLE currencies");
            str = str + "b";
            db.execSQL("CREATE TABLE currencies (_id          INTEGER  NOT NULL PRIMARY KEY,symbol\t\tTEXT     NOT NULL,unit\t\t\tTEXT     NOT NULL,units\t\tTEXT     NOT NULL,subunit\t\tTEXT     NOT NULL,subunits\t\tTEXT     NOT NULL)");
            str = str + "c";
            insertCurrencies(db);
            str = str + "d";
            // The suggestion table is emptied by dropping it and then refilled from receipt_item
            // below, so suggestions not backed by any stored item line disappear.
            db.execSQL("DROP TABLE receipt_items");
            str = str + "e";
            db.execSQL("CREATE VIRTUAL TABLE receipt_items USING FTS4 (description, cost)");
            // Sorted by description, then highest price first, so for each description the dearest
            // price is met and added before cheaper ones.
            Cursor query = db.query("receipt_item", new String[]{"description", "each_at"}, null, null, null, null, "description ASC, each_at DESC");
            str = str + "f";
            if (query.moveToFirst()) {
                do {
                    // Column indexes are checked on every row, because a getString call with index
                    // -1 would throw.
                    if (query.getColumnIndex("description") != -1 && query.getColumnIndex("each_at") != -1) {
                        String description = query.getString(query.getColumnIndex("description"));
                        // Empty descriptions and descriptions holding a double quote are skipped,
                        // since searchEntries passes the text into an FTS MATCH expression, where
                        // a double quote opens a phrase.
                        if (!TextUtils.isEmpty(description) && !description.contains("\"")) {
                            // each_at is in hundredths; the arithmetic below yields that same
                            // whole number again, so 1250 ends up as a price of 12.5 after the
                            // division by 100.
                            double eachAt = query.getLong(query.getColumnIndex("each_at"));
                            long rounded = Math.round(eachAt / 100.0 * 100.0);
                            double price = rounded / 100.0;
                            TaxLine item = new TaxLine(0, description, price, 0.0);
                            // The cost text uses whatever money format Settings holds when the
                            // upgrade runs, so one price can be stored as different text under
                            // different formats.
                            String cost = new Money(item.price).format(Settings.getNumberFormat());
                            // With both a description and a cost, searchEntries runs a token MATCH
                            // on each column, so an existing row whose words match both is taken
                            // as a duplicate and nothing is inserted.
                            Cursor searchEntries = searchEntries(db, "receipt_items", description, cost);
                            if (!searchEntries.moveToFirst()) {
                                ContentValues contentValues = new ContentValues();
                                contentValues.put("description", trimOrNull(description));
                                contentValues.put("cost", trimOrNull(cost));
                                // Values are trimmed the same way insertReceipt trims them, so
                                // later exact lookups compare like with like.
                                db.insert("receipt_items", null, contentValues);
                            }
                            // Each pass closes the cursor searchEntries returned before moving to
                            // the next item line.
                            if (!searchEntries.isClosed()) {
                                searchEntries.close();
                            }
                        }
                    }
                } while (query.moveToNext());
            }
            str = str + "g";
            if (!query.isClosed()) {
                str = str + "h";
                query.close();
            }
            str = str + "i";
            // The special 'optimize' insert makes FTS merge its index segments into one after the
            // many single-row inserts above.
            db.execSQL("INSERT INTO receipt_items(receipt_items) VALUES ('optimize')");
        } catch (SQLiteCantOpenDatabaseException e) {
            // The log line is the step tag plus _COD or _TL; a table lock met during the item
            // loop, for example, logs DBH_V11_abcdef_TL.
            com.crashlytics.android.Crashlytics.log(str + "_COD");
            com.crashlytics.android.Crashlytics.logException(e);
        } catch (SQLiteTableLockedException e) {
            com.crashlytics.android.Crashlytics.log(str + "_TL");
            com.crashlytics.android.Crashlytics.logException(e);
        }
    }

    /**
     * SQLiteOpenHelper runs this inside one transaction and records newVersion only if it returns
     * normally. The steps reaching versions 2 to 10 have no catch, so a failure there rolls
     * everything back and the open fails; the steps reaching 11 and above catch and log their own
     * exceptions, so the upgrade carries on and ends normally even when one of them did not
     * finish.
     */
    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only a real increase in version runs any step.
        if (newVersion > oldVersion) {
            // Base of the crash-log tag. From step 12 on, each catch appends its number to this
            // same variable, so if steps 12 and 14 both fail, the second log reads DBUtoV1214.
            String str = "DBUtoV";
            // Each step falls through to the next, so an old database is migrated one version at a time.
            switch (oldVersion) {
                case 1:
                    // Each case re-checks newVersion, so a target below the latest stops adding
                    // changes at its own version even though the cases keep falling through.
                    if (newVersion >= 2) {
                        // SQLite cannot add a NOT NULL column without a default through ALTER
                        // TABLE, so each reshaping step creates a temp table, copies rows in with
                        // values for the new columns, drops the old table and renames temp into
                        // its place.
                        db.execSQL("CREATE TABLE temp (_id          INTEGER  NOT NULL PRIMARY KEY,cancelled\tTEXT     NOT NULL,receipt_ref  TEXT     NOT NULL,recvd_on     TEXT     NOT NULL,recvd_value  INTEGER  NOT NULL,currency     TEXT     NOT NULL,unit         TEXT     NOT NULL,units        TEXT     NOT NULL,subunit      TEXT     NOT NULL,subunits     TEXT     NOT NULL,recvd_from   TEXT     NOT NULL,recvd_for    TEXT     NOT NULL,recvd_by     TEXT     NOT NULL,signature    BLOB     NULL)");
                        // Every existing receipt is marked 'F', which getReceipt reads as not
                        // cancelled; _id is not in the copy list, so the rows receive fresh _id
                        // values.
                        db.execSQL("INSERT INTO temp (cancelled, receipt_ref, recvd_on, recvd_value, currency, unit, units, subunit, subunits, recvd_from, recvd_for, recvd_by, signature) SELECT 'F', receipt_ref, recvd_on, recvd_value, currency, unit, units, subunit, subunits, recvd_from, recvd_for, recvd_by, signature FROM receipt");
                        db.execSQL("DROP TABLE receipt");
                        db.execSQL("ALTER TABLE temp RENAME TO receipt");
                    }
                case 2:
                    if (newVersion >= 3) {
                        // Databases older than version 3 have no currencies table, so it is
                        // created and filled here rather than rebuilt.
                        db.execSQL("CREATE TABLE currencies (_id          INTEGER  NOT NULL PRIMARY KEY,symbol\t\tTEXT     NOT NULL,unit\t\t\tTEXT     NOT NULL,units\t\tTEXT     NOT NULL,subunit\t\tTEXT     NOT NULL,subunits\t\tTEXT     NOT NULL)");
                        insertCurrencies(db);
                    }
                case 3:
                    if (newVersion >= 4) {
                        // Any stray temp table is dropped first so the CREATE below cannot collide
                        // with one; received_for then becomes an FTS3 table holding the same
                        // descriptions.
                        db.execSQL("DROP TABLE IF EXISTS temp");
                        db.execSQL("CREATE VIRTUAL TABLE temp USING FTS3 (description)");
                        db.execSQL("INSERT INTO temp (description) SELECT description FROM received_for ORDER BY DESCRIPTION ASC");
                        // IF EXISTS keeps these drops from failing when the old index or table is
                        // absent.
                        db.execSQL("DROP INDEX IF EXISTS received_for_idx1");
                        db.execSQL("DROP TABLE IF EXISTS received_for");
                        db.execSQL("ALTER TABLE temp RENAME TO received_for");
                        // 'optimize' merges the FTS index after the bulk copy.
                        db.execSQL("INSERT INTO received_for(received_for) VALUES ('optimize')");
                    }
                case 4:
                    if (newVersion >= 5) {
                        // This first logo table has no book column; the step to version 12 adds
                        // one and gives every existing logo book 1.
                        db.execSQL("CREATE TABLE logo (_id  INTEGER NOT NULL PRIMARY KEY,logo BLOB    NULL)");
                        db.execSQL("CREATE TABLE temp (_id\t\t\tINTEGER NOT NULL PRIMARY KEY,cancelled\tTEXT    NOT NULL,receipt_ref  TEXT    NOT NULL,recvd_on     TEXT    NOT NULL,recvd_value  INTEGER NOT NULL,currency     TEXT    NOT NULL,unit         TEXT    NOT NULL,units        TEXT    NOT NULL,subunit      TEXT    NOT NULL,subunits     TEXT    NOT NULL,recvd_from   TEXT    NOT NULL,recvd_for    TEXT    NOT NULL,recvd_by     TEXT    NOT NULL,logo\t\t    INTEGER NULL,recvd_at     TEXT    NULL,signature    BLOB    NULL)");
                        // Existing receipts get a NULL logo and NULL recvd_at; getInt turns that
                        // NULL logo into 0, so getReceipt does not try to load a logo for them.
                        db.execSQL("INSERT INTO temp (cancelled, receipt_ref, recvd_on, recvd_value, currency, unit, units, subunit, subunits, recvd_from, recvd_for, recvd_by, logo, recvd_at, signature) SELECT cancelled, receipt_ref, recvd_on, recvd_value, currency, unit, units, subunit, subunits, recvd_from, recvd_for, recvd_by, null, null, signature FROM receipt");
                        db.execSQL("DROP TABLE receipt");
                        db.execSQL("ALTER TABLE temp RENAME TO receipt");
                        // This settings shape still carries lac, the column the step to version 7
                        // moves into stats.
                        db.execSQL("CREATE TABLE temp (_id               INTEGER  NOT NULL PRIMARY KEY,receipt_prefix    TEXT     NOT NULL,next_receipt_no   INTEGER  NOT NULL,currency_symbol   TEXT     NOT NULL,currency_unit     TEXT     NOT NULL,currency_units    TEXT     NOT NULL,currency_subunit  TEXT     NOT NULL,currency_subunits TEXT     NOT NULL,date_format       TEXT     NOT NULL,lac               INTEGER  NOT NULL,preset_recipient  TEXT     NOT NULL,received_by       TEXT         NULL,sign_receipts     TEXT     NOT NULL,preset_signature  TEXT     NOT NULL,receipt_style\t TEXT     NOT NULL,use_balance\t\t TEXT     NOT NULL,use_logo          TEXT     NOT NULL,use_receipt_time  TEXT     NOT NULL)");
                        // Settings are copied with receipt_style 'O' and the use_balance, use_logo
                        // and use_receipt_time flags set to 'N'.
                        db.execSQL("INSERT INTO temp (receipt_prefix, next_receipt_no, currency_symbol, currency_unit, currency_units, currency_subunit, currency_subunits, date_format, lac, preset_recipient, received_by, sign_receipts, preset_signature, receipt_style, use_balance, use_logo, use_receipt_time) SELECT receipt_prefix, next_receipt_no, currency_symbol, currency_unit, currency_units, currency_subunit, currency_subunits, date_format, lac, preset_recipient, received_by, sign_receipts, preset_signature, 'O', 'N', 'N', 'N' FROM settings");
                        db.execSQL("DROP TABLE settings");
                        db.execSQL("ALTER TABLE temp RENAME TO settings");
                    }
                case 5:
                    if (newVersion >= 6) {
                        db.execSQL("CREATE TABLE temp (_id\t\t\tINTEGER NOT NULL PRIMARY KEY,cancelled\tTEXT    NOT NULL,receipt_ref  TEXT    NOT NULL,recvd_on     TEXT    NOT NULL,recvd_value  INTEGER NOT NULL,currency     TEXT    NOT NULL,unit         TEXT    NOT NULL,units        TEXT    NOT NULL,subunit      TEXT    NOT NULL,subunits     TEXT    NOT NULL,recvd_from   TEXT    NOT NULL,recvd_for    TEXT    NOT NULL,recvd_by     TEXT    NOT NULL,logo\t\t    INTEGER NULL,outstanding\tINTEGER NULL,recvd_at     TEXT    NULL,signature    BLOB    NULL)");
                        // Adds outstanding as NULL for old receipts, which getReceipt skips when
                        // setting the amount owing.
                        db.execSQL("INSERT INTO temp (cancelled, receipt_ref, recvd_on, recvd_value, currency, unit, units, subunit, subunits, recvd_from, recvd_for, recvd_by, logo, outstanding, recvd_at, signature) SELECT cancelled, receipt_ref, recvd_on, recvd_value, currency, unit, units, subunit, subunits, recvd_from, recvd_for, recvd_by, null, null, null, signature FROM receipt");
                        db.execSQL("DROP TABLE receipt");
                        db.execSQL("ALTER TABLE temp RENAME TO receipt");
                    }
                case 6:
                    if (newVersion >= 7) {
                        db.execSQL("CREATE TABLE temp (_id\t\t\t\tINTEGER NOT NULL PRIMARY KEY,cancelled\t\tTEXT    NOT NULL,receipt_style\tTEXT\tNOT NULL,receipt_ref  \tTEXT    NOT NULL,recvd_on     \tTEXT    NOT NULL,recvd_value  \tINTEGER NOT NULL,currency     \tTEXT    NOT NULL,unit         \tTEXT    NOT NULL,units        \tTEXT    NOT NULL,subunit      \tTEXT    NOT NULL,subunits     \tTEXT    NOT NULL,recvd_from   \tTEXT    NOT NULL,recvd_for    \tTEXT    NOT NULL,recvd_by     \tTEXT    NOT NULL,logo\t\t    \tINTEGER NULL,outstanding\t\tINTEGER NULL,recvd_at     \tTEXT    NULL,signature    \tBLOB    NULL)");
                        // Old receipts are given style 'O'.
                        db.execSQL("INSERT INTO temp (cancelled, receipt_style, receipt_ref, recvd_on, recvd_value, currency, unit, units, subunit, subunits, recvd_from, recvd_for, recvd_by, logo, outstanding, recvd_at, signature) SELECT cancelled, 'O', receipt_ref, recvd_on, recvd_value, currency, unit, units, subunit, subunits, recvd_from, recvd_for, recvd_by, logo, outstanding, recvd_at, signature FROM receipt");
                        db.execSQL("DROP TABLE receipt");
                        db.execSQL("ALTER TABLE temp RENAME TO receipt");
                        // stats has to be filled from settings.lac before the settings rebuild
                        // below drops that column, which is why these two statements come first.
                        db.execSQL("CREATE TABLE stats (_id  INTEGER  NOT NULL PRIMARY KEY,lbc  INTEGER  NOT NULL,lbs  INTEGER  NOT NULL,lic  INTEGER  NOT NULL,lis  INTEGER  NOT NULL,ittl INTEGER  NOT NULL)");
                        // One stats row per settings row, with ittl 30000 and the other counters
                        // 0.
                        db.execSQL("INSERT INTO stats (lbc, lbs, lic, lis, ittl) SELECT 0, 0, lac, 0, 30000 FROM settings");
                        db.execSQL("CREATE TABLE temp (_id               INTEGER  NOT NULL PRIMARY KEY,receipt_prefix    TEXT     NOT NULL,next_receipt_no   INTEGER  NOT NULL,currency_symbol   TEXT     NOT NULL,currency_unit     TEXT     NOT NULL,currency_units    TEXT     NOT NULL,currency_subunit  TEXT     NOT NULL,currency_subunits TEXT     NOT NULL,date_format       TEXT     NOT NULL,preset_recipient  TEXT     NOT NULL,received_by       TEXT         NULL,sign_receipts     TEXT     NOT NULL,preset_signature  TEXT     NOT NULL,receipt_style\t TEXT     NOT NULL,use_balance\t\t TEXT     NOT NULL,use_logo          TEXT     NOT NULL,use_receipt_time  TEXT     NOT NULL)");
                        // Settings are rebuilt without lac; every other column is copied as it is.
                        db.execSQL("INSERT INTO temp (receipt_prefix, next_receipt_no, currency_symbol, currency_unit, currency_units, currency_subunit, currency_subunits, date_format, preset_recipient, received_by, sign_receipts, preset_signature, receipt_style, use_balance, use_logo, use_receipt_time) SELECT receipt_prefix, next_receipt_no, currency_symbol, currency_unit, currency_units, currency_subunit, currency_subunits, date_format, preset_recipient, received_by, sign_receipts, preset_signature, receipt_style, use_balance, use_logo, use_receipt_time FROM settings");
                        db.execSQL("DROP TABLE settings");
                        db.execSQL("ALTER TABLE temp RENAME TO settings");
                    }
                case 7:
                    if (newVersion >= 8) {
                        db.execSQL("CREATE TABLE temp (_id\t\t\t\tINTEGER NOT NULL PRIMARY KEY,cancelled\t\tTEXT    NOT NULL,receipt_style\tTEXT\tNOT NULL,receipt_ref  \tTEXT    NOT NULL,recvd_on     \tTEXT    NOT NULL,recvd_value  \tINTEGER NOT NULL,currency     \tTEXT    NOT NULL,unit         \tTEXT    NOT NULL,units        \tTEXT    NOT NULL,subunit      \tTEXT    NOT NULL,subunits     \tTEXT    NOT NULL,recvd_from   \tTEXT    NOT NULL,recvd_for    \tTEXT    NOT NULL,recvd_by     \tTEXT    NOT NULL,logo\t\t    \tINTEGER NULL,outstanding\t\tINTEGER NULL,recvd_at     \tTEXT    NULL,header           TEXT    NULL,footer           TEXT    NULL,signature    \tBLOB    NULL)");
                        // Every receipt gains NULL header and footer columns.
                        db.execSQL("INSERT INTO temp (cancelled, receipt_style, receipt_ref, recvd_on, recvd_value, currency, unit, units, subunit, subunits, recvd_from, recvd_for, recvd_by, logo, outstanding, recvd_at, header, footer, signature) SELECT cancelled, receipt_style, receipt_ref, recvd_on, recvd_value, currency, unit, units, subunit, subunits,recvd_from, recvd_for, recvd_by, logo, outstanding, recvd_at, null, null, signature FROM receipt");
                        db.execSQL("DROP TABLE receipt");
                        db.execSQL("ALTER TABLE temp RENAME TO receipt");
                        // The first item-line table, without the discount column that the step to
                        // version 12 adds.
                        db.execSQL("CREATE TABLE receipt_item (_id         INTEGER NOT NULL PRIMARY KEY,rec_id      INTEGER NOT NULL,qty         INTEGER NOT NULL,each_at     INTEGER NOT NULL,description TEXT    NOT NULL)");
                        db.execSQL("INSERT INTO received_for(received_for) VALUES ('optimize')");
                        db.execSQL("CREATE TABLE temp (_id               INTEGER  NOT NULL PRIMARY KEY,receipt_prefix    TEXT     NOT NULL,next_receipt_no   INTEGER  NOT NULL,currency_symbol   TEXT     NOT NULL,currency_unit     TEXT     NOT NULL,currency_units    TEXT     NOT NULL,currency_subunit  TEXT     NOT NULL,currency_subunits TEXT     NOT NULL,date_format       TEXT     NOT NULL,preset_recipient  TEXT     NOT NULL,received_by       TEXT         NULL,sign_receipts     TEXT     NOT NULL,preset_signature  TEXT     NOT NULL,receipt_style     TEXT     NOT NULL,use_balance       TEXT     NOT NULL,use_footer        TEXT     NOT NULL,use_header        TEXT     NOT NULL,use_logo          TEXT     NOT NULL,use_receipt_time  TEXT     NOT NULL,footer            TEXT         NULL,header            TEXT         NULL)");
                        // Settings keep their values and gain use_footer and use_header 'N' with
                        // NULL footer and header texts.
                        db.execSQL("INSERT INTO temp (receipt_prefix, next_receipt_no, currency_symbol, currency_unit, currency_units, currency_subunit, currency_subunits, date_format, preset_recipient, received_by, sign_receipts, preset_signature, receipt_style,use_balance, use_footer, use_header, use_logo, use_receipt_time, footer, header) SELECT receipt_prefix, next_receipt_no, currency_symbol, currency_unit, currency_units, currency_subunit, currency_subunits, date_format, preset_recipient, received_by, sign_receipts, preset_signature, receipt_style, use_balance, 'N', 'N', use_logo, use_receipt_time, null, null FROM settings");
                        db.execSQL("DROP TABLE settings");
                        db.execSQL("ALTER TABLE temp RENAME TO settings");
                    }
                case 8:
                    if (newVersion >= 9) {
                        db.execSQL("CREATE TABLE temp (_id\t\t\t\tINTEGER NOT NULL PRIMARY KEY,cancelled\t\tTEXT    NOT NULL,receipt_style\tTEXT\tNOT NULL,receipt_ref  \tTEXT    NOT NULL,recvd_on     \tTEXT    NOT NULL,recvd_value  \tINTEGER NOT NULL,currency     \tTEXT    NOT NULL,unit         \tTEXT    NOT NULL,units        \tTEXT    NOT NULL,subunit      \tTEXT    NOT NULL,subunits     \tTEXT    NOT NULL,recvd_from   \tTEXT    NOT NULL,recvd_for    \tTEXT    NOT NULL,recvd_by     \tTEXT    NOT NULL,logo\t\t    \tINTEGER NULL,outstanding\t\tINTEGER NULL,recvd_at     \tTEXT    NULL,header           TEXT    NULL,footer           TEXT    NULL,signature    \tBLOB    NULL,tax_type         TEXT    NULL,tax_descr        TEXT    NULL,exclusive  \t    INTEGER NULL,discount         INTEGER NULL)");
                        // Old receipts get tax_type 'N' with a NULL tax description, exclusive
                        // amount and discount.
                        db.execSQL("INSERT INTO temp (cancelled, receipt_style, receipt_ref, recvd_on, recvd_value, currency, unit, units,  subunit, subunits, recvd_from, recvd_for, recvd_by, logo, outstanding, recvd_at, header, footer, signature, tax_type, tax_descr, exclusive, discount) SELECT cancelled, receipt_style, receipt_ref, recvd_on, recvd_value, currency, unit, units,  subunit, subunits, recvd_from, recvd_for, recvd_by, logo, outstanding, recvd_at, null, null, signature, 'N', null, null, null FROM receipt");
                        db.execSQL("DROP TABLE receipt");
                        db.execSQL("ALTER TABLE temp RENAME TO receipt");
                        db.execSQL("CREATE TABLE temp2 (_id               INTEGER  NOT NULL PRIMARY KEY,receipt_prefix    TEXT     NOT NULL,next_receipt_no   INTEGER  NOT NULL,currency_symbol   TEXT     NOT NULL,currency_unit     TEXT     NOT NULL,currency_units    TEXT     NOT NULL,currency_subunit  TEXT     NOT NULL,currency_subunits TEXT     NOT NULL,date_format       TEXT     NOT NULL,preset_recipient  TEXT     NOT NULL,received_by       TEXT         NULL,sign_receipts     TEXT     NOT NULL,preset_signature  TEXT     NOT NULL,receipt_style     TEXT     NOT NULL,tax_rate          INTEGER  NOT NULL,tax_type          TEXT     NOT NULL,use_balance       TEXT     NOT NULL,use_discount      TEXT     NOT NULL,use_footer        TEXT     NOT NULL,use_header        TEXT     NOT NULL,use_logo          TEXT     NOT NULL,use_receipt_time  TEXT     NOT NULL,footer            TEXT         NULL,header            TEXT         NULL,tax_desc          TEXT         NULL)");
                        // Every existing setting is copied; tax_rate, tax_type and use_discount
                        // start at 0, 'N' and 'N', with a NULL tax_desc.
                        db.execSQL("INSERT INTO temp2 (receipt_prefix, next_receipt_no, currency_symbol, currency_unit, currency_units, currency_subunit, currency_subunits, date_format, preset_recipient, received_by, sign_receipts, preset_signature, receipt_style, tax_rate, tax_type, use_balance, use_discount, use_footer, use_header, use_logo, use_receipt_time, footer, header, tax_desc) SELECT receipt_prefix, next_receipt_no, currency_symbol, currency_unit, currency_units, currency_subunit, currency_subunits, date_format, preset_recipient, received_by, sign_receipts, preset_signature, receipt_style, 0, 'N', use_balance, 'N', use_footer, use_header, use_logo, use_receipt_time, footer, header, null FROM settings");
                        db.execSQL("DROP TABLE settings");
                        db.execSQL("ALTER TABLE temp2 RENAME TO settings");
                    }
                case 9:
                    if (newVersion >= 10) {
                        // Builds the item suggestion table from existing lines with the same loop
                        // repairDatabase uses; if the cost text or the skipping rules change, both
                        // loops have to change together.
                        db.execSQL("CREATE VIRTUAL TABLE receipt_items USING FTS4 (description, cost)");
                        Cursor query = db.query("receipt_item", new String[]{"description", "each_at"}, null, null, null, null, "description ASC, each_at DESC");
                        if (query.moveToFirst()) {
                            do {
                                if (query.getColumnIndex("description") != -1 && query.getColumnIndex("each_at") != -1) {
                                    String description = query.getString(query.getColumnIndex("description"));
                                    // Same skipping rule as repairDatabase: empty text and text
                                    // holding a double quote never reach the MATCH query.
                                    if (!TextUtils.isEmpty(description) && !description.contains("\"")) {
                                        double eachAt = query.getLong(query.getColumnIndex("each_at"));
                                        // Math.round gives a long that is widened to double here;
                                        // dividing by 100 then turns 1250 hundredths into a price
                                        // of 12.5.
                                        double rounded = Math.round(eachAt / 100.0 * 100.0);
                                        TaxLine item = new TaxLine(0, description, rounded / 100.0, 0.0);
                                        String cost = new Money(item.price).format(Settings.getNumberFormat());
                                        Cursor searchEntries = searchEntries(db, "receipt_items", description, cost);
                                        if (!searchEntries.moveToFirst()) {
                                            ContentValues contentValues = new ContentValues();
                                            contentValues.put("description", trimOrNull(description));
                                            contentValues.put("cost", trimOrNull(cost));
                                            db.insert("receipt_items", null, contentValues);
                                        }
                                        if (!searchEntries.isClosed()) {
                                            searchEntries.close();
                                        }
                                    }
                                }
                            } while (query.moveToNext());
                        }
                        if (!query.isClosed()) {
                            query.close();
                        }
                        // 'optimize' merges the FTS index after the bulk inserts.
                        db.execSQL("INSERT INTO receipt_items(receipt_items) VALUES ('optimize')");
                        db.execSQL("CREATE VIRTUAL TABLE received_from USING FTS4 (description)");
                        // Payer suggestions are seeded from the distinct, non-empty recvd_from
                        // values across all receipts, in alphabetical order.
                        db.execSQL("INSERT INTO received_from (description) SELECT DISTINCT recvd_from FROM receipt WHERE recvd_from IS NOT NULL AND LENGTH(recvd_from) > 0 ORDER BY recvd_from ASC");
                        db.execSQL("INSERT INTO received_from(received_from) VALUES ('optimize')");
                    }
                case 10:
                    if (newVersion >= 11) {
                        try {
                            // repairDatabase catches only two exception types itself; this catch
                            // logs any other as DBUtoV11 and lets the later steps run.
                            repairDatabase(db);
                        } catch (Exception e) {
                            str = "DBUtoV" + "11";
                            com.crashlytics.android.Crashlytics.log(str);
                            com.crashlytics.android.Crashlytics.logException(e);
                        }
                    }
                case 11:
                    if (newVersion >= 12) {
                        try {
                            // Introduces books: logos, receipts, settings and signatures are
                            // copied with book 1, and logos keep their _id so receipt.logo still
                            // points at the same row.
                            db.execSQL("CREATE TABLE temp1 (_id  INTEGER NOT NULL PRIMARY KEY,book INTEGER  NOT NULL,logo BLOB    NULL)");
                            db.execSQL("INSERT INTO temp1 (_id, book, logo) SELECT _id, 1, logo FROM logo");
                            db.execSQL("DROP TABLE logo");
                            db.execSQL("ALTER TABLE temp1 RENAME TO logo");
                            // pwd is created empty; loadPassword treats having no row as success.
                            db.execSQL("CREATE TABLE pwd (_id  INTEGER NOT NULL PRIMARY KEY,allp BLOB        NULL)");
                            db.execSQL("CREATE TABLE temp2 (_id\t\t\t\tINTEGER NOT NULL PRIMARY KEY,book             INTEGER  NOT NULL,cancelled\t\tTEXT    NOT NULL,receipt_style\tTEXT\tNOT NULL,receipt_ref  \tTEXT    NOT NULL,recvd_on     \tTEXT    NOT NULL,recvd_value  \tINTEGER NOT NULL,currency     \tTEXT    NOT NULL,unit         \tTEXT    NOT NULL,units        \tTEXT    NOT NULL,subunit      \tTEXT    NOT NULL,subunits     \tTEXT    NOT NULL,recvd_from   \tTEXT    NOT NULL,recvd_for    \tTEXT    NOT NULL,recvd_by     \tTEXT    NOT NULL,logo\t\t    \tINTEGER NULL,outstanding\t\tINTEGER NULL,recvd_at     \tTEXT    NULL,header           TEXT    NULL,footer           TEXT    NULL,signature    \tBLOB    NULL,tax_type         TEXT    NULL,tax_descr        TEXT    NULL,exclusive  \t    INTEGER NULL,discount         INTEGER NULL)");
                            // _id is copied, so the rec_id values in receipt_item still find their
                            // receipts.
                            db.execSQL("INSERT INTO temp2 (_id, book, cancelled, receipt_style, receipt_ref, recvd_on, recvd_value, currency, unit, units, subunit, subunits, recvd_from, recvd_for, recvd_by, logo, outstanding, recvd_at, header, footer, signature, tax_type, tax_descr, exclusive, discount) SELECT _id, 1, cancelled, receipt_style, receipt_ref, recvd_on, recvd_value, currency, unit, units, subunit, subunits, recvd_from, recvd_for, recvd_by, logo, outstanding, recvd_at, header, footer, signature, tax_type, tax_descr, exclusive, discount FROM receipt");
                            db.execSQL("DROP TABLE receipt");
                            db.execSQL("ALTER TABLE temp2 RENAME TO receipt");
                            db.execSQL("CREATE TABLE temp3 (_id         INTEGER NOT NULL PRIMARY KEY,rec_id      INTEGER NOT NULL,qty         INTEGER NOT NULL,each_at     INTEGER NOT NULL,discount    INTEGER NOT NULL,description TEXT    NOT NULL)");
                            // Item lines gain discount 0; their own _id is not copied, so line ids
                            // are renumbered while rec_id links stay.
                            db.execSQL("INSERT INTO temp3 (rec_id, qty, each_at, discount, description) SELECT rec_id, qty, each_at, 0, description FROM receipt_item");
                            db.execSQL("DROP TABLE receipt_item");
                            db.execSQL("ALTER TABLE temp3 RENAME TO receipt_item");
                            db.execSQL("CREATE TABLE temp4 (_id                  INTEGER  NOT NULL PRIMARY KEY,book                 INTEGER  NOT NULL,book_name            TEXT         NULL,carry_balance        TEXT     NOT NULL,currency_symbol      TEXT     NOT NULL,currency_unit        TEXT     NOT NULL,currency_units       TEXT     NOT NULL,currency_subunit     TEXT     NOT NULL,currency_subunits    TEXT     NOT NULL,date_format          TEXT     NOT NULL,footer               TEXT         NULL,footer_unlocked      TEXT     NOT NULL,header               TEXT         NULL,header_unlocked      TEXT     NOT NULL,money_format         TEXT     NOT NULL,next_receipt_no      INTEGER  NOT NULL,office_cell_no       TEXT         NULL,office_copy          TEXT         NULL,office_method        TEXT     NOT NULL,preset_recipient     TEXT     NOT NULL,preset_signature     TEXT     NOT NULL,receipt_prefix       TEXT     NOT NULL,received_by          TEXT         NULL,sign_receipts        TEXT     NOT NULL,receipt_style        TEXT     NOT NULL,tax_desc             TEXT         NULL,tax_rate             INTEGER  NOT NULL,tax_type             TEXT     NOT NULL,use_balance          TEXT     NOT NULL,use_item_discount    TEXT         NULL,use_receipt_discount TEXT         NULL,use_footer           TEXT     NOT NULL,use_header           TEXT     NOT NULL,use_logo             TEXT     NOT NULL,use_pay_method       TEXT         NULL,use_receipt_time     TEXT     NOT NULL,use_2nd_signature    TEXT         NULL)");
                            // money_format and office_cell_no are written as empty text and
                            // office_method as '?'; carry_balance, both discount flags,
                            // use_pay_method and use_2nd_signature start as 'N', book_name as
                            // NULL, and both header and footer become editable.
                            db.execSQL("INSERT INTO temp4 (book, book_name, carry_balance, currency_symbol, currency_unit, currency_units, currency_subunit, currency_subunits, date_format, footer, footer_unlocked, header, header_unlocked, money_format, next_receipt_no, office_cell_no, office_copy, office_method, preset_recipient, preset_signature, receipt_prefix, received_by, sign_receipts, receipt_style, tax_desc, tax_rate, tax_type, use_balance, use_item_discount, use_receipt_discount, use_footer, use_header, use_logo, use_pay_method, use_receipt_time, use_2nd_signature) SELECT 1, null, 'N', currency_symbol, currency_unit, currency_units, currency_subunit, currency_subunits, date_format, footer, 'Y', header, 'Y', '', next_receipt_no, '', 'N', '?', preset_recipient, preset_signature, receipt_prefix, received_by, sign_receipts, receipt_style, tax_desc, tax_rate, tax_type, use_balance, 'N', 'N', use_footer, use_header, use_logo, 'N', use_receipt_time, 'N' FROM settings");
                            db.execSQL("DROP TABLE settings");
                            db.execSQL("ALTER TABLE temp4 RENAME TO settings");
                            db.execSQL("CREATE TABLE temp5 (_id       INTEGER  NOT NULL PRIMARY KEY,book      INTEGER  NOT NULL,signature BLOB     NULL)");
                            // Signatures keep their _id and are assigned to book 1.
                            db.execSQL("INSERT INTO temp5 (_id, book, signature) SELECT _id, 1, signature FROM signature");
                            db.execSQL("DROP TABLE signature");
                            db.execSQL("ALTER TABLE temp5 RENAME TO signature");
                        } catch (Exception e) {
                            // Appends to the shared tag rather than resetting it, so the log shows
                            // each failed step so far.
                            str = str + "12";
                            com.crashlytics.android.Crashlytics.log(str);
                            com.crashlytics.android.Crashlytics.logException(e);
                        }
                    }
                case 12:
                    if (newVersion >= 13) {
                        try {
                            db.execSQL("CREATE TABLE temp (_id\t\t\t\tINTEGER NOT NULL PRIMARY KEY,book             INTEGER  NOT NULL,cancelled\t\tTEXT    NOT NULL,receipt_style\tTEXT\tNOT NULL,receipt_ref  \tTEXT    NOT NULL,recvd_on     \tTEXT    NOT NULL,recvd_value  \tINTEGER NOT NULL,currency     \tTEXT    NOT NULL,unit         \tTEXT    NOT NULL,units        \tTEXT    NOT NULL,subunit      \tTEXT    NOT NULL,subunits     \tTEXT    NOT NULL,recvd_from   \tTEXT    NOT NULL,recvd_for    \tTEXT    NOT NULL,recvd_by     \tTEXT    NOT NULL,logo\t\t    \tINTEGER NULL,method\t    \tINTEGER NULL,outstanding\t\tINTEGER NULL,recvd_at     \tTEXT    NULL,header           TEXT    NULL,footer           TEXT    NULL,signature    \tBLOB    NULL,tax_type         TEXT    NULL,tax_descr        TEXT    NULL,exclusive  \t    INTEGER NULL,discount         INTEGER NULL)");
                            // Receipts gain a NULL method, which getReceipt maps to payment method
                            // 0.
                            db.execSQL("INSERT INTO temp (_id, book, cancelled, receipt_style, receipt_ref, recvd_on, recvd_value, currency, unit, units, subunit, subunits, recvd_from, recvd_for, recvd_by, logo, method, outstanding, recvd_at, header, footer, signature, tax_type, tax_descr, exclusive, discount) SELECT _id, book, cancelled, receipt_style, receipt_ref, recvd_on, recvd_value, currency, unit, units, subunit, subunits, recvd_from, recvd_for, recvd_by, logo, null, outstanding, recvd_at, header, footer, signature, tax_type, tax_descr, exclusive, discount FROM receipt");
                            db.execSQL("DROP TABLE receipt");
                            db.execSQL("ALTER TABLE temp RENAME TO receipt");
                        } catch (Exception e) {
                            str = str + "13";
                            com.crashlytics.android.Crashlytics.log(str);
                            com.crashlytics.android.Crashlytics.logException(e);
                        }
                    }
                case 13:
                    if (newVersion >= 14) {
                        try {
                            // The ad tables appear here with the same three slot rows onCreate
                            // seeds.
                            db.execSQL("CREATE TABLE adcounts (_id          INTEGER  NOT NULL PRIMARY KEY,requested    INTEGER,loaded       INTEGER,shown        INTEGER,clicked      INTEGER)");
                            db.execSQL("INSERT INTO adcounts (requested, loaded, shown, clicked) VALUES (0, 0, 0, 0)");
                            db.execSQL("INSERT INTO adcounts (requested, loaded, shown, clicked) VALUES (0, 0, 0, 0)");
                            db.execSQL("INSERT INTO adcounts (requested, loaded, shown, clicked) VALUES (0, 0, 0, 0)");
                            // adtimes starts without raslas; the step to version 15 rebuilds it
                            // with that column.
                            db.execSQL("CREATE TABLE adtimes (_id INTEGER  NOT NULL PRIMARY KEY,atu INTEGER,lac INTEGER,las INTEGER,lar INTEGER)");
                            long elapsedRealtime = SystemClock.elapsedRealtime();
                            // Same staggered boot-clock times as onCreate, without the pending
                            // count.
                            db.execSQL("INSERT INTO adtimes (atu, lac, las, lar) VALUES (1, " + String.valueOf(2L + elapsedRealtime) + ", " + String.valueOf(1L + elapsedRealtime) + ", " + String.valueOf(elapsedRealtime) + ")");
                            // The currency list is rebuilt from insertCurrencies, discarding
                            // whatever rows were stored, and the stats table from the step to
                            // version 7 is dropped.
                            db.execSQL("DROP TABLE currencies");
                            db.execSQL("CREATE TABLE currencies (_id          INTEGER  NOT NULL PRIMARY KEY,symbol\t\tTEXT     NOT NULL,unit\t\t\tTEXT     NOT NULL,units\t\tTEXT     NOT NULL,subunit\t\tTEXT     NOT NULL,subunits\t\tTEXT     NOT NULL)");
                            insertCurrencies(db);
                            db.execSQL("DROP TABLE stats");
                        } catch (Exception e) {
                            str = str + "14";
                            com.crashlytics.android.Crashlytics.log(str);
                            com.crashlytics.android.Crashlytics.logException(e);
                        }
                    }
                case 14:
                    if (newVersion >= 15) {
                        try {
                            db.execSQL("CREATE TABLE temp (_id    INTEGER  NOT NULL PRIMARY KEY,atu    INTEGER,lac    INTEGER,las    INTEGER,lar    INTEGER,raslas INTEGER  NOT NULL)");
                            // Existing adtimes rows keep their values and get a pending count of
                            // 0; the currency list is rebuilt once more after it.
                            db.execSQL("INSERT INTO temp (_id, atu, lac, las, lar, raslas) SELECT _id, atu, lac, las, lar, 0 FROM adtimes");
                            db.execSQL("DROP TABLE adtimes");
                            db.execSQL("ALTER TABLE temp RENAME TO adtimes");
                            db.execSQL("DROP TABLE currencies");
                            db.execSQL("CREATE TABLE currencies (_id          INTEGER  NOT NULL PRIMARY KEY,symbol\t\tTEXT     NOT NULL,unit\t\t\tTEXT     NOT NULL,units\t\tTEXT     NOT NULL,subunit\t\tTEXT     NOT NULL,subunits\t\tTEXT     NOT NULL)");
                            insertCurrencies(db);
                        } catch (Exception e) {
                            str = str + "15";
                            com.crashlytics.android.Crashlytics.log(str);
                            com.crashlytics.android.Crashlytics.logException(e);
                        }
                    }
                case 15:
                    if (newVersion >= 16) {
                        try {
                            db.execSQL("CREATE TABLE temp1 (_id\t\t\t\tINTEGER NOT NULL PRIMARY KEY,book             INTEGER NOT NULL,cancelled\t\tTEXT    NOT NULL,receipt_style\tTEXT\tNOT NULL,colour           INTEGER NOT NULL,receipt_ref  \tTEXT    NOT NULL,recvd_on     \tTEXT    NOT NULL,recvd_value  \tINTEGER NOT NULL,currency     \tTEXT    NOT NULL,unit         \tTEXT    NOT NULL,units        \tTEXT    NOT NULL,subunit      \tTEXT    NOT NULL,subunits     \tTEXT    NOT NULL,recvd_from   \tTEXT    NOT NULL,recvd_for    \tTEXT    NOT NULL,recvd_by     \tTEXT    NOT NULL,logo\t\t    \tINTEGER NULL,method\t    \tINTEGER NULL,outstanding\t\tINTEGER NULL,recvd_at     \tTEXT    NULL,header           TEXT    NULL,footer           TEXT    NULL,signature    \tBLOB    NULL,tax_type         TEXT    NULL,tax_descr        TEXT    NULL,exclusive  \t    INTEGER NULL,discount         INTEGER NULL)");
                            // Receipts get colour 0 as the new NOT NULL column.
                            db.execSQL("INSERT INTO temp1 (_id, book, cancelled, receipt_style, colour, receipt_ref, recvd_on, recvd_value, currency, unit, units, subunit, subunits, recvd_from, recvd_for, recvd_by, logo, method, outstanding, recvd_at, header, footer, signature, tax_type, tax_descr, exclusive, discount) SELECT _id, book, cancelled, receipt_style, 0, receipt_ref, recvd_on, recvd_value, currency, unit, units, subunit, subunits, recvd_from, recvd_for, recvd_by, logo, method, outstanding, recvd_at, header, footer, signature, tax_type, tax_descr, exclusive, discount FROM receipt");
                            db.execSQL("DROP TABLE receipt");
                            db.execSQL("ALTER TABLE temp1 RENAME TO receipt");
                            db.execSQL("CREATE TABLE temp2 (_id                  INTEGER  NOT NULL PRIMARY KEY,book                 INTEGER  NOT NULL,book_name            TEXT         NULL,carry_balance        TEXT     NOT NULL,colour               INTEGER  NOT NULL,consent              TEXT    NOT NULL,currency_symbol      TEXT     NOT NULL,currency_unit        TEXT     NOT NULL,currency_units       TEXT     NOT NULL,currency_subunit     TEXT     NOT NULL,currency_subunits    TEXT     NOT NULL,date_format          TEXT     NOT NULL,footer               TEXT         NULL,footer_unlocked      TEXT     NOT NULL,header               TEXT         NULL,header_unlocked      TEXT     NOT NULL,money_format         TEXT     NOT NULL,next_receipt_no      INTEGER  NOT NULL,office_cell_no       TEXT         NULL,office_copy          TEXT         NULL,office_method        TEXT     NOT NULL,preset_recipient     TEXT     NOT NULL,preset_signature     TEXT     NOT NULL,receipt_prefix       TEXT     NOT NULL,received_by          TEXT         NULL,sign_receipts        TEXT     NOT NULL,receipt_style        TEXT     NOT NULL,tax_desc             TEXT         NULL,tax_rate             INTEGER  NOT NULL,tax_type             TEXT     NOT NULL,use_balance          TEXT     NOT NULL,use_item_discount    TEXT         NULL,use_receipt_discount TEXT         NULL,use_footer           TEXT     NOT NULL,use_header           TEXT     NOT NULL,use_logo             TEXT     NOT NULL,use_pay_method       TEXT         NULL,use_receipt_time     TEXT     NOT NULL,use_2nd_signature    TEXT         NULL)");
                            // Settings are copied with the new colour 0 and consent 'N' columns.
                            db.execSQL("INSERT INTO temp2 (_id, book, book_name, carry_balance, colour, consent, currency_symbol, currency_unit, currency_units, currency_subunit, currency_subunits, date_format, footer, footer_unlocked, header, header_unlocked, money_format, next_receipt_no, office_cell_no, office_copy, office_method, preset_recipient, preset_signature, receipt_prefix, received_by, sign_receipts, receipt_style, tax_desc, tax_rate, tax_type, use_balance, use_item_discount, use_receipt_discount, use_footer, use_header, use_logo, use_pay_method, use_receipt_time, use_2nd_signature) SELECT _id, book, book_name, carry_balance, 0, 'N', currency_symbol, currency_unit, currency_units, currency_subunit, currency_subunits, date_format, footer, footer_unlocked, header, header_unlocked, money_format, next_receipt_no, office_cell_no, office_copy, office_method, preset_recipient, preset_signature, receipt_prefix, received_by, sign_receipts, receipt_style, tax_desc, tax_rate, tax_type, use_balance, use_item_discount, use_receipt_discount, use_footer, use_header, use_logo, use_pay_method, use_receipt_time, use_2nd_signature FROM settings");
                            db.execSQL("DROP TABLE settings");
                            db.execSQL("ALTER TABLE temp2 RENAME TO settings");
                        } catch (Exception e) {
                            str = str + "16";
                            com.crashlytics.android.Crashlytics.log(str);
                            com.crashlytics.android.Crashlytics.logException(e);
                        }
                    }
                    // Leaves the switch so the version-17 step below runs; an old version of 16
                    // jumps straight there.
                    break;
                case 16:
                    break;
                // Any other old version, such as 0 or one above 16, returns without running the
                // version-17 step.
                default:
                    return;
            }
            // Runs after the switch for each old version from 1 to 16, adding receipt_format with
            // 'J' for every book.
            if (newVersion >= 17) {
                try {
                    db.execSQL("CREATE TABLE temp (_id                  INTEGER  NOT NULL PRIMARY KEY,book                 INTEGER  NOT NULL,book_name            TEXT         NULL,carry_balance        TEXT     NOT NULL,colour               INTEGER  NOT NULL,consent              TEXT    NOT NULL,currency_symbol      TEXT     NOT NULL,currency_unit        TEXT     NOT NULL,currency_units       TEXT     NOT NULL,currency_subunit     TEXT     NOT NULL,currency_subunits    TEXT     NOT NULL,date_format          TEXT     NOT NULL,footer               TEXT         NULL,footer_unlocked      TEXT     NOT NULL,header               TEXT         NULL,header_unlocked      TEXT     NOT NULL,money_format         TEXT     NOT NULL,next_receipt_no      INTEGER  NOT NULL,office_cell_no       TEXT         NULL,office_copy          TEXT         NULL,office_method        TEXT     NOT NULL,preset_recipient     TEXT     NOT NULL,preset_signature     TEXT     NOT NULL,receipt_format       TEXT     NOT NULL,receipt_prefix       TEXT     NOT NULL,received_by          TEXT         NULL,sign_receipts        TEXT     NOT NULL,receipt_style        TEXT     NOT NULL,tax_desc             TEXT         NULL,tax_rate             INTEGER  NOT NULL,tax_type             TEXT     NOT NULL,use_balance          TEXT     NOT NULL,use_item_discount    TEXT         NULL,use_receipt_discount TEXT         NULL,use_footer           TEXT     NOT NULL,use_header           TEXT     NOT NULL,use_logo             TEXT     NOT NULL,use_pay_method       TEXT         NULL,use_receipt_time     TEXT     NOT NULL,use_2nd_signature    TEXT         NULL)");
                    db.execSQL("INSERT INTO temp (_id, book, book_name, carry_balance, colour, consent, currency_symbol, currency_unit, currency_units, currency_subunit, currency_subunits, date_format, footer, footer_unlocked, header, header_unlocked, money_format, next_receipt_no, office_cell_no, office_copy, office_method, preset_recipient, preset_signature, receipt_format, receipt_prefix, received_by, sign_receipts, receipt_style, tax_desc, tax_rate, tax_type, use_balance, use_item_discount, use_receipt_discount, use_footer, use_header, use_logo, use_pay_method, use_receipt_time, use_2nd_signature) SELECT _id, book, book_name, carry_balance, 0, 'N', currency_symbol, currency_unit, currency_units, currency_subunit, currency_subunits, date_format, footer, footer_unlocked, header, header_unlocked, money_format, next_receipt_no, office_cell_no, office_copy, office_method, preset_recipient, preset_signature, 'J', receipt_prefix, received_by, sign_receipts, receipt_style, tax_desc, tax_rate, tax_type, use_balance, use_item_discount, use_receipt_discount, use_footer, use_header, use_logo, use_pay_method, use_receipt_time, use_2nd_signature FROM settings");
                    db.execSQL("DROP TABLE settings");
                    db.execSQL("ALTER TABLE temp RENAME TO settings");
                } catch (Exception e) {
                    // str here still holds any suffixes appended by failed steps above.
                    com.crashlytics.android.Crashlytics.log(str + "17");
                    com.crashlytics.android.Crashlytics.logException(e);
                }
            }
        }
    }

    /**
     * Returns this book's receipts, newest _id first, with only the columns a list needs; header,
     * footer, signature and item lines come through getReceipt. The caller owns the cursor and
     * must close it.
     */
    public final Cursor queryReceipts(int bookNo, String where, String[] whereArgs) {
        SQLiteDatabase readableDatabase = getReadableDatabase();
        // The book number is inlined as digits, so whereArgs bind only the placeholders in where:
        // bookNo 2 with where "cancelled = ?" gives book = 2 AND cancelled = ?. where is added
        // without parentheses, so a clause using OR has to bracket itself to stay within the book.
        String bookClause = "book = " + String.valueOf(bookNo);
        String selection = !TextUtils.isEmpty(where) ? bookClause + " AND " + where : bookClause;
        return readableDatabase.query("receipt",
                new String[]{"_id", "book", "cancelled", "receipt_ref", "recvd_on", "recvd_at", "currency",
                "recvd_value", "recvd_from", "recvd_for", "recvd_by", "units", "receipt_style", "tax_type", "exclusive",
                "method", "outstanding"}, selection, whereArgs, null, null, "_id DESC");
    }

    public final Cursor queryCurrencies() {
        // The caller closes the cursor; _id ascending keeps insertCurrencies' order.
        return getReadableDatabase().query("currencies", new String[]{"_id", "symbol", "unit", "units", "subunit", "subunits"}, null, null, null, null, "_id ASC");
    }

    /**
     * Counts receipts across every book; getCount walks the whole result, so the cost grows with
     * the table.
     */
    public final long countReceipts() {
        Cursor rawQuery = getReadableDatabase().rawQuery("SELECT _id FROM receipt", null);
        int count = rawQuery.getCount();
        if (!rawQuery.isClosed()) {
            rawQuery.close();
        }
        return count;
    }

    /**
     * Writes one receipt and, for style "M", its item lines, then adds any new suggestions and
     * bumps the ad pending count, all in one transaction. Returns the new receipt _id, or -1 when
     * the receipt or one of its lines failed to insert.
     */
    public final long insertReceipt(int bookNo, Receipt receipt, ArrayList<TaxLine> list) {
        SQLiteDatabase writableDatabase = getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("book", Integer.valueOf(bookNo));
        // 'T' or 'F'; getReceipt compares with "T" ignoring case.
        contentValues.put("cancelled", receipt.voided ? "T" : "F");
        // getReceipt later parses the last five characters of this value as the receipt number, so
        // the full number has to end in five digits.
        contentValues.put("receipt_ref", receipt.getFullReceiptNo());
        // Date and time text are stored as given, without trimming.
        contentValues.put("recvd_on", receipt.date);
        // Text values are trimmed; a null stays null, and since these columns are NOT NULL the
        // insert then fails and returns -1 instead of throwing.
        contentValues.put("currency", trimOrNull(receipt.currency));
        contentValues.put("unit", trimOrNull(receipt.unit));
        contentValues.put("units", trimOrNull(receipt.units));
        contentValues.put("subunit", trimOrNull(receipt.subunit));
        contentValues.put("subunits", trimOrNull(receipt.subunits));
        contentValues.put("recvd_from", trimOrNull(receipt.receivedFrom));
        contentValues.put("recvd_for", trimOrNull(receipt.receivedFor));
        contentValues.put("recvd_by", trimOrNull(receipt.receivedBy));
        // A logoId of 0 or less makes getReceipt skip the logo.
        contentValues.put("logo", Integer.valueOf(receipt.logoId));
        contentValues.put("recvd_at", receipt.time);
        // Left NULL when payment methods are off; getReceipt reads NULL as method 0.
        if (Settings.usePayMethod) {
            contentValues.put("method", Integer.valueOf(receipt.paymentMethod));
        }
        if (receipt.hasOutstanding) {
            // Stored as hundredths, so an amount owing of 12.5 becomes 1250; without an
            // outstanding amount the column stays NULL.
            contentValues.put("outstanding", Long.valueOf(Math.round(receipt.owing * 100.0)));
        }
        // receipt_style decides which later fields are written: "M" adds tax fields and item
        // lines, and "O" keeps its colour.
        contentValues.put("receipt_style", receipt.receiptStyle);
        // Only style "O" keeps its colour; each other style stores 0.
        contentValues.put("colour", receipt.receiptStyle.equals("O") ? Integer.valueOf(receipt.colour) : Integer.valueOf(0));
        contentValues.put("header", receipt.header);
        contentValues.put("footer", receipt.footer);
        Bitmap signature = receipt.signature;
        if (signature != null) {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            // PNG is lossless, so the quality argument has no effect; a receipt without a
            // signature leaves the column NULL.
            signature.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
            contentValues.put("signature", byteArrayOutputStream.toByteArray());
        }
        // Math.round rather than a cast: 19.99 * 100.0 evaluates to 1998.9999999999998, which
        // rounds to 1999 but would truncate to 1998.
        contentValues.put("recvd_value", Long.valueOf(Math.round(receipt.total * 100.0)));
        // Tax and discount fields belong only to itemised style "M"; for other styles they stay
        // NULL.
        if (receipt.receiptStyle.equals("M")) {
            contentValues.put("tax_type", receipt.taxMode);
            // tax_descr and exclusive are written only for a tax mode other than "N".
            if (receipt.taxMode != null && !receipt.taxMode.equals("N")) {
                contentValues.put("tax_descr", receipt.taxName);
                // The subtotal goes into the exclusive column as hundredths, and getReceipt reads
                // it back into receipt.subtotal.
                contentValues.put("exclusive", Long.valueOf(Math.round(receipt.subtotal * 100.0)));
            }
            if (receipt.receiptDiscount > 0.0) {
                // A receipt discount above zero has its own column, beside the tax amount above.
                contentValues.put("discount", Long.valueOf(Math.round(receipt.receiptDiscount * 100.0)));
            }
        }
        // Everything from here to setTransactionSuccessful commits together; an exception skips
        // that call, and endTransaction then rolls all of it back.
        writableDatabase.beginTransaction();
        long receiptId;
        try {
            // insert returns -1 on failure rather than throwing.
            receiptId = writableDatabase.insert("receipt", null, contentValues);
            if (receipt.receiptStyle.equals("M")) {
                // One ContentValues is reused for every line; each key is overwritten on every
                // pass, so nothing carries over between lines.
                ContentValues itemValues = new ContentValues();
                for (int index = 0; index < list.size(); index++) {
                    // Only lines whose enabled flag is false are written.
                    if (!list.get(index).enabled) {
                        double discount = list.get(index).getDiscount();
                        double price = list.get(index).price;
                        // rec_id ties each line to the receipt row inserted above.
                        itemValues.put("rec_id", Long.valueOf(receiptId));
                        itemValues.put("qty", Integer.valueOf(list.get(index).quantity));
                        // Price and discount go in as hundredths, so a price of 3.5 becomes 350.
                        itemValues.put("each_at", Long.valueOf(Math.round(price * 100.0)));
                        itemValues.put("description", list.get(index).name);
                        itemValues.put("discount", Long.valueOf(Math.round(discount * 100.0)));
                        long itemId = writableDatabase.insert("receipt_item", null, itemValues);
                        // A stored line also becomes a suggestion: the trimmed description and
                        // formatted cost are added to receipt_items unless an exactly equal pair
                        // is already there.
                        if (itemId > 0L) {
                            String description = list.get(index).name;
                            TaxLine item = new TaxLine(0, description, price, discount);
                            // The cost text depends on the current money format, so one price
                            // saved under two formats yields two suggestion rows.
                            String cost = new Money(item.price).format(Settings.getNumberFormat());
                            if (findExistingValue(writableDatabase, "receipt_items", description, cost) == null) {
                                ContentValues searchValues = new ContentValues();
                                searchValues.put("description", trimOrNull(description));
                                searchValues.put("cost", trimOrNull(cost));
                                writableDatabase.insert("receipt_items", null, searchValues);
                            }
                        }
                        // A failed line ends the loop by moving index past the end and makes the
                        // method return -1.
                        if (itemId == -1L) {
                            index = list.size();
                            receiptId = -1L;
                        }
                    }
                }
            } else if (!TextUtils.isEmpty(receipt.receivedFor) && findExistingValue(writableDatabase, "received_for", receipt.receivedFor, null) == null) {
                ContentValues forValues = new ContentValues();
                forValues.put("description", trimOrNull(receipt.receivedFor));
                writableDatabase.insert("received_for", null, forValues);
            }
            // Payer names are added for every style, again only when the exact text is new.
            if (!TextUtils.isEmpty(receipt.receivedFrom) && findExistingValue(writableDatabase, "received_from", receipt.receivedFrom, null) == null) {
                ContentValues fromValues = new ContentValues();
                fromValues.put("description", trimOrNull(receipt.receivedFrom));
                writableDatabase.insert("received_from", null, fromValues);
            }
            // getReadableDatabase returns the same open database, so this read and the save below
            // run inside the current transaction and commit together with the receipt.
            AdRecord adTimes = getAdTimes();
            adTimes.pendingCount++;
            saveAdTimes(adTimes);
            writableDatabase.setTransactionSuccessful();
        } finally {
            writableDatabase.endTransaction();
        }
        return receiptId;
    }

    /**
     * Rebuilds a stored receipt and, for style "M", appends its lines to items, which is not
     * cleared first. Returns null when no row has this _id or when any expected column is absent.
     * A stored logo replaces ImageCache's logo as a side effect.
     */
    public final Receipt getReceipt(long receiptId, ArrayList<TaxLine> items) {
        // The id is written as a quoted literal; the INTEGER affinity of _id converts it for the
        // comparison, and a long only ever yields digits and a sign.
        String sql = "SELECT * FROM receipt WHERE _id =  \"" + receiptId + "\"";
        SQLiteDatabase readableDatabase = getReadableDatabase();
        Cursor rawQuery = readableDatabase.rawQuery(sql, null);
        Receipt receipt;
        // Each of these columns has to exist; a table missing any of them yields null rather than
        // an exception at a later read.
        if (rawQuery.moveToFirst() && rawQuery.getColumnIndex("cancelled") != -1
                && rawQuery.getColumnIndex("receipt_style") != -1 && rawQuery.getColumnIndex("currency") != -1
                && rawQuery.getColumnIndex("receipt_ref") != -1 && rawQuery.getColumnIndex("recvd_value") != -1
                && rawQuery.getColumnIndex("recvd_by") != -1 && rawQuery.getColumnIndex("recvd_from") != -1
                && rawQuery.getColumnIndex("recvd_for") != -1 && rawQuery.getColumnIndex("recvd_on") != -1
                && rawQuery.getColumnIndex("subunit") != -1 && rawQuery.getColumnIndex("subunits") != -1
                && rawQuery.getColumnIndex("unit") != -1 && rawQuery.getColumnIndex("units") != -1
                && rawQuery.getColumnIndex("recvd_at") != -1 && rawQuery.getColumnIndex("logo") != -1
                && rawQuery.getColumnIndex("method") != -1 && rawQuery.getColumnIndex("outstanding") != -1
                && rawQuery.getColumnIndex("header") != -1 && rawQuery.getColumnIndex("footer") != -1
                && rawQuery.getColumnIndex("signature") != -1) {
            // Any text other than "T" in either case means not cancelled.
            boolean cancelled = rawQuery.getString(rawQuery.getColumnIndex("cancelled")).equalsIgnoreCase("T");
            String receiptRef = rawQuery.getString(rawQuery.getColumnIndex("receipt_ref"));
            int length = receiptRef.length();
            // The last five characters of the reference hold the receipt number.
            int numberStart = length - 5;
            // With reference "A00012" the length is 6, numberStart 1, prefix "A" and number 12;
            // exactly five characters give an empty prefix. Shorter references make substring
            // throw, and a non-digit ending makes parseLong throw.
            String prefix = numberStart > 0 ? receiptRef.substring(0, numberStart) : "";
            long receiptNo = Long.parseLong(receiptRef.substring(numberStart, length));
            String receiptStyle = rawQuery.getString(rawQuery.getColumnIndex("receipt_style"));
            String currency = rawQuery.getString(rawQuery.getColumnIndex("currency"));
            String receivedBy = rawQuery.getString(rawQuery.getColumnIndex("recvd_by"));
            String receivedFrom = rawQuery.getString(rawQuery.getColumnIndex("recvd_from"));
            String receivedFor = rawQuery.getString(rawQuery.getColumnIndex("recvd_for"));
            String receivedOn = rawQuery.getString(rawQuery.getColumnIndex("recvd_on"));
            String subunit = rawQuery.getString(rawQuery.getColumnIndex("subunit"));
            String subunits = rawQuery.getString(rawQuery.getColumnIndex("subunits"));
            String unit = rawQuery.getString(rawQuery.getColumnIndex("unit"));
            String units = rawQuery.getString(rawQuery.getColumnIndex("units"));
            // Hundredths back to units, so 1999 becomes 19.99.
            double receivedValue = rawQuery.getLong(rawQuery.getColumnIndex("recvd_value"));
            receipt = new Receipt(cancelled, receiptStyle, currency, prefix, receiptNo, receivedBy, receivedFrom,
                    receivedFor, receivedOn, subunit, subunits, unit, units, receivedValue / 100.0);
            int columnIndex = rawQuery.getColumnIndex("colour");
            // getString returning null tells a NULL apart from a stored 0, since getInt gives 0
            // for both; a missing or NULL colour becomes 0.
            if (columnIndex != -1 && rawQuery.getString(columnIndex) != null) {
                receipt.colour = rawQuery.getInt(columnIndex);
            } else {
                receipt.colour = 0;
            }
            int logoId = rawQuery.getInt(rawQuery.getColumnIndex("logo"));
            // A successful loadLogo puts this receipt's logo into the shared ImageCache, replacing
            // the one cached before, and the receipt copies both id and bitmap from there.
            if (logoId > 0 && loadLogo(logoId, 0)) {
                receipt.logoId = ImageCache.logoId;
                receipt.logo = ImageCache.cachedBitmap;
            }
            // recvd_at may be NULL, which leaves receipt.time null.
            receipt.time = rawQuery.getString(rawQuery.getColumnIndex("recvd_at"));
            int methodIndex = rawQuery.getColumnIndex("method");
            // A missing or NULL method column becomes payment method 0.
            if (methodIndex != -1 && rawQuery.getString(methodIndex) != null) {
                receipt.paymentMethod = rawQuery.getInt(methodIndex);
            } else {
                receipt.paymentMethod = 0;
            }
            // A NULL outstanding amount skips setOwing; otherwise hundredths are converted, so
            // 1250 becomes 12.5.
            if (rawQuery.getString(rawQuery.getColumnIndex("outstanding")) != null) {
                double outstanding = rawQuery.getLong(rawQuery.getColumnIndex("outstanding"));
                receipt.setOwing(outstanding / 100.0);
            }
            receipt.header = rawQuery.getString(rawQuery.getColumnIndex("header"));
            // Cleared first so an absent or undecodable blob leaves the receipt without a
            // signature.
            receipt.signature = null;
            byte[] blob = rawQuery.getBlob(rawQuery.getColumnIndex("signature"));
            if (blob != null) {
                Bitmap decodeByteArray = BitmapFactory.decodeByteArray(blob, 0, blob.length);
                if (decodeByteArray != null) {
                    receipt.signature = decodeByteArray;
                }
            }
            receipt.footer = rawQuery.getString(rawQuery.getColumnIndex("footer"));
            // Tax details and item lines are read only for style "M"; other styles leave those
            // fields untouched.
            if (receipt.receiptStyle.equals("M")) {
                if (rawQuery.getColumnIndex("tax_type") != -1) {
                    receipt.taxMode = rawQuery.getString(rawQuery.getColumnIndex("tax_type"));
                    // A tax mode of "N" or null means no tax, so no description or subtotal is
                    // read.
                    if (receipt.taxMode != null && !receipt.taxMode.equals("N")) {
                        if (rawQuery.getColumnIndex("tax_descr") != -1) {
                            receipt.taxName = rawQuery.getString(rawQuery.getColumnIndex("tax_descr"));
                        }
                        // A NULL exclusive amount leaves subtotal untouched.
                        if (rawQuery.getColumnIndex("exclusive") != -1
                                && rawQuery.getString(rawQuery.getColumnIndex("exclusive")) != null) {
                            double exclusive = rawQuery.getLong(rawQuery.getColumnIndex("exclusive"));
                            receipt.subtotal = exclusive / 100.0;
                        }
                    }
                }
                String[] columns = {"_id", "qty", "each_at", "description", "discount"};
                String[] selectionArgs = {Long.toString(receiptId)};
                // The receipt cursor is closed and the variable reused for the item query, so the
                // single close at the end covers whichever cursor is open.
                if (!rawQuery.isClosed()) {
                    rawQuery.close();
                }
                // Lines come back in _id order, which follows the order insertReceipt wrote them.
                rawQuery = readableDatabase.query("receipt_item", columns, "rec_id = ?", selectionArgs, null, null, "_id");
                if (rawQuery.moveToFirst()) {
                    do {
                        if (rawQuery.getColumnIndex("qty") != -1 && rawQuery.getColumnIndex("each_at") != -1
                                && rawQuery.getColumnIndex("description") != -1 && rawQuery.getColumnIndex("discount") != -1) {
                            int quantity = rawQuery.getInt(rawQuery.getColumnIndex("qty"));
                            double eachAt = rawQuery.getLong(rawQuery.getColumnIndex("each_at"));
                            String description = rawQuery.getString(rawQuery.getColumnIndex("description"));
                            double discount = rawQuery.getLong(rawQuery.getColumnIndex("discount"));
                            // Each line's price and discount return to units, so 350 becomes 3.5.
                            items.add(new TaxLine(quantity, description, eachAt / 100.0, discount / 100.0));
                        }
                    } while (rawQuery.moveToNext());
                }
            }
        } else {
            receipt = null;
        }
        // rawQuery is the receipt cursor for other styles and the item cursor for "M"; either way
        // it is closed here.
        if (!rawQuery.isClosed()) {
            rawQuery.close();
        }
        return receipt;
    }

    /**
     * Highest existing book number plus one, so books 1, 2 and 4 give 5; gaps are not reused, and
     * an empty settings table gives 1.
     */
    public final int nextBookNumber() {
        SQLiteDatabase readableDatabase = getReadableDatabase();
        Cursor query = readableDatabase.query("settings", new String[]{"book"}, null, null, null, null, "book DESC");
        int highestBook = 0;
        // moveToNext on the descending cursor lands on the highest book.
        if (query.moveToNext() && query.getCount() > 0) {
            int columnIndex = query.getColumnIndex("book");
            if (columnIndex != -1) {
                highestBook = query.getInt(columnIndex);
            }
        }
        if (!query.isClosed()) {
            query.close();
        }
        return highestBook + 1;
    }

    /**
     * Returns the first book number above bookNo in ascending order. With books 1, 3 and 5: bookNo
     * 3 gives 5, bookNo 0 gives 1, and bookNo 5 or 6 gives 5, because the loop ends on the last
     * row when none is larger. An empty settings table returns bookNo unchanged.
     */
    public final int findNextBook(int bookNo) {
        Cursor query = getReadableDatabase().query("settings", new String[]{"book"}, null, null, null, null, "book ASC");
        if (query.getCount() > 0) {
            int nextBook = bookNo;
            while (query.moveToNext() && nextBook <= bookNo) {
                int columnIndex = query.getColumnIndex("book");
                if (columnIndex != -1) {
                    nextBook = query.getInt(columnIndex);
                }
            }
            bookNo = nextBook;
        }
        if (!query.isClosed()) {
            query.close();
        }
        return bookNo;
    }

    /**
     * Counts settings rows, which equals the number of books while each book has one row.
     */
    public final int countBooks() {
        Cursor rawQuery = getReadableDatabase().rawQuery("SELECT _id FROM settings", null);
        int count = rawQuery.getCount();
        if (!rawQuery.isClosed()) {
            rawQuery.close();
        }
        return count;
    }

    /**
     * Writes the static Settings fields into this book's row, updating its newest row or inserting
     * one, and then saves the password. book, book_name and carry_balance are included only when
     * bookNo is the loaded book, so an update for another book keeps them, and inserting a new row
     * needs bookNo to equal Settings.book because both columns are NOT NULL.
     */
    public final boolean saveSettings(int bookNo) {
        ContentValues contentValues = new ContentValues();
        if (bookNo == Settings.book) {
            contentValues.put("book", Integer.valueOf(Settings.book));
            contentValues.put("book_name", trimOrNull(Settings.bookName));
            contentValues.put("carry_balance", Settings.carryBalance ? "Y" : "N");
        }
        boolean saved = false;
        // findNextBook(0) yields the lowest book number, so only that book can store consent 'Y';
        // each other book stores 'N'.
        contentValues.put("consent", bookNo == findNextBook(0) && Settings.consent ? "Y" : "N");
        contentValues.put("currency_symbol", trimOrNull(Settings.currency));
        contentValues.put("currency_unit", trimOrNull(Settings.currencyUnit));
        contentValues.put("currency_units", trimOrNull(Settings.currencyUnits));
        contentValues.put("currency_subunit", trimOrNull(Settings.currencySubunit));
        contentValues.put("currency_subunits", trimOrNull(Settings.currencySubunits));
        // Date and money formats are read through their getters, while loadSettings writes the raw
        // dateFormat and numberFormat fields.
        contentValues.put("date_format", trimOrNull(Settings.getDateFormat()));
        contentValues.put("footer", trimOrNull(Settings.footerText));
        contentValues.put("header", trimOrNull(Settings.headerText));
        contentValues.put("footer_unlocked", Settings.footerEditable ? "Y" : "N");
        contentValues.put("header_unlocked", Settings.headerEditable ? "Y" : "N");
        // An empty format becomes "J"; below API 19 anything else is forced to "J" in Settings
        // too, matching loadSettings, which accepts "P" only from API 19 on.
        if (TextUtils.isEmpty(Settings.receiptFormat)) {
            contentValues.put("receipt_format", "J");
        } else if (Build.VERSION.SDK_INT >= 19) {
            contentValues.put("receipt_format", Settings.receiptFormat);
        } else {
            Settings.receiptFormat = "J";
            contentValues.put("receipt_format", "J");
        }
        contentValues.put("money_format", Settings.getNumberFormat());
        contentValues.put("next_receipt_no", Long.valueOf(Settings.nextReceiptNo));
        // The cell number is written only with office copy on; otherwise an update leaves the
        // number stored before in place.
        if (Settings.officeCopy) {
            contentValues.put("office_cell_no", Settings.officeCellNo);
            contentValues.put("office_copy", "Y");
        } else {
            contentValues.put("office_copy", "N");
        }
        contentValues.put("office_method", Settings.officeMethod);
        // A preset recipient without a received-by name is cleared before it is stored.
        if (Settings.presetRecipient && TextUtils.isEmpty(Settings.receivedBy)) {
            Settings.presetRecipient = false;
        }
        // received_by is written only with a preset recipient; otherwise an update keeps the name
        // stored before.
        if (Settings.presetRecipient) {
            contentValues.put("preset_recipient", "Y");
            contentValues.put("received_by", trimOrNull(Settings.receivedBy));
        } else {
            contentValues.put("preset_recipient", "N");
        }
        if (Settings.presetSignature) {
            contentValues.put("preset_signature", "Y");
        } else {
            contentValues.put("preset_signature", "N");
        }
        // receipt_prefix is NOT NULL, so a null or empty prefix is stored as empty text.
        contentValues.put("receipt_prefix", !TextUtils.isEmpty(Settings.receiptPrefix) ? Settings.receiptPrefix : "");
        contentValues.put("sign_receipts", Settings.signatureEnabled ? "Y" : "N");
        contentValues.put("receipt_style", Settings.receiptStyle);
        // Only style "O" keeps its colour, as in insertReceipt.
        contentValues.put("colour", Settings.receiptStyle.equals("O") ? Integer.valueOf(Settings.colour) : Integer.valueOf(0));
        contentValues.put("tax_type", Settings.getTaxMode());
        // Stored as the rate times 100, rounded, so 7.5 becomes 750; loadSettings divides by 100
        // again.
        contentValues.put("tax_rate", Integer.valueOf(Math.round(Settings.taxRate * 100.0f)));
        // The item-discount flag and tax description are written only for style "M", and the
        // description only when a tax mode other than "N" is set.
        if (Settings.receiptStyle.equals("M")) {
            contentValues.put("use_item_discount", Settings.useItemDiscount ? "Y" : "N");
            if (!Settings.getTaxMode().equals("N")) {
                contentValues.put("tax_desc", trimOrNull(Settings.taxDescription));
            }
        }
        // The remaining flags are written for every style as 'Y' or 'N'.
        contentValues.put("use_balance", Settings.useBalance ? "Y" : "N");
        contentValues.put("use_receipt_discount", Settings.useReceiptDiscount ? "Y" : "N");
        contentValues.put("use_footer", Settings.useFooter ? "Y" : "N");
        contentValues.put("use_header", Settings.useHeader ? "Y" : "N");
        contentValues.put("use_logo", Settings.useLogo ? "Y" : "N");
        contentValues.put("use_pay_method", Settings.usePayMethod ? "Y" : "N");
        contentValues.put("use_receipt_time", Settings.useReceiptTime ? "Y" : "N");
        contentValues.put("use_2nd_signature", Settings.useSecondSignature ? "Y" : "N");
        SQLiteDatabase writableDatabase = getWritableDatabase();
        // The newest row for the book is the one loadSettings reads, so that is the row updated.
        Cursor query = writableDatabase.query("settings", new String[]{"_id", "book"}, "book = ?", new String[]{Integer.toString(bookNo)}, null, null, "_id DESC");
        if (query.moveToNext() && query.getCount() > 0) {
            int columnIndex = query.getColumnIndex("_id");
            // Success requires exactly one changed row.
            if (columnIndex != -1 && writableDatabase.update("settings", contentValues, "_id = ?", new String[]{Long.toString(query.getLong(columnIndex))}) == 1) {
                saved = true;
            }
        } else if (writableDatabase.insert("settings", null, contentValues) > 0L) {
            saved = true;
        }
        if (!query.isClosed()) {
            query.close();
        }
        // The password is saved only after the settings row succeeded, and its result becomes the
        // method's result.
        return saved ? savePassword() : saved;
    }

    /**
     * Resets Settings to defaults, then copies this book's newest settings row into them, so a
     * column the row lacks keeps its default. Returns false when no row exists or a required
     * column is missing; colour, consent and the style-"M" tax and discount fields are optional.
     * On success the password is loaded too.
     */
    public final boolean loadSettings(int bookNo) {
        resetSettings(bookNo);
        SQLiteDatabase readableDatabase = getReadableDatabase();
        boolean loaded = false;
        String[] columns = new String[]{"_id", "book", "book_name", "carry_balance", "colour", "consent",
                "currency_symbol", "currency_unit", "currency_units", "currency_subunit", "currency_subunits",
                "date_format", "footer", "footer_unlocked", "header", "header_unlocked", "money_format",
                "next_receipt_no", "office_cell_no", "office_copy", "office_method", "preset_recipient",
                "preset_signature", "receipt_format", "receipt_prefix", "received_by", "sign_receipts",
                "receipt_style", "tax_desc", "tax_rate", "tax_type", "use_balance", "use_item_discount",
                "use_receipt_discount", "use_footer", "use_header", "use_logo", "use_pay_method",
                "use_receipt_time", "use_2nd_signature"};
        Cursor query = readableDatabase.query("settings", columns, "book = ?", new String[]{Integer.toString(bookNo)}, null, null, "_id DESC");
        // An empty result leaves loaded false and Settings at the reset defaults.
        if (query != null && query.getCount() > 0 && query.moveToNext()) {
            boolean complete;
            // complete starts from whether book exists and turns false at each required column
            // that is missing.
            int columnIndex = query.getColumnIndex("book");
            if (columnIndex != -1) {
                Settings.book = query.getInt(columnIndex);
                complete = true;
            } else {
                complete = false;
            }
            columnIndex = query.getColumnIndex("book_name");
            if (columnIndex != -1) {
                // book_name may be NULL, which passes through as null.
                Settings.bookName = query.getString(columnIndex);
            } else {
                complete = false;
            }
            columnIndex = query.getColumnIndex("carry_balance");
            if (columnIndex != -1) {
                // Flag columns are read with getString(...).equalsIgnoreCase, so each flag column
                // read this way has to hold text; a NULL there would throw.
                Settings.carryBalance = query.getString(columnIndex).equalsIgnoreCase("Y");
            } else {
                complete = false;
            }
            columnIndex = query.getColumnIndex("colour");
            // colour is optional: a missing or NULL column gives 0 without affecting complete.
            if (columnIndex != -1 && query.getString(columnIndex) != null) {
                Settings.colour = query.getInt(columnIndex);
            } else {
                Settings.colour = 0;
            }
            columnIndex = query.getColumnIndex("consent");
            // consent is optional: a missing column, NULL or anything other than 'Y' means false.
            if (columnIndex != -1 && query.getString(columnIndex) != null
                    && query.getString(columnIndex).equalsIgnoreCase("Y")) {
                Settings.consent = true;
            } else {
                Settings.consent = false;
            }
            columnIndex = query.getColumnIndex("currency_symbol");
            if (columnIndex != -1) {
                Settings.currency = query.getString(columnIndex);
            } else {
                complete = false;
            }
            columnIndex = query.getColumnIndex("currency_unit");
            if (columnIndex != -1) {
                Settings.currencyUnit = query.getString(columnIndex);
            } else {
                complete = false;
            }
            columnIndex = query.getColumnIndex("currency_units");
            if (columnIndex != -1) {
                Settings.currencyUnits = query.getString(columnIndex);
            } else {
                complete = false;
            }
            columnIndex = query.getColumnIndex("currency_subunit");
            if (columnIndex != -1) {
                Settings.currencySubunit = query.getString(columnIndex);
            } else {
                complete = false;
            }
            columnIndex = query.getColumnIndex("currency_subunits");
            if (columnIndex != -1) {
                Settings.currencySubunits = query.getString(columnIndex);
            } else {
                complete = false;
            }
            columnIndex = query.getColumnIndex("date_format");
            if (columnIndex != -1) {
                Settings.dateFormat = query.getString(columnIndex);
            } else {
                complete = false;
            }
            columnIndex = query.getColumnIndex("footer");
            if (columnIndex != -1) {
                Settings.footerText = query.getString(columnIndex);
            } else {
                complete = false;
            }
            columnIndex = query.getColumnIndex("header");
            if (columnIndex != -1) {
                Settings.headerText = query.getString(columnIndex);
            } else {
                complete = false;
            }
            columnIndex = query.getColumnIndex("footer_unlocked");
            if (columnIndex != -1) {
                Settings.footerEditable = query.getString(columnIndex).equalsIgnoreCase("Y");
            } else {
                complete = false;
            }
            columnIndex = query.getColumnIndex("header_unlocked");
            if (columnIndex != -1) {
                Settings.headerEditable = query.getString(columnIndex).equalsIgnoreCase("Y");
            } else {
                complete = false;
            }
            columnIndex = query.getColumnIndex("money_format");
            if (columnIndex != -1) {
                Settings.numberFormat = query.getString(columnIndex);
                // A stored "##,###,##0.00" is replaced by "#,###,##0.00" when loaded.
                if (TextUtils.equals(Settings.getNumberFormat(), "##,###,##0.00")) {
                    Settings.numberFormat = "#,###,##0.00";
                }
            } else {
                complete = false;
            }
            columnIndex = query.getColumnIndex("next_receipt_no");
            if (columnIndex != -1) {
                // The next receipt number is read as a long, as saveSettings writes it.
                Settings.nextReceiptNo = query.getLong(columnIndex);
            } else {
                complete = false;
            }
            columnIndex = query.getColumnIndex("office_cell_no");
            if (columnIndex != -1) {
                Settings.officeCellNo = query.getString(columnIndex);
            } else {
                complete = false;
            }
            columnIndex = query.getColumnIndex("office_copy");
            if (columnIndex != -1) {
                Settings.officeCopy = query.getString(columnIndex).equalsIgnoreCase("Y");
            } else {
                complete = false;
            }
            columnIndex = query.getColumnIndex("office_method");
            if (columnIndex != -1) {
                Settings.setOfficeMethod(query.getString(columnIndex));
            } else {
                complete = false;
            }
            columnIndex = query.getColumnIndex("preset_recipient");
            if (columnIndex != -1) {
                Settings.presetRecipient = query.getString(columnIndex).equalsIgnoreCase("Y");
            } else {
                complete = false;
            }
            columnIndex = query.getColumnIndex("preset_signature");
            if (columnIndex != -1) {
                Settings.presetSignature = query.getString(columnIndex).equalsIgnoreCase("Y");
            } else {
                complete = false;
            }
            columnIndex = query.getColumnIndex("receipt_format");
            if (columnIndex != -1) {
                // Only "P" on API 19 or later yields "P"; "J", any other text or an older device
                // yields "J".
                if (query.getString(columnIndex).equalsIgnoreCase("J")
                        || !query.getString(columnIndex).equalsIgnoreCase("P") || Build.VERSION.SDK_INT < 19) {
                    Settings.receiptFormat = "J";
                } else {
                    Settings.receiptFormat = "P";
                }
            } else {
                complete = false;
            }
            columnIndex = query.getColumnIndex("receipt_prefix");
            if (columnIndex != -1) {
                Settings.receiptPrefix = query.getString(columnIndex);
            } else {
                complete = false;
            }
            columnIndex = query.getColumnIndex("received_by");
            if (columnIndex != -1) {
                Settings.receivedBy = query.getString(columnIndex);
                // A preset recipient read earlier is dropped when no received-by name is stored.
                if (TextUtils.isEmpty(Settings.receivedBy)) {
                    Settings.presetRecipient = false;
                }
            } else {
                complete = false;
            }
            columnIndex = query.getColumnIndex("sign_receipts");
            if (columnIndex != -1) {
                Settings.signatureEnabled = query.getString(columnIndex).equalsIgnoreCase("Y");
            } else {
                complete = false;
            }
            columnIndex = query.getColumnIndex("receipt_style");
            if (columnIndex != -1) {
                Settings.receiptStyle = query.getString(columnIndex);
            } else {
                complete = false;
            }
            // Tax fields are read only when the style just loaded is "M"; for other styles
            // resetSettings' rate 0 and null tax mode stay.
            if (Settings.receiptStyle.equals("M")) {
                columnIndex = query.getColumnIndex("tax_desc");
                if (columnIndex != -1) {
                    Settings.taxDescription = query.getString(columnIndex);
                }
                columnIndex = query.getColumnIndex("tax_rate");
                // getString tells NULL apart from 0; a stored 750 loads as 7.5f.
                if (columnIndex != -1 && query.getString(query.getColumnIndex("tax_rate")) != null) {
                    Settings.setTaxRate(query.getLong(columnIndex) / 100.0f);
                }
                columnIndex = query.getColumnIndex("tax_type");
                if (columnIndex != -1) {
                    Settings.taxMode = query.getString(columnIndex);
                }
            }
            columnIndex = query.getColumnIndex("use_balance");
            if (columnIndex != -1) {
                Settings.useBalance = query.getString(columnIndex).equalsIgnoreCase("Y");
            } else {
                complete = false;
            }
            if (Settings.receiptStyle.equals("M")) {
                // use_item_discount is read only for style "M", matching saveSettings, which
                // writes it only for that style.
                columnIndex = query.getColumnIndex("use_item_discount");
                if (columnIndex != -1) {
                    Settings.useItemDiscount = query.getString(columnIndex).equalsIgnoreCase("Y");
                }
            }
            columnIndex = query.getColumnIndex("use_receipt_discount");
            if (columnIndex != -1) {
                Settings.useReceiptDiscount = query.getString(columnIndex).equalsIgnoreCase("Y");
            } else {
                complete = false;
            }
            columnIndex = query.getColumnIndex("use_footer");
            if (columnIndex != -1) {
                Settings.useFooter = query.getString(columnIndex).equalsIgnoreCase("Y");
            } else {
                complete = false;
            }
            columnIndex = query.getColumnIndex("use_header");
            if (columnIndex != -1) {
                Settings.useHeader = query.getString(columnIndex).equalsIgnoreCase("Y");
            } else {
                complete = false;
            }
            columnIndex = query.getColumnIndex("use_logo");
            if (columnIndex != -1) {
                Settings.useLogo = query.getString(columnIndex).equalsIgnoreCase("Y");
            } else {
                complete = false;
            }
            columnIndex = query.getColumnIndex("use_pay_method");
            if (columnIndex != -1) {
                Settings.usePayMethod = query.getString(columnIndex).equalsIgnoreCase("Y");
            } else {
                complete = false;
            }
            columnIndex = query.getColumnIndex("use_receipt_time");
            if (columnIndex != -1) {
                Settings.useReceiptTime = query.getString(columnIndex).equalsIgnoreCase("Y");
            } else {
                complete = false;
            }
            // loaded takes the accumulated complete flag only here, so a row without
            // use_2nd_signature loads as failed even when everything else was read.
            columnIndex = query.getColumnIndex("use_2nd_signature");
            if (columnIndex != -1) {
                Settings.useSecondSignature = query.getString(columnIndex).equalsIgnoreCase("Y");
                loaded = complete;
            }
        }
        if (query != null && !query.isClosed()) {
            query.close();
        }
        // The password is read only after a complete settings load.
        return loaded ? loadPassword() : loaded;
    }

    /**
     * Puts most Settings fields this class persists back to their defaults for bookNo and clears
     * passwordData; colour and consent are not touched here and are set by loadSettings itself.
     * loadSettings calls this first so absent columns keep these values.
     */
    public static void resetSettings(int bookNo) {
        Settings.book = bookNo;
        Settings.bookName = null;
        Settings.carryBalance = false;
        // Currency defaults follow the device locale, the same split onCreate's default row uses.
        if (Locale.getDefault().toString().equalsIgnoreCase("pt_BR")) {
            Settings.currency = "R$";
            Settings.currencyUnit = "real";
            Settings.currencyUnits = "reais";
            Settings.currencySubunit = "centavo";
            Settings.currencySubunits = "centavos";
        } else {
            Settings.currency = "$";
            Settings.currencyUnit = "dollar";
            Settings.currencyUnits = "dollars";
            Settings.currencySubunit = "cent";
            Settings.currencySubunits = "cents";
        }
        Settings.footerText = null;
        Settings.headerText = null;
        Settings.footerEditable = true;
        Settings.headerEditable = true;
        Settings.numberFormat = "#,###,##0.00";
        Settings.nextReceiptNo = 1L;
        Settings.officeCellNo = null;
        Settings.officeCopy = false;
        // Goes through the setter, as loadSettings does for stored values.
        Settings.setOfficeMethod("M");
        Settings.presetRecipient = false;
        Settings.presetSignature = false;
        // Clearing passwordData here means a book whose pwd row holds no blob loads with no
        // password.
        Settings.passwordData = null;
        Settings.receiptFormat = "J";
        // Book 1 gets prefix "A", book 2 "B", and so on.
        Settings.receiptPrefix = String.valueOf((char) (bookNo + 65 - 1));
        Settings.receivedBy = null;
        Settings.signatureEnabled = false;
        // Style "S" is the default, so tax fields are not read until a stored style of "M"
        // replaces it.
        Settings.receiptStyle = "S";
        Settings.taxDescription = null;
        Settings.setTaxRate(0.0f);
        Settings.taxMode = null;
        Settings.useBalance = false;
        Settings.useItemDiscount = false;
        Settings.useReceiptDiscount = false;
        Settings.useFooter = false;
        Settings.useHeader = false;
        Settings.useLogo = false;
        Settings.usePayMethod = false;
        Settings.useReceiptTime = false;
        Settings.useSecondSignature = false;
    }

    /**
     * Reads the newest pwd row. Having no row counts as success, and passwordData keeps its reset
     * value of null.
     */
    public final boolean loadPassword() {
        boolean loaded = false;
        // Newest row first; only that row is read.
        Cursor query = getReadableDatabase().query("pwd", new String[]{"_id", "allp"}, null, null, null, null, "_id DESC");
        if (query.moveToNext() && query.getCount() > 0) {
            int columnIndex = query.getColumnIndex("allp");
            if (columnIndex != -1) {
                byte[] blob = query.getBlob(columnIndex);
                // A NULL blob still counts as loaded and leaves passwordData as reset.
                if (blob != null) {
                    // The stored text is the Base64 string savePassword wrote, turned back into
                    // bytes with the same flags.
                    try {
                        // 11 = URL_SAFE | NO_WRAP | NO_PADDING
                        Settings.passwordData = Base64.decode(new String(blob, "UTF-8"), 11);
                    } catch (UnsupportedEncodingException e) {
                        // Java guarantees UTF-8 support, so this catch is not expected to run.
                        e.printStackTrace();
                    }
                }
                loaded = true;
            }
        } else {
            loaded = true;
        }
        if (!query.isClosed()) {
            query.close();
        }
        return loaded;
    }

    /**
     * With no password data there is nothing to write and the result is true, leaving any stored
     * row as it is. Otherwise the newest pwd row is updated, or a first row inserted when none
     * exists.
     */
    private boolean savePassword() {
        boolean saved = true;
        if (Settings.passwordData != null) {
            ContentValues contentValues = new ContentValues();
            // Base64 text with the same flags loadPassword decodes with.
            contentValues.put("allp", Base64.encodeToString(Settings.passwordData, 11));
            SQLiteDatabase writableDatabase = getWritableDatabase();
            Cursor query = writableDatabase.query("pwd", new String[]{"_id"}, null, null, null, null, "_id DESC");
            if (query.moveToNext() && query.getCount() > 0) {
                int columnIndex = query.getColumnIndex("_id");
                if (columnIndex != -1 && writableDatabase.update("pwd", contentValues, "_id = ?",
                        new String[]{Long.toString(query.getLong(columnIndex))}) != 1) {
                    saved = false;
                }
            } else if (writableDatabase.insert("pwd", null, contentValues) <= 0L) {
                saved = false;
            }
            if (!query.isClosed()) {
                query.close();
            }
        }
        return saved;
    }

    /**
     * Appends the cached logo as a new PNG row for the book; older rows stay, and loadLogo by book
     * returns the newest. Returns false when nothing is cached or the insert fails.
     */
    public final boolean saveLogo(int bookNo) {
        boolean saved = false;
        if (ImageCache.cachedBitmap != null) {
            SQLiteDatabase writableDatabase = getWritableDatabase();
            Bitmap bitmap = ImageCache.cachedBitmap;
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
            byte[] logoBytes = byteArrayOutputStream.toByteArray();
            ContentValues contentValues = new ContentValues();
            contentValues.put("book", Integer.valueOf(bookNo));
            contentValues.put("logo", logoBytes);
            if (writableDatabase.insert("logo", null, contentValues) > 0L) {
                saved = true;
            }
        }
        return saved;
    }

    /**
     * Finds a logo either as the newest row of bookNo, when logoId is 0, or as the row whose _id
     * is logoId, in which case bookNo is ignored. On success ImageCache.logoId and cachedBitmap
     * take the row's id and decoded image.
     */
    public final boolean loadLogo(int logoId, int bookNo) {
        SQLiteDatabase readableDatabase = getReadableDatabase();
        boolean loaded = true;
        Cursor query;
        if (logoId == 0) {
            query = readableDatabase.query("logo", new String[]{"_id", "book", "logo"}, "book = ?", new String[]{String.valueOf(bookNo)}, null, null, "_id DESC");
        } else {
            query = readableDatabase.query("logo", new String[]{"_id", "logo"}, "_id = ?", new String[]{String.valueOf(logoId)}, null, null, "_id DESC");
        }
        if (query.moveToNext() && query.getCount() > 0) {
            int columnIndex = query.getColumnIndex("_id");
            // Without an _id column foundId is 0, which counts as not found.
            int foundId = columnIndex != -1 ? query.getInt(columnIndex) : 0;
            int logoIndex = query.getColumnIndex("logo");
            byte[] blob = logoIndex != -1 ? query.getBlob(logoIndex) : null;
            // A row with no blob or an unreadable image counts as not loaded. A receipt's lookup
            // by id then keeps the cached logo; a book's lookup (logoId 0) clears it below.
            if (foundId > 0 && blob != null) {
                Bitmap decodeByteArray = BitmapFactory.decodeByteArray(blob, 0, blob.length);
                if (decodeByteArray != null) {
                    ImageCache.logoId = foundId;
                    ImageCache.cachedBitmap = decodeByteArray;
                } else {
                    loaded = false;
                }
            } else {
                loaded = false;
            }
        } else {
            loaded = false;
        }
        // A book without a logo shows none, and its new receipts store logo 0.
        if (!loaded && logoId == 0) {
            ImageCache.logoId = 0;
            ImageCache.cachedBitmap = null;
        }
        if (!query.isClosed()) {
            query.close();
        }
        return loaded;
    }

    /**
     * Maps a zero-based position in ascending book order to a book number: with books 1, 3 and 5,
     * index 2 gives 5. An index past the end, or no books at all, gives 1.
     */
    public final int getBookByIndex(int whichBook) {
        SQLiteDatabase readableDatabase = getReadableDatabase();
        int book = 1;
        int position = 0;
        Cursor cursor = readableDatabase.query("settings", new String[]{"book"}, null, null, null, null, "book ASC");
        if (cursor.getCount() > 0) {
            // The loop stops once position passes whichBook, so at most whichBook + 1 rows are
            // read.
            for (; cursor.moveToNext() && position <= whichBook; position++) {
                int columnIndex = cursor.getColumnIndex("book");
                if (columnIndex != -1 && position == whichBook) {
                    book = cursor.getInt(columnIndex);
                }
            }
        }
        if (!cursor.isClosed()) {
            cursor.close();
        }
        return book;
    }

    /**
     * Reads the oldest row for the book, whereas loadSettings reads the newest; returns null when
     * there is no row or no name.
     */
    public final String getBookName(int bookNo) {
        Cursor query = getReadableDatabase().query("settings", new String[]{"_id", "book", "book_name"}, "book = ?", new String[]{Integer.toString(bookNo)}, null, null, "_id ASC");
        String bookName = null;
        if (query.moveToNext() && query.getCount() > 0) {
            int columnIndex = query.getColumnIndex("book_name");
            if (columnIndex != -1) {
                bookName = query.getString(columnIndex);
            }
        }
        if (!query.isClosed()) {
            query.close();
        }
        return bookName;
    }

    /**
     * Updates the counters of one existing slot row and never inserts, so only slots seeded at
     * creation can be saved; returns true when exactly one row changed.
     */
    public final boolean saveAdCounts(int whichAd, AdCounts adCounts) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("requested", Long.valueOf(adCounts.requestCount));
        contentValues.put("loaded", Long.valueOf(adCounts.loadCount));
        contentValues.put("shown", Long.valueOf(adCounts.showCount));
        contentValues.put("clicked", Long.valueOf(adCounts.clickCount));
        SQLiteDatabase writableDatabase = getWritableDatabase();
        boolean saved = false;
        Cursor query = writableDatabase.query("adcounts", new String[]{"_id"}, "_id = ?", new String[]{Integer.toString(whichAd)}, null, null, "_id ASC");
        if (query.moveToNext() && query.getCount() > 0) {
            int columnIndex = query.getColumnIndex("_id");
            if (columnIndex != -1 && writableDatabase.update("adcounts", contentValues, "_id = ?",
                    new String[]{Long.toString(query.getLong(columnIndex))}) == 1) {
                saved = true;
            }
        }
        if (!query.isClosed()) {
            query.close();
        }
        return saved;
    }

    /**
     * Counters of one slot, with zeros for a missing row or column.
     */
    public final AdCounts getAdCounts(int whichAd) {
        Cursor query = getReadableDatabase().query("adcounts", new String[]{"_id", "requested", "loaded", "shown", "clicked"}, "_id = ?", new String[]{Integer.toString(whichAd)}, null, null, "_id ASC");
        long requested;
        long loaded;
        long shown;
        long clicked;
        if (query.moveToNext() && query.getCount() > 0) {
            int columnIndex = query.getColumnIndex("requested");
            requested = columnIndex != -1 ? query.getLong(columnIndex) : 0L;
            columnIndex = query.getColumnIndex("loaded");
            loaded = columnIndex != -1 ? query.getLong(columnIndex) : 0L;
            columnIndex = query.getColumnIndex("shown");
            shown = columnIndex != -1 ? query.getLong(columnIndex) : 0L;
            columnIndex = query.getColumnIndex("clicked");
            clicked = columnIndex != -1 ? query.getLong(columnIndex) : 0L;
        } else {
            requested = 0L;
            loaded = 0L;
            shown = 0L;
            clicked = 0L;
        }
        if (!query.isClosed()) {
            query.close();
        }
        return new AdCounts(requested, loaded, shown, clicked);
    }

    /**
     * The update has no WHERE clause and so writes every adtimes row; it reports success only when
     * exactly one row was changed.
     */
    public final boolean saveAdTimes(AdRecord adRecord) {
        SQLiteDatabase writableDatabase = getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("atu", Integer.valueOf(adRecord.slot));
        contentValues.put("lac", Long.valueOf(adRecord.lastClickTime));
        contentValues.put("las", Long.valueOf(adRecord.lastShownTime));
        contentValues.put("lar", Long.valueOf(adRecord.loadStartTime));
        contentValues.put("raslas", Integer.valueOf(adRecord.pendingCount));
        return writableDatabase.update("adtimes", contentValues, null, null) == 1;
    }

    /**
     * Reads the first adtimes row into an AdRecord, using slot 1 and zero times when the row is
     * missing.
     */
    public final AdRecord getAdTimes() {
        SQLiteDatabase readableDatabase = getReadableDatabase();
        Cursor query = readableDatabase.query("adtimes", new String[]{"_id", "atu", "lac", "las", "lar", "raslas"}, null, null, null, null, "_id ASC");
        int atu = 1;
        long lar;
        long las;
        long lac;
        int raslas;
        if (query.moveToNext() && query.getCount() > 0) {
            int columnIndex = query.getColumnIndex("atu");
            if (columnIndex != -1) {
                atu = query.getInt(columnIndex);
            }
            columnIndex = query.getColumnIndex("lar");
            lar = columnIndex != -1 ? query.getLong(columnIndex) : 0L;
            columnIndex = query.getColumnIndex("las");
            las = columnIndex != -1 ? query.getLong(columnIndex) : 0L;
            columnIndex = query.getColumnIndex("lac");
            lac = columnIndex != -1 ? query.getLong(columnIndex) : 0L;
            columnIndex = query.getColumnIndex("raslas");
            raslas = columnIndex != -1 ? query.getInt(columnIndex) : 0;
        } else {
            lar = 0L;
            las = 0L;
            lac = 0L;
            atu = 1;
            raslas = 0;
        }
        if (!query.isClosed()) {
            query.close();
        }
        // Stored times from before a reboot lie in the future; fall back to one day and 21 days ago.
        long elapsedRealtime = SystemClock.elapsedRealtime();
        // With the clock at 5,000,000 ms and a stored lar of 9,000,000, the difference is
        // negative, so lar becomes 5,000,000 - 86,400,000. lac is passed through without this
        // check.
        long checkedLar = elapsedRealtime - lar < 0L ? elapsedRealtime - 86400000L : lar;
        long checkedLas = elapsedRealtime - las < 0L ? elapsedRealtime - 1814400000L : las;
        return new AdRecord(atu, checkedLar, checkedLas, lac, raslas);
    }

    /**
     * Decodes the newest signature row of the book into BitmapHolder.bitmap. A NULL blob clears
     * it; a missing row or an undecodable blob keeps the previous bitmap. Always returns true.
     */
    public final boolean loadSignature(int bookNo) {
        Cursor query = getReadableDatabase().query("signature", new String[]{"_id", "book", "signature"}, "book = ?", new String[]{Integer.toString(bookNo)}, null, null, "_id DESC");
        if (query.moveToNext() && query.getCount() > 0 && query.getColumnIndex("signature") != -1) {
            byte[] blob = query.getBlob(query.getColumnIndex("signature"));
            if (blob != null) {
                Bitmap decodeByteArray = BitmapFactory.decodeByteArray(blob, 0, blob.length);
                if (decodeByteArray != null) {
                    BitmapHolder.bitmap = decodeByteArray;
                }
            } else {
                BitmapHolder.bitmap = null;
            }
        }
        if (!query.isClosed()) {
            query.close();
        }
        return true;
    }

    /**
     * Stores the book's preset signature as a new row, as saveLogo does; loadSignature picks the
     * newest.
     */
    public final boolean saveSignature(int bookNo, Bitmap signature) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // signature must not be null; it is compressed as PNG, where the quality value has no
        // effect.
        signature.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
        ContentValues contentValues = new ContentValues();
        contentValues.put("book", Integer.valueOf(bookNo));
        contentValues.put("signature", byteArrayOutputStream.toByteArray());
        // Returns true when the new row received a positive id.
        return getWritableDatabase().insert("signature", null, contentValues) > 0L;
    }

    /**
     * Deletes a book's rows: its settings, its receipts with their items, its logo and signature.
     */
    public final void removeBook(int bookNo) {
        String[] args = {String.valueOf(bookNo)};
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            // Item lines go first because their subquery needs the receipt rows that the next
            // delete removes.
            db.delete("receipt_item", "rec_id IN (SELECT _id FROM receipt WHERE book = ?)", args);
            // The suggestion tables, the pwd row and the ad tables are not tied to a book and are
            // left as they are.
            for (String table : new String[]{"receipt", "settings", "logo", "signature"}) {
                db.delete(table, "book = ?", args);
            }
            // All the deletes commit together; an exception rolls them back in endTransaction.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Counts rows in one of the three suggestion tables; any other name returns 0 without running
     * a query.
     */
    public final int countRows(String table) {
        String sql;
        switch (table) {
            case "receipt_items":
                // FTS tables have no _id, so their rowid is selected.
                sql = "SELECT rowid FROM receipt_items";
                break;
            case "received_for":
                sql = "SELECT rowid FROM received_for";
                break;
            case "received_from":
                sql = "SELECT rowid FROM received_from";
                break;
            default:
                sql = null;
                break;
        }
        int count = 0;
        if (!TextUtils.isEmpty(sql)) {
            Cursor rawQuery = getReadableDatabase().rawQuery(sql, null);
            count = rawQuery.getCount();
            if (!rawQuery.isClosed()) {
                rawQuery.close();
            }
        }
        return count;
    }

    /**
     * Deletes the first row of a suggestion table whose text equals description, and also cost for
     * receipt_items. Returns the delete's row count, or -1 when nothing matched, the name is not
     * one of the three tables, or the query failed and was logged.
     */
    public final int deleteRow(String table, String description, String cost) {
        SQLiteDatabase writableDatabase = getWritableDatabase();
        String logTag = "DBH_rSI_";
        String[] columns;
        String[] selectionArgs;
        String selection;
        if (table.equals("receipt_items")) {
            logTag = logTag + "a";
            columns = new String[]{"rowid", "description", "cost"};
            selectionArgs = new String[]{description, cost};
            // Plain equality, not MATCH, so only exact text is found; FTS tables answer such a
            // filter with a full scan.
            selection = "description = ? and cost = ?";
        } else if (table.equals("received_for") || table.equals("received_from")) {
            logTag = logTag + "b";
            columns = new String[]{"rowid", "description"};
            selectionArgs = new String[]{description};
            selection = "description = ?";
        } else {
            // Any other table name leaves columns and selection null, so the query selects every
            // column with no filter and finds no rowid column to delete by.
            columns = null;
            selectionArgs = null;
            selection = null;
        }
        int deletedRows = -1;
        try {
            logTag = logTag + "c";
            Cursor query = writableDatabase.query(table, columns, selection, selectionArgs, null, null, null);
            // Only the first match is deleted; exact duplicates remain.
            if (query.moveToFirst() && query.getColumnIndex("rowid") != -1) {
                long rowId = query.getLong(query.getColumnIndex("rowid"));
                if (rowId > 0L) {
                    deletedRows = writableDatabase.delete(table, "rowid = ?", new String[]{String.valueOf(rowId)});
                }
            }
            if (!query.isClosed()) {
                query.close();
            }
        } catch (SQLiteException e) {
            // The tag letters show which branch ran and that the query was reached.
            com.crashlytics.android.Crashlytics.log(logTag + "_S(" + selection + ")");
            com.crashlytics.android.Crashlytics.logException(e);
        }
        return deletedRows;
    }

    /**
     * Returns the stored description whose text equals description, and also cost for
     * receipt_items, or null when none matches, the table name is unknown, or the query failed and
     * was logged. insertReceipt uses it to avoid adding a suggestion twice.
     */
    private static String findExistingValue(SQLiteDatabase db, String table, String description, String cost) {
        String existing = null;
        String logTag = "DBH_fOSI_";
        String[] columns;
        String[] selectionArgs;
        String selection;
        if (table.equals("receipt_items")) {
            logTag = logTag + "a";
            columns = new String[]{"description", "cost"};
            selectionArgs = new String[]{description, cost};
            // Equality on FTS columns scans the whole table instead of using the index, but it
            // compares whole text, unlike the token MATCH searchEntries uses.
            selection = "description = ? and cost = ?";
        } else if (!table.equals("received_for") && !table.equals("received_from")) {
            columns = null;
            selectionArgs = null;
            selection = null;
        } else {
            logTag = logTag + "b";
            columns = new String[]{"description"};
            selectionArgs = new String[]{description};
            selection = "description = ?";
        }
        Cursor cursor;
        if (columns != null) {
            try {
                logTag = logTag + "c";
                cursor = db.query(table, columns, selection, selectionArgs, null, null, null);
            } catch (SQLiteException e) {
                com.crashlytics.android.Crashlytics.log(logTag + "_S(" + selection + ")");
                com.crashlytics.android.Crashlytics.logException(e);
                cursor = null;
            }
        } else {
            cursor = null;
        }
        if (cursor != null) {
            if (cursor.moveToFirst() && cursor.getColumnIndex("description") != -1) {
                existing = cursor.getString(cursor.getColumnIndex("description"));
            }
            if (!cursor.isClosed()) {
                cursor.close();
            }
        }
        return existing;
    }

    /**
     * Returns a cursor over suggestions: every row sorted when description is empty, otherwise
     * rows whose words start with the trimmed description. The cursor is already on its first row,
     * the caller must close it, and it is null if the query failed.
     */
    public static Cursor searchEntries(SQLiteDatabase db, String table, String description, String cost) {
        Cursor cursor = null;
        // Empty input lists the whole table: receipt_items sorted by description and then cost,
        // any other name by description only.
        if (TextUtils.isEmpty(description)) {
            String logTag;
            String[] columns;
            String orderBy;
            if (table.equals("receipt_items")) {
                logTag = "DBH_gLSI_" + "a";
                columns = new String[]{"rowid", "description", "cost"};
                orderBy = "description ASC, cost DESC";
            } else {
                logTag = "DBH_gLSI_" + "b";
                columns = new String[]{"rowid", "description"};
                orderBy = "description ASC";
            }
            try {
                logTag = logTag + "c";
                cursor = db.query(table, columns, null, null, null, null, orderBy);
            } catch (SQLiteException e) {
                com.crashlytics.android.Crashlytics.log(logTag + "_S");
                com.crashlytics.android.Crashlytics.logException(e);
            }
            if (cursor != null) {
                cursor.moveToFirst();
            }
            return cursor;
        }
        String logTag = "DBH_gLSI_" + "d";
        // The term is trimmed before it becomes part of the MATCH expression.
        String term = trimOrNull(description);
        int tableType;
        // tableType picks the query form: 0 for item suggestions, 1 and 2 for the two one-column
        // text tables, -1 for anything else.
        switch (table) {
            case "receipt_items":
                tableType = 0;
                break;
            case "received_for":
                tableType = 1;
                break;
            case "received_from":
                tableType = 2;
                break;
            default:
                tableType = -1;
                break;
        }
        String sql;
        String[] selectionArgs;
        if (tableType == 1 || tableType == 2) {
            logTag = logTag + "j";
            // The tag letters only record whether the term holds an apostrophe; the SQL is the
            // same either way, since the term is bound as an argument.
            if (term.contains("'")) {
                logTag = logTag + "k";
            } else {
                logTag = logTag + "l";
            }
            // The table name comes only from the two names matched above. The trailing * makes an
            // FTS prefix query, so "cof" finds "coffee"; words in the term are still parsed as FTS
            // query syntax even though it is bound.
            sql = "SELECT rowid AS _id, description FROM " + table + " WHERE description MATCH ? ORDER BY description ASC";
            selectionArgs = new String[]{term + "*"};
        } else if (tableType == 0) {
            logTag = logTag + "e";
            if (!TextUtils.isEmpty(cost)) {
                String trimmedCost = trimOrNull(cost);
                if (term.contains("'")) {
                    logTag = logTag + "h";
                } else {
                    logTag = logTag + "i";
                }
                // With a cost, both columns must match as whole tokens, with no *, and the two
                // rowid subqueries intersect the matches. The upgrade and repair code call this
                // form to check for an existing pair.
                sql = "SELECT rowid, description, cost FROM receipt_items WHERE rowid IN (SELECT rowid from receipt_items"
                        + " WHERE description MATCH ?"
                        + " AND rowid IN (SELECT rowid FROM receipt_items WHERE cost MATCH ?))";
                selectionArgs = new String[]{term, trimmedCost};
            } else {
                if (term.contains("'")) {
                    logTag = logTag + "f";
                } else {
                    logTag = logTag + "g";
                }
                // rowid is aliased as _id, the column name Android's CursorAdapter requires,
                // unlike the cost form above.
                sql = "SELECT rowid AS _id, description, cost FROM " + table + " WHERE description MATCH ? ORDER BY description ASC, cost DESC";
                selectionArgs = new String[]{term + "*"};
            }
        } else {
            sql = null;
            selectionArgs = null;
        }
        try {
            logTag = logTag + "m";
            cursor = db.rawQuery(sql, selectionArgs);
        } catch (SQLiteException e) {
            com.crashlytics.android.Crashlytics.log(logTag + "_S(" + sql + ")");
            com.crashlytics.android.Crashlytics.logException(e);
        }
        if (cursor != null) {
            // moveToFirst lets callers read at once; its result is ignored, so an empty cursor is
            // returned too.
            cursor.moveToFirst();
        }
        return cursor;
    }

    /**
     * Trims while keeping null as null, so NOT NULL columns still reject a missing value.
     */
    private static String trimOrNull(String str) {
        return str != null ? str.trim() : null;
    }
}
