/*
 * Turns a mixed list of DeviceItem objects and header objects into list rows: each DeviceItem gets
 * a sensor row and anything else gets a header row showing its toString(). Only sensor rows can be
 * selected. For a sensor, getView fills in the icon, the names, a low-battery icon and the row
 * opacity. For gateware-controllable devices it also looks up the device's controller in
 * DeviceManager's scanned-device map to show the sensor state label. View holders are stored as
 * view tags, so a recycled row skips its findViewById lookups.
 */
package com.melmelio.smart.control;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melmelio.core.DeviceController;
import com.melmelio.core.DeviceManager;
import com.melmelio.core.impl.GatewareControllable;
import com.melmelio.core.impl.GatewareController;
import com.melmelio.core.model.DeviceItem;
import com.melmelio.core.model.devices.Sensor;
import com.melmelio.core.util.EConnectionType;
import com.melmelio.smart.control.common.Log;
import com.melmelio.smart.control.util.DeviceUtils;

public class SensorsFragmentAdapter extends ArrayAdapter<Object> {
    /**
     * Created once from the constructor's context and reused for every inflation in getView.
     */
    private LayoutInflater mInflater;


    public SensorsFragmentAdapter(Context context) {
        // Resource id 0 is passed because getView inflates its own layouts instead of using
        // ArrayAdapter's default row.
        super(context, 0);
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Returns false because the header rows mixed into the list are disabled, as isEnabled
        // decides.
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        // Headers and null items return false, so only device rows respond to clicks.
        return getItem(position) instanceof DeviceItem;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final View result;
        final Object item = getItem(position);
        if (item instanceof DeviceItem) {
            SensorViewHolder viewHolder = null;
            // The recycled view may come from a row of the other kind, so the type of its tag
            // decides whether the holder is reused or a fresh sensor layout is inflated.
            if (convertView != null) {
                Object tag = convertView.getTag();
                if (tag instanceof SensorViewHolder) {
                    viewHolder = (SensorViewHolder) tag;
                }
            }
            if (viewHolder == null) {
                convertView = mInflater.inflate(R.layout.list_item_sensor, parent, false);
                viewHolder = new SensorViewHolder(convertView);
                convertView.setTag(viewHolder);
            }

            final DeviceItem deviceItem = (DeviceItem) item;

            // A stored image URI takes precedence over the default cover chosen for the device.
            if (deviceItem.image != null) {
                viewHolder.icon.setImageURI(Uri.parse(deviceItem.image));
            } else {
                viewHolder.icon.setImageResource(DeviceUtils.getCover(deviceItem.device));
            }
            viewHolder.displayName.setText(deviceItem.displayName);

            String commercialName = DeviceUtils.getCommercialName(deviceItem.device);
            viewHolder.modelName.setText(commercialName);

            // Gateware-controllable sensors show at full opacity only when connected through
            // GATEWARE and are dimmed to 0.3 otherwise. Their battery icon appears below 25, so
            // level 20 shows it and level 30 hides it.
            if(deviceItem.device.isGatewareControllable()){
                if(deviceItem.device.getConnectionType() == EConnectionType.GATEWARE){
                    convertView.setAlpha(1f);
                }else{
                    convertView.setAlpha(0.3f);
                }

                if(deviceItem.device.isBatteryOnDevice()) {
                    if(deviceItem.device.getBatteryLevel() < 25){
                        viewHolder.battery.getDrawable().setLevel(0);  //Sets the clip level so the battery level is low
                        viewHolder.battery.setVisibility(View.VISIBLE);
                    }
                    else{
                        viewHolder.battery.setVisibility(View.GONE);
                    }
                } else {
                    viewHolder.battery.setVisibility(View.GONE);
                }

                // A Bluefi sensor is held by its BluefiController: the state is on its gateware side.
                DeviceController held = DeviceManager.getInstance().getScannedDeviceToControllerMap().get(deviceItem.device);
                // A controller that implements GatewareControllable hands over its own gateware
                // controller. Any other held value is cast directly, and a missing map entry stays
                // null through the cast.
                GatewareController gatewareController = held instanceof GatewareControllable ? ((GatewareControllable) held).getGatewareController() : (GatewareController) held;
                if(gatewareController != null) {
                    Boolean state = gatewareController.getSensorState();
                    // A null state blanks the label, so a recycled row never keeps another
                    // sensor's state text.
                    if (state != null) {
                        String txt = ((Sensor) deviceItem.device.getDeviceDescriptor()).getLabelForState(state);
                        viewHolder.stateLabel.setText(txt);
                    } else {
                        viewHolder.stateLabel.setText("");
                    }
                }else{
                    // Without a controller an error is logged and the state label is cleared.
                    viewHolder.stateLabel.setText("");
                    Log.e(this.getClass().getName(), "getView() controller null for " + deviceItem.device.getDeviceDescriptor());
                }
            }else{

                // Other devices use a threshold of 50, so level 30 shows the low-battery icon here
                // but not on the gateware branch.
                if(deviceItem.device.isBatteryOnDevice()) {
                    if(deviceItem.device.getBatteryLevel() < 50){
                        viewHolder.battery.getDrawable().setLevel(0);  //Sets the clip level so the battery level is low
                        viewHolder.battery.setVisibility(View.VISIBLE);
                    }
                    else{
                        viewHolder.battery.setVisibility(View.GONE);
                    }
                } else {
                    viewHolder.battery.setVisibility(View.GONE);
                }

                // For these devices, validity alone decides between full and dimmed opacity.
                if(deviceItem.device.isValid()){
                    convertView.setAlpha(1f);
                }else{
                    convertView.setAlpha(0.3f);
                }
            }

            result = convertView;

        } else {
            HeaderViewHolder viewHolder = null;
            if (convertView != null) {
                Object tag = convertView.getTag();
                if (tag instanceof HeaderViewHolder) {
                    viewHolder = (HeaderViewHolder) tag;
                }
            }
            if (viewHolder == null) {
                convertView = mInflater.inflate(R.layout.list_item_header, parent, false);
                viewHolder = new HeaderViewHolder(convertView);
                convertView.setTag(viewHolder);
            }
            // A null item leaves whatever title the inflated or recycled view already had.
            if (item != null) {
                viewHolder.title.setText(item.toString());
            }
            result = convertView;
        }

        return result;
    }

    // =============================================================================
    // View holders
    // =============================================================================

    public static class SensorViewHolder {
        ImageView icon;
        TextView displayName;
        TextView modelName;
        ImageView battery;
        TextView stateLabel;

        SensorViewHolder(View view) {
            icon = (ImageView) view.findViewById(R.id.icon);
            displayName = (TextView) view.findViewById(R.id.model_name);
            modelName = (TextView) view.findViewById(R.id.friendly_name);
            battery = (ImageView) view.findViewById(R.id.battery);
            stateLabel = (TextView)view.findViewById(R.id.sensor_state_label);
        }
    }

    /**
     * Holds the header's title view, found by the platform id android.R.id.title in the header
     * layout.
     */
    private static class HeaderViewHolder {
        public TextView title;

        HeaderViewHolder(View view) {
            title = (TextView) view.findViewById(android.R.id.title);
        }
    }

}
