/*
 * Resolves per-device artwork and names and decides whether a firmware update applies. getCover,
 * getIcon, getFriendlyName and getCommercialName each ask the device's DeviceDescriptor first,
 * then fall back to a switch on modelName. A model added to one table therefore falls back to 0 or
 * null in the others unless it is added there too. Names come from the Context that
 * SmartControlApplication holds, which must be set before these calls. isUpdateAvailable prefers
 * the DeviceManager copy of a device and picks a path by device family.
 */
package com.melmelio.smart.control.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.text.TextUtils;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.melmelio.core.DeviceManager;
import com.melmelio.core.SingletonApplication;
import com.melmelio.core.db.DevicesDbHelper;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.devices.DeviceDescriptor;
import com.melmelio.smart.control.BuildConfig;
import com.melmelio.smart.control.R;
import com.melmelio.smart.control.SmartControlApplication;
import com.melmelio.smart.control.common.Log;
import com.melmelio.smart.control.ota.FirmwareInfo;

import java.io.IOException;
import java.util.Map;

/**
 * Extends the core DeviceUtils, which supplies the family checks and version getters called below,
 * such as isMeshDevice, getProductId and getFirmwareVersion.
 */
public class DeviceUtilsBase extends com.melmelio.core.util.DeviceUtils {
    /**
     * The tag uses the DeviceUtils name, so log lines from this class appear under the subclass
     * name.
     */
    private static String TAG = DeviceUtils.class.getSimpleName();

    private enum FENROFEN_FW_UPGRADE_STAT {
        FW_UPGD_IN_PROGRESS,
        FW_UPGD_AVAIL,
        FW_UPGD_NOT_AVAIL
    }

    /**
     * Returns the descriptor's cover when it is nonzero; otherwise it picks a drawable by
     * modelName, and several models share one, e.g. "SMP-B16-FR" and "SMP-B13-UK". Unknown models
     * give 0, which callers must treat as no drawable. A null modelName throws
     * NullPointerException in the string switch.
     */
    @DrawableRes
    public static int getCover(Device device) {
        DeviceDescriptor deviceDescriptor = device.getDeviceDescriptor();
        @DrawableRes
        int icon;
        if (deviceDescriptor != null && deviceDescriptor.getCoverResource() != 0) {
            icon = deviceDescriptor.getCoverResource();
        } else {
            switch (device.modelName) {
                case "SML-w7":
                case "SimpleBLEPeripheral":
                    icon = R.drawable.cover_smart_light_white;
                    break;
                case "SML-c9":
                case "SML_c9":
                    icon = R.drawable.cover_smart_light_color;
                    break;
                case "SMS-M":
                    icon = R.drawable.cover_smart_pebble;
                    break;
                case "SCH-D":
                    icon = R.drawable.cover_schneider_dimmer;
                    break;
                case "SML_w13":
                case "SML_w9":
                case "SML_w7":
                    icon = R.drawable.cover_smart_led_white;
                    break;
                case "SML_c13":
                    icon = R.drawable.cover_smart_led_color;
                    break;
                case "SMP-B16-FR":
                case "SMP-B16-GR":
                case "SMP-B13-UK":
                case "KSMP-B16-FR":
                case "AWOXPLUG":
                case "VEMITER":
                    icon = R.drawable.cover_smart_plug_nobranding;
                    break;
                case "SSL_c362":
                case "KSL_c362":
                case "RGB1024":
                case "ELK_BLE":
                    icon = R.drawable.cover_strip_led_color;
                    break;
                case "SML-w6-GU10":
                case "SML-w4-GU10":
                    icon = R.drawable.cover_smart_light_white_gu10;
                    break;
                case "SML-c4-GU10":
                    icon = R.drawable.cover_smart_light_color_gu10;
                    break;
                case "SML-w4-GU53":
                    icon = R.drawable.cover_smart_light_white_gu53;
                    break;
                case "SML-c4-GU53":
                    icon = R.drawable.cover_smart_light_color_gu53;
                    break;
                case "SML-CU40":
                    icon = R.drawable.cover_smart_light_ambiance_cube;
                    break;
                case "SML-SP40":
                    icon = R.drawable.cover_smart_light_ambiance_sphere;
                    break;
                case "AL-Bc7":
                    icon = R.drawable.cover_aroma_light;
                    break;
                case "StriimLIGHT mini Color":
                    icon = R.drawable.cover_striim_light_mini_color;
                    break;
                case "StriimLIGHT Color":
                    icon = R.drawable.cover_striim_light_color;
                    break;
                case "SLW10":
                    icon = R.drawable.cover_striim_light_wifi_white;
                    break;
                case "SLCW13":
                    icon = R.drawable.cover_striim_light_wifi_color;
                    break;
                case "GENLm":
                    icon = R.drawable.cover_smart_light_color_mesh;
                    break;
                case "LightifyBridge":
                    icon = R.drawable.cover_osram_bridge;
                    break;
                case "LightifyWhite":
                    icon = R.drawable.cover_osram_white;
                    break;
                case "LightifyColor":
                    icon = R.drawable.cover_osram_color;
                    break;
                case "HueBridge":
                    icon = R.drawable.cover_philips_bridge;
                    break;
                case "HueWhite":
                    icon = R.drawable.cover_philips_hue_white;
                    break;
                case "HueColor":
                    icon = R.drawable.cover_philips_hue_color;
                    break;
                default:
                    icon = 0;
                    break;
            }
        }
        return icon;
    }

