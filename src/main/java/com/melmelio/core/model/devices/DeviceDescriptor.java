/*
 * Maps device model names, two-byte product IDs and legacy product ID strings to descriptor
 * objects. Each descriptor says what a device model supports and how to create its Device and
 * DeviceController. initDescriptorMap fills the model-name registry with one new descriptor per
 * entry, and each descriptor's constructor also adds itself to the legacy-ID map when its subclass
 * supplies a legacy ID. Callers then look descriptors up by name, product bytes or legacy ID, and
 * getNewDeviceFromModelName chains a name lookup into the descriptor's own getNewDevice. A
 * registered descriptor is one instance returned to every caller, so its public flags and property
 * lists act as shared state for that model.
 */
package com.melmelio.core.model.devices;

import android.content.Context;

import com.melmelio.core.DeviceController;
import com.melmelio.core.R;
import com.melmelio.core.SingletonApplication;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.devices.camera.DioBell_B01;
import com.melmelio.core.model.devices.camera.DioBell_B02;
import com.melmelio.core.model.devices.camera.DioCam_FI01;
import com.melmelio.core.model.devices.camera.DioCam_FI02;
import com.melmelio.core.model.devices.camera.DioCam_RE01;
import com.melmelio.core.model.devices.camera.DioCam_RE02;
import com.melmelio.core.model.devices.camera.DioCam_RI01;
import com.melmelio.core.model.devices.camera.DioCam_RI02;
import com.melmelio.core.model.devices.camera.DioVdp_B02;
import com.melmelio.core.model.devices.camera.IpCam_BE02;
import com.melmelio.core.model.devices.camera.IpCam_FE04;
import com.melmelio.core.model.devices.camera.IpCam_FE05;
import com.melmelio.core.model.devices.camera.IpCam_FI02;
import com.melmelio.core.model.devices.camera.IpCam_FI03;
import com.melmelio.core.model.devices.camera.IpCam_FI04;
import com.melmelio.core.model.devices.camera.IpCam_RI02;
import com.melmelio.core.model.devices.camera.IpCam_RI03;
import com.melmelio.core.model.devices.camera.QVDP;
import com.melmelio.core.model.devices.legacy.SML_c9;
import com.melmelio.core.model.devices.mesh_light_color.ECeil_G30;
import com.melmelio.core.model.devices.mesh_light_color.ECeil_G38;
import com.melmelio.core.model.devices.mesh_light_color.ECeil_G60;
import com.melmelio.core.model.devices.mesh_light_color.ECeil_G80;
import com.melmelio.core.model.devices.mesh_light_color.ECeiling_24W_square;
import com.melmelio.core.model.devices.mesh_light_color.ECeiling_30;
import com.melmelio.core.model.devices.mesh_light_color.EFraioli_c17;
import com.melmelio.core.model.devices.mesh_light_color.EFrattina_c18;
import com.melmelio.core.model.devices.mesh_light_color.EFrattina_c27;
import com.melmelio.core.model.devices.mesh_light_color.EFueva_225r;
import com.melmelio.core.model.devices.mesh_light_color.EFueva_225s;
import com.melmelio.core.model.devices.mesh_light_color.EFueva_300r;
import com.melmelio.core.model.devices.mesh_light_color.EFueva_300s;
import com.melmelio.core.model.devices.mesh_light_color.EGLO_RGB_TW;
import com.melmelio.core.model.devices.mesh_light_color.EGLO_RGB_TW_IPSU;
import com.melmelio.core.model.devices.mesh_light_color.ELedPlus;
import com.melmelio.core.model.devices.mesh_light_color.ELedRelax;
import com.melmelio.core.model.devices.mesh_light_color.ELedStripe;
import com.melmelio.core.model.devices.mesh_light_color.EMod_Ceil;
import com.melmelio.core.model.devices.mesh_light_color.EPanel_120;
import com.melmelio.core.model.devices.mesh_light_color.EPanel_120_10;
import com.melmelio.core.model.devices.mesh_light_color.EPanel_300;
import com.melmelio.core.model.devices.mesh_light_color.EPanel_36W_square;
import com.melmelio.core.model.devices.mesh_light_color.EPanel_450;
import com.melmelio.core.model.devices.mesh_light_color.EPanel_600;
import com.melmelio.core.model.devices.mesh_light_color.EPanel_620;
import com.melmelio.core.model.devices.mesh_light_color.EPanel_Frameless;
import com.melmelio.core.model.devices.mesh_light_color.EPanel_r300;
import com.melmelio.core.model.devices.mesh_light_color.EPanel_r450;
import com.melmelio.core.model.devices.mesh_light_color.EPanel_r600;
import com.melmelio.core.model.devices.mesh_light_color.EPendant_20;
import com.melmelio.core.model.devices.mesh_light_color.EPendant_30;
import com.melmelio.core.model.devices.mesh_light_color.ESMLm_c13g;
import com.melmelio.core.model.devices.mesh_light_color.ESMLm_c13gi;
import com.melmelio.core.model.devices.mesh_light_color.ESMLm_c13gs;
import com.melmelio.core.model.devices.mesh_light_color.ESMLm_c5_E14;
import com.melmelio.core.model.devices.mesh_light_color.ESMLm_c5_GU10;
import com.melmelio.core.model.devices.mesh_light_color.ESMLm_c9;
import com.melmelio.core.model.devices.mesh_light_color.ESMLm_c9i;
import com.melmelio.core.model.devices.mesh_light_color.ESMLm_c9s;
import com.melmelio.core.model.devices.mesh_light_color.ESpot_120;
import com.melmelio.core.model.devices.mesh_light_color.ESpot_170;
import com.melmelio.core.model.devices.mesh_light_color.ESpot_225;
import com.melmelio.core.model.devices.mesh_light_color.ESpot_c5;
import com.melmelio.core.model.devices.mesh_light_color.EStrip_3m;
import com.melmelio.core.model.devices.mesh_light_color.EStrip_5m;
import com.melmelio.core.model.devices.mesh_light_color.ETriSpot_85;
import com.melmelio.core.model.devices.mesh_light_color.JBT_Gen_Full;
import com.melmelio.core.model.devices.mesh_light_color.KSMLm_c13g;
import com.melmelio.core.model.devices.mesh_light_color.KSMLm_c13gi;
import com.melmelio.core.model.devices.mesh_light_color.KSMLm_c13gs;
import com.melmelio.core.model.devices.mesh_light_color.KSMLm_c5_E14;
import com.melmelio.core.model.devices.mesh_light_color.KSMLm_c5_GU10;
import com.melmelio.core.model.devices.mesh_light_color.KSMLm_c9;
import com.melmelio.core.model.devices.mesh_light_color.KSMLm_c9i;
import com.melmelio.core.model.devices.mesh_light_color.KSMLm_c9s;
import com.melmelio.core.model.devices.mesh_light_color.SMLm_c13;
import com.melmelio.core.model.devices.mesh_light_color.SMLm_c13g;
import com.melmelio.core.model.devices.mesh_light_color.SMLm_c13gi;
import com.melmelio.core.model.devices.mesh_light_color.SMLm_c13gs;
import com.melmelio.core.model.devices.mesh_light_color.SMLm_c15;
import com.melmelio.core.model.devices.mesh_light_color.SMLm_c5_E14;
import com.melmelio.core.model.devices.mesh_light_color.SMLm_c5_GU10;
import com.melmelio.core.model.devices.mesh_light_color.SMLm_c9;
import com.melmelio.core.model.devices.mesh_light_color.SMLm_c9i;
import com.melmelio.core.model.devices.mesh_light_color.SMLm_c9s;
import com.melmelio.core.model.devices.mesh_light_color.SSMLm_c9;
import com.melmelio.core.model.devices.mesh_light_color.SSMLm_c9i;
import com.melmelio.core.model.devices.mesh_light_white.BulbFilamentA60;
import com.melmelio.core.model.devices.mesh_light_white.BulbFilamentA60_warm_white;
import com.melmelio.core.model.devices.mesh_light_white.BulbFilamentG80;
import com.melmelio.core.model.devices.mesh_light_white.BulbFilamentG95;
import com.melmelio.core.model.devices.mesh_light_white.BulbFilamentG95_warm_white;
import com.melmelio.core.model.devices.mesh_light_white.BulbFilamentST64;
import com.melmelio.core.model.devices.mesh_light_white.BulbFilamentST64_warm_white;
import com.melmelio.core.model.devices.mesh_light_white.ECeiling_white;
import com.melmelio.core.model.devices.mesh_light_white.EDoubleWhite;
import com.melmelio.core.model.devices.mesh_light_white.EGLO_Dimmable;
import com.melmelio.core.model.devices.mesh_light_white.EGLO_Dimmable_IPSU;
import com.melmelio.core.model.devices.mesh_light_white.EGLO_TW;
import com.melmelio.core.model.devices.mesh_light_white.EGLO_TW_IPSU;
import com.melmelio.core.model.devices.mesh_light_white.ELedPlus_Dimm;
import com.melmelio.core.model.devices.mesh_light_white.ELedPlus_TW;
import com.melmelio.core.model.devices.mesh_light_white.EOutdoor_francari;
import com.melmelio.core.model.devices.mesh_light_white.EOutdoor_marchesa;
import com.melmelio.core.model.devices.mesh_light_white.EOutdoor_w14w;
import com.melmelio.core.model.devices.mesh_light_white.EPanel_white_rectangle;
import com.melmelio.core.model.devices.mesh_light_white.EPanel_white_round;
import com.melmelio.core.model.devices.mesh_light_white.EPanel_white_square;
import com.melmelio.core.model.devices.mesh_light_white.ESMLFm_w6_Dimmable;
import com.melmelio.core.model.devices.mesh_light_white.ESMLFm_w6_TW;
import com.melmelio.core.model.devices.mesh_light_white.ESMLm_w9n;
import com.melmelio.core.model.devices.mesh_light_white.ESMLm_w9w;
import com.melmelio.core.model.devices.mesh_light_white.JBT_Gen_CCT;
import com.melmelio.core.model.devices.mesh_light_white.JBT_Gen_Dim;
import com.melmelio.core.model.devices.mesh_light_white.SMLm_w13;
import com.melmelio.core.model.devices.mesh_light_white.SMLm_w15;
import com.melmelio.core.model.devices.mesh_light_white.SMLm_w9;
import com.melmelio.core.model.devices.mesh_light_white.SSMLm_w9;
import com.melmelio.core.model.devices.mesh_misc.EPIRm;
import com.melmelio.core.model.devices.mesh_misc.ERCU_Wm;
import com.melmelio.core.model.devices.mesh_misc.ERCUm;
import com.melmelio.core.model.devices.mesh_misc.RCUm;
import com.melmelio.core.model.devices.wifi_dio_plug.WiFi_Chacon_Plidge_10A_FR;
import com.melmelio.core.model.devices.wifi_dio_plug.WiFi_Chacon_Plidge_10A_SC;
import com.melmelio.core.model.devices.wifi_dio_plug.WiFi_Chacon_Plidge_FR;
import com.melmelio.core.model.devices.wifi_dio_plug.WiFi_Chacon_Plidge_SC;
import com.melmelio.core.model.devices.wifi_dio_plug.WiFi_DIO1_Plug_CE;
import com.melmelio.core.model.devices.wifi_dio_plug.WiFi_DIO1_Plug_FR;
import com.melmelio.core.model.devices.wifi_dio_plug.WiFi_DIO1_Plug_In10A;
import com.melmelio.core.model.devices.wifi_dio_plug.WiFi_DIO1_Plug_In10A_FR;
import com.melmelio.core.model.devices.wifi_dio_plug.WiFi_DIO1_Plug_In16A;
import com.melmelio.core.model.devices.wifi_dio_plug.WiFi_DIO1_Plug_In16A_FR;
import com.melmelio.core.model.devices.wifi_dio_plug.WiFi_DIO1_Plug_Out16A;
import com.melmelio.core.model.devices.wifi_dio_plug.WiFi_DIO1_Plug_Out16A_FR;
import com.melmelio.core.util.ByteUtils;
import com.melmelio.smart.control.common.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Subclasses supply the model name, resources, friendly name, new Device and controller through
 * the abstract methods. The base holds capability flags and property lists with defaults that any
 * code can change, since they are public or protected.
 */
