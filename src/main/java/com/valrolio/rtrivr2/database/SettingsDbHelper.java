/*
 * Creates and migrates a settings database at schema version 3, using a CREATE statement supplied
 * by the caller. The statement sits in a static field read by onCreate, which also runs again when
 * the stored version is newer than 3. onUpgrade adds columns to settingstable according to the
 * version being upgraded from.
 */
package com.valrolio.rtrivr2.database;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class SettingsDbHelper extends SQLiteOpenHelper {
    private static String createSql;

    public SettingsDbHelper(final Context context, final String name, final String create) {
        this(context, name, 3);
        // Static, so every instance runs the statement from the most recently constructed helper.
        SettingsDbHelper.createSql = create;
    }

    public void onCreate(final SQLiteDatabase db) {
        try {
            db.execSQL(SettingsDbHelper.createSql);
        }
        catch (final SQLException ex) {}
    }

    public void onDowngrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
        // On a downgrade from a version above 3, the CREATE statement runs again. What that
        // changes depends on the statement, and any SQLException is ignored.
        this.onCreate(db);
    }

    public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
        // From version 1, SAFEZOON_WIFI is added and control falls into case 2, whose break leaves
        // only the switch, so the six ALTERs below run. From version 2, only those six run. Any
        // other old version breaks out of the labeled block and nothing runs. These statements
        // have no try, so any failure propagates.
        upgrade: {
            switch (oldVersion) {
                case 1: {
                    db.execSQL("alter table settingstable add column SAFEZOON_WIFI text");
                }
                case 2:
                    break;
                default:
                    break upgrade;
            }
            db.execSQL("alter table settingstable add column SAFETIME_ENABLE INTEGER");
            db.execSQL("alter table settingstable add column SAFETIME_START INTEGER");
            db.execSQL("alter table settingstable add column SAFETIME_STOP INTEGER");
            db.execSQL("alter table settingstable add column MOBILEDISCNOTIFICATION INTEGER");
            db.execSQL("alter table settingstable add column CUBEMOBILEDISCNOTIFICATION INTEGER");
            db.execSQL("alter table settingstable add column IMAGEBACKGROUNDPATH text");
        }
    }

    public SettingsDbHelper(final Context context, final String name, final int version) {
        this(context, name, null, version);
    }

    public SettingsDbHelper(final Context context, final String name, final SQLiteDatabase.CursorFactory factory, final int version) {
        super(context, name, factory, version);
    }
}
