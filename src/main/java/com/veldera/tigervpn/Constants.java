/*
 * Holds the strings the rest of the app shares: the name of the preferences file and its keys, the
 * broadcast actions, and the full URLs of the v1 API endpoints. Each URL is API_BASE plus a fixed
 * path. All of them are built once, when the class is first initialized, so changing the system
 * property after that point changes none of them.
 */
package com.veldera.tigervpn;

/**
 * Preference keys, broadcast actions and API addresses of the older network layer
 * (utils/NetworkUtils). API_BASE is the one place that reads the API-base setting: the system
 * property "tigervpn.api.base" points every request of both network layers elsewhere.
 */
public class Constants {

    /**
     * Read once, at class initialization. Every *_API field below and Net's v3 base are built from
     * it, so the property must be set before anything touches this class. The default ends with a
     * slash and each path below starts without one, so an override must also end with '/'.
     */
    public static final String API_BASE = System.getProperty("tigervpn.api.base", "https://www.service.example/");

    // shared preferences
    public static final String SHARED_PREFS = "tigervpn_prefs";
    /**
     * These are key names inside the SHARED_PREFS file. Renaming one leaves the value already
     * stored under the old name unread on existing installs.
     */
    public static final String SHARED_PREFS_TOKEN = "token";
    public static final String SHARED_PREFS_VPN_USR = "vpn_username";
    public static final String SHARED_PREFS_VPN_PWD = "vpn_password";
    public static final String SHARED_PREFS_LOGGED_IN = "logged_in";
    public static final String SHARED_PREFS_USER_MAIL = "user_mail";
    public static final String SHARED_PREFS_ISTRIAL = "is_trial";
    public static final String SHARED_PREFS_MAX_DATA = "max_data";
    public static final String SHARED_PREFS_REMAINING_DATA = "remaining_data";
    public static final String SHARED_PREFS_AUTOCONNECT = "autoconnect";
    public static final String SHARED_PREFS_NOTIFICATIONS = "notifications";
    public static final String SHARED_PREFS_LAST_VPN = "last_vpn";
    public static final String SHARED_PREFS_LAST_VPN_FULL = "last_vpn_full";
    public static final String SHARED_PREFS_LAST_VPN_DATE = "last_vpn_date";
    public static final String SHARED_PREFS_LAST_VPN_COUNTRY = "last_vpn_country";
    public static final String SHARED_PREFS_LAST_VPN_STATUS = "last_vpn_status";
    public static final String SHARED_PREFS_SENT_BUG_TIME = "sent_bug_time";

    /** Signature permission held by this app alone: receivers registered with it hear only the app's own broadcasts. */
    public static final String BROADCAST_PERMISSION = "com.veldera.tigervpn.permission.BROADCAST";

    // broadcast actions
    public static final String LOGIN_OP = "com.veldera.tigervpn.LOGIN_OP";
    /**
     * Like LOGIN_OP, each action is the package name plus the operation. Sender and receiver must
     * use the same constant, since an intent filter matches the exact string.
     */
    public static final String REGISTER_OP = "com.veldera.tigervpn.REGISTER_OP";
    public static final String LOGOUT_OP = "com.veldera.tigervpn.LOGOUT_OP";
    public static final String REFRESH_OP = "com.veldera.tigervpn.REFRESH_OP";
    public static final String SERVERS_OP = "com.veldera.tigervpn.SERVERS_OP";
    public static final String SERVERS_OP_SOLO = "com.veldera.tigervpn.SERVERS_OP_SOLO";
    public static final String OPENVPN_OP = "com.veldera.tigervpn.OPENVPN_OP";
    public static final String CERT_OP = "com.veldera.tigervpn.CERT_OP";
    public static final String PING_SINGLE_OP = "com.veldera.tigervpn.PING_SINGLE_OP";
    public static final String PING_ONLOAD_OP = "com.veldera.tigervpn.PING_ONLOAD_OP";
    public static final String PING_REQUEST_OP = "com.veldera.tigervpn.PING_REQUEST_OP";
    /**
     * The constant's name and its string are spelled differently. Code refers to the name, while
     * receivers see the string.
     */
    public static final String SESSIONS_BY_MONYH_OP = "com.veldera.tigervpn.SESSIONS_BY_MONTH_OP";
    public static final String SESSIONS_STATS_OP = "com.veldera.tigervpn.SESSIONS_STATS_OP";
    public static final String GET_IP_OP = "com.veldera.tigervpn.GET_IP_OP";
    public static final String OVERALL_OP = "com.veldera.tigervpn.OVERALL_OP";
    public static final String PASSWORD_RECOVERY_OP = "com.veldera.tigervpn.PASSWORD_RECOVERY_OP";
    public static final String ACCOUNT_INFO_OP = "com.veldera.tigervpn.ACCOUNT_INFO_OP";
    public static final String TOKEN_INFO_OP = "com.veldera.tigervpn.TOKEN_INFO_OP";
    public static final String UPGRADE_ACCOUNT_OP = "com.veldera.tigervpn.UPGRADE_ACCOUNT_OP";
    public static final String DEBUG_LOG_OP = "com.veldera.tigervpn.DEBUG_LOG_OP";

    // API
    public static final String LOGIN_API = API_BASE + "api/v1/login";
    /**
     * All of these use the v1 path. Net builds its own v3 URLs from the same API_BASE, so both
     * network layers move together when the base is overridden.
     */
    public static final String REGISTER_API = API_BASE + "api/v1/register";
    public static final String REGISTER_API_NEW = API_BASE + "api/v1/register-new";
    public static final String LOGOUT_API = API_BASE + "api/v1/logout";
    public static final String REFRESH_API = API_BASE + "api/v1/token/refresh";
    public static final String SERVERS_API = API_BASE + "api/v1/servers";
    public static final String OPENVPN_API = API_BASE + "api/v1/openvpn";
    public static final String CERT_API = API_BASE + "api/v1/certificate";
    public static final String MONTHS_API = API_BASE + "api/v1/sessions/months";
    public static final String SESSIONS_BY_MONTH_API = API_BASE + "api/v1/sessions";
    public static final String GET_IP_API = API_BASE + "api/v1/ip";
    public static final String OVERALL_API = API_BASE + "api/v1/statistics";
    public static final String PASSWORD_RECOVERY_API = API_BASE + "api/v1/password-recovery";
    public static final String ACCOUNT_INFO_API = API_BASE + "api/v1/account";
    public static final String TOKEN_INFO_API = API_BASE + "api/v1/token";
    public static final String UPGRADE_ACCOUNT_API = API_BASE + "api/v1/upgrade";
    public static final String DEBUG_LOG_API = API_BASE + "api/v1/debug-log";
}