public abstract class DeviceDescriptor implements Cloneable {

    /**
     * No method in this class reads or sets these five flags, so they are only ever checked by
     * direct field access. All start false.
     */
    public boolean isBluefiDevice = false;
    public boolean isWifiESPDevice = false;
    public boolean isTuyaDevice = false;
    public boolean isDIO1Device = false;
    public boolean isZ3Device = false;

    /**
     * isBridgeRequired is exposed through isBridgeRequired(); isGatewareDevice has no accessor
     * here and is read directly.
     */
    public boolean isBridgeRequired = false;
    public boolean isGatewareDevice = false;

    //Sensor sensitif à un changement
    public boolean isSensor = false;
    //Actiuonneur : acte sur l'environnement
    public boolean isActuator = false;

    /**
     * The static isMeshDevice(byte[]) reads this flag after a product ID lookup, so callers that
     * hold only raw product bytes can still learn it.
     */
    public boolean isMeshDevice = false;
    /**
     * Returned by isBluefiBridge(); isDIO1WifiBridge below has no accessor here.
     */
    public boolean isBluefiBridge = false;
    public boolean isDIO1WifiBridge = false;

    /**
     * Stays null until initDescriptorMap runs, so getDeviceDescriptor, and through it
     * getNewDeviceFromModelName, throw NullPointerException if called first. A second
     * initDescriptorMap call swaps in a whole new map of fresh instances, and descriptors fetched
     * earlier are no longer the ones the map returns.
     */
    public static HashMap<String, DeviceDescriptor> modelNameToDescriptorMap;
    /**
     * Capability names of the model. getProperties hands out this same list, so a caller's edits
     * alter the descriptor shared by every lookup of that model; isScheduleSupported reads it.
     */
    protected ArrayList<String> properties = new ArrayList<String>();
    /**
     * Returned live by getPropertiesLessConnection. This class has no add or remove for it; it is
     * protected, so subclasses can fill it, and callers can change it through the returned list.
     */
    protected ArrayList<String> mPropertiesLessConnection = new ArrayList<String>();
    /**
     * Read through isDoNeedInternetAccess(). doRequireInternetAccess further down is a separate
     * field with no accessor, so setting one leaves the other unchanged.
     */
    public boolean doNeedInternetAccess = false;
    public boolean rulesSupported = false;
    /**
     * Keyed by the integer ByteUtils.bytesToInt builds from the first two product ID bytes. It
     * starts empty and this class never adds to it, so other code must fill it before any lookup
     * by product bytes can find a descriptor.
     */
    public static Map<Integer, DeviceDescriptor> productIdToDescriptorMap = new HashMap<Integer, DeviceDescriptor>();
    /**
     * Fetched from the application singleton as each descriptor is constructed, so
     * SingletonApplication.INSTANCE must be set before any descriptor is created, including every
     * one built by initDescriptorMap.
     */
    Context context = SingletonApplication.INSTANCE.getApplicationContext();
    /**
     * This class fills it only from the constructor, keyed by the subclass's getLegacyProductId.
     * If two descriptors report the same legacy ID, the one constructed last stays in the map. It
     * is populated as a side effect of initDescriptorMap, which constructs every registered
     * descriptor.
     */
    public static Map<String, DeviceDescriptor> legacyProductIdToDescriptorMap = new HashMap<String, DeviceDescriptor>();
    /**
     * Returned by isRCU(), which the static isRCUDevice consults after its lookup.
     */
    public boolean isRCU = false;
    public boolean isFenrofenDevice = false;
    public boolean hasPropertiesOffline = false;
    public boolean isElligibleForMeshEntryPoint = false;
    public boolean doRequireInternetAccess = false;
    /**
     * The only flag that defaults to true: reset from the app is allowed unless something sets
     * this false.
     */
    public boolean canBeResetFromApp = true;

