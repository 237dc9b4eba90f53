package com.veldera.tigervpn.utils;

import com.veldera.tigervpn.datasets.Server;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Measures each server as the older NetworkUtils does: a TCP connect to port 80, the time in ms,
 * 999 when it does not answer. Reports every server and then the best one, off the main thread.
 */
public class PingManager {
    private static final int PORT = 80;
    /**
     * 999 is both the connect timeout in ms and the mark for a server that didn't answer.
     */
    private static final int UNREACHABLE = 999;

    private final ArrayList<Server> servers;
    private final PingServerListener listener;
    /**
     * Volatile: written on ping threads, read on others.
     */
    public volatile boolean pingDone;

    public PingManager(ArrayList<Server> servers, PingServerListener listener) {
        // A copy, so later changes to the caller's list don't affect a pass; the Server objects
        // themselves are shared.
        this.servers = new ArrayList<>(servers);
        this.listener = listener;
        // Constructing starts a pass at once.
        restartPing();
    }

    /**
     * Pings the servers one after the other.
     */
    public void restartPing() {
        pingDone = false;
        new Thread() {
            @Override
            public void run() {
                for (Server server : servers) ping(server);
                finish();
            }
        }.start();
    }

    /**
     * Pings every server at once, each on its own thread.
     */
    public void pingIndividual() {
        pingDone = false;
        final ArrayList<Thread> threads = new ArrayList<>();
        for (final Server server : servers) {
            threads.add(new Thread() {
                @Override
                public void run() {
                    ping(server);
                }
            });
        }
        new Thread() {
            @Override
            public void run() {
                // Starts every thread before joining any, so the pings overlap; finish waits for
                // all.
                for (Thread thread : threads) thread.start();
                for (Thread thread : threads) {
                    try {
                        thread.join();
                    } catch (InterruptedException e) {
                        Log.printStackTrace(e);
                    }
                }
                finish();
            }
        }.start();
    }

    private void ping(Server server) {
        int ping = UNREACHABLE;
        long start = System.nanoTime();
        try (Socket socket = new Socket()) {
            // ip_address comes from the server's JSON; a missing key throws JSONException and
            // leaves 999.
            socket.connect(new InetSocketAddress(new JSONObject(server.toJSON()).getString("ip_address"), PORT), UNREACHABLE);
            // Capped at 999, so a connect that takes the whole timeout counts as no answer.
            // Example: 42 ms gives 42.
            ping = (int) Math.min(UNREACHABLE, (System.nanoTime() - start) / 1000000);
        } catch (IOException | JSONException e) {
            Log.d("ping " + server.short_name + ": " + e.getMessage());
        }
        server.ping = ping;
        // Called on the ping thread; in pingIndividual several threads may call it at once.
        listener.onServerUpdated(server);
    }

    private void finish() {
        pingDone = true;
        listener.onComplete(getBestServer());
    }

    /**
     * The answering server with the lowest ping, or null.
     */
    public Server getBestServer() {
        Server best = null;
        for (Server server : servers) {
            // Strict <, so of equal pings the first in the list wins.
            if (server.ping < UNREACHABLE && (best == null || server.ping < best.ping)) best = server;
        }
        return best;
    }
}
