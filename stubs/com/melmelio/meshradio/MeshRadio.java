/*
 * STAND-IN for the BLE mesh nodes (lights, plugs, remotes, motion sensors) around the phone. They
 * can't be had here, so this class plays them as Bluetooth peripherals behind Robolectric's
 * Bluetooth shadows: each node in range (addNode) is a GATT server holding the mesh service of
 * Protocol. A GATT connection the app opens to a node's address is accepted (refused when the
 * node is out of range) and registered with Robolectric's connection manager; what the app writes
 * reaches the node's server as write requests, where logins, mesh commands, blobs and OTA packets
 * are applied to the addressed nodes; reads get what the node keeps in its characteristics; and the
 * nodes' answers and state changes come back as STATUS notifications. What the app reads back is
 * what it wrote. Completions and notifications arrive on the main looper, after the request, as
 * from a Bluetooth stack.
 */
package com.melmelio.meshradio;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.melmelio.core.impl.Protocol;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

/**
 * Simulates mesh nodes as GATT servers behind Robolectric so app code can be driven through the
 * Android Bluetooth API in tests. One shared MeshRadio keeps the nodes by upper-cased address.
 * addNode puts a connection interceptor on each node's device, and onConnect wraps the app's GATT
 * callback in a Connection that re-posts each completion to the main looper. A write first reaches
 * the node's server callback, where onWrite queues the node's answer frames in Connection.answers.
 * Those frames are delivered only after the app's onCharacteristicWrite, and a null frame drops
 * the link once the frames before it are sent.
 */
public class MeshRadio {

    /**
     * Network a node is in when it leaves the factory or is kicked out.
     */
    public static final String FACTORY_MESH_NAME = "unpaired";
    public static final String FACTORY_MESH_PASSWORD = "1234";

    private static final int GATT_SUCCESS = 0;
    private static final int GATT_ERROR = 133;
    private static final int GATT_CONN_TIMEOUT = 8;
    private static final int GATT_CONN_TERMINATE_PEER_USER = 19;
    private static final UUID CLIENT_CONFIGURATION = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Factory settings of a motion sensor (EPIRm), as its PIR settings blob: motion detection on,
     * night light off.
     */
    private static final String MOTION_SENSOR = "EPIRm";
    private static final String MOTION_SENSOR_SETTINGS = "{\"luminosityThreshold\":50,\"nightLightEnabled\":0,"
            + "\"motionSensorEnabled\":1,\"motionSensorSensitivity\":3,\"motionSensorTimeout\":60,"
            + "\"nightLightModeType\":0,\"motionSensorModeType\":0}";

    private static MeshRadio sInstance;

    private final Map<String, Node> mNodes = new LinkedHashMap<>();

    public static synchronized MeshRadio getInstance() {
        if (sInstance == null) {
            sInstance = new MeshRadio();
        }
        return sInstance;
    }

    /**
     * A node of the model in range: BLE address, mesh credentials and mesh address. It holds its
     * model's factory settings, and accepts the GATT connections opened to its address.
     */
    public synchronized Node addNode(String address, String model, String meshName, String password, int meshAddress) {
        final Node node = new Node(normalize(address), model, meshName, password, meshAddress);
        mNodes.put(node.address, node);
        Context context = RuntimeEnvironment.getApplication();
        node.server = context.getSystemService(BluetoothManager.class).openGattServer(context, new BluetoothGattServerCallback() {
            @Override
            public void onCharacteristicWriteRequest(BluetoothDevice device, int requestId, BluetoothGattCharacteristic characteristic,
                                                     boolean preparedWrite, boolean responseNeeded, int offset, byte[] value) {
                Connection connection = node.connection;
                if (connection != null) {
                    connection.answers.addAll(onWrite(connection, characteristic.getUuid(), value));
                }
            }
        });
        node.server.addService(node.service);
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(node.address);
        shadowOf(device).setGattConnectionInterceptor(this::onConnect);
        return node;
    }

    public synchronized Node getNode(String address) {
        return mNodes.get(normalize(address));
    }

    /**
     * Forgets every node.
     */
    public synchronized void reset() {
        mNodes.clear();
    }

