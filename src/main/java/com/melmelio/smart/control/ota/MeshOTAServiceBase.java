/*
 * Runs an over-the-air firmware update to one mesh device as a started service and reports
 * progress by broadcast. onStartCommand starts at once over a direct connection; otherwise it
 * reconnects with a 15-second timeout, and onConnected waits 7 seconds before startUpdate.
 * startUpdate loads the image and writes the first packet, and each acknowledgement in onWrite
 * sends the next one. After every ten packets it first reads the OTA characteristic, unless reads
 * are disabled. Data packets carry a two-byte index, 16 image bytes and a CRC, followed by a short
 * check packet. sendOTAPacket and onDisconnected report completion or abort.
 */
package com.melmelio.smart.control.ota;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.widget.Toast;

import com.melmelio.core.DeviceController;
import com.melmelio.core.DeviceManager;
import com.melmelio.core.db.DevicesDbHelper;
import com.melmelio.core.impl.TelinkMeshController;
import com.melmelio.core.model.Device;
import com.melmelio.core.util.ByteUtils;
import com.melmelio.smart.control.DevicesFragment;
import com.melmelio.smart.control.R;
import com.melmelio.smart.control.SmartControlActivity;
import com.melmelio.smart.control.common.Log;
import com.melmelio.smart.control.util.DeviceUtils;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public class MeshOTAServiceBase extends Service implements DeviceController.DeviceListener, TelinkMeshController.ReadOTAListener {

	/**
	 * Broadcast action of every progress intent; the DEVICE_ADDRESS extra tells devices apart.
	 */
	public static final String FILTER = MeshOTAServiceBase.class.getName();

	public static final String EXTRA_DEVICE = "DEVICE";
	public static final String EXTRA_FILE_RES_ID = "FIRMWARE_RES_ID";

	/**
	 * Values of the STATE extra; only PROGRESS_IN_PROGRESS also carries a PROGRESS percentage.
	 */
	public static final int PROGRESS_CONNECTING = -1;
	public static final int PROGRESS_STARTING = -2;
	public static final int PROGRESS_ABORTED = -3;
	public static final int PROGRESS_IN_PROGRESS = -4;
	public static final int PROGRESS_COMPLETED = -5;

	private static final long CONNECTION_DELAY = 7000;
	/**
	 * iterationCount starts at 0 and only grows or resets to 0, so it never equals -1 and no
	 * characteristic read happens.
	 */
	private static final int NO_READ = -1;
	/**
	 * Milliseconds of write pacing set for devices matching isEGLOPIR, reset to 0 on disconnect
	 * and destroy.
	 */
	private static final int SLEEP_DELAY_BETWEEN_WRITE = 50;

	private CountDownTimer mCountDownTimer;

	private Device mDevice;
	private TelinkMeshController mDeviceController;
	private int mResId;
	private byte[] mFirmware;
	/**
	 * Index of the next packet to build. Each create method increments it, so after the check
	 * packet it equals the number of 16-byte blocks rounded up, plus one.
	 */
	private int mIndex;
	// Tells if the last packet is on-going to avoid unnecessary resending if
	// the connection stays but gatt response is not given properly
	private boolean mLastPacketSent = false;

	private int mProgress = -1;
	/**
	 * Last 5% bucket broadcast, so a progress intent goes out only when the percentage crosses a
	 * multiple of 5.
	 */
	private int mProgressModulo5 = 0;

	// Read response 10 by 10 (read offset : 0,10,20,30,...)
	int ITERATION_COUNT_BETWEEN_READ = 10;
	/**
	 * Packets written through sendOTAPacket since the last characteristic read.
	 */
	int iterationCount = 0;

	long onWriteTimestamp;
	long startUpdateTimestamp;
	long writeTimestamp;
	long totalWriteCycleDuration;
	float averageWriteCycleDuration;
	int countWriteOnWriteCycle;
	/**
	 * Number of full 16-byte blocks; sendOTAPacket declares completion when an acknowledged index
	 * equals it.
	 */
	int firmwareLengthFactor;
	/**
	 * Index of the last acknowledged write, kept so onReadOTASuccess can continue from it.
	 */
	int index;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Device device = intent.getParcelableExtra(EXTRA_DEVICE);
		mResId = intent.getIntExtra(EXTRA_FILE_RES_ID, 0);
		mDevice = device;
		mDeviceController = (TelinkMeshController) DeviceManager.getInstance().getController(device, false);
		// For these devices the periodic reads are turned off and writes are paced by 50 ms
		// instead.
		if (DeviceUtils.isEGLOPIR(mDevice)) {
			ITERATION_COUNT_BETWEEN_READ = NO_READ;
			mDeviceController.setSleepDelayOTAWrite(SLEEP_DELAY_BETWEEN_WRITE);
		}

		// If onConnected does not cancel the 15-second timer first, its expiry runs
		// onDisconnected, which broadcasts an abort because no image was loaded.
		if (mDeviceController.isConnected()) {
			if (mDeviceController.isDirectConnection()) {
				mDeviceController.registerDeviceListener(this);
				startUpdate();
			} else {
				notify(PROGRESS_CONNECTING);
				mDeviceController = (TelinkMeshController) device.openController();
				mDeviceController.registerDeviceListener(this);
				mDeviceController.connect();
				mCountDownTimer = new CountDownTimer(15000, 1000) {
					@Override
					public void onTick(long millisUntilFinished) {
						// Do nothing
					}

					@Override
					public void onFinish() {
						onDisconnected(mDeviceController);
					}
				}.start();
			}
		} else {
			notify(PROGRESS_CONNECTING);
			mDeviceController = (TelinkMeshController) device.openController();
			mDeviceController.registerDeviceListener(this);
			mDeviceController.connect();
			mCountDownTimer = new CountDownTimer(15000, 1000) {
				@Override
				public void onTick(long millisUntilFinished) {
					// Do nothing
				}

				@Override
				public void onFinish() {
					onDisconnected(mDeviceController);
				}
			}.start();
		}
		// Not sticky: if the process is killed, the update is not restarted.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancelling the timer keeps it from calling onDisconnected after the service is gone.
		if (mCountDownTimer != null) {
			mCountDownTimer.cancel();
		}
		if (mDeviceController != null) {
			mDeviceController.setSleepDelayOTAWrite(0L);
			mDeviceController.unregisterDeviceListener(this);
			mDeviceController.disconnect();
		}
	}

	/**
	 * A resource id of -1 means the image is looked up from the device's product id and its
	 * firmware and hardware versions; any other id is read as a raw resource. If the lookup fails,
	 * the device list screen opens and no packet is sent. The first packet goes out under
	 * "mesh_ota", the name onWrite reacts to.
	 */
	public void startUpdate() {
		notify(PROGRESS_STARTING);
		mIndex = 0;
		mLastPacketSent = false;
		mDeviceController.setReadOTAListener(this);

		if (mResId == -1) {
			if (!loadFirmware()) {
				Log.e(this, "Firmware not loaded for hardware " + mDevice);
				Intent intent = new Intent(this, SmartControlActivity.class);
				// Started from a service: the screen needs a task of its own.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("fragment", DevicesFragment.class.getName());
				startActivity(intent);
				return;
			}
		} else {
			readFirmware();
		}

		// Full blocks only: a 40-byte image gives 2.
		firmwareLengthFactor = mFirmware.length / 16;
		startUpdateTimestamp = System.currentTimeMillis();
		writeTimestamp = System.currentTimeMillis();
		mDeviceController.write("mesh_ota", getNextPacket());
	}

	private void readFirmware() {
		try {
			Resources resources = getApplicationContext().getResources();
			InputStream is = resources.openRawResource(mResId);
			// The buffer is sized from available() and filled completely; an IOException is only
			// logged.
			mFirmware = new byte[is.available()];
			new DataInputStream(is).readFully(mFirmware);
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns false when no image stream is found or reading fails. Versions come from the device
	 * first and fall back to the values stored under its uuid.
	 */
	private boolean loadFirmware() {
		try {
			int productId = ByteUtils.bytesToInt(mDevice.productId[0], mDevice.productId[1]);
			String version = DeviceUtils.getFirmwareVersion(mDevice);
			if (version == null) {
				version = DevicesDbHelper.getFirmwareVersionOfDevice(mDevice.uuid);
			}

			String hardwareVersion = DeviceUtils.getHardwareVersion(mDevice);
			if (hardwareVersion == null) {
				hardwareVersion = DevicesDbHelper.getHardwareVersionOfDevice(mDevice.uuid);
				if (DeviceUtils.isRCUDevice(mDevice) && version != null) {
					// Hardware version deduced from the firmware version digits
					String[] split = version.split("\\.");
					try {
						// Concatenates the first three parts, so "1.1.2" gives 112 and hardware
						// "1.0", and "1.2.3" gives 123 and "2.0". Any other value, such as 1102
						// from "1.10.2", keeps the database value.
						int versionInt = Integer.parseInt(split[0] + split[1] + split[2]);
						if (versionInt <= 112) {
							hardwareVersion = "1.0";
						} else if (versionInt == 123) {
							hardwareVersion = "2.0";
						}
					} catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
						// Fewer than three numeric parts: the hardware version stays null.
					}
				}
			}

			InputStream is = smartLedRxGetFwUpd(getAssets(), productId, version, hardwareVersion);
			if (is == null) {
				FirebaseCrashlytics.getInstance().recordException(new NullPointerException("VENDOR_CAUGHT_EXCEPTION_FIRMWARE_UPDATE_NULL"));
				return false;
			}
			mFirmware = new byte[is.available()];
			is.read(mFirmware);
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * Asset lookup hook; here it always returns null, which makes loadFirmware record the
	 * exception and fail.
	 */
	public InputStream smartLedRxGetFwUpd(AssetManager assets, int productId, String version, String hardwareVersion) {
		return null;
	}

	/**
	 * Picks the packet for mIndex: full blocks below length/16, then a padded partial block at
	 * index length/16 when the length is not a multiple of 16, then the check packet, which sets
	 * mLastPacketSent.
	 */
	private byte[] getNextPacket() {
		byte[] packet = null;
		// For 40 bytes, indices 0 and 1 are full, 2 carries 8 bytes and 3 is the check. For 32
		// bytes, the check comes at index 2.
		if (mIndex != mFirmware.length / 16 + 1 && mFirmware.length != mIndex * 16) {
			if (mIndex == mFirmware.length / 16) {
				packet = createLastUpgradePacket();
			} else {
				packet = createNextUpgradePacket(mIndex);
			}
		} else {
			packet = createCheckUpgradePacket();
			mLastPacketSent = true;
		}

		return packet;
	}

	/**
	 * Callers keep index below length/16, so all 16 bytes lie inside the image.
	 */
	private byte[] getFirmwareDataFromIndex(int index) {
		final int firmwareBlockSize = 16;
		byte[] block = new byte[firmwareBlockSize];
		System.arraycopy(mFirmware, index * firmwareBlockSize, block, 0, firmwareBlockSize);
		return block;
	}

	private byte[] createNextUpgradePacket(int i) {
		byte[] data = getFirmwareDataFromIndex(i);
		byte[] stream = new byte[20];

		// Low byte first: index 300 gives 44 then 1, and only indices up to 65535 fit. The 16 data
		// bytes start at offset 2, and the CRC over the 20-byte buffer is written into it by
		// fillCrc.
		stream[0] = (byte) (i % 256);
		stream[1] = (byte) (i / 256);
		System.arraycopy(data, 0, stream, 2, data.length);

		int crc = ByteUtils.crc16(stream);
		ByteUtils.fillCrc(stream, crc);

		mIndex++;
		return stream;
	}

	private byte[] createLastUpgradePacket() {
		byte[] stream = new byte[20];
		// Unused tail bytes stay 0xFF; the length % 16 remaining bytes start at offset 2, for
		// example 8 bytes of a 40-byte image.
		Arrays.fill(stream, (byte) 0xFF);

		stream[0] = (byte) (mIndex % 256);
		stream[1] = (byte) (mIndex / 256);
		System.arraycopy(mFirmware, mFirmware.length - mFirmware.length % 16, stream, 2, mFirmware.length % 16);

		int crc = ByteUtils.crc16(stream);
		ByteUtils.fillCrc(stream, crc);

		mIndex++;
		return stream;
	}

	private byte[] createCheckUpgradePacket() {
		byte[] stream = new byte[4];
		// After the data packets, only the index is carried; the rest starts as 0xFF before the
		// CRC is filled in.
		Arrays.fill(stream, (byte) 0xFF);

		stream[0] = (byte) (mIndex % 256);
		stream[1] = (byte) (mIndex / 256);

		int crc = ByteUtils.crc16(stream);
		ByteUtils.fillCrc(stream, crc);

		mIndex++;
		return stream;
	}

	protected void notify(int state, int... extras) {
		Intent intent = new Intent(FILTER);
		intent.putExtra("DEVICE_ADDRESS", mDevice.hardwareAddress);
		intent.putExtra("STATE", state);
		// Only the first extra is used, as PROGRESS.
		if (extras.length > 0) {
			intent.putExtra("PROGRESS", extras[0]);
		}
		sendBroadcast(intent);
	}

	@Override
	public void onChange(DeviceController controller, String updatedValueName, Object... updatedValues) {
	}

	@Override
	public void onRead(DeviceController controller, String readValueName, Object... readValues) {
	}

	@Override
	public void onWrite(DeviceController controller, String writtenValueName, Object... writtenValues) {
		if (writtenValueName.equals("mesh_ota")) {
			byte[] values = (byte[]) writtenValues[0];
			// Rebuilds the acknowledged index from the first two bytes, low byte first, as the
			// packets are laid out.
			index = ((values[1] & 0xFF) * 256 + (values[0] & 0xFF));

			// After ten packets the next step is a characteristic read instead of a write;
			// onReadOTASuccess then resumes with sendOTAPacket.
			if (iterationCount == ITERATION_COUNT_BETWEEN_READ) {
				mDeviceController.readOtaCharacteristic();
				iterationCount = 0;
			} else {
				// The divisor is the number of full blocks plus one, so for 40 bytes it is 3 and
				// acknowledged index 2 gives 66.
				mProgress = index * 100 / (mFirmware.length / 16 + 1);

				sendOTAPacket(index);

				// Broadcasts only when the bucket changes, for example 66 falls in bucket 13.
				int i = mProgress / 5;
				if (i != mProgressModulo5) {
					mProgressModulo5 = i;
					notify(PROGRESS_IN_PROGRESS, mProgress);
				}
			}
		}
	}

	@Override
	public void onConnected(DeviceController controller) {
		if (mCountDownTimer != null) {
			mCountDownTimer.cancel();
		}

		// Starts only if the controller is still connected once CONNECTION_DELAY has passed.
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run() {
				if (mDeviceController != null && mDeviceController.isConnected()) {
					startUpdate();
				}
			}
		}, CONNECTION_DELAY);
	}

	@Override
	public void onDisconnected(DeviceController controller, int... errors) {
		Log.e(getClass().getName(), "onDisconnected() device = " + mDevice);
		// A first error value of -11 shows the factory_reset string as a toast; a timer-driven
		// call passes no errors.
		if (errors != null && errors.length > 0 && errors[0] == -11) {
			Toast.makeText(getApplicationContext(), R.string.factory_reset, Toast.LENGTH_LONG).show();
		}

		if (mDeviceController != null) {
			mDeviceController.setSleepDelayOTAWrite(0L);
		}

		// The update only counts as finished once every data packet and the final check packet were sent
		if (mFirmware == null || mIndex != (((mFirmware.length + 15) / 16) + 1)) {
			// A 40-byte image must reach mIndex 4 (three data packets plus the check), and a
			// 32-byte image 3; anything less reports an abort.
			notify(PROGRESS_ABORTED);
		} else {
			notify(PROGRESS_COMPLETED);
		}
	}

	@Override
	public void onReadOTASuccess() {
		// Continues from the index of the last acknowledged write.
		sendOTAPacket(index);
	}

	@Override
	public void onMtuChanged(int mtu, int status) {
	}

	private void sendOTAPacket(int index) {
		// Once the check packet has gone out, acknowledgements only run the completion test.
		if (!mLastPacketSent) {
			writeTimestamp = System.currentTimeMillis();
			mDeviceController.writeOta(getNextPacket());
			iterationCount++;
		}

		// For 40 bytes this is the acknowledgement of index 2, right after the check packet was
		// written. The listener is removed before the broadcast, so later callbacks no longer
		// reach this service.
		if (index == firmwareLengthFactor) {
			long timeToComplete = (System.currentTimeMillis() - startUpdateTimestamp) / 1000;
			long timeToCompleteInSecond = timeToComplete % 60;
			long timeToCompleteInMinute = timeToComplete / 60;

			mDeviceController.unregisterDeviceListener(this);
			notify(PROGRESS_COMPLETED);
		}
	}
}
