/*
 * Builds an alert dialog that lists local music from a cursor adapter inside the music layout. The
 * list is wired in onShow, after the dialog exists, so the item click listener must be set before
 * the dialog is shown; a listener set later does not reach the list.
 */
package com.melmelio.smart.control;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.melmelio.smart.control.lights.DiscoFragment;

public class MusicDialog extends AlertDialog.Builder implements DialogInterface.OnShowListener {

    private ListView mListView;
    private DiscoFragment.MusicCursorAdapter mAdapter;
    private AlertDialog mAlertDialog;
    private AdapterView.OnItemClickListener mOnClick;

    public MusicDialog(Activity activity, DiscoFragment.MusicCursorAdapter cursorAdapter) {
        super(activity);
        mAdapter = cursorAdapter;
        setTitle(R.string.local_music);
        setView(activity.getLayoutInflater().inflate(R.layout.music_lyt, null));
    }

    @Override
    public AlertDialog create() {
        // Keeps the created dialog because onShow looks the views up in it, not in the builder.
        mAlertDialog = super.create();
        mAlertDialog.setOnShowListener(this);
        return mAlertDialog;
    }

    @Override
    public void onShow(DialogInterface dialog) {
        // The layout must hold views with the platform list and empty ids; the empty view is shown
        // when the adapter has no rows.
        mListView = (ListView) mAlertDialog.findViewById(android.R.id.list);
        mListView.setAdapter(mAdapter);
        mListView.setEmptyView(mAlertDialog.findViewById(android.R.id.empty));
        mListView.setOnItemClickListener(mOnClick);
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener onClick) {
        this.mOnClick = onClick;
    }
}
