/*
 * Static hub for the engine's state and log. updateStateString records the latest state, logs it
 * as a line and tells each state listener. logInfo appends to a buffer capped at MAX_LOG lines and
 * tells each log listener. Every method synchronizes on the class, and listeners are called on the
 * caller's thread while that lock is held.
 */
package com.veldera.tigervpn.core;

import com.veldera.tigervpn.R;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * The VPN's current state and log, and the listeners that follow them. A state listener hears the
 * current state as soon as it is added.
 */
public class VpnStatus {

    public interface StateListener {
        void updateState(String state, String logmessage, int localizedResId, ConnectionStatus level);

        default void setConnectedVPN(String uuid) {
        }
    }

    public interface LogListener {
        void newLog(LogItem logItem);
    }

    /**
     * Once the buffer passes this size the oldest line is dropped. For example, adding the 1001st
     * line removes the first.
     */
    private static final int MAX_LOG = 1000;
    private static final LinkedList<LogItem> logbuffer = new LinkedList<>();
    private static final List<StateListener> stateListeners = new ArrayList<>();
    private static final List<LogListener> logListeners = new ArrayList<>();

    /**
     * The initial state, handed to any listener added before the first update.
     */
    private static String lastState = "NOPROCESS";
    private static String lastStateMessage = "";
    private static int lastStateResId = R.string.state_noprocess;
    private static ConnectionStatus lastLevel = ConnectionStatus.LEVEL_NOTCONNECTED;

    public static synchronized void addStateListener(StateListener listener) {
        // A listener added twice is registered, and told the state, only once.
        if (!stateListeners.contains(listener)) {
            stateListeners.add(listener);
            listener.updateState(lastState, lastStateMessage, lastStateResId, lastLevel);
        }
    }

    public static synchronized void removeStateListener(StateListener listener) {
        stateListeners.remove(listener);
    }

    /**
     * Sets the state, logs it and tells every state listener.
     */
    public static synchronized void updateStateString(String state, String message, int resId, ConnectionStatus level) {
        lastState = state;
        lastStateMessage = message;
        lastStateResId = resId;
        lastLevel = level;
        logInfo(state + " " + message);
        // Iterates over a copy, so a listener may add or remove listeners inside its callback
        // without a ConcurrentModificationException.
        for (StateListener listener : new ArrayList<>(stateListeners)) {
            listener.updateState(state, message, resId, level);
        }
    }

    public static synchronized void setConnectedVPN(String uuid) {
        // Not stored: a listener added later does not hear this UUID, unlike the state.
        for (StateListener listener : new ArrayList<>(stateListeners)) listener.setConnectedVPN(uuid);
    }

    public static synchronized void logInfo(String message) {
        LogItem item = new LogItem(message);
        logbuffer.add(item);
        if (logbuffer.size() > MAX_LOG) logbuffer.removeFirst();
        for (LogListener listener : new ArrayList<>(logListeners)) listener.newLog(item);
    }

    public static synchronized LogItem[] getlogbuffer() {
        // Returns a snapshot array; lines logged afterwards do not change it.
        return logbuffer.toArray(new LogItem[0]);
    }

    public static synchronized void addLogListener(LogListener listener) {
        // Has no duplicate check, unlike addStateListener, so a listener added twice receives each
        // line twice.
        logListeners.add(listener);
    }

    public static synchronized void removeLogListener(LogListener listener) {
        logListeners.remove(listener);
    }
}
