/*
 * Stores one settings row per device address in a local SQLite table and maps rows to and from
 * DeviceSettingsRecord objects. initialize must run once to create the singleton and its helper,
 * and getInstance then hands out that singleton. openDatabase must come before every query or
 * write, because they all use the shared database field. Lookups scan the whole table and compare
 * addresses in Java, while deletes and updates match the address column in SQL. addDevice gives a
 * new device a row of defaults, loadRecord turns stored sentinel values into usable times, and
 * updateRecord writes every column back.
 */
package com.valrolio.rtrivr2.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.RingtoneManager;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 管理数据库的增删改查
 */

public class DeviceSettingsDatabase {

    /**
     * Singleton created by the first initialize call; getInstance throws until it exists.
     */
    private static DeviceSettingsDatabase instance;

    /**
     * Static helper built from the database name and the table's create statement; openDatabase
     * gets the writable connection from it.
     */
    private static SettingsDbHelper dbHelper;

    /**
     * Shared connection used by every query and write in this class; it is null until the first
     * openDatabase and is closed when the open count drops back to zero.
     */
    private SQLiteDatabase database;

    /**
     * Number of openDatabase calls not yet matched by closeDatabase.
     */
    private AtomicInteger openCount = new AtomicInteger();

    /**
     * Target that fillRecord writes into. loadRecord and addDevice replace it with a fresh record
     * before each fill, so any new caller of fillRecord must do the same.
     */
    private DeviceSettingsRecord record;

    /**
     * Only the first call builds anything; later calls, even with another Context, do nothing.
     * Being synchronized keeps two threads from both seeing a null instance.
     */
    public static synchronized void initialize(Context context){
        if (instance == null){
            // DEVADDRESSAB is the lookup key but has no UNIQUE constraint, so the existence check
            // in addDevice is what keeps one row per address.
            instance = new DeviceSettingsDatabase();
            // init table
            String createSql =
                    "CREATE TABLE IF NOT EXISTS settingstable"
                            + "("
                            + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "

                            + "DEVADDRESSAB TEXT, "
                            + "ANTILOSTENABLE INTEGER, "
                            + "MOBILELOSTENABLE INTEGER, "
                            + "MOBILEVIBRATOR INTEGER, "

                            + "MOBLIELIGHT INTEGER, "
                            + "ANTILOSTZOONENABLE INTEGER, "
                            + "ANTILOSTLEVEL INTEGER, "
                            + "MOBILEALARMSRC TEXT, "

                            + "SAFEZOON_WIFI TEXT, "
                            + "IMAGEBACKGROUNDPATH TEXT, "
                            + "SAFETIME_ENABLE INTEGER, "
                            + "SAFETIME_START INTEGER, "

                            + "SAFETIME_STOP INTEGER, "
                            + "MOBILEDISCNOTIFICATION INTEGER, "
                            + "CUBEMOBILEDISCNOTIFICATION INTEGER"
                            + ")";
            dbHelper = new SettingsDbHelper(context, "dev_settings", createSql);
        }
    }

    /**
     *必须首先调用initialize(..)方法
     * */
    public static synchronized DeviceSettingsDatabase getInstance() {
        // Throws instead of creating the instance lazily, because building it needs the Context
        // that only initialize receives.
        if (instance == null) {
            throw new IllegalStateException(DeviceSettingsDatabase.class.getSimpleName() +
                    " is not initialized, call initializeInstance(..) method first.");
        }
        return instance;
    }

    /**
     * 执行sql语句查询
     *
     * */
    private Cursor queryAll() {
        // Returns a cursor over every row and column, and the caller must close it. It needs
        // openDatabase first, since database is null before that.
        final String sql = "SELECT * FROM settingstable";
        final Cursor cursor = database.rawQuery(sql, null);
        return cursor;
    }


    /**
     * 解析数据库数据
     * */
    private List<DeviceSettingsRecord> loadAll() {

        // Builds one record per row that holds only the address, so every other field keeps the
        // constructor defaults. deleteAll, its only caller, needs just the addresses.
        final List<DeviceSettingsRecord> records = new ArrayList<DeviceSettingsRecord>();
        final Cursor cursor = queryAll();

        if (cursor != null) {
            while (cursor.moveToNext()) {
                DeviceSettingsRecord settingsRecord = new DeviceSettingsRecord();
                final int addrIndex = cursor.getColumnIndex("DEVADDRESSAB");
                final String address = cursor.getString(addrIndex);
                settingsRecord.setAddress(address);
                records.add(settingsRecord);
            }
            cursor.close();
        }
        return records;
    }

