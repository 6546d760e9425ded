/*
 * Keeps a history of lost-device events in a SQLite table, one row per event, with place, time and
 * coordinates stored as text. It is a singleton that initialize creates and getInstance returns.
 * Every query or write needs the shared connection from openDatabase, which is reference-counted
 * against closeDatabase. save appends a row, findByAddress scans the table and builds full records
 * for one device, and the delete methods remove rows by device address.
 */
package com.valrolio.rtrivr2.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 操纵丢失记录数据库的所有操作
 */

public class LostRecordDatabase {

    private static LostRecordDatabase instance;

    /**
     * Created as a SchemaOpenHelper at version 2, whose upgrade from version 1 adds the
     * LOSTUTCTIME column.
     */
    private static SQLiteOpenHelper dbHelper;

    private SQLiteDatabase database;
    /**
     * Counts openDatabase calls not yet closed; the connection opens when it reaches 1 and closes
     * when it returns to 0.
     */
    private AtomicInteger openCount = new AtomicInteger();

    /**
     * Only the first call has any effect; later calls keep the first helper and schema.
     */
    public static synchronized void initialize(Context context){
        if (instance == null){
            instance = new LostRecordDatabase();
            //匹配数据库字段
            final String createSql =
                    "CREATE TABLE IF NOT EXISTS lostrecordtable"
                            + "("
                            + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                            + "DEVADDRESS TEXT, "
                            + "DEVNAME TEXT, "
                            + "LOSTADDRESS TEXT, "

                            + "SUBADMINAREA TEXT, "
                            + "LOSTTIME TEXT, "
                            + "LOSTLATITUDE TEXT, "
                            + "LOSTLONGITUDE TEXT, "

                            + "LOSTUTCTIME TEXT"
                            + ")";

            dbHelper = new SchemaOpenHelper(context, "lostrecord", createSql);
        }

    }

    /**
     * Keeps only the address of each row, reading the name and dropping it. deleteAll is its only
     * caller.
     */
    private List<LostRecordData> loadAll() {

        final List<LostRecordData> records = new ArrayList<>();
        final Cursor cursor = queryAll();
        if (cursor != null) {
            while (cursor.moveToNext()) {
                LostRecordData record = new LostRecordData();
                // device address
                final int addrIndex = cursor.getColumnIndex("DEVADDRESS");
                String address = cursor.getString(addrIndex);
                //最新的设备昵称，不需要这个存储的值
                //device name
                final  int nameIndex = cursor.getColumnIndex("DEVNAME");
                //缓冲昵称
                String deviceName = cursor.getString(nameIndex);

                record.setDevAddress(address);
                records.add(record);
            }
            cursor.close();
        }

        return records;
    }

    /**
     * 设计模式之单例模式
     * */
    public static synchronized LostRecordDatabase getInstance() {
        if (instance == null) {
            throw new IllegalStateException(LostRecordDatabase.class.getSimpleName() +
                    " is not initialized, call initializeInstance(..) method first.");
        }
        return instance;
    }

    //查找数据库数据
    private Cursor queryAll() {
        // Needs openDatabase first, since database is null before that.
        final String sql = "SELECT * FROM lostrecordtable";
        // gets object Cursor, you should close it when not used anymore
        final Cursor cursor = database.rawQuery(sql, null);
        return cursor;
    }

