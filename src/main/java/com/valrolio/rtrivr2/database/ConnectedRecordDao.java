/*
 * Stores and reads remembered Bluetooth device records in the connected_record table of the
 * dev_list SQLite database, one row per device address. initialize must run once to build the
 * singleton and its DeviceListDbHelper. openDatabase must run before any query, insert, update or
 * delete, because all of them use the database field and only openDatabase sets it. Opens and
 * closes are reference counted, so each openDatabase call needs exactly one matching
 * closeDatabase. Reads apply defaults and range checks to each row before building
 * BleConnStateData objects, and deleteAll also clears preference keys derived from each address.
 */
package com.valrolio.rtrivr2.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.valrolio.rtrivr2.domain.BleConnStateData;
import com.valrolio.rtrivr2.util.PrefsHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class ConnectedRecordDao {
    /**
     * Singleton built by initialize and returned by getInstance.
     */
    private static ConnectedRecordDao instance;

    /**
     * Kept from the first initialize call only; later contexts are ignored. deleteAll uses it for
     * preference access.
     */
    private static Context appContext;
    /**
     * Shared helper, created once together with the singleton.
     */
    private static SQLiteOpenHelper dbHelper;
    private SQLiteDatabase database;
    /**
     * Number of openDatabase calls not yet matched by closeDatabase; the database stays open while
     * this is above zero.
     */
    private AtomicInteger openCount = new AtomicInteger();

    /**
     * The context and the instance are each set only once, so repeated calls have no further
     * effect.
     */
    public static synchronized void initialize(Context context) {
        if (appContext == null) {
            appContext = context;
        }
        if (instance == null) {
            instance = new ConnectedRecordDao();
            // The helper's schema version is fixed at 5 inside DeviceListDbHelper, and this CREATE
            // TABLE text runs only when the database file is first created.
            dbHelper = new DeviceListDbHelper(context, "dev_list",
                    "CREATE TABLE IF NOT EXISTS connected_record(_id INTEGER PRIMARY KEY AUTOINCREMENT, DEVADDRESS TEXT, DEVNAME TEXT, PRODUCTNAME TEXT, PROFILENAME TEXT, ISNETMAC INTEGER, PRODUCTTYPE TEXT, HARDWARE TEXT, CATEGORY TEXT, RINGTONEMAX INTEGER, RINGTONEVOL INTEGER)");
        }
    }

    public static synchronized ConnectedRecordDao getInstance() {
        // Throws IllegalStateException until initialize has run at least once.
        if (instance == null) {
            throw new IllegalStateException(ConnectedRecordDao.class.getSimpleName() +
                    " is not initialized, call initializeInstance(..) method first.");
        }
        return instance;
    }

    /**
     * Returns false without writing when containsRecord finds a row with the same address.
     * Otherwise inserts the row and returns true. RINGTONEMAX and RINGTONEVOL are not set here, so
     * they stay NULL until updateRingtoneMax or updateRingtoneVol writes them.
     */
    public boolean insertRecord(BleConnStateData connStateData) {
        if (containsRecord(connStateData)) {
            return false;
        }

        ContentValues values = new ContentValues();
        values.put("DEVADDRESS", connStateData.getAddress());
        values.put("DEVNAME", connStateData.getName());
        values.put("PRODUCTNAME", connStateData.getProductName());
        values.put("HARDWARE", connStateData.getHardware());
        values.put("ISNETMAC", connStateData.getIsNetMac());
        values.put("PRODUCTTYPE", connStateData.getHardware());
        values.put("CATEGORY", connStateData.getCategory());
        this.database.insert("connected_record", null, values);
        return true;
    }


    public List<BleConnStateData> getAllRecords() {
        List<BleConnStateData> records = new ArrayList<>();

        Cursor cursor = queryAll();
        while (cursor.moveToNext()) {
            String deviceAddress = cursor.getString(cursor.getColumnIndex("DEVADDRESS"));
            String deviceName = cursor.getString(cursor.getColumnIndex("DEVNAME"));
            String productName = cursor.getString(cursor.getColumnIndex("PRODUCTNAME"));
            String hardware = cursor.getString(cursor.getColumnIndex("HARDWARE"));

            // Missing optional columns are filled in: the product name falls back to the device
            // name, the hardware to "Nor_001", and the category to an empty string.
            if (productName == null) {
                productName = deviceName;
            }
            if (hardware == null) {
                hardware = "Nor_001";
            }
            int isNetMac = cursor.getInt(cursor.getColumnIndex("ISNETMAC"));
            String productType = cursor.getString(cursor.getColumnIndex("PRODUCTTYPE"));

            String category = cursor.getString(cursor.getColumnIndex("CATEGORY"));
            if (category == null) {
                category = "";
            }

            int ringtoneMax = cursor.getInt(cursor.getColumnIndex("RINGTONEMAX"));

            // Only 1 to 5 counts as a stored maximum. Any other value, for example 0 or 9, is
            // reported as 0.
            if (ringtoneMax < 1 || ringtoneMax > 5) {
                ringtoneMax = 0;
            }

            int ringtoneVol = cursor.getInt(cursor.getColumnIndex("RINGTONEVOL"));

            // Only 1 to 3 is kept as a volume, so a stored 4 is reported as 0.
            if (ringtoneVol < 1 || ringtoneVol > 3) {
                ringtoneVol = 0;
            }

            BleConnStateData connStateData = new BleConnStateData(deviceAddress, deviceName);
            connStateData.setProductName(productName);
            connStateData.setHardware(hardware);
            connStateData.setIsNetMac(isNetMac);
            connStateData.setCategory(category);
            connStateData.setRingtoneMax(ringtoneMax);
            connStateData.setRingtoneVol(ringtoneVol);

            records.add(connStateData);
        }

        // The cursor is closed only after every row has been copied into the list.
        cursor.close();
        return records;
    }


    /**
     * Matches rows by exact address text. If no row matches, nothing changes and no row is
     * inserted. The other update methods below work the same way, each writing one column.
     */
    public void updateHardware(BleConnStateData connStateData) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("HARDWARE", connStateData.getHardware());
        this.database.update("connected_record", contentValues, "DEVADDRESS=?", new String[]{connStateData.getAddress()});
    }


    /**
     * The first call (count 0 to 1) opens the writable database, and later calls return the same
     * handle. For example, open, open, close leaves the count at 1 and the database open; a second
     * close drops it to 0 and closes it.
     */
    public synchronized SQLiteDatabase openDatabase() {
        if (this.openCount.incrementAndGet() == 1) {
            this.database = dbHelper.getWritableDatabase();
        }
        return this.database;
    }

    public void updateDeviceName(BleConnStateData connStateData) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("DEVNAME", connStateData.getName());
        this.database.update("connected_record", contentValues, "DEVADDRESS=?", new String[]{connStateData.getAddress()});
    }

    public void updateRingtoneVol(BleConnStateData connStateData) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("RINGTONEVOL", connStateData.getRingtoneVol());
        this.database.update("connected_record", contentValues, "DEVADDRESS=?", new String[]{connStateData.getAddress()});
    }


    public void updateHardwareFromData(BleConnStateData connStateData) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("HARDWARE", connStateData.getHardware());
        this.database.update("connected_record", contentValues, "DEVADDRESS=?", new String[]{connStateData.getAddress()});
    }

    public void updateNetMac(BleConnStateData connStateData) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("ISNETMAC", connStateData.getIsNetMac());
        this.database.update("connected_record", contentValues, "DEVADDRESS=?", new String[]{connStateData.getAddress()});
    }

    /*
     * Update ringtone Max DB
     * */
    public void updateRingtoneMax(BleConnStateData connStateData) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("RINGTONEMAX", connStateData.getRingtoneMax());
        this.database.update("connected_record",contentValues,"DEVADDRESS=?",new String[]{connStateData.getAddress()});
    }


    /**
     * Reads only the address and name of each row and sets the product name and hardware to empty
     * strings. deleteAll needs nothing more than the address.
     */
    private List<BleConnStateData> getBasicRecords() {
        List<BleConnStateData> records = new ArrayList<>();
        Cursor cursor = queryAll();
        while (cursor.moveToNext()) {
            String deviceAddress = cursor.getString(cursor.getColumnIndex("DEVADDRESS"));
            String deviceName = cursor.getString(cursor.getColumnIndex("DEVNAME"));
            BleConnStateData connStateData = new BleConnStateData(deviceAddress, deviceName);
            connStateData.setProductName("");
            connStateData.setHardware("");

            records.add(connStateData);
        }

        cursor.close();
        return records;
    }

    /**
     * Returns every column of every row; the caller must close the cursor.
     */
    private Cursor queryAll() {
        return this.database.rawQuery("SELECT * FROM connected_record", null);
    }


    /**
     * Returns true at the first record that matches any of the rules below, and false for an empty
     * table.
     */
    public boolean hasDialogDevice() {
        boolean hasDialogCube = false;
        List<BleConnStateData> records = getAllRecords();
        for (int i = 0; i < records.size(); ++i) {
            BleConnStateData device = records.get(i);

            // Hardware labels are compared case-insensitively, using the defaulted hardware from
            // getAllRecords.
            if ("Dialog Semi".equalsIgnoreCase(device.getHardware()) || "Dia_001".equalsIgnoreCase(device.getHardware())) {
                hasDialogCube = true;
                break;
            }

            if ("585 rtrivr2".equalsIgnoreCase(device.getHardware()) || "Da580 bga".equalsIgnoreCase(device.getHardware())) {
                hasDialogCube = true;
                break;
            }


            // Checks the first two characters of the address after lower-casing, so "AA:12:..."
            // gives "aa" and matches. Every stored address must have at least two characters.
            if (device.getAddress().substring(0, 2).toLowerCase().equals("00") ||
                    device.getAddress().substring(0, 2).toLowerCase().equals("01") ||
                    device.getAddress().substring(0, 2).toLowerCase().equals("aa")) {
                hasDialogCube = true;
                break;
            }
        }

        return hasDialogCube;
    }

    /**
     * Closes only when the last outstanding open is released. Each call must follow an earlier
     * openDatabase.
     */
    public synchronized void closeDatabase() {
        if (this.openCount.decrementAndGet() == 0) {
            this.database.close();
        }
    }

    /**
     * Uses an exact, case-sensitive string comparison. It scans the whole table even after a match
     * is found.
     */
    public boolean containsRecord(BleConnStateData connStateData) {
        Cursor cursor = queryAll();
        boolean contains = false;
        while (cursor.moveToNext()) {
            String deviceAddress = cursor.getString(cursor.getColumnIndex("DEVADDRESS"));
            if (deviceAddress.equals(connStateData.getAddress())) {
                contains = true;
            }
        }

        cursor.close();
        return contains;
    }

    /**
     * For each stored address, removes its SafeZoneState and SafeZoneWifi preference entries
     * before deleting its rows. When addresses repeat, later deletes of the same address find
     * nothing left.
     */
    public void deleteAll() {
        List<BleConnStateData> records = getBasicRecords();
        for (int i = 0; i < records.size(); i++) {
            PrefsHelper.removeInstallKey(appContext, records.get(i).getAddress() + "SafeZoneState");

            PrefsHelper.removeStringList(appContext, records.get(i).getAddress() + "SafeZoneWifi");
            PrefsHelper.removeKey(appContext, records.get(i).getAddress() + "SafeZoneWifi");
            deleteByAddress(records.get(i).getAddress());
        }
    }

    /**
     * Removes every row with this exact address; an unknown address deletes nothing.
     */
    public void deleteByAddress(String deviceAddress) {
        this.database.delete("connected_record", "DEVADDRESS=?", new String[]{deviceAddress});
    }


    public void updateCategory(BleConnStateData connStateData) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("CATEGORY", connStateData.getCategory());
        this.database.update("connected_record", contentValues, "DEVADDRESS=?", new String[]{connStateData.getAddress()});
    }

}
