/*
 * Builds Revogi smart-plug packets, queues them, sends them over BLE and turns the plug's
 * notification replies back into property values. writeInternal and readInternal encode a property
 * with Protocol.getValue and pass it to addToQueue. The queue sends only its head packet, in
 * chunks of at most 20 bytes. The head leaves the queue either when a complete reply arrives in
 * onCharacteristicChanged or when a 1 s timeout fires, and then the next packet is sent. While
 * isUpdate is true, update writes skip the queue and every notification is passed on raw.
 */
package com.melmelio.core.impl;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import com.melmelio.core.model.AutoActivationRule;
import com.melmelio.core.model.Device;
import com.melmelio.core.util.ByteUtils;
import com.melmelio.core.util.Hour;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

/**
 * Revogi Smart Plug Controller implementation based on the new Bluetooth GATT BLE API.
 *
 */
public class RevogiSmartPlugController extends BluetoothGattController {

	/**
	 * Milliseconds the head packet waits for a reply before mRemoveElementRunnable drops it and
	 * sends the next one.
	 */
	private static final int NOTIFICATION_DELAY = 1000;
	/**
	 * Largest chunk, in bytes, passed to one GATT write; writeCharacteristic splits longer packets
	 * into chunks of this size.
	 */
	private static final int NOTIFICATION_MAX_SIZE = 20;
	/**
	 * Milliseconds writeInternal waits after queuing a packet before it reports onWrite.
	 */
	private static final long WRITE_DELAY = 200;

	/**
	 * Revogi protocol.
	 *
	 */
	private static class Protocol {
		static final byte PACKET_ID = 0x00;
		static final byte PACKET_START = 0x0f;
		static final byte[] PACKET_END = { (byte) 0xff, (byte) 0xff };
		static final byte COMMAND_PLUG_TIME = 0x01;
		static final byte COMMAND_FRIENDLY_NAME = 0x02;
		static final byte COMMAND_POWER_STATE = 0x03;
		static final byte COMMAND_POWER_CONSUMPTION = 0x04;
		static final byte COMMAND_SET_SCHEDULE = 0x06;
		static final byte COMMAND_GET_SCHEDULE = 0x07;
		static final byte COMMAND_POWER_CONSUMPTION_HOURLY = 0x0a;
		static final byte COMMAND_POWER_CONSUMPTION_DAILY = 0x0b;
		static final byte COMMAND_SET_LED_STATE = 0x0f;
		static final byte COMMAND_FACTORY_RESET = 0x0f;
		static final byte COMMAND_GET_LED_STATE = 0x10;

		static final String SERVICE_REVOGI = "0000fff0-0000-1000-8000-00805f9b34fb";
		static final String CHARACTERISTIC_NOTIFICATION = "0000fff4-0000-1000-8000-00805f9b34fb";
		static final String CHARACTERISTIC_REVOGI_VERSION = "0000fff1-0000-1000-8000-00805f9b34fb";
		static final String CHARACTERISTIC_REVOGI = "0000fff3-0000-1000-8000-00805f9b34fb";

		/**
		 * Encodes one 22-byte schedule slot: a used flag, 16 name bytes, a day/active byte, then
		 * on and off hour/minute. A null rule yields 22 zero bytes, which getRule reads back as an
		 * empty slot.
		 */
		static byte[] getRuleValue(AutoActivationRule rule) {
			// a dummy rule
			byte[] data = new byte[22];
			if (rule != null) {
				data[0] = 0x01;
				System.arraycopy(ByteUtils.toByteArray(rule.name, 16), 0, data, 1, 16);
				data[17] = 0x00;
				for (int i = 0; i < 7; i++) {
					// Bit i marks daysOfWeek[i]; for example Monday and Wednesday at indices 1 and
					// 3 give 0x0A, and bit 7 (0x80) carries the active flag.
					data[17] |= (rule.daysOfWeek[i] ? 0x01 << i : 0x00);
				}
				data[17] |= rule.active ? 0x80 : 0x00;
				if (rule.hourOn != null) {
					data[18] = (byte) rule.hourOn.hourOfDay;
					data[19] = (byte) rule.hourOn.minute;
				} else {
					// A 0xFF/0xFF pair marks "no time"; getRule leaves hourOn or hourOff null when
					// it reads this pair.
					data[18] = (byte) 0xFF;
					data[19] = (byte) 0xFF;
				}
				if (rule.hourOff != null) {
					data[20] = (byte) rule.hourOff.hourOfDay;
					data[21] = (byte) rule.hourOff.minute;
				} else {
					data[20] = (byte) 0xFF;
					data[21] = (byte) 0xFF;
				}
			}
			return data;
		}

