/*
 * STAND-IN for the Intercom SDK's user registration (README, "Stand-ins").
 */
package io.intercom.android.sdk.identity;

public class Registration {
    private String email;
    private String userId;

    public Registration withEmail(String email) {
        this.email = email;
        return this;
    }

    public Registration withUserId(String userId) {
        this.userId = userId;
        return this;
    }
}