    /**
     * Stays -1 until a subclass or caller assigns a value; getFixedWhiteTemperature returns it
     * unchanged.
     */
    public int fixedWhiteTemperature = -1;

    /**
     * getLegacyProductId is overridable and runs from this constructor before the subclass's field
     * initializers and constructor body. An override must therefore return a value that does not
     * depend on subclass instance fields, such as a literal or static constant. clone() runs no
     * constructor, so clones never register here.
     */
    public DeviceDescriptor() {
        // Called twice, so an override should return the same value on both calls. With the base
        // method's null, nothing is registered.
        if (getLegacyProductId() != null) {
            legacyProductIdToDescriptorMap.put(getLegacyProductId(), this);
        }
    }

    /**
     * The base returns an empty string; subclasses that have such a type override it.
     */
    public String getL4HDeviceType() {
        return "";
    }

    /**
     * DO NOT FORGET TO REGISTER HERE ANY NEW DEVICE DESCRIPTOR !!! (eg. SMLm_c5_E14)
     */
    public static void initDescriptorMap() {
        // A fresh HashMap is built on each call, and each put constructs a new descriptor.
        // HashMap.put replaces an existing key, so for a name put twice the later instance is the
        // one returned. The earlier instance is still constructed, and its constructor still
        // registers any legacy ID. A model missing from this list makes getDeviceDescriptor return
        // null for its name.
        modelNameToDescriptorMap = new HashMap<String, DeviceDescriptor>();

        // Keys are matched exactly and case-sensitively. Some are literals, and further down
        // others come from each class's MODEL_NAME constant, so for those the key is whatever that
        // class declares.
        modelNameToDescriptorMap.put("SMPWBm10FR", new PlugBridgeFR());
        modelNameToDescriptorMap.put("SMPWBm10GE", new PlugBridgeGE());
        modelNameToDescriptorMap.put("SMPWBm10FRa", new PlugBridgeFRa());
        modelNameToDescriptorMap.put("SMPWBm10GEa", new PlugBridgeGEa());
        modelNameToDescriptorMap.put("SMPWBm10UK", new PlugBridgeUK());
        modelNameToDescriptorMap.put("SMPWBm10AUS", new PlugBridgeAUS());
        modelNameToDescriptorMap.put("SMPWBm10CH", new PlugBridgeCH());
        modelNameToDescriptorMap.put("SMPWBm10FRb", new PlugBridgeFRb());
        modelNameToDescriptorMap.put("SMPWBm10GEb", new PlugBridgeGEb());
        modelNameToDescriptorMap.put("SMPWBm10AUSb", new PlugBridgeAUSb());
        modelNameToDescriptorMap.put("SMPWBm10UKb", new PlugBridgeUKb());
        modelNameToDescriptorMap.put("SMPWBm10CHb", new PlugBridgeCHb());

        modelNameToDescriptorMap.put("SSns-D", new SensorDoor());
        modelNameToDescriptorMap.put("SSns-W", new SensorWater());
        modelNameToDescriptorMap.put("SSns-M", new SensorMotion());

        modelNameToDescriptorMap.put("SAct-A-FR", new ActuatorAlarm());

        modelNameToDescriptorMap.put("SAct-C9-E27", new ActuatorBulb());

        modelNameToDescriptorMap.put("SMLw-c9", new AirWiFiLight());
        modelNameToDescriptorMap.put("SMLw-w9w", new AirWifiLightWhite());
        modelNameToDescriptorMap.put("SAct-P-CE", new AirWifiPlugGE());
        modelNameToDescriptorMap.put("SAct-P-FR", new AirWifiPlugFR());
        modelNameToDescriptorMap.put("ESMP-Bm10-UK", new PlugMeshUK());
        modelNameToDescriptorMap.put("ESMP-Bm10-AUS", new PlugMeshAUS());
        modelNameToDescriptorMap.put("ESMP-Bm10-CH", new PlugMeshCH());

        modelNameToDescriptorMap.put("ESMP-Bm10-FR", new PlugMeshFR());
        modelNameToDescriptorMap.put("ESMP-Bm10-GE", new PlugMeshGE());
        // Key spellings mix underscores and hyphens. For example, "EPanel_120" finds this entry,
        // but "EPanel-120" is not normalised and looks up nothing.
        modelNameToDescriptorMap.put("EPanel_120", new EPanel_120());

        modelNameToDescriptorMap.put("SMLm-c9", new SMLm_c9());
        modelNameToDescriptorMap.put("SMLm-c5-GU10", new SMLm_c5_GU10());
        modelNameToDescriptorMap.put("ESMLm-c13g", new ESMLm_c13g());
        modelNameToDescriptorMap.put("ESMLm-c9", new ESMLm_c9());
        modelNameToDescriptorMap.put("SMLm-c9s", new SMLm_c9s());
        modelNameToDescriptorMap.put("SMLm-c5-E14", new SMLm_c5_E14());

        modelNameToDescriptorMap.put("SMLm-c13", new SMLm_c13());
        modelNameToDescriptorMap.put("SMLm-c13g", new SMLm_c13g());
        modelNameToDescriptorMap.put("SMLm-c13gs", new SMLm_c13gs());

        modelNameToDescriptorMap.put("SMLm-c15", new SMLm_c15());
        modelNameToDescriptorMap.put("EPanel_300", new EPanel_300());
        modelNameToDescriptorMap.put("EPanel_600", new EPanel_600());
        modelNameToDescriptorMap.put("ECeil_G30", new ECeil_G30());
        modelNameToDescriptorMap.put("ECeil_G38", new ECeil_G38());
        modelNameToDescriptorMap.put("EMod_Ceil", new EMod_Ceil());
        modelNameToDescriptorMap.put("ESpot_120", new ESpot_120());
        modelNameToDescriptorMap.put("ESpot_170", new ESpot_170());
        modelNameToDescriptorMap.put("ESpot_225", new ESpot_225());

        modelNameToDescriptorMap.put("KSMLm-c5-E14", new KSMLm_c5_E14());
        modelNameToDescriptorMap.put("KSMLm-c5-GU10", new KSMLm_c5_GU10());
        modelNameToDescriptorMap.put("KSMLm-c9s", new KSMLm_c9s());
        modelNameToDescriptorMap.put("KSMLm-c13g", new KSMLm_c13g());
        modelNameToDescriptorMap.put("KSMLm-c13gs", new KSMLm_c13gs());

        modelNameToDescriptorMap.put("ECeiling_30", new ECeiling_30());
        modelNameToDescriptorMap.put("EPendant_30", new EPendant_30());
        modelNameToDescriptorMap.put("EPendant_20", new EPendant_20());
        modelNameToDescriptorMap.put("EStrip_3m", new EStrip_3m());
        modelNameToDescriptorMap.put("EStrip_5m", new EStrip_5m());
        modelNameToDescriptorMap.put("ETriSpot_85", new ETriSpot_85());

        modelNameToDescriptorMap.put("SMLm-c9i", new SMLm_c9i());
        modelNameToDescriptorMap.put("ESMLm-c9i", new ESMLm_c9i());
        modelNameToDescriptorMap.put("KSMLm-c9i", new KSMLm_c9i());
        modelNameToDescriptorMap.put("SSMLm-c9i", new SSMLm_c9i());
        modelNameToDescriptorMap.put("SSMLm-c9", new SSMLm_c9());
        modelNameToDescriptorMap.put("KSMLm-c9", new KSMLm_c9());
        modelNameToDescriptorMap.put("EPanel_620", new EPanel_620());
        modelNameToDescriptorMap.put("EPanel_450", new EPanel_450());
        modelNameToDescriptorMap.put("EPanel-36W-square", new EPanel_36W_square());

        modelNameToDescriptorMap.put("SMLm-c13gi", new SMLm_c13gi());
        modelNameToDescriptorMap.put("KSMLm-c13gi", new KSMLm_c13gi());
        modelNameToDescriptorMap.put("ESMLm-c13gi", new ESMLm_c13gi());
        modelNameToDescriptorMap.put("ECeil_G60", new ECeil_G60());

        modelNameToDescriptorMap.put("ESMLm-c5-E14", new ESMLm_c5_E14());
        modelNameToDescriptorMap.put("ESMLm-c9s", new ESMLm_c9s());
        modelNameToDescriptorMap.put("ESMLm-c13gs", new ESMLm_c13gs());
        modelNameToDescriptorMap.put("ESMLm-c5-GU10", new ESMLm_c5_GU10());

        modelNameToDescriptorMap.put("EFueva_225r", new EFueva_225r());
        modelNameToDescriptorMap.put("EFueva_300r", new EFueva_300r());
        modelNameToDescriptorMap.put("EFueva_225s", new EFueva_225s());
        modelNameToDescriptorMap.put("EFueva_300s", new EFueva_300s());
        modelNameToDescriptorMap.put("ESpot-c5", new ESpot_c5());

        modelNameToDescriptorMap.put("EFraioli-c17", new EFraioli_c17());
        modelNameToDescriptorMap.put("EFrattina-c18", new EFrattina_c18());
        modelNameToDescriptorMap.put("EFrattina-c27", new EFrattina_c27());

        modelNameToDescriptorMap.put("ECeiling-24W-square", new ECeiling_24W_square());
        modelNameToDescriptorMap.put("EPanel-Frameless", new EPanel_Frameless());

        modelNameToDescriptorMap.put("ESMLFm-w6-G80", new BulbFilamentG80());
        modelNameToDescriptorMap.put("ESMLFm-w6-G95", new BulbFilamentG95());
        modelNameToDescriptorMap.put("ESMLFm-w6-A60", new BulbFilamentA60());
        modelNameToDescriptorMap.put("ESMLFm-w6-ST64", new BulbFilamentST64());

        modelNameToDescriptorMap.put("EPanel-120-10", new EPanel_120_10());
        modelNameToDescriptorMap.put("EPanel-r300", new EPanel_r300());
        modelNameToDescriptorMap.put("EPanel-r450", new EPanel_r450());
        modelNameToDescriptorMap.put("EPanel-r600", new EPanel_r600());

        modelNameToDescriptorMap.put("EPanel-w-round", new EPanel_white_round());
        modelNameToDescriptorMap.put("EPanel-w-square", new EPanel_white_square());
        modelNameToDescriptorMap.put("EPanel-w-rect", new EPanel_white_rectangle());
        modelNameToDescriptorMap.put("ECeiling-w", new ECeiling_white());
        modelNameToDescriptorMap.put("ECeil_G80", new ECeil_G80());
        modelNameToDescriptorMap.put("EFrancari-C", new EOutdoor_francari());

        modelNameToDescriptorMap.put("EMarchesa-C", new EOutdoor_marchesa());
        modelNameToDescriptorMap.put("ESMLFm-w6w-G95", new BulbFilamentG95_warm_white());
        modelNameToDescriptorMap.put("ESMLFm-w6w-A60", new BulbFilamentA60_warm_white());
        modelNameToDescriptorMap.put("ESMLFm-w6w-ST64", new BulbFilamentST64_warm_white());
        modelNameToDescriptorMap.put("ELedRelax", new ELedRelax());
        modelNameToDescriptorMap.put("ELedPlus", new ELedPlus());

        modelNameToDescriptorMap.put("ELedStripe", new ELedStripe());
        modelNameToDescriptorMap.put("SMLm-w9", new SMLm_w9());

        modelNameToDescriptorMap.put("SMLm-w13", new SMLm_w13());
        modelNameToDescriptorMap.put("SMLm-w15", new SMLm_w15());

        modelNameToDescriptorMap.put("SSMLm-w9", new SSMLm_w9());
        modelNameToDescriptorMap.put("ESMLm-w9w", new ESMLm_w9w());

        modelNameToDescriptorMap.put("EOutdoor_w14w", new EOutdoor_w14w());
        modelNameToDescriptorMap.put("ESMLm-w9n", new ESMLm_w9n());
        modelNameToDescriptorMap.put("ELedPlus-TW", new ELedPlus_TW());
        modelNameToDescriptorMap.put("ELedPlus-Dimm", new ELedPlus_Dimm());
        modelNameToDescriptorMap.put("ESMLFm-w6-TW", new ESMLFm_w6_TW());
        modelNameToDescriptorMap.put("ESMLFm-w6-Dimm", new ESMLFm_w6_Dimmable());

        modelNameToDescriptorMap.put("EGLO-TW", new EGLO_TW());
        modelNameToDescriptorMap.put("EGLO-TW-IPSU", new EGLO_TW_IPSU());
        modelNameToDescriptorMap.put("EGLO-Dimmable", new EGLO_Dimmable());
        modelNameToDescriptorMap.put("EGLO-Dimmable-IPSU", new EGLO_Dimmable_IPSU());
        modelNameToDescriptorMap.put("EGLO-RGB-TW", new EGLO_RGB_TW());
        modelNameToDescriptorMap.put("EGLO-RGB-TW-IPSU", new EGLO_RGB_TW_IPSU());

        modelNameToDescriptorMap.put("JBT-Gen-CCT-1", new JBT_Gen_CCT());
        modelNameToDescriptorMap.put("JBT-Gen-Dim-1", new JBT_Gen_Dim());

        // "EGLO-RGB-TW" is also put earlier with an EGLO_RGB_TW instance. As the later put, this
        // JBT_Gen_Full instance replaces it, so getDeviceDescriptor("EGLO-RGB-TW") returns the
        // JBT_Gen_Full descriptor.
        modelNameToDescriptorMap.put("EGLO-RGB-TW", new JBT_Gen_Full());
        modelNameToDescriptorMap.put("EDoubleWhite", new EDoubleWhite());

        modelNameToDescriptorMap.put("ERCU-Wm", new ERCU_Wm());
        modelNameToDescriptorMap.put("ERCUm", new ERCUm());
        modelNameToDescriptorMap.put("RCUm", new RCUm());
        modelNameToDescriptorMap.put("EPIRm", new EPIRm());

        modelNameToDescriptorMap.put("DIOBELL-B01", new DioBell_B01());
        modelNameToDescriptorMap.put("DIOBELL-B02", new DioBell_B02());
        modelNameToDescriptorMap.put("DIOCAM-FI01", new DioCam_FI01());
        modelNameToDescriptorMap.put("DIOCAM-FI02", new DioCam_FI02());
        modelNameToDescriptorMap.put("DIOCAM-RE01", new DioCam_RE01());
        modelNameToDescriptorMap.put("DIOCAM-RE02", new DioCam_RE02());
        modelNameToDescriptorMap.put("DIOCAM-RI01", new DioCam_RI01());
        modelNameToDescriptorMap.put("DIOCAM-RI02", new DioCam_RI02());
        modelNameToDescriptorMap.put("IPCAM-BE02", new IpCam_BE02());
        modelNameToDescriptorMap.put("IPCAM-FE04", new IpCam_FE04());
        modelNameToDescriptorMap.put("IPCAM-FE05", new IpCam_FE05());
        modelNameToDescriptorMap.put("IPCAM-FI02", new IpCam_FI02());
        modelNameToDescriptorMap.put("IPCAM-FI03", new IpCam_FI03());
        modelNameToDescriptorMap.put("IPCAM-FI04", new IpCam_FI04());
        modelNameToDescriptorMap.put("IPCAM-RI03", new IpCam_RI03());
        modelNameToDescriptorMap.put("IPCAM-RI02", new IpCam_RI02());
        modelNameToDescriptorMap.put("DIOVDP-B02", new DioVdp_B02());
        // From here most Wi-Fi and DIO1 entries take their key from the class's own MODEL_NAME
        // constant instead of a literal.
        modelNameToDescriptorMap.put(WifiLight_ESMLw_c9_E27.MODEL_NAME, new WifiLight_ESMLw_c9_E27());
        modelNameToDescriptorMap.put(WifiLight_ESMLw_c13g_E27.MODEL_NAME, new WifiLight_ESMLw_c13g_E27());
        modelNameToDescriptorMap.put(WifiLight_ESMLw_c5_E14.MODEL_NAME, new WifiLight_ESMLw_c5_E14());
        modelNameToDescriptorMap.put(WifiLight_ESMLw_c5_GU10.MODEL_NAME, new WifiLight_ESMLw_c5_GU10());
        modelNameToDescriptorMap.put(WifiLight_ESMLw_c14g_E27.MODEL_NAME, new WifiLight_ESMLw_c14g_E27());
        modelNameToDescriptorMap.put(WifiLight_ESMLw_Panel.MODEL_NAME, new WifiLight_ESMLw_Panel());
        modelNameToDescriptorMap.put(WifiLight_ESMLw_Fueva.MODEL_NAME, new WifiLight_ESMLw_Fueva());

        modelNameToDescriptorMap.put(WifiLight_ESMLw_Ceiling.MODEL_NAME, new WifiLight_ESMLw_Ceiling());
        modelNameToDescriptorMap.put(WifiLight_ESMLw_Stripe.MODEL_NAME, new WifiLight_ESMLw_Stripe());

        // DIO1
        modelNameToDescriptorMap.put(Wifi_DIO1_Light.MODEL_NAME, new Wifi_DIO1_Light());
        modelNameToDescriptorMap.put(WiFi_DIO1_Plug_FR.MODEL_NAME, new WiFi_DIO1_Plug_FR());
        modelNameToDescriptorMap.put(WiFi_DIO1_Plug_CE.MODEL_NAME, new WiFi_DIO1_Plug_CE());
        modelNameToDescriptorMap.put(WiFi_DIO1_Plug_In10A.MODEL_NAME, new WiFi_DIO1_Plug_In10A());
        modelNameToDescriptorMap.put(WiFi_DIO1_Plug_In10A_FR.MODEL_NAME, new WiFi_DIO1_Plug_In10A_FR());
        modelNameToDescriptorMap.put(WiFi_DIO1_Plug_In16A.MODEL_NAME, new WiFi_DIO1_Plug_In16A());
        modelNameToDescriptorMap.put(WiFi_DIO1_Plug_In16A_FR.MODEL_NAME, new WiFi_DIO1_Plug_In16A_FR());
        modelNameToDescriptorMap.put(WiFi_DIO1_Plug_Out16A.MODEL_NAME, new WiFi_DIO1_Plug_Out16A());
        modelNameToDescriptorMap.put(WiFi_DIO1_Plug_Out16A_FR.MODEL_NAME, new WiFi_DIO1_Plug_Out16A_FR());

        modelNameToDescriptorMap.put("CERSwd-3B", new ActuatorRollingShutter());
        modelNameToDescriptorMap.put("CWMSwd-2B", new ActuatorWallSwitch());

        modelNameToDescriptorMap.put(WiFi_Chacon_Plidge_FR.MODEL_NAME, new WiFi_Chacon_Plidge_FR());
        modelNameToDescriptorMap.put(WiFi_Chacon_Plidge_SC.MODEL_NAME, new WiFi_Chacon_Plidge_SC());
        modelNameToDescriptorMap.put(WiFi_Chacon_Plidge_10A_FR.MODEL_NAME, new WiFi_Chacon_Plidge_10A_FR());
        modelNameToDescriptorMap.put(WiFi_Chacon_Plidge_10A_SC.MODEL_NAME, new WiFi_Chacon_Plidge_10A_SC());
        modelNameToDescriptorMap.put("TSTPw-16-FR", new ThermostatPlugFR());
        modelNameToDescriptorMap.put("TSTPw-16-CE", new ThermostatPlugCE());
        modelNameToDescriptorMap.put("TSTBw-2s", new ThermostatBoiler());
        modelNameToDescriptorMap.put("TSTVw", new ThermostatZigbeeValve());
        modelNameToDescriptorMap.put("TBREz", new ThermostatBridge());
        modelNameToDescriptorMap.put("TSMPpw-16-FR", new ThermostatSmart());
        modelNameToDescriptorMap.put("TSTPw-2s-16-CE", new ThermostatPlug2Wifi());
        modelNameToDescriptorMap.put("TGeneric", new ThermostatGeneric());

        modelNameToDescriptorMap.put(DIO1_Plug_Nano.MODEL_NAME, new DIO1_Plug_Nano());
        modelNameToDescriptorMap.put(DIO1_Module_Light.MODEL_NAME, new DIO1_Module_Light());
        modelNameToDescriptorMap.put(DIO1_Module_Shutter.MODEL_NAME, new DIO1_Module_Shutter());
        modelNameToDescriptorMap.put(DIO1_Generic_Receiver.MODEL_NAME, new DIO1_Generic_Receiver());
        modelNameToDescriptorMap.put(DIO1_Door_Sensor.MODEL_NAME, new DIO1_Door_Sensor());
        modelNameToDescriptorMap.put(DIO1_Generic_Emitter.MODEL_NAME, new DIO1_Generic_Emitter());

        // VDP
        modelNameToDescriptorMap.put("QVDPGeneric", new QVDP());

        //Bridge Z3
        modelNameToDescriptorMap.put("Z3BRgw", new Z3Bridge());

        //Bridge DIO1
        modelNameToDescriptorMap.put("D1BRgw", new DIO1Bridge());

        // Z3 Devices
        modelNameToDescriptorMap.put("Z3SMPGeneric", new Z3Plug());
        modelNameToDescriptorMap.put("Z3Sns-D", new Z3DoorSensor());

        // Legacy devices
        modelNameToDescriptorMap.put(SML_c9.MODEL_NAME, new SML_c9());
    }