    /**必须首先调用openDatabase()方法 */
    public DeviceSettingsRecord loadRecord(String deviceAddress) {
        // fillRecord's found flag is dropped. When no row matches, the caller gets the constructor
        // defaults with a null address, so a null getAddress() is how to detect that case.
        record = new DeviceSettingsRecord();
        fillRecord(deviceAddress);
        return record;
    }


    /**
     * 在使用db的方法之前先调用
     */
    public synchronized SQLiteDatabase openDatabase() {
        // Only the first of nested opens asks the helper for a connection, and later callers get
        // the same object. Example: open, open, close leaves the count at 1 and the connection
        // open.
        if (openCount.incrementAndGet() == 1) {
            // Opening new database
            database = dbHelper.getWritableDatabase();
        }

        return database;
    }

    /**fill record*/
    private boolean fillRecord(String deviceAddress) {

        // Scans all rows and matches in Java. The first row whose address equals deviceAddress wins,
        // and later duplicates are ignored.
        final Cursor cursor = queryAll();
        boolean found = false;

        while (cursor.moveToNext()) {
            // safe time
            final int safetimeEnableIndex = cursor.getColumnIndex("SAFETIME_ENABLE");
            int safetimeEnable = cursor.getInt(safetimeEnableIndex);

            final int safetimeStartIndex = cursor.getColumnIndex("SAFETIME_START");
            int safetimeStart = cursor.getInt(safetimeStartIndex);
            // A negative start is the -1 unset marker written by addDevice. It becomes 1320, that
            // is 22:00 counted in minutes past midnight.
            if (safetimeStart < 0) {
                safetimeStart = 22 * 60 + 0;
            }
            final int safetimeStopIndex = cursor.getColumnIndex("SAFETIME_STOP");
            int safetimeStop = cursor.getInt(safetimeStopIndex);
            // The -1 unset marker becomes 480, that is 8:00 in minutes past midnight.
            if (safetimeStop < 0) {
                safetimeStop = 8 * 60 + 0;
            }
            // Any flag value other than 0 or 1 is read as 0, disabled.
            if (safetimeEnable < 0 || safetimeEnable > 1) {
                safetimeEnable = 0;
            }
            // add device address
            final int devAddrIndex = cursor.getColumnIndex("DEVADDRESSAB");
            final String address = cursor.getString(devAddrIndex);
            // antilost measure
            final int rtrivrNotificationIndex = cursor.getColumnIndex("ANTILOSTENABLE");
            // Flags are stored as integers, and any positive value counts as true, so 0 and
            // negatives read as false.
            boolean isRtrivrNotification = (cursor.getInt(rtrivrNotificationIndex) > 0);

            // mobile notification
            final int mobileNotificationIndex = cursor.getColumnIndex("MOBILELOSTENABLE");
            boolean isMobileNotification = (cursor.getInt(mobileNotificationIndex) > 0);

            // mobile vibrator
            final int mobileVibratorIndex = cursor.getColumnIndex("MOBILEVIBRATOR");
            boolean isMobileVibrator = (cursor.getInt(mobileVibratorIndex) > 0);

            // mobile light
            final int mobileLightIndex = cursor.getColumnIndex("MOBLIELIGHT");
            boolean isMobileLight = (cursor.getInt(mobileLightIndex) > 0);

            final int antilostZoonEnableIndex = cursor.getColumnIndex("ANTILOSTZOONENABLE");
            boolean isAntilostZoonEnable = (cursor.getInt(antilostZoonEnableIndex) > 0);

            final int antilostLevelIndex = cursor.getColumnIndex("ANTILOSTLEVEL");
            int antilostLevel = cursor.getInt(antilostLevelIndex);

            final int mobileAlarmSrcIndex = cursor.getColumnIndex("MOBILEALARMSRC");
            String mobileAlarmSrc = cursor.getString(mobileAlarmSrcIndex);
            // Null strings become empty, so a loaded record never returns null from these three
            // getters.
            if (mobileAlarmSrc == null) {
                mobileAlarmSrc = "";
            }

            final int imageBackgroundPathIndex = cursor.getColumnIndex("IMAGEBACKGROUNDPATH");
            String imageBackgroundPath = cursor.getString(imageBackgroundPathIndex);
            if (imageBackgroundPath == null) {
                imageBackgroundPath = "";
            }
            final int safezoonWifiIndex = cursor.getColumnIndex("SAFEZOON_WIFI");
            String safezoonWifi = cursor.getString(safezoonWifiIndex);
            if (safezoonWifi == null) {
                safezoonWifi = "";
            }

            final int mobileDisconnectionIndex = cursor.getColumnIndex("MOBILEDISCNOTIFICATION");
            boolean isMobileDisconnection = (cursor.getInt(mobileDisconnectionIndex) > 0);

            final int cubeMobileDisconnectionIndex = cursor.getColumnIndex("CUBEMOBILEDISCNOTIFICATION");
            boolean isCubeMobileDisconnection = (cursor.getInt(cubeMobileDisconnectionIndex) > 0);

            // Exact String.equals match. Values are computed above for every row, but they are
            // copied into record only on a match, and the loop stops there.
            if (address.equals(deviceAddress)) {
                record.setAddress(address);
                record.setRtrivrNotification(isRtrivrNotification);
                record.setMobileNotification(isMobileNotification);
                record.setMobileVibrator(isMobileVibrator);
                record.setMobileLight(isMobileLight);
                record.setAntilostZoonEnable(isAntilostZoonEnable);
                record.setAntilostLevel(antilostLevel);
                record.setMobileAlarmSrc(mobileAlarmSrc);

                record.setImageBackgroundPath(imageBackgroundPath);
                record.setSafezoonWifi(safezoonWifi);
                record.setSafetimeStart(safetimeStart);//占位22:00
                record.setSafetimeStop(safetimeStop);//占位8:00
                record.setSafetimeEnable(safetimeEnable);
                record.setMobileDisconnection(isMobileDisconnection);
                record.setCubeMobileDisconnection(isCubeMobileDisconnection);

                found = true;
                break;
            }
        }
        // Reached on both the found and the not-found path, so the cursor is always released.
        cursor.close();
        return found;
    }

