package com.melmelio.core.model;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class DeviceConstants {

    /**
     * Product id advertised by the mesh chip inside a plug bridge. BluetoothScanner drops these
     * advertisements.
     */
    public static final byte[] PRODUCT_ID_PLIDGE_MESH_SHIP = new byte[]{0x00, 0x66};

    /**
     * Advertised names of the devices driven directly over BLE, without a descriptor: the models
     * that Device.openController maps to a BLE controller. Mesh devices are recognized by their
     * network name or product id instead, and gateway devices are not found by a BLE scan.
     */
    private static final List<String> SUPPORTED_MODEL_NAMES = Collections.unmodifiableList(Arrays.asList(
            "SML-w7",
            "SimpleBLEPeripheral",
            "SML-c9",
            "SML_c9",
            "SML_w7",
            "SML_w9",
            "SML_w13",
            "SML_c13",
            "SML-w6-GU10",
            "SML-w4-GU10",
            "SML-c4-GU10",
            "SML-w4-GU53",
            "SML-c4-GU53",
            "SML-CU40",
            "SML-SP40",
            "AL-Bc7",
            "SSL_c362",
            "KSL_c362",
            "StriimLIGHT mini Color",
            "StriimLIGHT Color",
            "AWOXPLUG",
            "VEMITER",
            "SMP-B16-FR",
            "SMP-B16-GR",
            "SMP-B13-UK",
            "KSMP-B16-FR",
            "ELK_BLE",
            "RGB1024",
            "SMS-M",
            "SCH-D"));

    /**
     * Exact, case-sensitive names; the list cannot be changed.
     */
    public static List<String> getSupportedModelNames() {
        return SUPPORTED_MODEL_NAMES;
    }
}
