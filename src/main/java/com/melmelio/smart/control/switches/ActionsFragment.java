/*
 * Shows a list of five switch actions with checkboxes and keeps them in step with the device's
 * "switch_binding" characteristic, a byte array that is read and written through the controller
 * inherited from SwitchSettingsFragment. A read fills mValue and refreshes the list. Each row's
 * checkbox is derived from the bytes at that row's indices, and toggling it rewrites those bytes
 * and sends the whole array back. Until the first read arrives, mValue is null and every checkbox
 * is shown disabled and unchecked.
 */
package com.melmelio.smart.control.switches;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.melmelio.core.DeviceController;
import com.melmelio.smart.control.R;

import java.util.ArrayList;
import java.util.Arrays;

public class ActionsFragment extends SwitchSettingsFragment {

    private Adapter mAdapter;
    private ListView mListView;
    /**
     * Last known characteristic contents, one byte per index; null until onRead delivers the first
     * value.
     */
    private byte[] mValue;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAdapter = new Adapter(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_actions, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mListView = (android.widget.ListView) view.findViewById(android.R.id.list);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The adapter is emptied first so that running this callback again does not append the
        // five items a second time to the adapter created once in onCreate.
        mAdapter.clear();

        mAdapter.add(new Item(R.drawable.ic_action_turn, R.string.action_turn, R.string.action_turn_summary, 6));
        // The trailing numbers are indices into mValue; an item may cover more than one index, as
        // this one covers 8 and 9.
        mAdapter.add(new Item(R.drawable.ic_action_flip_flop, R.string.action_flip_flop, R.string.action_flip_flop_summary, 8, 9));
        mAdapter.add(new Item(R.drawable.ic_action_hold_vertical_movement, R.string.action_hold_vertical_movement, R.string.action_hold_vertical_movement_summary, 12));
        mAdapter.add(new Item(R.drawable.ic_action_hold_horizontal_movement, R.string.action_hold_horizontal_movement, R.string.action_hold_horizontal_movement_summary, 13));
        mAdapter.add(new Item(R.drawable.ic_action_hold_shake, R.string.action_hold_shake, R.string.action_hold_shake_summary, 10));

        TextView description = (TextView) LayoutInflater.from(getActivity()).inflate(R.layout.list_item_description, mListView, false);
        description.setText(R.string.actions_description);
        // The header is added before setAdapter and marked not selectable, so it takes a list
        // position but ignores clicks.
        mListView.addHeaderView(description, null, false);

        mListView.setAdapter(mAdapter);

        readCharacteristic();
    }

    @Override
    public void onConnected(DeviceController deviceController) {
        super.onConnected(deviceController);
        // Reads again after each connection so the checkboxes reflect the device's current state.
        readCharacteristic();
    }

    @Override
    public void onRead(DeviceController deviceController, String characteristicName, Object... params) {
        super.onRead(deviceController, characteristicName, params);
        if ("switch_binding".equals(characteristicName)) {
            // params[0] is taken to be a list of Integers; byteValue keeps only the low 8 bits, so
            // 255 becomes -1, which writeCharacteristic turns back into 255.
            ArrayList<Integer> array = (ArrayList<Integer>) params[0];
            mValue = new byte[array.size()];
            for (int i=0; i<mValue.length; i++) {
                mValue[i] = array.get(i).byteValue();
            }
            mAdapter.notifyDataSetChanged();
        }
    }

    private void readCharacteristic() {
        mDeviceController.read("switch_binding");
    }

    private void writeCharacteristic() {
        ArrayList<Integer> array = new ArrayList<>();
        for (byte value : mValue) {
            // Masking with 0xFF turns the signed byte back into the range 0..255, so -1 is sent as
            // 255.
            array.add(value & 0xFF);
        }
        mDeviceController.write("switch_binding", array);
    }

    /**
     * One list row: string and drawable resource ids for display, plus the mValue indices the row
     * controls.
     */
    private static class Item {
        public int icon;
        public int title;
        public int summary;
        int[] ids;

        Item(int icon, int title, int summary, int... ids) {
            this.icon = icon;
            this.title = title;
            this.summary = summary;
            this.ids = ids;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof Item)) return false;

            Item item = (Item) o;

            // Equality and the hash below depend only on ids, so two items with the same indices
            // are equal whatever their texts or icons.
            return Arrays.equals(ids, item.ids);

        }

        @Override
        public int hashCode() {
            return 527 + Arrays.hashCode(ids);
        }
    }

    private class Adapter extends ArrayAdapter<Item> {
        private LayoutInflater mInflater;

        public Adapter(Context context) {
            super(context, 0);
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int position, View convertView, final ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.list_item_action, parent, false);

                holder = new ViewHolder(convertView);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            final Item item = getItem(position);
            if (item != null) {
                holder.icon.setImageResource(item.icon);
                holder.title.setText(item.title);
                holder.summary.setText(item.summary);

                // With no value read yet the box is disabled, which also keeps the listener below
                // from touching a null mValue.
                holder.checkBox.setEnabled(mValue != null);

                // The old listener is removed first because a recycled view still carries the
                // listener of the item it showed before, and setChecked would otherwise fire a
                // write for that old item.
                holder.checkBox.setOnCheckedChangeListener(null);
                if (mValue != null) {
                    boolean checked = true;
                    for (int id : item.ids) {
                        // The box is checked only when none of the item's bytes equals 1. For ids
                        // 8 and 9 with mValue[8]=0 and mValue[9]=1, the box shows unchecked.
                        checked &= mValue[id] != 1;
                    }
                    holder.checkBox.setChecked(checked);
                } else {
                    holder.checkBox.setChecked(false);
                }
                holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        for (int id : item.ids) {
                            // Checking stores 0 and unchecking stores 1 in every byte of the item,
                            // the inverse of the test above; the full array is then sent.
                            mValue[id] = (byte)(isChecked ? 0 : 1);
                        }
                        writeCharacteristic();
                    }
                });
            }

            return convertView;
        }

        /**
         * Caches the four child views in the row's tag so recycled rows skip the findViewById
         * calls.
         */
        private class ViewHolder {

            public ImageView icon;
            public TextView title;
            public TextView summary;
            CheckBox checkBox;

            public ViewHolder(View v) {
                icon = (ImageView) v.findViewById(R.id.icon);
                title = (TextView) v.findViewById(R.id.title);
                summary = (TextView) v.findViewById(R.id.summary);
                checkBox = (CheckBox) v.findViewById(R.id.check_box);
            }
        }
    }

}