    //根据规则查找数据
    public List<LostRecordData> findByAddress(String deviceAddress) {
        // Returns an empty list when no row matches, else the device's records newest first.
        // deviceAddress must not be null.
        final List<LostRecordData> records = new ArrayList<>();

        final Cursor cursor = queryAll();
        if (cursor != null) {

            while (cursor.moveToNext()) {
                LostRecordData record = new LostRecordData();
                // device address
                final int addrIndex = cursor.getColumnIndex("DEVADDRESS");
                String address = cursor.getString(addrIndex);
                // equals is called on the argument, so rows with a null address are skipped rather
                // than failing.
                if (deviceAddress.equals(address)) {
                    // device name
                    final int nameIndex = cursor.getColumnIndex("DEVNAME");
                    final String name = cursor.getString(nameIndex);
                    // lost housenumber
                    final int lostAddrIndex = cursor.getColumnIndex("LOSTADDRESS");
                    final String lostAddress = cursor.getString(lostAddrIndex);
                    // lost subAdminArea
                    final int subAdminAreaIndex = cursor.getColumnIndex("SUBADMINAREA");
                    String subAdminArea = cursor.getString(subAdminAreaIndex);
                    // lost time
                    final int lostTimeIndex = cursor.getColumnIndex("LOSTTIME");
                    final String lostTime = cursor.getString(lostTimeIndex);

                    // losted utctime
                    final  int utcIndex = cursor.getColumnIndex("LOSTUTCTIME");
                    final String utcTime  = cursor.getString(utcIndex);

                    // lost latitude
                    final int lostLatitudeIndex = cursor.getColumnIndex("LOSTLATITUDE");
                    final String latitude = cursor.getString(lostLatitudeIndex);
                    // lost longitude
                    final int lostLongitudeIndex = cursor.getColumnIndex("LOSTLONGITUDE");
                    final String longitude = cursor.getString(lostLongitudeIndex);

                    record.setDevAddress(address);
                    record.setName(name);
                    record.setLostAddress(lostAddress);
                    record.setSubAdminArea(subAdminArea);
                    record.setLostTime(lostTime);
                    record.setUtcTime(utcTime);
                    // Double.valueOf throws if the column is null or not a number. Rows written by
                    // save hold Double.toString output, so a latitude of 31.5 is stored as "31.5"
                    // and parses back to 31.5.
                    record.setLatitude(Double.valueOf(latitude));
                    record.setLongitude(Double.valueOf(longitude));
                    // Inserting at index 0 reverses cursor order: rows read as A, B, C give the
                    // list C, B, A.
                    records.add(0, record);

                }
            }
            cursor.close();
        }

        return records;
    }


    public synchronized SQLiteDatabase openDatabase() {
        if (openCount.incrementAndGet() == 1) {
            database = dbHelper.getWritableDatabase();
        }
        return database;
    }
    public synchronized void closeDatabase() {
        if (openCount.decrementAndGet() == 0) {
            database.close();
        }
    }

    /**
     * @param record install database one record
     * */
    //插入数据到数据库
    public boolean save(LostRecordData record) {

        // sql
        final ContentValues values = new ContentValues();

        values.put("DEVADDRESS", record.getDevAddress());

        values.put("DEVNAME", record.getName());
        values.put("LOSTADDRESS", record.getLostAddress());
        values.put("SUBADMINAREA", record.getSubAdminArea());
        values.put("LOSTTIME", record.getLostTime());
        values.put("LOSTUTCTIME", record.getUtcTime());
        // Stored as text through Double.toString, in the form findByAddress parses back with
        // Double.valueOf.
        values.put("LOSTLATITUDE", Double.toString(record.getLatitude()));
        values.put("LOSTLONGITUDE", Double.toString(record.getLongitude()));

        // saved ends true only if neither the insert call nor the update call threw. Any exception
        // is swallowed and reported as false.
        boolean saved = false;
        boolean inserted = false;
        // Stays -1 if insert throws, and the update then matches no row.
        long rowId = -1;
        try {
            rowId = database.insert("lostrecordtable", null, values);
            inserted = true;
        } catch (Exception e) {
        }

        try {

            // Runs after the insert and touches only the row it added, so the device's earlier
            // records keep their own values.
            database.update("lostrecordtable", values, "_id=?", new String[] { String.valueOf(rowId) });
            saved = inserted;

        } catch (Exception e) {
        }

        return saved;
    }

    //根据规则 删除表中的数据
    public void deleteByAddress(String deviceAddress) {
        // Removes every lost record of that device in one statement.
        database.delete("lostrecordtable", "DEVADDRESS=?", new String[] { deviceAddress });
    }

    //删除所有数据表中的数据
    /**
     * delete all records from database
     * */
    public void deleteAll() {
        // A device with three records appears three times here. The first delete removes all three
        // rows, and the other two calls match nothing.
        final List<LostRecordData> records = loadAll();
        for (int index = 0; index < records.size(); index ++) {
            LostRecordData record = records.get(index);
            deleteByAddress(record.getDevAddress());
        }
    }
}