    /**
     * Searches for a DeviceDescriptor for the device 'modelName', and create a new Device.
     *
     * @param modelName the name of the device
     * @return an instance of Device corresponding to the given model name, if a DeviceDescriptor
     * is link with this model name; null otherwise.
     */
    public static Device getNewDeviceFromModelName(String modelName) {
        // Returns null when the name is null or unknown. A null name logs twice: once inside
        // getDeviceDescriptor, and once here with "null" in the unknown-name message.
        Device device = null;
        DeviceDescriptor deviceDescriptor = getDeviceDescriptor(modelName);

        if (deviceDescriptor != null) {
            // Each call asks the shared descriptor for a Device. The descriptor itself is not
            // copied, so every device made this way has the same descriptor behind it.
            device = deviceDescriptor.getNewDevice();
        } else {
            Log.e("DeviceDescriptor", "getNewDeviceFromModelName() modelName unknown. modelName = " + modelName);
        }
        return device;
    }

    /**
     * Searches for a DeviceDescriptor for the device 'modelName'.
     *
     * @param modelName the name of the device
     * @return an instance of DeviceDescriptor corresponding to the given model name, if a
     * DeviceDescriptor is link with this model name; null otherwise.
     */
    public static DeviceDescriptor getDeviceDescriptor(String modelName) {
        DeviceDescriptor deviceDescriptor = null;

        // Checked before the map is touched, so a null name gets its own log line and returns
        // null.
        if (modelName == null) {
            Log.e("DeviceDescriptor", "getDeviceDescriptor() modelName is null");
            return null;
        }

        // An exact key match, so whitespace or case differences in modelName give null.
        deviceDescriptor = modelNameToDescriptorMap.get(modelName);

        // Both branches yield deviceDescriptor. The map's shared instance is returned as is, not a
        // clone.
        return (deviceDescriptor == null) ? null : deviceDescriptor;
    }

