/*
 * Scans over Bluetooth LE for switch devices missing from the local devices table and lists them.
 * Tapping one opens DeviceWizardActivity, unless it is an SMS-M pebble whose firmware needs an
 * update first. Scan results arrive while resumed, and a local broadcast can remove listed
 * devices. A help dialog appears after three seconds if nothing was found. The update path
 * connects, writes command 0x3, and on its acknowledgement opens the Nordic OTA screen.
 */
package com.melmelio.smart.control;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.melmelio.core.DeviceController;
import com.melmelio.core.DeviceManager;
import com.melmelio.core.DeviceScanner;
import com.melmelio.core.SingletonApplication;
import com.melmelio.core.bluetooth.AdvertisingPacket;
import com.melmelio.core.bluetooth.ManufacturerSpecificData;
import com.melmelio.core.db.DatabaseHelper;
import com.melmelio.core.db.SelectionBuilder;
import com.melmelio.core.impl.AwoxSmartSwitchController;
import com.melmelio.core.model.Device;
import com.melmelio.core.util.HardwareUtils;
import com.melmelio.smart.control.ota.FirmwareInfo;
import com.melmelio.smart.control.ota.GenericOTAFragmentBase;
import com.melmelio.smart.control.util.DeviceUtils;

public class ControllerScannerActivity extends ToolbarActivity implements DeviceScanner.OnScanListener, AdapterView.OnItemClickListener, DeviceController.DeviceListener, AdapterView.OnItemLongClickListener
{
	public static final int LAYOUT_ID = R.layout.activity_controller_scanner;
	/**
	 * Returned from onRegisterScanner, so only the BLE scanner feeds onScan.
	 */
	private static final String[] SCANNERS = {
		"BLE_SCANNER"
	};

	/**
	 * List adapter that shows each scanned device's icon, friendly name and commercial name.
	 */
	private static class Adapter extends ArrayAdapter<Device>
	{
		private static class ViewHolder
		{
			ImageView icon;
			TextView text1;
			TextView text2;
			
			public ViewHolder(View header)
			{
				icon = (ImageView) header.findViewById(R.id.icon);
				text1 = (TextView) header.findViewById(R.id.friendly_name);
				text2 = (TextView) header.findViewById(R.id.model_name);
			}
		}
		
		private LayoutInflater mInflater;
		
		public Adapter(Context context)
		{
			super(context, 0);
			mInflater = LayoutInflater.from(context);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			ViewHolder holder;
			// Rows are inflated once and then reused, with the ViewHolder kept in the view tag to
			// avoid repeated findViewById lookups.
			if (convertView == null)
			{
				convertView = mInflater.inflate(R.layout.list_item_device_scanner, parent, false);
				holder = new ViewHolder(convertView);
				convertView.setTag(holder);
			}
			else
				holder = (ViewHolder) convertView.getTag();
			
			Device device = getItem(position);

            holder.icon.setImageResource(DeviceUtils.getIcon(device));
            holder.text1.setText(DeviceUtils.getFriendlyName(device));
            holder.text2.setText(DeviceUtils.getCommercialName(device));
			
			return convertView;
		}
	}

	private DatabaseHelper mHelper;
	private DeviceScanner mScanner;
	private Adapter mAdapter;
	private ImageButton mHelpButton;
	private AlertDialog mAlertDialog;
    private CountDownTimer mCountDownTimer;
    private static final int mTimeout = 3000;
    private boolean mEmptyScan;
    private DeviceController mUpdateController;
	