		/**
		 * Decodes a 22-byte slot laid out as in getRuleValue and returns null when the used flag
		 * in byte 0 is zero.
		 */
		static AutoActivationRule getRule(byte[] data) {
			if (data[0] == 0x00) {
				return null;
			}
			AutoActivationRule rule = new AutoActivationRule();
			rule.active = (data[17] & 0x80) == 0x80;
			rule.name = getName(data, 1, 17);
			rule.daysOfWeek = new boolean[7];
			for (int i = 0; i < 7; i++) {
				rule.daysOfWeek[i] = (data[17] & 0x01 << i) != 0x00;
			}
			Hour on = new Hour();
			on.hourOfDay = data[18];
			on.minute = data[19];
			// The stored byte is sign-extended, so 0xFF arrives as -1; casting back to byte makes
			// the comparison with 0xFF succeed. A time is kept only if neither its hour nor its
			// minute is 0xFF.
			if ((byte) on.hourOfDay != (byte) 0xFF && (byte) on.minute != (byte) 0xFF) {
				rule.hourOn = on;
			}
			Hour off = new Hour();
			off.hourOfDay = data[20];
			off.minute = data[21];
			if ((byte) off.hourOfDay != (byte) 0xFF && (byte) off.minute != (byte) 0xFF) {
				rule.hourOff = off;
			}
			return rule;
		}

		/**
		 * Reads from index up to, but not including, size, and skips zero bytes rather than
		 * stopping at them, so padding anywhere in the name is dropped.
		 */
		private static String getName(byte[] data, int index, int size) {
			StringBuilder value = new StringBuilder();
			for (int i = index; i < size; i++) {
				if (data[i] == 0x00) {
					continue;
				}
				value.append((char) data[i]);
			}
			return value.toString();
		}

		/**
		 * Frames a packet as start byte, length (data + 3), command, id, data, checksum and two
		 * end bytes, which is 7 bytes of overhead. For example, power on with data {1,0,0} gives
		 * 0f 06 03 00 01 00 00 05 ff ff.
		 */
		static byte[] getValue(byte command, byte[] data) {
			ByteBuffer buffer = ByteBuffer.allocate(data.length + 7);
			buffer.put(PACKET_START);
			buffer.put((byte) (data.length + 3));
			buffer.put(command);
			buffer.put(PACKET_ID);
			buffer.put(data);
			// The checksum is command + id + 1 + each signed data byte, truncated to its low byte:
			// 3 + 0 + 1 + 1 = 5 in the power-on example.
			int sum = command + PACKET_ID + 0x01;
			for (byte datum : data) {
				sum += datum;
			}
			buffer.put((byte) (sum & 0xFF));
			buffer.put(PACKET_END);
			return buffer.array();
		}

		static byte getCommand(byte[] data) {
			return data[2];
		}

		/**
		 * Strips the 4 header bytes and the 3 trailer bytes (checksum and end marker), so the
		 * caller must ensure the value has at least 7 bytes.
		 */
		static byte[] getData(byte[] value) {
			ByteBuffer buffer = ByteBuffer.allocate(value.length - 7);
			for (int i = 0; i < buffer.capacity(); i++) {
				buffer.put(value[i + 4]);
			}
			return buffer.array();
		}
	}

	/**
	 * Handler allowing the queue to be processed with a delay.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	/**
	 * When true, writeInternal sends the two update properties directly and
	 * onCharacteristicChanged forwards notifications without parsing them.
	 */
	public boolean isUpdate = false;

	/**
	 * Notification fragments gathered until they add up to the length declared in the first
	 * fragment.
	 */
	private LinkedList<byte[]> mPacket = new LinkedList<byte[]>();

	/**
	 * Runnable used to remove current processing element from the queue.
	 */
	private Runnable mRemoveElementRunnable = new Runnable() {
		// Runs NOTIFICATION_DELAY after a send that got no reply; it drops the head packet so the
		// queue is not blocked, then sends the next one.
		public void run() {
			mQueue.poll();
			process();
		}
	};

	/**
	 * Queue including all packets to process.
	 */
	private LinkedList<byte[]> mQueue = new LinkedList<byte[]>();

	public RevogiSmartPlugController(Device device) {
		super(device);
	}

	@Override
	protected void onConnected() {
		super.onConnected();
		String service = Protocol.SERVICE_REVOGI;
		String characteristic = Protocol.CHARACTERISTIC_NOTIFICATION;
		// Replies arrive only as notifications on this characteristic, so they must be enabled
		// before any queued command can be acknowledged.
		mBluetoothGattManager.setCharacteristicNotification(mBluetoothDevice, service, characteristic, true, true);
	}