    /**
     * Searches for a DeviceDescriptor for the device 'productId'.
     *
     * @param productId The productId of the device
     * @return an instance of DeviceDescriptor corresponding to the given productId, if a
     * DeviceDescriptor is link with this product id; null otherwise.
     */
    public static DeviceDescriptor getDeviceDescriptorByProductId(byte[] productId) {
        // Only the first two bytes are read and later bytes are ignored. A three-byte array and a
        // two-byte array with the same leading bytes resolve to the same descriptor. A null or
        // one-byte array returns null without a lookup, and no bit is cleared here.
        if ((productId != null) && (productId.length >= 2)) {
            int productIdInt = ByteUtils.bytesToInt(productId[0], productId[1]);

            return productIdToDescriptorMap.get(productIdInt);
        }
        return null;
    }

    public static DeviceDescriptor getDeviceDescriptorByLegacyProductId(String productId) {
        // The constructor never registers a null key, so a null argument returns null, as does any
        // unregistered string.
        return legacyProductIdToDescriptorMap.get(productId);
    }

    /**
     * The base returns null, which keeps a descriptor out of the legacy map. Overrides run from
     * the constructor, with the limits noted there.
     */
    public String getLegacyProductId() {
        return null;
    }

    /**
     * Edits the caller's array in place: after the call its first byte has bit 4 cleared, even
     * when no descriptor matches. The cleared bytes then go through
     * getDeviceDescriptorByProductId, so only the first two bytes count. A null array or an
     * unknown ID yields false.
     */
    public static boolean isRCUDevice(byte[] productId) {
        // Clear bit 4 of the first byte before the lookup
        if (productId != null) {
            // An empty array throws ArrayIndexOutOfBoundsException here, because index 0 is
            // written before any length check.
            productId[0] = ByteUtils.setBitInByte(productId[0], 4, false);
        }

        DeviceDescriptor deviceDescriptor = getDeviceDescriptorByProductId(productId);
        if (deviceDescriptor != null) {
            return deviceDescriptor.isRCU();
        }

        return false;
    }

