/*
 * Holds static helpers for network state on Android: connection checks, Wi-Fi details and setup,
 * binding the process to a network, IP formatting and access-point name tests. There are two
 * reachability tests. isInternetAccessWorking sends an asynchronous HTTP GET through one shared
 * Volley queue and reports through InternetAccessListener. isWifiConnectedToInternet blocks while
 * a single ping runs. stickToWifiConnexion and resetStickyWifiPreference work as a pair: the first
 * binds the whole process to the next available Wi-Fi network, and the second clears that binding.
 * The lazily built queue is the only state kept between calls.
 */
package com.melmelio.core.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.melmelio.smart.control.common.Log;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;

/**
* Utility targeting Internet connection management
*/

public final class InternetUtils {

    public static final String TAG = "InternetUtils";

    public static final String CHECK_INTERNET_ACCESS_URL = "https://www.yahoo.com";

    /**
     * These are prefixes, not full names: the access-point tests below compare SSIDs against them
     * with startsWith.
     */
    public static final String AWOX_ACCESS_POINT_SSID = "APConfig";
    public static final String AWOX_ACCESS_POINT_SSID_OLD = "Awoxconfig";
    public static final String FENROFEN_ACCESS_POINT_SSID = "STRN";
    public static final String TUYA_ACCESS_POINT_SSID = "SmartLife";

    /**
     * isUnknownSSID matches both the bare placeholder and the angle-bracketed one.
     */
    public static final String UNKOWN_SSID = "unknown ssid";
    public static final String UNKOWN_SSID_BRACKET = "<unknown ssid>";

    /**
     * Created on first use inside isInternetAccessWorking, under the class lock, then reused by
     * every later call.
     */
    private static RequestQueue sRequestQueue;

