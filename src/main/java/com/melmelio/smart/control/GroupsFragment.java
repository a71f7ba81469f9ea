/*
 * Shows the saved device groups as a grid of cards and routes taps on them to control or settings
 * screens. requery rebuilds every GroupItem from the groups, devices_groups and devices tables,
 * then refreshWithDeviceManager swaps in live scanned Device copies; GroupsFragmentAdapter draws
 * the cards and calls back onItemClick, onItemLongClick and getControlHelper. Two receivers keep
 * the list current: a global one re-reads the tables when group data changes, and a local one
 * patches the power state or reachability of a single device. onResume loads the list, and onPause
 * drops the local receiver and the device connections.
 */
package com.melmelio.smart.control;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melmelio.core.DeviceController;
import com.melmelio.core.DeviceManager;
import com.melmelio.core.DeviceScanner;
import com.melmelio.core.application.AwoxActivity;
import com.melmelio.core.db.SelectionBuilder;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.DeviceItem;
import com.melmelio.core.model.GroupItem;
import com.melmelio.core.snackbar.SnackbarCallbackManager;
import com.melmelio.core.util.GroupUtils;
import com.melmelio.core.util.OnSingleClickListener;
import com.melmelio.core.util.RoomUtils;
import com.melmelio.smart.control.util.DeviceUtils;

import java.util.ArrayList;
import java.util.UUID;

public class GroupsFragment extends HomeFragment {
	/**
	 * Upper bound on group count, checked against the adapter's item count before a new group may
	 * be created; with 32 cards shown, the add action only shows a popup.
	 */
	private static final int MAX_GROUPS = 32;

	private RecyclerView mRecyclerView;
	private View mEmptyView;
	private GroupsFragmentAdapter mAdapter;
	private DeviceControlHelper mControlHelper;
	private SnackbarCallbackManager mSnackbarManager;
	/**
	 * Blocks a second control screen from opening on repeated taps; set on the first accepted tap
	 * and cleared only in onResume.
	 */
	private boolean itemClickLocked = false;
	/**
	 * Used only for its singleClickAllowed() check on the add menu action; its own callback does
	 * nothing.
	 */
	private OnSingleClickListener mSingleClick = new OnSingleClickListener() {
		@Override
		public void onSingleClick(View v) {
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setHasOptionsMenu(true);

		// Connection changes only need a redraw, because the adapter asks this helper for
		// isConnecting when binding and shows a spinner for connecting devices.
		mControlHelper = new DeviceControlHelper(new SimpleDeviceListener() {
			@Override
			public void onConnected(DeviceController deviceController) {
				mAdapter.notifyDataSetChanged();
			}

			@Override
			public void onDisconnected(DeviceController deviceController,
					int... status) {
				mAdapter.notifyDataSetChanged();
			}
		});

		// Created here rather than with the view, so the same adapter and its list are reused each
		// time the view is rebuilt.
		mAdapter = new GroupsFragmentAdapter(getActivity(), this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_groups, container, false);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		mRecyclerView = (RecyclerView) view.findViewById(android.R.id.list);
		mEmptyView = view.findViewById(android.R.id.empty);
		// The hosting activity must be an AwoxActivity, otherwise this cast throws
		// ClassCastException.
		mSnackbarManager = ((AwoxActivity) getActivity()).mSnackbarManager;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Each card gets half the card margin on every side, so two neighbouring cards end up a
		// full margin apart (half plus half).
		mRecyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
			@Override
			public void getItemOffsets(Rect outRect, View view,
					RecyclerView parent, RecyclerView.State state) {
				int offset = getResources().getDimensionPixelSize(
						R.dimen.card_margin_half);
				outRect.set(offset, offset, offset, offset);
			}
		});

		mRecyclerView.setHasFixedSize(true);
		mRecyclerView.setLayoutManager(new GridLayoutManager(getActivity(),
				getResources().getInteger(R.integer.columns_count)));
		mRecyclerView.setAdapter(mAdapter);

		// Registered on the activity with the global registerReceiver; the matching unregister is
		// in onDestroyView, so the two calls must stay paired.
		final IntentFilter filter = new IntentFilter(
				"com.melmelio.smart.control.action.DATA_CHANGED");
		getActivity().registerReceiver(mReceiver, filter);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Returning from a control screen makes cards tappable again.
		itemClickLocked = false;

		// Local device updates are only listened to while the fragment is resumed; onPause removes
		// this same receiver.
		LocalBroadcastManager.getInstance(getContext()).registerReceiver(
				mReceiverLocal,
				new IntentFilter(SmartControlApplication.class.getName()));

