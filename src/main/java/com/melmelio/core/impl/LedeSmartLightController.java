/*
 * Drives a Bluetooth LE light by turning property writes into framed command packets and answering
 * property reads from a locally stored copy of the light's state rather than from the device. On
 * connect, the state row for the device's hardware address is loaded from an SQLite table, or
 * created with defaults, and held in mInfo until disconnect. Each write updates that row, sends a
 * packet built by Protocol through writeCharacteristic, and reports onWrite after a short delay.
 * Service discovery picks which of two service and characteristic pairs the packets go to. Timer
 * alarms are stored as absolute times and applied to the stored power state when it is read.
 */
package com.melmelio.core.impl;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattService;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;

import com.melmelio.core.model.Device;
import com.melmelio.core.util.MathUtils;
import com.melmelio.smart.control.common.Log;

import java.nio.ByteBuffer;
import java.util.Calendar;
import java.util.List;
import java.util.Random;

/**
 * Bluetooth controller for the Lede Smart Light device.
 * The light state is kept in a local database, keyed by the device address.
 */

public class LedeSmartLightController extends BluetoothGattController {

    /**
     * Milliseconds between sending a packet and reporting onWrite; nothing waits for a write
     * acknowledgement.
     */
    private static final long WRITE_DELAY = 200;

    /**
     * Posts onWrite callbacks on the main thread, whatever thread writeInternal runs on.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Created on connect and closed and nulled on disconnect, so a non-null helper marks an active
     * session.
     */
    private InfosDbHelper mHelper;
    /**
     * In-memory copy of the stored row; every write mutates it and then persists it with
     * updateInfo, and every read answers from it.
     */
    private Info mInfo;
    /**
     * Set only by onServicesDiscovered and never reset in this class, so it stays true after the
     * alternate service has been seen once.
     */
    private boolean mUsVersion = false;

    /**
     * Loads no state yet; the database row is read in connectInternal.
     */
    public LedeSmartLightController(Device device) {
        super(device);
    }

    @Override
    public void connectInternal() {
        super.connectInternal();
        // The null check means the row is loaded only once per session; a reconnect without
        // disconnectInternal keeps the current mInfo.
        if (mHelper == null) {
            mHelper = new InfosDbHelper(mContext);
            String args[] = {mDevice.hardwareAddress}; // This is the where clause of the query
            // Looks up the row by hardware address; queryInfo returns null when there is no row or
            // the database can't be read, which leads to the defaults below.
            mInfo = mHelper.queryInfo("address LIKE ?", args);
            if (mInfo == null) {
                // Defaults for a light never seen before: on, white mode, no alarms, both
                // brightnesses and the temperature at 11, colour -1 (the int value of Color.WHITE)
                // and sequence preset 8.
                mInfo = new Info(mDevice.hardwareAddress,//address
                        1,//lightState
                        0,//lightMode
                        0,//alarmOn
                        0,//alarmOff
                        11,//whiteBrightness
                        11,//whiteTemperature
                        11,//colorBrightness
                        -1,//color
                        8);//colorSequence
                if (mHelper == null) {
                    disconnect();
                    onDisconnected(22);
                } else {
                    // Persisting the defaults at once gives updateInfo, which matches on the
                    // address, an existing row to change later.
                    mHelper.insertInfo(mInfo);
                }
            }
        }
    }

    @Override
    public void disconnectInternal() {
        // Dropping mInfo along with the helper forces the next connect to reload from the
        // database, and readInternal checks for a null mInfo.
        super.disconnectInternal();
        if (mHelper != null) {
            mHelper.close();
            mHelper = null;
            mInfo = null;
        }
    }

    /**
     * Subscriptions are accepted but do nothing; state changes reach callers only through writes
     * and reads.
     */
    @Override
    public void subscribeInternal(final String property) {

    }

    @Override
    public void unsubscribeInternal(String property) {

    }

