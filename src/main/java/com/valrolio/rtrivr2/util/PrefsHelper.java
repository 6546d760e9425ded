/*
 * Stores string lists, ints and longs in one private SharedPreferences file; removeInstallKey
 * clears a key from a second file. A list under a key is kept as a count entry key+"size" plus one
 * entry per item at key+index. For example, ["a","b"] under "macs" becomes macssize=2, macs0="a"
 * and macs1="b". Each write is committed synchronously on its own, so saving a list costs one
 * commit per item, plus commits for the count and for removing the old entries.
 */
package com.valrolio.rtrivr2.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

public class PrefsHelper {

    /**
     * A null list leaves the stored list untouched.
     */
    public static void saveStringList(Context context, String key, List<String> stringList) {
        if (stringList == null) {
            return;
        }

        // we do clear method inside for create the new
        removeStringList(context, key);

        // The old entries are already removed at this point, so afterwards only indices below the
        // new size exist.
        int size = stringList.size();
        saveInt(context, key + "size", size);

        for(int i = 0; i < size; i++) {
            saveString(context, key + i, stringList.get(i));
        }
    }

    public static void saveInt(Context context, String key, int value) {
        SharedPreferences settings = context.getSharedPreferences("SharedPrefsStrList", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(key, value);
        editor.commit();
    }

    /**
     * The count is read first; with no count stored, the result is an empty list. An indexed entry
     * that is missing comes back as null in its slot.
     */
    public static List<String> loadStringList(Context context, String key) {
        List<String> stringList = new ArrayList<>();
        int size = loadInt(context, key + "size", 0);
        for(int i = 0; i < size; i++) {
            stringList.add(loadString(context, key + i, null));
        }
        return stringList;
    }

    public static void removeKey(Context context, String key) {
        SharedPreferences settings = context.getSharedPreferences("SharedPrefsStrList", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.remove(key);
        editor.commit();
    }

    /**
     * Works on a different preferences file from every other method here, so keys saved by this
     * class are not affected.
     */
    public static void removeInstallKey(Context context, String key) {
        SharedPreferences settings = context.getSharedPreferences("szeureka_bleinstall", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.remove(key);
        editor.commit();
    }

    /**
     * Removes the count and each indexed entry up to the stored count. With no count stored,
     * nothing is touched.
     */
    public static void removeStringList(Context context, String key) {
        int size = loadInt(context, key + "size", 0);
        if (size == 0) {
            return;
        }

        removeKey(context, key + "size");
        for(int i = 0; i < size; i++) {
            removeKey(context, key + i);
        }
    }

    /**
     * item must not be null, since equals is called on it. The end result comes from the rewrite
     * at the bottom: saveStringList stores the list without any entry equal to item.
     */
    public static void removeStringItem(Context context, String key, String item) {
        int size = loadInt(context, key + "size", 0);
        if (size == 0) {
            return;
        }

        List<String> stringList = loadStringList(context, key);
        List<String> matches = new ArrayList<>();
        for(int i = 0; i < size; i++) {
            if (item.equals(stringList.get(i))) {
                if (i >= 0 && i < size) {
                    matches.add(stringList.get(i));
                    removeKey(context, key + i);
                    saveInt(context, key + "size", size - 1);
                }
            }
        }
        // removeAll drops every element equal to item, duplicates included.
        stringList.removeAll(matches);
        // Clears the stored list and writes the remaining items from index 0, so later loads see
        // them in their old order.
        saveStringList(context, key, stringList);
    }

    /**
     * Returns defValue when the key is absent.
     */
    public static int loadInt(Context context, String key, int defValue) {
        SharedPreferences settings = context.getSharedPreferences("SharedPrefsStrList", Context.MODE_PRIVATE);
        return settings.getInt(key, defValue);
    }

    private static void saveString(Context context, String key, String value) {
        SharedPreferences settings = context.getSharedPreferences("SharedPrefsStrList", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(key, value);
        editor.commit();
    }

    private static String loadString(Context context, String key, String defValue) {
        SharedPreferences settings = context.getSharedPreferences("SharedPrefsStrList", Context.MODE_PRIVATE);
        return settings.getString(key, defValue);
    }

    public static void saveLong(Context context, String key, long value) {
        SharedPreferences settings = context.getSharedPreferences("SharedPrefsStrList", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putLong(key, value);
        editor.commit();
    }

    /**
     * A missing key reads as 0.
     */
    public static Long loadLong(Context context, String key) {
        SharedPreferences settings = context.getSharedPreferences("SharedPrefsStrList", Context.MODE_PRIVATE);
        return settings.getLong(key, 0);
    }

    /**
     * Writes 0 instead of removing the key, so loadLong cannot tell a reset value from one that
     * was never saved.
     */
    public static void resetLong(Context context, String key) {
        SharedPreferences settings = context.getSharedPreferences("SharedPrefsStrList", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putLong(key, 0L);
        editor.commit();
    }
}