	@Override
	public void subscribeInternal(String property) {

	}

	@Override
	public void disconnectInternal() {
		super.disconnectInternal();
		// Cancels the pending timeout first; otherwise it could fire after disconnect and poll or
		// resend from the queue.
		mHandler.removeCallbacks(mRemoveElementRunnable);
		mQueue.clear();
	}

	@Override
	public void unsubscribeInternal(String property) {

	}

	@Override
	public void writeInternal(final String property, Object... args) {
		if (mBluetoothGattManager == null) {
			return;
		}

		// Update payloads are written as they are, bypassing framing, the queue and the delayed
		// onWrite.
		if (isUpdate && "revogi_pre_post_update".equals(property)) {
			writeOta((byte[]) args[0], false);
			return;
		} else if (isUpdate && "revogi_update".equals(property)) {
			writeOta((byte[]) args[0], true);
			return;
		}

		final Object[] fArgs = args;
		byte[] data = null;
		if ("power_state".equals(property)) {
			// The first argument is an int state, and only its low byte is sent.
			data = Protocol.getValue(Protocol.COMMAND_POWER_STATE, new byte[] { (byte) ((int) fArgs[0]), 0x00, 0x00 });
		} else if ("plug_led".equals(property)) {
			data = Protocol.getValue(Protocol.COMMAND_SET_LED_STATE, new byte[] { 0x01, (byte) (((boolean) fArgs[0]) ? 0x01 : 0x00), 0x00 });
		} else if ("time".equals(property)) {
			// Time payload: second, minute, hour, day, month counted from 1, year high byte, year
			// low byte, then four zero bytes.
			long time = (long) fArgs[0];
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(time);
			data = Protocol.getValue(Protocol.COMMAND_PLUG_TIME,
					new byte[] { (byte) calendar.get(Calendar.SECOND), (byte) calendar.get(Calendar.MINUTE), (byte) calendar.get(Calendar.HOUR_OF_DAY), (byte) calendar.get(Calendar.DAY_OF_MONTH),
							(byte) (calendar.get(Calendar.MONTH) - Calendar.JANUARY + 1), (byte) ((calendar.get(Calendar.YEAR) & 0xFF00) >> 8), (byte) (calendar.get(Calendar.YEAR) & 0x00FF), 0x00, 0x00,
							0x00, 0x00 });
		} else if ("plug_schedule".equals(property)) {
			List<AutoActivationRule> rules = cast(fArgs[0]);
			// Always five slots of 22 bytes (110 in total); missing rules are filled with empty
			// slots and rules beyond the fifth are not sent.
			ByteBuffer buffer = ByteBuffer.allocate(110);
			for (int i = 0; i < 5; i++) {
				if (i < rules.size()) {
					buffer.put(Protocol.getRuleValue(rules.get(i)));
				} else {
					buffer.put(Protocol.getRuleValue(null));
				}
			}
			data = Protocol.getValue(Protocol.COMMAND_SET_SCHEDULE, buffer.array());
		} else if ("friendly_name".equals(property)) {
			data = Protocol.getValue(Protocol.COMMAND_FRIENDLY_NAME, ByteUtils.toByteArray((String) fArgs[0], 20));
		} else if ("revogi_factory_reset".equals(property)) {
			data = Protocol.getValue(Protocol.COMMAND_FACTORY_RESET, new byte[] { 0x00, 0x00, 0x00 });
		} else {
			return;
		}

		// The write is reported after WRITE_DELAY whether or not the packet was sent, because
		// addToQueue ignores a duplicate that is already queued.
		addToQueue(data);
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				onWrite(property, fArgs);
			}
		}, WRITE_DELAY);
	}

	/**
	 * Writes a raw update payload straight to the GATT characteristic. The update data goes to
	 * fff1 without response, and the pre/post commands go to fff3 with response.
	 */
	private void writeOta(byte[] value, boolean isOta) {
		BluetoothGatt mGatt = mBluetoothGattManager.getBluetoothGatt(getBluetoothDevice());
		BluetoothGattService service = mGatt.getService(UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb"));
		BluetoothGattCharacteristic characteristic = null;
		if (isOta) {
			characteristic = service.getCharacteristic(UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb"));
			characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
		} else {
			characteristic = service.getCharacteristic(UUID.fromString("0000fff3-0000-1000-8000-00805f9b34fb"));
			characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
		}
		characteristic.setValue(value);
		mGatt.writeCharacteristic(characteristic);

	}

	@Override
	public void readInternal(String property, Object... args) {
		if (mBluetoothGattManager == null) {
			return;
		}

		byte[] data = null;
		if ("power_state".equals(property)) {
			// Builds the same packet as power_consumption_mesh, so requesting both while one is
			// queued sends it once, and a single reply reports both properties.
			data = Protocol.getValue(Protocol.COMMAND_POWER_CONSUMPTION, new byte[] { 0x00, 0x00 });
		} else if ("power_consumption_mesh".equals(property)) {
			data = Protocol.getValue(Protocol.COMMAND_POWER_CONSUMPTION, new byte[] { 0x00, 0x00 });
		} else if ("power_consumption_hourly".equals(property)) {
			data = Protocol.getValue(Protocol.COMMAND_POWER_CONSUMPTION_HOURLY, new byte[] { 0x00, 0x00 });
		} else if ("power_consumption_daily".equals(property)) {
			data = Protocol.getValue(Protocol.COMMAND_POWER_CONSUMPTION_DAILY, new byte[] { 0x00, 0x00 });
		} else if ("plug_schedule".equals(property)) {
			data = Protocol.getValue(Protocol.COMMAND_GET_SCHEDULE, new byte[] { 0x00, 0x00 });
		} else if ("plug_led".equals(property)) {
			data = Protocol.getValue(Protocol.COMMAND_GET_LED_STATE, new byte[] { 0x00, 0x00 });
		} else if ("revogi_read".equals(property)) {
			// The version is read directly rather than queued; its value comes back through
			// onCharacteristicRead.
			readCharacteristic(mBluetoothDevice, Protocol.SERVICE_REVOGI, Protocol.CHARACTERISTIC_REVOGI_VERSION);
		}

		if (data != null) {
			addToQueue(data);
		}
	}

	@Override
	public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
		super.onCharacteristicChanged(gatt, characteristic);
		if (!mBluetoothDevice.equals(gatt.getDevice()))
			return;

		if (isUpdate) {
			// During an update the reply is passed on with a null property and is not reassembled.
			onChange(null, new Object[] { characteristic.getValue() });
		} else {
			String service = characteristic.getService().getUuid().toString();
			String uuid = characteristic.getUuid().toString();
			byte[] msg = characteristic.getValue();
			if (service.equals(Protocol.SERVICE_REVOGI) && uuid.equals(Protocol.CHARACTERISTIC_NOTIFICATION)) {
				mPacket.add(msg);

				// A new packet starts with a fragment that begins with 0x0f (the value of
				// PACKET_START) and has at least 2 bytes. Any other leading fragment discards
				// everything gathered so far.
				if (mPacket.get(0).length >= 2 && mPacket.get(0)[0] == 15) {
					int length = mPacket.get(0)[1];
					int sum = 0;
					for (int i = 0; i < mPacket.size(); i++) {
						sum += mPacket.get(i).length;
					}

					if (sum >= length) {
						// A complete reply acknowledges the head packet: the timeout is cancelled,
						// the head is removed and the next packet is sent.
						mHandler.removeCallbacks(mRemoveElementRunnable);
						mQueue.poll();
						process();

						ByteBuffer buffer = ByteBuffer.allocate(sum);
						for (int i = 0; i < mPacket.size(); i++) {
							buffer.put(mPacket.get(i));
						}

						// Fragments are joined in arrival order before parsing, and the buffer is
						// then cleared for the next reply.
						onCharacteristicChanged(buffer.array());
						mPacket.clear();
					}
				} else {
					mPacket.clear();
				}
			}
		}
	}

	@Override
	public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
		super.onCharacteristicWrite(gatt, characteristic, status);
		// Reports each chunk that was written, with a null property and the chunk bytes,
		// separately from the property-level onWrite.
		onWrite(null, new Object[] { characteristic.getValue() });
	}

	@Override
	public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
		super.onCharacteristicRead(gatt, characteristic, status);
		if (!mBluetoothDevice.equals(gatt.getDevice()))
			return;
		if (characteristic.getUuid().toString().equals(Protocol.CHARACTERISTIC_REVOGI_VERSION)) {
			onRead("revogi_read", new Object[] { characteristic.getValue() });
		}
	}

	/**
	 * Ignores a packet whose bytes equal one already queued. A packet that lands in an empty queue
	 * is sent at once; later ones wait for the head to be acknowledged or to time out.
	 */
	private void addToQueue(byte[] data) {
		boolean find = false;
		for (byte[] d : mQueue) {
			find = Arrays.equals(d, data);
			if (find) {
				break;
			}
		}
		if (!find) {
			mQueue.add(data);
			if (mQueue.size() == 1) {
				process(data);
			}
		}
	}

	/**
	 * Sends the new head if there is one, removing any null entries first so they cannot stall the
	 * queue.
	 */
	private void process() {
		if (!mQueue.isEmpty()) {
			byte[] data = mQueue.getFirst();
			if (data != null) {
				process(data);
			} else {
				mQueue.remove();
				process();
			}
		}
	}

	private void process(byte[] data) {
		if (data != null) {
			// The timeout is scheduled before the write, so the queue still advances if the write
			// produces no reply.
			mHandler.postDelayed(mRemoveElementRunnable, NOTIFICATION_DELAY);
			writeCharacteristic(mBluetoothDevice, Protocol.SERVICE_REVOGI, Protocol.CHARACTERISTIC_REVOGI, data);
		}
	}

	private void writeCharacteristic(BluetoothDevice device, String service, String characteristic, byte[] msg) {
		if (msg != null) {
            // Split message if its length is more than NOTIFICATION_MAX_SIZE bytes.
			ByteBuffer buffer = ByteBuffer.wrap(msg);
			// A 117-byte schedule packet goes out as five 20-byte chunks and one 17-byte chunk, in
			// order.
			while (buffer.remaining() > 0) {
                // Build notification part.
				int length = ((buffer.remaining() > NOTIFICATION_MAX_SIZE) ? NOTIFICATION_MAX_SIZE : buffer.remaining());
				byte[] value = new byte[length];
				buffer.get(value, 0, length);
				mBluetoothGattManager.writeCharacteristic(device, service, characteristic, value, true);
			}
		}
	}

	private void readCharacteristic(BluetoothDevice bluetoothDevice, String service, String characteristic) {
		mBluetoothGattManager.readCharacteristic(bluetoothDevice, service, characteristic);
	}

	private void onCharacteristicChanged(byte[] msg) {
		// Shorter messages cannot hold the 4-byte header and 3-byte trailer that getData strips.
		if (msg == null || msg.length < 7) {
			return;
		}
		byte command = Protocol.getCommand(msg);
		byte[] data = Protocol.getData(msg);
		if (command == Protocol.COMMAND_POWER_CONSUMPTION) {
			if (data.length < 6) {
				return;
			}
			int powerState = data[0] != 0x00 ? 1 : 0;
			// Byte 0 gives on/off; bytes 2 to 5 are read as a big-endian int, the ByteBuffer
			// default.
			int powerConsumption = ByteBuffer.wrap(data, 2, 4).getInt();
			onRead("power_state", powerState);
			onRead("power_consumption_mesh", powerConsumption);
		} else if (command == Protocol.COMMAND_POWER_CONSUMPTION_HOURLY) {
			List<Integer> powerConsumption = new ArrayList<Integer>();
			ByteBuffer buffer = ByteBuffer.wrap(data);
			while (buffer.remaining() >= 2) {
				// Each hourly value is a signed 16-bit big-endian number; a trailing odd byte is
				// ignored.
				int i = buffer.getShort();
				powerConsumption.add(i);
			}
			onRead("power_consumption_hourly", powerConsumption);
		} else if (command == Protocol.COMMAND_POWER_CONSUMPTION_DAILY) {
			List<Integer> powerConsumption = new ArrayList<Integer>();
			ByteBuffer buffer = ByteBuffer.wrap(data);
			while (buffer.remaining() >= 4) {
				int i = buffer.getInt();
				powerConsumption.add(i);
			}
			onRead("power_consumption_daily", powerConsumption);
		} else if (command == Protocol.COMMAND_GET_SCHEDULE) {
			List<AutoActivationRule> schedule = new ArrayList<AutoActivationRule>();
			// Reads at most five full 22-byte slots, stops at a partial slot and leaves out empty
			// ones.
			for (int i = 0; i < 5 && (i + 1) * 22 <= data.length; i++) {
				ByteBuffer buffer = ByteBuffer.allocate(22);
				buffer.put(data, i * 22, 22);

				AutoActivationRule rule = Protocol.getRule(buffer.array());
				if (rule != null) {
					schedule.add(rule);
				}
			}
			onRead("plug_schedule", schedule);
		} else if (command == Protocol.COMMAND_GET_LED_STATE) {
			if (data.length < 1) {
				return;
			}
			// Only a first byte of exactly 0x01 counts as on.
			onRead("plug_led", data[0] == 0x01);
		}
	}
}
