/*
 * Represents one scanned access point with its SSID, auth mode and signal strength. Two networks
 * are equal exactly when their SSIDs match, so hashed collections keep one entry per SSID.
 */
package com.melmelio.core.model;

/*
 * This class represents an access point, but the naming 'Wifi Network' is better understandable 
 */
public class WifiNetwork {
    
    public static String OPEN_AUTH_STRING = "open";
    
    String auth;
    public String SSID;
    int RSSI;
    
    public WifiNetwork(String ssid, String authmode, int rssi){
        this.SSID = ssid;
        this.auth = authmode;
        // Stores the absolute value, so an RSSI of -70 is kept as 70. setRSSI stores whatever
        // value it is given.
        this.RSSI = Math.abs(rssi);
    }
    
    public boolean isOpen(){
        // Exact, case-sensitive match against "open". auth must not be null here, or equals throws
        // a NullPointerException.
        return this.auth.equals(OPEN_AUTH_STRING);
    }
    
    @Override
    public boolean equals(Object obj){
        if(obj == null || !(obj instanceof WifiNetwork) )
            return  false;
        
        String otherSSID = ((WifiNetwork) obj).SSID;
        // Compares SSID only; auth and RSSI are ignored. Two null SSIDs count as equal.
        return this.SSID == null ? otherSSID == null : this.SSID.equals(otherSSID);
    }
    
    @Override
    public int hashCode() {
        // Consistent with equals, which also uses SSID. A null SSID throws a NullPointerException
        // here.
        return this.SSID.hashCode();
    }
    
    public String getSSID() {
        return SSID;
    }
    
    public String getAuth() {
        return auth;
    }
    
    public int getRSSI() {
        return RSSI;
    }
    
    public void setSSID(String ssid){
        this.SSID = ssid;
    }
    
    public void setAuth(String auth){
        this.auth = auth;
    }
    
    public void setRSSI(int rssi){
        this.RSSI = rssi;
    }
}
