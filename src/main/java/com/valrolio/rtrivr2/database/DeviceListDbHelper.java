/*
 * Creates and migrates the dev_list schema for ConnectedRecordDao through SQLiteOpenHelper at
 * schema version 5. The caller supplies the CREATE statement, which is stored in a static field
 * and run by onCreate the first time the database file is opened. onUpgrade adds the columns that
 * older versions lack.
 */
package com.valrolio.rtrivr2.database;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DeviceListDbHelper extends SQLiteOpenHelper {
    /**
     * Static, so the most recently constructed helper's statement is the one every instance runs.
     */
    private static String createSql;
    public DeviceListDbHelper(Context context, String name, String create) {
        this(context, name, 5);
        // This is set after the super constructor returns, which is still early enough: onCreate
        // runs only when the database is first opened for reading or writing.
        createSql = create;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        try {
            // An SQLException here is swallowed, which would leave the database without the table.
            db.execSQL(createSql);
        } catch (SQLException e)
        {
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The cases have no breaks, so they fall through and an old version runs every later step.
        // From version 3, RINGTONEMAX and then RINGTONEVOL are added; from version 1, all eight
        // columns are added. Each ALTER has its own try, so one failure, such as an already
        // existing column, does not skip the rest. Any other old version changes nothing.
        switch (oldVersion)
        {
            case 1:
                try {
                    db.execSQL("alter table connected_record add column PRODUCTNAME text");
                } catch (Exception ex) {}
                try {
                    db.execSQL("alter table connected_record add column PROFILENAME text");
                } catch (Exception ex) {}
            case 2:
                try {
                    db.execSQL("alter table connected_record add column HARDWARE text");
                } catch (Exception ex) {}
                try {
                    db.execSQL("alter table connected_record add column PRODUCTTYPE text");
                } catch (Exception ex) {}
                try {
                    db.execSQL("alter table connected_record add column ISNETMAC text");
                } catch (Exception ex) {}
                try {
                    db.execSQL("alter table connected_record add column CATEGORY text");
                } catch (Exception ex) {}
            case 3:
                try {
                    db.execSQL("alter table connected_record add column RINGTONEMAX INTEGER");
                } catch (Exception ex) {}
            case 4:
                try {
                    db.execSQL("alter table connected_record add column RINGTONEVOL INTEGER");
                } catch (Exception ex) {}
                break;
        }

    }

    public DeviceListDbHelper(Context context, String name, int version) {
        this(context, name, null, version);
    }

    public DeviceListDbHelper(Context context,String name, SQLiteDatabase.CursorFactory cursorFactory, int version) {
            super(context, name, cursorFactory, version);
    }

}
