/*
 * SQLiteOpenHelper at version 2 that creates its table from a statement passed to the constructor.
 * createSql is static, so it holds whichever statement the most recent constructor call passed in.
 */
package com.valrolio.rtrivr2.database;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class SchemaOpenHelper extends SQLiteOpenHelper {

    private static String createSql;

    public SchemaOpenHelper(Context context, String name, String sql) {
        this(context, name, 2);
        // Assigning after the chained constructor is enough, because SQLiteOpenHelper runs
        // onCreate only when a connection is first requested.
        createSql = sql;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        try {
            // init table
            db.execSQL(createSql);

        } catch (SQLException e) {
        }

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only an upgrade from version 1 adds LOSTUTCTIME to lostrecordtable; a failed ALTER is
        // swallowed.
        if (oldVersion == 1) {
            try {
                db.execSQL("alter table lostrecordtable add column LOSTUTCTIME text");
            } catch (Exception e) {
            }
        }

    }

    public SchemaOpenHelper(Context context, String name, int version) {
        this(context, name, null, version);
    }

    public SchemaOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }
}