		mSnackbarManager.show();
		// The list is rebuilt on every resume, since groups may have changed in the settings or
		// control screens.
		requery();
	}

	@Override
	public void onPause() {
		LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(
				mReceiverLocal);
		super.onPause();

		// Connections opened through the helper are dropped whenever the fragment leaves the
		// foreground.
		mControlHelper.disconnect();
		mSnackbarManager.reset();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		// Undoes the activity-level registration done in onActivityCreated.
		getActivity().unregisterReceiver(mReceiver);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.fragment_groups, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The add action is handled only when singleClickAllowed() returns true; any other item
		// goes to the superclass.
		if (item.getItemId() == R.id.add && mSingleClick.singleClickAllowed()) {
			if (mAdapter.getItemCount() >= MAX_GROUPS) {
				new AlertDialog.Builder(getContext())
						.setMessage(
								getString(com.melmelio.smart.control.R.string.popup_max_groups))
						.setPositiveButton(android.R.string.ok, null)
						.setCancelable(false).show();
			} else {
				// The new group gets a random UUID and a free group id from GroupUtils, and is
				// only handed to GroupSettingsActivity; nothing is written to the database here.
				String uuid = UUID.randomUUID().toString();
				GroupItem newItem = new GroupItem(uuid,
						"SmartGROUP", null,
						GroupUtils.getFreeGroupId(getContext()), 0);

				final Intent intent = new Intent(getActivity(),
						GroupSettingsActivity.class);
				intent.putExtra("group_item", newItem);
				startActivity(intent);
			}

			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onScanStarted(DeviceScanner deviceScanner) {
		super.onScanStarted(deviceScanner);

	}

	@Override
	public void onScan(DeviceScanner deviceScanner, Device device) {
		super.onScan(deviceScanner, device);
	}

	public void onItemClick(GroupItem groupItem) {

		// Collects group-wide traits (count, mixed types, power-off support, last item) that
		// decide below whether a tap is ignored.
		DevicesFragment.GroupProperties groupProperties = new DevicesFragment.GroupProperties();

		for(DeviceItem deviceItem : groupItem.deviceItems) {
			groupProperties.checkProperties(deviceItem,
					groupItem.displayName,
                    false);
		}

		// Groups with more than one device are ignored when they are mixed and lack power-off, or
		// when they are uniform and their last device is a camera.
		if(groupProperties.nrOfDeviceItems > 1) {
			if(groupProperties.mixedGroup) {
				if(groupProperties.hasPowerOff == false) {
					return;
				}
			} else {
				if(groupProperties.lastItem.device.isCamera()) {
					return;
				}
			}
		}

		// Only valid, non-switch devices count as controllable, and any incompatible one among
		// them turns disco mode off for the whole group.
		int enabled = 0;
		boolean discoModeCompatible = true;

		// Count reachable non-switch devices and check their disco mode compatibility
		for (DeviceItem deviceItem : groupItem.deviceItems) {
			if (deviceItem.device.isValid()
					&& !DeviceUtils.isSwitch(deviceItem.device)) {
				enabled++;

				if(!deviceItem.isDiscoModeCompatible) {
					discoModeCompatible = false;
				}
			}
		}

		// An empty group also ends up here with enabled 0, so the later get(0) always has an item
		// to read.
		if (enabled > 0) {
			// The lock is set before the activity starts, so a second tap before onResume does
			// nothing.
			if (!itemClickLocked) {
				itemClickLocked = true;

				final Intent intent = new Intent(getActivity(),
						DeviceControlActivity.class);

				// Groups with several devices open control for the whole group with its mesh
				// address; a single device opens control for just that device.
				if (groupItem.deviceItems.size() > 1) {
					if(groupProperties.mixedGroup){
						// For mixed groups a temporary group with no UUID is built, named like the
						// group and addressed with the room address found for that name, holding
						// only devices that report power_state.
						GroupItem newGroup = new GroupItem(null, groupItem.displayName, null, RoomUtils.getRoomAddress(getActivity(), groupItem.displayName), 0);
						for (DeviceItem deviceItem : groupItem.deviceItems) {
							//add only devices that have at least the powerState property
							if(deviceItem.device.getProperties().contains("power_state")) {
								newGroup.deviceItems.add(deviceItem);
							}
						}
						// If no device has power_state, no item extras are added, yet the activity
						// is still started.
						if (newGroup.deviceItems.size() > 0) {
							intent.putExtra("item", newGroup);
							intent.putExtra("mesh_address", newGroup.groupId);
							intent.putExtra("hide_disco_mode", discoModeCompatible == false);
						}
					} else {
						intent.putExtra("item", groupItem);
						intent.putExtra("mesh_address", groupItem.groupId);
						intent.putExtra("hide_disco_mode", discoModeCompatible == false);
					}
				} else {
					// With exactly one device the DeviceItem itself is passed, with no mesh
					// address or disco flag.
					intent.putExtra("item",
							groupItem.deviceItems.get(0));
				}

				startActivity(intent);
			}
		} else {
			// Reached when no valid non-switch device is in the group, even if it has switches.
			Toast.makeText(getActivity(), R.string.popup_out_of_range,
					Toast.LENGTH_SHORT).show();
		}
	}

	public boolean onItemLongClick(GroupItem groupItem) {
		// Only groups with a UUID open the settings screen; returning false leaves the long press
		// unconsumed.
		if (groupItem.uuid != null) {
			final Intent intent = new Intent(getActivity(),
					GroupSettingsActivity.class);
			intent.putExtra("group_item", groupItem);
			startActivity(intent);

			return true;
		} else {
			return false;
		}
	}

	/**
	 * Reacts to data-change broadcasts, but reloads only when the changed table is groups or
	 * devices_groups.
	 */
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String tableName = intent
					.getStringExtra("TABLE_NAME");
			if ("groups".equals(tableName)
					|| "devices_groups".equals(tableName)) {
				requery();
			}
		}
	};

	/**
	 * Handles single-device updates; the intent must carry a DEVICE extra, which is dereferenced
	 * without a check.
	 */
	private final BroadcastReceiver mReceiverLocal = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			Device deviceExtra = intent
					.getParcelableExtra("DEVICE");

			String[] projection = new String[] { "displayName" };
			String[] selectionArgs = new String[] { deviceExtra.uuid };

			// Updates for devices not stored in the devices table are ignored.
			Cursor cursor = mHelper.query("devices",
					projection, "uuid LIKE ?",
					selectionArgs, null);
			if (cursor.moveToFirst()) {

				// Power state update for a device
				if (intent.hasExtra("POWER_STATE")) {

					int powerState = intent.getIntExtra(
							"POWER_STATE", 1);

					// Stored power states are keyed by device UUID and default to 1, the same
					// default the adapter reads; the cards are redrawn only when the value
					// actually changes.
					if (powerState != mPreferences.getInt(deviceExtra.uuid, 1)) {
						mPreferences.edit()
								.putInt(deviceExtra.uuid, powerState).apply();
						mAdapter.notifyDataSetChanged();
					}

				} else {
					// The replacement item takes its display name from the database row, since the
					// broadcast device does not carry it.
					DeviceItem deviceItem = new DeviceItem(
							deviceExtra.clone());
					deviceItem.displayName = cursor.getString(cursor
							.getColumnIndex("displayName"));

					for (int j = 0; j < mAdapter.getItemCount(); j++) {
						GroupItem groupItem = mAdapter.getItem(j);
						int i = groupItem.deviceItems.indexOf(deviceItem);
						// A stored item is replaced only when it is found in the group (by
						// DeviceItem equality) and its validity or cloud visibility differs from
						// the broadcast device.
						if (i != -1
								&& (groupItem.deviceItems.get(i).device
										.isValid() != deviceExtra.isValid() || groupItem.deviceItems
										.get(i).device.isCloudVisible() != deviceExtra
										.isCloudVisible())) {
							groupItem.deviceItems.remove(i);
							groupItem.deviceItems.add(i, deviceItem);
							mAdapter.notifyDataSetChanged();
						}
					}
				}
			}
			cursor.close();
		}
	};

	/**
	 * Clears the adapter and reloads every group in case-insensitive name order; each add notifies
	 * the adapter, and the empty view is toggled at the end.
	 */
	private void requery() {
		mAdapter.clear();

		String[] projection = { "uuid", "displayName",
				"image", "address" };

		Cursor cursor = mHelper.query("groups", projection,
				null, null, "displayName COLLATE NOCASE ASC");
		while (cursor.moveToNext()) {
			String groupUuid = cursor.getString(cursor
					.getColumnIndex("uuid"));

			String displayName = cursor.getString(cursor
					.getColumnIndex("displayName"));

			String image = cursor.getString(cursor
					.getColumnIndex("image"));

			String addressString = cursor.getString(cursor
					.getColumnIndex("address"));

			// A null address becomes 0; a non-numeric string would make parseInt throw
			// NumberFormatException.
			int address = 0;
			if(addressString != null)
				address = Integer.parseInt(addressString);

			GroupItem groupItem = new GroupItem(groupUuid, displayName, image, address, 0);

			projection = new String[] { "device_uuid" };

			SelectionBuilder selectionBuilder = new SelectionBuilder();
			selectionBuilder.where("group_uuid LIKE ?",
					groupUuid);

			// Looks up the UUIDs of the devices linked to this group in the join table.
			Cursor cursor2 = mHelper.query(
					"devices_groups",
					projection,
					selectionBuilder.getSelection(),
					selectionBuilder.getSelectionArgs(),
					null);
			while (cursor2.moveToNext()) {
				String deviceUuid = cursor2
						.getString(cursor2
								.getColumnIndex("device_uuid"));

				projection = new String[] { "friendlyName",
						"modelName",
						"displayName",
						"macAddress",
						"version"};

				SelectionBuilder selectionBuilder2 = new SelectionBuilder();
				selectionBuilder2.where("uuid LIKE ?",
						deviceUuid);

				// Member UUIDs with no row in the devices table are silently left out of the
				// group.
				Cursor cursor3 = mHelper.query(
						"devices",
						projection,
						selectionBuilder2.getSelection(),
						selectionBuilder2.getSelectionArgs(),
						null);

				if (cursor3.moveToFirst()) {

					Device device = new Device(
							deviceUuid,
							cursor3.getString(
							cursor3.getColumnIndex("friendlyName")),
							cursor3.getString(
							cursor3.getColumnIndex("modelName")));
					String macAddress = cursor3.getString(
							cursor3.getColumnIndex("macAddress"));
					// Stored MAC addresses are upper-cased before being set as the hardware
					// address.
					if(macAddress != null)
						device.hardwareAddress = macAddress.toUpperCase();


					// Non-switch devices are kept, and switches only when they are RCU, EGLOPIR or
					// model SCH-D; legacy bridge devices are always dropped, so an ordinary switch
					// never appears in a group card.
					if ((DeviceUtils.isRCUDevice(device)
							|| DeviceUtils.isEGLOPIR(device)
							|| device.modelName.equals("SCH-D")
							|| !DeviceUtils.isSwitch(device))
							&& !DeviceUtils.isLegacyBridgeDevice(device)) {

						DeviceItem deviceItem = new DeviceItem(device);
					    deviceItem.displayName = cursor3.getString(cursor3
                                .getColumnIndex("displayName"));

					    String version = cursor3.getString(cursor3.getColumnIndex("version"));
						// Disco compatibility is read from the stored version only for mesh lights
						// while a bridge is owned; every other device counts as compatible.
						if (DeviceManager.getInstance()
								.isBridgeWifiBLEOwned()
								&& DeviceUtils.isMeshDevice(device)
								&& device.isLight()) {
							deviceItem.isDiscoModeCompatible = DeviceUtils.isDiscoModeCompatible(version);
						} else {
							deviceItem.isDiscoModeCompatible = true;
						}

					    groupItem.deviceItems.add(deviceItem);
					}
				}
				cursor3.close();
			}
			cursor2.close();

			mAdapter.add(groupItem);
		}
		cursor.close();

		// Exactly one of the list and the empty view is shown.
		if (mAdapter.getItemCount() == 0) {
			mRecyclerView.setVisibility(View.GONE);
			mEmptyView.setVisibility(View.VISIBLE);
		} else {
			mEmptyView.setVisibility(View.GONE);
			mRecyclerView.setVisibility(View.VISIBLE);
		}

		// Must run after loading, because the database only gives basic Device objects without
		// live state.
		refreshWithDeviceManager();
	}

	/**
	 * Replaces each group's devices with clones of matching devices from the device manager's scan
	 * map, so validity and cloud visibility reflect the current scan; devices not found there keep
	 * their database values.
	 */
	private void refreshWithDeviceManager() {
		ArrayList<GroupItem> groups = mAdapter.getItems();

		for (GroupItem groupItem : groups) {
			for (DeviceItem deviceItem : groupItem.deviceItems) {
				for (Device device : DeviceManager.getInstance()
						.getScannedDeviceToControllerMap().keySet()) {
					if (deviceItem.device.equals(device)) {
						deviceItem.device = device.clone();
						break;
					}
				}
			}
		}

		// groups is the adapter's own list, so this mainly triggers a redraw after the in-place
		// edits.
		mAdapter.setItems(groups);
	}

	/**
	 * Lets the adapter check connection progress and send power writes through this fragment's
	 * single helper.
	 */
	public DeviceControlHelper getControlHelper() {
		return mControlHelper;
	}

}
