package com.veldera.tigervpn.gcm;

/**
 * Constants for use across the preferences framework.
 */
public class QuickstartPreferences {

    public static final String REGISTRATION_COMPLETE = "registrationComplete";
    public static final String SENT_TOKEN_TO_SERVER = "sentTokenToServer";
}