    /**删除数据*/
    public void deleteAll() {

        // Deletes address by address. An address held by several rows is wiped on its first
        // delete, and the later calls for it match nothing. An empty table issues no deletes.
        List<DeviceSettingsRecord> records = loadAll();

        for (int index=0; index < records.size(); index ++) {
            DeviceSettingsRecord record = records.get(index);
            final String address = record.getAddress();
            deleteByAddress(address);
        }
    }

    /**关闭数据库*/
    public synchronized void closeDatabase() {
        // Each openDatabase needs exactly one matching call here. Only the call that brings the
        // count to zero closes the shared connection, and database must be reopened before any
        // further use.
        if (openCount.decrementAndGet() == 0) {
            // Closing database
            database.close();
        }
    }

    /**
     * 添加数据
     * */
    public boolean addDevice(Context context, String address) {

        // fillRecord serves as the existence check. It fills a fresh record, so the one last
        // returned by loadRecord keeps its fields.
        record = new DeviceSettingsRecord();
        boolean result = fillRecord(address);
        if (result) {
            // exist in db, no insert
            return false;
        }

        // default ringtone uri
        String ringtoneUri = getDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE);
        if (ringtoneUri == null) {
            ringtoneUri = "";
        }
        // add values
        final ContentValues values = new ContentValues();
        // Safetime starts disabled with -1 start and stop, which fillRecord reads as 22:00 and
        // 8:00. Mobile loss alert, vibration and light start on, and the level is 6. The light
        // flag here is 1, while a DeviceSettingsRecord from its constructor starts with light off.
        values.put("DEVADDRESSAB", address);
        values.put("SAFETIME_ENABLE", 0);
        values.put("SAFETIME_START", -1);
        values.put("SAFETIME_STOP", -1);

