/*
 * Collects SQL WHERE fragments and their bound arguments for SQLiteDatabase calls. Each fragment
 * is wrapped in parentheses and joined with AND, and its arguments are appended in call order, so
 * the ? placeholders and argument array stay aligned.
 */
package com.melmelio.core.db;

import android.provider.BaseColumns;

import java.util.ArrayList;
import java.util.Collections;

public class SelectionBuilder {
    private StringBuilder mSelection;
    private ArrayList<String> mSelectionArgs;

    public SelectionBuilder() {
        mSelection = new StringBuilder();
        mSelectionArgs = new ArrayList<>();
    }

    public String getSelection() {
        return mSelection.toString();
    }

    public String[] getSelectionArgs() {
        return mSelectionArgs.toArray(new String[mSelectionArgs.size()]);
    }

    /**
     * A null selection is ignored together with its arguments. Example: where("a = ?",
     * "1").where("b == 0") gives "(a = ?) AND (b == 0)" with {"1"}.
     */
    public SelectionBuilder where(String selection, String... selectionArgs) {
        if (selection != null) {
            if (mSelection.length() > 0)
                mSelection.append(" AND ");
            mSelection.append("(").append(selection).append(")");
            if (selectionArgs != null)
                Collections.addAll(mSelectionArgs, selectionArgs);
        }
        return this;
    }

    public SelectionBuilder where(long id) {
        return where(BaseColumns._ID + " = ?", String.valueOf(id));
    }

    /**
     * Example: {4, 7} gives "_id IN (?,?)" with {"4", "7"}. An empty array gives "_id IN ()" with
     * no arguments.
     */
    public SelectionBuilder where(long[] ids) {
        String selection = BaseColumns._ID + " IN (";
        String[] selectionArgs = new String[ids.length];
        for (int i = 0; i < ids.length; i++) {
            selection += i < ids.length - 1 ? "?," : "?";
            selectionArgs[i] = String.valueOf(ids[i]);
        }
        return where(selection + ")", selectionArgs);
    }
}
