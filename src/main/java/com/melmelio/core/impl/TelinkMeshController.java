package com.melmelio.core.impl;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothProfile;

import com.melmelio.bluetooth.BluetoothManagerCompat;
import com.melmelio.core.DeviceManager;
import com.melmelio.core.DeviceScanner;
import com.melmelio.core.bluetooth.BluetoothGattManager;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.Mesh;
import com.melmelio.core.model.PIRConfig;
import com.melmelio.core.model.schedules.DawnSimulator;
import com.melmelio.core.model.schedules.Nightlight;
import com.melmelio.core.model.schedules.PlugSchedule;
import com.melmelio.core.model.schedules.PresenceSimulator;
import com.melmelio.core.model.schedules.Program;
import com.melmelio.core.model.schedules.Schedule;
import com.melmelio.core.model.schedules.ScheduleTimer;
import com.melmelio.core.util.ByteUtils;
import com.melmelio.core.util.Hour;
import com.melmelio.core.util.MathUtils;
import com.melmelio.core.util.MeshCredentialsUtils;
import com.melmelio.core.util.MeshUtils;
import com.melmelio.smart.control.common.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.ref.WeakReference;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Controller of a BLE mesh node (light, plug, remote, motion sensor). The phone connects to one
 * node over GATT (BluetoothGattController and BluetoothGattManager: connection, service discovery,
 * writes, reads and notifications on Protocol's characteristics), logs in with the mesh name and
 * password, and from there reaches every node of the mesh by its address: each property written or
 * read becomes a command frame on the COMMAND characteristic, and the answers and notifications on
 * STATUS come back as onRead, onChange and DeviceManager.updateMeshState.
 *
 * <p>The connection (a Session) belongs to the controller that connected. Clones made with
 * clone() or getClonedController() share it and only change the node they address, so a screen can
 * drive any node through the current entry point. As Object.clone() copies, a clone shares the
 * listeners and the cached values of the controller it came from.
 */
public class TelinkMeshController extends BluetoothGattController implements Cloneable {

    /**
     * Told when the OTA progress read asked by readOtaCharacteristic() has been answered.
     */
    public interface ReadOTAListener {
        void onReadOTASuccess();
    }

    /**
     * Device-side ranges of the light values; the same bounds decode DeviceManager.updateMeshState.
     */
    private static final int WHITE_BRIGHTNESS_MIN = 1;
    private static final int WHITE_BRIGHTNESS_MAX = 127;
    private static final int WHITE_TEMPERATURE_MIN = 0;
    private static final int WHITE_TEMPERATURE_MAX = 127;
    private static final int COLOR_BRIGHTNESS_MIN = 10;
    private static final int COLOR_BRIGHTNESS_MAX = 100;

    /**
     * Reported with onDisconnected when the node refuses the mesh name and password, e.g. after a
     * factory reset.
     */
    private static final int STATUS_LOGIN_FAILED = -11;
    private static final int STATUS_LINK_FAILED = -1;

    /**
     * A query already sent for the same answer is not sent again within this delay; an
     * unanswered one is forgotten after PENDING_TIMEOUT.
     */
    private static final long QUERY_REPEAT_DELAY = 3000;
    private static final long PENDING_TIMEOUT = 10000;

    private static final List<String> STATUS_PROPERTIES = Arrays.asList("power_state", "light_mode",
            "white_brightness", "white_temperature", "color_brightness", "color");

    private String mMeshName;
    /**
     * Node or group addressed by this controller; null follows the device's meshId.
     */
    private Short mMeshId;
    private Session mSession;
    private HashSet<String> mSubscriptions = new HashSet<>();
    private ReadOTAListener mReadOTAListener;

    public TelinkMeshController(Device device) {
        super(device);
        mMeshName = (device != null && device.friendlyName != null) ? device.friendlyName : MeshCredentialsUtils.getPreferedMeshName();
        updateBluetoothDevice();
    }

    /* ******************************************************************* Controller identity */

    @Override
    public TelinkMeshController clone() {
        try {
            TelinkMeshController clone = (TelinkMeshController) super.clone();
            clone.mSubscriptions = new HashSet<>();
            if (mSession != null) {
                mSession.attach(clone);
            }
            return clone;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A controller for another node over the same connection.
     */
    public TelinkMeshController getClonedController(Device device) {
        TelinkMeshController clone = clone();
        clone.setDevice(device);
        return clone;
    }

    /**
     * Addresses the controller to this device; the explicit mesh id set before is dropped.
     */
    public void setDevice(Device device) {
        mDevice = device;
        mMeshId = null;
    }

    /**
     * Addresses a node or a group (0x8000 and up), or every node with -1.
     */
    public void setMeshId(short meshId) {
        mMeshId = meshId;
    }

    public String getMeshName() {
        return mMeshName;
    }

    /**
     * Name of the mesh the device advertises; used at the next login.
     */
    public void setMeshName(String meshName) {
        mMeshName = meshName;
    }

    /**
     * Follows the device's BLE address; nothing changes while the address is unknown or the same.
     */
    @Override
    public void updateBluetoothDevice() {
        String address = mDevice != null ? mDevice.getBleAddress() : null;
        if (address == null) {
            return;
        }
        address = address.toUpperCase(Locale.US);
        if (mBluetoothDevice != null && mBluetoothDevice.getAddress().equals(address)) {
            return;
        }
        BluetoothAdapter adapter = BluetoothManagerCompat.getAdapter(mContext);
        if (adapter != null && BluetoothAdapter.checkBluetoothAddress(address)) {
            setBluetoothDevice(adapter.getRemoteDevice(address));
        }
    }

    /**
     * True when the phone is connected to this controller's own node, not to another node of the
     * mesh relaying for it.
     */
    @Override
    public boolean isDirectConnection() {
        Session session = mSession;
        String address = mDevice.getBleAddress();
        return session != null && address != null && session.address.equalsIgnoreCase(address);
    }

    @Override
    public boolean isConnected() {
        Session session = mSession;
        return super.isConnected() && session != null && session.isReady();
    }

    private int getTargetAddress() {
        return (mMeshId != null ? mMeshId : mDevice.meshId) & 0xFFFF;
    }

    /* ******************************************************************* Connection */

    /**
     * Opens the GATT link to the node; the login follows service discovery (onConnected).
     */
    @Override
    public void connectInternal() {
        closeSession();
        updateBluetoothDevice();
        if (mBluetoothDevice == null) {
            Log.e(this, "connectInternal() no BLE address for " + mDevice);
            onDisconnected(STATUS_LINK_FAILED);
            return;
        }
        mSession = new Session(this, mBluetoothDevice.getAddress(), mMeshName, getMeshPassword(mMeshName));
        super.connectInternal();
    }

    /**
     * The controller that connected closes the link and is told through onDisconnected; a clone
     * only lets go of the shared link.
     */
    @Override
    public void disconnectInternal() {
        Session session = mSession;
        closeSession();
        if (session != null && session.owner == this) {
            super.disconnectInternal();
        }
    }

    @Override
    protected void prepareConnect() {
        closeSession();
        super.prepareConnect();
    }

    private void closeSession() {
        Session session = mSession;
        mSession = null;
        if (session != null && session.owner == this) {
            session.close();
        }
    }

    /**
     * Services discovered: the login starts, and the controller counts as connected once the node
     * accepts it.
     */
    @Override
    protected void onConnected() {
        Session session = mSession;
        if (session != null && session.owner == this) {
            session.login();
        }
    }

    /**
     * The link is down: the session goes without touching the link again, and a refused login is
     * reported as such.
     */
    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        Session session = session(gatt);
        if (session != null && newState == BluetoothProfile.STATE_DISCONNECTED) {
            closeSession();
            status = session.refused ? STATUS_LOGIN_FAILED : status;
        }
        super.onConnectionStateChange(gatt, status, newState);
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        Session session = session(gatt);
        if (session != null) {
            session.onCharacteristicWrite(characteristic.getUuid(), status);
        }
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        Session session = session(gatt);
        if (session != null) {
            session.onCharacteristicRead(characteristic.getUuid(), characteristic.getValue(), status);
        }
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        Session session = session(gatt);
        if (session != null) {
            session.onCharacteristicChanged(characteristic.getUuid(), characteristic.getValue());
        }
    }

    /**
     * This controller's own session when the event is from its node's link.
     */
    private Session session(BluetoothGatt gatt) {
        Session session = mSession;
        return session != null && session.owner == this && gatt.getDevice().equals(mBluetoothDevice) ? session : null;
    }

    /**
     * The stored password goes with the home mesh; any other name (e.g. "unpaired") logs in with
     * the factory password.
     */
    private String getMeshPassword(String meshName) {
        Map<String, String> credentials = MeshCredentialsUtils.getCredentialsFromLocalPreferences(mContext);
        String homeName = credentials.get(MeshCredentialsUtils.KEY_MESH_NAME);
        String homePassword = credentials.get(MeshCredentialsUtils.KEY_MESH_PASSWORD);
        if (meshName != null && meshName.equals(homeName) && homePassword != null) {
            return homePassword;
        }
        return Mesh.DEFAULT_MESH_PASSWORD;
    }

    private void onSessionReady() {
        super.onConnected();
        DeviceManager manager = DeviceManager.getInstance();
        if (manager.getConnectedController() == this && mDevice.friendlyName != null) {
            manager.setEntryMesh(this);
        }
    }

    /* ******************************************************************* Properties */

    @Override
    public void writeInternal(String property, Object... values) {
        writeInternal((short) getTargetAddress(), property, values);
    }

    /**
     * Sends a property to one node or group, whatever node this controller addresses. Listeners
     * get onWrite with the given values once the connected node has taken the command.
     */
    public void writeInternal(short meshId, String property, Object... values) {
        int dst = meshId & 0xFFFF;
        byte[] params = null;
        byte opcode = 0;
        switch (property) {
            case "power_state":
                opcode = Protocol.OP_POWER;
                params = new byte[]{(byte) (int) (Integer) values[0]};
                break;
            case "white_brightness":
                opcode = Protocol.OP_WHITE_BRIGHTNESS;
                params = new byte[]{(byte) MathUtils.progressToValue((Integer) values[0], WHITE_BRIGHTNESS_MIN, WHITE_BRIGHTNESS_MAX)};
                break;
            case "white_temperature":
                opcode = Protocol.OP_WHITE_TEMPERATURE;
                params = new byte[]{(byte) MathUtils.progressToValue((Integer) values[0], WHITE_TEMPERATURE_MIN, WHITE_TEMPERATURE_MAX)};
                break;
            case "color_brightness":
                opcode = Protocol.OP_COLOR_BRIGHTNESS;
                params = new byte[]{(byte) MathUtils.progressToValue((Integer) values[0], COLOR_BRIGHTNESS_MIN, COLOR_BRIGHTNESS_MAX)};
                break;
            case "color":
                opcode = Protocol.OP_COLOR;
                params = ByteUtils.colorToBytes((Integer) values[0]);
                break;
            case "light_mode":
                opcode = Protocol.OP_LIGHT_MODE;
                params = new byte[]{(byte) (int) (Integer) values[0]};
                break;
            case "time": {
                long millis = ((Number) values[0]).longValue();
                int offsetMinutes = TimeZone.getDefault().getOffset(millis) / 60000;
                opcode = Protocol.OP_TIME;
                params = concat(ByteUtils.intToBytes(ByteOrder.LITTLE_ENDIAN, (int) (millis / 1000)),
                        ByteUtils.shortToBytes(ByteOrder.LITTLE_ENDIAN, (short) offsetMinutes));
                break;
            }
            case "mesh_groups":
                writeMeshGroups(dst, values);
                return;
            case "mesh_address":
                // Setting the address of the node the phone is connected to goes to that node
                // itself, since the caller already stored the new id on the device.
                opcode = Protocol.OP_SET_ADDRESS;
                params = new byte[]{(Byte) values[0], (Byte) values[1]};
                if (isDirectConnection()) {
                    dst = Protocol.ADDRESS_CONNECTED_NODE;
                }
                break;
            case "mesh_network":
                if (values.length == 0) {
                    // No credentials: the node leaves the mesh; 0 tells the callers it went well.
                    sendFrames(Arrays.asList(frame(dst, Protocol.OP_KICK_OUT)), property, new Object[]{0});
                } else {
                    writeMeshNetwork((String) values[0], (String) values[1], (String) values[2]);
                }
                return;
            case "rescue_pebble":
                // Every node of the mesh opens its rescue window.
                opcode = Protocol.OP_RESCUE;
                params = new byte[]{(byte) (int) (Integer) values[0]};
                dst = Protocol.ADDRESS_ALL;
                break;
            case "set_disco_mode":
                opcode = Protocol.OP_DISCO;
                params = new byte[]{(byte) (int) (Integer) values[0]};
                break;
            case "set_candle_mode":
                opcode = Protocol.OP_CANDLE;
                params = new byte[0];
                break;
            case "color_sequence_preset":
                opcode = Protocol.OP_SEQUENCE_PRESET;
                params = new byte[]{(byte) (values[0] != null ? (Integer) values[0] : Protocol.SEQUENCE_PRESET_CURRENT)};
                break;
            case "color_sequence_colors":
                writeSequenceColors(dst, values);
                return;
            case "color_sequence_color_duration":
                opcode = Protocol.OP_SEQUENCE_COLOR_DURATION;
                params = ByteUtils.intToBytes(ByteOrder.LITTLE_ENDIAN, (Integer) values[0]);
                break;
            case "color_sequence_fade_duration":
                opcode = Protocol.OP_SEQUENCE_FADE_DURATION;
                params = ByteUtils.intToBytes(ByteOrder.LITTLE_ENDIAN, (Integer) values[0]);
                break;
            case "scenes":
                opcode = Protocol.OP_SCENE;
                params = new byte[]{(byte) ((Boolean) values[0] ? 1 : 0), (byte) (int) (Integer) values[1]};
                break;
            case "power_loss_recovery":
                opcode = Protocol.OP_POWER_LOSS_RECOVERY;
                params = new byte[]{((Number) values[0]).byteValue()};
                break;
            case "plug_led":
                opcode = Protocol.OP_PLUG_LED;
                params = new byte[]{(byte) ((Boolean) values[0] ? 1 : 0)};
                break;
            case "plug_reset_sequence":
                opcode = Protocol.OP_PLUG_RESET;
                params = new byte[]{(byte) (int) (Integer) values[0]};
                break;
            case "mesh_ota":
                writeOta((byte[]) values[0]);
                return;
            default:
                int key = getBlobKey(property);
                if (key < 0) {
                    Log.e(this, "writeInternal() property not handled by the mesh : " + property + " for " + mDevice);
                    return;
                }
                int slot = "plug_mesh_schedule".equals(property) ? ((PlugSchedule) values[0]).index : 0;
                sendFrames(blobWriteFrames(dst, key, slot, encodeBlob(property, values[0])), property, values);
                return;
        }
        sendFrames(Arrays.asList(frame(dst, opcode, params)), property, values);
    }

    /**
     * Adds (true) or removes (false) one group; ids with or without the 0x8000 group flag name the
     * same group.
     */
    public void writeInternal(short meshId, String property, boolean add, int group) {
        if (!"mesh_groups".equals(property)) {
            Log.e(this, "writeInternal() only mesh_groups takes a group : " + property);
            return;
        }
        int address = Protocol.GROUP_ADDRESS_FLAG | (group & 0x7FFF);
        byte opcode = add ? Protocol.OP_GROUP_ADD : Protocol.OP_GROUP_DELETE;
        sendFrames(Arrays.asList(frame(meshId & 0xFFFF, opcode, (byte) address, (byte) (address >> 8))),
                property, new Object[]{add, group});
    }

    /**
     * values[0] is the whole list (room address first, then groups); 0 entries are no group. The
     * node's list is replaced, then read back: listeners get onRead("mesh_groups", list).
     */
    private void writeMeshGroups(int dst, Object[] values) {
        List<Integer> groups = new ArrayList<>();
        for (Object group : (List<?>) values[0]) {
            int id = (Integer) group;
            if (id != 0) {
                groups.add(Protocol.GROUP_ADDRESS_FLAG | (id & 0x7FFF));
            }
        }
        List<byte[]> frames = new ArrayList<>();
        int index = 0;
        do {
            int count = Math.min(Protocol.GROUPS_PER_SET_FRAME, groups.size() - index);
            byte[] params = new byte[2 + 2 * count];
            params[0] = (byte) (index == 0 ? 1 : 0);
            params[1] = (byte) count;
            for (int i = 0; i < count; i++) {
                int address = groups.get(index + i);
                params[2 + 2 * i] = (byte) address;
                params[3 + 2 * i] = (byte) (address >> 8);
            }
            frames.add(frame(dst, Protocol.OP_GROUPS_SET, params));
            index += count;
        } while (index < groups.size());
        sendFrames(frames, "mesh_groups", values);
        query(dst, "mesh_groups", Protocol.OP_GROUPS, -1, frame(dst, Protocol.OP_GROUPS_QUERY));
    }

    /**
     * New credentials for the node the phone is connected to: name, password and long term key,
     * then the node's answer, given to listeners as onRead("mesh_network", accepted).
     */
    private void writeMeshNetwork(String name, String password, String ltk) {
        Session session = mSession;
        if (session == null) {
            Log.e(this, "writeMeshNetwork() not connected : " + mDevice);
            return;
        }
        session.enqueueWrite(Protocol.CHARACTERISTIC_MESH_LIGHT_PAIR_UUID, pairFrame(Protocol.OP_PAIR_NETWORK_NAME, name), this, null, null);
        session.enqueueWrite(Protocol.CHARACTERISTIC_MESH_LIGHT_PAIR_UUID, pairFrame(Protocol.OP_PAIR_NETWORK_PASSWORD, password), this, null, null);
        session.enqueueWrite(Protocol.CHARACTERISTIC_MESH_LIGHT_PAIR_UUID, pairFrame(Protocol.OP_PAIR_NETWORK_LTK, ltk), this, null, null);
        session.enqueueRead(Protocol.CHARACTERISTIC_MESH_LIGHT_PAIR_UUID, this, "mesh_network", new Object[]{name, password});
    }

    /**
     * values[0] is the colour list (null keeps the stored one), values[1] if given the fade in
     * milliseconds. The list starts the sequence.
     */
    private void writeSequenceColors(int dst, Object[] values) {
        List<byte[]> frames = new ArrayList<>();
        if (values[0] != null) {
            ArrayList<Integer> colors = cast(values[0]);
            frames.addAll(blobWriteFrames(dst, Protocol.KEY_SEQUENCE_COLORS, 0, ByteUtils.colorsToBytes(colors)));
        }
        if (values.length > 1 && values[1] != null) {
            frames.add(frame(dst, Protocol.OP_SEQUENCE_FADE_DURATION, ByteUtils.intToBytes(ByteOrder.LITTLE_ENDIAN, (Integer) values[1])));
        }
        frames.add(frame(dst, Protocol.OP_SEQUENCE_PRESET, (byte) Protocol.SEQUENCE_PRESET_CURRENT));
        sendFrames(frames, "color_sequence_colors", values);
    }

    @Override
    protected void readInternal(String property, Object... values) {
        int dst = getTargetAddress();
        if (STATUS_PROPERTIES.contains(property)) {
            query(dst, property, Protocol.OP_STATUS, -1, frame(dst, Protocol.OP_STATUS_QUERY));
            return;
        }
        switch (property) {
            case "mesh_groups":
                query(dst, property, Protocol.OP_GROUPS, -1, frame(dst, Protocol.OP_GROUPS_QUERY));
                break;
            case "color_sequence_fade_duration":
                query(dst, property, Protocol.OP_SEQUENCE, -1, frame(dst, Protocol.OP_SEQUENCE_QUERY));
                break;
            case "power_loss_recovery":
            case "plug_led":
                query(dst, property, Protocol.OP_SETTINGS, -1, frame(dst, Protocol.OP_SETTINGS_QUERY));
                break;
            case "power_consumption_mesh":
                query(dst, property, Protocol.OP_CONSUMPTION, -1, frame(dst, Protocol.OP_CONSUMPTION_QUERY));
                break;
            case "pir_current_luminosity":
                query(dst, property, Protocol.OP_LUMINOSITY, -1, frame(dst, Protocol.OP_LUMINOSITY_QUERY));
                break;
            default:
                int key = getBlobKey(property);
                if (key < 0) {
                    Log.e(this, "readInternal() property not handled by the mesh : " + property + " for " + mDevice);
                    return;
                }
                // Plug schedules are read all at once: one onRead per stored schedule.
                int slot = key == Protocol.KEY_PLUG_SCHEDULE ? Protocol.SLOT_ALL : 0;
                query(dst, property, Protocol.OP_BLOB, key, frame(dst, Protocol.OP_BLOB_QUERY, (byte) key, (byte) slot));
        }
    }

    /**
     * Subscribed light properties are reported with onChange whenever the addressed node says its
     * state changed.
     */
    @Override
    protected void subscribeInternal(String property) {
        mSubscriptions.add(property);
    }

    @Override
    protected void unsubscribeInternal(String property) {
        mSubscriptions.remove(property);
    }

    /* ******************************************************************* OTA */

    public void setReadOTAListener(ReadOTAListener listener) {
        mReadOTAListener = listener;
    }

    /**
     * Pause before each OTA packet, in milliseconds, kept by BluetoothGattManager; 0 sends them back
     * to back.
     */
    public void setSleepDelayOTAWrite(long sleepDelayOTAWrite) {
        BluetoothGattManager.getInstance(mContext).setSleepDelayOTAWrite(sleepDelayOTAWrite);
    }

    /**
     * One OTA packet to the connected node; listeners get onWrite("mesh_ota", packet) once written.
     */
    public void writeOta(byte[] packet) {
        Session session = mSession;
        if (session == null) {
            Log.e(this, "writeOta() not connected : " + mDevice);
            return;
        }
        session.enqueueWrite(Protocol.CHARACTERISTIC_MESH_LIGHT_OTA_UUID, packet, this, "mesh_ota", new Object[]{packet});
    }

    /**
     * Reads the node's OTA progress; the ReadOTAListener is told when the answer is in.
     */
    public void readOtaCharacteristic() {
        Session session = mSession;
        if (session == null) {
            Log.e(this, "readOtaCharacteristic() not connected : " + mDevice);
            return;
        }
        session.enqueueRead(Protocol.CHARACTERISTIC_MESH_LIGHT_OTA_UUID, this, "mesh_ota", null);
    }

    /* ******************************************************************* Frames */

    private static byte[] frame(int dst, byte opcode, byte... params) {
        byte[] frame = new byte[Protocol.COMMAND_HEADER_LENGTH + params.length];
        frame[0] = (byte) dst;
        frame[1] = (byte) (dst >> 8);
        frame[2] = opcode;
        System.arraycopy(params, 0, frame, Protocol.COMMAND_HEADER_LENGTH, params.length);
        return frame;
    }

    private static byte[] pairFrame(byte opcode, String value) {
        return concat(new byte[]{opcode}, ByteUtils.toByteArray(value, Protocol.PAIR_FIELD_LENGTH));
    }

    private static byte[] concat(byte[] first, byte[] second) {
        byte[] result = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, result, first.length, second.length);
        return result;
    }

    /**
     * A null or empty value gives one frame with a segment count of 0: nothing to store, or delete.
     */
    private static List<byte[]> blobWriteFrames(int dst, int key, int slot, byte[] value) {
        List<byte[]> frames = new ArrayList<>();
        int length = value != null ? value.length : 0;
        int count = (length + Protocol.BLOB_WRITE_SEGMENT_LENGTH - 1) / Protocol.BLOB_WRITE_SEGMENT_LENGTH;
        int index = 0;
        do {
            int from = index * Protocol.BLOB_WRITE_SEGMENT_LENGTH;
            int to = Math.min(length, from + Protocol.BLOB_WRITE_SEGMENT_LENGTH);
            byte[] header = new byte[]{(byte) key, (byte) slot, (byte) index, (byte) count};
            byte[] segment = count == 0 ? new byte[0] : Arrays.copyOfRange(value, from, to);
            frames.add(frame(dst, Protocol.OP_BLOB_WRITE, concat(header, segment)));
            index++;
        } while (index < count);
        return frames;
    }

    /**
     * Listeners get onWrite(property, values) when the last frame is written.
     */
    private void sendFrames(List<byte[]> frames, String property, Object[] values) {
        Session session = mSession;
        if (session == null) {
            Log.e(this, "sendFrames() not connected, " + property + " dropped for " + mDevice);
            return;
        }
        session.onCommand();
        for (int i = 0; i < frames.size(); i++) {
            boolean last = i == frames.size() - 1;
            session.enqueueWrite(Protocol.CHARACTERISTIC_MESH_LIGHT_COMMAND_UUID, frames.get(i), this,
                    last ? property : null, last ? values : null);
        }
    }

    /**
     * Waits for the answer of the addressed node(s); the query goes out unless the same one is
     * already on its way.
     */
    private void query(int dst, String property, byte answer, int key, byte[] frame) {
        Session session = mSession;
        if (session == null) {
            Log.e(this, "query() not connected, " + property + " not read for " + mDevice);
            return;
        }
        if (session.addPendingRead(this, property, dst, answer, key)) {
            session.enqueueWrite(Protocol.CHARACTERISTIC_MESH_LIGHT_COMMAND_UUID, frame, this, null, null);
        }
    }

    /* ******************************************************************* Decoding */

    /**
     * Value of a light property in an OP_STATUS record {flags, white brightness, temperature,
     * colour brightness, R, G, B}, in the app's scale (progress 0..100, ARGB colour).
     */
    private static Object decodeStatus(String property, byte[] status) {
        switch (property) {
            case "power_state":
                return (status[0] & Protocol.STATUS_FLAG_POWER) != 0 ? 1 : 0;
            case "light_mode":
                return (status[0] & Protocol.STATUS_FLAG_COLOR_MODE) != 0 ? 1 : 0;
            case "white_brightness":
                return MathUtils.valueToProgress(status[1] & 0xFF, WHITE_BRIGHTNESS_MIN, WHITE_BRIGHTNESS_MAX);
            case "white_temperature":
                return MathUtils.valueToProgress(status[2] & 0xFF, WHITE_TEMPERATURE_MIN, WHITE_TEMPERATURE_MAX);
            case "color_brightness":
                return MathUtils.valueToProgress(status[3] & 0xFF, COLOR_BRIGHTNESS_MIN, COLOR_BRIGHTNESS_MAX);
            default:
                return ByteUtils.bytesToColor(Arrays.copyOfRange(status, 4, 7));
        }
    }

    private static Object decodeAnswer(String property, byte answer, byte[] params) {
        switch (answer) {
            case Protocol.OP_STATUS:
                return decodeStatus(property, params);
            case Protocol.OP_SEQUENCE:
                return ByteUtils.bytesToInt(ByteOrder.LITTLE_ENDIAN, Arrays.copyOfRange(params, 5, 9));
            case Protocol.OP_SETTINGS:
                return "plug_led".equals(property) ? (Object) (params[1] == 1) : (Object) params[0];
            case Protocol.OP_CONSUMPTION:
                return ByteUtils.bytesToInt(ByteOrder.LITTLE_ENDIAN, Arrays.copyOfRange(params, 0, 4));
            default:
                return params[0] & 0xFF;
        }
    }

    private static int getBlobKey(String property) {
        switch (property) {
            case "timer":
            case "actuator_time":
                // One timer per node: the timer dialog writes it as "actuator_time", the
                // schedule list reads it as "timer".
                return Protocol.KEY_TIMER;
            case "nightlight":
                return Protocol.KEY_NIGHTLIGHT;
            case "dawn_simulator":
                return Protocol.KEY_DAWN_SIMULATOR;
            case "presence_simulator":
                return Protocol.KEY_PRESENCE_SIMULATOR;
            case "program":
                return Protocol.KEY_PROGRAM;
            case "plug_mesh_schedule":
                return Protocol.KEY_PLUG_SCHEDULE;
            case "pir_settings":
                return Protocol.KEY_PIR_SETTINGS;
            case "power_consumption_history_mesh":
                return Protocol.KEY_CONSUMPTION_HISTORY;
            default:
                return -1;
        }
    }

    /**
     * Schedules travel as the JSON description the app already keeps for them, inside {"enabled",
     * "id", "d"} as their readers expect; an empty plug schedule is deleted.
     */
    private byte[] encodeBlob(String property, Object value) {
        try {
            JSONObject json;
            if (value instanceof PIRConfig) {
                json = encodePIRConfig((PIRConfig) value);
            } else {
                Schedule schedule = (Schedule) value;
                JSONObject description;
                int slot = 0;
                if (schedule instanceof PlugSchedule) {
                    if (schedule.isEmpty()) {
                        return null;
                    }
                    description = schedule.encodeDescriptionAsJSON();
                    slot = ((PlugSchedule) schedule).index;
                } else if (schedule instanceof PresenceSimulator && !mDevice.isLight()) {
                    description = ((PresenceSimulator) schedule).encodeDescriptionAsJSONWithoutScene();
                } else {
                    description = schedule.encodeDescriptionAsJSON();
                }
                json = new JSONObject();
                json.put("enabled", schedule.enabled);
                json.put("id", slot);
                json.put("d", description);
            }
            return json.toString().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            Log.e(this, e, "encodeBlob() " + property);
            return null;
        }
    }

    /**
     * Null for an empty blob, which the screens take as "nothing stored"; an empty history has no
     * day.
     */
    private Object decodeBlob(String property, byte[] value) {
        if ("power_consumption_history_mesh".equals(property)) {
            return decodeHistory(value);
        }
        if (value == null || value.length == 0) {
            return null;
        }
        try {
            JSONObject json = new JSONObject(new String(value, StandardCharsets.UTF_8));
            switch (property) {
                case "timer":
                case "actuator_time":
                    return ScheduleTimer.getInstanceFromJSON(json);
                case "nightlight":
                    return Nightlight.getInstanceFromJSON(json);
                case "dawn_simulator":
                    return DawnSimulator.getInstanceFromJSON(json);
                case "presence_simulator":
                    return PresenceSimulator.getInstanceFromJSON(json, mDevice.isLight());
                case "program":
                    return Program.getInstanceFromJSON(json);
                case "plug_mesh_schedule":
                    return PlugSchedule.getInstanceFromJSON(json);
                default:
                    return decodePIRConfig(json);
            }
        } catch (JSONException e) {
            Log.e(this, e, "decodeBlob() " + property);
            return null;
        }
    }

    /**
     * Days, oldest first, of 24 hourly values (2 bytes each, low first) become a JSON array of
     * arrays, as the consumption screens read them.
     */
    private static JSONArray decodeHistory(byte[] value) {
        JSONArray days = new JSONArray();
        for (int day = 0; (day + 1) * 48 <= value.length; day++) {
            JSONArray hours = new JSONArray();
            for (int hour = 0; hour < 24; hour++) {
                int offset = day * 48 + hour * 2;
                hours.put((value[offset] & 0xFF) | ((value[offset + 1] & 0xFF) << 8));
            }
            days.put(hours);
        }
        return days;
    }

    private static JSONObject encodePIRConfig(PIRConfig config) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("luminosityThreshold", config.luminosityThreshold);
        json.put("nightLightEnabled", config.nightLightEnabled);
        json.put("motionSensorEnabled", config.motionSensorEnabled);
        json.put("motionSensorSensitivity", config.motionSensorSensitivity);
        json.put("motionSensorTimeout", config.motionSensorTimeout);
        json.put("nightLightModeType", config.nightLightModeType);
        json.put("motionSensorModeType", config.motionSensorModeType);
        if (config.nightLightScene != null) {
            json.put("nightLight", getTargetState(config.nightLightModeType, config.nightLightScene, config.nightlightBrightness));
        }
        if (config.motionSensorScene != null) {
            json.put("motionSensor", getTargetState(config.motionSensorModeType, config.motionSensorScene, config.motionSensorBrightness));
        }
        return json;
    }

    private static PIRConfig decodePIRConfig(JSONObject json) {
        PIRConfig config = PIRConfig.getDefaultPIRConfig();
        config.luminosityThreshold = json.optInt("luminosityThreshold");
        config.nightLightEnabled = json.optInt("nightLightEnabled");
        config.motionSensorEnabled = json.optInt("motionSensorEnabled");
        config.motionSensorSensitivity = json.optInt("motionSensorSensitivity");
        config.motionSensorTimeout = json.optInt("motionSensorTimeout");
        config.nightLightModeType = json.optInt("nightLightModeType");
        config.motionSensorModeType = json.optInt("motionSensorModeType");
        JSONObject nightLight = json.optJSONObject("nightLight");
        if (nightLight != null) {
            Object[] scene = Schedule.getSceneFromJSON(nightLight);
            config.nightlightBrightness = (Integer) scene[0];
            config.nightLightScene = scene[1];
        }
        JSONObject motionSensor = json.optJSONObject("motionSensor");
        if (motionSensor != null) {
            Object[] scene = Schedule.getSceneFromJSON(motionSensor);
            config.motionSensorBrightness = (Integer) scene[0];
            config.motionSensorScene = scene[1];
        }
        return config;
    }

    /**
     * The scene description schedules use ("mode", "dimmingSetting" and the scene), taken from a
     * throwaway Program holding the scene.
     */
    private static JSONObject getTargetState(int mode, Object scene, int brightness) {
        return new Program(true, new Hour(0, 0), new boolean[7], true, mode, scene, brightness).getTargetState();
    }

    /* ******************************************************************* Session */

    /**
     * One GATT connection to a node, logged in to its mesh. GATT operations go one at a time through
     * the owner's BluetoothGattManager: the next one starts when the previous one is reported done.
     */
    private static class Session {

        private static final int WRITE = 0;
        private static final int READ = 1;

        final TelinkMeshController owner;
        final String address;
        String meshName;
        String password;

        private boolean ready = false;
        private boolean closed = false;
        /**
         * The node refused the login: the link is closed and the loss reported as such.
         */
        boolean refused = false;
        private final LinkedList<Operation> operations = new LinkedList<>();
        private boolean busy = false;
        private final List<PendingRead> pendingReads = new ArrayList<>();
        private final List<WeakReference<TelinkMeshController>> attached = new ArrayList<>();
        private final Map<String, byte[][]> blobs = new HashMap<>();
        private final Map<String, ArrayList<Integer>> groupAnswers = new HashMap<>();
        /**
         * Counts the commands sent, so that a query sent before a command is not taken as the
         * answer to a read asked after it.
         */
        private int commandCount = 0;
        /**
         * Numbers the queries sent; answers to the same question come back in that order.
         */
        private int queryCount = 0;

        Session(TelinkMeshController owner, String address, String meshName, String password) {
            this.owner = owner;
            this.address = address;
            this.meshName = meshName;
            this.password = password;
            attach(owner);
        }

        synchronized boolean isReady() {
            return ready && !closed;
        }

        synchronized void attach(TelinkMeshController controller) {
            attached.add(new WeakReference<>(controller));
        }

        synchronized void close() {
            closed = true;
            ready = false;
            operations.clear();
            pendingReads.clear();
        }

        /* ************************************************** GATT operations */

        synchronized void enqueueWrite(UUID characteristic, byte[] value, TelinkMeshController requester,
                                       String property, Object[] values) {
            operations.add(new Operation(WRITE, characteristic, value, requester, property, values));
            next();
        }

        synchronized void enqueueRead(UUID characteristic, TelinkMeshController requester, String property, Object[] values) {
            operations.add(new Operation(READ, characteristic, null, requester, property, values));
            next();
        }

        private void next() {
            if (busy || closed || operations.isEmpty()) {
                return;
            }
            busy = true;
            Operation operation = operations.getFirst();
            BluetoothGattManager manager = owner.mBluetoothGattManager;
            boolean started = operation.type == WRITE
                    ? manager.writeCharacteristic(owner.mBluetoothDevice, Protocol.SERVICE_MESH_LIGHT_UUID, operation.characteristic, operation.value, true)
                    : manager.readCharacteristic(owner.mBluetoothDevice, Protocol.SERVICE_MESH_LIGHT_UUID, operation.characteristic, true);
            if (!started) {
                Log.e("TelinkMeshController", "GATT operation refused on " + operation.characteristic + " for " + address);
                operations.removeFirst();
                busy = false;
                next();
            }
        }

        private synchronized Operation done(UUID characteristic) {
            Operation operation = operations.peekFirst();
            if (operation == null || !operation.characteristic.equals(characteristic)) {
                return null;
            }
            operations.removeFirst();
            busy = false;
            return operation;
        }

        /* ************************************************** GATT callbacks */

        /**
         * Proves the credentials without sending the password: first 8 bytes of SHA-256(nonce,
         * name, password).
         */
        private void login() {
            byte[] nonce = new byte[Protocol.PAIR_NONCE_LENGTH];
            new SecureRandom().nextBytes(nonce);
            byte[] frame = concat(new byte[]{Protocol.OP_PAIR_LOGIN}, concat(nonce, loginProof(nonce, meshName, password)));
            enqueueWrite(Protocol.CHARACTERISTIC_MESH_LIGHT_PAIR_UUID, frame, owner, null, null);
            enqueueRead(Protocol.CHARACTERISTIC_MESH_LIGHT_PAIR_UUID, owner, null, null);
        }

        void onCharacteristicWrite(UUID characteristic, int status) {
            Operation operation = done(characteristic);
            if (operation != null && operation.property != null && status == 0) {
                operation.requester.onWrite(operation.property, operation.values);
            }
            synchronized (this) {
                next();
            }
        }

        void onCharacteristicRead(UUID characteristic, byte[] value, int status) {
            Operation operation = done(characteristic);
            if (operation != null) {
                if (Protocol.CHARACTERISTIC_MESH_LIGHT_PAIR_UUID.equals(characteristic)) {
                    onPairRead(operation, value, status);
                } else if (Protocol.CHARACTERISTIC_MESH_LIGHT_OTA_UUID.equals(characteristic)) {
                    ReadOTAListener listener = operation.requester.mReadOTAListener;
                    if (listener != null && status == 0) {
                        listener.onReadOTASuccess();
                    }
                }
            }
            synchronized (this) {
                next();
            }
        }

        private void onPairRead(Operation operation, byte[] value, int status) {
            boolean ok = status == 0 && value != null && value.length > 0;
            if (operation.property == null) {
                // Login answer
                if (ok && value[0] == Protocol.OP_PAIR_LOGIN_OK) {
                    owner.mBluetoothGattManager.setCharacteristicNotification(owner.mBluetoothDevice,
                            Protocol.SERVICE_MESH_LIGHT_UUID, Protocol.CHARACTERISTIC_MESH_LIGHT_STATUS_UUID, true, true);
                    synchronized (this) {
                        ready = true;
                    }
                    owner.onSessionReady();
                } else {
                    Log.e("TelinkMeshController", "login refused by " + address + " for mesh " + meshName);
                    close();
                    refused = true;
                    owner.mBluetoothGattManager.disconnect(owner.mBluetoothDevice);
                }
            } else {
                // Answer to new network credentials
                boolean accepted = ok && value[0] == Protocol.OP_PAIR_SET_OK;
                if (accepted) {
                    meshName = (String) operation.values[0];
                    password = (String) operation.values[1];
                    operation.requester.mMeshName = meshName;
                    owner.mMeshName = meshName;
                }
                operation.requester.onRead("mesh_network", accepted);
            }
        }

        void onCharacteristicChanged(UUID characteristic, byte[] value) {
            if (!Protocol.CHARACTERISTIC_MESH_LIGHT_STATUS_UUID.equals(characteristic)
                    || value == null || value.length < Protocol.STATUS_HEADER_LENGTH || !isReady()) {
                return;
            }
            int src = (value[0] & 0xFF) | ((value[1] & 0xFF) << 8);
            byte answer = value[2];
            int to = (value[3] & 0xFF) | ((value[4] & 0xFF) << 8);
            byte[] params = Arrays.copyOfRange(value, Protocol.STATUS_HEADER_LENGTH, value.length);
            switch (answer) {
                case Protocol.OP_STATUS:
                    // {src low, src high, flags, white, temperature, colour brightness, R, G, B}
                    byte[] record = concat(new byte[]{value[0], value[1]}, Arrays.copyOf(params, 7));
                    // A node of the home answering through the link joins the devices, found in
                    // its mesh as a scan would find it.
                    Device node = MeshUtils.getDeviceFromMeshId(owner.mContext, (short) src);
                    if (node != null) {
                        node.friendlyName = meshName;
                        DeviceManager.getInstance().updateMeshDeviceWithNewController(node);
                        DeviceScanner.getInstance().onScan(node);
                    }
                    DeviceManager.getInstance().updateMeshState((short) src, record);
                    if (to == Protocol.ADDRESS_UNSOLICITED) {
                        dispatchChange(src, params);
                    } else {
                        dispatchAnswer(answer, to, -1, params, null);
                    }
                    break;
                case Protocol.OP_OFFLINE:
                    DeviceManager.getInstance().disconnect((short) src);
                    break;
                case Protocol.OP_GROUPS:
                    onGroups(src, to, params);
                    break;
                case Protocol.OP_BLOB:
                    onBlob(src, to, params);
                    break;
                default:
                    dispatchAnswer(answer, to, -1, params, null);
            }
        }

        private void onGroups(int src, int to, byte[] params) {
            String id = src + "/" + to;
            ArrayList<Integer> groups;
            synchronized (this) {
                groups = groupAnswers.get(id);
                if (groups == null) {
                    groups = new ArrayList<>();
                    groupAnswers.put(id, groups);
                }
                for (int i = 0; i < (params[1] & 0xFF); i++) {
                    groups.add((params[2 + 2 * i] & 0xFF) | ((params[3 + 2 * i] & 0xFF) << 8));
                }
                if (params[0] != 0) {
                    return;
                }
                groupAnswers.remove(id);
            }
            dispatchAnswer(Protocol.OP_GROUPS, to, -1, null, groups);
        }

        private void onBlob(int src, int to, byte[] params) {
            int key = params[0] & 0xFF;
            int slot = params[1] & 0xFF;
            int index = params[2] & 0xFF;
            int count = params[3] & 0xFF;
            byte[] value;
            if (count == 0) {
                value = new byte[0];
            } else {
                String id = src + "/" + to + "/" + key + "/" + slot;
                synchronized (this) {
                    byte[][] segments = blobs.get(id);
                    if (segments == null || segments.length != count) {
                        segments = new byte[count][];
                        blobs.put(id, segments);
                    }
                    segments[index] = Arrays.copyOfRange(params, 4, params.length);
                    for (byte[] segment : segments) {
                        if (segment == null) {
                            return;
                        }
                    }
                    blobs.remove(id);
                    value = new byte[0];
                    for (byte[] segment : segments) {
                        value = concat(value, segment);
                    }
                }
            }
            boolean end = key == Protocol.KEY_PLUG_SCHEDULE && slot == Protocol.SLOT_ALL;
            if (end || key != Protocol.KEY_PLUG_SCHEDULE || value.length > 0) {
                dispatchBlob(to, key, value, end);
            }
        }

        /**
         * Gives an answer to every controller waiting for it from this address, then forgets them.
         */
        private void dispatchAnswer(byte answer, int to, int key, byte[] params, Object value) {
            for (PendingRead pending : takePendingReads(answer, to, key, true)) {
                Object read = value != null ? value : decodeAnswer(pending.property, answer, params);
                pending.requester.onRead(pending.property, read);
            }
        }

        /**
         * Plug schedules come one blob per slot and stay awaited until the closing empty blob.
         */
        private void dispatchBlob(int to, int key, byte[] value, boolean end) {
            boolean multi = key == Protocol.KEY_PLUG_SCHEDULE;
            for (PendingRead pending : takePendingReads(Protocol.OP_BLOB, to, key, !multi || end)) {
                if (!end) {
                    pending.requester.onRead(pending.property, pending.requester.decodeBlob(pending.property, value));
                }
            }
        }

        private synchronized List<PendingRead> takePendingReads(byte answer, int to, int key, boolean remove) {
            List<PendingRead> found = new ArrayList<>();
            long now = System.currentTimeMillis();
            int query = Integer.MAX_VALUE;
            Iterator<PendingRead> iterator = pendingReads.iterator();
            while (iterator.hasNext()) {
                PendingRead pending = iterator.next();
                if (now - pending.time > PENDING_TIMEOUT) {
                    iterator.remove();
                } else if (pending.answer == answer && pending.dst == to && pending.key == key) {
                    query = Math.min(query, pending.query);
                }
            }
            // The answer is to the oldest of these queries still waiting.
            iterator = pendingReads.iterator();
            while (iterator.hasNext()) {
                PendingRead pending = iterator.next();
                if (pending.answer == answer && pending.dst == to && pending.key == key && pending.query == query) {
                    found.add(pending);
                    if (remove) {
                        iterator.remove();
                    }
                }
            }
            return found;
        }

        /**
         * Returns false when the same question is already on its way, so no second query is sent.
         */
        synchronized void onCommand() {
            commandCount++;
        }

        synchronized boolean addPendingRead(TelinkMeshController requester, String property, int dst, byte answer, int key) {
            long now = System.currentTimeMillis();
            int query = -1;
            for (PendingRead pending : pendingReads) {
                if (pending.answer == answer && pending.dst == dst && pending.key == key
                        && pending.commandCount == commandCount && now - pending.time < QUERY_REPEAT_DELAY) {
                    query = pending.query;
                    if (pending.requester == requester && pending.property.equals(property)) {
                        return false;
                    }
                }
            }
            boolean send = query < 0;
            if (send) {
                query = ++queryCount;
            }
            pendingReads.add(new PendingRead(requester, property, dst, answer, key, now, commandCount, query));
            return send;
        }

        /**
         * A node's own state change: onChange once per subscribed light property, from a
         * controller addressing that node.
         */
        private void dispatchChange(int src, byte[] status) {
            List<TelinkMeshController> controllers = new ArrayList<>();
            synchronized (this) {
                Iterator<WeakReference<TelinkMeshController>> iterator = attached.iterator();
                while (iterator.hasNext()) {
                    TelinkMeshController controller = iterator.next().get();
                    if (controller == null) {
                        iterator.remove();
                    } else if (controller.mDevice != null && controller.getTargetAddress() == src) {
                        controllers.add(controller);
                    }
                }
            }
            HashSet<String> reported = new HashSet<>();
            for (TelinkMeshController controller : controllers) {
                for (String property : STATUS_PROPERTIES) {
                    if (controller.mSubscriptions.contains(property) && reported.add(property)) {
                        controller.onChange(property, decodeStatus(property, status));
                    }
                }
            }
        }
    }

    private static byte[] loginProof(byte[] nonce, String meshName, String password) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(nonce);
            digest.update(ByteUtils.toByteArray(meshName, Protocol.PAIR_FIELD_LENGTH));
            digest.update(ByteUtils.toByteArray(password, Protocol.PAIR_FIELD_LENGTH));
            return Arrays.copyOf(digest.digest(), Protocol.PAIR_NONCE_LENGTH);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static class Operation {
        final int type;
        final UUID characteristic;
        final byte[] value;
        final TelinkMeshController requester;
        final String property;
        final Object[] values;

        Operation(int type, UUID characteristic, byte[] value, TelinkMeshController requester,
                  String property, Object[] values) {
            this.type = type;
            this.characteristic = characteristic;
            this.value = value;
            this.requester = requester;
            this.property = property;
            this.values = values;
        }
    }

    private static class PendingRead {
        final TelinkMeshController requester;
        final String property;
        final int dst;
        final byte answer;
        final int key;
        final long time;
        final int commandCount;
        final int query;

        PendingRead(TelinkMeshController requester, String property, int dst, byte answer, int key, long time, int commandCount, int query) {
            this.requester = requester;
            this.property = property;
            this.dst = dst;
            this.answer = answer;
            this.key = key;
            this.time = time;
            this.commandCount = commandCount;
            this.query = query;
        }
    }
}