    /**
     * Switches a node off or on. Nodes of its mesh report it gone (or report its state when it
     * comes back); a phone connected to it loses the link.
     */
    public synchronized void setOnline(String address, boolean online) {
        final Node node = mNodes.get(normalize(address));
        if (node == null || node.online == online) {
            return;
        }
        node.online = online;
        for (Node other : mNodes.values()) {
            Connection connection = other.connection;
            if (connection == null) {
                continue;
            }
            if (other == node && !online) {
                drop(connection, GATT_CONN_TIMEOUT);
            } else if (connection.loggedIn && other.sameMesh(node)) {
                byte[] frame = online ? node.status(Protocol.ADDRESS_UNSOLICITED) : node.frame(Protocol.OP_OFFLINE, Protocol.ADDRESS_UNSOLICITED);
                notify(connection, Arrays.asList(frame));
            }
        }
    }

    /* ******************************************************************* Connections */

    /**
     * The app opened a GATT connection: the node in range answers it, or the attempt fails.
     */
    private synchronized void onConnect(final BluetoothGatt gatt) {
        final Node node = mNodes.get(normalize(gatt.getDevice().getAddress()));
        final ShadowBluetoothGatt shadow = shadowOf(gatt);
        final Connection connection = new Connection(node, gatt, shadow.getGattCallback());
        shadow.setGattCallback(connection);
        post(new Runnable() {
            @Override
            public void run() {
                if (node == null || !node.online) {
                    connection.app.onConnectionStateChange(gatt, GATT_ERROR, BluetoothProfile.STATE_DISCONNECTED);
                    return;
                }
                node.connection = connection;
                shadow.addDiscoverableService(node.service);
                shadow.allowCharacteristicNotification(node.status);
                shadowOf(node.server).notifyConnection(gatt.getDevice());
                shadow.notifyConnection(node.address);
            }
        });
    }

    /**
     * Callbacks come later on the main looper, as GATT callbacks come after the request.
     */
    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    private static boolean isOpen(Connection connection) {
        return connection.node != null && connection.node.connection == connection;
    }

    private static void close(Connection connection) {
        if (isOpen(connection)) {
            connection.node.connection = null;
            shadowOf(connection.node.server).notifyDisconnection(connection.gatt.getDevice());
        }
    }

    /**
     * The node ends the link: Robolectric's GATT is told without calling back, then the app hears
     * of the loss with the stack's status.
     */
    private static void drop(final Connection connection, final int status) {
        close(connection);
        ShadowBluetoothGatt shadow = shadowOf(connection.gatt);
        shadow.setGattCallback(null);
        shadow.notifyDisconnection(connection.node.address);
        shadow.setGattCallback(connection);
        post(new Runnable() {
            @Override
            public void run() {
                connection.app.onConnectionStateChange(connection.gatt, status, BluetoothProfile.STATE_DISCONNECTED);
            }
        });
    }

    private void notify(final Connection connection, final List<byte[]> frames) {
        post(new Runnable() {
            @Override
            public void run() {
                deliver(connection, frames);
            }
        });
    }

    private static void deliver(Connection connection, List<byte[]> frames) {
        for (byte[] frame : frames) {
            if (frame == null) {
                // The connected node leaves: the link goes down after its last answer.
                drop(connection, GATT_CONN_TERMINATE_PEER_USER);
                return;
            }
            if (isOpen(connection) && connection.notifying) {
                BluetoothGattCharacteristic status = connection.node.status;
                status.setValue(frame);
                connection.app.onCharacteristicChanged(connection.gatt, status, frame);
            }
        }
    }

    private synchronized List<Node> meshOf(Node node) {
        List<Node> mesh = new ArrayList<>();
        for (Node other : mNodes.values()) {
            if (other.online && other.sameMesh(node)) {
                mesh.add(other);
            }
        }
        return mesh;
    }

    /* ******************************************************************* Characteristics */

