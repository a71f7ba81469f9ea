/*
 * Renders each Sequence as a left-to-right gradient strip in a list row and sends taps on that
 * strip to the fragment as OnSequenceClickListener.onSequenceClick. Row views are recycled, and
 * the looked-up child view is cached in a holder stored as the row's tag.
 */
package com.melmelio.smart.control.adapters;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.melmelio.core.model.Sequence;
import com.melmelio.smart.control.R;
import com.melmelio.smart.control.lights.OnSequenceClickListener;

public class SequencesAdapter extends ArrayAdapter<Sequence> {
    private Fragment mFragment;
    private LayoutInflater mInflater;

    class ViewHolder {
        ImageView sequenceRectangle;
        ImageView currentSequenceCursor;
    }

    /**
     * Passes 0 as the resource id because getView inflates list_item_sequence itself and never
     * uses the ArrayAdapter default row.
     */
    public SequencesAdapter(Context context, Fragment fragment) {
        super(context, 0);

        mFragment = fragment;

        mInflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // A new row is inflated and gets a holder in its tag; a recycled row reuses the holder
        // from its tag, so findViewById runs once per row.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.list_item_sequence, parent, false);

            holder = new ViewHolder();
            holder.sequenceRectangle = (ImageView) convertView.findViewById(R.id.sequence);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final Sequence sequence = getItem(position);

        // A null item gives a zero-length color array; a sequence with colors [red, blue] gives an
        // int[2] gradient, red on the left and blue on the right.
        int sequenceColorsNumber = (sequence != null) ? sequence.colors.size() : 0;
        int[] colors = new int[sequenceColorsNumber];
        for (int i = 0; i < sequenceColorsNumber; i++) {
            colors[i] = sequence.colors.get(i);
        }

        GradientDrawable gradient =
                new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colors);

        holder.sequenceRectangle.setImageDrawable(gradient);

        // The listener is set only when a fragment was given, and the cast needs that fragment to
        // implement OnSequenceClickListener or the tap throws ClassCastException.
        if (mFragment != null) {
            holder.sequenceRectangle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((OnSequenceClickListener)mFragment).onSequenceClick(sequence);
                }
            });
        }

        return convertView;
    }
}