        values.put("ANTILOSTENABLE", 0);
        values.put("MOBILELOSTENABLE", 1);
        values.put("MOBILEVIBRATOR", 1);
        values.put("MOBLIELIGHT", 1);

        values.put("ANTILOSTZOONENABLE", 0);
        values.put("ANTILOSTLEVEL", 6);
        values.put("MOBILEALARMSRC", ringtoneUri);
        values.put("IMAGEBACKGROUNDPATH", "");

        values.put("SAFEZOON_WIFI", "");
        values.put("MOBILEDISCNOTIFICATION", 0);
        values.put("CUBEMOBILEDISCNOTIFICATION", 0);

        // The returned row id is not examined, so the method returns true whenever it reaches this
        // point.
        database.insert("settingstable", null, values);
        return true;
    }

    /**
     * 获取默认铃声的路径
     * */
    private String getDefaultRingtoneUri(Context context, int type) {
        // RingtoneManager returns null when no default of the given type is set; this method
        // passes that on as null.
        Uri defaultUri = RingtoneManager.getActualDefaultRingtoneUri(context, type);
        if (defaultUri != null && defaultUri.toString() != null) {
            return defaultUri.toString();
        } else {
            return null;
        }
    }

    /**
     * Removes every row whose address matches, duplicates included. The address is bound as an
     * argument rather than spliced into the SQL text.
     */
    public void deleteByAddress(String address) {

        String clause = "DEVADDRESSAB=?";
        database.delete("settingstable", clause, new String[] { address });

    }

    /**
     * Overwrites every settings column of the rows that match the record's address. If none match,
     * nothing is written and no row is created, so addDevice must run first. Safetime values are
     * written as held: after a loadRecord turns -1 into 1320, this stores 1320 and the unset
     * marker is gone.
     */
    public void updateRecord(DeviceSettingsRecord record) {
        // update sql
        final ContentValues values = new ContentValues();

        int safetimeEnable = record.getSafetimeEnable();
        values.put("SAFETIME_ENABLE", safetimeEnable);

        int safetimeStart = record.getSafetimeStart();
        values.put("SAFETIME_START", safetimeStart);

        int safetimeStop = record.getSafetimeStop();
        values.put("SAFETIME_STOP", safetimeStop);

        final String address = record.getAddress();
        // The address is both written and used in the where clause, so an update never moves a row
        // to another address.
        values.put("DEVADDRESSAB", address);

        final boolean isRtrivrNotification = record.isRtrivrNotification();
        // Booleans go in as Boolean values, stored as 1 or 0, which fillRecord reads back with a
        // greater-than-zero test.
        values.put("ANTILOSTENABLE", isRtrivrNotification);
        final boolean isMobileNotification = record.isMobileNotification();
        values.put("MOBILELOSTENABLE", isMobileNotification);

        final boolean isMobileVibrator = record.isMobileVibrator();
        values.put("MOBILEVIBRATOR", isMobileVibrator);

        final boolean isMobileLight = record.isMobileLight();
        values.put("MOBLIELIGHT", isMobileLight);

        final boolean isAntilostZoonEnable = record.isAntilostZoonEnable();
        values.put("ANTILOSTZOONENABLE", isAntilostZoonEnable);

        int antilostLevel = record.getAntilostLevel();
        values.put("ANTILOSTLEVEL", antilostLevel);
        final String mobileAlarmSrc = record.getMobileAlarmSrc();
        values.put("MOBILEALARMSRC", mobileAlarmSrc);

       final String imageBackgroundPath = record.getImageBackgroundPath();
       values.put("IMAGEBACKGROUNDPATH", imageBackgroundPath);

       final String safezoonWifi = record.getSafezoonWifi();
       values.put("SAFEZOON_WIFI", safezoonWifi);

        final boolean mobileDisconnection = record.isMobileDisconnection();
        values.put("MOBILEDISCNOTIFICATION", mobileDisconnection);

       final boolean cubeMobileDisconnection = record.isCubeMobileDisconnection();
       values.put("CUBEMOBILEDISCNOTIFICATION", cubeMobileDisconnection);

        String clause = "DEVADDRESSAB=?";
        database.update("settingstable", values, clause, new String[] { record.getAddress() });

    }
}