    /**
     * Applies what the app wrote; the node's PAIR and OTA characteristics then hold its answers.
     */
    private synchronized List<byte[]> onWrite(Connection connection, UUID characteristic, byte[] value) {
        List<byte[]> notifications = new ArrayList<>();
        Node node = connection.node;
        if (Protocol.CHARACTERISTIC_MESH_LIGHT_PAIR_UUID.equals(characteristic)) {
            onPairWrite(connection, value);
            node.pair.setValue(new byte[]{connection.pairResult});
        } else if (Protocol.CHARACTERISTIC_MESH_LIGHT_OTA_UUID.equals(characteristic)) {
            if (connection.loggedIn) {
                node.onOtaPacket(value);
            }
            node.ota.setValue(node.otaProgress());
        } else if (Protocol.CHARACTERISTIC_MESH_LIGHT_COMMAND_UUID.equals(characteristic)
                && connection.loggedIn && value.length >= Protocol.COMMAND_HEADER_LENGTH) {
            int dst = (value[0] & 0xFF) | ((value[1] & 0xFF) << 8);
            byte opcode = value[2];
            byte[] params = Arrays.copyOfRange(value, Protocol.COMMAND_HEADER_LENGTH, value.length);
            for (Node target : meshOf(node)) {
                if (target.isAddressedBy(dst, target == node)) {
                    notifications.addAll(target.apply(opcode, params, dst));
                    if (opcode == Protocol.OP_KICK_OUT && target == node) {
                        notifications.add(null);
                    }
                }
            }
        }
        return notifications;
    }

    /**
     * Login checks the proof against the node's own credentials. New credentials are taken only
     * from a logged-in phone, once the three fields are in.
     */
    private void onPairWrite(Connection connection, byte[] value) {
        Node node = connection.node;
        byte[] field = Arrays.copyOfRange(value, 1, value.length);
        switch (value[0]) {
            case Protocol.OP_PAIR_LOGIN:
                byte[] nonce = Arrays.copyOfRange(value, 1, 1 + Protocol.PAIR_NONCE_LENGTH);
                byte[] proof = Arrays.copyOfRange(value, 1 + Protocol.PAIR_NONCE_LENGTH, 1 + 2 * Protocol.PAIR_NONCE_LENGTH);
                connection.loggedIn = Arrays.equals(proof, proof(nonce, node.meshName, node.password));
                connection.pairResult = connection.loggedIn ? Protocol.OP_PAIR_LOGIN_OK : Protocol.OP_PAIR_FAILED;
                break;
            case Protocol.OP_PAIR_NETWORK_NAME:
                connection.newName = text(field);
                break;
            case Protocol.OP_PAIR_NETWORK_PASSWORD:
                connection.newPassword = text(field);
                break;
            case Protocol.OP_PAIR_NETWORK_LTK:
                if (connection.loggedIn && connection.newName != null && connection.newPassword != null) {
                    node.meshName = connection.newName;
                    node.password = connection.newPassword;
                    node.ltk = text(field);
                    connection.pairResult = Protocol.OP_PAIR_SET_OK;
                } else {
                    connection.pairResult = Protocol.OP_PAIR_FAILED;
                }
                connection.newName = null;
                connection.newPassword = null;
                break;
            default:
                connection.pairResult = Protocol.OP_PAIR_FAILED;
        }
    }

