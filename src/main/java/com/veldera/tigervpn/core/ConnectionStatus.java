package com.veldera.tigervpn.core;

/**
 * The levels of a VPN connection, as the screens and the engine report them.
 */
public enum ConnectionStatus {
    LEVEL_CONNECTED,
    LEVEL_CONNECTING_SERVER_REPLIED,
    LEVEL_CONNECTING_NO_SERVER_REPLY_YET,
    LEVEL_START,
    LEVEL_WAITING_FOR_USER_INPUT,
    LEVEL_NONETWORK,
    /**
     * VpnStatus starts at this level until the first state update.
     */
    LEVEL_NOTCONNECTED,
    LEVEL_AUTH_FAILED,
    UNKNOWN_LEVEL
}
