/*
 * Opens an RFCOMM socket to one Bluetooth device on its own thread and exchanges framed packets
 * over it. connect starts the thread. Its run method cancels discovery, connects, keeps the output
 * stream for writeCharacteristic, then loops reading bytes, splitting them at the packet header
 * and decoding each piece into a characteristic. Every event (connected, read, written,
 * disconnected) is posted through a Handler. Listeners are therefore called on the thread whose
 * Looper was current when the manager was built, and the listener list is iterated only inside
 * those posted runnables.
 */
package com.melmelio.core.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;

import com.melmelio.bluetooth.BluetoothManagerCompat;
import com.melmelio.core.util.ByteUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.UUID;

public class BluetoothSocketManager extends Thread {

    private Context mContext;
    private BluetoothSocket mSocket;
    private static final String SPP_UUID = "00001101-0000-1000-8000-00805f9b34fb";


    /**
     * new Handler() binds to the Looper of the constructing thread, so the manager must be created
     * on a thread that has one, such as the main thread.
     */
    private final Handler mHandler = new Handler();
    private ArrayList<BluetoothSocketListener> mListeners;
    /**
     * Stays null until run has connected, and is reset to null when the connection or read loop
     * fails; writeCharacteristic checks it before sending.
     */
    private OutputStream mOutputStream;

    public interface BluetoothSocketListener {
        void onConnected(BluetoothSocket socket);
        void onDisconnected(BluetoothSocket socket);
        void onCharacteristicRead(BluetoothSocket socket, BluetoothSocketCharacteristic characteristic);
        void onCharacteristicWrite(BluetoothSocket socket, BluetoothSocketCharacteristic characteristic);
    }

    public BluetoothSocketManager(Context context, BluetoothDevice device) throws IOException {
        mContext = context;
        // The socket is only created here; the connection itself is opened later in run, off the
        // calling thread.
        mSocket = device.createRfcommSocketToServiceRecord(UUID.fromString(SPP_UUID));
        mListeners = new ArrayList<>();
    }

    public BluetoothSocket getBluetoothSocket() {
        return mSocket;
    }

    public void registerBluetoothSocketListener(BluetoothSocketListener bluetoothSocketListener) {
        mListeners.add(bluetoothSocketListener);
    }

    public void unregisterBluetoothSocketListener(BluetoothSocketListener bluetoothSocketListener) {
        mListeners.remove(bluetoothSocketListener);
    }

    public void connect() {
        // A Thread can be started only once, so a second call to connect throws
        // IllegalThreadStateException rather than reconnecting.
        this.start();
    }

    public void close() {
        if (mSocket != null) {
            try {
                // Closing the socket makes the blocking read in run fail with an IOException,
                // which ends the loop through the disconnect path.
                mSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public void writeCharacteristic(byte service, byte characteristic, byte command, byte[] parameter) {
        final BluetoothSocketCharacteristic characteristic_write = new BluetoothSocketCharacteristic(service, characteristic, command, parameter);
        // The characteristic's bytes become the packet payload, wrapped with header, size,
        // protocol byte and checksum.
        final BluetoothSocketPacket packet_write = new BluetoothSocketPacket(characteristic_write.getBytes());
        // Before the connection is up, or after it has dropped, the write is silently skipped and
        // no listener hears of it.
        if (mOutputStream != null) {
            try {
                mOutputStream.write(packet_write.getBytes());
                // The write callback is posted only after write returned without error; a failed
                // write is just printed.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        for (BluetoothSocketListener listener : mListeners) {
                            listener.onCharacteristicWrite(mSocket, characteristic_write);
                        }
                    }
                });
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void run() {
        // Discovery is cancelled before connecting, since an ongoing scan competes with the
        // connection attempt.
        BluetoothManagerCompat.getAdapter(mContext).cancelDiscovery();
        try {
            mSocket.connect();
            InputStream in = mSocket.getInputStream();
            mOutputStream = mSocket.getOutputStream();
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (BluetoothSocketListener listener : mListeners) {
                    listener.onConnected(mSocket);
                    }
                }
            });
            final byte[] buffer = new byte[1024];
            int bytes;
            // The loop ends only when read throws, because in is never set to null inside it.
            while (in != null) {
                bytes = in.read(buffer);
                // Only the bytes actually read are copied, so leftover data from an earlier,
                // longer read in the reused buffer is not parsed.
                final byte[] packets = new byte[bytes];
                System.arraycopy(buffer, 0, packets, 0, bytes);
                // One read may hold several packets back to back, and splitting at the header
                // separates them. Pieces that fail packet or characteristic decoding are dropped
                // without notice.
                final byte[][] splitted_packets = ByteUtils.split(packets, BluetoothSocketPacket.HEADER);
                for (byte[] raw_packet : splitted_packets) {
                    BluetoothSocketPacket packet = BluetoothSocketPacket.fromBytes(raw_packet);
                    if (packet != null) {
                        final BluetoothSocketCharacteristic characteristic = BluetoothSocketCharacteristic.fromBytes(packet.payload);
                        if (characteristic != null) {
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    for (BluetoothSocketListener listener : mListeners) {
                                        listener.onCharacteristicRead(mSocket, characteristic);
                                    }
                                }
                            });
                        }
                    }
                }
            }
        } catch (IOException e) {
            // Clearing the stream turns later writeCharacteristic calls into no-ops once connect
            // or a read has thrown.
            mOutputStream = null;
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (BluetoothSocketListener listener : mListeners) {
                        listener.onDisconnected(mSocket);
                    }
                }
            });
        }
    }
}
