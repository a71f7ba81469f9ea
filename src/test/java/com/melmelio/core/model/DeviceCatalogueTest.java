package com.melmelio.core.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.melmelio.core.DeviceManager;
import com.melmelio.core.DeviceScanner;
import com.melmelio.core.bluetooth.ManufacturerSpecificData;
import com.melmelio.core.impl.BluefiController;
import com.melmelio.core.impl.MeshController;
import com.melmelio.core.model.devices.DeviceDescriptor;
import com.melmelio.core.util.DeviceUtils;
import com.melmelio.core.util.EConnectionType;
import com.melmelio.core.util.HardwareUtils;
import com.melmelio.smart.control.LocalHome;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The device catalogue: a model name, a product id or an advertisement resolves to the model's
 * descriptor, and that decides the kind of device and controller the app makes of it.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceCatalogueTest {

    @After
    public void tearDown() {
        LocalHome.tearDown();
    }

    @Test
    public void modelNames_resolveToTheirKindOfDeviceAndController() {
        // A Wi-Fi/BLE bridge plug: set up over BLE, then driven through the gateway
        DeviceDescriptor bridge = DeviceDescriptor.getDeviceDescriptor("SMPWBm10FRb");
        assertTrue(bridge.isBluefiDevice && bridge.isBluefiBridge() && bridge.isGatewareDevice && bridge.isActuator);
        assertFalse(bridge.canBeResetFromApp());
        // the name the gateway reports for it
        assertEquals("SMPWBm10FRb", DeviceDescriptor.getDeviceDescriptorByLegacyProductId("0x0409").getModelName());
        assertTrue(DeviceDescriptor.getNewDeviceFromModelName("SMPWBm10FRb") instanceof BluefiDevice);
        Device bridgePlug = new BluefiDevice("u0", "SMPWBm10FRb", "SMPWBm10FRb");
        assertTrue(bridgePlug.isPlug());
        assertEquals(EConnectionType.BLE, bridgePlug.getConnectionType());
        assertTrue(bridgePlug.openController() instanceof BluefiController);

        // A mesh plug and a mesh light: mesh devices; a mesh remote is a switch, not a mesh device
        Device meshPlug = new Device("u1", "home", "ESMP-Bm10-FR");
        assertTrue(DeviceUtils.isMeshDevice(meshPlug) && meshPlug.isPlug() && !DeviceUtils.isSwitch(meshPlug));
        assertTrue(meshPlug.openController() instanceof MeshController);
        Device light = new Device("u2", "home", "SMLm-c9");
        assertTrue(DeviceUtils.isMeshDevice(light) && light.isLight() && !light.isPlug());
        Device remote = new Device("u3", "home", "RCUm");
        assertTrue(DeviceUtils.isSwitch(remote) && DeviceUtils.isRCUDevice(remote) && !DeviceUtils.isMeshDevice(remote));

        // Unknown names have no descriptor; plain BLE devices are recognised by their advertised name
        assertNull(DeviceDescriptor.getNewDeviceFromModelName("SMLm-c99"));
        assertTrue(Device.isSupported("AWOXPLUG", false));
        assertFalse(Device.isSupported("SMLm-c9", false));
        assertFalse(Device.isSupported("unpaired", false));
        assertTrue(Device.isSupported("unpaired", true));
    }

    @Test
    public void advertisedProductIds_resolveToModelNames() {
        byte[] meshPlug = {0x60, 0x01, 0, 0, 0, 0, 0, 0, 0x52, 0x00, 1, 3, 0, 0};
        byte[] productId = ManufacturerSpecificData.getProductId(meshPlug, new byte[]{0, 0});
        assertArrayEquals(new byte[]{0x00, 0x52}, productId);
        assertEquals("ESMP-Bm10-FR", Device.getModelNameFromProductId(productId));
        assertTrue(DeviceDescriptor.isMeshDevice(productId));

        // bit 4 of the first byte is a flag, not part of the model
        assertEquals("SMLm-c9", Device.getModelNameFromProductId(new byte[]{0x10, 0x12}));
        assertTrue(DeviceDescriptor.isRCUDevice(new byte[]{0x10, 0x20}));
        // other vendors' data and unknown ids
        assertArrayEquals(new byte[]{0, 0}, ManufacturerSpecificData.getProductId(new byte[]{0x4C, 0x00, 0x52, 0}, new byte[]{0, 0}));
        assertEquals("GENLm", Device.getModelNameFromProductId(new byte[]{0x00, 0x01}));
    }

    @Test
    public void bridgePlugAdvertisements_makeOneBridgeDeviceWithItsController() {
        LocalHome.setUp();
        byte[] mac = {(byte) 0xAA, (byte) 0xBB, (byte) 0xCC, 0x00, 0x00, 0x07};
        // its mesh chip advertises the factory mesh name, the product id and the address
        LocalHome.advertise("A4:C1:38:00:00:07", "unpaired", LocalHome.meshData(new byte[]{0x00, (byte) 0x9C}, mac, 0));
        // its Wi-Fi/BLE chip advertises the model name
        LocalHome.advertise("24:0A:C4:00:00:07", "SMPWBm10FRb", LocalHome.bridgeData(new byte[]{0x00, (byte) 0x9C}, mac));
        // a mesh light: in this build (with cameras) the BLE scanner leaves mesh lights to the mesh
        LocalHome.advertise("A4:C1:38:00:00:08", "unpaired", LocalHome.meshData(new byte[]{0x00, 0x12},
                new byte[]{(byte) 0xA4, (byte) 0xC1, 0x38, 0x00, 0x00, 0x08}, 0));

        DeviceScanner.getInstance().startBLEScan();
        LocalHome.idle(1000);

        Device device = DeviceManager.getInstance().getDeviceByUUID(HardwareUtils.getUuid("AA:BB:CC:00:00:07"));
        assertTrue(device instanceof BluefiDevice);
        assertEquals("SMPWBm10FRb", device.modelName);
        assertEquals("24:0A:C4:00:00:07", device.getBleAddress());
        assertTrue(device.isValid());
        assertTrue(DeviceManager.getInstance().getController(device, false) instanceof BluefiController);
        assertNull(DeviceManager.getInstance().getDeviceByUUID(HardwareUtils.getUuid("A4:C1:38:00:00:08")));
        assertNull(DeviceManager.getInstance().getDeviceByAddress("A4:C1:38:00:00:08"));
    }
}
