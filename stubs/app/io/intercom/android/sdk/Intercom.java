/*
 * STAND-IN for the Intercom SDK (support chat service), which the registry does not serve
 * (README, "Stand-ins"). Only the calls the app makes. It keeps the registered user and whether a
 * messenger was asked for; there is nobody to chat with here.
 */
package io.intercom.android.sdk;

import io.intercom.android.sdk.identity.Registration;

public class Intercom {
    private static final Intercom client = new Intercom();

    private Registration user;
    private String userHash;
    private String messengerShown;

    public static Intercom client() {
        return client;
    }

    public void registerIdentifiedUser(Registration registration) {
        user = registration;
    }

    public void setUserHash(String hash) {
        userHash = hash;
    }

    public void handlePushMessage() {
    }

    /**
     * Only records the request here; the Intercom SDK opens its messenger screen.
     */
    public void displayConversationsList() {
        messengerShown = "conversations";
    }

    public void displayMessageComposer() {
        messengerShown = "composer";
    }

    public void logout() {
        user = null;
        userHash = null;
    }

    public void reset() {
        logout();
    }

    public Registration getRegisteredUser() {
        return user;
    }

    /**
     * "conversations" or "composer" after a display call, else null.
     */
    public String getMessengerShown() {
        return messengerShown;
    }
}
