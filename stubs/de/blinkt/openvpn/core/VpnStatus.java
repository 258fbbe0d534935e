/*
 * Stand-in for the OpenVPN for Android library's VpnStatus: the listeners of the connection
 * state and the call by which the service reports a state to all of them.
 */
package de.blinkt.openvpn.core;

import java.util.ArrayList;

public class VpnStatus {

    public enum ConnectionStatus {
        LEVEL_CONNECTED, LEVEL_CONNECTING_NO_SERVER_REPLY_YET, LEVEL_NOTCONNECTED
    }

    public interface StateListener {
        void updateState(String state, String logMessage, int localizedResId, ConnectionStatus level);
    }

    private static final ArrayList<StateListener> listeners = new ArrayList<>();

    public static synchronized void addStateListener(StateListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public static synchronized void removeStateListener(StateListener listener) {
        listeners.remove(listener);
    }

    public static void updateStateString(String state, String message, int resId, ConnectionStatus level) {
        ArrayList<StateListener> current;
        synchronized (VpnStatus.class) {
            current = new ArrayList<>(listeners);
        }
        for (StateListener listener : current) {
            listener.updateState(state, message, resId, level);
        }
    }
}
