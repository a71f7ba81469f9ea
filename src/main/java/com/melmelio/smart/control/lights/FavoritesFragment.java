package com.melmelio.smart.control.lights;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melmelio.core.DeviceController;
import com.melmelio.core.DeviceManager;
import com.melmelio.core.SingletonApplication;
import com.melmelio.core.db.DatabaseHelper;
import com.melmelio.smart.control.DeviceControlActivity;
import com.melmelio.smart.control.DeviceControlFragment;
import com.melmelio.smart.control.R;
import com.melmelio.smart.control.adapters.FavoritesAdapter;
import com.melmelio.smart.control.util.DeviceUtils;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Favorites page of the light control screen: the saved favorites in a four-column grid, colour
 * ones first. Tapping one applies its colour or white temperature and its brightness to every
 * light of the screen. The grid follows the favorites table, so one added from the palette page
 * shows up at once.
 */
public class FavoritesFragment extends DeviceControlFragment implements OnFavoriteClickListener {

    public static final int LAYOUT_ID = R.layout.dialog_fragment_favorite;

    private RecyclerView mRecyclerView;
    private View mEmptyView;
    private FavoritesAdapter mAdapter;
    private GridLayoutManager mLayoutManager;

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only changes of the favorites table reload the grid.
            if ("favorites".equals(intent.getStringExtra(DatabaseHelper.KEY_TABLE_NAME))) {
                requery();
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(LAYOUT_ID, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mRecyclerView = view.findViewById(android.R.id.list);
        mEmptyView = view.findViewById(android.R.id.empty);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mLayoutManager = new GridLayoutManager(getActivity(), 4);
        // A favorite takes one of the 4 columns, and the "colour" and "white" labels span the row.
        mLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return mAdapter.getItemViewType(position) == R.id.view_type_favorite ? 1 : mLayoutManager.getSpanCount();
            }
        });
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setHasFixedSize(true);

        requery();

        // Unregistered in onDestroyView.
        getActivity().registerReceiver(mReceiver, new IntentFilter(DatabaseHelper.ACTION_DATA_CHANGED));
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        getActivity().unregisterReceiver(mReceiver);
    }

    @Override
    public void onMtuChanged(int mtu, int status) {
    }

    /**
     * Rebuilds the grid from the database. The colour section is shown when a light of the screen
     * has a colour, the white one when a light has a white brightness, and each only when it has
     * favorites.
     */
    private void requery() {
        boolean hasColor = false;
        boolean hasWhite = false;
        for (DeviceController controller : getControllers()) {
            ArrayList<String> properties = controller.getDevice().getProperties();
            hasColor |= properties.contains("color");
            hasWhite |= properties.contains("white_brightness");
        }

        ArrayList<Favorite> colorFavorites = new ArrayList<>();
        ArrayList<Favorite> whiteFavorites = new ArrayList<>();
        DatabaseHelper helper = DatabaseHelper.getInstance(SingletonApplication.INSTANCE.getApplicationContext());
        Cursor cursor = helper.query("favorites", new String[]{
                "_id", "uuid", "name",
                "lightMode", "whiteTemperature", "whiteBrightness",
                "color", "colorBrightness"
        }, null, null, "lightMode DESC, name COLLATE NOCASE ASC");
        while (cursor.moveToNext()) {
            Favorite favorite = new Favorite(
                    cursor.getLong(cursor.getColumnIndex("_id")),
                    cursor.getString(cursor.getColumnIndex("uuid")),
                    cursor.getString(cursor.getColumnIndex("name")),
                    cursor.getInt(cursor.getColumnIndex("lightMode")),
                    cursor.getInt(cursor.getColumnIndex("whiteTemperature")),
                    cursor.getInt(cursor.getColumnIndex("whiteBrightness")),
                    cursor.getInt(cursor.getColumnIndex("color")),
                    cursor.getInt(cursor.getColumnIndex("colorBrightness")));
            // Favorites whose light mode is neither 0 nor 1 are not shown.
            switch (favorite.lightMode) {
                case 0: whiteFavorites.add(favorite); break;
                case 1: colorFavorites.add(favorite); break;
            }
        }
        cursor.close();
        helper.close();
        Collections.sort(colorFavorites);
        Collections.sort(whiteFavorites);

        // FavoritesAdapter only grows, so a reload starts a new one.
        mAdapter = new FavoritesAdapter(this);
        if (hasColor && !colorFavorites.isEmpty()) {
            mAdapter.add(getString(R.string.color));
            for (Favorite favorite : colorFavorites) {
                mAdapter.add(favorite);
            }
        }
        if (hasWhite && !whiteFavorites.isEmpty()) {
            mAdapter.add(getString(R.string.white));
            for (Favorite favorite : whiteFavorites) {
                mAdapter.add(favorite);
            }
        }
        mRecyclerView.setAdapter(mAdapter);

        mEmptyView.setVisibility(mAdapter.getItemCount() > 0 ? View.GONE : View.VISIBLE);
        mRecyclerView.setVisibility(mAdapter.getItemCount() > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * A white favorite writes its brightness, its temperature and white mode; a colour favorite its
     * brightness and colour. As on the palette page, mesh lights behind a BlueFi bridge are written
     * once through the bridge, and every other light directly. Lights without the favorite's mode
     * are left alone.
     */
    @Override
    public void onFavoriteClick(Favorite favorite) {
        DeviceControlActivity activity = (DeviceControlActivity) getActivity();
        if (activity == null) {
            return;
        }
        boolean viaBridge = activity.getBluefiBridgeDeviceController() != null && DeviceManager.getInstance().isMeshEnabled();

        if (favorite.lightMode == 0) {
            if (viaBridge) {
                activity.handleMeshPropertyUpdateViaBluefiDevice("white_brightness", favorite.whiteBrightness);
                activity.handleMeshPropertyUpdateViaBluefiDevice("white_temperature", favorite.whiteTemperature);
            }
            for (DeviceController controller : getControllers()) {
                ArrayList<String> properties = controller.getDevice().getProperties();
                if ((viaBridge && DeviceUtils.isMeshDevice(controller.getDevice())) || !properties.contains("white_brightness")) {
                    continue;
                }
                controller.write("white_brightness", favorite.whiteBrightness);
                if (properties.contains("white_temperature")) {
                    controller.write("white_temperature", favorite.whiteTemperature);
                }
                controller.write("light_mode", 0);
            }
        } else if (favorite.lightMode == 1) {
            if (viaBridge) {
                activity.handleMeshPropertyUpdateViaBluefiDevice("color", favorite.color);
                activity.handleMeshPropertyUpdateViaBluefiDevice("color_brightness", favorite.colorBrightness);
            }
            for (DeviceController controller : getControllers()) {
                ArrayList<String> properties = controller.getDevice().getProperties();
                if ((viaBridge && DeviceUtils.isMeshDevice(controller.getDevice())) || !properties.contains("color")) {
                    continue;
                }
                controller.write("color_brightness", favorite.colorBrightness);
                controller.write("color", favorite.color);
            }
        }
    }
}
