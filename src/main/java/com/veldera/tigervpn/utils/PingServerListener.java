package com.veldera.tigervpn.utils;

import com.veldera.tigervpn.datasets.Server;

public interface PingServerListener {
    /**
     * A pass has ended; server is the best one, or null when none answered.
     */
    void onComplete(Server server);

    /**
     * Called once per server after its ping is set, off the main thread.
     */
    void onServerUpdated(Server server);
}