    /**
     * Uses the same lookup as getCover over the same set of model names but returns the small icon
     * drawables. Keep both tables in step when adding a model.
     */
    @DrawableRes
    public static int getIcon(Device device) {
        DeviceDescriptor deviceDescriptor = device.getDeviceDescriptor();
        @DrawableRes
        int icon;
        if (deviceDescriptor != null && deviceDescriptor.getIconResource() != 0) {
            icon = deviceDescriptor.getIconResource();
        } else {
            switch (device.modelName) {
                case "SML-w7":
                case "SimpleBLEPeripheral":
                    icon = R.drawable.ic_smart_light_white;
                    break;
                case "SML-c9":
                case "SML_c9":
                    icon = R.drawable.ic_smart_light_color;
                    break;
                case "SMP-B16-FR":
                case "SMP-B16-GR":
                case "SMP-B13-UK":
                case "KSMP-B16-FR":
                case "AWOXPLUG":
                case "VEMITER":
                    icon = R.drawable.ic_smart_plug_nobranding;
                    break;
                case "SML_w13":
                case "SML_w9":
                case "SML_w7":
                    icon = R.drawable.ic_smart_led_white;
                    break;
                case "SML_c13":
                    icon = R.drawable.ic_smart_led_color;
                    break;
                case "SML-w6-GU10":
                case "SML-w4-GU10":
                    icon = R.drawable.ic_smart_light_white_gu10;
                    break;
                case "SSL_c362":
                case "KSL_c362":
                case "RGB1024":
                case "ELK_BLE":
                    icon = R.drawable.ic_strip_led_color;
                    break;
                case "SML-c4-GU10":
                    icon = R.drawable.ic_smart_light_color_gu10;
                    break;
                case "SML-w4-GU53":
                    icon = R.drawable.ic_smart_light_white_gu53;
                    break;
                case "SML-c4-GU53":
                    icon = R.drawable.ic_smart_light_color_gu53;
                    break;
                case "SML-CU40":
                    icon = R.drawable.ic_smart_light_ambiance_cube;
                    break;
                case "SML-SP40":
                    icon = R.drawable.ic_smart_light_ambiance_sphere;
                    break;
                case "AL-Bc7":
                    icon = R.drawable.ic_aroma_light;
                    break;
                case "StriimLIGHT mini Color":
                    icon = R.drawable.ic_striim_light_mini_color;
                    break;
                case "StriimLIGHT Color":
                    icon = R.drawable.ic_striim_light_color;
                    break;
                case "SLW10":
                    icon = R.drawable.ic_striim_light_wifi_white;
                    break;
                case "SLCW13":
                    icon = R.drawable.ic_striim_light_wifi_color;
                    break;
                case "SMS-M":
                    icon = R.drawable.ic_smart_pebble;
                    break;
                case "SCH-D":
                    icon = R.drawable.ic_schneider_dimmer;
                    break;
                case "GENLm":
                    icon = R.drawable.ic_smart_light_color_mesh;
                    break;
                case "LightifyBridge":
                    icon = R.drawable.ic_osram_bridge;
                    break;
                case "LightifyWhite":
                    icon = R.drawable.ic_osram_white;
                    break;
                case "LightifyColor":
                    icon = R.drawable.ic_osram_color;
                    break;
                case "HueBridge":
                    icon = R.drawable.ic_philips_bridge;
                    break;
                case "HueWhite":
                    icon = R.drawable.ic_philips_hue_white;
                    break;
                case "HueColor":
                    icon = R.drawable.ic_philips_hue_color;
                    break;
                default:
                    icon = 0;
                    break;
            }
        }
        return icon;
    }

