package com.veldera.tigervpn.utils;

/**
 * A plain static flag: it lives in memory only and starts false in each process.
 */
public class Constants {
    /**
     * Demo builds talk to the dev host (see net/JSONReader); IntroActivity resets it on start.
     */
    public static boolean isDemo = false;
}
