/*
 * Declares the operations a gateware manager offers: config file names, device listing and lookup,
 * scanning, provider resource registration and per-provider actions for Tuya, Z3WS, L4H cloud and
 * MQTT, QVDP and DIO1, plus framework stop and reset. Asynchronous operations report back through
 * a GWListener or IGWDelegateListener rather than through return values.
 */
package com.melmelio.gateware;

import com.melmelio.gateware.resource.GWListener;
import com.melmelio.gateware.resource.GWResource;
import com.melmelio.gateware.resource.IGWDelegateListener;
import com.melmelio.gateware.resource.device.GWDevice;
import com.melmelio.gateware.resource.device.GWDeviceListener;
import com.melmelio.gateware.resource.device.IGWDevice;
import com.melmelio.gateware.resource.provisioning.DIO1BridgeResource;
import com.melmelio.gateware.resource.provisioning.DeviceProvisioningResource;
import com.melmelio.gateware.resource.provisioning.L4HCloudRemoteResource;
import com.melmelio.gateware.resource.provisioning.L4HMQTTRemoteResource;
import com.melmelio.gateware.resource.provisioning.L4HQVDPResource;
import com.melmelio.gateware.resource.provisioning.TuyaProvisioningResource;
import com.melmelio.gateware.resource.provisioning.Z3WSResource;

import java.util.Map;

public interface GatewareManagerInterface {
    /**
     * The scanner copies raw certificate and config resources onto the device under these target
     * file names.
     */
    String kConfigFileName_Ca_Cert = "";
    String kConfigFileName_Client_Cert = "client-cert.pem";
    String kConfigFileName_Client_Key = "client-key.pem";
    String kConfigFileName_Path = "ConfigPath.ini";
    String kConfigFileName_Gateware = "Gateware.ini";
    String kConfigFileName_GatewareServer = "GatewareServer.ini";

    boolean isStopping();

    String getBaseURL();

    Map<String, IGWDevice> getDeviceList();

    IGWDevice getDeviceByReference(String reference);

    void requestObserve(String reference);

    /**
     * The scanner passes null here before stopping the framework, to detach itself from device
     * events.
     */
    void setGWDeviceListener(GWDeviceListener listener);

    void scan(int duration, GWListener listener);

    void addProviderResource(GatewareManager.ProviderType providerType, GWResource gwResource);

    void unprovisionDevice(GWDevice device, GWListener listener);

    /**
     * The scanner starts the delegate only after the framework has started successfully; delegate
     * callbacks carry a type string and a JSON object.
     */
    void startProviderDelegate(IGWDelegateListener listener);

    void stopProviderDelegate(IGWDelegateListener listener);

    /**
     * The result arrives on the listener: the scanner treats onSuccess as stopped and onError as a
     * failed stop that can be retried.
     */
    void stopFramework(GWListener listener);

    /**
     * The scanner calls reset during deinit and then discards its manager reference.
     */
    void reset();

    void setDeviceProviderResource(DeviceProvisioningResource deviceProviderResource);

    void setTuyaProviderResource(TuyaProvisioningResource tuyaProvisioningResource);

    void setZ3WSResource(Z3WSResource z3WSResource);

    void z3wsScan(GWListener listener);

    void z3wsUnprovision(String reference, GWListener listener);

    void pushUri(String uri, GWListener listener);


    void setL4HCloudRemoteResource(L4HCloudRemoteResource l4hCloudRemoteResource);

    String l4hCloudAccountType();
    void l4hCloudDisconnect(GWListener listener);

    void setL4HMQTTRemoteResource(L4HMQTTRemoteResource l4hMQTTRemoteResource);

    void setL4HQVDPResource(L4HQVDPResource l4hQVDPRemoteResource);

    String l4hMQTTAccountType();
    void l4hMQTTUnprovision(GWListener listener);


    void dio1Provision(String routeFrequency, String downlinkDataLength, GWListener listener);
    void dio1Unprovision(String deviceReference, GWListener listener);
    void setDIO1BridgeResource(DIO1BridgeResource dio1BridgeResource);

    void diagnostic(String type, GWListener listener);
}
