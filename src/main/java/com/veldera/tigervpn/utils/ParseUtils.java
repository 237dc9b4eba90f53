/*
 * Manages this device's Parse push channel subscriptions: one channel named after the username,
 * plus three pairs of opposing channels for the notification setting, the always-on setting and
 * the account type. Each pair method reads the current installation's "channels" list and drops
 * the opposite channel if it is listed. It then subscribes to the chosen channel. subscribeAll
 * applies all four settings in turn. unsubscribeAll removes every known channel and the username
 * from the installation and saves it once, instead of going through ParsePush.
 */
package com.veldera.tigervpn.utils;

import com.parse.ParseInstallation;
import com.parse.ParsePush;

import java.util.Arrays;
import java.util.List;

public class ParseUtils {

    /**
     * The username string is used unchanged as the channel name, so unsubscribeAll must later be
     * given the same string to remove it.
     */
    public static void subscribeChannelUsername(String username) {
        ParsePush.subscribeInBackground(username);
    }

    public static void unsubscribeChannelUsername(String username) {
        ParsePush.unsubscribeInBackground(username);
    }

    /**
     * Example: with true and a stored list holding "notifications_off", that channel is dropped
     * and "notifications_on" is joined.
     */
    public static void subscribeChannelNotification(boolean isNotificationOn) {
        // The list comes from the locally held installation and can be null before any channel
        // exists. A null or empty list skips the unsubscribe step.
        List<String> usersChannels = ParseInstallation.getCurrentInstallation().getList("channels");
        if (isNotificationOn) {
            if (usersChannels != null && usersChannels.size() > 0 && usersChannels.contains("notifications_off")) {
                ParsePush.unsubscribeInBackground("notifications_off");
            }
            if (usersChannels != null && usersChannels.size() > 0 && !usersChannels.contains("notifications_on")) {
                ParsePush.subscribeInBackground("notifications_on");
            } else {
                ParsePush.subscribeInBackground("notifications_on");
            }
        } else {
            if(usersChannels != null && usersChannels.size() > 0 && usersChannels.contains("notifications_on")) {
                ParsePush.unsubscribeInBackground("notifications_on");
            }
            if (usersChannels != null && usersChannels.size() > 0 && !usersChannels.contains("notifications_off")) {
                ParsePush.subscribeInBackground("notifications_off");
            } else {
                ParsePush.subscribeInBackground("notifications_off");
            }
        }
    }

    /**
     * Works like subscribeChannelNotification, but its channel names use hyphens ("always-on",
     * "always-off") rather than underscores.
     */
    public static void subscribeChannelAlwaysOn(boolean isAlwaysOn) {
        List<String> usersChannels = ParseInstallation.getCurrentInstallation().getList("channels");
        if (isAlwaysOn) {
            if (usersChannels != null && usersChannels.size() > 0 && usersChannels.contains("always-off")) {
                ParsePush.unsubscribeInBackground("always-off");
            }
            if (usersChannels != null && usersChannels.size() > 0 && !usersChannels.contains("always-on")) {
                ParsePush.subscribeInBackground("always-on");
            } else {
                ParsePush.subscribeInBackground("always-on");
            }
        } else {
            if(usersChannels != null && usersChannels.size() > 0 && usersChannels.contains("always-on")) {
                ParsePush.unsubscribeInBackground("always-on");
            }
            if (usersChannels != null && usersChannels.size() > 0 && !usersChannels.contains("always-off")) {
                ParsePush.subscribeInBackground("always-off");
            } else {
                ParsePush.subscribeInBackground("always-off");
            }
        }
    }

    /**
     * True selects "trial_account" and drops "premium_account"; false does the reverse.
     */
    public static void subscribeChannelAccountType(boolean isTrial) {
        // Every subscribe and unsubscribe here runs in the background with no callback, so this
        // method returns before the server reflects the change.
        List<String> usersChannels = ParseInstallation.getCurrentInstallation().getList("channels");
        if (isTrial) {
            if (usersChannels != null && usersChannels.size() > 0 && usersChannels.contains("premium_account")) {
                ParsePush.unsubscribeInBackground("premium_account");
            }
            if (usersChannels != null && usersChannels.size() > 0 && !usersChannels.contains("trial_account")) {
                ParsePush.subscribeInBackground("trial_account");
            } else {
                ParsePush.subscribeInBackground("trial_account");
            }
        } else {
            if(usersChannels != null && usersChannels.size() > 0 && usersChannels.contains("trial_account")) {
                ParsePush.unsubscribeInBackground("trial_account");
            }
            if (usersChannels != null && usersChannels.size() > 0 && !usersChannels.contains("premium_account")) {
                ParsePush.subscribeInBackground("premium_account");
            } else {
                ParsePush.subscribeInBackground("premium_account");
            }
        }
    }

    /**
     * Applies the username channel first, then each of the three paired settings.
     */
    public static void subscribeAll(String username, boolean isNotificationOn, boolean
            isAlwaysOn, boolean isTrialAccount) {
        subscribeChannelUsername(username);
        subscribeChannelNotification(isNotificationOn);
        subscribeChannelAlwaysOn(isAlwaysOn);
        subscribeChannelAccountType(isTrialAccount);
    }

    public static void unsubscribeAll(String username) {
        // The username is removed along with all six fixed channel names. Removal edits the
        // installation's list directly, so it takes effect only once the save below completes.
        ParseInstallation.getCurrentInstallation().removeAll("channels", Arrays.asList
                ("always-off", "always-on", "notifications_off", "notifications_on", "premium_account",
                        "trial_account", username));
        ParseInstallation.getCurrentInstallation().saveInBackground();
    }
}
