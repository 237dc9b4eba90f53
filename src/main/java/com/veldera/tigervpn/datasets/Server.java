/*
 * Models one VPN server parsed from a JSON object and written back to JSON, plus a ping value and
 * a resource name derived from the country. Equality compares host names only.
 */
package com.veldera.tigervpn.datasets;

import com.veldera.tigervpn.utils.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class Server {
    public String host_name;
    public String short_name;
    private String ip_address;
    private String customer_ip_address;
    public String verbose_name;
    public String country;
    public final String resource_name;
    /**
     * Starts at 999 and is never read from or written to JSON.
     */
    public int ping = 999;
    public boolean isFavorite;

    /**
     * resource_name is set after parsing because it needs country. If parsing stops before country
     * is set, country stays null and toLowerCase throws NullPointerException.
     */
    public Server(JSONObject data) {
        parseJSON(data);
        resource_name = "country_" + country.toLowerCase();
    }

    /**
     * Keys are read in order, so a missing key leaves it and every later field at its default. The
     * JSONException is logged and not rethrown.
     */
    private void parseJSON(JSONObject data) {
        try {
            host_name = data.getString("host_name");
            short_name = data.getString("short_name");
            ip_address = data.getString("ip_address");
            customer_ip_address = data.getString("customer_ip_address");
            verbose_name = data.getString("verbose_name");
            country = data.getString("country");
            isFavorite = data.getBoolean("is_favorite");
        } catch (JSONException e) {
            Log.printStackTrace(e);
        }
    }

    /**
     * ping and resource_name are left out, so a server rebuilt from this string recomputes
     * resource_name and resets ping to 999. Returns an empty string if a put fails.
     */
    public String toJSON() {
        JSONObject data = new JSONObject();
        try {
            data.put("host_name", host_name);
            data.put("short_name", short_name);
            data.put("ip_address", ip_address);
            data.put("customer_ip_address", customer_ip_address);
            data.put("verbose_name", verbose_name);
            data.put("country", country);
            data.put("is_favorite", isFavorite);
            return data.toString();
        } catch (JSONException e) {
            Log.printStackTrace(e);
            return "";
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        // Host names are compared ignoring case, so "US1" equals "us1".
        return ((Server) obj).host_name.equalsIgnoreCase(host_name);
    }

    @Override
    public String toString() {
        return "Server{" +
                "host_name='" + host_name + '\'' +
                ", short_name='" + short_name + '\'' +
                ", ip_address='" + ip_address + '\'' +
                ", customer_ip_address='" + customer_ip_address + '\'' +
                ", verbose_name='" + verbose_name + '\'' +
                ", country='" + country + '\'' +
                ", resource_name='" + resource_name + '\'' +
                ", ping=" + ping +
                ", isFavorite=" + isFavorite +
                '}';
    }
}
