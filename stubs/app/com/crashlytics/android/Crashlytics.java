/*
 * STAND-IN for Crashlytics (crash reporting service), which the registry does not serve
 * (README, "Stand-ins"). It keeps the user details it is given; nothing is sent.
 */
package com.crashlytics.android;

public class Crashlytics {
    private static String userEmail;
    private static String userName;

    public static void setUserEmail(String email) {
        userEmail = email;
    }

    public static void setUserName(String name) {
        userName = name;
    }
}