    /**
     * Unlike isRCUDevice, the bytes are looked up exactly as given, with no bit cleared and no
     * change to the caller's array. Null, short or unknown IDs return false.
     */
    public static boolean isMeshDevice(byte[] productId) {
        DeviceDescriptor deviceDescriptor = getDeviceDescriptorByProductId(productId);
        if (deviceDescriptor != null) {
            return deviceDescriptor.isMeshDevice;
        }

        return false;
    }

    /**
     * Makes the same in-place edit of the caller's first byte as isRCUDevice. Arrays.equals then
     * compares length and every byte, so an ID with extra trailing bytes does not match, even
     * though the two-byte lookups above would treat it like a two-byte one. An empty array throws
     * at the edit.
     */
    public static boolean isEGLOPIR(byte[] productId) {
        // Clear bit 4 of the first byte before the comparison
        if (productId != null) {
            productId[0] = ByteUtils.setBitInByte(productId[0], 4, false);
        }

        return Arrays.equals(productId, EPIRm.PRODUCT_ID);
    }

    /**
     * getNewDeviceFromModelName calls this once for every device it creates from a model name.
     */
    public abstract Device getNewDevice();

    public abstract int getIconResource();

    public abstract int getCoverResource();

    /**
     * The base returns null. getDeviceDescriptorByProductId never calls this; it reads
     * productIdToDescriptorMap.
     */
    public byte[] getProductId() {
        return null;
    }

