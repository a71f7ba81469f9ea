/*
 * Holds the list of GroupItem objects and draws each as a card with a cover, name, valid/total
 * count, power toggle, cloud marker and connecting spinner. GroupsFragment fills the list through
 * add, clear and setItems and is the only callback: taps and long presses go to its onItemClick
 * and onItemLongClick. The power button writes the new state into the fragment's preferences and
 * sends power_state through the fragment's control helper, addressing mesh devices through the
 * group address when possible. Each bind recomputes the card from the device items and the stored
 * power states, so a redraw is enough to show any change.
 */
package com.melmelio.smart.control;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.melmelio.core.DeviceManager;
import com.melmelio.core.model.BluefiDevice;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.DeviceItem;
import com.melmelio.core.model.GroupItem;
import com.melmelio.smart.control.common.Log;
import com.melmelio.smart.control.util.DeviceUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class GroupsFragmentAdapter extends
		RecyclerView.Adapter<GroupsFragmentAdapter.ViewHolder> {
	private LayoutInflater mInflater;
	private ArrayList<GroupItem> mItems;
	GroupsFragment groupFragment;

	public GroupsFragmentAdapter(Context context, GroupsFragment groupFragment) {
		mInflater = LayoutInflater.from(context);
		mItems = new ArrayList<GroupItem>();
		this.groupFragment = groupFragment;
	}

	public void add(GroupItem item) {
		mItems.add(item);
		notifyDataSetChanged();
	}

	public void clear() {
		mItems.clear();
		notifyDataSetChanged();
	}

	public GroupItem getItem(int i) {
		return mItems.get(i);
	}

	@Override
	public ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
		View view = mInflater.inflate(R.layout.card_group, parent, false);
		ViewHolder holder = new ViewHolder(view);
		return holder;
	}

	@Override
	public void onBindViewHolder(final ViewHolder holder, int position) {
		final GroupItem groupItem = mItems.get(position);

		// Without a custom image, the first device that is RCU, EGLOPIR or model SCH-D picks the
		// cover; otherwise the default group cover is used.
		if (groupItem.image == null) {
			int coverResId = R.drawable.cover_smart_group;
			for(DeviceItem deviceItem : groupItem.deviceItems) {
				if (DeviceUtils.isRCUDevice(deviceItem.device)) {
	    			coverResId = DeviceUtils.getCover(deviceItem.device);
	    			break;
	    		} else if (DeviceUtils.isEGLOPIR(deviceItem.device)) {
	    			coverResId = R.drawable.cover_blem_pir_sensor;
	    			break;
				} else if (deviceItem.device.modelName.equals("SCH-D")) {
					coverResId = R.drawable.cover_schneider_dimmer;
					break;
				}
			}
			holder.image.setImageResource(coverResId);
		} else {
			holder.image.setImageURI(Uri.parse(groupItem.image));
		}

		holder.displayName.setText(groupItem.displayName);

		// RCU and SCH-D devices are counted as hidden and left out of both numbers: a group with
		// one RCU and two lights, one reachable, shows "1 / 2".
		int valid = 0;
		int hidden = 0;
		int connecting = 0;
		boolean hasPowerStateProp = false;
		for (DeviceItem deviceItem : groupItem.deviceItems) {
			if (DeviceUtils.isRCUDevice(deviceItem.device)
					|| deviceItem.device.modelName.equals("SCH-D")) {
				hidden++;
			} else {
				if (deviceItem.device.isValid()) {
					valid++;
					if (groupFragment.getControlHelper()
							.isConnecting(deviceItem.device)) {
						connecting++;
					}

					// The group is disco mode compatible only if all its valid devices are
					if(groupItem.isDiscoModeCompatible && !deviceItem.isDiscoModeCompatible) {
						groupItem.isDiscoModeCompatible = false;
					}
				}
			}
			// The power button is shown only if at least one device, hidden ones included, reports
			// the power_state property.
			if(!hasPowerStateProp &&
					deviceItem.device.getProperties().contains("power_state")) {
				hasPowerStateProp = true;
			}
		}

		holder.count.setText((String.format(Locale.US, "%d / %d", valid,
				groupItem.deviceItems.size() - hidden)));

		Drawable powerStateDrawable = holder.powerState.getDrawable();

		// The card shows "on" when any valid device has stored state 1 (missing entries default to
		// 1); it shows "off" only when every valid device is stored as 0.
		boolean monoState = false;
		// The cloud marker requires no hidden devices and every device to be valid and
		// cloud-visible.
		boolean bulbCloudVisible = hidden > 0 ? false : true;
		for (DeviceItem deviceItem : groupItem.deviceItems) {
			if (deviceItem.device.isValid()) {

				if (groupFragment.mPreferences.getInt(
						deviceItem.device.uuid, 1) == 1) {
					monoState = true;
				}

				if (!deviceItem.device.isCloudVisible())
					bulbCloudVisible = false;
			} else {
				bulbCloudVisible = false;
			}
		}

		final boolean targetState = monoState;
		if(targetState) {
			powerStateDrawable.setLevel(1);
			holder.powerState
			.setBackgroundResource(R.drawable.circle_shape_on);
		} else {
			powerStateDrawable.setLevel(0);
			holder.powerState
			.setBackgroundResource(R.drawable.circle_shape_off);
		}

		if (valid > 0) {
			if (bulbCloudVisible
					&& !BuildConfig.INCLUDE_CAMERA) {
				holder.cloud.setVisibility(View.VISIBLE);
			} else {
				holder.cloud.setVisibility(View.GONE);
			}

			holder.itemView.setAlpha(1.0f);

			// The spinner replaces the power button only when every valid device is connecting.
			if (connecting == valid) {
				holder.powerState.setVisibility(View.GONE);
				holder.progressBar.setVisibility(View.VISIBLE);
			} else {
				holder.powerState.setVisibility(View.VISIBLE);
				holder.progressBar.setVisibility(View.GONE);
			}
		} else {
			// Cards with no valid device are dimmed and show neither power button, spinner nor
			// cloud marker.
			holder.itemView.setAlpha(0.3f);

			holder.powerState.setVisibility(View.GONE);
			holder.progressBar.setVisibility(View.GONE);

			holder.cloud.setVisibility(View.GONE);
		}

		if(!hasPowerStateProp) {
			holder.powerState.setVisibility(View.GONE);
		}

		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				groupFragment.onItemClick(groupItem);
			}
		});

		holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				return groupFragment.onItemLongClick(groupItem);
			}
		});

		holder.powerState.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				// tmp is the new state: the drawable level flips from above 0 to 0 (off) or from 0
				// to 1 (on).
				int tmp = 1;
				Drawable powerStateDrawable = holder.powerState.getDrawable();

				BluefiDevice bridgeDevice = null;
				short groupAddress = 0;
				List<Device> devices = new ArrayList<Device>();
				boolean isGroupAddressUsed = false;

				if (powerStateDrawable.getLevel() > 0) {
					powerStateDrawable.setLevel(0);
					holder.powerState.setBackgroundResource(R.drawable.circle_shape_off);
					tmp = 0;
				} else {
					powerStateDrawable.setLevel(1);
					holder.powerState.setBackgroundResource(R.drawable.circle_shape_on);
				}

				for (DeviceItem deviceItem : groupItem.deviceItems) {
					// Invalid devices keep their stored state and receive no write.
					if(deviceItem.device.isValid()) {

						groupFragment.mPreferences.edit()
								.putInt(deviceItem.device.uuid, tmp).apply();

						// A bridge device with mesh enabled makes the whole group reachable
						// through it; if several qualify, the last one is used.
						if (deviceItem.device.isBluefiBridgeDevice() && DeviceManager.getInstance().isMeshEnabled()) {
							if (!(deviceItem.device instanceof BluefiDevice)) {
								//Log error
								Log.e(this.getClass().getName(),
										"powerState.setOnClickListener() "
												+ "device is not a BluefiDevice : "
												+ deviceItem.device);
								// A bridge device that is not a BluefiDevice is logged and
								// skipped, although its preference was already written.
								continue;
							}
							bridgeDevice = (BluefiDevice) deviceItem.device;
							groupAddress =(short) groupItem.groupId;
							devices.add(deviceItem.device);
							isGroupAddressUsed = true;
						} else {
							// With mesh enabled, only the first mesh device is kept and carries
							// the group-addressed write; with mesh disabled every mesh device is
							// kept and written directly.
							if (DeviceUtils.isMeshDevice(deviceItem.device) == true
									&& (isGroupAddressUsed == false
										|| DeviceManager.getInstance().isMeshEnabled() == false)) {
								groupAddress =(short) groupItem.groupId;
								devices.add(deviceItem.device);
								isGroupAddressUsed = true;
							} else if (DeviceUtils.isMeshDevice(deviceItem.device) == false) {
								devices.add(deviceItem.device);
							}
						}
					}
				}

				// Example with a bridge: one group-addressed write goes through the bridge, then
				// each non-mesh device gets a direct write.
				if(bridgeDevice != null ){
					// send power state to the group via bridge
					groupFragment.getControlHelper().writeWithMeshId(
							bridgeDevice,
							groupAddress,
							"power_state",
							tmp);

					// send power status to the devices
					for(Device device : devices){
						// Mesh devices are already reached through the group address
						if(DeviceUtils.isMeshDevice(device) == false) {
							groupFragment.getControlHelper().write(device,
									"power_state", tmp);
						}
					}
				} else {
					// send power status to the devices
					for(Device device : devices){
						if (DeviceManager.getInstance().isMeshEnabled()
								&& DeviceUtils.isMeshDevice(device)) {
							groupFragment.getControlHelper().writeWithMeshId(device, groupAddress,
									"power_state", tmp);
						} else {
							groupFragment.getControlHelper().write(device,
									"power_state", tmp);
						}
					}
				}

				// Rebinds all cards so the shown state is recomputed from the preferences just
				// written.
				notifyDataSetChanged();
			}
		});
	}

	@Override
	public int getItemCount() {
		return mItems.size();
	}

	/**
	 * Returns the adapter's own list, not a copy, so changes by the caller affect what the adapter
	 * shows.
	 */
	ArrayList<GroupItem> getItems() {
		return mItems;
	}

	/**
	 * Replaces the list reference and redraws; later changes to the passed list show up in the
	 * adapter.
	 */
	void setItems(ArrayList<GroupItem> items) {
		mItems = items;
		notifyDataSetChanged();
	}

	/**
	 * Looks up a card's views once by id, so binding only fills them in.
	 */
	class ViewHolder extends RecyclerView.ViewHolder {
		public ImageView image;
		public TextView displayName;
		public TextView count;
		ImageButton powerState;
		ProgressBar progressBar;
		public ImageView cloud;

		ViewHolder(View view) {
			super(view);

			image = (ImageView) view.findViewById(R.id.image);
			displayName = (TextView) view.findViewById(R.id.display_name);
			count = (TextView) view.findViewById(R.id.count);
			powerState = (ImageButton) view.findViewById(R.id.power_state_card);
			progressBar = (ProgressBar) view
					.findViewById(R.id.progress_bar_card);
			cloud = (ImageView) view.findViewById(R.id.cloud);
		}
	}
}
