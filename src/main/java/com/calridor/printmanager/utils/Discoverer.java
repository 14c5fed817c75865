/*
 * Finds printers on the local network over UDP broadcast, running on its own thread. run binds one
 * socket, sends a single request and keeps reading replies until a receive times out. Each reply
 * with the expected header yields a dotted address sent to the handler under "ipaddress". An empty
 * string then marks the end of the search, whether it timed out or failed.
 */
package com.calridor.printmanager.utils;

import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.Arrays;

/**
 * Broadcasts one discovery request and reports each valid reply's address to the handler.
 * setHandler must be called before start, because every outcome posts a message through
 * mHandler.
 */
public class Discoverer extends Thread {
    private static final String TAG = "Discovery";
    /**
     * The timeout applies to each receive call, so each reply restarts the 1500 ms wait.
     */
    private static final int TIMEOUT_MS = 1500;
    public static final int UDP_RECV_PORT = 3742;
    public static final int UDP_SEND_PORT = 5034;
    private Handler mHandler;
    private WifiManager mWifi;

    public Discoverer(WifiManager wifi) {
        this.mWifi = wifi;
    }

    @Override
    public void run() {
        // Replies arrive on this same socket, so it is bound to UDP_RECV_PORT on all
        // interfaces before the request goes out. It is closed on every way out.
        try (DatagramSocket socket = new DatagramSocket(UDP_RECV_PORT, InetAddress.getByName("0.0.0.0"))) {
            socket.setBroadcast(true);
            socket.setSoTimeout(TIMEOUT_MS);
            socket.setReuseAddress(true);
            sendDiscoveryRequest(socket);
            listenForResponses(socket);
        } catch (IOException e) {
            Log.e(TAG, "Could not send discovery request", e);
            // A failure to bind or send still ends with an empty message, so the handler learns
            // the search is over.
            sendEmpty();
        }
    }

    private void sendDiscoveryRequest(DatagramSocket socket) throws IOException {
        // 62-byte broadcast request, zero-filled except for the "FIND" header
        byte[] requestPacket = new byte[62];
        Arrays.fill(requestPacket, (byte) 0);
        requestPacket[0] = 0x0e;
        requestPacket[1] = (byte) 0x9e;
        requestPacket[2] = 0x46;
        requestPacket[3] = 0x49;
        requestPacket[4] = 0x4e;
        requestPacket[5] = 0x44;
        requestPacket[6] = 0x00;
        // The system property "discovery.address" can replace the broadcast target, for example
        // with a single host.
        InetAddress address = InetAddress.getByName(System.getProperty("discovery.address", "255.255.255.255"));
        socket.send(new DatagramPacket(requestPacket, requestPacket.length, address, UDP_SEND_PORT));
    }

    public static String getIpAddress(byte[] ip) {
        String ipAddressString = "";
        int p = 4;
        for (int i = 0; i < ip.length; i++) {
            int n = (ip[i] & 0xff);
            p--;
            ipAddressString += n;
            if (p > 0) {
                ipAddressString += ".";
            }
        }
        return ipAddressString;
    }

    private void listenForResponses(DatagramSocket socket) throws IOException {
        // The buffer is shared by every packet, so each reply overwrites the last one before it is
        // checked.
        byte[] recvBuf = new byte[1024];
        try {
            while (true){
                DatagramPacket packet = new DatagramPacket(recvBuf, recvBuf.length);
                packet.setPort(UDP_RECV_PORT);
                // Blocks until a reply arrives; a SocketTimeoutException is the only way out of
                // this loop.
                socket.receive(packet);

                byte[] buf = packet.getData();
                byte[] ip = new byte[4];
                Arrays.fill(ip, (byte) 0);
                // Only replies matching the fixed bytes 0 to 8 are taken; any other datagram is
                // silently skipped.
                if (buf[0] == 0x0e && buf[1] == (byte) 0x9e && buf[6] == 0x40 && buf[7] == (byte) 0x8a && buf[8] == (byte) 0x9a
                        && buf[2] == 0x49 && buf[3] == 0x4d && buf[4] == 0x49 && buf[5] == 0x4e) {
                    // The printer's address is carried in bytes 12 to 15 of the reply.
                    ip[0] = buf[12];
                    ip[1] = buf[13];
                    ip[2] = buf[14];
                    ip[3] = buf[15];

                    String ipString = getIpAddress(ip);
                    sendIp(ipString);
                    Log.d(TAG, "Found printer: " + ipString);
                }
            }
        } catch (SocketTimeoutException e) {
            Log.d(TAG, "Receive timed out");
            sendEmpty();
            // The try-with-resources block in run closes the socket again, and closing a
            // DatagramSocket twice has no effect.
            socket.close();
        }
    }

    private void sendIp(String ipAddress) {
        Message message = mHandler.obtainMessage();
        Bundle bundle = new Bundle();
        bundle.putString("ipaddress", ipAddress);
        message.setData(bundle);
        mHandler.sendMessage(message);
    }

    private void sendEmpty() {
        Message message = mHandler.obtainMessage();
        Bundle bundle = new Bundle();
        bundle.putString("ipaddress", "");
        message.setData(bundle);
        mHandler.sendMessage(message);
    }

    /**
     * Must be called before start, since every outcome of run posts through mHandler.
     */
    public void setHandler(Handler h) {
        mHandler = h;
    }
}