    /**
     * Returns the descriptor's name when it gives one. Otherwise it returns a category string by
     * model, the device's own name, or null. SML-w6-GU10 maps to the smart LED string while the
     * other GU10 and GU53 lamps map to smart light. The six bridge, white and color models that
     * getCommercialName handles have no case here and reach the default branch.
     */
    @Nullable
    public static String getFriendlyName(Device device) {
        String friendlyName;
        Context context = SmartControlApplication.getContext();
        DeviceDescriptor deviceDescriptor = device.getDeviceDescriptor();
        if (deviceDescriptor != null) {
            friendlyName = deviceDescriptor.getFriendlyName(context);
            if (friendlyName != null) {
                return friendlyName;
            }
        }
        // This is reached when there is no descriptor or the descriptor returns null.
        switch (device.modelName) {
            case "SML-w7":
            case "SimpleBLEPeripheral":
            case "SML-c9":
            case "SML_c9":
            case "SML-w4-GU10":
            case "SML-c4-GU10":
            case "SML-w4-GU53":
            case "SML-c4-GU53":
            case "SML-CU40":
            case "SML-SP40":
                friendlyName = context.getString(R.string.smart_light);
                break;
            case "GENLm":
                friendlyName = context.getString(R.string.generic_light_mesh);
                break;
            case "SMS-M":
                friendlyName = context.getString(R.string.smart_pebble);
                break;
            case "SMP-B16-FR":
            case "SMP-B16-GR":
            case "SMP-B13-UK":
            case "KSMP-B16-FR":
            case "AWOXPLUG":
            case "VEMITER":
                friendlyName = context.getString(R.string.smart_plug);
                break;
            case "ELK_BLE":
            case "RGB1024":
            case "SSL_c362":
            case "KSL_c362":
                friendlyName = context.getString(R.string.strip_led);
                break;
            case "SML_w7":
            case "SML_w9":
            case "SML_w13":
            case "SML_c13":
            case "SML-w6-GU10":
                friendlyName = context.getString(R.string.smart_led);
                break;
            case "AL-Bc7":
                friendlyName = context.getString(R.string.aroma_light);
                break;
            case "StriimLIGHT mini Color":
            case "StriimLIGHT Color":
            case "SLW10":
            case "SLCW13":
                // These models call equals on device.friendlyName, so it must be non-null here. A
                // name still equal to the model name is replaced by the group's generic string.
                if (device.friendlyName.equals(device.modelName)) {
                    friendlyName = context.getString(R.string.striim_light);
                    break;
                } else {
                    friendlyName = device.friendlyName;
                    break;
                }
            case "SCH-D":
                friendlyName = context.getString(R.string.schneider_dimmer);
                break;
            default:
                // A missing name, the raw model name, "unpaired", or an R-, S- or P- prefix is
                // rejected and gives null. For example, "S-0A1B" gives null, while "Kitchen" is
                // returned as is.
                if (device.friendlyName == null || device.friendlyName.equals(device.modelName) || device.friendlyName.equals("unpaired") || device.friendlyName.startsWith("R-") || device.friendlyName.startsWith("S-") || device.friendlyName.startsWith("P-")) {
                    friendlyName = null;
                    break;
                }
                friendlyName = device.friendlyName;
                break;
        }
        return friendlyName;
    }

