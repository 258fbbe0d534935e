/*
 * Stand-in for the OpenVPN for Android library's management interface of a running connection.
 */
package de.blinkt.openvpn.core;

public interface OpenVPNManagement {
    boolean stopVPN(boolean replaceConnection);
}
