/*
 * Shows popup entries in a RecyclerView and passes a tapped entry back to a callback. Each entry
 * is a triplet of a label string resource id, a string and an icon resource id. onCreateViewHolder
 * looks up the three child views once per holder. onBindViewHolder fills the label and icon and
 * stores the triplet as the button's tag, so the click listener reads the item from the view
 * instead of from a position.
 */
package com.melmelio.smart.control.camera.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.melmelio.core.util.Triplet;
import com.melmelio.smart.control.R;

import java.util.ArrayList;

public class PopupItemAdapter extends RecyclerView.Adapter<PopupItemAdapter.ViewHolder> {

    public interface PopupItemInterface {
        /**
         * Called when an item is selected.
         */
        void popupItemClicked(Triplet<Integer, String, Integer> t);
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        ImageView img_item;
        TextView text_item;

        public View btn_item_popup;

        public ViewHolder(View view) {
            super(view);
        }
    }

    // data
    private Context       mContext;
    private LayoutInflater mInflater;
    /**
     * The middle string of each triplet is never displayed here; it only reaches the callback.
     */
    private ArrayList<Triplet<Integer, String, Integer>> mDatas;

    private final PopupItemInterface mCallback;

    public PopupItemAdapter(Context context, PopupItemInterface callback) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mDatas = new ArrayList<>();

        mCallback = callback;
    }

    /**
     * Swaps the list reference without notifying the adapter, so the RecyclerView shows the new
     * items only after a notify call.
     */
    public void setDatas(ArrayList<Triplet<Integer, String, Integer>> datas) {
        mDatas = datas;
    }

    @Override
    public int getItemCount() {
        return mDatas.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // attachToRoot is false because the RecyclerView attaches the item view itself.
        View view = mInflater.inflate(R.layout.item_popup, viewGroup, false);

        ViewHolder viewHolder = new ViewHolder(view);

        viewHolder.img_item = view.findViewById(R.id.img_item);
        viewHolder.text_item = view.findViewById(R.id.text_item);
        viewHolder.btn_item_popup = view.findViewById(R.id.btn_item_popup);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int i) {
        Triplet<Integer, String, Integer> t = mDatas.get(i);

        // The first value must be a valid string resource id, or getString throws.
        viewHolder.text_item.setText(mContext.getString(t.getFirst()));
        viewHolder.img_item.setImageResource(t.getThird());

        // The tag is replaced on every bind, so a recycled holder reports the entry it currently
        // shows.
        viewHolder.btn_item_popup.setTag(t);
        viewHolder.btn_item_popup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Triplet<Integer, String, Integer> t = (Triplet<Integer, String, Integer>)view.getTag();
                mCallback.popupItemClicked(t);
            }
        });
    }

}
