/*
 * Checks rules apart from any screen: a stored setting survives setDefaultValues, DateUtils turns
 * an expiry and a server clock offset into whole days and a percent kept within 0 to 100, and
 * importConfig builds a profile from a config file or returns null when it has no remote line.
 */
package com.veldera.tigervpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.veldera.tigervpn.datasets.Setting;
import com.veldera.tigervpn.utils.DateUtils;
import com.veldera.tigervpn.utils.ImportProfile;
import com.veldera.tigervpn.utils.SessionManager;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The rules the jobs rest on: defaults, days-left arithmetic, config import. */
public class RulesTest extends AppTest {
    /**
     * One day in milliseconds, 86,400,000; the long literal keeps products such as 30 * DAY
     * (2,592,000,000) from overflowing int.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    /**
     * Formats a time as a UTC timestamp to whole seconds, so the milliseconds of the argument are
     * dropped.
     */
    private static String date(long time) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ENGLISH);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(time));
    }

    @Test
    public void defaultsFillOnlyWhatIsNotStored() {
        SessionManager session = SessionManager.getInstance(RuntimeEnvironment.getApplication());
        // Setting 5 is stored as true before the defaults run; it must still read "1" afterwards,
        // while 6 and 12 read their defaults.
        Setting sort = new Setting("", 0, 5);
        sort.setValue(true);
        session.saveSetting(sort);
        session.setDefaultValues();
        assertEquals("1", session.getSettingValue(5));
        assertEquals("0", session.getSettingValue(6));
        assertEquals("1", session.getSettingValue(12));
    }

    @Test
    public void daysLeftFollowTheServerClockAndThePercentStaysInRange() {
        long now = System.currentTimeMillis();
        // The extra minute covers the milliseconds date() drops; with the server a day ahead,
        // about two days remain, which the cast below truncates to 2.
        String expires = date(now + 3 * DAY + 60000);
        float serverAhead = DateUtils.getTimeDifference(date(now + DAY));
        assertEquals(2, (int) DateUtils.getDaysLeft(expires, serverAhead));
        assertEquals(3, (int) DateUtils.getDaysLeft(date(now), expires));
        // 2 of 7 days is about 28.6 percent, expected as 28; an expiry a day past gives 0, and 30
        // days of 7 gives 100.
        assertEquals(28, DateUtils.getDaysLeftAsPercent(expires, serverAhead, 7));
        assertEquals(0, DateUtils.getDaysLeftAsPercent(date(now - DAY), 0, 7));
        assertEquals(100, DateUtils.getDaysLeftAsPercent(date(now + 30 * DAY), 0, 7));
    }

    @Test
    public void importReadsRemoteProtoAndFilesAndRefusesAConfigWithoutRemote() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File dir = context.getFilesDir();
        try (FileWriter out = new FileWriter(new File(dir, "pass.txt"))) {
            out.write("user\nsecret\n");
        }
        File config = new File(dir, "a.ovpn");
        try (FileWriter out = new FileWriter(config)) {
            // The remote line carries the protocol, so tcp-client must leave mUseUdp false; the
            // relative ca and auth-user-pass names resolve against the files directory, where
            // pass.txt holds the user on its first line and the password on its second.
            out.write("client\nremote vpn.example 443 tcp-client\nca ca.crt\nauth-user-pass pass.txt\n");
        }
        VpnProfile profile = com.veldera.tigervpn.core.ProfileManager.get(context, ImportProfile.importConfig(context, config, "a"));
        assertEquals("vpn.example:443", profile.mServerName + ":" + profile.mServerPort);
        assertFalse(profile.mUseUdp);
        assertEquals(new File(dir, "ca.crt").getAbsolutePath(), profile.mCaFilename);
        assertEquals("user/secret", profile.mUsername + "/" + profile.mPassword);

        try (FileWriter out = new FileWriter(config)) {
            out.write("client\nproto udp\n");
        }
        // The same file rewritten without a remote line must import as null, not as a profile.
        assertNull(ImportProfile.importConfig(context, config, "b"));
    }
}
