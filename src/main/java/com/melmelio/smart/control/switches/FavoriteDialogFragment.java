/*
 * Builds a dialog that lists favorites read from the "favorites" table in a four-column grid,
 * under color and white section labels, filtered by the light mode passed to instantiate. Picking
 * one reports the favorite and the stored position to the parent fragment through
 * OnFavoriteSelectedListener, then closes the dialog. Both values travel in the arguments bundle,
 * so the fragment has to be created through instantiate, or getArguments returns null.
 */
package com.melmelio.smart.control.switches;

import android.app.Dialog;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melmelio.core.SingletonApplication;
import com.melmelio.core.db.DatabaseHelper;
import com.melmelio.smart.control.R;
import com.melmelio.smart.control.adapters.FavoritesAdapter;
import com.melmelio.smart.control.lights.Favorite;
import com.melmelio.smart.control.lights.OnFavoriteClickListener;

import java.util.ArrayList;
import java.util.Collections;

public class FavoriteDialogFragment extends DialogFragment implements OnFavoriteClickListener
{
    private static final String KEY_LIGHT_MODE   = "light_mode";
    private static final String KEY_FAV_POSITION = "fav_position";

    /**
     * The parent fragment has to implement this, because onFavoriteClick casts getParentFragment
     * to it and a non-implementing parent throws ClassCastException.
     */
    interface OnFavoriteSelectedListener
    {
        void onFavoriteSelected(Favorite favorite, int position);
    }


    /**
     * position is not read by this class; it is only handed back, unchanged, with the chosen
     * favorite in onFavoriteClick.
     */
    public static FavoriteDialogFragment instantiate(int lightMode, int position)
    {
        Bundle args = new Bundle();
        args.putInt(KEY_LIGHT_MODE, lightMode);
        args.putInt(KEY_FAV_POSITION, position);

        FavoriteDialogFragment fragment = new FavoriteDialogFragment();
        fragment.setArguments(args);

        return fragment;
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        final int lightMode = getArguments().getInt(KEY_LIGHT_MODE);
        View view = View.inflate(getActivity(), R.layout.dialog_fragment_favorite, null);
        RecyclerView recyclerView = view.findViewById(android.R.id.list);
        View emptyView = view.findViewById(android.R.id.empty);
        final FavoritesAdapter adapter = new FavoritesAdapter(this);
        final GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 4);
        recyclerView.setLayoutManager(layoutManager);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup()
        {
            @Override
            public int getSpanSize(int position)
            {
                // Favorite cells take one of the four columns, while any other view type, such as
                // a section label, spans the whole row. For example, five color favorites give one
                // label row, then a row of four and a row of one.
                return adapter.getItemViewType(position) == R.id.view_type_favorite ? 1 : layoutManager.getSpanCount();
            }
        });
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);

        // Load white and color favorites separately. Sort later.
        ArrayList<Favorite> warmWhiteFavorites = new ArrayList<>();
        ArrayList<Favorite> colorFavorites = new ArrayList<>();
        DatabaseHelper helper = DatabaseHelper.getInstance(SingletonApplication.INSTANCE.getApplicationContext());
        Cursor c = helper.query("favorites", new String[]{
                "_id", "uuid", "name",
                "lightMode", "whiteTemperature", "whiteBrightness",
                "color", "colorBrightness"
        }, null, null, "lightMode DESC, name COLLATE NOCASE ASC");
        while (c.moveToNext())
        {
            Favorite favorite = new Favorite(
                    c.getLong(c.getColumnIndex("_id")),
                    c.getString(c.getColumnIndex("uuid")),
                    c.getString(c.getColumnIndex("name")),
                    c.getInt(c.getColumnIndex("lightMode")),
                    c.getInt(c.getColumnIndex("whiteTemperature")),
                    c.getInt(c.getColumnIndex("whiteBrightness")),
                    c.getInt(c.getColumnIndex("color")),
                    c.getInt(c.getColumnIndex("colorBrightness")));
            // Rows whose light mode is neither 0 nor 1 are read but go into no section.
            switch (favorite.lightMode)
            {
                case 0: warmWhiteFavorites.add(favorite); break;
                case 1: colorFavorites.add(favorite);   break;
            }
        }
        c.close();
        helper.close();
        // Each list is sorted again in memory by Favorite's own ordering, so that ordering, not
        // the query's, decides the final order.
        Collections.sort(colorFavorites);
        Collections.sort(warmWhiteFavorites);

        // Light mode 2 shows both color and white favorites
        if ((lightMode == 2 || lightMode == 1) && !colorFavorites.isEmpty())
        {
            // The label is added before its favorites, so it sits above them in the grid.
            adapter.add(getString(R.string.color));
            for (Favorite c_fav : colorFavorites)
                adapter.add(c_fav);
        }

        // Mode 0 builds only this white section and mode 1 only the color section above; any mode
        // other than 0, 1 or 2 leaves the grid empty and shows the empty view.
        if ((lightMode == 2 || lightMode == 0) && !warmWhiteFavorites.isEmpty())
        {
            adapter.add(getString(R.string.white));
            for (Favorite c_fav : warmWhiteFavorites)
                adapter.add(c_fav);
        }

        // The section labels count as items, but a section is only added when it holds favorites.
        // So the empty view appears whenever no favorite is shown.
        emptyView.setVisibility(adapter.getItemCount() > 0 ? View.GONE : View.VISIBLE);

        // The dialog has no buttons; it closes through dismiss after a pick or through the usual
        // cancel.
        return new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.select_preset))
                .setView(view)
                .create();
    }


    @Override
    public void onFavoriteClick(Favorite favorite)
    {
        ((OnFavoriteSelectedListener)getParentFragment()).onFavoriteSelected(favorite, getArguments().getInt(KEY_FAV_POSITION));
        // Called after the listener returns, so the listener runs while the dialog is still
        // showing.
        dismiss();
    }
}
