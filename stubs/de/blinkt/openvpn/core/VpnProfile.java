/*
 * Stand-in for the OpenVPN for Android library's VpnProfile: only the values this app hands
 * over to start a connection.
 */
package de.blinkt.openvpn.core;

public class VpnProfile {

    public final String mName, mConfig, mServerName, mServerPort, mProto, mUsername, mPassword;

    public VpnProfile(String name, String config, String serverName, String serverPort, String proto,
                      String username, String password) {
        mName = name;
        mConfig = config;
        mServerName = serverName;
        mServerPort = serverPort;
        mProto = proto;
        mUsername = username;
        mPassword = password;
    }
}
