package com.npcfuture.client;

/**
 * Stand-in for the NPC SDK client's connection settings: address, port, connect time-out, the time without
 * any message after which the connection counts as lost, and the quiet time after which a heartbeat is sent
 * (all in milliseconds).
 */
public class ConnectConfig {
    final String ip;
    final int port;
    final int connectTimeout;
    final int readTimeout;
    final int heartbeat;

    public ConnectConfig(String ip, int port, int connectTimeout, int readTimeout, int heartbeat) {
        this.ip = ip;
        this.port = port;
        this.connectTimeout = connectTimeout;
        this.readTimeout = readTimeout;
        this.heartbeat = heartbeat;
    }
}