    private static byte[] proof(byte[] nonce, String meshName, String password) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(nonce);
            digest.update(field(meshName));
            digest.update(field(password));
            return Arrays.copyOf(digest.digest(), Protocol.PAIR_NONCE_LENGTH);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] field(String text) {
        byte[] field = new byte[Protocol.PAIR_FIELD_LENGTH];
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        System.arraycopy(bytes, 0, field, 0, Math.min(bytes.length, field.length));
        return field;
    }

    private static String text(byte[] field) {
        int length = 0;
        while (length < field.length && field[length] != 0) {
            length++;
        }
        return new String(field, 0, length, StandardCharsets.UTF_8);
    }

    private static String normalize(String address) {
        return address.toUpperCase(Locale.US);
    }

    /* ******************************************************************* Connection and node */

    /**
     * One GATT connection of the app to a node. It stands between Robolectric's GATT and the app's
     * callback: the node takes each write as a write request to its server, then the app hears of
     * the completion and of the node's answers.
     */
    private final class Connection extends BluetoothGattCallback {
        final Node node;
        final BluetoothGatt gatt;
        final BluetoothGattCallback app;
        final List<byte[]> answers = new ArrayList<>();
        boolean loggedIn;
        boolean notifying;
        byte pairResult = Protocol.OP_PAIR_FAILED;
        String newName;
        String newPassword;

        Connection(Node node, BluetoothGatt gatt, BluetoothGattCallback app) {
            this.node = node;
            this.gatt = gatt;
            this.app = app;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                close(this);
            }
            app.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            app.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onCharacteristicWrite(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {
            final byte[] value = characteristic.getValue().clone();
            post(new Runnable() {
                @Override
                public void run() {
                    if (!isOpen(Connection.this)) {
                        return;
                    }
                    // The write reaches the node's server with request id 0, offset 0 and
                    // responseNeeded false, whatever kind of write the app made, so the server
                    // callback never sends a response. On Android the stack passes the actual
                    // request values, and the server must call sendResponse when responseNeeded is
                    // true.
                    shadowOf(node.server).notifyOnCharacteristicWriteRequest(gatt.getDevice(), 0, characteristic, false, false, 0, value);
                    List<byte[]> frames = new ArrayList<>(answers);
                    answers.clear();
                    app.onCharacteristicWrite(gatt, characteristic, status);
                    deliver(Connection.this, frames);
                }
            });
        }

        @Override
        public void onCharacteristicRead(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final byte[] value, final int status) {
            post(new Runnable() {
                @Override
                public void run() {
                    if (isOpen(Connection.this)) {
                        app.onCharacteristicRead(gatt, characteristic, value, status);
                    }
                }
            });
        }

        /**
         * Turning the status notifications on makes every node of the mesh report its state.
         */
        @Override
        public void onDescriptorWrite(final BluetoothGatt gatt, final BluetoothGattDescriptor descriptor, final int status) {
            final boolean enable = Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            post(new Runnable() {
                @Override
                public void run() {
                    if (!isOpen(Connection.this)) {
                        return;
                    }
                    notifying = enable;
                    app.onDescriptorWrite(gatt, descriptor, status);
                    if (enable && loggedIn) {
                        List<byte[]> frames = new ArrayList<>();
                        for (Node other : meshOf(node)) {
                            frames.add(other.status(Protocol.ADDRESS_UNSOLICITED));
                        }
                        deliver(Connection.this, frames);
                    }
                }
            });
        }
    }

    /**
     * State of one node. Light values are kept in the node's own scales (see Protocol).
     */
    public class Node {
        public final String address;
        public final String model;
        public String meshName;
        public String password;
        public String ltk;
        public int meshAddress;
        public boolean online = true;
        public final LinkedHashSet<Integer> groups = new LinkedHashSet<>();

        public int power = 0;
        public int whiteBrightness = 127;
        public int whiteTemperature = 64;
        public int colorBrightness = 100;
        public int red = 255;
        public int green = 255;
        public int blue = 255;
        public int lightMode = 0;
        public boolean sequenceRunning;
        public boolean candle;
        public boolean disco;

        public int sequencePreset;
        public int sequenceColorDuration;
        public int sequenceFadeDuration;
        public byte[] sequenceColors;

        public long time;
        public int timeZoneOffsetMinutes;
        public long rescueUntil;
        public int powerLossRecovery = 0;
        public boolean plugLed = true;
        /**
         * Plug load in milliwatts while switched on, and hourly history (oldest day first).
         */
        public int load = 0;
        public final List<int[]> history = new ArrayList<>();
        public int luminosity = 0;

        /**
         * Stored blobs (schedules, sensor settings) per key and slot.
         */
        public final Map<Integer, TreeMap<Integer, byte[]>> blobs = new HashMap<>();
        private final Map<String, byte[][]> blobSegments = new HashMap<>();
        private final Map<Integer, int[]> scenes = new HashMap<>();

        /**
         * OTA: next packet index expected, image received so far, and the image taken after a
         * valid check packet.
         */
        public int otaNext = 0;
        private boolean otaFailed = false;
        private final ByteArrayOutputStream otaImage = new ByteArrayOutputStream();
        public byte[] firmware;

        /**
         * The node's GATT server and its mesh service (Protocol's characteristics), and the app's
         * connection to it.
         */
        BluetoothGattServer server;
        final BluetoothGattService service = new BluetoothGattService(Protocol.SERVICE_MESH_LIGHT_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        final BluetoothGattCharacteristic pair = characteristic(Protocol.CHARACTERISTIC_MESH_LIGHT_PAIR_UUID,
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE);
        final BluetoothGattCharacteristic command = characteristic(Protocol.CHARACTERISTIC_MESH_LIGHT_COMMAND_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE);
        final BluetoothGattCharacteristic status = characteristic(Protocol.CHARACTERISTIC_MESH_LIGHT_STATUS_UUID,
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        final BluetoothGattCharacteristic ota = characteristic(Protocol.CHARACTERISTIC_MESH_LIGHT_OTA_UUID,
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE);
        Connection connection;

        Node(String address, String model, String meshName, String password, int meshAddress) {
            this.address = address;
            this.model = model;
            this.meshName = meshName;
            this.password = password;
            this.meshAddress = meshAddress;
            factorySettings();
            pair.setValue(new byte[]{Protocol.OP_PAIR_FAILED});
            status.setValue(new byte[0]);
            status.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIGURATION,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
            ota.setValue(otaProgress());
        }

        private BluetoothGattCharacteristic characteristic(UUID uuid, int properties) {
            BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid, properties,
                    BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
            service.addCharacteristic(characteristic);
            return characteristic;
        }

        /**
         * {last index low, last index high, 1 when the image was accepted}, as the OTA
         * characteristic reads.
         */
        byte[] otaProgress() {
            int last = otaNext - 1;
            return new byte[]{(byte) last, (byte) (last >> 8), (byte) (firmware != null ? 1 : 0)};
        }

        /**
         * No schedule stored; a motion sensor has its PIR settings.
         */
        private void factorySettings() {
            blobs.clear();
            if (MOTION_SENSOR.equals(model)) {
                TreeMap<Integer, byte[]> slots = new TreeMap<>();
                slots.put(0, MOTION_SENSOR_SETTINGS.getBytes(StandardCharsets.UTF_8));
                blobs.put(Protocol.KEY_PIR_SETTINGS, slots);
            }
        }

        boolean sameMesh(Node other) {
            return meshName.equals(other.meshName) && password.equals(other.password);
        }

        boolean isAddressedBy(int dst, boolean connected) {
            if (dst == Protocol.ADDRESS_ALL) {
                return true;
            }
            if (dst == Protocol.ADDRESS_CONNECTED_NODE) {
                return connected;
            }
            if ((dst & Protocol.GROUP_ADDRESS_FLAG) != 0) {
                return groups.contains(dst);
            }
            return dst == meshAddress;
        }

        byte[] frame(byte opcode, int to, byte... params) {
            byte[] frame = new byte[Protocol.STATUS_HEADER_LENGTH + params.length];
            frame[0] = (byte) meshAddress;
            frame[1] = (byte) (meshAddress >> 8);
            frame[2] = opcode;
            frame[3] = (byte) to;
            frame[4] = (byte) (to >> 8);
            System.arraycopy(params, 0, frame, Protocol.STATUS_HEADER_LENGTH, params.length);
            return frame;
        }

        byte[] status(int to) {
            int flags = (power != 0 ? Protocol.STATUS_FLAG_POWER : 0)
                    | (lightMode == 1 ? Protocol.STATUS_FLAG_COLOR_MODE : 0)
                    | (sequenceRunning ? Protocol.STATUS_FLAG_SEQUENCE : 0)
                    | (candle ? Protocol.STATUS_FLAG_CANDLE : 0)
                    | (disco ? Protocol.STATUS_FLAG_DISCO : 0);
            return frame(Protocol.OP_STATUS, to, (byte) flags, (byte) whiteBrightness, (byte) whiteTemperature,
                    (byte) colorBrightness, (byte) red, (byte) green, (byte) blue);
        }

        /**
         * Applies a mesh command and returns what the node sends back: the answer to a query,
         * or its new state after a change.
         */
        List<byte[]> apply(byte opcode, byte[] p, int dst) {
            List<byte[]> out = new ArrayList<>();
            switch (opcode) {
                case Protocol.OP_POWER:
                    power = p[0] != 0 ? 1 : 0;
                    out.add(status(Protocol.ADDRESS_UNSOLICITED));
                    break;
                case Protocol.OP_WHITE_BRIGHTNESS:
                    whiteBrightness = p[0] & 0xFF;
                    out.add(status(Protocol.ADDRESS_UNSOLICITED));
                    break;
                case Protocol.OP_WHITE_TEMPERATURE:
                    whiteTemperature = p[0] & 0xFF;
                    lightMode = 0;
                    stopEffects();
                    out.add(status(Protocol.ADDRESS_UNSOLICITED));
                    break;
                case Protocol.OP_COLOR_BRIGHTNESS:
                    colorBrightness = p[0] & 0xFF;
                    out.add(status(Protocol.ADDRESS_UNSOLICITED));
                    break;
                case Protocol.OP_COLOR:
                    red = p[0] & 0xFF;
                    green = p[1] & 0xFF;
                    blue = p[2] & 0xFF;
                    lightMode = 1;
                    stopEffects();
                    out.add(status(Protocol.ADDRESS_UNSOLICITED));
                    break;
                case Protocol.OP_LIGHT_MODE:
                    lightMode = p[0] & 0xFF;
                    out.add(status(Protocol.ADDRESS_UNSOLICITED));
                    break;
                case Protocol.OP_STATUS_QUERY:
                    out.add(status(dst));
                    break;
                case Protocol.OP_TIME:
                    time = (p[0] & 0xFFL) | ((p[1] & 0xFFL) << 8) | ((p[2] & 0xFFL) << 16) | ((p[3] & 0xFFL) << 24);
                    timeZoneOffsetMinutes = (short) ((p[4] & 0xFF) | ((p[5] & 0xFF) << 8));
                    break;
                case Protocol.OP_GROUP_ADD:
                    groups.add(u16(p, 0));
                    break;
                case Protocol.OP_GROUP_DELETE:
                    groups.remove(u16(p, 0));
                    break;
                case Protocol.OP_GROUPS_SET:
                    if (p[0] != 0) {
                        groups.clear();
                    }
                    for (int i = 0; i < (p[1] & 0xFF); i++) {
                        groups.add(u16(p, 2 + 2 * i));
                    }
                    break;
                case Protocol.OP_GROUPS_QUERY:
                    List<Integer> list = new ArrayList<>(groups);
                    int index = 0;
                    do {
                        int count = Math.min(Protocol.GROUPS_PER_ANSWER_FRAME, list.size() - index);
                        byte[] params = new byte[2 + 2 * count];
                        params[0] = (byte) (index + count < list.size() ? 1 : 0);
                        params[1] = (byte) count;
                        for (int i = 0; i < count; i++) {
                            params[2 + 2 * i] = (byte) (int) list.get(index + i);
                            params[3 + 2 * i] = (byte) (list.get(index + i) >> 8);
                        }
                        out.add(frame(Protocol.OP_GROUPS, dst, params));
                        index += count;
                    } while (index < list.size());
                    break;
                case Protocol.OP_SET_ADDRESS:
                    meshAddress = u16(p, 0);
                    break;
                case Protocol.OP_KICK_OUT:
                    meshName = FACTORY_MESH_NAME;
                    password = FACTORY_MESH_PASSWORD;
                    groups.clear();
                    factorySettings();
                    break;
                case Protocol.OP_RESCUE:
                    rescueUntil = System.currentTimeMillis() + (p[0] & 0xFF) * 1000L;
                    break;
                case Protocol.OP_DISCO:
                    disco = p[0] != 0;
                    out.add(status(Protocol.ADDRESS_UNSOLICITED));
                    break;
                case Protocol.OP_CANDLE:
                    stopEffects();
                    candle = true;
                    out.add(status(Protocol.ADDRESS_UNSOLICITED));
                    break;
                case Protocol.OP_SEQUENCE_PRESET:
                    if ((p[0] & 0xFF) != Protocol.SEQUENCE_PRESET_CURRENT) {
                        sequencePreset = p[0] & 0xFF;
                    }
                    stopEffects();
                    sequenceRunning = true;
                    lightMode = 1;
                    out.add(status(Protocol.ADDRESS_UNSOLICITED));
                    break;
                case Protocol.OP_SEQUENCE_COLOR_DURATION:
                    sequenceColorDuration = s32(p, 0);
                    break;
                case Protocol.OP_SEQUENCE_FADE_DURATION:
                    sequenceFadeDuration = s32(p, 0);
                    break;
                case Protocol.OP_SEQUENCE_QUERY:
                    out.add(frame(Protocol.OP_SEQUENCE, dst, (byte) sequencePreset,
                            (byte) sequenceColorDuration, (byte) (sequenceColorDuration >> 8), (byte) (sequenceColorDuration >> 16), (byte) (sequenceColorDuration >> 24),
                            (byte) sequenceFadeDuration, (byte) (sequenceFadeDuration >> 8), (byte) (sequenceFadeDuration >> 16), (byte) (sequenceFadeDuration >> 24)));
                    break;
                case Protocol.OP_SCENE:
                    if (p[0] != 0) {
                        scenes.put(p[1] & 0xFF, new int[]{power, whiteBrightness, whiteTemperature, colorBrightness, red, green, blue, lightMode});
                    } else if (scenes.containsKey(p[1] & 0xFF)) {
                        int[] scene = scenes.get(p[1] & 0xFF);
                        power = scene[0];
                        whiteBrightness = scene[1];
                        whiteTemperature = scene[2];
                        colorBrightness = scene[3];
                        red = scene[4];
                        green = scene[5];
                        blue = scene[6];
                        lightMode = scene[7];
                        stopEffects();
                        out.add(status(Protocol.ADDRESS_UNSOLICITED));
                    }
                    break;
                case Protocol.OP_POWER_LOSS_RECOVERY:
                    powerLossRecovery = p[0];
                    break;
                case Protocol.OP_PLUG_LED:
                    plugLed = p[0] != 0;
                    break;
                case Protocol.OP_SETTINGS_QUERY:
                    out.add(frame(Protocol.OP_SETTINGS, dst, (byte) powerLossRecovery, (byte) (plugLed ? 1 : 0)));
                    break;
                case Protocol.OP_PLUG_RESET:
                    if (p[0] == 1) {
                        history.clear();
                    }
                    break;
                case Protocol.OP_CONSUMPTION_QUERY:
                    int milliwatts = power != 0 ? load : 0;
                    out.add(frame(Protocol.OP_CONSUMPTION, dst, (byte) milliwatts, (byte) (milliwatts >> 8), (byte) (milliwatts >> 16), (byte) (milliwatts >> 24)));
                    break;
                case Protocol.OP_LUMINOSITY_QUERY:
                    out.add(frame(Protocol.OP_LUMINOSITY, dst, (byte) luminosity));
                    break;
                case Protocol.OP_BLOB_WRITE:
                    onBlobSegment(p);
                    break;
                case Protocol.OP_BLOB_QUERY:
                    answerBlob(p[0] & 0xFF, p[1] & 0xFF, dst, out);
                    break;
                default:
                    break;
            }
            return out;
        }

        private void stopEffects() {
            sequenceRunning = false;
            candle = false;
        }

        private void onBlobSegment(byte[] p) {
            int key = p[0] & 0xFF;
            int slot = p[1] & 0xFF;
            int index = p[2] & 0xFF;
            int count = p[3] & 0xFF;
            TreeMap<Integer, byte[]> slots = blobs.get(key);
            if (slots == null) {
                slots = new TreeMap<>();
                blobs.put(key, slots);
            }
            if (count == 0) {
                slots.remove(slot);
                return;
            }
            String id = key + "/" + slot;
            byte[][] segments = blobSegments.get(id);
            if (segments == null || segments.length != count) {
                segments = new byte[count][];
                blobSegments.put(id, segments);
            }
            segments[index] = Arrays.copyOfRange(p, 4, p.length);
            ByteArrayOutputStream value = new ByteArrayOutputStream();
            for (byte[] segment : segments) {
                if (segment == null) {
                    return;
                }
                value.write(segment, 0, segment.length);
            }
            blobSegments.remove(id);
            slots.put(slot, value.toByteArray());
            if (key == Protocol.KEY_SEQUENCE_COLORS) {
                sequenceColors = value.toByteArray();
            }
        }

        private void answerBlob(int key, int slot, int dst, List<byte[]> out) {
            if (key == Protocol.KEY_CONSUMPTION_HISTORY) {
                ByteArrayOutputStream value = new ByteArrayOutputStream();
                for (int[] day : history) {
                    for (int hour = 0; hour < 24; hour++) {
                        value.write(day[hour]);
                        value.write(day[hour] >> 8);
                    }
                }
                addBlobFrames(key, slot, value.toByteArray(), dst, out);
                return;
            }
            TreeMap<Integer, byte[]> slots = blobs.get(key);
            if (slot == Protocol.SLOT_ALL) {
                if (slots != null) {
                    for (Map.Entry<Integer, byte[]> entry : slots.entrySet()) {
                        addBlobFrames(key, entry.getKey(), entry.getValue(), dst, out);
                    }
                }
                addBlobFrames(key, Protocol.SLOT_ALL, null, dst, out);
            } else {
                addBlobFrames(key, slot, slots != null ? slots.get(slot) : null, dst, out);
            }
        }

        private void addBlobFrames(int key, int slot, byte[] value, int dst, List<byte[]> out) {
            int length = value != null ? value.length : 0;
            int count = (length + Protocol.BLOB_SEGMENT_LENGTH - 1) / Protocol.BLOB_SEGMENT_LENGTH;
            int index = 0;
            do {
                int from = index * Protocol.BLOB_SEGMENT_LENGTH;
                byte[] segment = count == 0 ? new byte[0] : Arrays.copyOfRange(value, from, Math.min(length, from + Protocol.BLOB_SEGMENT_LENGTH));
                byte[] params = new byte[4 + segment.length];
                params[0] = (byte) key;
                params[1] = (byte) slot;
                params[2] = (byte) index;
                params[3] = (byte) count;
                System.arraycopy(segment, 0, params, 4, segment.length);
                out.add(frame(Protocol.OP_BLOB, dst, params));
                index++;
            } while (index < count);
        }

        /**
         * Keeps packets that come in order with a good CRC; a valid check packet after them makes
         * the received image the node's firmware.
         */
        void onOtaPacket(byte[] packet) {
            if (packet.length < Protocol.OTA_CHECK_PACKET_LENGTH) {
                return;
            }
            int index = u16(packet, 0);
            int crc = u16(packet, packet.length - 2);
            boolean crcOk = crc == crc16(packet, packet.length - 2);
            if (index == 0) {
                otaImage.reset();
                otaNext = 0;
                otaFailed = false;
                firmware = null;
            }
            if (!crcOk || index != otaNext) {
                otaFailed = true;
                return;
            }
            otaNext++;
            if (packet.length == Protocol.OTA_PACKET_LENGTH) {
                otaImage.write(packet, 2, 16);
            } else if (packet.length == Protocol.OTA_CHECK_PACKET_LENGTH && !otaFailed) {
                firmware = otaImage.toByteArray();
            }
        }

        private static int crc16(byte[] data, int length) {
            int crc = 0xFFFF;
            for (int i = 0; i < length; i++) {
                crc ^= data[i] & 0xFF;
                for (int bit = 0; bit < 8; bit++) {
                    crc = (crc & 1) != 0 ? (crc >> 1) ^ 0xA001 : crc >> 1;
                }
            }
            return crc;
        }

        private static int u16(byte[] p, int offset) {
            return (p[offset] & 0xFF) | ((p[offset + 1] & 0xFF) << 8);
        }

        private static int s32(byte[] p, int offset) {
            return (p[offset] & 0xFF) | ((p[offset + 1] & 0xFF) << 8) | ((p[offset + 2] & 0xFF) << 16) | ((p[offset + 3] & 0xFF) << 24);
        }
    }
}
