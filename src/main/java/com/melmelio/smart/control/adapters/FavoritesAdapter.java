/*
 * Shows light favorites in a grid mixed with section headers, keeping the order in which items are
 * added. Any item that is not a Favorite is treated as a header and shown through its toString. A
 * favorite tile shows its colour as a swatch and a brightness bar tinted with that colour, and a
 * tap passes the favorite to the owning fragment.
 */
package com.melmelio.smart.control.adapters;

import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.melmelio.smart.control.R;
import com.melmelio.smart.control.lights.Favorite;
import com.melmelio.smart.control.lights.OnFavoriteClickListener;
import com.melmelio.smart.control.widget.ColorTemperaturePicker;

import java.util.ArrayList;

public class FavoritesAdapter extends RecyclerView.Adapter {
    private ArrayList<Object> mItems = new ArrayList<>();
    /**
     * Owning fragment, which receives favorite taps and so must implement OnFavoriteClickListener.
     */
    private Fragment mFragment;

    public FavoritesAdapter(Fragment fragment) {
        mFragment = fragment;
        mItems = new ArrayList<>();
    }

    /**
     * Each add redraws the whole list; items are never removed.
     */
    public void add(Object item) {
        mItems.add(item);
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // Only the favorite view type gets the tile layout, and every other type gets the header
        // layout, matching getItemViewType.
        return (viewType == R.id.view_type_favorite ?
                new ViewHolder(inflater.inflate(R.layout.grid_item_favorite, parent, false)) :
                new HeaderViewHolder(inflater.inflate(R.layout.grid_item_header, parent, false)));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        final Object item = mItems.get(position);

        if (item instanceof Favorite) {
            ViewHolder holder = (ViewHolder) viewHolder;
            final Favorite favorite = (Favorite) item;
            int lightColor;

            // light mode 0 is white
            if (favorite.lightMode == 0) {
                // White mode turns the stored temperature into a colour with
                // ColorTemperaturePicker and uses the white brightness; any other mode uses the
                // stored colour int and the colour brightness.
                lightColor = ColorTemperaturePicker.getColor(favorite.whiteTemperature);
                holder.color.setImageDrawable(new ColorDrawable(lightColor));
                holder.brightness.setProgress(favorite.whiteBrightness);
                // SRC_ATOP tints the bar's progress drawable with the light colour while keeping
                // its shape.
                holder.brightness.getProgressDrawable().setColorFilter(lightColor, PorterDuff.Mode.SRC_ATOP);
            } else {
                lightColor = favorite.color;
                holder.color.setImageDrawable(new ColorDrawable(lightColor));
                holder.brightness.setProgress(favorite.colorBrightness);
                holder.brightness.getProgressDrawable().setColorFilter(lightColor, PorterDuff.Mode.SRC_ATOP);
            }
            holder.name.setText(favorite.name);

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((OnFavoriteClickListener) mFragment).onFavoriteClick(favorite);
                }
            });
        } else {
            HeaderViewHolder holder = (HeaderViewHolder) viewHolder;
            // Header items can be any object, and their toString text becomes the title.
            holder.title.setText(item.toString());
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Uses the same Favorite test as binding, so each position always gets the holder type its
        // bind branch casts to.
        return mItems.get(position) instanceof Favorite ?
                R.id.view_type_favorite :
                R.id.view_type_header;
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    private class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView color;
        public ProgressBar brightness;
        public TextView name;

        public ViewHolder(View view) {
            super(view);
            color = view.findViewById(R.id.color);
            brightness = view.findViewById(R.id.brightness);
            name = view.findViewById(R.id.name);
        }
    }

    private class HeaderViewHolder extends RecyclerView.ViewHolder {
        TextView title;

        HeaderViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.title);
        }
    }
}
