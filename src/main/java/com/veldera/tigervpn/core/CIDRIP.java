/*
 * Holds an IPv4 address with a prefix length, built from either a dotted netmask or a given
 * length, and prints it as address/length. normalise and the constructors rely on getInt, which
 * turns a dotted quad into an unsigned 32-bit long.
 */
package com.veldera.tigervpn.core;

import java.util.Locale;

class CIDRIP
{
    String mIp;
    int len;

    CIDRIP(String ip, String mask)
    {
        int lenZeros;
        mIp = ip;
        long netmask = getInt(mask)  + 4294967296L ;

        lenZeros=0;
        while ((netmask & 0x01L)==0) {
            lenZeros++;
            netmask = netmask >> 1;
        }
        // A non-contiguous netmask falls back to a host route
        if(netmask != (0x1ffffffffL >> lenZeros))
            len = 32;
        else
            len = 32 -lenZeros;
    }


    CIDRIP(String address, int prefix_length)
    {
        len = prefix_length;
        mIp = address;
    }

    @Override
    public String toString() {
        return String.format(Locale.ENGLISH,"%s/%d", mIp, len);
    }

    boolean normalise()
    {
        boolean changed=true;
        long ip = getInt(mIp);
        long newip=ip & (0xFFFFFFFFL << (32-len));
        if (newip != ip)
            mIp = String.format(Locale.US, "%d.%d.%d.%d", (newip & 0xff000000) >> 24,
            (newip & 0xff0000 ) >> 16, (newip & 0xff00) >> 8, newip & 0xff);
        else changed=false;
        return changed;
    }


    static long getInt(String ipaddr) {
        String[] ipt = ipaddr.split("\\.");

        long ip = 0;
        // The first octet is parsed as a long so shifting it by 24 cannot make the sum negative.
        // Fewer than four parts throws ArrayIndexOutOfBoundsException.
        ip += Long.parseLong(ipt[0]) << 24;
        ip += Integer.parseInt(ipt[1]) << 16;
        ip += Integer.parseInt(ipt[2]) << 8;
        ip += Integer.parseInt(ipt[3]);
        return ip;
    }



    public long getInt()
    {
        return getInt(mIp);
    }


}
