/*
 * Describes one settings row by title, icon and action code. Its value is stored as the string "1"
 * or "0" and read back as a boolean.
 */
package com.veldera.tigervpn.datasets;

public class Setting {

    /**
     * The action codes are distinct ints from 1 to 14.
     */
    public final static int SYSTEM_SETTINGS = 1;
    public final static int TROUBLESHOOTING = 2;
    public final static int ACCOUNT_SETTINGS = 3;
    public final static int LOGOUT = 4;
    public final static int SORT_BY_NAME = 5;
    public final static int SHOW_FAVORITES_DEFAULT = 6;
    public final static int SUBMIT_REPORT = 7;
    public final static int VPN_STATUS = 8;
    public final static int HELP = 9;
    public final static int CHAT = 10;
    public final static int TCP_OVERRIDE = 11;
    public final static int EXPERT_MODE = 12;
    public final static int MESSAGES = 13;
    public final static int RATE_US = 14;

    public final String title;
    public final int icon;
    public final int action;
    /**
     * The default empty string reads as false in getValue.
     */
    public String value = "";

    public Setting(String title, int icon, int action) {
        this.title = title;
        this.icon = icon;
        this.action = action;
    }

    public void setValue(boolean enabled) {
        this.value = enabled ? "1" : "0";
    }

    /**
     * Only "1" is true. Any other string, including "", gives false.
     */
    public boolean getValue() {
        return this.value.equalsIgnoreCase("1");
    }

    /**
     * value is left out of the text.
     */
    @Override
    public String toString() {
        return "Setting{" +
                "title='" + title + '\'' +
                ", icon=" + icon +
                ", action=" + action +
                '}';
    }
}
