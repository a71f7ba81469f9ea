/*
 * Feeds a RecyclerView with a mixed list in which String entries are room headers and DeviceItem
 * entries are device cards, each with its own view type, layout and holder. Binding a room scans
 * the whole list to gather that room's device items into a GroupItem. It then wires group power
 * and shutter buttons that fan writes out through the fragment's control helper. Binding a device
 * reads its advertised battery level, its stored power and shutter state and its controller status
 * to decide which controls show. The fragment supplies the preferences, control helper and
 * RecyclerView this adapter reads, and receives the click and single-item refresh callbacks.
 */
package com.melmelio.smart.control;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.melmelio.core.DeviceManager;
import com.melmelio.core.bluetooth.AdvertisingPacket;
import com.melmelio.core.bluetooth.ManufacturerSpecificData;
import com.melmelio.core.impl.BluefiController;
import com.melmelio.core.model.BluefiDevice;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.DeviceItem;
import com.melmelio.core.model.GroupItem;
import com.melmelio.core.model.FenrofenDevice;
import com.melmelio.core.util.RoomUtils;
import com.melmelio.smart.control.common.Log;
import com.melmelio.smart.control.util.DeviceUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class DevicesFragmentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final String TAG = DevicesFragmentAdapter.class.getName();

    /**
     * Layout resources for device cards and room headers; they are public and non-final, so
     * whatever value they hold when onCreateViewHolder runs is the layout inflated.
     */
    public static int LAYOUT_CARD_DEVICE = R.layout.card_device;
    public static int LAYOUT_CARD_ROOM = R.layout.card_room;

    private LayoutInflater mInflater;
    /**
     * Room names (String) and DeviceItem objects in display order; an index here is the adapter
     * position, and getItems hands out this same list.
     */
    private ArrayList<Object> mItems;
    DevicesFragment devicesFragment;

    /**
     * Holder for a device card; all views are looked up once here so binding only changes their
     * state.
     */
    private class DeviceViewHolder extends RecyclerView.ViewHolder {
        public ImageView battery;
        public ImageView image;
        public TextView displayName;
        public FrameLayout powerLayout;
        public ImageButton powerState;
        public ImageButton shutterUp;
        public ImageButton shutterDown;
        public ProgressBar progressBar;
        public ImageView cloud;
        public ImageView energyOverload;

        DeviceViewHolder(View itemView) {
            super(itemView);
            battery = itemView.findViewById(R.id.battery);
            image = itemView.findViewById(R.id.image);
            displayName = itemView.findViewById(R.id.display_name);
            powerLayout = itemView.findViewById(R.id.power_layout);
            powerState = itemView.findViewById(R.id.power_state_card);
            shutterUp = itemView.findViewById(R.id.shutter_up);
            shutterDown = itemView.findViewById(R.id.shutter_down);
            progressBar = itemView.findViewById(R.id.progress_bar_card);
            cloud = itemView.findViewById(R.id.cloud);
            energyOverload = itemView.findViewById(R.id.energy_overload);

        }
    }

    /**
     * Holder for a room header: the room name button, group on/off and shutter buttons, and two
     * spinners that binding always hides.
     */
    private class RoomViewHolder extends RecyclerView.ViewHolder {
        FrameLayout on_off_layout;
        FrameLayout up_dwn_shutter_layout;
        Button room_name;
        Button on;
        Button off;
        ImageButton shutterUp;
        ImageButton shutterDown;
        ProgressBar progressBar;
        ProgressBar progressBarShutter;

        RoomViewHolder(View itemView) {
            super(itemView);

            on_off_layout = itemView.findViewById(R.id.on_off_layout);
            up_dwn_shutter_layout = itemView.findViewById(R.id.up_dwn_shutter_layout);
            room_name = itemView.findViewById(R.id.room_name);
            on = itemView.findViewById(R.id.on);
            off = itemView.findViewById(R.id.off);
            shutterUp = itemView.findViewById(R.id.shutter_up);
            shutterDown = itemView.findViewById(R.id.shutter_down);
            progressBar = itemView.findViewById(R.id.progress_bar);
            progressBarShutter = itemView.findViewById(R.id.progress_bar_shutter);

        }
    }

    public DevicesFragmentAdapter(Context context, DevicesFragment devicesFragment) {
        mInflater = LayoutInflater.from(context);
        mItems = new ArrayList<>();
        this.devicesFragment = devicesFragment;
    }

    /**
     * Appends a header and asks the fragment to refresh only the new last position rather than
     * notifying the whole list.
     */
    public void add(String room) {
        this.mItems.add(room);
        devicesFragment.updateOnlyTheItemGiven(mItems.size() - 1);
    }

    public void add(DeviceItem item) {
        this.mItems.add(item);
        devicesFragment.updateOnlyTheItemGiven(mItems.size() - 1);
    }

    public void clear() {
        this.mItems.clear();
        notifyDataSetChanged();
    }

    /**
     * Matching uses equals, so a room name equal to one already listed counts as present.
     */
    public boolean contains(Object object) {
        return this.mItems.contains(object);
    }

    public Object getItem(int position) {
        return this.mItems.get(position);
    }

    /**
     * Linear scan for the first DeviceItem whose device equals the given one, skipping room
     * strings; returns null when none matches, so callers must check.
     */
    DeviceItem getDeviceItemOfDevice(Device device) {
        Iterator iterator = mItems.iterator();
        while (iterator.hasNext()) {
            Object obj = iterator.next();
            if (!(obj instanceof DeviceItem)) {
                continue;
            }
            DeviceItem deviceItem = (DeviceItem) obj;
            if (deviceItem.device.equals(device)) {
                return deviceItem;
            }

        }
        return null;
    }

    @Override
    public int getItemViewType(int position) {
        // A String maps to the header type and a DeviceItem to the device type; any other object
        // returns its own position, which onCreateViewHolder does not recognize and answers with a
        // null holder.
        Object mObject = this.getItem(position);
        if (mObject instanceof String) {
            return R.id.view_type_header;
        } else if (mObject instanceof DeviceItem) {
            return R.id.view_type_device;
        } else {
            return position;
        }
    }

    /**
     * @return the newly created RecyclerView.ViewHolder, or null for an unknown view type
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;

        if (viewType == R.id.view_type_header) {
            View headerView = mInflater.inflate(LAYOUT_CARD_ROOM, viewGroup, false);
            viewHolder = new RoomViewHolder(headerView);
        } else if (viewType == R.id.view_type_device) {
            View normalView = mInflater.inflate(LAYOUT_CARD_DEVICE, viewGroup, false);
            viewHolder = new DeviceViewHolder(normalView);
        }

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // Dispatches to the typed overloads below; an item of any other class leaves the holder
        // untouched.
        final Object object = getItem(position);

        if (object instanceof String) {

            RoomViewHolder itemRoomViewHolder = (RoomViewHolder) viewHolder;

            String room_name = (String) object;

            onBindViewHolder(itemRoomViewHolder, room_name);

        } else if (object instanceof DeviceItem) {

            DeviceViewHolder itemDeviceViewHolder = (DeviceViewHolder) viewHolder;

            DeviceItem deviceItem = (DeviceItem) object;
            onBindViewHolder(itemDeviceViewHolder, deviceItem);
        }
    }

    void onBindViewHolder(RoomViewHolder viewHolder, String room_name) {

        // Marking the holder non-recyclable keeps RecyclerView from handing it to another position
        // while the listeners set below still capture this room's GroupItem.
        viewHolder.setIsRecyclable(false);
        // The GroupItem is rebuilt on every bind with the room address from RoomUtils, and the
        // click and button listeners below capture this instance.
        final GroupItem groupItem = new GroupItem(null, room_name, null, RoomUtils.getRoomAddress(devicesFragment.getActivity(), room_name), 0);

        DevicesFragment.GroupProperties groupProperties = new DevicesFragment.GroupProperties();

        // Every DeviceItem in the whole list is tested, not only those after the header, so a room
        // gathers its devices wherever they sit; checkProperties decides membership, and this
        // GroupProperties object, new for each bind, is what the checks below read.
        for (int i = 0; i < mItems.size(); i++) {
            Object object = mItems.get(i);
            if (object instanceof DeviceItem) {
                DeviceItem deviceItem = (DeviceItem) object;
                if (groupProperties.checkProperties(deviceItem, room_name, true)) {
                    groupItem.deviceItems.add(deviceItem);
                    // Disco compatibility can only be switched off here: one incompatible member
                    // makes the whole group incompatible.
                    if (groupItem.isDiscoModeCompatible && !deviceItem.isDiscoModeCompatible) {
                        groupItem.isDiscoModeCompatible = false;
                    }
                }
            }
        }

        // The label gets three spaces and an angle-bracket glyph appended to the room name.
        String room_name_bis = room_name + "   〉";
        viewHolder.room_name.setText(room_name_bis);
        viewHolder.room_name.setVisibility(View.VISIBLE);
        viewHolder.progressBar.setVisibility(View.GONE);
        viewHolder.progressBarShutter.setVisibility(View.GONE);

        // With more than one device, the name button is disabled for a mixed group when
        // hasPowerOff is false, or for a non-mixed group whose last item is a camera; groups of
        // one or zero devices stay enabled.
        if (groupProperties.nrOfDeviceItems > 1) {
            if (groupProperties.mixedGroup) {
                if (groupProperties.hasPowerOff) {
                    viewHolder.room_name.setEnabled(true);
                } else {
                    viewHolder.room_name.setEnabled(false);
                }
            } else if (groupProperties.lastItem.device.isCamera()) {
                viewHolder.room_name.setEnabled(false);
            } else {
                viewHolder.room_name.setEnabled(true);
            }
        } else {
            viewHolder.room_name.setEnabled(true);
        }

        // A group with isValid at zero is dimmed to 30% opacity with no group controls; otherwise
        // on/off appears only with hasPowerOff, and the shutter pair only for a non-mixed group
        // whose last item has calibration_open_level.
        if (groupProperties.isValid > 0) {
            viewHolder.itemView.setAlpha(1f);

            if (groupProperties.hasPowerOff) {
                viewHolder.on_off_layout.setVisibility(View.VISIBLE);
            } else {
                viewHolder.on_off_layout.setVisibility(View.GONE);
            }

            if (!groupProperties.mixedGroup &&
                    groupProperties.lastItem.device.getProperties().contains("calibration_open_level")) {
                viewHolder.up_dwn_shutter_layout.setVisibility(View.VISIBLE);
            } else {
                viewHolder.up_dwn_shutter_layout.setVisibility(View.GONE);
            }

        } else {
            viewHolder.itemView.setAlpha(0.3f);

            viewHolder.on_off_layout.setVisibility(View.GONE);
            viewHolder.up_dwn_shutter_layout.setVisibility(View.GONE);
        }

        viewHolder.room_name.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                devicesFragment.onItemClick(groupItem);
            }
        });


        // On and off send power_state 1 and 0 to the group through setGroupPowerState.
        viewHolder.on.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                setGroupPowerState(groupItem, 1);
            }
        });


        viewHolder.off.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                setGroupPowerState(groupItem, 0);
            }
        });

        // The shutter buttons send the strings up and down as movement_linear to every valid
        // member.
        viewHolder.shutterUp.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                setGroupShutterAction(groupItem, "up");

            }
        });

        viewHolder.shutterDown.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                setGroupShutterAction(groupItem, "down");
            }
        });

        /*
         * Shutter logic
         * */
        if (!groupProperties.mixedGroup &&
                groupProperties.lastItem.device.getProperties().contains("calibration_open_level")) {

            // The loop overwrites shutterState for each valid member, so the icons show the stored
            // state of the last valid device in the list; with no valid member it stays empty and
            // both icons are off.
            String shutterState = "";

            for (DeviceItem deviceItem : groupItem.deviceItems) {
                if (deviceItem.device.isValid()) {
                    shutterState = devicesFragment.mShutterPreferences.getString(deviceItem.device.uuid, "");
                    Log.e(this.getClass().getSimpleName(), "device:" + deviceItem.displayName + "; shutterState:" + shutterState);
                }
            }

            Drawable downCover;
            Drawable upCover;
            downCover = viewHolder.shutterDown.getDrawable();
            upCover = viewHolder.shutterUp.getDrawable();

            // Drawable level 1 marks the active direction: empty or stop clears both, up lights
            // only the up icon, and any other stored text lights the down icon.
            if (TextUtils.isEmpty(shutterState) || shutterState.compareToIgnoreCase("stop") == 0) {
                downCover.setLevel(0);
                upCover.setLevel(0);
            } else {
                if (shutterState.compareToIgnoreCase("up") == 0) {
                    downCover.setLevel(0);
                    upCover.setLevel(1);
                } else {
                    downCover.setLevel(1);
                    upCover.setLevel(0);
                }
            }
        }
    }

    void onBindViewHolder(DeviceViewHolder viewHolder, final DeviceItem item) {
        viewHolder.setIsRecyclable(false);

        // The battery icon starts hidden and is shown again only by the advertising-packet or
        // Fenrofen checks further down.
        viewHolder.battery.setVisibility(View.GONE);

        viewHolder.displayName.setText(item.displayName);
        viewHolder.displayName.setSelected(true); // to make marquee work properly
        // A custom image URI takes precedence over the default cover chosen for the device.
        if (item.image != null) {
            viewHolder.image.setImageURI(Uri.parse(item.image));
        } else {
            viewHolder.image.setImageResource(DeviceUtils.getCover(item.device));
        }

        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                devicesFragment.onItemClick(item);
            }
        });

        viewHolder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return devicesFragment.onItemLongClick(item);
            }
        });

        // The power area hides only when the device has neither power_state nor
        // calibration_open_level among its properties.
        if ((!item.device.getProperties().contains("power_state")) &&
                (!item.device.getProperties().contains("calibration_open_level"))) {
            viewHolder.powerLayout.setVisibility(View.GONE);
        } else {
            viewHolder.powerLayout.setVisibility(View.VISIBLE);
        }

        viewHolder.powerState.setOnClickListener(new View.OnClickListener() {

                                                     @Override
                                                     public void onClick(final View v) {
                                                         // The current drawable level is the toggle state: a
                                                         // level above zero means on, so a tap switches to
                                                         // off (0) and vice versa, before any reply from the
                                                         // device.
                                                         Drawable cover = viewHolder.powerState.getDrawable();

                                                         final int newPowerState;
                                                         if (cover.getLevel() > 0) {
                                                             cover.setLevel(0);
                                                             v.setBackgroundResource(R.drawable.circle_shape_off);
                                                             newPowerState = 0;
                                                         } else {
                                                             cover.setLevel(1);
                                                             v.setBackgroundResource(R.drawable.circle_shape_on);
                                                             newPowerState = 1;
                                                         }
                                                         // The new state is stored under the device uuid
                                                         // before the write, because the rebind below draws
                                                         // the button from that preference.
                                                         devicesFragment.mPreferences.edit().putInt(item.device.uuid, newPowerState).apply();
                                                         devicesFragment.getControlHelper().write(item.device, "power_state", newPowerState);

                                                         // One-shot timer: after 500 ms it cancels itself,
                                                         // returns early if the fragment has no activity, and
                                                         // otherwise rebinds this card on the UI thread.
                                                         final Timer timer = new Timer();
                                                         timer.schedule(new TimerTask() {
                                                             @Override
                                                             public void run() {
                                                                 timer.cancel();
                                                                 Activity activity = devicesFragment.getActivity();
                                                                 if (activity == null) {
                                                                     return;
                                                                 }
                                                                 activity.runOnUiThread(new Runnable() {
                                                                     @Override
                                                                     public void run() {
                                                                         // The position is looked up when the timer fires
                                                                         // because the card may have moved during the delay;
                                                                         // RecyclerView returns NO_POSITION (-1) if the view
                                                                         // is no longer attached.
                                                                         int position = devicesFragment.getRecyclerView().getChildAdapterPosition(viewHolder.itemView);

                                                                         devicesFragment.updateOnlyTheItemGiven(position);
                                                                     }
                                                                 });

                                                             }
                                                         }, 500);
                                                     }
                                                 }
        );

        viewHolder.shutterUp.setOnClickListener(new View.OnClickListener() {

                                                    @Override
                                                    public void onClick(final View v) {
                                                        devicesFragment.getControlHelper().write(item.device, "movement_linear", "up");
                                                    }
                                                }
        );

        viewHolder.shutterDown.setOnClickListener(new View.OnClickListener() {

                                                      @Override
                                                      public void onClick(final View v) {
                                                          devicesFragment.getControlHelper().write(item.device, "movement_linear", "down");
                                                      }
                                                  }
        );


        // The battery level comes from the manufacturer-specific data of the stored scan record,
        // with -1 as the fallback passed in.
        if (item.device.scanRecord != null) {
            byte[] scanRecord = item.device.scanRecord;
            AdvertisingPacket advertisingPacket = AdvertisingPacket.from(scanRecord, (byte) -1);
            if (advertisingPacket != null) {
                int battery_level;
                // Mesh devices get -1, which fails the 0..100 check below and keeps the icon
                // hidden.
                if (DeviceUtils.isMeshDevice(item.device))
                    battery_level = -1; // no battery level read for mesh devices
                else
                    battery_level = ManufacturerSpecificData.getBatteryLevel(advertisingPacket.data, -1);
                // Values outside 0..100 leave the icon hidden; inside, the drawable level steps at
                // 50, 80 and 90, so 65 gives level 1 and 95 gives level 3.
                if (battery_level >= 0 && battery_level <= 100) {

                    viewHolder.battery.setVisibility(View.VISIBLE);
                    if (battery_level < 50) {
                        viewHolder.battery.getDrawable().setLevel(0);
                    } else if (battery_level < 80) {
                        viewHolder.battery.getDrawable().setLevel(1);
                    } else if (battery_level < 90) {
                        viewHolder.battery.getDrawable().setLevel(2);
                    } else {
                        viewHolder.battery.getDrawable().setLevel(3);
                    }
                }
            }
        }

        Drawable cover;

        cover = viewHolder.powerState.getDrawable();

        // first time default power state is ON
        long power_state = devicesFragment.mPreferences.getInt(item.device.uuid, 1);
        // A device with no stored value defaults to 1, so its button first draws as on.
        if (power_state == 1) {
            cover.setLevel(1);
            viewHolder.powerState.setBackgroundResource(R.drawable.circle_shape_on);
        } else {
            cover.setLevel(0);
            viewHolder.powerState.setBackgroundResource(R.drawable.circle_shape_off);
        }

        // Shutter icons follow the stored state as in the room header, and also swap backgrounds
        // so the active direction gets the on circle.
        if (item.device.getProperties().contains("calibration_open_level")) {

            String shutterState = devicesFragment.mShutterPreferences.getString(item.device.uuid, "");

            Drawable downCover;
            Drawable upCover;
            downCover = viewHolder.shutterDown.getDrawable();
            upCover = viewHolder.shutterUp.getDrawable();

            if (TextUtils.isEmpty(shutterState) || shutterState.compareToIgnoreCase("stop") == 0) {
                downCover.setLevel(0);
                upCover.setLevel(0);

                viewHolder.shutterUp.setBackgroundResource(R.drawable.circle_shape_off);
                viewHolder.shutterDown.setBackgroundResource(R.drawable.circle_shape_off);
            } else {
                if (shutterState.compareToIgnoreCase("up") == 0) {

                    downCover.setLevel(0);
                    upCover.setLevel(1);

                    viewHolder.shutterUp.setBackgroundResource(R.drawable.circle_shape_on);
                    viewHolder.shutterDown.setBackgroundResource(R.drawable.circle_shape_off);
                } else {
                    downCover.setLevel(1);
                    upCover.setLevel(0);

                    viewHolder.shutterUp.setBackgroundResource(R.drawable.circle_shape_off);
                    viewHolder.shutterDown.setBackgroundResource(R.drawable.circle_shape_on);
                }
            }
        }

        // controllable starts from the device itself and is lowered only for a Bluefi mesh device
        // whose controller has no mesh device controller.
        boolean controllable = item.device.isControllable();

        boolean overload = false;
        if (item.device.isBluefiDevice()) {

            // Each check below guards against a null controller; with none, overload stays false
            // and the device is marked as not a mesh entry point.
            BluefiController controller = (BluefiController) item.device.getController();

            // ENERGY OVERLOAD
            if (controller != null &&
                    controller.getGatewareController().getEnergyOverload() == 1) {
                // Overload is flagged only when the gateway controller reports exactly 1.
                overload = true;
            }
            // MESH DEVICES
            if (controller != null && item.device.getDeviceDescriptor().isMeshDevice) {
                if (controller.getMeshDeviceController() == null) controllable = false;
            }

            // MESH COLLECTOR
            if (controller != null &&
                    controller.getMeshDeviceController() != null &&
                    controller.getMeshDeviceController().getDevice().isMeshEntryPoint()) {
                // Binding writes into the device model here: the entry-point flag is set or
                // cleared on every bind from the mesh controller's device.
                item.device.setMeshEntryPoint(true);
            } else {
                item.device.setMeshEntryPoint(false);
            }


        } else if (DeviceUtils.isFenrofenDevice(item.device)) {

            FenrofenDevice fenrofenDevice = (FenrofenDevice) item.device;
            int powerType = fenrofenDevice.getPowerType();
            int batteryPercentage = fenrofenDevice.getBatteryPercent();

            // For Fenrofen devices the icon appears only when power type is 0 or 2 and the
            // percentage is strictly between 0 and 25; such values fall into the first step, so 10
            // gives level 0.
            if ((powerType == 0 || powerType == 2)
                    && (batteryPercentage > 0 && batteryPercentage < 25)) {

                if (batteryPercentage >= 0 && batteryPercentage <= 100) {

                    viewHolder.battery.setVisibility(View.VISIBLE);
                    if (batteryPercentage < 25) {
                        viewHolder.battery.getDrawable().setLevel(0);
                    } else if (batteryPercentage < 50) {
                        viewHolder.battery.getDrawable().setLevel(1);
                    } else if (batteryPercentage < 75) {
                        viewHolder.battery.getDrawable().setLevel(2);
                    } else {
                        viewHolder.battery.getDrawable().setLevel(3);
                    }
                } else {
                    viewHolder.battery.setVisibility(View.GONE);
                }

            } else {
                viewHolder.battery.setVisibility(View.GONE);
            }
        }

        // A device that is neither controllable nor visible through the cloud is dimmed to 30%
        // opacity with its controls and spinner hidden.
        boolean cloud = item.device.isCloudVisible();
        if (!controllable && !cloud) {
            viewHolder.itemView.setAlpha(0.3f);
            viewHolder.powerState.setVisibility(View.GONE);
            viewHolder.progressBar.setVisibility(View.GONE);
            viewHolder.shutterUp.setVisibility(View.GONE);
            viewHolder.shutterDown.setVisibility(View.GONE);
        } else {
            viewHolder.itemView.setAlpha(1.0f);

            ArrayList<String> mProperties = item.device.getProperties();
            // While the control helper reports a connection in progress, the spinner replaces the
            // controls and cloud is forced false so the cloud icon stays hidden.
            if (devicesFragment.getControlHelper().isConnecting(item.device)) {
                viewHolder.powerState.setVisibility(View.GONE);
                viewHolder.shutterUp.setVisibility(View.GONE);
                viewHolder.shutterDown.setVisibility(View.GONE);
                viewHolder.progressBar.setVisibility(View.VISIBLE);
                cloud = false;
            } else {
                // Shutter devices swap the power button for the up/down pair; for other devices
                // the power button's visibility is not set here.
                if (mProperties.contains("calibration_open_level")) {
                    viewHolder.powerState.setVisibility(View.GONE);
                    viewHolder.shutterUp.setVisibility(View.VISIBLE);
                    viewHolder.shutterDown.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.shutterUp.setVisibility(View.GONE);
                    viewHolder.shutterDown.setVisibility(View.GONE);
                }
                viewHolder.progressBar.setVisibility(View.GONE);
            }
        }

        // The cloud icon shows only for a cloud-visible device, and never in builds with
        // INCLUDE_CAMERA set.
        if (!cloud || BuildConfig.INCLUDE_CAMERA) {
            viewHolder.cloud.setVisibility(View.GONE);
        } else {
            viewHolder.cloud.setVisibility(View.VISIBLE);
        }

        if (overload) {
            viewHolder.energyOverload.setVisibility(View.VISIBLE);
        } else {
            viewHolder.energyOverload.setVisibility(View.GONE);
        }

    }


    @Override
    public int getItemCount() {
        return mItems.size();
    }


    /**
     * Returns the backing list itself, so changes made through it reach the adapter without any
     * notification.
     */
    ArrayList<Object> getItems() {
        return mItems;
    }

    /**
     * Adopts the caller's list as the backing list and redraws every item.
     */
    void setItems(ArrayList<Object> items) {
        this.mItems = items;
        this.notifyDataSetChanged();
    }


    /**
     * Writes one power_state value to each valid member, using a single mesh write where possible.
     * With mesh enabled, Bluefi mesh devices A then B and a plain plug C: A and B both take the
     * first branch, leaving B as mesh_device, and C is added as non-mesh; one writeWithMeshId then
     * goes through B to the room address and C gets its own write.
     */
    private void setGroupPowerState(GroupItem groupItem, int power_state) {

        List<Device> devices = new ArrayList<>();
        BluefiDevice mesh_device = null;
        short mesh_address = 0;
        boolean mesh_added = false;

        for (DeviceItem deviceItem : groupItem.deviceItems) {
            if (deviceItem.device.isValid()) {

                // Each valid member's stored state is updated first, so the notifyDataSetChanged
                // at the end redraws buttons with the new value.
                devicesFragment.getPreferences().edit().putInt(deviceItem.device.uuid, power_state).apply();

                // mesh_address is the room address from RoomUtils narrowed to short, so only its
                // low 16 bits are kept.
                if (deviceItem.device.isBluefiDevice() && DeviceUtils.isMeshDevice(deviceItem.device) && DeviceManager.getInstance().isMeshEnabled()) {
                    mesh_device = (BluefiDevice) deviceItem.device;
                    devices.add(deviceItem.device);
                    mesh_address = (short) RoomUtils.getRoomAddress(devicesFragment.getActivity(), groupItem.displayName);
                    mesh_added = true;
                } else if (DeviceUtils.isMeshDevice(deviceItem.device) && (!mesh_added || !DeviceManager.getInstance().isMeshEnabled())) {
                    devices.add(deviceItem.device);
                    mesh_address = (short) RoomUtils.getRoomAddress(devicesFragment.getActivity(), groupItem.displayName);
                    mesh_added = true;
                } else if (!DeviceUtils.isMeshDevice(deviceItem.device)) {
                    devices.add(deviceItem.device);
                }
            }
        }

        // When a Bluefi mesh device was found, the room address is written once through it and the
        // mesh members get no separate write; only non-mesh devices are written one by one.
        if (mesh_device != null) {

            devicesFragment.getControlHelper().writeWithMeshId(mesh_device, mesh_address, "power_state", power_state);

            for (Device device : devices) {
                if (!DeviceUtils.isMeshDevice(device)) {
                    devicesFragment.getControlHelper().write(device, "power_state", power_state);
                }
            }
        } else {

            // Without a Bluefi mesh device, each collected device is written on its own, with mesh
            // members addressed by the room address when mesh is enabled.
            for (Device device : devices) {
                if (DeviceUtils.isMeshDevice(device) && DeviceManager.getInstance().isMeshEnabled())
                    devicesFragment.getControlHelper().writeWithMeshId(device, mesh_address, "power_state", power_state);
                else
                    devicesFragment.getControlHelper().write(device, "power_state", power_state);
            }
        }

        notifyDataSetChanged();
    }

    /**
     * Sends the direction as movement_linear to each valid member, then redraws the whole list;
     * unlike power, nothing is stored in preferences here.
     */
    private void setGroupShutterAction(GroupItem groupItem, String shutterAction) {

        for (DeviceItem deviceItem : groupItem.deviceItems) {
            if (deviceItem.device.isValid()) {
                devicesFragment.getControlHelper().write(deviceItem.device, "movement_linear", shutterAction);
            }
        }
        notifyDataSetChanged();
    }

}
