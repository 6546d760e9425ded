/*
 * Stores the smart-reminder lists of one device as Gson JSON text, in a preferences file named
 * from the store key, with each list under its own key inside that file. Loading parses the text
 * back through a TypeToken, so Gson builds a List of SmartReminderBean rather than raw maps.
 * Saving replaces the whole list under that key.
 */
package com.valrolio.rtrivr2.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.valrolio.rtrivr2.model.SmartReminderBean;

import java.util.ArrayList;
import java.util.List;

/**
 * The smart reminders of one device, kept as a JSON list in preferences of their own
 * ("SmartReminder" followed by the store key, which is the device address).
 */
public class ReminderStore {
    private SharedPreferences prefs;
    private Gson gson = new Gson();

    public ReminderStore(Context context, String storeKey) {
        prefs = context.getSharedPreferences("SmartReminder" + storeKey, Context.MODE_PRIVATE);
    }

    /**
     * An empty list when none are stored.
     */
    public List<SmartReminderBean> loadReminders(String key) {
        String json = prefs.getString(key, null);
        // The null default tells a never-saved key apart from a saved empty list, which is stored
        // as the text [] and parses back as an empty list.
        if (json == null) {
            return new ArrayList<>();
        }
        // The anonymous TypeToken subclass keeps the generic element type, which erasure would
        // otherwise drop.
        return gson.fromJson(json, new TypeToken<List<SmartReminderBean>>() {}.getType());
    }

    public void saveReminders(String key, List<SmartReminderBean> reminders) {
        // The whole list is written again on every save, so callers load, change and save the full
        // list.
        prefs.edit().putString(key, gson.toJson(reminders)).commit();
    }

    public void removeReminders(String key) {
        prefs.edit().remove(key).commit();
    }
}
