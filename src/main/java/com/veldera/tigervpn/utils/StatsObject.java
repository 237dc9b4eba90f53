/*
 * Plain serializable record of one VPN session, holding the user, server, protocol, addresses,
 * start and end times, byte counts and session identifier. Every field has a matching getter and
 * setter with no checks or conversion. StatsAdapter reads the server name, start time, byte counts
 * and duration from it to build each list row.
 */
package com.veldera.tigervpn.utils;

import java.io.Serializable;

public class StatsObject implements Serializable {

    private String vpn_user;
    private String vpn_user_username;
    private int vpn_user_external_id;
    private String vpn_server;
    private String vpn_protocol;
    /**
     * Kept as text. StatsAdapter.formatDate expects at least 19 characters here, with the date in
     * the first ten and the time in characters 11 to 18.
     */
    private String start_time;
    private String end_time;
    private String ip_address;
    private String vpn_ip_address;
    /**
     * StatsAdapter adds bytes_in to bytes_out and shows the total with decimal units.
     */
    private long bytes_in;
    private long bytes_out;
    /**
     * Read by StatsAdapter.formatDays as a count of seconds.
     */
    private long session_duration;
    private String session_id;

    public String getVpn_user() {
        return vpn_user;
    }

    public void setVpn_user(String vpn_user) {
        this.vpn_user = vpn_user;
    }

    public String getVpn_user_username() {
        return vpn_user_username;
    }

    public void setVpn_user_username(String vpn_user_username) {
        this.vpn_user_username = vpn_user_username;
    }

    public int getVpn_user_external_id() {
        return vpn_user_external_id;
    }

    public void setVpn_user_external_id(int vpn_user_external_id) {
        this.vpn_user_external_id = vpn_user_external_id;
    }

    public String getVpn_server() {
        return vpn_server;
    }

    public void setVpn_server(String vpn_server) {
        this.vpn_server = vpn_server;
    }

    public String getVpn_protocol() {
        return vpn_protocol;
    }

    public void setVpn_protocol(String vpn_protocol) {
        this.vpn_protocol = vpn_protocol;
    }

    public String getStart_time() {
        return start_time;
    }

    public void setStart_time(String start_time) {
        this.start_time = start_time;
    }

    public String getEnd_time() {
        return end_time;
    }

    public void setEnd_time(String end_time) {
        this.end_time = end_time;
    }

    public String getIp_address() {
        return ip_address;
    }

    public void setIp_address(String ip_address) {
        this.ip_address = ip_address;
    }

    public String getVpn_ip_address() {
        return vpn_ip_address;
    }

    public void setVpn_ip_address(String vpn_ip_address) {
        this.vpn_ip_address = vpn_ip_address;
    }

    public long getBytes_in() {
        return bytes_in;
    }

    public void setBytes_in(long bytes_in) {
        this.bytes_in = bytes_in;
    }

    public long getBytes_out() {
        return bytes_out;
    }

    public void setBytes_out(long bytes_out) {
        this.bytes_out = bytes_out;
    }

    public long getSession_duration() {
        return session_duration;
    }

    public void setSession_duration(long session_duration) {
        this.session_duration = session_duration;
    }

    public String getSession_id() {
        return session_id;
    }

    public void setSession_id(String session_id) {
        this.session_id = session_id;
    }
}