    /**
     * Reports only whether the Wi-Fi network, or failing that the mobile network, is in the
     * connected state; it does not check that any remote host answers.
     */
    public static boolean isInternetAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        boolean isWiFi = activeNetwork.isConnected();
        if(!isWiFi) {
            activeNetwork = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if(activeNetwork!=null) {
                isWiFi = activeNetwork.isConnected();
            }
        }
        return isWiFi;
    }

    /**
     * COMPLETED means the supplicant has finished associating and authenticating with an access
     * point; any other state, including ones partway through the handshake, gives false. It says
     * nothing about IP setup or Internet access.
     */
    public static boolean isWifiAvailable(Context context) {
        WifiManager manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = manager.getConnectionInfo();
        if (wifiInfo.getSupplicantState() == SupplicantState.COMPLETED) {
            return true;
        }
        return false;
    }

    /**
* Uses reflection to extract SSID bytes.
*
* @param info The WiFiInfo object to be extracted of its bytes.
* @return The extracted bytes or null if anything went wrong.
*/
    public static byte[] getOriginalSsidBytes(WifiInfo info) {
        byte[] originalSsid = null;
        Method method;
        try {
            method = info.getClass().getMethod("getWifiSsid");
            method.setAccessible(true);
            // If wifiSsid is null, the next getClass throws NullPointerException, which is caught
            // like the reflection errors, so the result stays null.
            Object wifiSsid = method.invoke(info);

            method = wifiSsid.getClass().getMethod("getOctets");
            method.setAccessible(true);
            originalSsid = (byte [])method.invoke(wifiSsid);

        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        return originalSsid;
    }

    public static void connectOperatingSystemToWifiAccessPoint(String ssid, String password, WifiManager wifiManager) {
        WifiConfiguration wifiConfiguration = new WifiConfiguration();

        // WifiConfiguration expects text SSIDs and passphrases wrapped in double quotes, and the
        // lookup below compares against the same quoted form.
        wifiConfiguration.SSID = "\"" + ssid + "\"";
        wifiConfiguration.preSharedKey = "\"" + password + "\"";

        wifiManager.addNetwork(wifiConfiguration);

        try {
            List<WifiConfiguration> list = wifiManager.getConfiguredNetworks();
            // Only the first configured network with the quoted SSID is used: disconnect,
            // enableNetwork with disableOthers set to true, then reconnect switches the device to
            // it. If nothing matches, the current connection is left as it is.
            for (WifiConfiguration config : list) {
                if (config.SSID != null && config.SSID.equals("\"" + ssid + "\"")) {
                    wifiManager.disconnect();
                    wifiManager.enableNetwork(config.networkId, true);
                    wifiManager.reconnect();

                    break;
                }
            }
        } catch (SecurityException ex) {
            //TODO handle case of Android SDK < 23
            Log.e(TAG, "TODO handle case of Android SDK < 23");
            Log.e(TAG, ex.getMessage());
        }
    }

    /**
     * Asks the system for a Wi-Fi network and, once one is available, routes all of this process's
     * traffic through it. It uses bindProcessToNetwork from Android M on and
     * setProcessDefaultNetwork on Lollipop, and does nothing below Lollipop. The binding lasts
     * until resetStickyWifiPreference is called.
     */
    @TargetApi(21)
    public static void stickToWifiConnexion(Context context) {
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            final ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkRequest.Builder builder = new NetworkRequest.Builder();
            builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI); //set the transport type do WIFI
            try {
                ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {
                    @Override
                    public void onAvailable(Network network) {
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                            manager.bindProcessToNetwork(network);
                        } else {
                            //This method was deprecated in API level 23
                            ConnectivityManager.setProcessDefaultNetwork(network);
                        }
                        // Unregistering inside the callback means the binding happens once, for
                        // the first network reported, and releases the request.
                        manager.unregisterNetworkCallback(this);
                    }
                };
                manager.requestNetwork(builder.build(), networkCallback);
            }catch(SecurityException ex){
                //TODO handle case of Android SDK < 23
                Log.e(TAG, ex.getMessage());
            }
        }
    }

    /**
     * Passing null clears the binding made by stickToWifiConnexion, so traffic goes back to the
     * system default network.
     */
    public static void resetStickyWifiPreference(Context context){
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            final ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            manager.bindProcessToNetwork(null);
        } else if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            //This method was deprecated in API level 23
            ConnectivityManager.setProcessDefaultNetwork(null);
        }
    }

    /**
     * Strips one pair of surrounding double quotes, the form in which WifiInfo returns SSIDs, so
     * "Home" in quotes becomes Home. A lone quote character has length 1 and is returned
     * unchanged, and so is null.
     */
    public static String removeQuote(String str) {
        if (str != null && str.length() >= 2 && str.startsWith("\"") && str.endsWith("\"")) {
            return str.substring(1, str.length() - 1);
        } else {
            return str;
        }
    }

    /**
     * Takes the low byte as the first octet, the order DhcpInfo uses for its addresses: 0x0101A8C0
     * gives bytes C0, A8, 01, 01, which is 192.168.1.1.
     */
    public static InetAddress intToInetAddress(int hostAddress) {
        byte[] addressBytes = { (byte)(0xff & hostAddress),
                (byte)(0xff & (hostAddress >> 8)),
                (byte)(0xff & (hostAddress >> 16)),
                (byte)(0xff & (hostAddress >> 24)) };

        try {
            return InetAddress.getByAddress(addressBytes);
        } catch (UnknownHostException e) {
            // getByAddress only throws when the array length is not 4 or 16, and this array always
            // has 4 bytes.
            throw new AssertionError();
        }
    }

    public static String intToIp(int i) {
        return (i >> 24 & 0xFF) + "." +
                ((i >> 16 ) & 0xFF) + "." +
                ((i >> 8 ) & 0xFF) +  "." +
                ( i & 0xFF) ;
    }

    public static String getIpAddress(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcp = wifiManager.getDhcpInfo();

        // An InetAddress built without a host name prints as /a.b.c.d, and substring(1) drops the
        // leading slash.
        String ipAddressString = InternetUtils.intToInetAddress(dhcp.ipAddress).toString().substring(1);

        return ipAddressString;
    }

    /**
     * A case-sensitive prefix test against three prefixes; a null ssid throws
     * NullPointerException.
     */
    public static boolean isAwoxDeviceAccessPoint(String ssid) {
        if(ssid.startsWith(AWOX_ACCESS_POINT_SSID)
                || ssid.startsWith(TUYA_ACCESS_POINT_SSID)
                || ssid.startsWith(AWOX_ACCESS_POINT_SSID_OLD)) {
            return true;
        }
        return false;
    }

    public static boolean isFenrofenCameraAccessPoint(String ssid) {
        if(ssid.startsWith(FENROFEN_ACCESS_POINT_SSID)) {
            return true;
        }
        return false;
    }

    /**
     * Called once per isInternetAccessWorking call, and Volley delivers it on the main thread by
     * default.
     */
    public interface InternetAccessListener {
        void hasInternet(Boolean hasInternet);
    }
    /**
     * One shared queue serves all calls. Any success response reports true, and any Volley error
     * reports false.
     */
    public static void isInternetAccessWorking(Context context, final InternetAccessListener listener) {
        // the check_internet_access_url setting, when the app has one
        int setting = context.getResources().getIdentifier("check_internet_access_url", "string", context.getPackageName());
        StringRequest stringRequest = new StringRequest(Request.Method.GET, setting != 0 ? context.getString(setting) : CHECK_INTERNET_ACCESS_URL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        listener.hasInternet(true);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                listener.hasInternet(false);
            }
        });

        RequestQueue requestQueue;
        // The lock makes concurrent first calls share a single queue. The application context
        // keeps the queue from holding on to a shorter-lived context.
        synchronized (InternetUtils.class) {
            if (sRequestQueue == null) {
                sRequestQueue = Volley.newRequestQueue(context.getApplicationContext());
            }
            requestQueue = sRequestQueue;
        }
        requestQueue.add(stringRequest);
    }

    /**
     * Blocks the calling thread until one ping to a fixed host exits; an exit code of 0 means a
     * reply came back. The result starts true and ends false when no active network is connected,
     * when ping exits with another code, or when starting or waiting on the process throws.
     */
    public static boolean isWifiConnectedToInternet(Context context) {
        boolean isOnline = true;

        ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();

        //online Wifi info
        if (info != null && info.isConnected()) {
            Process process = null;
            try {
                //Pinging yahoo website
                process = Runtime.getRuntime().exec(
                        "ping -c 1 www.yahoo.com");
                int val = process.waitFor();
                isOnline = (val == 0);
            } catch (Exception e) {
                isOnline = false;
            } finally {
                if (process != null) {
                    try {
                        // Closing all three streams and then destroying the process frees its
                        // pipes and handle, whether the ping succeeded or not.
                        process.getOutputStream().close();
                        process.getInputStream().close();
                        process.getErrorStream().close();
                    } catch (IOException ignored) {
                    }
                    process.destroy();
                }
            }
        } else {
            isOnline = false;
        }
        return isOnline;
    }

    public static boolean isUnknownSSID(String ssid) {
        return UNKOWN_SSID.equals(ssid) || UNKOWN_SSID_BRACKET.equals(ssid);
    }

    /**
     * Returns true when the GPS or network provider is enabled. Otherwise, from KitKat on, it
     * reads the LOCATION_MODE setting and returns true for any mode above off. If that setting is
     * missing, or on older versions, the mode stays off and the result is false.
     */
    public static boolean isLocationEnabled(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean enabled = (lm.isProviderEnabled(LocationManager.GPS_PROVIDER) || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
        if(!enabled){
            int locationMode = Settings.Secure.LOCATION_MODE_OFF;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                try {
                    locationMode = Settings.Secure.getInt(context.getContentResolver(),
                            Settings.Secure.LOCATION_MODE);
                } catch (Settings.SettingNotFoundException e){
                    e.printStackTrace();
                }
            }
            return (locationMode > Settings.Secure.LOCATION_MODE_OFF);
        }
        return enabled;
    }
}