    /**
     * Follows the same descriptor-first order as getFriendlyName but returns per-model product
     * strings. SML_w7, SML_w9 and SML_w13 get separate strings here rather than one shared string.
     * Unknown models give null, and a null modelName throws NullPointerException in the switch.
     */
    @Nullable
    public static String getCommercialName(@NonNull Device device) {
        String commercialName;
        Context context = SmartControlApplication.getContext();
        DeviceDescriptor deviceDescriptor = device.getDeviceDescriptor();
        if (deviceDescriptor != null) {
            commercialName = deviceDescriptor.getCommercialName(context);
            if (commercialName != null) {
                return commercialName;
            }
        }
        switch (device.modelName) {
            case "SML-w7":
            case "SimpleBLEPeripheral":
                commercialName = context.getString(R.string.smart_light_white);
                break;
            case "SML-c9":
            case "SML_c9":
                commercialName = context.getString(R.string.smart_light_color);
                break;
            case "SMS-M":
                commercialName = context.getString(R.string.smart_pebble);
                break;
            case "SMP-B16-FR":
            case "SMP-B16-GR":
            case "SMP-B13-UK":
            case "KSMP-B16-FR":
            case "AWOXPLUG":
            case "VEMITER":
                commercialName = context.getString(R.string.smart_plug);
                break;
            case "SML_w7":
                commercialName = context.getString(R.string.smart_led_7w);
                break;
            case "SML_w9":
                commercialName = context.getString(R.string.smart_led_9w);
                break;
            case "SML_w13":
                commercialName = context.getString(R.string.smart_led_13w);
                break;
            case "SML_c13":
                commercialName = context.getString(R.string.smart_led_color_13w);
                break;
            case "ELK_BLE":
            case "RGB1024":
            case "SSL_c362":
            case "KSL_c362":
                commercialName = context.getString(R.string.strip_led_color);
                break;
            case "SML-w6-GU10":
                commercialName = context.getString(R.string.smart_led_6w_gu10);
                break;
            case "SML-w4-GU10":
                commercialName = context.getString(R.string.smart_light_white_gu10);
                break;
            case "SML-c4-GU10":
                commercialName = context.getString(R.string.smart_light_color_gu10);
                break;
            case "SML-w4-GU53":
                commercialName = context.getString(R.string.smart_light_white_gu5_3);
                break;
            case "SML-c4-GU53":
                commercialName = context.getString(R.string.smart_light_color_gu5_3);
                break;
            case "SML-CU40":
                commercialName = context.getString(R.string.smart_light_ambiance_cube);
                break;
            case "SML-SP40":
                commercialName = context.getString(R.string.smart_light_ambiance_sphere);
                break;
            case "AL-Bc7":
                commercialName = context.getString(R.string.aroma_light);
                break;
            case "StriimLIGHT mini Color":
                commercialName = context.getString(R.string.striim_light_mini_color);
                break;
            case "StriimLIGHT Color":
                commercialName = context.getString(R.string.striim_light_color);
                break;
            case "SLW10":
                commercialName = context.getString(R.string.striim_light_wifi_white);
                break;
            case "SLCW13":
                commercialName = context.getString(R.string.striim_light_wifi_color);
                break;
            case "SCH-D":
                commercialName = context.getString(R.string.schneider_dimmer_commercial);
                break;
            case "GENLm":
                commercialName = context.getString(R.string.generic_light_mesh);
                break;
            case "LightifyBridge":
                commercialName = context.getString(R.string.gateware_bridge_osram);
                break;
            case "LightifyWhite":
                commercialName = context.getString(R.string.gateware_light_osram_white);
                break;
            case "LightifyColor":
                commercialName = context.getString(R.string.gateware_light_osram_color);
                break;
            case "HueBridge":
                commercialName = context.getString(R.string.gateware_bridge_hue);
                break;
            case "HueWhite":
                commercialName = context.getString(R.string.gateware_light_hue_white);
                break;
            case "HueColor":
                commercialName = context.getString(R.string.gateware_light_hue_color);
                break;
            default:
                commercialName = null;
                break;
        }
        return commercialName;
    }

    /**
     * Removes every entry whose key is a hyphenated 8-4-4-4-12 hex pattern or starts with one of
     * the listed prefixes. For example, "R-12" is removed and "theme" is kept. Each removal is
     * committed by its own asynchronous apply.
     */
    public static void resetPopupNewDevice(@NonNull SharedPreferences sharedPreferences) {
        Map<String, ?> preferences = sharedPreferences.getAll();
        for (String key : preferences.keySet()) {
            // matches needs the whole key to fit the pattern, so a UUID with extra characters
            // fails this test and is kept unless a prefix matches.
            if (key != null && (key.matches("[a-fA-F0-9]{8}-[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-[a-fA-F0-9]{12}") ||
                    key.startsWith("R-") ||
                    key.startsWith("S-") ||
                    key.startsWith("P-") ||
                    key.startsWith("Hue_") ||
                    key.startsWith("Lightify_") ||
                    key.startsWith("UPnPLight_")))
            {
                sharedPreferences.edit().remove(key).apply();
            }
        }
    }