    public Integer getProductIdAsInteger() {
        return null;
    }

    /**
     * toString returns this, so a descriptor in a log message or string concatenation shows as its
     * model name.
     */
    public abstract String getModelName();

    /**
     * Takes a Context to resolve text, as getCommercialName does, rather than using the context
     * field.
     */
    public abstract String getFriendlyName(Context context);

    /**
     * Builds the controller for a Device of this model; callers pass the device to be controlled.
     */
    public abstract DeviceController openController(Device device);

    /**
     * Returns the live list, not a copy, so changes through it reach isScheduleSupported and every
     * holder of this descriptor.
     */
    public ArrayList<String> getProperties() {
        return properties;
    }

    /**
     * Duplicates are kept. Adding "timer" twice stores it twice, and one removeProperty("timer")
     * then leaves a copy, so isScheduleSupported still returns true.
     */
    public void addProperty(String property) {
        properties.add(property);
    }

    public void removeProperty(String property) {
        // ArrayList.remove(Object) drops only the first equal entry and does nothing when the name
        // is absent.
        properties.remove(property);
    }

    public ArrayList<String> getPropertiesLessConnection() {
        return mPropertiesLessConnection;
    }

    public String getCommercialName(Context context) {
        // Uses the Context passed in, not the field. Every descriptor that does not override this
        // returns the same string resource.
        return context.getString(R.string.commercial_name_awox_wifi_product);
    }

