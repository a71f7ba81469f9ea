/*
 * Sorts Device objects into families such as mesh, switch, plug, gateway-backed and remote
 * controller, and reads version data and advertised names from them. Several checks first ask the
 * device's DeviceDescriptor and fall back to fixed model-name lists when there is none. The
 * version getters parse the device's scanRecord with AdvertisingPacket.from and pass the packet
 * data to ManufacturerSpecificData. A map, created on first use, gives product ids for model names
 * that have no descriptor.
 */
package com.melmelio.core.util;

import com.melmelio.core.DeviceController;
import com.melmelio.core.bluetooth.AdvertisingPacket;
import com.melmelio.core.bluetooth.ManufacturerSpecificData;
import com.melmelio.core.impl.MeshController;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.devices.DeviceDescriptor;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DeviceUtils
{

    /**
     * A null device gives false. With a descriptor, its own flag decides; without one, the model
     * name must exactly equal (case-sensitive) one of the listed strings.
     */
    public static boolean isFenrofenDevice(Device device) {
        if (device == null) {
            return false;
        }

        DeviceDescriptor deviceDescriptor = device.getDeviceDescriptor();
        if (deviceDescriptor != null) {
            return deviceDescriptor.isFenrofenDevice();
        } else {
            return  (device.modelName.equals("DIOBELL-B01") ||
                    device.modelName.equals("DIOBELL-B02") ||
                    device.modelName.equals("DIOCAM-FI01") ||
                    device.modelName.equals("DIOCAM-FI02") ||
                    device.modelName.equals("DIOCAM-RE01") ||
                    device.modelName.equals("DIOCAM-RE02") ||
                    device.modelName.equals("DIOCAM-RI01") ||
                    device.modelName.equals("DIOCAM-RI02") ||
                    device.modelName.equals("IPCAM-BE02") ||
                    device.modelName.equals("IPCAM-FE04") ||
                    device.modelName.equals("IPCAM-FE05") ||
                    device.modelName.equals("IPCAM-FI02") ||
                    device.modelName.equals("IPCAM-FI03") ||
                    device.modelName.equals("IPCAM-FI04") ||
                    device.modelName.equals("IPCAM-RI03") ||
                    device.modelName.equals("IPCAM-RI02") ||
                    device.modelName.equals("DIOVDP-B02") );
        }
    }

    /**
     * Three fixed model names count, plus any model whose descriptor is RCU. The device and its
     * modelName must not be null.
     */
    public static boolean isSwitch(Device device) {
        return ( device.modelName.equals("SMS-M") ||
                device.modelName.equals("SCH-D") ||
                device.modelName.equals("EPIRm") ||
                DeviceUtils.isRCUDevice(device));
    }

    /**
     * With a descriptor, mesh devices that are RCU or whose model name is EPIRm are excluded.
     * Without one, the product-id lookup decides, and GENLm is also accepted.
     */
    public static boolean isMeshDevice(Device device) {
        if (device == null) {
            return false;
        }

        DeviceDescriptor deviceDescriptor = device.getDeviceDescriptor();
        if (deviceDescriptor != null) {
            return deviceDescriptor.isMeshDevice && !deviceDescriptor.isRCU && !deviceDescriptor.getModelName().equals("EPIRm");
        } else {
            return DeviceDescriptor.isMeshDevice(device.productId) || device.modelName.equals("GENLm");
        }
    }

    /**
     * A product id with no known descriptor is reported as not mesh.
     */
    public static boolean isMeshDevice( byte[] productId ) {
        DeviceDescriptor deviceDescriptor = DeviceDescriptor.getDeviceDescriptorByProductId(productId);
        if( deviceDescriptor != null ) {
            return deviceDescriptor.isMeshDevice;
        }
        return false;
    }

    /**
     * Looks the descriptor up by model name, not through the device's own descriptor as
     * isMeshDevice does; unknown model names are not RCU.
     */
    public static boolean isRCUDevice(Device device) {
        if (device == null) {
            return false;
        }

        DeviceDescriptor deviceDescriptor = DeviceDescriptor.getDeviceDescriptor(device.modelName);
        if (deviceDescriptor != null) {
            return deviceDescriptor.isRCU();
        } else {
            return false;
        }
    }

    /**
     * When no descriptor matches the model name, this falls back to isMeshDevice.
     */
    public static boolean isElligibleForMeshEntryPoint(Device device) {
        DeviceDescriptor deviceDescriptor = DeviceDescriptor.getDeviceDescriptor(device.modelName);
        if (deviceDescriptor != null) {
            return deviceDescriptor.isElligibleForMeshEntryPoint();
        }
        return isMeshDevice(device);
    }

    /**
     * Builds a name from a one-letter family prefix and the last six characters of the hardware
     * address with its colons removed. The RCU check comes first, and any other device gets an
     * empty string. The address needs at least six characters after the colons are removed, or
     * substring throws.
     */
    public static String getAdvertiseNameForController(Device d) {
        if (DeviceUtils.isRCUDevice(d)) {
            String address = d.hardwareAddress.replace(":", "");
            return "R-" + address.substring(address.length() - 6);
        }
        else if (d.modelName.equals("SCH-D")) {
            String address = d.hardwareAddress.replace(":", "");
            return "S-" + address.substring(address.length() - 6);
        }
        else if (d.modelName.equals("SMS-M")) {
            String address = d.hardwareAddress.replace(":", "");
            return "P-" + address.substring(address.length() - 6);
        }
        else if (DeviceUtils.isEGLOPIR(d)) {
            String address = d.hardwareAddress.replace(":", "");
            return "I-" + address.substring(address.length() - 6);
        }
        return "";
    }

    /**
     * A device with a host address, or one that is gateway-backed, is syncable; any other device
     * needs a hardware address and a scan record that parses into an advertising packet.
     */
    public static boolean isSyncable(Device device) {
        if (device.hostAddress != null || DeviceUtils.isGatewareDevice(device)) {
            return true;
        } else {
            return (device.hardwareAddress != null && device.scanRecord != null && AdvertisingPacket.from(
                    device.scanRecord, (byte) -1) != null);
        }
    }

    /**
     * Returns null when there is no scan record or it does not parse; the parser is told whether
     * the model is a legacy plug.
     */
    public static String getFirmwareVersion(Device device) {
        if (device.scanRecord != null) {
            AdvertisingPacket packet = AdvertisingPacket.from(device.scanRecord,
                    (byte) -1);
            if (packet != null) {
                return ManufacturerSpecificData.getFirmwareVersion(packet.data, DeviceUtils.isPlugLegacy(device.modelName), null);
            }
        }
        return null;
    }

    /**
     * Wi-Fi devices and legacy plugs report a fixed 1.0 without reading advertising data. Any
     * other device needs a scan record that parses, or the result is null.
     */
    public static String getHardwareVersion(Device device) {

        if (device.isWifiDevice() || DeviceUtils.isPlugLegacy(device.modelName)) {
            return "1.0";
        } else if (device.scanRecord != null) {
            AdvertisingPacket packet = AdvertisingPacket.from(device.scanRecord,
                    (byte) -1);
            if (packet != null) {

                boolean rcu = DeviceUtils.isRCUDevice(device);

                return ManufacturerSpecificData.getHardwareVersion(packet.data, null, rcu, device.modelName);
            }
        }
        return null;
    }

    public static boolean isBle(Device device) {
        return device.getConnectionType() == EConnectionType.BLE;
    }

    /**
     * Returns true at the first device that is not a switch; an empty list gives false.
     */
    public static boolean containsLight(List<Device> devices) {
        for(Device d : devices) {
            if (!DeviceUtils.isSwitch(d)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Exact, case-sensitive matches; a null model name gives false, as it does in isPlugMesh.
     */
    public static boolean isPlugLegacy(String modelName) {
        return (modelName != null
                && (modelName.equals("AWOXPLUG")
                || modelName.equals("VEMITER")
                || modelName.equals("SMP-B16-FR")
                || modelName.equals("SMP-B16-GR")
                || modelName.equals("SMP-B13-UK")
                || modelName.equals("KSMP-B16-FR")));
    }

    public static boolean isPlugMesh(String modelName) {
        return (modelName != null
                && (modelName.equals("ESMP-Bm10-FR")
                || modelName.equals("ESMP-Bm10-GE")
                || modelName.equals("ESMP-Bm10-AUS")
                || modelName.equals("ESMP-Bm10-CH")
                || modelName.equals("ESMP-Bm10-UK")));
    }

    public static boolean isSmartPebble(Device d) {
        return isRCUDevice(d) || d.modelName.equals("SMS-M");
    }

    public static boolean isEGLOPIR(Device d) {
        return d.modelName.equals("EPIRm");
    }


    public static boolean isSwitchInDfu(Device d){

        // a DFU-mode switch advertises 0x23 as the first byte of the 0x07 packet
        AdvertisingPacket packet = AdvertisingPacket.from(d.scanRecord, (byte) 0x07);
        // The first byte is masked so it is compared as an unsigned value.
        if (packet != null && (packet.data[0] & 0xFF) == 0x23) {
            return true;
        }
        return false;
    }

    /**
     * A device is gateway-backed when its model is in the list or its descriptor says so. Failing
     * both, it is also gateway-backed when its controller is a MeshController with a gateware
     * controller set. The device's modelName must not be null.
     */
    public static boolean isGatewareDevice(Device device) {
        boolean isGateware = device.modelName.equals("HueBridge")
                || device.modelName.equals("LightifyBridge")
                || device.modelName.equals("LightifyColor")
                || device.modelName.equals("LightifyWhite")
                || device.modelName.equals("HueColor")
                || device.modelName.equals("HueWhite")
                || device.modelName.equals("SLCW13")
                || device.modelName.equals("SLW10")
                || (device.getDeviceDescriptor() != null && device.getDeviceDescriptor().isGatewareDevice);

        if (!isGateware) {

            DeviceController controller = device.getController();
            if (controller != null) {
                if (controller instanceof MeshController) {
                    if (((MeshController) controller).getGatewareController() != null) {
                        isGateware = true;
                    }
                }
            }
        }
        return isGateware;
    }

    public static boolean isLegacyBridgeDevice(Device device) {
        return device.modelName.equals("HueBridge")
                || device.modelName.equals("LightifyBridge");
    }

    /**
     * Checks the same R-, S- and P- prefixes that getAdvertiseNameForController produces; I- is
     * not included.
     */
    public static boolean isLegacyRemoteController(Device device) {
        return (device.friendlyName != null && (device.friendlyName.startsWith("R-") || device.friendlyName.startsWith("S-") || device.friendlyName.startsWith("P-")));
    }

    /**
     * Maps each friendly-name prefix back to a model name; a name without a known prefix gives
     * null.
     */
    public static String getLegacyRemoteControllerModelName(Device device) {
        String modelName = null;
        if (device.friendlyName == null) {
            return null;
        } else if(device.friendlyName.startsWith("R-")) {
            modelName = "RCUm";
        } else if (device.friendlyName.startsWith("S-")) {
            modelName = "SCH-D";
        } else if (device.friendlyName.startsWith("P-")) {
            modelName = "SMS-M";
        }
        return modelName;
    }

    /**
     * Product-id fallback for model names that have no descriptor; getProductId creates and fills
     * it on first use.
     */
    private static Map<String, Integer> productID_SKU_map;
    private static void initProductId() {
        productID_SKU_map.put("ALm_Bc7", 0x39);
        productID_SKU_map.put("SchneiderDIMMERm", 0x3E);
        productID_SKU_map.put("ESMPm_B10_FR", 0x52);
    }

    /**
     * Uses the descriptor's id first, then the fallback map, and returns 0 for unknown names:
     * ALm_Bc7 with no descriptor returns 0x39.
     */
    public static int getProductId(String modelName) {
        DeviceDescriptor deviceDescriptor = DeviceDescriptor.getDeviceDescriptor(modelName);
        if (deviceDescriptor != null) {
            return deviceDescriptor.getProductIdAsInteger();
        } else {
            if (productID_SKU_map == null) {
                productID_SKU_map = new HashMap<>();
                initProductId();
            }
            if (productID_SKU_map.containsKey(modelName)) {
                return productID_SKU_map.get(modelName);
            }
            return 0;
        }
    }
}
