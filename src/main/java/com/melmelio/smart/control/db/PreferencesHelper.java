/*
 * Keeps the newsletter opt-in flag in the settings table as 1 or 0. isNewsletterChecked reads it,
 * and inserts a row with the flag off when the query does not return exactly one row.
 */
package com.melmelio.smart.control.db;

import android.content.ContentValues;
import android.database.Cursor;

import com.melmelio.core.db.DatabaseHelper;

public class PreferencesHelper {

    public static boolean isNewsletterChecked(DatabaseHelper helper) {
        boolean isChecked = false;
        boolean needsUpdate = false;
        Cursor cursor = helper.query("settings", new String[] { "newsletter_opt_in" }, null, null, null);
        if (cursor.getCount() == 1) {
            cursor.moveToNext();
            // Only the stored value 1 counts as checked; any other integer reads as false.
            isChecked = cursor.getInt(cursor.getColumnIndex("newsletter_opt_in")) == 1;
        } else {
            needsUpdate = true;
        }
        cursor.close();
        // No settings row yet: create one with the opt-in disabled
        if (needsUpdate) {
            // isChecked is still false here, so the new row stores 0.
            insert(helper, isChecked);
        }
        return isChecked;
    }

    public static void insert(DatabaseHelper helper, boolean newsletterOptIn) {
        ContentValues values = new ContentValues();
        values.put("newsletter_opt_in", newsletterOptIn ? 1 : 0);
        helper.insertWithoutBroadcast("settings", values);
    }

    public static void update(DatabaseHelper helper, boolean newsletterOptIn) {
        ContentValues values = new ContentValues();
        values.put("newsletter_opt_in", newsletterOptIn ? 1 : 0);
        // The null selection applies the new value to every row in settings.
        helper.update("settings", values, null, null);
    }
}