    @Override
    public String toString() {
        // A subclass whose getModelName returns null makes toString return null as well.
        return getModelName();
    }

    @Override
    public DeviceDescriptor clone() {
        // super.clone copies fields by reference, so the clone shares the properties and
        // mPropertiesLessConnection lists with the original. Adding a property to the clone
        // changes the original too. The clone is not put in any map, because no constructor runs.
        DeviceDescriptor clone = null;
        try {
            // The class implements Cloneable, so Object.clone does not throw
            // CloneNotSupportedException here, and the method returns a non-null copy.
            clone = (DeviceDescriptor) super.clone();
        } catch (CloneNotSupportedException e) {
        }

        return clone;
    }

    public boolean isDoNeedInternetAccess() {
        // Reports doNeedInternetAccess only; doRequireInternetAccess is not consulted.
        return doNeedInternetAccess;
    }

    public boolean isRulesSupported() {
        return rulesSupported;
    }

    public boolean canBeResetFromApp() {
        return canBeResetFromApp;
    }

    public boolean isRCU() {
        return isRCU;
    }

    public boolean isFenrofenDevice() {
        return isFenrofenDevice;
    }

    public boolean hasPropertiesOffline() {
        return hasPropertiesOffline;
    }

    public boolean isElligibleForMeshEntryPoint() {
        return isElligibleForMeshEntryPoint;
    }

    public boolean isBluefiBridge() {
        return isBluefiBridge;
    }

    public boolean isBridgeRequired() {
        return isBridgeRequired;
    }

    /**
     * Returns -1 unless fixedWhiteTemperature has been assigned.
     */
    public int getFixedWhiteTemperature() {
        return fixedWhiteTemperature;
    }

    public boolean isScheduleSupported() {
        // True when any of the five names is in properties, matched by exact string equality. For
        // example, a list holding "program" gives true, while an empty list, or one with only
        // "Timer" in a different case, gives false.
        return properties.contains("timer") ||
                properties.contains("dawn_simulator") ||
                properties.contains("presence_simulator") ||
                properties.contains("nightlight") ||
                properties.contains("program");
    }

}
