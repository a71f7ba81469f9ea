/*
 * Binds a list of label and mode Triplets to popup rows and reports the tapped row's Triplet
 * through SleepTypeInterface. onCreateViewHolder looks up the three views once per inflated row,
 * onBindViewHolder fills them for a position, and the list stays empty until setDatas replaces it.
 */
package com.melmelio.smart.control.camera.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.melmelio.core.impl.FenrofenController;
import com.melmelio.core.util.Triplet;
import com.melmelio.smart.control.R;

import java.util.ArrayList;

/**
 * Rows of the camera's sleep mode popup. Each Triplet holds the label, the mode ("off", "on",
 * "time" or "geographic", see FenrofenController) and a description that is not shown. The icon
 * follows the mode, as on the preview's lens button.
 */
public class PreviewSleepModeAdapter extends RecyclerView.Adapter<PreviewSleepModeAdapter.ViewHolder> {

    /**
     * Implemented by the popup's owner to apply the chosen mode. The whole Triplet is passed, so
     * the owner reads the mode from its second value.
     */
    public interface SleepTypeInterface {
        void changeSleepType(Triplet<String, String, String> item);
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        ImageView img_item;
        TextView text_item;

        /**
         * The tappable area of the row, carrying the row's Triplet as its tag.
         */
        public View btn_item_popup;

        public ViewHolder(View view) {
            super(view);
        }
    }

    // data
    private LayoutInflater mInflater;
    /**
     * Starts empty so getItemCount works before setDatas. setDatas keeps the given list itself,
     * not a copy.
     */
    private ArrayList<Triplet<String, String, String>> mDatas;

    private final SleepTypeInterface mCallback;

    public PreviewSleepModeAdapter(Context context, SleepTypeInterface callback) {
        mInflater = LayoutInflater.from(context);
        mDatas = new ArrayList<>();

        mCallback = callback;
    }

    public void setDatas(ArrayList<Triplet<String, String, String>> datas) {
        mDatas = datas;
    }

    @Override
    public int getItemCount() {
        return mDatas.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // Inflated with attachToRoot false because the RecyclerView adds the row itself.
        View view = mInflater.inflate(R.layout.item_popup, viewGroup, false);

        ViewHolder viewHolder = new ViewHolder(view);

        viewHolder.img_item = view.findViewById(R.id.img_item);
        viewHolder.text_item = view.findViewById(R.id.text_item);
        viewHolder.btn_item_popup = view.findViewById(R.id.btn_item_popup);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int i) {
        Triplet<String, String, String> t = mDatas.get(i);
        String mode = t.getSecond();

        viewHolder.text_item.setText(t.getFirst());
        // An unknown mode shows no icon.
        if (FenrofenController.isLensOn(mode)) {
            viewHolder.img_item.setImageResource(R.drawable.ic_preview_camera_open_green);
        } else if (FenrofenController.isLensOff(mode)) {
            viewHolder.img_item.setImageResource(R.drawable.ic_preview_camera_close_green);
        } else if (FenrofenController.isLensScheduled(mode)) {
            viewHolder.img_item.setImageResource(R.drawable.ic_preview_time_green);
        } else if (FenrofenController.isLensLocalized(mode)) {
            viewHolder.img_item.setImageResource(R.drawable.ic_preview_location_green);
        } else {
            // Clearing matters because a recycled row may still hold the icon of the mode it
            // showed before.
            viewHolder.img_item.setImageDrawable(null);
        }

        // Tag and listener are set on every bind, so a recycled row reports the Triplet it now
        // shows, not the one it was created for.
        viewHolder.btn_item_popup.setTag(t);
        viewHolder.btn_item_popup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Triplet<String, String, String> t = (Triplet<String, String, String>) view.getTag();
                mCallback.changeSleepType(t);
            }
        });
    }

}
