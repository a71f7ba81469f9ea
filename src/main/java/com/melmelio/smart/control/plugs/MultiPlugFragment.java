package com.melmelio.smart.control.plugs;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ListView;

import com.melmelio.core.DeviceController;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.DeviceItem;
import com.melmelio.core.model.GroupItem;
import com.melmelio.core.model.Item;
import com.melmelio.smart.control.DeviceControlFragment;
import com.melmelio.smart.control.R;

/**
 * Control page for multi-plug devices: one row per plug of the screen, checked while it is on.
 * Tapping a row switches that plug alone. The state follows the power_state values the activity
 * reads and subscribes to.
 */
public class MultiPlugFragment extends DeviceControlFragment implements AdapterView.OnItemClickListener {

    public static final int LAYOUT_ID = R.layout.fragment_multi_plug;

    private ListView mListView;
    private Adapter mAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(LAYOUT_ID, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mListView = view.findViewById(android.R.id.list);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mAdapter = new Adapter(getActivity());
        for (DeviceController controller : getControllers()) {
            if (controller.getDevice().getProperties().contains("power_state")) {
                mAdapter.add(controller);
            }
        }
        mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);

        // Rows start from the last known states; later reads and changes update them.
        for (int i = 0; i < mAdapter.getCount(); i++) {
            Object[] values = mAdapter.getItem(i).getValues("power_state");
            if (values != null) {
                invalidate(mAdapter.getItem(i), values);
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        mListView = null;
        mAdapter = null;
    }

    @Override
    public void onWrite(DeviceController controller, String property, Object... values) {
        super.onWrite(controller, property, values);

        if ("power_state".equals(property)) {
            invalidate(controller, values);
        }
    }

    @Override
    public void onRead(DeviceController controller, String property, Object... values) {
        super.onRead(controller, property, values);

        if ("power_state".equals(property)) {
            invalidate(controller, values);
        }
    }

    @Override
    public void onChange(DeviceController controller, String property, Object... values) {
        super.onChange(controller, property, values);

        if ("power_state".equals(property)) {
            invalidate(controller, values);
        }
    }

    @Override
    public void onMtuChanged(int mtu, int status) {
    }

    /**
     * The list has already toggled the row, so its new check state is what gets written: 1 for
     * on, 0 for off.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        DeviceController controller = mAdapter.getItem(position);
        if (controller != null) {
            controller.write("power_state", mListView.isItemChecked(position) ? Device.POWER_STATE_ON : Device.POWER_STATE_OFF);
        }
    }

    /**
     * values[0] is the power state; only 1 counts as on. Events for controllers without a row, or
     * before the view exists, are ignored.
     */
    private void invalidate(DeviceController controller, Object... values) {
        if (mAdapter == null || mListView == null || values == null || values.length == 0
                || !(values[0] instanceof Integer)) {
            return;
        }
        int position = mAdapter.getPosition(controller);
        if (position >= 0) {
            mListView.setItemChecked(position, (Integer) values[0] == Device.POWER_STATE_ON);
        }
    }

    /**
     * Name of the plug as shown in the device list: its display name within the screen's item,
     * or its friendly name.
     */
    private String getName(Device device) {
        Item item = getItem();
        if (item instanceof DeviceItem && device.equals(((DeviceItem) item).device)) {
            if (!TextUtils.isEmpty(((DeviceItem) item).displayName)) {
                return ((DeviceItem) item).displayName;
            }
        } else if (item instanceof GroupItem && ((GroupItem) item).deviceItems != null) {
            for (DeviceItem deviceItem : ((GroupItem) item).deviceItems) {
                if (device.equals(deviceItem.device) && !TextUtils.isEmpty(deviceItem.displayName)) {
                    return deviceItem.displayName;
                }
            }
        }
        return device.friendlyName;
    }

    private class Adapter extends ArrayAdapter<DeviceController> {

        Adapter(Context context) {
            super(context, android.R.layout.simple_list_item_multiple_choice);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The list view sets the check mark itself from its checked positions.
            CheckedTextView view = (CheckedTextView) super.getView(position, convertView, parent);
            DeviceController controller = getItem(position);
            if (controller != null) {
                view.setText(getName(controller.getDevice()));
            }
            return view;
        }
    }
}
