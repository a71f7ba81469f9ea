/*
 * Static helpers that reach the gateway manager through the DeviceScanner singleton and send it
 * PUT requests. switchState builds a device switch path from the given id, and setEvent builds a
 * local-control path under the manager's L4HQVDP resource. Both build their JSON body by string
 * concatenation, only log the response in the callback, and print any exception instead of passing
 * it to the caller.
 */
package com.melmelio.core.qvdp;

import android.util.Log;

import com.melmelio.core.DeviceScanner;
import com.melmelio.gateware.GatewareManager;
import com.melmelio.jawGateware.CGWRequest;
import com.melmelio.jawGateware.GWRequestResponse;

public class GatewareStatic {
    
    public static void startGW() {
        DeviceScanner.getInstance().getGatewareScanner().startScan();
    }

    public static GatewareManager getGWManager() {
        return DeviceScanner.getInstance().getGatewareScanner().getGatewareManager();
    }

    public static void switchState(String qvdpId, boolean value) {

        try {
            GatewareManager gwManager = getGWManager();

            // The callback only logs the result text; the caller learns nothing about success or
            // failure.
            CGWRequest request = new CGWRequest(gwManager.getGWHandler()) {
                @Override
                public void RequestCallback(GWRequestResponse response) {
                    Log.e("GatewareStatic", "CGWRequest callback:" + response.getResultString());
                }
            };

            String url = "/v1/devices/"+qvdpId+"/switch";
            // The flag is sent as a number: true gives {"value": 1}.
            String data = "{\"value\": "+(value ? "1" : "0")+"}";
            gwManager.getGWHandler().RequestPUT(url, data, request);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public static void setEvent(String eventName, String eventData) {
        try {
            GatewareManager gwManager = getGWManager();

            CGWRequest request = new CGWRequest(gwManager.getGWHandler()) {
                @Override
                public void RequestCallback(GWRequestResponse response) {
                    Log.e("GatewareStatic", "CGWRequest callback:" + response.getResultString());
                }
            };

            // Thrown into this method's own catch, so a missing resource prints a stack trace and
            // sends no request.
            if (getGWManager().getL4HQVDPResource() == null) {
                throw new Exception("l4HQVDPResource was not defined");
            }

            String url = getGWManager().getL4HQVDPResource().getFullHref() + "/qvdplocalcontrol";
            // eventName goes inside quotes as is, while eventData is inserted unquoted, so
            // eventData must itself be JSON text such as {} or "x".
            String data = "{\"action\": \"event\", \"params\": { \"type\": \"" + eventName + "\", \"data\": " + eventData + " }}";
            Log.i("GatewareStatic", "setEvent: " + url + "  " + data);
            gwManager.getGWHandler().RequestPUT(url, data, request);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
