/*
 * Opens a TCP server socket and a UDP socket on one port number chosen by the system, so a single
 * port serves both. open() lets the system pick a TCP port and then binds UDP to the same number.
 * If that fails, both sockets are closed and a fresh port is tried. The instance owns both
 * sockets, and close() releases them together.
 */
package net.tellatia.deskjoinscreen;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

final class SharedPortSockets implements AutoCloseable {
    private static final int MAX_BIND_ATTEMPTS = 10;
    /**
     * Receive buffer of 256 KiB, set before the UDP bind.
     */
    private static final int UDP_RECEIVE_BUFFER_SIZE = 256 * 1024;

    private final ServerSocket tcpSocket;
    private final DatagramSocket udpSocket;
    private final int port;

    private SharedPortSockets(ServerSocket tcpSocket, DatagramSocket udpSocket, int port) {
        this.tcpSocket = tcpSocket;
        this.udpSocket = udpSocket;
        this.port = port;
    }

    static SharedPortSockets open() throws IOException {
        IOException lastException = null;
        for (int attempt = 0; attempt < MAX_BIND_ATTEMPTS; attempt++) {
            ServerSocket tcp = null;
            DatagramSocket udp = null;
            try {
                tcp = new ServerSocket();
                tcp.setReuseAddress(true);
                // Port 0 asks the system for any free port. The UDP bind below can still fail if
                // that number is already taken for UDP, and the catch then retries with a new
                // port.
                tcp.bind(new InetSocketAddress(0));
                int selected = tcp.getLocalPort();
                udp = new DatagramSocket(null);
                udp.setReceiveBufferSize(UDP_RECEIVE_BUFFER_SIZE);
                udp.bind(new InetSocketAddress(selected));
                return new SharedPortSockets(tcp, udp, selected);
            } catch (IOException exception) {
                lastException = exception;
                if (udp != null) udp.close();
                if (tcp != null) {
                    try {
                        tcp.close();
                    } catch (IOException ignored) {
                        // Retry with a newly selected port.
                    }
                }
            }
        }
        // Reached after ten failed attempts, with the last failure attached as the cause.
        throw new IOException("Unable to bind TCP and UDP to one system-assigned port", lastException);
    }

    ServerSocket tcpSocket() {
        return tcpSocket;
    }

    DatagramSocket udpSocket() {
        return udpSocket;
    }

    int port() {
        return port;
    }

    @Override
    public void close() {
        // Closing UDP throws no checked exception, and a failure closing TCP is ignored, so
        // close() never throws a checked exception.
        udpSocket.close();
        try {
            tcpSocket.close();
        } catch (IOException ignored) {
        }
    }
}
