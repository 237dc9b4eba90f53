/*
 * Holds one VPN server's details as parsed data: its names, country, coordinates, addresses,
 * measured ping and flags for connection, update and trial. Implementing ClusterItem lets map
 * clustering place the server through getPosition. Implementing Serializable lets it be passed
 * around whole. toJsonObject and toString export most fields, but neither includes
 * customer_ip_address.
 */
package com.veldera.tigervpn.utils;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;

import java.io.Serializable;

import org.json.JSONObject;

public class ServerObject implements Serializable, ClusterItem {

    private String host_name;
    private String verbose_name;
    private String country;
    private String short_name;
    private double latitude;
    private double longitude;
    private String ip_address;
    private String customer_ip_address;
    /**
     * Starts at 999 so a server with no ping result yet sorts or shows as the slowest until
     * setPing_time replaces it.
     */
    private int ping_time = 999;
    private boolean isConnected;
    private boolean updateTime;
    private boolean trial;

    public void setUpdateTime(boolean update) {
        this.updateTime = update;
    }

    public boolean isUpdateTime() {
        return updateTime;
    }

    public void setHost_name(String host_name) {
        this.host_name = host_name;
    }

    public void setVerbose_name(String verbose_name) {
        this.verbose_name = verbose_name;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setShort_name(String short_name) {
        this.short_name = short_name;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setCustomer_ip_address(String customer_ip_address) {
        this.customer_ip_address = customer_ip_address;
    }

    public void setConnected(boolean connected) {
        isConnected = connected;
    }

    public void setPing_time(int ping_time) {
        this.ping_time = ping_time;
    }

    public void setIp_address(String ip_address) {
        this.ip_address = ip_address;
    }

    public String getCountry() {
        return country;
    }

    public String getHost_name() {
        return host_name;
    }

    public String getShort_name() {
        return short_name;
    }

    public String getVerbose_name() {
        return verbose_name;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getIp_address() {
        return ip_address;
    }

    /**
     * This getter's name differs from its setter's casing (setCustomer_ip_address). The value is
     * not written by toJsonObject or toString.
     */
    public String getCustomerIp_address() {
        return customer_ip_address;
    }

    public int getPing_time() {
        return ping_time;
    }

    public boolean isConnected() {
        return isConnected;
    }

    @Override
    public LatLng getPosition() {
        return new LatLng(latitude, longitude);
    }

    public boolean getTrial(){
        return trial;
    }

    public void setTrial(boolean trial){
        this.trial = trial;
    }

    /**
     * If a put throws, for example on a NaN or infinite latitude, the error is logged. The partly
     * filled object is returned instead of null.
     */
    public JSONObject toJsonObject() {
        JSONObject params = new JSONObject();
        try {
            params.put("host_name", host_name);
            params.put("verbose_name", verbose_name);
            params.put("country", country);
            params.put("short_name", short_name);
            params.put("latitude", latitude);
            params.put("longitude", longitude);
            params.put("ip_address", ip_address);
            params.put("ping_time", ping_time);
            params.put("isConnected", isConnected);
            // The updateTime flag is written under the key "updateTrial", so any reader of this
            // JSON must use that key.
            params.put("updateTrial", updateTime);
            params.put("trial", trial);
        } catch (Exception e) {
            Log.d("cannot convert to json object: " + e.getMessage());
        }

        return params;
    }

    /**
     * Comma-joined in field order, ending with updateTime and trial. Null strings print as "null".
     */
    public String toString() {
        return host_name + ", " + verbose_name + ", " + country + ", " + short_name + ", " + latitude + ", "
                + longitude + ", " + ip_address + ", " + ping_time + ", " + isConnected + ", " + updateTime +
                ", " + trial;
    }
}
