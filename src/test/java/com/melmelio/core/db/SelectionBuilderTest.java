/*
 * Checks that SelectionBuilder's clauses narrow one query together. Against an in-memory devices
 * table of four rows, an id list, a null clause and a LIKE clause must select only the row whose
 * uuid is c.
 */
package com.melmelio.core.db;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SelectionBuilderTest {

    @Test
    public void selectsDevicesByIdsAndUuid() {
        SQLiteDatabase db = SQLiteDatabase.create(null);
        // Only the id and uuid columns are made, which is all the clauses touch. With INTEGER
        // PRIMARY KEY on an empty table, ids come out 1 to 4 in insert order, so uuid c gets id 3.
        db.execSQL("CREATE TABLE " + HomeContract.Devices.TABLE_NAME + " (" + HomeContract.Devices._ID
                + " INTEGER PRIMARY KEY, " + HomeContract.DevicesColumns.UUID + " TEXT)");
        for (String uuid : new String[]{"a", "b", "c", "d"}) {
            ContentValues values = new ContentValues();
            values.put(HomeContract.DevicesColumns.UUID, uuid);
            db.insert(HomeContract.Devices.TABLE_NAME, null, values);
        }
        // Ids 2, 3 and 4 leave b, c and d. The null clause is expected to add nothing, its
        // argument included, or the arguments would not match the placeholders. The LIKE on c then
        // leaves the single row with id 3.
        SelectionBuilder builder = new SelectionBuilder().where(new long[]{2, 3, 4})
                .where(null, "ignored").where(HomeContract.DevicesColumns.UUID + " LIKE ?", "c");
        Cursor cursor = db.query(HomeContract.Devices.TABLE_NAME, null, builder.getSelection(),
                builder.getSelectionArgs(), null, null, null);
        assertEquals(1, cursor.getCount());
        cursor.moveToFirst();
        assertEquals(3, cursor.getLong(0));
        cursor.close();
    }
}