	/**
	 * A device matching a listed entry is removed unless its getLinkedByScan() is true.
	 */
	private final BroadcastReceiver mReceiverLocal = new BroadcastReceiver()
	{
        public void onReceive(Context context, Intent intent)
        {
            Device device = intent.getParcelableExtra("DEVICE");

            if (mAdapter != null)
            {
                for(int i = 0; i < mAdapter.getCount(); i++)
                {
                    Device adapterDevice = mAdapter.getItem(i);

                    // Matching relies on Device.equals. Breaking at the first match also avoids
                    // walking shifted indices after a removal.
                    if(adapterDevice.equals(device))
                    {
                        if (!device.getLinkedByScan())
                        {
                            mAdapter.remove(adapterDevice);
                        }
                        break;
                    }
                }
            }
        }
	};

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        mToolbar.setNavigationIcon(R.drawable.ic_arrow_back);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Handle the back button
                onBackPressed();
            }
        });
        mAdapter = new Adapter(this);
        mScanner = DeviceScanner.getInstance();
        mHelper = DatabaseHelper.getInstance(SingletonApplication.INSTANCE.getApplicationContext());

        mAlertDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.help)
                        .setView(View.inflate(this, R.layout.dialog_controller_help, null))
                        .create();

        // Stays true until the first device is listed. The countdown reads it to decide whether to
        // show help.
        mEmptyScan = true;
        mHelpButton = (ImageButton) findViewById(R.id.help);
        mHelpButton.setColorFilter(getResources().getColor(R.color.flavor_main_color), PorterDuff.Mode.SRC_ATOP);
        mHelpButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view)
            {
                // Cancel the pending automatic help display
                mCountDownTimer.cancel();

                mAlertDialog.show();
            }
        });

        // The 3000 ms countdown ticks every second, but only onFinish acts. The help button
        // cancels the countdown.
        mCountDownTimer = new CountDownTimer(mTimeout, 1000)
        {
            public void onTick(long millis)
            {
                // not used
            }

            public void onFinish()
            {
                // The isFinishing check avoids showing a dialog on an activity that is closing.
                if (mEmptyScan && !isFinishing())
                {
                    mAlertDialog.show();
                }
            }
        }.start();

    	ListView listView = (ListView) findViewById(android.R.id.list);
    	listView.setEmptyView(findViewById(android.R.id.empty));
    	listView.setAdapter(mAdapter);
    	listView.setOnItemClickListener(this);
    	listView.setOnItemLongClickListener(this);
    }

    @Override
    protected void setContentView()
    {
        setContentView(ControllerScannerActivity.LAYOUT_ID);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    	super.onActivityResult(requestCode, resultCode, data);
    	switch (requestCode)
    	{
		// A successful wizard closes this scanner too. Otherwise RESULT_CANCELED replaces any
		// result set in onItemClick.
		case Constants.REQUEST_CODE_DEVICE_WIZARD:
			if (resultCode == Activity.RESULT_OK)
				finish();
			else
				setResult(Activity.RESULT_CANCELED);
			break;
    	}
    }

	@Override
	public String[] onRegisterScanner()
	{
		return SCANNERS;
	}

    @Override
    protected void onResume()
    {
        super.onResume();
        // The list is emptied on every resume, so devices are found again after returning from the
        // wizard or OTA screen.
        mAdapter.clear();
        mScanner.registerOnScanListener(this);
        // The broadcast action is the application class name, so senders must use that same
        // string.
        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiverLocal, new IntentFilter(SingletonApplication.INSTANCE.getApplicationContext().getClass().getName()));
    }

    @Override
    protected void onPause()
    {
        notify(this, "SUCCEED_MESSAGE");

        super.onPause();
        // The listener is unregistered so scan results stop reaching a paused activity. It is
        // registered again in onResume.
        mScanner.unregisterOnScanListener(this);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiverLocal);
    }

    @Override
    protected void onDestroy() 
    {
        super.onDestroy();
        mHelper.close();
        mCountDownTimer.cancel();
        // mUpdateController is set only if an update connection was started.
        if (mUpdateController != null)
        {
            mUpdateController.unregisterDeviceListener(this);
        }
        if (mAlertDialog != null)
        {
            mAlertDialog.dismiss();
            mAlertDialog = null;
        }
    }

	@Override
	public void onScanStarted(DeviceScanner scanner)
	{

	}

	@Override
	public void onScan(DeviceScanner scanner, Device device)
	{
        String [] args = {};
        String uuid = device.uuid;

        // For SMS-M, the hardware address inside the manufacturer data can differ from the
        // advertiser's address. When it does, the UUID is derived from the embedded address for
        // the lookup.
        if (device.modelName.equals("SMS-M"))
        {
            AdvertisingPacket advertisingPacket = AdvertisingPacket.from(device.scanRecord, (byte) -1);
            if (advertisingPacket != null)
            {
                String hwAddress2 = ManufacturerSpecificData.getHardwareAddress(advertisingPacket.data, null);
                if (!hwAddress2.equals(device.hardwareAddress))
                {
                    uuid = HardwareUtils.getUuid(hwAddress2);
                }
            }
        }

        // SQLite LIKE matches ASCII letters case-insensitively, so UUIDs that differ only in
        // letter case count as already stored.
        SelectionBuilder builder = new SelectionBuilder().where("uuid LIKE ?",uuid);
        Cursor cursor = mHelper.query("devices", args, builder.getSelection() ,builder.getSelectionArgs(), null);

        // Only devices absent from the table are offered. getPosition uses equals, so repeated
        // advertisements of one device add it only once.
        if (cursor.getCount() == 0)
        {
            if (DeviceUtils.isSwitch(device) && mAdapter.getPosition(device) == -1)
            {
                mAdapter.add(device);

                // The first listed device closes an auto-shown help dialog.
                if (!isFinishing() && mAlertDialog != null && mAlertDialog.isShowing())
                {
                    mAlertDialog.dismiss();
                }
                mEmptyScan = false;
            }
	    }
        cursor.close();
	}

	@Override
	public void onScanFinished(DeviceScanner scanner)
	{

	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		final Device device = mAdapter.getItem(position);

        boolean needUpdate = false;
        // needUpdate can only become true for a smart pebble with model SMS-M; every other device
        // goes straight to the wizard.
        if (DeviceUtils.isSmartPebble(device))
        {
            String version = DeviceUtils.getFirmwareVersion(device);

            if (device != null)
            {
                if (device.modelName.equals("SMS-M"))
                {
                    if (version != null)
                    {
                        String[] parts = version.split("\\.");
                        // Trace: "1.3" gives 1 > 1 false and 3 >= 4 false, so an update is needed.
                        // "1.4" passes on its minor part, and "2.0" passes on its major part. A
                        // null version also forces the update.
                        if (Integer.parseInt(parts[0]) > 1 || Integer.parseInt(parts[1]) >= 4)
                        {
                            needUpdate = false;
                        } else
                        {
                            needUpdate = true;
                        }
                    } else
                    {
                        needUpdate = true;
                    }
                }
            }

            if (needUpdate)
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.firmware_update)
                        .setMessage(R.string.constrain_pebble_update).setCancelable(false)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                // A switch already in DFU mode goes straight to the OTA screen.
                                // The target address is the stored one with its last byte
                                // incremented, so ...:10 becomes ...:11, and 0xFF wraps to 0x00
                                // without carry.
                                if (DeviceUtils.isSwitchInDfu(device)) {
                                    final FirmwareInfo fwInfo = FirmwareInfo.get(ControllerScannerActivity.this, device);

                                    if (fwInfo != null) {
                                        byte[] address = HardwareUtils.getAddress(device.hardwareAddress);
                                        address[address.length - 1]++;

                                        device.hardwareAddress = HardwareUtils.getAddress(address);

                                        Intent intent = GenericOTAFragmentBase.getNordicUpdate(ControllerScannerActivity.this, device, fwInfo, fwInfo.resId);
                                        startActivity(intent);
                                    }
                                } else {
                                    // Otherwise the device is connected first. onConnected then
                                    // writes 0x3, and onWrite opens the OTA screen.
                                    ControllerScannerActivity.this.notify(ControllerScannerActivity.this, "PROGRESS_MESSAGE");

                                    DeviceController controller = DeviceManager.getInstance().getController(device, true);

                                    controller.registerDeviceListener(ControllerScannerActivity.this);
                                    // Kept so onDestroy can unregister this listener if the
                                    // activity closes mid-update.
                                    mUpdateController = controller;

                                    controller.connect();
                                }
                            }
                        });
                AlertDialog dialog = builder.create();
                dialog.show();

                // Returning here keeps the wizard from starting while an update is required.
                return;
            }
        }

        // The caller receives RESULT_OK for RCU devices and RESULT_CANCELED otherwise.
        // onActivityResult may later override this.
        int resultCode = DeviceUtils.isRCUDevice(device) ? Activity.RESULT_OK : Activity.RESULT_CANCELED;
		setResult(resultCode);

		Intent intent = new Intent(this, DeviceWizardActivity.class);
		intent.putExtra("device", device);
		startActivityForResult(intent, Constants.REQUEST_CODE_DEVICE_WIZARD);
	}

    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long l)
    {
        Device device = mAdapter.getItem(position);

        if (device != null)
        {
            // Shows the hardware address and, for mesh devices, the friendly name on a second
            // line.
            Toast.makeText(getApplicationContext(), device.hardwareAddress + (DeviceUtils.isMeshDevice(device) ? "\n" + device.friendlyName: ""), Toast.LENGTH_SHORT).show();
        }
        // Returning true consumes the long press, so onItemClick is not also fired.
        return true;
    }

	@Override
	public void onConnected(DeviceController controller) {
		// Write command 0x3; its acknowledgement in onWrite starts the firmware update
		controller.write("switch_command", 0x3);
	}

	@Override
	public void onDisconnected(DeviceController controller, int... error) {
		// Any disconnect reached here means the update path broke before the 0x3 acknowledgement,
		// so the user is told the connection was interrupted.
		controller.unregisterDeviceListener(this);
		notify(ControllerScannerActivity.this, "SUCCEED_MESSAGE");
		Toast.makeText(ControllerScannerActivity.this, R.string.popup_connection_interrupted, Toast.LENGTH_LONG).show();

	}

	@Override
	public void onWrite(DeviceController controller, String dataType, Object... values) {
		// Only switch-controller writes are handled. values[0] is expected to hold the written
		// command bytes.
		if(controller instanceof AwoxSmartSwitchController) {

			if (dataType.equals("switch_command") && values != null && values[0] != null) {

				byte command[] = (byte[]) values[0];

				if (command.length > 0 ) {

					switch (command[0])
					{
						case 0x3: // command 0x3 written: launch the OTA update
							// Unregistering first means the disconnect below does not reach
							// onDisconnected and show the interruption toast.
							controller.unregisterDeviceListener(this);
							Device updatedDevice = controller.getDevice();

							final FirmwareInfo fwInfo = FirmwareInfo.get(this, updatedDevice);
							if (fwInfo != null) {
								AwoxSmartSwitchController mWappController = (AwoxSmartSwitchController)controller;
								final BluetoothDevice mBtDevice = mWappController.getBluetoothDevice();
								// The DFU address is taken from the live BluetoothDevice and
								// incremented by one in its last byte, as in the DFU-mode path of
								// onItemClick.
								byte[] address = HardwareUtils.getAddress(mBtDevice.getAddress());
								address[address.length - 1]++;
								updatedDevice.hardwareAddress = HardwareUtils.getAddress(address);

								// The connection is dropped before the OTA screen starts.
								controller.disconnect();

								notify(ControllerScannerActivity.this, "SUCCEED_MESSAGE");
								startActivity(GenericOTAFragmentBase.getNordicUpdate(ControllerScannerActivity.this, updatedDevice, fwInfo, fwInfo.resId));
							}
							break;
					}
				}
			}
		}
	}


	@Override
	public void onMtuChanged(int mtu, int status) {

	}

	@Override
	public void onRead(DeviceController controller, String dataType, Object... values) {

	}

	@Override
	public void onChange(DeviceController controller, String dataType, Object... values) {

	}
}
