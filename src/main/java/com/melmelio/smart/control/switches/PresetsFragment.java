/*
 * Lists a switch's preset slots, shows each slot's stored color and brightness, and lets the user
 * replace a slot with a saved favorite. onCreate fills the adapter with one or two slots chosen by
 * the "model_name" argument. onActivityCreated adds a description header and asks the device for
 * each preset field it supports; onRead copies the returned lists into the matching slot. A row
 * click opens FavoriteDialogFragment, whose choice arrives in onFavoriteSelected, is written back
 * to the device and redrawn. Adapter position 0 always pairs with "switch_preset_1" and position 1
 * with "switch_preset_2".
 */
package com.melmelio.smart.control.switches;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melmelio.core.DeviceController;
import com.melmelio.core.model.Preset;
import com.melmelio.smart.control.R;
import com.melmelio.smart.control.lights.Favorite;
import com.melmelio.smart.control.widget.CardImageView;
import com.melmelio.smart.control.widget.ColorTemperaturePicker;

import java.util.ArrayList;

public class PresetsFragment extends SwitchSettingsFragment
        implements AdapterView.OnItemClickListener, FavoriteDialogFragment.OnFavoriteSelectedListener {

    /**
     * Holds the preset slots in display order; a slot's position is also the index into
     * presetFields and the index passed to the favorite dialog.
     */
    private Adapter mAdapter;

    private ListView mListView;
    /**
     * Device field names indexed by adapter position, used when writing a chosen favorite back to
     * its slot.
     */
    private final String[] presetFields = {"switch_preset_1", "switch_preset_2"};
    /**
     * One preset slot: its title, the presets last read from or written to the device, and the
     * light mode passed to the favorite dialog so it can offer matching favorites.
     */
    private static class Item {
        public String name;
        public final ArrayList<Preset> presets = new ArrayList<>();
        int lightMode;

        Item(int lightMode, String name) {
            this.lightMode = lightMode;
            this.name = name;
        }
    }
    private String mModelName;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAdapter = new Adapter(getActivity());
        Bundle bundle = getArguments();
        // The model name decides which slots exist: "SMS-M" gets a color slot (mode 1) and a white
        // slot (mode 0), "SCH-D" a single user slot (mode 2), and any other name or a missing one
        // leaves the list empty.
        mModelName = bundle.getString("model_name");
        if (mModelName != null) {
            if (mModelName.equals("SMS-M"))
            {
                mAdapter.add(new Item(1, getString(R.string.color_preset)));
                mAdapter.add(new Item(0, getString(R.string.white_preset)));
            }
            else if (mModelName.equals("SCH-D"))
            {
                mAdapter.add(new Item(2, getString(R.string.user_preset)));
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_presets, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mListView = view.findViewById(android.R.id.list);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        TextView description = (TextView)LayoutInflater
                .from(getActivity())
                .inflate(R.layout.list_item_description, mListView, false);
        // The header text follows the same model names as the slots built in onCreate.
        if (mModelName.equals("SMS-M"))
        {
            description.setText(R.string.pebble_presets_description);
        }
        else if (mModelName.equals("SCH-D"))
        {
            description.setText(R.string.schneider_dimer_presets_description);
        }
        // The header is added as not selectable, so it shifts every row's list position by one
        // relative to the adapter index.
        mListView.addHeaderView(description, null, false);

        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);

        // Reads are issued here and again in onConnected, so the list is filled whether the device
        // was already connected or connects later.
        readCharacteristics();
    }

    @Override
    public void onConnected(DeviceController controller) {
        super.onConnected(controller);

        readCharacteristics();
    }

    @Override
    public void onRead(DeviceController controller, String field, Object... values) {
        super.onRead(controller, field, values);

        Item item;
        if ("switch_preset_1".equals(field)) {
            @SuppressWarnings("unchecked")
            ArrayList<Preset> presets = (ArrayList<Preset>) values[0];
            item = mAdapter.getItem(0);
            if (item != null) {
                item.presets.clear();
                item.presets.addAll(presets);
                mAdapter.notifyDataSetChanged();
            }
        } else if ("switch_preset_2".equals(field)) {
            @SuppressWarnings("unchecked")
            ArrayList<Preset> presets = (ArrayList<Preset>) values[0];
            item = mAdapter.getItem(1);
            if (item != null) {
                item.presets.clear();
                item.presets.addAll(presets);
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // List positions include the header rows, so the header count is subtracted to reach the
        // adapter index; with one header, list position 2 maps to slot 1.
        Item item = mAdapter.getItem(position - mListView.getHeaderViewsCount());
        if (item != null) {
            FavoriteDialogFragment.instantiate(item.lightMode, position - mListView.getHeaderViewsCount()).show(getChildFragmentManager(), null);
        }
    }

    @Override
    public void onFavoriteSelected(Favorite favorite, int index) {
        Item item = mAdapter.getItem(index);
        if (item != null) {
            item.presets.clear();
            if (favorite.lightMode == 1) {
                item.presets.add(new Preset(favorite.color, 0xFFFFFFFF, favorite.colorBrightness));
            } else if (favorite.lightMode == 0) {
                item.presets.add(new Preset(0, favorite.whiteTemperature, favorite.whiteBrightness));
            }
            mDeviceController.write(presetFields[index], item.presets);
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Only fields listed in the device's properties are requested, so a device with one preset
     * field gets one read.
     */
    private void readCharacteristics() {
        if (mDeviceController.getDevice().getProperties().contains("switch_preset_1")) {
            mDeviceController.read("switch_preset_1");
        }
        if (mDeviceController.getDevice().getProperties().contains("switch_preset_2")) {
            mDeviceController.read("switch_preset_2");
        }
    }

    /**
     * Inflates one preset row per slot and reuses recycled rows through a ViewHolder kept in the
     * view tag.
     */
    private static class Adapter extends ArrayAdapter<Item> {

        private LayoutInflater mInflater;

        public Adapter(Context context) {
            super(context, 0);
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.list_item_preset, parent, false);
                viewHolder = new ViewHolder(convertView);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            Item item = getItem(position);
            if (item != null) {
                viewHolder.title.setText(item.name);

                // Every preset writes to the same swatch and bar, so the row ends up showing the
                // last preset in the slot and keeps its old values when the slot is empty.
                for (Preset preset : item.presets) {
                    // A temperature from 0 to 100 is drawn with the picker's color for that
                    // temperature; anything outside that range falls back to the preset's stored
                    // color.
                    int color = (preset.temperature >= 0 && preset.temperature <= 100) ?
                            ColorTemperaturePicker.getColor(preset.temperature) : preset.color;
                    viewHolder.color.setImageDrawable(new ColorDrawable(color));
                    viewHolder.brightness.setProgress(preset.brightness);
                    // The bar is tinted with the same color as the swatch so brightness and color
                    // read as one setting.
                    viewHolder.brightness.getProgressDrawable().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
                }
            }
            return convertView;
        }

        /**
         * Caches the title, swatch and brightness bar so a recycled row skips findViewById.
         */
        private static class ViewHolder {
            public TextView title;
            public CardImageView color;
            public ProgressBar brightness;

            public ViewHolder(View view) {
                title = (TextView) view.findViewById(R.id.title);
                color = (CardImageView) view.findViewById(R.id.color);
                brightness = (ProgressBar) view.findViewById(R.id.brightness);
            }
        }
    }
}