    /**
     * Checks device families in order. A camera build with a device passing isFenrofenDevice asks
     * the device itself. Mesh devices derive firmware and hardware revisions and pass them to
     * smartLedRxIsUpdateAvail. Legacy plugs, switches and isEGLOPIR devices compare against
     * FirmwareInfo, and anything else gives false. Without INCLUDE_CAMERA, an isFenrofenDevice
     * device falls through to the later checks.
     */
    public static boolean isUpdateAvailable(Device deviceFromDb) throws IOException {
        // When the manager holds a device with the same uuid, that object replaces the passed
        // record for all later checks.
        Device deviceFromManager = DeviceManager.getInstance().getDeviceByUUID(deviceFromDb.uuid);
        if (deviceFromManager != null) {
            deviceFromDb = deviceFromManager;
        }
        // This is the stored firmware revision. Mesh devices may replace it with the
        // device-reported one, while the legacy branch uses it as is.
        String fwRev = DevicesDbHelper.getFirmwareVersionOfDevice(deviceFromDb.uuid);
        if (BuildConfig.INCLUDE_CAMERA && isFenrofenDevice(deviceFromDb)) {
            return deviceFromDb.isUpdateAvailable();
        } else if (isMeshDevice(deviceFromDb)) {
            String currentFwRev = getFirmwareVersion(deviceFromDb);
            if (!TextUtils.isEmpty(currentFwRev)) {
                fwRev = currentFwRev;
            }
            int productType = getProductId(deviceFromDb.modelName);
            // Asset access goes through SingletonApplication's context, not the
            // SmartControlApplication context used for names.
            AssetManager assetManager = SingletonApplication.INSTANCE.getApplicationContext().getAssets();
            String hwRev = getHardwareVersion(deviceFromDb);
            // Without any firmware revision there is nothing to compare, so the check logs and
            // reports no update.
            if (fwRev == null) {
                Log.e(TAG, "isUpdateAvailable() firmware version not found for deviceFromManager " + deviceFromDb);
                return false;
            } else {
                // Firmware 1.0.2, or a reported hardware revision of 0.0, forces 1.1 for model
                // names containing SMLm and 1.0 otherwise. An empty value falls back to the device
                // record, then to 1.1. For example, firmware 1.0.2 with hardware 2.0 still becomes
                // 1.0 for a model without SMLm.
                if (fwRev.equals("1.0.2")) {
                    hwRev = (deviceFromDb.modelName.indexOf("SMLm") > -1) ? "1.1" : "1.0";
                } else if (TextUtils.isEmpty(hwRev)) {
                    hwRev = deviceFromDb.hardwareVersion;
                    if (TextUtils.isEmpty(hwRev)) {
                        hwRev = "1.1";
                    }
                } else if (hwRev.equals("0.0")) {
                    hwRev = (deviceFromDb.modelName.indexOf("SMLm") > -1) ? "1.1" : "1.0";
                }
                return smartLedRxIsUpdateAvail(assetManager, productType, fwRev, hwRev);
            }
        } else if (isPlugLegacy(deviceFromDb.modelName) || isSwitch(deviceFromDb) || isEGLOPIR(deviceFromDb)) {
            FirmwareInfo firmwareInfo = FirmwareInfo.get(SingletonApplication.INSTANCE.getApplicationContext(), deviceFromDb);
            // A null FirmwareInfo gives false. An empty or null stored revision is compared as
            // "0", and an update is reported only when FirmwareInfo.compare returns a positive
            // value.
            return firmwareInfo != null && FirmwareInfo.compare(firmwareInfo.version, TextUtils.isEmpty(fwRev) ? "0" : fwRev) > 0;
        } else {
            return false;
        }
    }

    public static boolean isDiscoModeCompatible(String fwRevision) {
        // A null revision is accepted as compatible.
        if (fwRevision == null) {
            return true;
        }

        int separatorPos = fwRevision.indexOf("");

        /* separator not found or at the beginning: the revision is accepted */
        if (separatorPos<=0) {
            return true;
        }

        // check the major version
        int version = Integer.parseInt(fwRevision.substring(0, separatorPos));
        boolean comp = version < 2;
        if (comp) {
            return false;
        }
        return true;
    }

    static boolean smartLedRxIsUpdateAvail(AssetManager assetManager, int product_id, String current_version, String current_hardware) {
        return false;
    }
}
