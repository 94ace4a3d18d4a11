package net.tellatia.deskjoinscreen;

import java.net.Inet6Address;
import java.net.InetAddress;

/** A host found on the local network, as its published service record describes it. */
final class DiscoveredDevice {
    private final String serviceName;
    private final String id;
    private final String name;
    private final InetAddress address;
    private final int port;
    private final int os;
    private final int width;
    private final int height;

    DiscoveredDevice(
            String serviceName,
            String id,
            String name,
            InetAddress address,
            int port,
            int os,
            int width,
            int height
    ) {
        this.serviceName = serviceName;
        this.id = id;
        this.name = name;
        this.address = address;
        this.port = port;
        this.os = os;
        this.width = width;
        this.height = height;
    }

    String serviceName() {
        return serviceName;
    }

    String id() {
        return id;
    }

    String name() {
        return name;
    }

    int width() {
        return width;
    }

    int height() {
        return height;
    }

    /** Only macOS (1) and Windows (2) hosts send a desktop; Android (3) is this app itself. */
    boolean isDesktopHost() {
        return os == 1 || os == 2;
    }

    String platformName() {
        switch (os) {
            case 1:
                return "macOS";
            case 2:
                return "Windows";
            case 3:
                return "Android";
            default:
                return "Unknown";
        }
    }

    /** "host:port", with an IPv6 host in brackets, as ReceiverController.udpEndpoint writes it. */
    String endpoint() {
        String host = address.getHostAddress();
        return (address instanceof Inet6Address ? "[" + host + "]" : host) + ":" + port;
    }
}