    /**
     * Each branch stores the new value before sending, so a later read reflects the request even
     * if the packet is lost; values[0] must be an Integer or the cast throws.
     */
    @Override
    public void writeInternal(final String property, final Object... values) {
        if (mBluetoothGattManager == null) {
            return;
        }
        // A power state of 1 sends the on byte; any other value sends off, although the raw value
        // is what gets stored.
        if ("power_state".equals(property)) {
            int powerState = (Integer) values[0];
            mInfo.lightState = powerState;
            mHelper.updateInfo(mInfo);
            writeCharacteristic(Protocol.getPowerStateValue(powerState));
        } else if ("light_mode".equals(property)) {
            int lightMode = (Integer) values[0];
            mInfo.lightMode = lightMode;
            mHelper.updateInfo(mInfo);
            // Mode 1 sends Color.WHITE as a colour packet with mode byte 1 and RGB 255,255,255;
            // any other mode sends Color.TRANSPARENT, which gets mode byte 2 and zero RGB.
            writeCharacteristic(Protocol.getColorValue(lightMode == 1 ? Color.WHITE : Color.TRANSPARENT));
        } else if ("timer_on_delay".equals(property)) {
            int delay = (Integer) values[0];
            // A positive delay in milliseconds becomes an absolute time; a zero or negative delay
            // cancels the timer.
            if (delay > 0) {
                // Example: at 10:55 a delay of 600000 gives an alarm at 11:05, so minute 5 and
                // hour 11 are sent; seconds are dropped, so the device fires within that minute.
                mInfo.alarmOn = System.currentTimeMillis() + delay;
                mHelper.updateInfo(mInfo);
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(mInfo.alarmOn);
                writeCharacteristic(Protocol.getAlarmValue(1,
                        calendar.get(Calendar.MINUTE),
                        calendar.get(Calendar.HOUR_OF_DAY)));
            } else {
                mInfo.alarmOn = 0;
                mHelper.updateInfo(mInfo);
                // Minus one for minute and hour is sent as the byte 0xFF to clear the device
                // alarm; alarmState 1 marks the on timer and 0 the off timer.
                writeCharacteristic(Protocol.getAlarmValue(1, -1, -1));
            }
        } else if ("timer_off_delay".equals(property)) {
            int delay = (Integer) values[0];
            if (delay > 0) {
                mInfo.alarmOff = System.currentTimeMillis() + delay;
                mHelper.updateInfo(mInfo);
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(mInfo.alarmOff);
                writeCharacteristic(Protocol.getAlarmValue(0,
                        calendar.get(Calendar.MINUTE),
                        calendar.get(Calendar.HOUR_OF_DAY)));
            } else {
                mInfo.alarmOff = 0;
                mHelper.updateInfo(mInfo);
                writeCharacteristic(Protocol.getAlarmValue(0, -1, -1));
            }
        } else if ("white_brightness".equals(property)) {
            // Converts the progress value with the bounds 2 and 11; readInternal converts back
            // with the same bounds, so both places must change together.
            int brightness = MathUtils.progressToValue((Integer) values[0], 2, 11);
            mInfo.whiteBrightness = brightness;
            mHelper.updateInfo(mInfo);
            // White and colour brightness send the same brightness command; only the stored field
            // differs.
            writeCharacteristic(Protocol.getBrightnessValue(brightness));
        } else if ("white_temperature".equals(property)) {
            int temperature = MathUtils.progressToValue((Integer) values[0], 2, 11);
            // Picking a temperature switches the stored mode to white, and the transparent colour
            // packet is sent first so the device leaves colour mode before the temperature
            // arrives.
            mInfo.lightMode = 0;
            mInfo.whiteTemperature = temperature;
            mHelper.updateInfo(mInfo);
            writeCharacteristic(Protocol.getColorValue(Color.TRANSPARENT));
            writeCharacteristic(Protocol.getTemperatureValue(temperature));
        } else if ("color_brightness".equals(property)) {
            int brightness = MathUtils.progressToValue((Integer) values[0], 2, 11);
            mInfo.colorBrightness = brightness;
            mHelper.updateInfo(mInfo);
            writeCharacteristic(Protocol.getBrightnessValue(brightness));
        } else if ("color".equals(property)) {
            int color = (Integer) values[0];
            // Setting a colour or a sequence preset switches the stored mode to colour.
            mInfo.lightMode = 1;
            mInfo.color = color;
            mHelper.updateInfo(mInfo);
            writeCharacteristic(Protocol.getColorValue(color));
        } else if ("color_sequence_preset".equals(property)) {
            int index = (Integer) values[0];
            mInfo.lightMode = 1;
            mInfo.colorSequence = index;
            mHelper.updateInfo(mInfo);
            writeCharacteristic(Protocol.getColorSequenceValue(index));
        } else {
            // Unknown properties send nothing and produce no onWrite callback.
            return;
        }
        // onWrite is reported after the delay, not when the Bluetooth stack confirms the write.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                onWrite(property, values);
            }
        }, WRITE_DELAY);
    }

    @Override
    public void readInternal(String property, Object... values) {
        if (mBluetoothGattManager == null) {
            return;
        }
        if (mInfo == null) {
            Log.e(getClass().getName(), "readInternal() mInfo is null for device : " + getDevice());
            return;
        }
        if ("power_state".equals(property)) {
            // Applies any alarm whose time has passed before the power state is reported, so an
            // expired timer changes the answer.
            updateLightStateFromAlarm();
            onRead(property, mInfo.lightState);
        } else if ("light_mode".equals(property)) {
            onRead(property, mInfo.lightMode);
        } else if ("timer_on_delay".equals(property)) {
            // Reports the remaining milliseconds, clamped to 0 once the time has passed or when no
            // timer is set (alarmOn 0 gives a negative difference). Example: an alarm 5000 ms
            // ahead reads as 5000.
            long delay = mInfo.alarmOn - System.currentTimeMillis();
            onRead(property, (int) (delay > 0 ? delay : 0));
        } else if ("timer_off_delay".equals(property)) {
            long delay = mInfo.alarmOff - System.currentTimeMillis();
            onRead(property, (int) (delay > 0 ? delay : 0));
        } else if ("white_brightness".equals(property)) {
            onRead(property, MathUtils.valueToProgress(mInfo.whiteBrightness, 2, 11));
        } else if ("white_temperature".equals(property)) {
            onRead(property, MathUtils.valueToProgress(mInfo.whiteTemperature, 2, 11));
        } else if ("color_brightness".equals(property)) {
            onRead(property, MathUtils.valueToProgress(mInfo.colorBrightness, 2, 11));
        } else if ("color".equals(property)) {
            onRead(property, mInfo.color);
        } else if ("color_sequence_preset".equals(property)) {
            onRead(property, mInfo.colorSequence);
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        super.onServicesDiscovered(gatt, status);
        // Callbacks from other GATT connections and failed discoveries are ignored.
        if (!mBluetoothDevice.equals(gatt.getDevice())) {
            return;
        }
        if (status != BluetoothGatt.GATT_SUCCESS) {
            return;
        }
        List<BluetoothGattService> services = gatt.getServices();
        if (services != null) {
            for (BluetoothGattService service : services) {
                // Seeing the alternate service among the discovered ones switches all later
                // packets to the alternate service and characteristic.
                if (Protocol.SERVICE_LEDE_US.equals(service.getUuid().toString())) {
                    mUsVersion = true;
                }
            }
        }
    }

    private void writeCharacteristic(byte[] value) {
        // Before service discovery has run, packets go to the default pair.
        String service = mUsVersion ? Protocol.SERVICE_LEDE_US :
                Protocol.SERVICE_LEDE;
        String characteristic = mUsVersion ? Protocol.CHARACTERISTIC_LEDE_US :
                Protocol.CHARACTERISTIC_LEDE;
        mBluetoothGattManager.writeCharacteristic(mBluetoothDevice,
                service,
                characteristic,
                value);
    }

    /**
     * Applies both passed alarms in time order so the later one sets the final state. Example: off
     * at 10:00 and on at 11:00, read at 12:00: alarmOn is greater, so off is applied first and
     * then on, leaving the light on.
     */
    private void updateLightStateFromAlarm() {
        long currentTime = System.currentTimeMillis();
        if (mInfo.alarmOn >= mInfo.alarmOff) {
            checkAlarmOff(currentTime);
            checkAlarmOn(currentTime);
        } else {
            checkAlarmOn(currentTime);
            checkAlarmOff(currentTime);
        }
    }

    private void checkAlarmOn(long currentTme) {
        // Zero means no alarm; when the alarm fires, its state is applied, it is cleared so it
        // fires once, and the row is saved.
        if ((currentTme >= mInfo.alarmOn) && (mInfo.alarmOn > 0)) {
            mInfo.lightState = 1;
            mInfo.alarmOn = 0;
            mHelper.updateInfo(mInfo);
        }
    }

    private void checkAlarmOff(long currentTme) {
        if ((currentTme >= mInfo.alarmOff) && (mInfo.alarmOff > 0)) {
            mInfo.lightState = 0;
            mInfo.alarmOff = 0;
            mHelper.updateInfo(mInfo);
        }
    }

    /**
     * Builds the byte packets sent to the light; each getter packs a command payload and getValue
     * wraps it in the common frame.
     */
    protected static class Protocol {

        static final String SERVICE_LEDE = "0000fff0-0000-1000-8000-00805f9b34fb";
        static final String CHARACTERISTIC_LEDE = "0000fff1-0000-1000-8000-00805f9b34fb";
        static final String SERVICE_LEDE_US = "cc628075-6974-4c8f-bd39-c75d7795d032";
        static final String CHARACTERISTIC_LEDE_US = "c50c5daa-5b93-440e-a76f-c035275e60c5";

        private static final byte[] PACKET_HEADER = new byte[]{0x0A, (byte) 0xFC, 0x3A, (byte) 0x86, 0x01};

        private static final byte PACKET_START = (byte) 0xAA;
        private static final byte PACKET_STOP = 0x0D;

        /**
         * Action byte written right after the header to select the command.
         */
        private static final byte COMMAND_POWER_STATE = 10;
        private static final byte COMMAND_COLOR_SEQUENCE = 11;
        private static final byte COMMAND_BRIGHTNESS = 12;
        private static final byte COMMAND_COLOR = 13;
        private static final byte COMMAND_TEMPERATURE = 14;
        private static final byte COMMAND_ALARM = 16;

        /**
         * Supplies the per-packet random byte that goes into the checksum.
         */
        private static Random sRandom = new Random();

        static byte[] getPowerStateValue(int powerState) {
            ByteBuffer buffer = ByteBuffer.allocate(1);
            // Any value other than 1 encodes as 0.
            buffer.put(powerState == 1 ? (byte) 1 : (byte) 0);
            return getValue(COMMAND_POWER_STATE, buffer.array());
        }

        /**
         * Payload of 9 bytes: two fixed bytes, the state (1 when alarmState is 1, otherwise 2),
         * the phone's current second, minute and hour, a zero, then the target minute and hour; a
         * target of -1 is cast to 0xFF.
         */
        static byte[] getAlarmValue(int alarmState, int minute, int hour) {
            ByteBuffer buffer = ByteBuffer.allocate(9);
            buffer.put((byte) 1);
            buffer.put((byte) 0);
            //state
            buffer.put(alarmState == 1 ? (byte) 1 : (byte) 2);
            //current time
            Calendar calendar = Calendar.getInstance();
            buffer.put((byte) calendar.get(Calendar.SECOND));
            buffer.put((byte) calendar.get(Calendar.MINUTE));
            buffer.put((byte) calendar.get(Calendar.HOUR_OF_DAY));
            //delay
            buffer.put((byte) 0);
            // Only the minute and hour are sent, so the target must fall within the next day for
            // the device to fire it at the intended time.
            buffer.put((byte) minute);
            buffer.put((byte) hour);
            return getValue(COMMAND_ALARM, buffer.array());
        }

        static byte[] getBrightnessValue(int brightness) {
            ByteBuffer buffer = ByteBuffer.allocate(1);
            buffer.put((byte) brightness);
            return getValue(COMMAND_BRIGHTNESS, buffer.array());
        }

        static byte[] getTemperatureValue(int temperature) {
            ByteBuffer buffer = ByteBuffer.allocate(1);
            buffer.put((byte) temperature);
            return getValue(COMMAND_TEMPERATURE, buffer.array());
        }

        static byte[] getColorValue(int color) {
            ByteBuffer buffer = ByteBuffer.allocate(6);
            // Mode byte 2 for Color.TRANSPARENT, 1 for any other colour; the alpha channel is not
            // sent and the last two bytes are always zero.
            buffer.put(color == Color.TRANSPARENT ? (byte) 2 : (byte) 1);
            buffer.put((byte) Color.red(color));
            buffer.put((byte) Color.green(color));
            buffer.put((byte) Color.blue(color));
            buffer.put((byte) 0);
            buffer.put((byte) 0);
            return getValue(COMMAND_COLOR, buffer.array());
        }

        static byte[] getColorSequenceValue(int colorSequence) {
            ByteBuffer buffer = ByteBuffer.allocate(1);
            buffer.put((byte) colorSequence);
            return getValue(COMMAND_COLOR_SEQUENCE, buffer.array());
        }

        /**
         * Frame layout: start byte, five header bytes, action, payload length, payload, random
         * byte, checksum and stop byte, so the total is 11 plus the payload length. Example: the
         * power packet is 12 bytes long.
         */
        private static byte[] getValue(byte action, byte[] data) {
            ByteBuffer buffer = ByteBuffer.allocate(11 + data.length);
            buffer.put(PACKET_START);
            buffer.put(PACKET_HEADER);
            buffer.put(action);
            buffer.put((byte) data.length);
            buffer.put(data);
            // nextInt(0xFF) yields 0 to 254, and the byte is written before the checksum so it is
            // included in the sum.
            buffer.put((byte) sRandom.nextInt(0xFF));
            // buffer.array() is the backing array, so it already holds every byte written so far;
            // the range runs from index 1 to capacity minus 2, which covers the header through the
            // random byte and leaves out the start byte and the unwritten checksum and stop slots.
            buffer.put(checksum(buffer.array(), 1, buffer.capacity() - 2));
            buffer.put(PACKET_STOP);
            return buffer.array();
        }

        /**
         * Sums the bytes in the half-open range start to end, then adds 0x55, with byte overflow
         * wrapping modulo 256. Example: bytes summing to 300 give 44, plus 85 gives 129, stored as
         * -127.
         */
        private static byte checksum(byte[] data, int start, int end) {
            byte checksum = 0;
            for (int i = start; i < end; i++) {
                checksum += data[i];
            }
            checksum += 0x55;
            return checksum;
        }
    }

    /**
     * One row of persisted light state; alarmOn and alarmOff are absolute epoch milliseconds, with
     * 0 meaning unset.
     */
    private static class Info {

        String address;
        int lightState;
        int lightMode;
        long alarmOn;
        long alarmOff;
        int whiteBrightness;
        int whiteTemperature;
        int colorBrightness;
        int color;
        int colorSequence;

        public Info(String address, int lightState, int lightMode, long alarmOn, long alarmOff, int whiteBrightness, int whiteTemperature, int colorBrightness, int color, int colorSequence) {
            this.address = address;
            this.lightState = lightState;
            this.lightMode = lightMode;
            this.alarmOn = alarmOn;
            this.alarmOff = alarmOff;
            this.whiteBrightness = whiteBrightness;
            this.whiteTemperature = whiteTemperature;
            this.colorBrightness = colorBrightness;
            this.color = color;
            this.colorSequence = colorSequence;
        }

        /**
         * Reads columns by name, so the projection order in queryInfo doesn't matter; the cursor
         * must already be positioned on a row.
         */
        public Info(Cursor cursor) {
            this.address = cursor.getString(cursor.getColumnIndex(InfosContract.Infos.ADDRESS));
            this.lightState = cursor.getInt(cursor.getColumnIndex(InfosContract.Infos.LIGHT_STATE));
            this.lightMode = cursor.getInt(cursor.getColumnIndex(InfosContract.Infos.LIGHT_MODE));
            this.alarmOn = cursor.getLong(cursor.getColumnIndex(InfosContract.Infos.ALARM_ON));
            this.alarmOff = cursor.getLong(cursor.getColumnIndex(InfosContract.Infos.ALARM_OFF));
            this.whiteBrightness = cursor.getInt(cursor.getColumnIndex(InfosContract.Infos.WHITE_BRIGHTNESS));
            this.whiteTemperature = cursor.getInt(cursor.getColumnIndex(InfosContract.Infos.WHITE_TEMPERATURE));
            this.colorBrightness = cursor.getInt(cursor.getColumnIndex(InfosContract.Infos.COLOR_BRIGHTNESS));
            this.color = cursor.getInt(cursor.getColumnIndex(InfosContract.Infos.COLOR));
            this.colorSequence = cursor.getInt(cursor.getColumnIndex(InfosContract.Infos.COLOR_SEQUENCE));
        }
    }

    /**
     * Column names shared by the CREATE statement, the ContentValues and the cursor reads;
     * renaming one here changes all three.
     */
    static class InfosContract {
        static class Infos {
            static final String TABLE_NAME = "infos";
            static final String ADDRESS = "address";
            static final String LIGHT_STATE = "lightState";
            static final String LIGHT_MODE = "lightMode";
            static final String ALARM_ON = "alarmOn";
            static final String ALARM_OFF = "alarmOff";
            static final String WHITE_BRIGHTNESS = "whiteBrightness";
            static final String WHITE_TEMPERATURE = "whiteTemperature";
            static final String COLOR_BRIGHTNESS = "colorBrightness";
            static final String COLOR = "color";
            static final String COLOR_SEQUENCE = "colorSequence";
        }
    }

    /**
     * One database file holds rows for every light this controller has connected to, one row per
     * address in normal use.
     */
    private static class InfosDbHelper extends SQLiteOpenHelper {

        static final int DATABASE_VERSION = 1;
        static final String DATABASE_NAME = "infos.db";

        private static final String SQL_CREATE_LEDES = "CREATE TABLE " + InfosContract.Infos.TABLE_NAME + " (" +
                InfosContract.Infos.ADDRESS + " TEXT," +
                InfosContract.Infos.LIGHT_STATE + " INTEGER," +
                InfosContract.Infos.LIGHT_MODE + " INTEGER," +
                InfosContract.Infos.ALARM_ON + " INTEGER," +
                InfosContract.Infos.ALARM_OFF + " INTEGER," +
                InfosContract.Infos.WHITE_BRIGHTNESS + " INTEGER," +
                InfosContract.Infos.WHITE_TEMPERATURE + " INTEGER," +
                InfosContract.Infos.COLOR_BRIGHTNESS + " INTEGER," +
                InfosContract.Infos.COLOR + " INTEGER," +
                InfosContract.Infos.COLOR_SEQUENCE + " INTEGER" +
                " )";

        private static final String SQL_DELETE_LEDES = "DROP TABLE IF EXISTS " + InfosContract.Infos.TABLE_NAME;

        InfosDbHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(SQL_CREATE_LEDES);
        }

        /**
         * Any version change, up or down, drops the table and recreates it empty, losing all
         * stored light state.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            db.execSQL(SQL_DELETE_LEDES);
            onCreate(db);
        }

        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            onUpgrade(db, oldVersion, newVersion);
        }

        long insertInfo(Info info) {
            ContentValues values = new ContentValues();
            values.put(InfosContract.Infos.ADDRESS, info.address);
            values.put(InfosContract.Infos.LIGHT_STATE, info.lightState);
            values.put(InfosContract.Infos.LIGHT_MODE, info.lightMode);
            values.put(InfosContract.Infos.ALARM_ON, info.alarmOn);
            values.put(InfosContract.Infos.ALARM_OFF, info.alarmOff);
            values.put(InfosContract.Infos.WHITE_BRIGHTNESS, info.whiteBrightness);
            values.put(InfosContract.Infos.WHITE_TEMPERATURE, info.whiteTemperature);
            values.put(InfosContract.Infos.COLOR_BRIGHTNESS, info.colorBrightness);
            values.put(InfosContract.Infos.COLOR, info.color);
            values.put(InfosContract.Infos.COLOR_SEQUENCE, info.colorSequence);
            // Returns the new row id, or -1 if the insert fails.
            return getWritableDatabase().insert(InfosContract.Infos.TABLE_NAME, null, values);
        }

        /**
         * Rewrites every column of the row whose address matches exactly and returns the number of
         * rows changed, which is 0 if the row was never inserted.
         */
        int updateInfo(Info info) {
            ContentValues values = new ContentValues();
            values.put(InfosContract.Infos.ADDRESS, info.address);
            values.put(InfosContract.Infos.LIGHT_STATE, info.lightState);
            values.put(InfosContract.Infos.LIGHT_MODE, info.lightMode);
            values.put(InfosContract.Infos.ALARM_ON, info.alarmOn);
            values.put(InfosContract.Infos.ALARM_OFF, info.alarmOff);
            values.put(InfosContract.Infos.WHITE_BRIGHTNESS, info.whiteBrightness);
            values.put(InfosContract.Infos.WHITE_TEMPERATURE, info.whiteTemperature);
            values.put(InfosContract.Infos.COLOR_BRIGHTNESS, info.colorBrightness);
            values.put(InfosContract.Infos.COLOR, info.color);
            values.put(InfosContract.Infos.COLOR_SEQUENCE, info.colorSequence);
            String whereClause = InfosContract.Infos.ADDRESS.concat("=?");
            String[] whereArgs = {String.valueOf(info.address)};
            return getWritableDatabase().update(InfosContract.Infos.TABLE_NAME, values, whereClause, whereArgs);
        }

        /**
         * Returns only the first matching row, or null when nothing matches, the database isn't
         * open, or opening it throws IllegalStateException.
         */
        Info queryInfo(String whereClause, String[] whereArgs) {
            String[] projection = {
                    InfosContract.Infos.ADDRESS,
                    InfosContract.Infos.LIGHT_STATE,
                    InfosContract.Infos.LIGHT_MODE,
                    InfosContract.Infos.ALARM_ON,
                    InfosContract.Infos.ALARM_OFF,
                    InfosContract.Infos.WHITE_BRIGHTNESS,
                    InfosContract.Infos.WHITE_TEMPERATURE,
                    InfosContract.Infos.COLOR_BRIGHTNESS,
                    InfosContract.Infos.COLOR,
                    InfosContract.Infos.COLOR_SEQUENCE
            };
            Info info = null;
            try {
                SQLiteDatabase database = getReadableDatabase();
                if (database.isOpen()) {
                    Cursor cursor = database.query(
                            InfosContract.Infos.TABLE_NAME,  // The table to query
                            projection,                               // The columns to return
                            whereClause,                                // The columns for the WHERE clause
                            whereArgs,                            // The values for the WHERE clause
                            null,                                     // don't group the rows
                            null,                                     // don't filter by row groups
                            null                                 // The sort order
                    );
                    // moveToFirst is false for an empty result, which leaves info null.
                    if (cursor.moveToFirst()) {
                        info = new Info(cursor);
                    }
                    // The cursor is closed on both the found and not-found paths, but not if the
                    // query itself throws.
                    cursor.close();

                }
            } catch (IllegalStateException e) {

            }
            return info;
        }
    }
}
